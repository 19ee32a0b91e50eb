/*
 * Home screen that, on the first launch in a process, shows a splash layout for 500 ms before
 * either jumping to frame editing or showing a pager of frame templates. SplashHandler delivers
 * the delayed message to splashCallbacks. splashCallbacks reloads the media cache, sets the
 * current frame index, and then either starts FrameEditActivity or inflates the main layout and
 * calls setupPager. setupPager builds the paged frame grid at 12 frames per page and wires the
 * page indicator, the aspect ratio buttons and the delete dialog. onResume builds the pager late
 * when the splash has already fired without building it, and scrolls to the page that holds the
 * selected model.
 */
package com.cyrotro.picplaypost.ui;

import android.app.ActionBar;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.adapters.FrameModelsPagerAdapter;
import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.fragments.FrameModelsPageFragment;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.explorer.ExplorerApi;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.cyrotro.picplaypost.utils.UIUtils;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MainActivity extends PPPBaseActivity {

    /**
     * Built with 12 frames per page, the same count onResume divides by to find a page.
     */
    FrameModelsPagerAdapter pagerAdapter;
    ViewPager viewPager;
    PageIndicator pageIndicator;

    ApplicationState appState;

    private Handler splashHandler;

    // Reference to this activity
    private MainActivity activity;

    /**
     * Set by setupPager so onResume does not build the pager a second time.
     */
    private boolean pagerInitialized;

    private ExplorerApi explorerApi;

    // List of aspect ratio buttons
    List<Button> aspectRatioButtons = new ArrayList<Button>();

    AlertDialog.Builder deleteDialogBuilder;

    /**
     * Held in a field because SplashHandler keeps only a weak reference, and this field keeps the
     * callback reachable while the activity lives.
     */
    SplashHandler.Callbacks splashCallbacks = new SplashHandler.Callbacks() {
        @Override
        public void onSplashFinished() {

            // The cache is reloaded from preferences only when it is not marked dirty; a dirty
            // in-memory cache is left as it is.
            if (appState.getMediaCache().isDirty() == false) {
                appState.getMediaCache().loadFromPrefs(MainActivity.this);
                appState.getMediaCache().reloadItems(MainActivity.this);
            }

            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_main, null);

            int selectedModelIndex = appState.getSelectedModel();

            // Setup current frame index first
            appState.setCurrentFrameIndex(selectedModelIndex);

            //Check if we need to jump to frame edit
            if (appState.getFrameInstance() != null && appState.isMediaLoaded()) {

                Bundle options = ActivityOptions.makeCustomAnimation(MainActivity.this, R.anim.slide_from_right, R.anim.slide_to_left).toBundle();
                Intent intent = new Intent(MainActivity.this, FrameEditActivity.class);
                // Brings an existing FrameEditActivity forward instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent, options);

            } else {
                // hookup view
                setContentView(view);
                // The action bar was hidden in onCreate for the splash, so it is shown again here.
                getActionBar().show();

                setupPager();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.hide();

        Timber.tag("MainActivity");

        // Get application state
        appState = (ApplicationState) getApplicationContext();
        activity = this;
        explorerApi = PicPlayPostModule.getInstance().createExplorerApi();

        // The flag is static, so clearing it at once limits the splash to one showing per process.
        if (UIUtils.showSplash) {
            UIUtils.showSplash = false;
            setContentView(R.layout.splash_screen);
            splashHandler = new SplashHandler(splashCallbacks);
            // Message code 1 is the one onResume checks with hasMessages, to tell whether the
            // splash is still pending.
            splashHandler.sendEmptyMessageDelayed(1, 500);
        } else {
            setContentView(R.layout.activity_main);
            actionBar.show();

            setupPager();
        }
    }

    protected void setupPager() {

        pagerInitialized = true;


        if (appState.getMediaCache().isDirty() == false) {
            appState.getMediaCache().loadFromPrefs(this);
            appState.getMediaCache().reloadItems(this);
        }

        List<PPPFrame> frames = appState.getFrames();


        pagerAdapter = new FrameModelsPagerAdapter(
                this.getSupportFragmentManager(), frames, 12
        );

        int selectedModelIndex = appState.getSelectedModel();
        appState.setCurrentFrameIndex(selectedModelIndex);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // The layout view must really be a LinePageIndicator, or this cast throws.
        pageIndicator = (LinePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(pageChangeListener);

        setupAspectRatioButtons();
        setupDeleteDialog();

        super.setSelectedIds(new int[]{R.id.adBanner}, true);
    }

    // listener pageChangeListener
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int currentPage) {
            // The state pager adapter gives its fragments no tag; it hands back the page it holds.
            FrameModelsPageFragment fragment = (FrameModelsPageFragment)
                    pagerAdapter.instantiateItem(viewPager, currentPage);
            // The page's fragment updates its selection to match the page index that just became
            // current.
            if(fragment != null)
                fragment.syncSelection(currentPage);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private void setupAspectRatioButtons() {

        // Set selected aspect ratio button
        AspectRatio currentAspectRatio = appState.getCurrentAspectRatio();
        final String label = currentAspectRatio != null ?
                currentAspectRatio.getLabel() : null;

        // Buttons btnAspectRatio1 to btnAspectRatio6 are looked up by name, so all six ids must
        // exist in the layout. A missing one yields a null button and setOnClickListener throws.
        for (int i = 1; i <= 6; i++) {
            String id = "btnAspectRatio" + i;
            Button button = (Button) findViewById(
                    getResources().getIdentifier(id, "id", getPackageName()));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Button button = (Button) view;

                    // Grab name
                    String name = button.getText().toString();

                    // Load aspect ratio and set in app state
                    AspectRatio aspectRatio = FrameUtils.getAspectRatioByLabel(MainActivity.this, name);
                    appState.setCurrentAspectRatio(aspectRatio);


                    for (Button aspectButton : aspectRatioButtons) {
                        aspectButton.setSelected(false);
                    }

                    button.setSelected(true);
                }
            });
            // hookup to button list
            aspectRatioButtons.add(button);

            // Initialize button selection to current aspect ratio
            if (label != null && button.getText().equals(label)) {
                button.requestFocus();
                button.setSelected(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        int i = item.getItemId();
        if (i == R.id.action_settings) {
            // Handle action_settings select
            Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
            // Request code 100 is what onActivityResult matches to recognise the settings result.
            startActivityForResult(settingsIntent, 100);

        } else if (i == R.id.action_feed) {
            startActivity(new Intent(MainActivity.this, FeedActivity.class));

        } else if (i == R.id.action_delete) {
            // Handle action_delete select
            AlertDialog dialog = deleteDialogBuilder.create();
            dialog.show();

        } else handled = super.onOptionsItemSelected(item);

        return handled;
    }

    private void setupDeleteDialog() {
        deleteDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        // Set positive button with listener
        deleteDialogBuilder.setPositiveButton(R.string.dialog_delete_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                // After clearing the instance contents, every FrameModelsPageFragment held by the
                // fragment manager redraws its grid. getFragments can return null, hence the
                // check.
                appState.deleteFrameInstanceContents();

                List<Fragment> pagerFragments = MainActivity.this.getSupportFragmentManager().getFragments();
                if (pagerFragments != null) {
                    for (Fragment fragment : pagerFragments) {
                        if (fragment instanceof FrameModelsPageFragment) {
                            ((FrameModelsPageFragment) fragment).refreshGrid();
                        }
                    }
                }
            }
        });
        // Set negative button with listener
        deleteDialogBuilder.setNegativeButton(R.string.dialog_delete_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
            }
        });
        // Set text and title
        deleteDialogBuilder.setTitle(R.string.dialog_delete_title);
        deleteDialogBuilder.setMessage(R.string.dialog_delete_text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the settings request is handled; every other result goes straight
        // to super.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();

            String action = bundle.getString("action");

            if (action != null && action.equals("edit_watermark")) {
                int selectedModelIndex = appState.getSelectedModel();
                // Setup default frame if needed
                if (selectedModelIndex == -1) {
                    // Default to the first frame
                    selectedModelIndex = 0;
                    appState.setSelectedModel(selectedModelIndex);
                    appState.setCurrentFrameIndex(selectedModelIndex);
                }
                // Jump to frame edit activity
                Bundle options = ActivityOptions
                        .makeCustomAnimation(
                                MainActivity.this,
                                R.anim.slide_from_right,
                                R.anim.slide_to_left).toBundle();

                Intent intent = new Intent(MainActivity.this, FrameEditActivity.class);
                intent.putExtra("action", "edit_watermark");
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent, options);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Timber.e("onResume");

        int selectedModelIndex = appState.getSelectedModel();

        // Reached when the splash message has already been handled but the pager was never built,
        // as when the splash jumped straight to FrameEditActivity and the user comes back. While
        // the message is still queued, the splash callback builds the pager instead.
        if (!pagerInitialized && pageIndicator == null) {
            if (splashHandler != null && splashHandler.hasMessages(1) == false) {
                ActionBar actionBar = getActionBar();
                setContentView(R.layout.activity_main);
                actionBar.show();

                setupPager();
            }
        }

        if (viewPager != null) {
            // Page index is the selected model divided by the 12 frames per page. For example, 25
            // gives page 2, and -1 gives page 0 because integer division truncates toward zero.
            viewPager.setCurrentItem(selectedModelIndex / 12);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* SplashHandler class */
    public static class SplashHandler extends Handler {
        /**
         * A weak reference keeps a queued message from holding the callback, and through it the
         * activity, alive.
         */
        WeakReference<Callbacks> callbacksRef;

        public SplashHandler(Callbacks callbacks) {
            callbacksRef = new WeakReference<Callbacks>(callbacks);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message runs the callback, but it is silently dropped once the callback has been
            // collected.
            if (callbacksRef != null && callbacksRef.get() != null) {
                callbacksRef.get().onSplashFinished();
            }
        }

        public interface Callbacks {
            void onSplashFinished();
        }
    }
}
