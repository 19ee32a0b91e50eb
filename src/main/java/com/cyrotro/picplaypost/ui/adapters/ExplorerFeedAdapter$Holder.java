package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.ui.anim.AnimatedTarget;
import com.cyrotro.picplaypost.utils.RoundedImageView;

/**
 * View holder for one explorer feed row; it keeps the row's widgets plus the data of the item it
 * currently shows.
 */
public class ExplorerFeedAdapter$Holder {

    final ExplorerFeedAdapter owner;

    public AnimatedTarget feedImageTarget;
    public AnimatedTarget profileIconTarget;

    public int position;
    public int frameType, frameRatioType;
    public int socialType;

    public String sourceUrl;
    public String videoUrl;
    public String mediaType;

    public String thumbUrl;

    public String userDescription;
    public String userName;
    public String originalUrl;
    public String postId;



    public ImageView feedImage;
    public ImageView playControl;
    public RoundedImageView profileIcon;        // profile image
    public TextView profileName;                // profile

    /**
     * Widgets are looked up once when the row is inflated; the animated targets need
     * owner.context, so the owner must be fully built first.
     */
    public ExplorerFeedAdapter$Holder(ExplorerFeedAdapter owner, View v) {
        this.owner = owner;
        this.feedImage = (ImageView) v.findViewById(R.id.idImageViewFeedImage);
        this.playControl = (ImageView) v.findViewById(R.id.idImageViewPlayController);
        this.profileIcon = (RoundedImageView) v.findViewById(R.id.idImageViewProfileIcon);
        this.profileName = (TextView) v.findViewById(R.id.idTextViewProfileName);

        feedImageTarget = new AnimatedTarget(feedImage, owner.context);
        profileIconTarget = new AnimatedTarget(profileIcon, owner.context);

        profileIcon.setVisibility(View.VISIBLE);
        profileName.setVisibility(View.VISIBLE);
        // The play control starts hidden; getView shows it only when the item has a video URL.
        playControl.setAlpha(0.7f);
        playControl.setVisibility(View.GONE);
    }


}
