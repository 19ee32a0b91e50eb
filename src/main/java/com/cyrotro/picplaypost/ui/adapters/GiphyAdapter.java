package com.cyrotro.picplaypost.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.giphy.models.GiphyData;
import com.cyrotro.picplaypost.ui.GiphyActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

/**
 * Array adapter for Giphy results; each row shows a still image and can swap to a VideoView for
 * playback.
 */
public class GiphyAdapter extends ArrayAdapter<GiphyData> {

    /**
     * The tag uses the activity's class name, not this adapter's.
     */
    private final String                    logTag = GiphyActivity.class.getSimpleName();
    private LayoutInflater                  inflater;
    private AbsListView.LayoutParams         itemLayoutParams;           // define the width and height for the item


    GiphyAdapter$ItemClicked itemClickListener;

    // Used by the holder's detail and download buttons
    View.OnClickListener    playClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            itemClickListener.onPlayClick(view);
        }
    };

    /**
     * Set on the whole row, so tapping outside the buttons reports onDetailClick.
     */
    private View.OnClickListener    detailClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            itemClickListener.onDetailClick(view);
        }
    };


    public GiphyAdapter(Context context, int layoutResourceId, List<GiphyData> list,
                        AbsListView.LayoutParams sampleItemLayoutParams,
                        GiphyAdapter$ItemClicked itemClickListener) {

        super(context, layoutResourceId, list);
        Timber.tag(logTag);
        inflater                    = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.itemClickListener      = itemClickListener;

        this.itemLayoutParams       = sampleItemLayoutParams;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View            view = convertView;
        GiphyAdapter$Holder holder;

        try {
            // A recycled row may still be playing the previous item's video; playback is stopped
            // before the row is reused.
            if (view != null) {
                holder = (GiphyAdapter$Holder) view.getTag();

                holder.image.setImageBitmap(null);           // recycle the view

                if (holder.video.isPlaying()) holder.video.stopPlayback();

            } else {
                view = inflater.inflate(R.layout.item_giphy, parent, false);
                // Only new rows get the layout params; recycled rows keep the ones set when they
                // were created.
                view.setLayoutParams(itemLayoutParams);
                view.setOnClickListener(detailClickListener);
                holder = new GiphyAdapter$Holder(GiphyAdapter.this, view);
                view.setTag(holder);
            }

            // Every bind resets the row to image mode with progress, controls and video hidden,
            // since a reused row may be left in video mode.
            view.setClickable(true);
            holder.progressBar.setVisibility(View.GONE);
            holder.controlGroup.setVisibility(View.GONE);
            holder.video.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.position = position;

            GiphyData giphydata = getItem(position);

            holder.videoUrl         = giphydata.getVideoUrl().isPresent() ? giphydata.getVideoUrl().get() : "";
            holder.originalUrl      = giphydata.getOriginalUrl().isPresent() ? giphydata.getOriginalUrl().get() : "";
            holder.source           = giphydata.getSource().isPresent() ? giphydata.getSource().get() : "";

            // Width, height and size come straight from the original rendition; a missing images
            // or original object throws and is logged below.
            holder.giphyId          = giphydata.id;

            holder.width            = giphydata.images.original.width;
            holder.height           = giphydata.images.original.height;
            holder.size             = giphydata.images.original.size;

            // With no still URL nothing is loaded, and the image stays cleared on a recycled row.
            if (giphydata.getStillUrl().isPresent()){
                Picasso.with(getContext())
                        .load(giphydata.getStillUrl().get())
                        .error(R.drawable.explore_create_home)
                        .noFade()
                        .into(holder.imageTarget);
            }

        } catch (Exception ex) {
            Timber.e(ex, "Exception in getView");
        }

        return view;
    }
}
