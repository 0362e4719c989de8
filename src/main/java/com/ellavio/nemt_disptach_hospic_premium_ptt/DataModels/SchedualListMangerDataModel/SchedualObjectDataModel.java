/*
 * One trip as Gson parses it from the schedule response, with string fields for the trip, pickup,
 * drop-off and equipment details.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.SchedualListMangerDataModel;

public class SchedualObjectDataModel {

    public String tdid;
    public String status;
    public String date;
    public String type;
    public String ccode;
    public String org_apptime;
    public String trip_user;
    public String trip_tel;
    public String patient_weight;
    public String v_pref;
    public String trip_remarks;

    public String pck_time;
    public String picklocation;
    public String pck_add;
    public String pck_add_withoutroom;
    public String pickup_tel;
    public String pickup_instruction;

    public String drp_time;
    public String droplocation;
    public String drp_add;
    public String drp_add_withoutroom;
    public String d_phnum;
    public String destination_instruction;

    public String stretcher;
    public String dstretcher;
    public String bar_stretcher;
    public String escort;
    public String wchair;
    public String dwchair;
    public String oxygen;

    /**
     * ScheduleScreenFragment sets this after parsing; it is true only for trips loaded by the
     * next-day screen.
     */
    public boolean nextDayTrip;
}
