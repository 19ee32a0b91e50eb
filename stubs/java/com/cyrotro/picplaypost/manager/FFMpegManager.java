package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import rx.Observable;

/**
 * Stand-in for the FFmpeg converter behind LoadManager's fallback: no served package runs FFmpeg on
 * this JVM, so every conversion ends in an error.
 */
public class FFMpegManager {

    public Observable<Uri> importFFMpeg(Context context, Uri uri, File out) {
        return Observable.error(new UnsupportedOperationException("FFmpeg is not available: " + uri));
    }
}
