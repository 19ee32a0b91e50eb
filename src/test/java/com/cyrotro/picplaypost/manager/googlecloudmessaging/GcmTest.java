package com.cyrotro.picplaypost.manager.googlecloudmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    @Test
    public void appStartRegistersOnceKeepingTheTokenAndCreatingTheEndpoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(GcmManager.PREFERENCES_NAME, 0);
        awaitBackgroundTasks();
        String token = prefs.getString(GcmManager.TOKEN, "");
        assertFalse(token.isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            assertFalse(item.msg, item.msg.contains("Exception @Registration"));
        }

        new GcmManager(app).register();
        awaitBackgroundTasks();
        assertEquals(token, prefs.getString(GcmManager.TOKEN, ""));
    }

    /** AsyncTask.execute runs tasks one after another, so a task queued now runs after the registration. */
    private static void awaitBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
