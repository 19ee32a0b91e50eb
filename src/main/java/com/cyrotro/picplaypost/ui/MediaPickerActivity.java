/*
 * Lists the device's image and video bucket names as tappable rows and returns whatever the user
 * then picks to the caller. onCreate inflates the layout and starts LocalTask, which queries
 * MediaStore off the main thread. Back on the UI thread, the task adds a Giphy row, a separator
 * and one row per bucket to mediaContainer. Tapping a row launches either the system picker or
 * GiphyActivity with request code 1. onActivityResult passes a successful result's Intent straight
 * back through setResult and then finishes.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.ui.controls.ItemMediaPicker;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MediaPickerActivity extends PPPBaseActivity {

    /**
     * Simple class name, used as the Timber tag set in onCreate.
     */
    private final String tag = MediaPickerActivity.class.getSimpleName();
    /**
     * Built with no looper argument on the main thread, so it posts to the main looper; it is used
     * to defer setResult and finish out of onActivityResult.
     */
    private final Handler handler = new Handler();
    /**
     * Filled by LocalTask.populateItems, so it must be found before the task delivers its result.
     */
    ViewGroup mediaContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Timber applies this tag only to the next log call made on this thread.
        Timber.tag(tag);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The container lookup must follow setContentView, and the task starts only after
     * mediaContainer is set, because onPostExecute adds views to it.
     */
    private void initViews() {
        setContentView(R.layout.activity_media);
        mediaContainer = (ViewGroup) findViewById(R.id.idList);
        // The application context passed here is what LocalTask later uses to inflate each row.
        new LocalTask().setContext(getApplicationContext()).execute();

    }

    /**
     * Collects the distinct image and video bucket names in the background and adds one picker item per bucket,
     * after a fixed Giphy item.
     */
    class LocalTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * Set through setContext before execute and used for inflation in populateItems; if it is
         * null, inflation throws, and that catch only logs the error.
         */
        private Context context;

        @Override
        protected List<String> doInBackground(Void... params) {
            // Runs on a worker thread; the varargs are handed on but never read.
            return loadBucketNames(params);
        }

        @Override
        protected void onPostExecute(List<String> buckets) {
            // onPostExecute runs on the UI thread, which is why view insertion happens here and
            // not in doInBackground.
            populateItems(buckets);
        }

        /**
         * Appends to the given list each image bucket name not already in it, then returns the
         * same list; a failed or empty query leaves the list unchanged and the exception is only
         * logged.
         */
        private List<String> collectImageBuckets(List<String> buckets) {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = null;
            try {
                // The selection text carries a GROUP BY over projected columns 1 and 2, and rows
                // come back sorted by MAX(datetaken) descending, so names are first seen in that
                // order.
                cursor = getContentResolver().query(uri, projection, // Which columns to return
                        "1) GROUP BY 1,(2", null, // selection args (none)
                        "MAX(datetaken) DESC"); // order
                if (cursor != null && cursor.moveToFirst()) {
                    int bucket_columnIndex = cursor
                            .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                    do {
                        Object bucketColumnInfo = cursor.getString(bucket_columnIndex);

                        // contains uses equals, so a name seen in an earlier row is skipped; a
                        // null name is added at most once and is dropped later in populateItems.
                        if (!buckets.contains(bucketColumnInfo)) {
                            buckets.add((String) bucketColumnInfo);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e(e.getMessage());
            } finally {
                // Closing in finally releases the cursor even when the query or a read throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return buckets;
        }

        /**
         * Same as collectImageBuckets but over video; names already collected from images are not
         * added again, so a folder holding both kinds appears once.
         */
        private List<String> collectVideoBuckets(List<String> buckets) {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, projection, // Which columns to return
                        "1) GROUP BY 1,(2", null, // selection args (none)
                        "MAX(datetaken) DESC"); // order
                if (cursor != null && cursor.moveToFirst()) {
                    int bucket_columnIndex = cursor
                            .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);

                    do {
                        Object bucketColumnInfo = cursor.getString(bucket_columnIndex);

                        if (!buckets.contains(bucketColumnInfo)) {
                            buckets.add((String) bucketColumnInfo);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Timber.e(e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return buckets;
        }

        /**
         * Columns requested by both queries; positions 1 and 2 (_ID and bucket name) are the ones
         * the GROUP BY in the selection refers to.
         */
        String[] projection = {MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA};

        /**
         * Images run first, then videos, so image bucket names keep their earlier positions and
         * video-only names follow; the varargs argument is not read.
         */
        protected List<String> loadBucketNames(Void... projection) {

            List<String> buckets = new ArrayList<String>();
            buckets = collectImageBuckets(buckets);
            buckets = collectVideoBuckets(buckets);

            return buckets;
        }

        /**
         * Builds rows in a fixed order: the Giphy row with id 1, a separator, then one row with id
         * 2 per non-null name in list order. An exception stops insertion and is only logged, so
         * rows already added stay.
         */
        protected void populateItems(List<String> buckets) {

            try {
                // item type 1: Giphy
                ItemMediaPicker giphyItem =
                        ((ItemMediaPicker) View.inflate(context, R.layout.item_for_media_picker, null))
                                .setNameOfItem("Giphy").setIdOfItem(1);
                giphyItem.setOnClickListener(itemClickListener);
                mediaContainer.addView(giphyItem);

                View separator = View
                        .inflate(context, R.layout.item_separator_for_media_picker, null);
                mediaContainer.addView(separator);

                // Example: buckets ["Camera", null, "Screenshots"] yields two bucket rows after
                // the Giphy row and separator.
                for (int i = 0, len = buckets.size(); i < len; i++) {
                    Object bucketName = buckets.get(i);

                    if (bucketName != null) {
                        // item type 2: gallery bucket
                        ItemMediaPicker item =
                                ((ItemMediaPicker) View.inflate(context, R.layout.item_for_media_picker, null))
                                        .setNameOfItem((String) bucketName).setIdOfItem(2);
                        item.setOnClickListener(itemClickListener);
                        mediaContainer.addView(item);
                    }
                }
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }

        }

        /**
         * Returns this so the call can be chained before execute, as initViews does.
         */
        public LocalTask setContext(Context context) {
            this.context = context;
            return this;
        }

    }

    /**
     * Dispatches on the id stored in each row: 2 opens the system image picker and 1 opens
     * GiphyActivity, while any other id does nothing. The tapped bucket's name is not passed to
     * the picker.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int type = ((ItemMediaPicker) v).getIdOfItem();
            Intent mIntent;

            switch (type) {
                case 2:
                    mIntent = new Intent(Intent.ACTION_PICK);
                    mIntent.setType("image/*");
                    // Both branches use request code 1, the only code onActivityResult acts on.
                    startActivityForResult(mIntent, 1);

                    break;
                case 1:
                    mIntent = new Intent(MediaPickerActivity.this, GiphyActivity.class);
                    startActivityForResult(mIntent, 1);
                    break;
            }

        }
    };

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result, such as a cancelled pick, leaves this screen open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Posting runs setResult and finish after this callback returns; the returned
                    // Intent goes back unchanged to the activity that started this one.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Accepts a File only if it is a directory, as when passed to File.listFiles.
     */
    static class DirectoryFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }

    }
}
