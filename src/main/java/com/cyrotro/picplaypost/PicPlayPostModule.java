package com.cyrotro.picplaypost;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.BitmapManager;
import com.cyrotro.picplaypost.manager.FFMpegManager;
import com.cyrotro.picplaypost.manager.ImportManager;
import com.cyrotro.picplaypost.manager.LoadManager;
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

    public BitmapManager createBitmapManager() {
        return new BitmapManager();
    }

    public ImportManager createImportManager() {
        return new ImportManager();
    }

    public LoadManager createLoadManager(ApplicationState state) {
        return new LoadManager(state, new FFMpegManager(), createImportManager());
    }
}
