/*
 * Robolectric tests of push-message registration and delivery. The first two tests wait for
 * background registration and then read the token GcmManager keeps in its shared preferences. They
 * check that a second register() leaves that token unchanged, and that a failure while creating
 * the endpoint stores no token, so a later register() stores one. The third test sends a push
 * broadcast to the receiver the manifest declares and checks that it starts GcmIntentService under
 * a held wake lock. It then runs that service by hand and reads the notification it posts.
 * awaitBackgroundTasks puts each check after the queued registration work.
 */
package com.cyrotro.picplaypost.manager.googlecloudmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;

import com.cyrotro.picplaypost.ui.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    @Test
    public void appStartRegistersOnceKeepingTheTokenAndCreatingTheEndpoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(GcmManager.PREFERENCES_NAME, 0);
        // Waits for whatever the application queued on creation; the token check below relies on
        // that work having run.
        awaitBackgroundTasks();
        // An empty default stands for no stored token, so the next assertion fails when
        // registration kept nothing.
        String token = prefs.getString(GcmManager.TOKEN, "");
        assertFalse(token.isEmpty());
        // Any Crashlytics-tagged log line that mentions a registration exception fails the test;
        // the message is passed along so the failure shows it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            assertFalse(item.msg, item.msg.contains("Exception @Registration"));
        }

        // A second registration on a fresh manager must leave the stored token exactly as it was.
        new GcmManager(app).register();
        awaitBackgroundTasks();
        assertEquals(token, prefs.getString(GcmManager.TOKEN, ""));
    }

    @Test
    public void aTokenWhoseEndpointFailedIsNotKeptSoTheNextStartRegistersAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(GcmManager.PREFERENCES_NAME, 0);
        awaitBackgroundTasks();
        // Clears the token left by start-up, so an empty value afterwards can only come from the
        // failing registration.
        prefs.edit().clear().commit();
        // creating the endpoint fails, as a network error would make it
        new GcmManager(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                throw new IllegalStateException("offline");
            }
        }).register();
        awaitBackgroundTasks();
        assertEquals("", prefs.getString(GcmManager.TOKEN, ""));

        // With the plain application context the same call now succeeds and stores a token,
        // showing that nothing from the failed run blocks it.
        new GcmManager(app).register();
        awaitBackgroundTasks();
        assertFalse(prefs.getString(GcmManager.TOKEN, "").isEmpty());
    }

    @Test
    public void pushMessageRaisesTheNotificationThatOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Built the way a push arrives: the RECEIVE action, the app's package as category, and the
        // text in the "message" extra.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "New frames are in");
        // Reads the receiver declaration from the manifest; get(0) takes the first match, and the
        // next line checks that it is GcmBroadcastReceiver.
        ActivityInfo declared = app.getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo;
        assertEquals(GcmBroadcastReceiver.class.getName(), declared.name);
        // Robolectric does not register the receivers of a binary manifest: registered here as the manifest declares it
        app.registerReceiver(new GcmBroadcastReceiver(), new IntentFilter(push.getAction()), declared.permission, null,
                Context.RECEIVER_EXPORTED);
        shadowOf(app).grantPermissions(declared.permission); // as GCM, the sender, holds it
        // Delivery of the broadcast is posted to the main looper, so nothing runs until the idle
        // call below.
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver's only visible effect is starting this service; a null here means the push
        // was not handed on.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        // The wake lock must already be held when the service is queued, so the device stays awake
        // until the work is done.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // onHandleIntent is called directly on the test thread, so the notification exists once
        // this line returns.
        Robolectric.buildService(GcmIntentService.class, work).create().get().onHandleIntent(work);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("PicPlayPost", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New frames are in", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Handling the intent must release the wake lock taken by the receiver.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** AsyncTask.execute runs tasks one after another, so a task queued now runs after the registration. */
    private static void awaitBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Because SERIAL_EXECUTOR runs one task at a time in queue order, countDown runs only
        // after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 20-second limit fails the test instead of hanging it when a queued task never
        // finishes.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
