package com.cyrotro.picplaypost.utils.analytics;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;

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
        Field instance = MixPanelManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a manager of an earlier test holds that test's Application

        MixPanelManager.getInstance(app).trackAddMusicTapped(app);

        File db = app.getDatabasePath("mixpanel");
        for (int i = 0; i < 100 && !queued(db, "Tapped Add Music"); i++) {
            Thread.sleep(100);
        }
        assertTrue(queued(db, "Tapped Add Music"));
    }

    @Test
    public void logLinesGoToTheCrashReportTreePlantedAtStart() {
        Timber.i("saved %d frames", 3);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            logged |= item.type == Log.INFO && item.msg.equals("saved 3 frames");
        }
        assertTrue(logged);
    }

    private static boolean queued(File db, String event) {
        if (!db.exists()) {
            return false;
        }
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = database.rawQuery("SELECT data FROM events", null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0).contains("\"event\":\"" + event + "\"")) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException tableNotMadeYet) {
            return false;
        } finally {
            database.close();
        }
    }
}
