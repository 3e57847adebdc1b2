/*
 * Checks what the application's start leaves behind. The test idles the main looper so the work
 * posted during start runs, then asserts several results: the update receiver is registered, job
 * 55 is scheduled on UpdateService, the first-run preferences are written, the wear listener is
 * started, and the widget-update and app-start broadcasts are sent.
 */
package com.drabeto.weather.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The process start: Robolectric creates AppRef from the manifest, as Android does. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStartTest {

    @Test
    public void processStartRegistersSchedulesAndStartsServices() {
        // Resets static state left by earlier tests in the JVM; the runner has already created the
        // application itself.
        BackgroundSupport.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppRef);
        // Runs the start's posted main-thread work before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(AppUtils.enforceServiceUpdateAction)));
        // getPendingJob returns null when job 55 is not scheduled, and the next line then throws.
        JobInfo job = ((JobScheduler) app.getSystemService(JobScheduler.class)).getPendingJob(55);
        assertEquals(UpdateService.class.getName(), job.getService().getClassName());
        // The lookup's default is true, so false means the start wrote it.
        assertFalse(Prefs.getPrefBoolean("first_run", true));
        assertEquals(2, Prefs.getPrefInt("widget_style"));
        // getNextStartedService takes the earliest recorded start, so the wear listener must be
        // the first service started.
        assertEquals(AWListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<String> actions = new ArrayList<>();
        // Gathered into a list so a failure message shows every action that was sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
        assertTrue(actions.toString(), actions.contains(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertTrue(actions.toString(), actions.contains(AppUtils.appStartAction));
    }
}
