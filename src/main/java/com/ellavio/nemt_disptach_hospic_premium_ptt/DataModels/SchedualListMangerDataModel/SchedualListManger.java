/*
 * Gson fills the data list of this wrapper from the schedule response JSON.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.SchedualListMangerDataModel;

import java.util.List;

public class SchedualListManger {

    public List<SchedualObjectDataModel> data;
}
