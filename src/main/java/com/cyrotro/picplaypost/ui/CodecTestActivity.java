/*
 * Lets the user pick a video, lists the decoders the device reports for its MIME type, and
 * previews the video with whichever decoder is tapped, so a working one can be stored as the
 * preferred codec for that MIME type. Picking a video runs importClickListener, then
 * onActivityResult, then importVideo. importVideo opens the video through ImportManager and, on
 * success, stores it in ApplicationState, refreshes the labels and fills codecNames for the
 * horizontal button list. Tapping a button goes through onCodecSelected, which sets the test codec
 * on the shared video info and rebuilds the preview fragment at the measured container size. The
 * action_use menu item writes the choice to the default SharedPreferences and finishes, and an
 * uncaught exception on any thread stops the preview and shows a toast.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportManager;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.ui.controls.listview.HorizontalListView;
import com.cyrotro.picplaypost.ui.fragments.TestCodecPreviewFragment;
import com.cyrotro.picplaypost.utils.MimeTypeUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;

import rx.android.observables.AndroidObservable;
import rx.functions.Action1;

public class CodecTestActivity extends Activity implements TestCodecPreviewFragment.Callbacks {
    /**
     * Reads codecNames live through its activity reference, so notifyDataSetChanged must follow
     * every reassignment of that array.
     */
    CodecButtonAdapter codecAdapter;
    private HorizontalListView codecList;
    private ImportManager importManager;
    /**
     * Starts empty so the adapter reports zero items before a video is imported; it is replaced as
     * a whole, never changed in place.
     */
    String[] codecNames = new String[0];
    Toast toast;

    private TestCodecPreviewFragment previewFragment;
    private RelativeLayout codecPreviewContainer;

    /**
     * Set once by ControlOnGlobalLayoutListener after the first layout pass and passed to the
     * preview fragment as arguments; both stay 0 until that pass has run.
     */
    public int fragmentWidth;
    public int fragmentHeight;

    private TextView deviceText, androidVersionText, mimeTypeText, codecText;

    private Button importButton;
    private MenuItem useMenuItem;

    /**
     * Mirrors the video info held by ApplicationState, refreshed in updateVideoInfoViews; a
     * non-null value is what enables the use menu item.
     */
    ImportVideoInfo testVideoInfo;

    /**
     * Null means no codec chosen, in which case saveCodecPreference deletes the stored preference
     * instead of writing one.
     */
    private String selectedCodec;

    ProgressDialog progressDialog;

    /** The process-wide handler that onCreate replaces and onDestroy puts back. */
    private Thread.UncaughtExceptionHandler previousExceptionHandler;

    AdapterView.OnItemClickListener codecClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position indexes codecNames directly, the same array the adapter's
            // getItem reads.
            String codec = codecNames[position];
            if (codec != null)
                onCodecSelected(codec);
        }
    };

    private View.OnClickListener importClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Asks a picker for any video; the result comes back to onActivityResult under request
            // code 1100.
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
            photoPickerIntent.setType("video/*");
            photoPickerIntent.putExtra("return-data", true);

            startActivityForResult(photoPickerIntent, 1100);
        }
    };

    public CodecTestActivity() {

        // Built in the constructor, before onCreate, which is possible because the adapter only
        // keeps the activity and reads codecNames when the list asks for it.
        codecAdapter = new CodecButtonAdapter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is kept for importVideo, which opens each picked video through it.
        importManager = PicPlayPostModule.getInstance().createImportManager();
        setContentView(R.layout.activity_try_codec);

        deviceText = (TextView) findViewById(R.id.txDevice);
        androidVersionText = (TextView) findViewById(R.id.txAndroidVersion);
        mimeTypeText = (TextView) findViewById(R.id.txVideoMime);
        codecText = (TextView) findViewById(R.id.txCodec);
        codecPreviewContainer = (RelativeLayout) findViewById(R.id.codecPreviewContainer);

        importButton = (Button) findViewById(R.id.btnImportVideo);
        importButton.setOnClickListener(importClickListener);

        codecList = (HorizontalListView) findViewById(R.id.hlv_frames_gallery);
        codecList.setAdapter(codecAdapter);
        codecList.setOnItemClickListener(codecClickListener);
        // At this point no menu exists yet, so useMenuItem is null and onCreateOptionsMenu sets
        // its enabled state later; a video already stored in ApplicationState shows its MIME type
        // and saved codec straight away.
        updateVideoInfoViews();

        // The container's size is unknown until layout finishes, so a one-shot layout listener
        // records it for the preview fragment.
        ViewTreeObserver vto = codecPreviewContainer.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ControlOnGlobalLayoutListener(this, codecPreviewContainer));
        }

        // Replaces the process-wide default handler, so an exception on any thread, not only the
        // UI thread, reaches MyExceptionHandler, which holds this activity strongly; onDestroy
        // puts the previous handler back.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, this, this.getClass()));

    }

    @Override
    protected void onDestroy() {
        Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        super.onDestroy();
    }

    /**
     * Holds the activity and view weakly so that a pending listener does not keep them alive; once
     * both are still reachable on a layout pass, it copies the size and unregisters itself.
     */
    static class ControlOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final WeakReference<CodecTestActivity> activityRef;
        private final WeakReference<View> viewRef;

        ControlOnGlobalLayoutListener(CodecTestActivity activity, View v) {
            this.activityRef = new WeakReference<>(activity);
            this.viewRef = new WeakReference<>(v);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            CodecTestActivity activity = activityRef.get();
            View v = viewRef.get();
            if (activity != null && v != null) {
                // Unregistering first means only the first layout's size is recorded; later size
                // changes of the container are not tracked.
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                activity.fragmentWidth = v.getWidth();
                activity.fragmentHeight = v.getHeight();

            }
        }
    }

    /**
     * Stops playback, detaches the current preview and clears the field, returning true only if
     * there was one; a second call finds null and returns false. It is called from back, home,
     * each new preview and the uncaught-exception handler.
     */
    final boolean detachPreviewFragment() {
        boolean stopped = false;
        if (previewFragment != null) {
            // Playback is stopped before the fragment is taken out of the layout.
            previewFragment.stopPreview();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            fragmentTransaction.detach(previewFragment);

            fragmentTransaction.commit();
            previewFragment = null;

            stopped = true;
        }
        return stopped;
    }

    private void showPreviewFragment() {
        // Picks up a fragment already attached under the tag so that it is stopped and detached
        // before a new one is added.
        previewFragment = (TestCodecPreviewFragment) getFragmentManager().findFragmentByTag("preview_codec_fragment");

        detachPreviewFragment();

        TestCodecPreviewFragment fragment = new TestCodecPreviewFragment();
        // The preview is recreated, not retained, when the activity is rebuilt.
        fragment.setRetainInstance(false);

        Bundle args = new Bundle();
        // Passes the measured container size, 0 by 0 if layout has not finished yet, plus a flag
        // marking codec-test mode.
        args.putInt("fragment_width", fragmentWidth);
        args.putInt("fragment_height", fragmentHeight);
        args.putBoolean("codec_test_mode", true);

        fragment.setArguments(args);


        if (previewFragment == null) {
            previewFragment = fragment;

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // The tag is the one looked up at the start of the next showPreviewFragment call.
            fragmentTransaction.add(R.id.codecPreviewContainer, previewFragment, "preview_codec_fragment");
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            fragmentTransaction.replace(R.id.previewContainer, fragment);
            fragmentTransaction.commit();
            previewFragment = fragment;
        }
    }

    /**
     * Preview callbacks need no reaction in this screen.
     */
    @Override
    public void onPlaybackEnded() {
    }

    @Override
    public void onFirstFrameReady() {
    }

    /**
     * Treats ApplicationState as the source of the test video, so it must run after any change
     * there. With a video, it shows the MIME type, enables the use item and loads the codec
     * previously saved under the key MimeTypeUtils derives from that MIME type.
     */
    final void updateVideoInfoViews() {
        testVideoInfo = ((ApplicationState) getApplicationContext()).getCodecTestingVideoInfo();
        updateDeviceInfo();
        if (testVideoInfo != null) {
            mimeTypeText.setText(getString(R.string.label_video_encoding) + " " + testVideoInfo.getMimeType());

            if (useMenuItem != null)
                useMenuItem.setEnabled(true);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // No saved codec gives null here and leaves the codec label as it was; a saved one is
            // shown at once.
            selectedCodec = prefs.getString(MimeTypeUtils.getPreferredCodecKey(testVideoInfo.getMimeType()), null);

            if (selectedCodec != null) {
                codecText.setText(getString(R.string.label_codec) + " " + this.selectedCodec);
                codecText.setVisibility(View.VISIBLE);
            }

        } else {
            // Without a video, the encoding label has no value, the codec label is hidden and the
            // use item cannot be pressed.
            mimeTypeText.setText(R.string.label_video_encoding);
            codecText.setVisibility(View.INVISIBLE);

            if (useMenuItem != null)
                useMenuItem.setEnabled(false);
        }
    }

    /**
     * Builds a device name from Build fields: manufacturer "Maker" with model "X1" becomes "Maker
     * X1", while model "Maker X1" is left as is.
     */
    protected void updateDeviceInfo() {
        int sdkVersion = Build.VERSION.SDK_INT;

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = " " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // shouldn't really happen
        }

        String deviceName = model;
        // startsWith is case-sensitive, so a model that repeats the manufacturer in different case
        // still gets the prefix added.
        if (!deviceName.startsWith(manufacturer)) {
            deviceName = (manufacturer + " " + deviceName);
        }
        deviceText.setText(getString(R.string.label_device) + " " + deviceName);

        // The label resource is a format string filled with the integer SDK level.
        androidVersionText.setText(String.format(getString(R.string.label_android_api), sdkVersion));
    }

    /**
     * Shows one plain Button per codec name, reading the activity's codecNames array on every
     * call.
     */
    static class CodecButtonAdapter extends BaseAdapter {

        final CodecTestActivity activity;

        public CodecButtonAdapter(CodecTestActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.codecNames.length;
        }

        @Override
        public Object getItem(int position) {
            return activity.codecNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Views are only created here, so a recycled convertView is always one of these
                // Buttons and the cast below holds.
                view = new Button(parent.getContext());
            }

            // The position is stored as the view's tag.
            view.setTag(position);

            String name = (String) getItem(position);
            // A null entry keeps whatever text the view already carries.
            if (name != null) {
                Button button = (Button) view;
                button.setText(name);
            }

            return view;
        }

    }

    /**
     * Only request 1100 is handled: OK with an intent imports the picked URI, while OK without an
     * intent or a cancel shows the same toast. Other result codes do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        switch (requestCode) {
            case 1100:

                if (resultCode == RESULT_OK) {

                    if (returnIntent != null) {
                        Uri selectedImage = returnIntent.getData();
                        Log.d("PPP-CodecTestActivity", "Loading media: " + selectedImage.toString());
                        importVideo(selectedImage);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_media_select_cancel), Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } else if (resultCode == RESULT_CANCELED) {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_media_select_cancel), Toast.LENGTH_SHORT);
                    toast.show();
                }

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trim, menu);
        // Kept so that updateVideoInfoViews can toggle it later; it is enabled only while a test
        // video is loaded.
        useMenuItem = menu.findItem(R.id.action_use);
        if (testVideoInfo != null)
            useMenuItem.setEnabled(true);
        else
            useMenuItem.setEnabled(false);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Playback is stopped before the default back handling finishes the activity.
        detachPreviewFragment();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Saving needs testVideoInfo, which is guaranteed because the item is enabled only when it
        // is set; the item then still falls through to the superclass.
        if (id == R.id.action_use) {
            saveCodecPreference();
            finish();
        }
        // Going up also stops and detaches the preview before the superclass handles home.
        if (android.R.id.home == id) {
            detachPreviewFragment();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the codec label, writes the codec into the ApplicationState video info and rebuilds
     * the preview. It relies on that video info being present, which holds because it is reached
     * only from a button of a loaded video or right after a successful import.
     */
    private void onCodecSelected(String codec) {
        selectedCodec = codec;

        if (selectedCodec == null) {
            codecText.setVisibility(View.INVISIBLE);
        } else {
            codecText.setText(getString(R.string.label_codec) + " " + codec);
            codecText.setVisibility(View.VISIBLE);
        }

        ((ApplicationState) getApplicationContext()).getCodecTestingVideoInfo().setTestCodec(codec);
        showPreviewFragment();
    }

    /**
     * commit writes synchronously, before finish is called. A null choice removes the key, so no
     * preferred codec remains for that MIME type.
     */
    private void saveCodecPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (this.selectedCodec == null) {
            prefs.edit().remove(MimeTypeUtils.getPreferredCodecKey(this.testVideoInfo.getMimeType())).commit();
        } else {
            prefs.edit().putString(MimeTypeUtils.getPreferredCodecKey(this.testVideoInfo.getMimeType()), this.selectedCodec).commit();
        }
    }

    /**
     * bindActivity delivers results on the main thread and only while the activity is alive, so
     * the callbacks below can touch views directly.
     */
    private void importVideo(final Uri uri) {
        AndroidObservable.bindActivity(this, importManager.openVideo(this, uri))
                .subscribe(new Action1<ImportVideoInfo>() {
                               @Override
                               public void call(ImportVideoInfo importVideoInfo) {
                                   onVideoOpened(importVideoInfo);
                               }

                               public void onVideoOpened(ImportVideoInfo importVideoInfo) {
                                   // Closes the dialog opened at the end of importVideo.
                                   if (progressDialog != null && progressDialog.isShowing()) {
                                       progressDialog.cancel();
                                   }
                                   // A video is rejected when no decoder fits it or when it is
                                   // shorter than 2000 ms; for example 1500 ms is refused and 2000
                                   // ms accepted. A rejected video is not stored.
                                   if (importVideoInfo.getBestCodec() == null) {
                                       toast = Toast.makeText(getApplicationContext(), R.string.message_error_finding_video_codec, Toast.LENGTH_LONG);
                                       toast.show();
                                   } else if (importVideoInfo.getDurationMs() < 2000) {
                                       toast = Toast.makeText(getApplicationContext(), R.string.message_error_open_video_length_2sec, Toast.LENGTH_LONG);
                                       toast.show();
                                   } else {
                                       // The URI is attached and the info stored before
                                       // updateVideoInfoViews, which reads it back from
                                       // ApplicationState into testVideoInfo.
                                       importVideoInfo.setVideoUri(uri);
                                       // The codec is kept under the video track's type, the one the decoders look up.
                                       importVideoInfo.setMimeType(MimeTypeUtils.getVideoMimeType(CodecTestActivity.this, uri));
                                       ((ApplicationState) getApplicationContext()).setCodecTestingVideoInfo(importVideoInfo);
                                       updateVideoInfoViews();
                                       // The MIME type is looked up again from the stored URI to
                                       // list the codecs that can decode it.
                                       String mimetype = MimeTypeUtils.getVideoMimeType(CodecTestActivity.this, testVideoInfo.getVideoUri());
                                       Set<String> list = new LinkedHashSet<String>(MimeTypeUtils.findCodecs(mimetype, 0, false));

                                       // The array follows the Set's iteration order, and its
                                       // first entry is selected and previewed automatically.
                                       codecNames = list.toArray(new String[0]);
                                       codecAdapter.notifyDataSetChanged();
                                       if (codecNames.length > 0) {
                                           onCodecSelected(codecNames[0]);
                                       }
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any failure to open the video ends in a long error toast.
                        onImportError(throwable);
                    }

                    public void onImportError(Throwable throwable) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        toast = Toast.makeText(getApplicationContext(), R.string.message_error_import_photo, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

        // The dialog is shown after subscribing and is cancelled by the success or error callback.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.dialog_open_video_text));
        progressDialog.show();
    }

    /**
     * Prints the stack trace to standard error and posts to the UI thread a stop of the preview and
     * a toast saying the codec does not work; the thread that threw still ends when this returns.
     */
    public static class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
        final CodecTestActivity activity;
        final Context context;
        private final Class<?> myActClass;


        public MyExceptionHandler(CodecTestActivity activity, Context context, Class<?> c) {
            super();
            this.activity = activity;
            this.context = context;
            myActClass = c;
        }

        public void uncaughtException(Thread thread, Throwable exception) {
            StringWriter stackTrace = new StringWriter();
            exception.printStackTrace(new PrintWriter(stackTrace));
            System.err.println(stackTrace);
            Intent intent = new Intent(context, myActClass);
            String s = stackTrace.toString();

            // the codec under test crashed: stop the preview and tell the user. The preview and
            // toasts belong to the UI thread, while this handler may run on any thread, so both
            // are posted there.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.detachPreviewFragment();
                    activity.toast = Toast.makeText(context, activity.getResources().getString(R.string.toast_codec_not_working), Toast.LENGTH_SHORT);
                    activity.toast.show();
                }
            });

        }
    }
}
