package com.cyrotro.picplaypost;

import com.cyrotro.instagramsdk.InstagramApi;
import com.cyrotro.picplaypost.manager.BitmapManager;
import com.cyrotro.picplaypost.manager.explorer.ExplorerApi;

/**
 * Creates the app's managers and API clients. ApplicationState creates the one instance at start.
 */
public class PicPlayPostModule {

    private static PicPlayPostModule instance;

    public static synchronized PicPlayPostModule getInstance() {
        if (instance == null) {
            instance = new PicPlayPostModule();
        }
        return instance;
    }

    public ExplorerApi createExplorerApi() {
        return new ExplorerApi();
    }

    public InstagramApi createInstagramApi() {
        return new InstagramApi();
    }

    public BitmapManager createBitmapManager() {
        return new BitmapManager();
    }
}
