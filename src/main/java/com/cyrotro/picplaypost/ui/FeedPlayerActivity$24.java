/*
 * Builds the video player when the TextureView surface becomes available. playVideo attaches this
 * listener, and onPause and onDestroy remove it. The player plays URL_MEDIA on the new surface,
 * preparedListener starts it and completionListener shows the play icon.
 */
package com.cyrotro.picplaypost.ui;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import timber.log.Timber;

class FeedPlayerActivity$24 implements TextureView.SurfaceTextureListener {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$24(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Builds a player only if none exists, so a second surface callback reuses the first
            // player. With no URL_MEDIA nothing is built. Errors while building are only logged.
            if(this.activity.mediaPlayer == null) {
                String mediaUrl = this.activity.intent.getStringExtra("URL_MEDIA");
                if(mediaUrl == null) {
                    return;
                }

                this.activity.mediaPlayer = new MediaPlayer();
                this.activity.mediaPlayer.setDataSource(this.activity.getApplicationContext(), Uri.parse(mediaUrl));
                this.activity.mediaPlayer.setOnPreparedListener(this.activity.preparedListener);
                this.activity.mediaPlayer.setOnCompletionListener(this.activity.completionListener);
                this.activity.mediaPlayer.setSurface(new Surface(surface));
                this.activity.mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            Timber.i(e, "Failed onSurfaceTextureAvailable");
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false means the listener, not the view, is responsible for releasing the
        // surface, so it is released here.
        surface.release();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
