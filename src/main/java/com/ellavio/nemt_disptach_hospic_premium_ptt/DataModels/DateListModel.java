/*
 * Holds a date and a start and end date as strings; nothing in the class assigns them.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels;

public class DateListModel {

    private String date;
    private String startdate;
    private String enddate;

    public String getDate() {
        return date;
    }

    public String getStartDate() {
        return startdate;
    }

    public String getEndDate() {
        return enddate;
    }
}
