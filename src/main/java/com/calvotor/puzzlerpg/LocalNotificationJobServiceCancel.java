package com.calvotor.puzzlerpg;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

@TargetApi (21)
public class LocalNotificationJobServiceCancel extends JobService
{
    //JobService
    public boolean onStartJob(JobParameters params)
    {
        // Returning false tells the system the job is finished; no further work is pending.
        LocalNotification.clearNotifications(this);
        return false; //No work is being done on another thread.
    }

    public boolean onStopJob(JobParameters params)
    {
        return false; //Drop the job.
    }
}
