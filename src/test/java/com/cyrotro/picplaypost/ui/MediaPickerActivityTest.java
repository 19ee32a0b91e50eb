/*
 * A Robolectric test for the media picker. It seeds MediaStore with image and video rows in named
 * folders, then checks that the picker lists a Giphy entry, a separator and one entry per folder.
 * It then checks that picking an entry opens Giphy or the system gallery, and that a gallery
 * result is returned unchanged. AsyncTask work is redirected to run synchronously, so one looper
 * drain is enough to fill the list.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.ui.controls.ItemMediaPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

    @Test
    public void listsGiphyAndTheGalleryBucketsAndHandsBackThePickedUri() {
        // Gives DCIM two images and a video, so it must still appear as a single entry.
        addBuckets(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", "DCIM", "DCIM", "Pictures");
        addBuckets(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", "Movies", "DCIM");
        // Runs queued AsyncTasks inline on the calling thread instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup list = (ViewGroup) picker.findViewById(R.id.idList);
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            // Children that are not ItemMediaPicker, such as the separator, are recorded as "-".
            names[i] = list.getChildAt(i) instanceof ItemMediaPicker ? ((ItemMediaPicker) list.getChildAt(i)).getNameOfItem() : "-";
        }
        // Only the names are sorted; the views keep their order. This lets the test check the set
        // of buckets without relying on their query order.
        Arrays.sort(names, 2, names.length); // one item per bucket, images and videos together
        assertEquals(Arrays.asList("Giphy", "-", "DCIM", "Movies", "Pictures"), Arrays.asList(names));

        ShadowActivity shadow = shadowOf(picker);
        list.getChildAt(0).performClick();
        assertEquals(GiphyActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Child 3 is one of the gallery buckets; clicking it starts a pick intent typed as images.
        list.getChildAt(3).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Uri chosen = Uri.parse("content://media/external/images/media/7");
        // Feeding a successful pick back to the picker should make it finish and return the same
        // content Uri.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(chosen, shadow.getResultIntent().getData());
    }

    /** One gallery file per folder name, the first the newest; the folder is the bucket. */
    private static void addBuckets(Uri collection, String mimeType, String... folders) {
        for (int i = 0; i < folders.length; i++) {
            ContentValues values = new ContentValues();
            // The file name only marks the row's kind: ".jpg" for image types and ".mp4" for the
            // rest.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "file" + i + (mimeType.startsWith("image") ? ".jpg" : ".mp4"));
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // The folder becomes the bucket name through the relative path.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folders[i] + "/");
            // The date taken falls by one for each later entry, 1000 then 999, so folders[0] gets
            // the newest file.
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, 1000L - i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
        }
    }
}
