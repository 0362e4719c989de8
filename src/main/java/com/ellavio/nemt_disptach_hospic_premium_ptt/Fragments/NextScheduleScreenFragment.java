/*
 * The next-day variant of the schedule screen. It overrides only the hooks that
 * ScheduleScreenFragment calls, supplying its own title, the "getnextschedule" action, next-day
 * trip marking and a separate caller-name registration.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.CallerNameShowSchedule;

public class NextScheduleScreenFragment extends ScheduleScreenFragment implements CallerNameShowSchedule {

    public NextScheduleScreenFragment() {

    }

    @Override
    protected void setCallerName() {
        HomeScreenFragment.SetCallerNameSchedule(this);
    }

    @Override
    protected String getScheduleTitle() {
        return "Next Day Schedule";
    }

    @Override
    protected String getScheduleAction() {
        return "getnextschedule";
    }

    @Override
    protected boolean isNextDaySchedule() {
        return true;
    }
}
