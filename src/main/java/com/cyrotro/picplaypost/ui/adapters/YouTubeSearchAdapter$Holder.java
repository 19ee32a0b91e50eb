package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.ui.anim.AnimatedTarget;

/**
 * View holder for one YouTube result row; the widgets are assigned by the generated ViewInjector.
 */
public class YouTubeSearchAdapter$Holder {

    final YouTubeSearchAdapter owner;

    ImageView   imageView;
    TextView    line1;
    TextView    line2;

    public AnimatedTarget imageTarget;

    int position;

    // Item info
    String videoId;
    String title;
    String description;

    public YouTubeSearchAdapter$Holder(YouTubeSearchAdapter owner, View v) {

        this.owner = owner;
        ButterKnife.inject(this, v);
        // The injection above has to come first, because the target wraps imageView.
        imageTarget = new AnimatedTarget(imageView, owner.getContext());
    }

    public String getVideoId(){
        return videoId;
    }
}
