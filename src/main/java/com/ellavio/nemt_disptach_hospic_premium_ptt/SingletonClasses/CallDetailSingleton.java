/*
 * A process-wide holder for the trip last selected in a schedule list, created lazily under the
 * class lock. ScheduleScreenFragment sets it before opening the detail screen. The value is a
 * shared reference that is replaced on each selection and is null until the first one.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses;

import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;

public class CallDetailSingleton {

    private static CallDetailSingleton instance;

    private SchedualObjectDataModel schedualObjectDataModel;

    private CallDetailSingleton() {
    }

    public static synchronized CallDetailSingleton getInstance() {
        if (instance == null) {
            instance = new CallDetailSingleton();
        }
        return instance;
    }

    public SchedualObjectDataModel getSchedualObjectDataModel() {
        return schedualObjectDataModel;
    }

    public void setSchedualObjectDataModel(SchedualObjectDataModel schedualObjectDataModel) {
        this.schedualObjectDataModel = schedualObjectDataModel;
    }
}
