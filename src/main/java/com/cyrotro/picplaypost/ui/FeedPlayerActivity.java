/*
 * Plays one feed item: a video or an image from the launching Intent's extras, the frame it was
 * made with, and share and Instagram controls. onCreate injects views, then initViews resets
 * state, sizes the player and posts FeedPlayerActivity$1 and $2 to the main-thread handler.
 * Instagram work is a chain of Rx requests: authenticateUser yields a token ($7 or
 * onActivityResult), which starts fetchPostProfile and fetchSelfProfile. Each of their success
 * handlers calls fetchLikers and checkFollowStatus, which wait until token, post profile and self
 * profile are all set. Every request keeps its Subscription in a field so a repeat call or
 * onDestroy can cancel it, and the handler classes write results back into this activity's
 * package-private fields.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.instagramsdk.InstagramApi;
import com.cyrotro.instagramsdk.model.self.SelfProfile;
import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.share.InstagramShare;
import com.cyrotro.picplaypost.manager.share.Share;
import com.cyrotro.picplaypost.manager.share.ShareManager;
import com.cyrotro.picplaypost.ui.controls.FrameModelView;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fields without private are read and written by the FeedPlayerActivity$N handler classes and by
 * the view injector, so they must stay package-visible.
 */
public class FeedPlayerActivity extends Activity {
    /**
     * Social type 0 is the default; only SOCIAL_TYPE_INSTAGRAM (1) shows the like group, makes the
     * social icon clickable and starts Instagram login in $1.
     */
    private static final Integer SOCIAL_TYPE_DEFAULT = 0;
    static final Integer SOCIAL_TYPE_INSTAGRAM = 1;
    final String logTag = FeedPlayerActivity.class.getSimpleName();

    ImageView profileIcon;
    TextView profileNameText;
    View mediaControllerGroup;
    ImageView sharedImageView;
    TextureView sharedVideoView;
    View mediaProgressBar;
    ImageView videoControllerIcon;
    TextView descriptionText;
    ViewGroup frameLayoutGroup;
    TextView followText;
    TextView likeCountText;
    View likeFeedGroup;
    ImageView socialIcon;
    View followingGroup;
    View heartIcon;
    TextView likeText;
    /**
     * Package-visible because the share result handlers ($13$1, $13$2, $20, $21) set it back to
     * null when a share ends.
     */
    Subscription shareSubscription;
    private Subscription authSubscription;
    private Subscription likersSubscription;
    private Subscription postSubscription;
    private Subscription likeSubscription;
    private Subscription selfSubscription;
    private Subscription followSubscription;
    private InstagramApi instagramApi;
    private DisplayMetrics displayMetrics;
    /**
     * Set to false by the first onResume, so that onResume does not restart playback that
     * FeedPlayerActivity$1 is already starting from onCreate.
     */
    private boolean firstResume = true;
    private boolean wasPlaying = false;
    // instagram variables
    InstagramApi.InstagramProfile instagramProfile;
    InstagramApi.InstagramLikers instagramLikers;
    SelfProfile selfProfile;
    /**
     * Empty until $1 loads the stored token; the text DIDNOTLOGIN is treated as "no usable login",
     * and any other non-empty value is sent as the Instagram access token.
     */
    String instagramToken = "";
    int socialType = SOCIAL_TYPE_DEFAULT;
    // video player
    MediaPlayer mediaPlayer;
    /**
     * Hides the progress bar and starts playback once prepareAsync in FeedPlayerActivity$24
     * finishes.
     */
    MediaPlayer.OnPreparedListener preparedListener = new FeedPlayerActivity$22(this);
    MediaPlayer.OnCompletionListener completionListener = new FeedPlayerActivity$23(this);
    Intent intent;
    /**
     * Builds the MediaPlayer when the TextureView surface appears; playVideo attaches it, and
     * onPause detaches it.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new FeedPlayerActivity$24(this);
    private Handler handler;
    private ShareManager shareManager;
    /**
     * Same object as this; the handler classes use it as their Context.
     */
    FeedPlayerActivity selfActivity;
    int firstFrameIndex = 0;
    /**
     * Maps the FRAME_IDX extra to a position in ApplicationState.getFrames(): createFrameView
     * reads frameIndexMap[frameIdx]. Slot 0 holds firstFrameIndex as it was when fields were
     * initialised, which is 0. For example FRAME_IDX 6 gives 6, 7 gives 5 and 10 gives 12.
     */
    private int[] frameIndexMap = {firstFrameIndex,
            0, 1, 2, 3, 4, 6, 5,
            7, 8, 12, 9, 10, 11, 13,
            14, 15, 16, 17, 18, 20, 19,
            21, 22, 29, 30, 33, 34, 35,
            36, 25, 26, 24, 23, 27, 28,
            32, 31, 38, 37, 39, 41, 40,
            42, 47, 45, 44, 46};

    /**
     * Static bridge so FeedPlayerActivity$1 can reach the private createFrameView.
     */
    static void callCreateFrameView(FeedPlayerActivity activity, int frameIdx) {
        activity.createFrameView(frameIdx);
    }

    /**
     * Static bridge so FeedPlayerActivity$8$1 can reach the private showToast.
     */
    static void callShowToast(FeedPlayerActivity activity, String message) {
        activity.showToast(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_right);
        setContentView(R.layout.activity_feed_player);
        // Must come before initViews, which reads the injected view fields right away.
        ButterKnife.inject(this);
        timber.log.Timber.tag(logTag);

        shareManager = PicPlayPostModule.getInstance().createShareManager(this, savedInstanceState);
        selfActivity = this;
        handler = new Handler();
        intent = getIntent();
        displayMetrics = new DisplayMetrics();
        // Real metrics include the system bars; the width sets the square player size in
        // initViews.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        initViews();
    }

    /**
     * Puts every field back to a starting state: no player, no profiles, an empty likers record,
     * no live subscriptions, and the progress bar as the only visible media view.
     */
    private void initViews() {
        instagramApi = PicPlayPostModule.getInstance().createInstagramApi();
        instagramProfile = null;
        selfProfile = null;
        instagramLikers = new InstagramApi.InstagramLikers();
        mediaPlayer = null;

        // setup static values
        mediaProgressBar.setVisibility(View.VISIBLE);
        videoControllerIcon.setVisibility(View.GONE);
        videoControllerIcon.setSelected(false);
        sharedVideoView.setVisibility(View.GONE);
        sharedImageView.setVisibility(View.GONE);
        followText.setVisibility(View.GONE);
        likeCountText.setVisibility(View.GONE);

        authSubscription = null;
        likersSubscription = null;
        selfSubscription = null;
        likeSubscription = null;
        followSubscription = null;
        postSubscription = null;

        wasPlaying = false;

        LinearLayout.LayoutParams playerLayout;
        // The player is a square as wide as the screen, e.g. 1080 px wide gives 1080x1080 before
        // the 6/8/8/8 margins.
        int playerHeight = displayMetrics.widthPixels;

        playerLayout = (LinearLayout.LayoutParams) mediaControllerGroup.getLayoutParams();
        playerLayout.height = playerHeight;
        playerLayout.width = playerHeight;
        playerLayout.setMargins(6, 8, 8, 8);
        mediaControllerGroup.setLayoutParams(playerLayout);


        // With no Intent the text, frame, media and social setup are all skipped.
        if (intent != null) {

            String description = intent.getStringExtra("DESCRIPTION");
            descriptionText.setText(description);
            descriptionText.invalidate();

            String profileName = intent.getStringExtra("PROFILE_NAME");
            profileNameText.setText(profileName);

            // social group
            // ig group
            socialType = intent.getIntExtra("SOCIAL_TYPE_GROUP", SOCIAL_TYPE_DEFAULT.intValue());
            likeFeedGroup.setVisibility((socialType == SOCIAL_TYPE_INSTAGRAM) ? View.VISIBLE : View.GONE);
            // The social icon's drawable level selects its image, using the social type number as
            // the level.
            socialIcon.setImageLevel(socialType);
            socialIcon.setClickable(socialType == SOCIAL_TYPE_INSTAGRAM);

            // Posting delays these steps until onCreate has returned. $1 builds the share menu,
            // profile icon, frame and media and starts login. $2 sends the "Watch" analytics
            // event.
            handler.post(new FeedPlayerActivity$1(this));

            handler.post(new FeedPlayerActivity$2(this));
        }
    }

    /**
     * Cancels any earlier self-profile request first. With an empty token or one containing
     * DIDNOTLOGIN it does nothing. On success FeedPlayerActivity$3 stores the profile and goes on
     * to fetch likers and follow state.
     */
    final void fetchSelfProfile() {
        if (selfSubscription != null) {
            selfSubscription.unsubscribe();
        }
        if (instagramToken != null && instagramToken.length() > 0 &&
                !instagramToken.contains("DIDNOTLOGIN")) {

            selfSubscription = instagramApi.getSelf(instagramToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FeedPlayerActivity$3(this), new FeedPlayerActivity$4(this));
        }
    }

    /**
     * Looks up the shown post by its URL_ORIGINAL extra; FeedPlayerActivity$5 stores the result
     * and tries the likers and follow requests. bindActivity ties delivery to this activity.
     */
    final void fetchPostProfile() {
        intent.getStringExtra("URL_ORIGINAL");
        postSubscription = AndroidObservable.bindActivity(selfActivity,
                instagramApi.getPostProfileByOrginalUrl(intent.getStringExtra("URL_ORIGINAL")))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FeedPlayerActivity$5(this), new FeedPlayerActivity$6(this));
    }

    /**
     * Both subscribeOn and observeOn use the main thread. $7 either receives a token or receives
     * an Intent to launch for login, and $8 hides the like group and shows a toast on failure.
     */
    final void authenticateUser() {
        authSubscription =
                AndroidObservable.bindActivity(selfActivity, instagramApi.authenticateUser(selfActivity.getApplicationContext()))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new FeedPlayerActivity$7(this), new FeedPlayerActivity$8(this));
    }

    /**
     * Returns until token, post profile and self profile are all present. Both $3 and $5 call it,
     * so whichever of the two arrives second sends the request. $9 then shows the follow label.
     */
    final void checkFollowStatus() {
        if (instagramToken == null ||
                instagramProfile == null ||
                selfProfile == null) {
            return;
        }

        if (followSubscription != null) {
            followSubscription.unsubscribe();
        }
        followSubscription =
                instagramApi.doIFollowThis(instagramProfile.userId, selfProfile.getData(), instagramToken)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new FeedPlayerActivity$9(this), new FeedPlayerActivity$10(this));
    }

    /**
     * Same guard as checkFollowStatus. FeedPlayerActivity$11 copies the like flag and count into
     * instagramLikers and restyles the like group.
     */
    final void fetchLikers() {
        if (instagramToken == null ||
                instagramProfile == null ||
                selfProfile == null) {
            return;
        }

        if (likersSubscription != null) {
            likersSubscription.unsubscribe();
        }
        // Issue asynchronous request to fetch likers information
        likersSubscription = AndroidObservable.bindActivity(selfActivity, instagramApi.likersAttributeToThisPost(instagramProfile.mediaId, selfProfile.getData(), instagramToken))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FeedPlayerActivity$11(this), new FeedPlayerActivity$12(this));
    }

    /**
     * Builds a floating share button with four sub-buttons. icons and availableShares are matched
     * by index, so the two lists must keep the same order and length. Each sub-button gets a
     * FeedPlayerActivity$13 listener that carries the media URL, its Share, the repost text and
     * whether the item is a video.
     */
    final void createShareMenu() {
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_share));
        FloatingActionButton fab = new FloatingActionButton.Builder(this)
                .setContentView(icon)
                .setTheme(1)
                .build();

        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(this);
        FloatingActionMenu.Builder builder = new FloatingActionMenu.Builder(this);

        List<Integer> icons = Arrays.asList(
                R.drawable.explore_share_facebook,
                R.drawable.explore_share_instagram,
                R.drawable.explore_share_twitter,
                R.drawable.explore_share_email);
        List<Share> availableShares = Arrays.asList(
                shareManager.getShare(SocialService.FACEBOOK),
                shareManager.getShare(SocialService.INSTAGRAM),
                shareManager.getShare(SocialService.TWITTER),
                shareManager.getShare(SocialService.EMAIL));

        ImageView itemIcon;

        for (int i = 0; i < icons.size(); i++) {
            itemIcon = new ImageView(this);
            itemIcon.setImageDrawable(getResources().getDrawable(icons.get(i)));
            final Share share = availableShares.get(i);

            // The dimension is a float in pixels, rounded so the sub-button is square with
            // whole-pixel sides.
            int size = Math.round(getResources().getDimension(R.dimen.feed_share_action));

            SubActionButton button = itemBuilder
                    .setTheme(1)
                    .setContentView(itemIcon)
                    .setLayoutParams(new FloatingActionButton.LayoutParams(size, size))
                    .build();
            final String mediaUrl = intent.getStringExtra("URL_MEDIA");
            final String repostText = "#PicPlayPost repost. " + intent.getStringExtra("DESCRIPTION");
            // MEDIA_TYPE must be present; getStringExtra gives null otherwise and contentEquals
            // cannot be called on it.
            final boolean isVideo = intent.getStringExtra("MEDIA_TYPE").contentEquals("VIDEO");
            button.setOnClickListener(new FeedPlayerActivity$13(this, mediaUrl, share, repostText, isVideo));
            builder.addSubActionView(button);
        }
        builder.attachTo(fab).build();
    }

    /**
     * Shared click handler for the like group, the Instagram profile group, the profile name and
     * the avatar, chosen by view id.
     */
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.idLikeFeedGroup) {
            // Without a usable token a tap on like starts login instead of sending a like.
            if (instagramToken == null ||
                    instagramToken.length() < 1 ||
                    instagramToken.contentEquals("DIDNOTLOGIN")) {
                authenticateUser();
                return;
            }
            // The post profile gives the media id; until it has loaded, taps are ignored.
            if (instagramProfile == null) {
                return;
            }

            if (likeSubscription != null) {
                likeSubscription.unsubscribe();
            }
            // The cached like flag picks the call. iLikeThis goes to $14, which adds one to the
            // count, and iUnLikeThis goes to $16, which subtracts one. Both set doILikeThisPost so
            // the next tap does the opposite.
            if (!instagramLikers.doILikeThisPost) {
                likeSubscription = AndroidObservable.bindActivity(this, instagramApi.iLikeThis(instagramProfile.mediaId, instagramToken))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new FeedPlayerActivity$14(this), new FeedPlayerActivity$15(this));
            } else {
                likeSubscription = AndroidObservable.bindActivity(this, instagramApi.iUnLikeThis(instagramProfile.mediaId, instagramToken))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new FeedPlayerActivity$16(this), new FeedPlayerActivity$17(this));
            }
        } else if (id == R.id.idInstagramProfile) {
            // The follow label is only made visible by $9 or $18 after a follow state is known.
            // Until then, taps on this group open the profile instead of following.
            if (followText.getVisibility() == View.VISIBLE && instagramProfile != null) {
                if (instagramToken == null || instagramToken.length() < 1 || instagramToken.contentEquals("DIDNOTLOGIN")) {
                    authenticateUser();
                    return;
                }

                boolean followStatus = instagramProfile.doIFollowThisPost;
                // Picks the action from the cached state, e.g. doIFollowThisPost true sends
                // "unfollow". $18 stores the new state so the label and next tap flip.
                String followAction = "follow";
                if (followStatus) {
                    followAction = "unfollow";
                }

                instagramApi.doFollowingForThisPost(followAction, instagramProfile.userId, instagramToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new FeedPlayerActivity$18(this), new FeedPlayerActivity$19(this));
            } else {
                openInstagramProfile();
            }
        } else if (id == R.id.idProfileName || id == R.id.idOvalProfile) {
            openInstagramProfile();
        }
    }

    /**
     * Assumes the INSTAGRAM share is an InstagramShare. It cancels any share in progress, logs an
     * "Instagram" share event, then opens the profile from URL_OF_INSTAGRAM_USER. $20 or $21 clear
     * shareSubscription when done.
     */
    private void openInstagramProfile() {
        InstagramShare share = (InstagramShare) shareManager.getShare(SocialService.INSTAGRAM);
        if (shareSubscription != null) {
            shareSubscription.unsubscribe();
        }
        trackShare(intent.getStringExtra("URL_MEDIA"), "Instagram");
        shareSubscription = AndroidObservable.bindActivity(this, share.goToProfile(intent.getStringExtra("URL_OF_INSTAGRAM_USER")))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FeedPlayerActivity$20(this), new FeedPlayerActivity$21(this));

    }

    /**
     * Hands every result to the share manager (Facebook and Twitter reposts report back there),
     * then takes the login screen's result that $7 starts with request code 101; the request code
     * is not checked. A result without a TOKEN extra sets the token to null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shareManager.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            this.instagramToken = (data.hasExtra("TOKEN")) ? data.getStringExtra("TOKEN") : null;

            // Any non-null token is stored, the DIDNOTLOGIN marker included, so $1 can read it on
            // the next launch. Only a real token starts the profile requests.
            if (instagramToken != null && instagramToken.length() >= 0) {
                SharedPreferences pref = selfActivity.getApplicationContext().getSharedPreferences("PREFERENCE_INSTAGRAM", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = pref.edit();
                editor.putString("INSTAGRAM_TOKEN", instagramToken);
                editor.commit(); // commit changes

                if (!instagramToken.contentEquals("DIDNOTLOGIN")) {
                    fetchPostProfile();

                    fetchSelfProfile();
                }
            }
        }
    }

    /**
     * From the second resume on, a video gets its surface listener back, because onPause released
     * the player and removed the listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        shareManager.onResume();

        if (firstResume == false && intent.getStringExtra("MEDIA_TYPE").contentEquals("VIDEO")) {
            playVideo();
        }
        if (firstResume == true) {
            firstResume = false;
        }
    }

    /**
     * Frees the player and detaches the surface listener so no new player is built while paused.
     * The view is hidden, and onResume rebuilds playback through playVideo.
     */
    @Override
    protected void onPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

            sharedVideoView.setSurfaceTextureListener(null);
            sharedVideoView.setVisibility(View.GONE);

            videoControllerIcon.setVisibility(View.GONE);
            wasPlaying = true;
        }
        shareManager.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        shareManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Cancels every stored request so no handler writes into this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        shareManager.onDestroy();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

            sharedVideoView.setSurfaceTextureListener(null);
        }
        if (shareSubscription != null) {
            shareSubscription.unsubscribe();
        }
        if (authSubscription != null) {
            authSubscription.unsubscribe();
        }
        if (likersSubscription != null) {
            likersSubscription.unsubscribe();
        }
        if (postSubscription != null) {
            postSubscription.unsubscribe();
        }
        if (likeSubscription != null) {
            likeSubscription.unsubscribe();
        }
        if (selfSubscription != null) {
            selfSubscription.unsubscribe();
        }
        if (followSubscription != null) {
            followSubscription.unsubscribe();
        }
    }

    /**
     * Sends the share analytics event later, on the main-thread handler, through
     * FeedPlayerActivity$25.
     */
    final void trackShare(final String url, final String name) {
        handler.post(new FeedPlayerActivity$25(this, name, url));
    }

    /**
     * Only prepares the views and attaches the surface listener. The player itself is built in
     * FeedPlayerActivity$24 when the surface is ready and started by preparedListener. Always
     * returns false.
     */
    final boolean playVideo() {
        try {
            // hide the image view
            sharedImageView.setVisibility(View.GONE);
            // hide the progress bar
            mediaProgressBar.setVisibility(View.GONE);

            sharedVideoView.setSurfaceTextureListener(surfaceTextureListener);

            sharedVideoView.setVisibility(View.VISIBLE);

            mediaControllerGroup.setClickable(true);
        } catch (Exception e) {
            timber.log.Timber.e(e, "Exception playVideo");
        }
        return false;
    }

    /**
     * Does nothing if URL_MEDIA is missing. Otherwise it shows the image view and has Picasso load
     * the URL into it. Always returns false.
     */
    final boolean showImage() {
        try {
            String mediaUrl = intent.getStringExtra("URL_MEDIA");
            if (mediaUrl != null) {
                sharedVideoView.setVisibility(View.GONE);
                mediaProgressBar.setVisibility(View.GONE);
                sharedImageView.setVisibility(View.VISIBLE);

                Picasso.with(selfActivity.getApplicationContext()).load(mediaUrl)
                        .placeholder(R.drawable.shape_dummy_medium_box_black)
                        .error(R.drawable.explore_create_home)
                        .fit()
                        .into(sharedImageView);
            }
        } catch (Exception e) {
            timber.log.Timber.e(e, "Exception showImage");
        }
        return false;
    }

    /**
     * Shows the play icon while paused and hides it while playing. It does nothing until a player
     * exists.
     */
    public void togglePlayback() {
        if (mediaPlayer != null) {
            videoControllerIcon.setVisibility(View.GONE);

            if (mediaPlayer.isPlaying()) {
                videoControllerIcon.setVisibility(View.VISIBLE);
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Reads the frame index that createFrameView stored in frameLayoutGroup's tag, sets it as both
     * the current frame and the selected model, then opens FrameEditActivity.
     */
    public void openFrameEditor() {
        Context mContext = selfActivity.getApplicationContext();
        Integer frameId = (Integer) frameLayoutGroup.getTag();
        ApplicationState appState = (ApplicationState) selfActivity.getApplicationContext();
        appState.setCurrentFrameIndex(frameId);
        appState.setSelectedModel(frameId);

        MixPanelManager.getInstance(mContext).trackProjectStarted(mContext);
        // This local intent hides the field that holds the launching Intent.
        Intent intent = new Intent(this, FrameEditActivity.class);
        Bundle bundle =
                ActivityOptions.makeCustomAnimation(mContext,
                        R.anim.slide_from_right, R.anim.slide_to_left).toBundle();
        startActivity(intent, bundle);
    }

    /**
     * Adds a frame preview for the FRAME_IDX extra; any failure is only logged, and the preview is
     * then missing.
     */
    private void createFrameView(int frameIdx) {
        try {
            int activeFrameIndex = 1;
            // Indices outside 1..46, including the -1 that $1 passes when FRAME_IDX is missing,
            // fall back to frame 1.
            if (frameIdx > 0 && frameIdx < 47) {
                activeFrameIndex = frameIndexMap[frameIdx];
            }
            List<PPPFrame> frames = ((ApplicationState) selfActivity.getApplicationContext()).getFrames();

            FrameModelView frameView = new FrameModelView(selfActivity.getApplicationContext(), false);
            int frameDimensions = (int) selfActivity.getResources().getDimension(R.dimen.feed_play_frame_dimension);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(frameDimensions, frameDimensions);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.weight = 0.10f;
            params.setMargins(20, 0, 0, 0);
            frameView.setLayoutParams(params);
            frameView.setBackground(getResources().getDrawable(android.R.color.black));
            frameView.setId(activeFrameIndex);
            frameView.setTag(Integer.valueOf(activeFrameIndex));
            frameView.setCurrentFrame(false);
            frameView.setFrame(frames.get(activeFrameIndex));

            // The tag is what openFrameEditor reads later to know which frame to open.
            frameLayoutGroup.setTag(Integer.valueOf(activeFrameIndex));
            // Inserted at child position 1, so it comes right after the group's first child.
            frameLayoutGroup.addView(frameView, 1);
        } catch (Exception e) {
            timber.log.Timber.e(e, "Exception createFrameLayout");
        }
    }

    /**
     * Toast with a custom view: white text on black, centred, long duration.
     */
    private void showToast(String message) {
        View toastView = View.inflate(getApplicationContext(), R.layout.toast_layout, null);
        toastView.setBackgroundResource(android.R.color.black);
        TextView textView = (TextView) toastView.findViewById(R.id.text);
        textView.setTextColor(getResources().getColor(android.R.color.white));

        textView.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();
    }
}
