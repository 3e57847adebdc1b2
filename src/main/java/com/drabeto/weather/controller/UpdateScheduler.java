/*
 * Schedules UpdateService through JobScheduler under job id 55. On API 24 and above the job runs
 * once after at least one minute; below that it is a periodic job with a one-minute interval.
 * Scheduling again with the same id replaces the pending job.
 */
package com.drabeto.weather.controller;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/**
 * JobScheduler lookup by class via getSystemService needs API 23, so callers must check the
 * version first.
 */
@TargetApi(23)
public final class UpdateScheduler {

    public static void scheduleUpdateJob(Context context) {
        ComponentName mServiceComponent = new ComponentName(context, UpdateService.class);
        JobInfo.Builder builder = new JobInfo.Builder(55, mServiceComponent);
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setMinimumLatency(60 * 1000);
        } else {
            builder.setPeriodic(60 * 1000);
        }
        JobScheduler tm =
                context.getSystemService(JobScheduler.class);
        tm.schedule(builder.build());
    }
}
