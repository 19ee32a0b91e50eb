package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.ui.anim.AnimatedTarget;

/**
 * View holder for one Giphy row; fields are filled by the generated ViewInjector, then wired to
 * the owner's listeners.
 */
public class GiphyAdapter$Holder {

    final GiphyAdapter owner;

    AnimatedTarget          imageTarget;

    ImageView       image;

    ViewGroup       controlGroup;
    VideoView       video;

    View            progressBar;
    Button          detailButton;
    Button          downloadButton;

    int position;

    String  giphyId;
    String  videoUrl;
    String  originalUrl;
    String  source;

    int     width, height, size;

    public GiphyAdapter$Holder(GiphyAdapter owner, View v) {
        this.owner  = owner;
        // Must run before the widgets are used below, because it is what assigns them.
        ButterKnife.inject(this, v);
        imageTarget = new AnimatedTarget(image, owner.getContext());
        progressBar.setVisibility(View.GONE);
        detailButton.setOnClickListener(this.owner.playClickListener);
        downloadButton.setOnClickListener(this.owner.playClickListener);
        controlGroup.setVisibility(View.GONE);
    }

    public String  getGiphyId(){return this.giphyId;}
    public int  getSize(){return this.size;}
    public int  getWidth(){return this.width;}
    public int  getHeight(){return this.height;}
    public String  getVideoUrl(){return this.videoUrl;}

    public View  getProgressBar(){return progressBar;}
    public View  getControlGroup(){return controlGroup;}
    public VideoView getVideo(){return this.video;}
    public String getOriginalUrl(){return this.originalUrl;}
    public String getSource(){return this.source;}


    // Makes the video visible but fully transparent
    public void prepareVideo(){
        video.setAlpha(0f);
        video.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the still and makes the video fully opaque; it undoes prepareVideo's transparency.
     */
    public void showVideo() {
        image.setVisibility(View.GONE);
        image.invalidate();
        video.setAlpha(1f);
        video.setVisibility(View.VISIBLE);
        video.invalidate();

    }

    /**
     * Leaves the video alpha as is; it matters only once showVideo or prepareVideo runs again.
     */
    public void showImage() {
        video.setVisibility(View.GONE);
        video.invalidate();
        image.setVisibility(View.VISIBLE);
        image.invalidate();

    }

}
