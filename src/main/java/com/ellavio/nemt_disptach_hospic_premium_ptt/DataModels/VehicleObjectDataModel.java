/*
 * Plain holder of three public strings, id, vname and vnumber, with no logic.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels;

public class VehicleObjectDataModel {

    public String id;
    public String vname;
    public String vnumber;
}
