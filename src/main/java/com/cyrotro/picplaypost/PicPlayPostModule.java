/*
 * Central factory of the app: a lazily created singleton that hands out a new API client or
 * manager on each create call, while keeping one shared Playground that getPlayground builds on
 * first use.
 */
package com.cyrotro.picplaypost;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.cyrotro.chinasdk.renren.RenRenSDKApi;
import com.cyrotro.chinasdk.sina_weibo.SinaWeiboApi;
import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.util.FlambeHttpClient;
import com.cyrotro.instagramsdk.InstagramApi;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.BitmapManager;
import com.cyrotro.picplaypost.manager.FFMpegManager;
import com.cyrotro.picplaypost.manager.ImportManager;
import com.cyrotro.picplaypost.manager.LoadManager;
import com.cyrotro.picplaypost.manager.explorer.ExplorerApi;
import com.cyrotro.picplaypost.manager.share.IntentSharingManager;
import com.cyrotro.picplaypost.manager.share.ShareManager;

/**
 * Creates the app's managers and API clients. ApplicationState creates the one instance at start.
 */
public class PicPlayPostModule {

    /**
     * Set on the first getInstance call and kept for the life of the process.
     */
    private static PicPlayPostModule instance;
    /** The Playground key is not in the sources: a placeholder, as for the other services. */
    private static final String PLAYGROUND_API_KEY = "YOUR_PLAYGROUND_API_KEY";
    private Playground playground;

    /**
     * Synchronized on the class, so concurrent first calls still create a single module.
     */
    public static synchronized PicPlayPostModule getInstance() {
        if (instance == null) {
            instance = new PicPlayPostModule();
        }
        return instance;
    }

    /**
     * A new client on every call; nothing here is cached.
     */
    public ExplorerApi createExplorerApi() {
        return new ExplorerApi();
    }

    public InstagramApi createInstagramApi() {
        return new InstagramApi();
    }

    public BitmapManager createBitmapManager() {
        return new BitmapManager();
    }

    /** The share targets of a share screen; its Playground shares hold getPlayground(). */
    public ShareManager createShareManager(Activity activity, Bundle savedInstanceState) {
        // Each share screen gets fresh sharing and HTTP helpers, but the module's one Playground.
        return new ShareManager(activity, savedInstanceState, getPlayground(), new IntentSharingManager(),
                new FlambeHttpClient());
    }

    /**
     * Synchronized on the module, so two threads asking at once share one Playground instead of
     * each building their own.
     */
    public synchronized Playground getPlayground() {
        if (playground == null) {
            playground = Playground.live(PLAYGROUND_API_KEY);
        }
        return playground;
    }

    public RenRenSDKApi createRenRenSDKApi(Context context) {
        return new RenRenSDKApi(context);
    }

    public SinaWeiboApi createSinaWeiboApi() {
        return new SinaWeiboApi();
    }

    public ImportManager createImportManager() {
        return new ImportManager();
    }

    public LoadManager createLoadManager(ApplicationState state) {
        // Each LoadManager gets its own FFMpegManager and a new ImportManager from
        // createImportManager.
        return new LoadManager(state, new FFMpegManager(), createImportManager());
    }
}
