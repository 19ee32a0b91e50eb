/*
 * Binds GIF search results to rows of the item_giphy layout. getView reuses or inflates a row,
 * then resets it so only the still image shows, with the progress bar, controls and video hidden.
 * It copies the item's URLs, id and original image size into the Holder and loads the still image
 * into an AnimatedTarget. A row click goes to onDetailClick, while the detail and download buttons
 * both go to onPlayClick; each callback gets only the clicked view. Holder's prepareVideo,
 * showVideo and showImage let the caller switch a row between image and video.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.giphy.models.GiphyData;
import com.cyrotro.picplaypost.ui.GiphyActivity;
import com.cyrotro.picplaypost.ui.anim.AnimatedTarget;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

public class GiphyAdapter extends ArrayAdapter<GiphyData> {

    /**
     * Uses GiphyActivity's simple name, so log lines from this adapter carry the activity's name.
     */
    private final String                    logTag = GiphyActivity.class.getSimpleName();
    private LayoutInflater                  inflater;
    private AbsListView.LayoutParams         itemLayoutParams;           // define the width and height for the item


    ItemClicked itemClickListener;

    // Used by the holder's detail and download buttons
    View.OnClickListener    playClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            itemClickListener.onPlayClick(view);
        }
    };

    /**
     * Attached to the whole row, once, when the row is inflated.
     */
    private View.OnClickListener    detailClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            itemClickListener.onDetailClick(view);
        }
    };


    /**
     * layoutResourceId goes only to ArrayAdapter; getView always inflates R.layout.item_giphy.
     */
    public GiphyAdapter(Context context, int layoutResourceId, List<GiphyData> list,
                        AbsListView.LayoutParams sampleItemLayoutParams,
                        ItemClicked itemClickListener) {

        super(context, layoutResourceId, list);
        Timber.tag(logTag);
        inflater                    = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.itemClickListener      = itemClickListener;

        this.itemLayoutParams       = sampleItemLayoutParams;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View            view = convertView;
        Holder holder;

        try {
            if (view != null) {
                holder = (Holder) view.getTag();

                holder.image.setImageBitmap(null);           // recycle the view

                // Stops a video still playing from the previous item before the row is bound to a
                // different one.
                if (holder.video.isPlaying()) holder.video.stopPlayback();

            } else {
                view = inflater.inflate(R.layout.item_giphy, parent, false);
                // The caller's layout params are applied only at inflation; recycled rows keep
                // them.
                view.setLayoutParams(itemLayoutParams);
                view.setOnClickListener(detailClickListener);
                holder = new Holder(GiphyAdapter.this, view);
                view.setTag(holder);
            }

            // Runs on every bind, because a recycled row may still be showing video or controls
            // left by the Holder's show methods.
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

            // id and images.original are read straight from fields. A null images or original
            // throws, which the catch below logs, leaving the row partly bound.
            holder.giphyId          = giphydata.id;

            holder.width            = giphydata.images.original.width;
            holder.height           = giphydata.images.original.height;
            holder.size             = giphydata.images.original.size;

            // With no still URL, no load starts and the image stays as it was cleared or inflated.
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

    public interface ItemClicked {
        void    onPlayClick(View v);
        void    onDetailClick(View v);
    }

    public static class Holder {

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

        public Holder(GiphyAdapter owner, View v) {
            this.owner  = owner;
            // Must run before anything below, since it fills image, progressBar, the buttons and
            // controlGroup.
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
            // showVideo later raises alpha to 1 and hides the image; showImage hides the video
            // without touching alpha.
            video.setAlpha(0f);
            video.setVisibility(View.VISIBLE);
        }

        public void showVideo() {
            image.setVisibility(View.GONE);
            image.invalidate();
            video.setAlpha(1f);
            video.setVisibility(View.VISIBLE);
            video.invalidate();

        }

        /**
         * Leaves alpha unchanged, so a video hidden after prepareVideo still has alpha 0 until
         * showVideo runs.
         */
        public void showImage() {
            video.setVisibility(View.GONE);
            video.invalidate();
            image.setVisibility(View.VISIBLE);
            image.invalidate();

        }

    }
}
