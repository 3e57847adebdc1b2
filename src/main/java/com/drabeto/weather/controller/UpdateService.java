/*
 * Keeps a self-renewing chain going: each time the job runs, it broadcasts the wake-up action and
 * then schedules the next job run.
 */
package com.drabeto.weather.controller;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

@TargetApi(Build.VERSION_CODES.M)
public class UpdateService extends JobService {

    private Intent broadcastIntent = null;
    private Handler handler = null;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (handler == null) {
            handler = new Handler();
        }
        if (broadcastIntent == null) {
            broadcastIntent = new Intent(AppUtils.wakeupAction);
        }
        if (Build.VERSION.SDK_INT >= 12) {
            broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        // FLAG_INCLUDE_STOPPED_PACKAGES, added just above, lets the wake-up broadcast reach
        // receivers even in a stopped package.
        getApplicationContext().sendBroadcast(broadcastIntent);
        UpdateScheduler.scheduleUpdateJob(getApplicationContext());
        // False tells the scheduler that the work is already finished, since it all ran
        // synchronously above.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // True asks the scheduler to reschedule the job if the system stops it early.
        return true;
    }
}
