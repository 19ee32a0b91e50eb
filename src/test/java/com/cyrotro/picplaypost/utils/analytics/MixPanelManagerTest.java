package com.cyrotro.picplaypost.utils.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class MixPanelManagerTest {

    /** The event reaches Mixpanel's own store, where the SDK queues events until it sends them. */
    @Test
    public void eventIsQueuedByMixpanel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File db = freshQueue(app);

        MixPanelManager.getInstance(app).trackAddMusicTapped(app);

        assertEquals(1, queued(db, "Tapped Add Music", 1));
    }

    /**
     * Makes the manager anew for this test's Application (one of an earlier test holds that test's
     * Application) and returns Mixpanel's store.
     */
    public static File freshQueue(Application app) throws Exception {
        Field instance = MixPanelManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return app.getDatabasePath("mixpanel");
    }

    /**
     * How often the event stands in Mixpanel's store, once it stands there at least the given
     * number of times (or after 10 s) and the SDK has had a moment for more.
     */
    public static int queued(File db, String event, int atLeast) throws InterruptedException {
        for (int i = 0; i < 100 && count(db, event) < atLeast; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        return count(db, event);
    }

    @Test
    public void logLinesGoToTheCrashReportTreePlantedAtStart() {
        Timber.i("saved %d frames", 3);
        Timber.i("upload 100% done");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            if (item.type == Log.INFO) {
                logged.add(item.msg);
            }
        }
        assertTrue(logged.contains("saved 3 frames"));
        assertTrue(logged.contains("upload 100% done"));
    }

    private static int count(File db, String event) {
        if (!db.exists()) {
            return 0;
        }
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = database.rawQuery("SELECT data FROM events", null)) {
            int count = 0;
            while (cursor.moveToNext()) {
                if (cursor.getString(0).contains("\"event\":\"" + event + "\"")) {
                    count++;
                }
            }
            return count;
        } catch (RuntimeException tableNotMadeYet) {
            return 0;
        } finally {
            database.close();
        }
    }
}
