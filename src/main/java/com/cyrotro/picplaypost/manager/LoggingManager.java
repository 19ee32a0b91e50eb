package com.cyrotro.picplaypost.manager;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Helper class that wraps the underlying logger (currently Crashlytics) and makes it easier to interact
 * with.
 */
public class LoggingManager {


    public static void setupLogging() {
        // Only this tree is planted here, so log output goes to Crashlytics and not to logcat.
        Timber.plant(new CrashReportingTree());
    }


    /** A tree which logs important information for crash reporting. */
    private static class CrashReportingTree extends Timber.HollowTree {

        @Override public void i(String message, Object... args) {
            // Formatted only when args are given, so a message with a literal % is logged as is.
            Crashlytics.log(args.length == 0 ? message : String.format(message, args));
        }

        @Override public void i(Throwable t, String message, Object... args) {
            i(message, args); // Just add to the log.
        }

        @Override public void e(String message, Object... args) {
            // Errors are logged as plain lines with an ERROR prefix and are not reported as
            // exceptions.
            i("ERROR: " + message, args); // Just add to the log.
        }

        @Override public void e(Throwable t, String message, Object... args) {
            e(message, args);

            // The throwable is reported as a non-fatal exception after its message has been added
            // to the log.
            Crashlytics.logException(t);
        }
    }


}
