/*
 * Shows YouTube search results in rows of the item_youtube layout. getView inflates a row with its
 * Holder, or reuses one and clears its image, then hands the row to bindItem. bindItem clears the
 * row, returns early when the item has no snippet or description, and otherwise fills in the
 * title, channel name and medium thumbnail. The adapter keeps lastPosition across calls to choose
 * where the thumbnail is loaded. A row click passes the row's Holder, read from the view tag, to
 * ItemClicked.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.youtube.model.Item;
import com.cyrotro.picplaypost.manager.youtube.model.Medium;
import com.cyrotro.picplaypost.manager.youtube.model.Snippet;
import com.cyrotro.picplaypost.ui.anim.AnimatedTarget;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

public class YouTubeSearchAdapter extends ArrayAdapter<Item> {

    private final String logTag = YouTubeSearchAdapter.class.getSimpleName();

    private LayoutInflater inflater = null;

    ItemClicked itemClickListener;

    private DisplayMetrics displayMetrics;
    private int cellWidth;
    private int cellHeight;

    /**
     * One resource is used for both placeholder and error; the constructor picks it from the
     * screen width.
     */
    private int placeholderRes, errorRes;

    private int lastPosition = -1;

    public YouTubeSearchAdapter(Context context, int layout,
                                List<Item> list,
                                ItemClicked itemClickListener) {
        super(context, layout, list);
        Timber.tag(logTag);

        this.itemClickListener = itemClickListener;
        inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        displayMetrics = new DisplayMetrics();
        WindowManager windowManager =  (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

        // getDimension returns pixels as a float, and the cast truncates the fraction.
        cellWidth = (int) getContext().getResources().getDimension(R.dimen.youtube_cell_width);
        cellHeight = (int) getContext().getResources().getDimension(R.dimen.youtube_cell_height);

        // At a screen width of 600 dp or more the larger placeholder box is used.
        float widthDp = displayMetrics.widthPixels / displayMetrics.density;
        placeholderRes =  widthDp >= 600 ? R.drawable.shape_dummy_box_black : R.drawable.shape_dummy_small_box_black;
        errorRes = placeholderRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder  holder;
        View                        v = convertView;

        try {

            if(v == null){
                v = inflater.inflate(R.layout.item_youtube, parent , false);
                holder = new Holder(YouTubeSearchAdapter.this, v);

                v.setTag(holder);
                v.setClickable(true);
                // Reads the Holder from the clicked view's tag, so it always passes the Holder the
                // row currently has.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick((Holder) v.getTag());
                    }
                });

            }else {
                holder = (Holder) v.getTag();
                holder.imageView.setImageBitmap(null);
            }

        } catch (Exception e) {
            // Only the message is logged, and the row is returned without being bound.
            Timber.e(e.getMessage());
            return v;
        }

        try {
            bindItem(holder,position);
        } catch (Exception e) {
            Timber.e(e.getMessage());
            return v;
        }

        return v;
    }

    /**
     * Fills the Holder and its text views for one position and starts the thumbnail load.
     */
    private void bindItem(Holder holder, int position ){

        try {

            holder.position = position;

            Item item = getItem(position);

            // The row's text and fields are cleared first, so items without a snippet or
            // description, which return early, keep nothing of the previous item.
            holder.videoId = null;
            holder.title = holder.description = "";
            holder.line1.setText("");
            holder.line2.setText("");
            if (!item.getSnippet().isPresent()) return;
            if (!item.getSnippet().get().getDescription().isPresent()) return;

            // The chained get calls throw if the id or video id is absent. The catch below logs
            // this, and the row keeps the cleared fields from above.
            holder.videoId = item.getId().get().getVideoId().get();

            holder.title = item.getSnippet().isPresent() ? item.getSnippet().get().getTitle().get() : "";
            holder.description = item.getSnippet().isPresent() ? item.getSnippet().get().getDescription().get() : "";

            Snippet snippet = item.getSnippet().get();

            holder.line1.setText(snippet.getTitle().get());     // set for title
            holder.line2.setText(snippet.getChannelTitle().get());

            String thumbUrl;

            if (snippet.getThumbnails().isPresent()) {

                // Throws if the thumbnails have no medium entry, and the catch below logs it.
                Medium medium = snippet.getThumbnails().get().getMedium().get();
                thumbUrl = medium.getUrl().get();

                // Scrolling down loads into the animated target, scrolling up straight into the view
                if (lastPosition <= position) {
                    // lastPosition is compared with this position. For example, with lastPosition
                    // 5, position 6 loads into imageTarget and position 4 loads directly into
                    // imageView.
                    Picasso.with(getContext().getApplicationContext())
                            .load(thumbUrl)
                            .resize(cellWidth, cellHeight)
                            .placeholder(placeholderRes)
                            .error(errorRes)
                            .noFade()
                            .into(holder.imageTarget);
                } else {
                    Picasso.with(getContext().getApplicationContext())
                            .load(thumbUrl)
                            .resize(cellWidth, cellHeight)
                            .placeholder(placeholderRes)
                            .error(errorRes)
                            .noFade()
                            .into(holder.imageView);
                }
            }

            // Updated only when binding reaches this point, so items that return early or throw
            // leave lastPosition unchanged.
            lastPosition = position;
        } catch (Exception e) {
            Timber.e(e, "Exception in getView");
        }
    }

    public interface ItemClicked {
        void onItemClick(Holder holder);
    }

    /**
     * Created once for each inflated row. It holds the row's views and the video id, title and
     * description of the item last bound to it.
     */
    public static class Holder {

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

        public Holder(YouTubeSearchAdapter owner, View v) {

            this.owner = owner;
            ButterKnife.inject(this, v);
            // Built after inject, because it wraps the imageView that inject fills.
            imageTarget = new AnimatedTarget(imageView, owner.getContext());
        }

        public String getVideoId(){
            return videoId;
        }
    }
}
