/*
 * Binds featured explorer items to recycled rows of the item_feed layout. getView either takes the
 * Holder stored in a recycled row's tag or inflates a new row and Holder. It then copies the
 * item's optional fields into that Holder, using -1 or "" where a field is absent, and starts two
 * Picasso loads into the Holder's AnimatedTarget objects. A row click passes the Holder itself to
 * the ItemClicked listener, so the listener sees whichever item the row was last bound to. Any
 * exception while binding is logged, and the row is returned with whatever had been bound so far.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.explorer.model.Featureditem;
import com.cyrotro.picplaypost.ui.anim.AnimatedTarget;
import com.cyrotro.picplaypost.utils.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

/**
 * Array adapter for explorer feed items; each row is bound to a Holder that
 * the click listener receives.
 */
public class ExplorerFeedAdapter extends ArrayAdapter<Featureditem> {

    private LayoutInflater  inflater;
    /**
     * Kept for the Picasso loads and for building each Holder's AnimatedTarget objects.
     */
    Context         context;
    /**
     * Invoked with no null check from every row's click handler, so it must be non-null before any
     * row is clicked.
     */
    ItemClicked itemClickListener;

    private AbsListView.LayoutParams   itemLayoutParams;           // define the width and height for the item

    private DisplayMetrics displayMetrics;
    private int lastPosition    = -1;

    /**
     * Pixel size that every feed thumbnail is resized to, supplied by the caller.
     */
    private int cellWidth, cellHeight;

    private static final int[] indexMap = {-1, 0, 1, 2, 3, 4, 6, 5, 7, 8, 12, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 19, 21,
            22, 29, 30, 33, 34, 35, 36, 25, 26, 24, 23, 27, 28, 32, 31, 38, 37, 39, 41, 40, 42, 47, 45, 44, 46};

    /**
     * layoutResourceId goes only to ArrayAdapter; getView always inflates R.layout.item_feed
     * itself.
     */
    public ExplorerFeedAdapter(Context context, int layoutResourceId, List<Featureditem> list,
                               AbsListView.LayoutParams sampleItemLayoutParams,
                               ItemClicked itemClickListener,
                               int width, int height) {
        super(context, layoutResourceId, list);

        // Timber.tag sets a one-time tag that applies only to the next log call.
        Timber.tag("ExplorerFeedAdapter");

        inflater                = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        itemLayoutParams        = sampleItemLayoutParams;
        this.context            = context;
        this.itemClickListener  = itemClickListener;

        cellWidth  = width;
        cellHeight = height;

        displayMetrics = new DisplayMetrics();
        WindowManager windowManager =  (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics fills displayMetrics with the full display size, including areas covered
        // by system decorations.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder;

        try {

            // A recycled row still shows the previous item's pictures, so both images are cleared
            // before the new loads start.
            if (view != null) {
                holder = (Holder) view.getTag();
                holder.feedImage.setImageBitmap(null);
                holder.profileIcon.setImageBitmap(null);
            } else {
                view = inflater.inflate(R.layout.item_feed, parent, false);
                holder = new Holder(ExplorerFeedAdapter.this, view);
                view.setTag(holder);
                view.setClickable(true);
                // The anonymous listener needs a final copy. The row keeps this same Holder for
                // its whole life, and each later getView call only overwrites its fields.
                final Holder finalHolder = holder;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(finalHolder);
                    }
                });
            }

            // Lets the click listener tell which adapter position the row currently shows.
            holder.position = position;

            // Get data item
            Featureditem featureditem = getItem(position);
            holder.frameType = featureditem.getFrametype().isPresent() ? featureditem.getFrametype().get() : -1;
            holder.frameRatioType = featureditem.getFrameratiotype().isPresent() ? featureditem.getFrameratiotype().get() : -1;
            holder.userDescription = featureditem.getUserdescription().isPresent() ? featureditem.getUserdescription().get() : "";
            holder.userName = featureditem.getUsername().isPresent() ? featureditem.getUsername().get() : "";
            holder.originalUrl = featureditem.getOriginalurl().isPresent() ? featureditem.getOriginalurl().get() : "";
            holder.postId = featureditem.getId().isPresent() ? featureditem.getId().get() : "";

            holder.profileName.setText(holder.userName);

            // sourceUrl and originalUrl both come from getOriginalurl, so they always hold the
            // same value.
            holder.sourceUrl = featureditem.getOriginalurl().isPresent() ? featureditem.getOriginalurl().get() : "";

            // Check the video
            String videoUrl = featureditem.getVideourl().orNull();
            // An absent URL, or one containing "none", counts as no video, which hides the play
            // control and marks the item as IMAGE.
            if (videoUrl != null && !videoUrl.contains("none")){
                holder.videoUrl = videoUrl;
            } else {
                holder.videoUrl = null;
            }

            holder.socialType = featureditem.getSocialtype();

            // For example, a video URL of "none" leaves videoUrl null, which makes mediaType
            // "IMAGE" and sets the play control to GONE.
            holder.mediaType = (holder.videoUrl != null) ? "VIDEO" : "IMAGE";

            holder.playControl.setVisibility((holder.videoUrl != null) ? View.VISIBLE : View.GONE);

            holder.thumbUrl = featureditem.getMediathumburl().isPresent() ? featureditem.getMediathumburl().get() : "";
            String profileUrl = featureditem.getProfileurl().isPresent() ? featureditem.getProfileurl().get() : "";

            // The thumbnail is resized to cellWidth by cellHeight. If the load fails,
            // explore_create_home is shown instead.
            Picasso.with(context.getApplicationContext())
                    .load(holder.thumbUrl)
                    .error(R.drawable.explore_create_home)
                    .resize(cellWidth, cellHeight)
                    .into(holder.feedImageTarget);

            // The profile icon is loaded at its natural size with no fade. If it fails,
            // ppp_feedprofile is shown.
            Picasso.with(context.getApplicationContext())
                    .load(profileUrl)
                    .error(R.drawable.ppp_feedprofile)
                    .noFade()
                    .into(holder.profileIconTarget);
        } catch (Exception e) {
            Timber.e(e, "Exception in getView");
        }

        return view;
    }

    public interface ItemClicked {
        void onItemClick(Holder holder);
    }

    /**
     * Created once for each inflated row. It holds that row's view references together with the
     * data of the item last bound to it.
     */
    public static class Holder {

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
         * Looks up the four row views by id. The play control starts GONE at 0.7 alpha, and
         * getView shows it only for items that have a video.
         */
        public Holder(ExplorerFeedAdapter owner, View v) {
            this.owner = owner;
            this.feedImage = (ImageView) v.findViewById(R.id.idImageViewFeedImage);
            this.playControl = (ImageView) v.findViewById(R.id.idImageViewPlayController);
            this.profileIcon = (RoundedImageView) v.findViewById(R.id.idImageViewProfileIcon);
            this.profileName = (TextView) v.findViewById(R.id.idTextViewProfileName);

            // The targets wrap the row's views once, so a recycled row reuses them for every later
            // load.
            feedImageTarget = new AnimatedTarget(feedImage, owner.context);
            profileIconTarget = new AnimatedTarget(profileIcon, owner.context);

            profileIcon.setVisibility(View.VISIBLE);
            profileName.setVisibility(View.VISIBLE);
            playControl.setAlpha(0.7f);
            playControl.setVisibility(View.GONE);
        }


    }
}
