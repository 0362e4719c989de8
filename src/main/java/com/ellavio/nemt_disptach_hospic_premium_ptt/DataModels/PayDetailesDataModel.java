/*
 * Public string fields for pay figures in groups named by the cr_, pr_ and last_ prefixes. The
 * first two groups hold day start and end, hours, overtime, rate, amount, runs and miles. The last
 * group drops the day bounds and rate and adds approval.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels;

public class PayDetailesDataModel {

    public String cr_daystart;
    public String cr_dayend;
    public String cr_totalhours;
    public String cr_totalovetime;
    public String cr_hourrate;
    public String cr_payableamount;
    public String cr_runs;
    public String cr_miles;

    public String pr_daystart;
    public String pr_dayend;
    public String pr_totalhours;
    public String pr_totalovetime;
    public String pr_hourrate;
    public String pr_payableamount;
    public String pr_runs;
    public String pr_miles;

    public String last_totalhours;
    public String last_totalovetime;
    public String last_payableamount;
    public String last_approval;
    public String last_runs;
    public String last_miles;
}
