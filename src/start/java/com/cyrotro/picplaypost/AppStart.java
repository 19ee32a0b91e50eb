package com.cyrotro.picplaypost;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does, with Robolectric as the Android host: runs an Activity
 * (the launcher, MainActivity, unless another class is given) through its lifecycle in the app's
 * own Application and resources, lets the 500 ms splash pass, prints the texts on screen and writes
 * a PNG of the window. The replacement server of stubs/ serves the app's online parts meanwhile.
 * Arguments: [activity class] [key=value,key=value string extras]
 */
public class AppStart {

    public static void main(String[] args) throws Exception {
        String base = StubServer.start(Integer.getInteger("start.port", 8089));
        for (java.util.Map.Entry<String, String> property : StubServer.clientProperties(base).entrySet()) {
            System.setProperty(property.getKey(), property.getValue());
        }
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        StubServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            String[] args = System.getProperty("start.args", "").split("\n");
            String name = args[0].isEmpty() ? "com.cyrotro.picplaypost.ui.MainActivity" : args[0];
            Intent intent = new Intent(Intent.ACTION_MAIN);
            for (int i = 1; i < args.length; i++) {
                for (String pair : args[i].split(",")) {
                    String[] extra = pair.split("=", 2);
                    if (!extra[0].isEmpty()) {
                        intent.putExtra(extra[0], extra.length > 1 ? extra[1] : "");
                    }
                }
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // A screen that hands over to another (the picker jumps to the editor when media is
            // loaded) is followed, as the host would show the started one.
            Activity shown = activity;
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> nextClass =
                        (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                shown = Robolectric.buildActivity(nextClass, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }

            View window = shown.getWindow().getDecorView();
            System.out.println("Screen: " + shown.getClass().getName());
            printTexts(window);

            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.dir", "target/start"), shown.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
