/*
 * A job that starts TestServices as a foreground service with the "Start" action when the stored
 * login flag is set.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;

public class SchedulerJjob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // isLoggedIn reflects the preferences as of the singleton's creation or its last
        // updateObjectOnLogin call.
        if (UserDataSingleton.getInstance(this).isLoggedIn) {
            Intent intent = new Intent(this, TestServices.class);
            intent.setAction("Start");
            ContextCompat.startForegroundService(this, intent);
        }
        // Returning false reports the work as finished on return, since the service start is
        // handed off synchronously.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means the job is not rescheduled when the system stops it.
        return false;
    }
}
