/*
 * Shows one window of a shared frame list, starting at offset and spanning count items, as square
 * FrameModelView cells in a list or grid. Each adapter position becomes an absolute list index by
 * adding offset, and that index is used as the item id, the view id and the view tag.
 * ApplicationState's current frame index decides which cell is drawn as current. A tap writes the
 * tapped index back into ApplicationState, redraws the cells and opens FrameEditActivity, but only
 * once an aspect ratio has been chosen.
 */
package com.cyrotro.picplaypost.adapters;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.controls.FrameModelView;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import java.util.List;

public class FrameAdapter extends BaseAdapter {

    private List<PPPFrame> frames;
    private int offset;
    private int count;
    ApplicationState appState;

    public FrameAdapter(List<PPPFrame> frames, int offset, int count, ApplicationState state) {
        this.frames = frames;
        this.offset = offset;
        this.count = count;
        this.appState = state;
    }

    @Override
    public int getCount() {
        // count is returned as given, so offset + count must not exceed frames.size() or getItem
        // and getView throw for the last positions.
        return count;
    }

    @Override
    public Object getItem(int i) {
        // Adapter positions are relative to the window, e.g. offset 9 and i 2 read frames.get(11).
        return frames.get(offset + i);
    }

    @Override
    public long getItemId(int i) {
        return offset + i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Context context = viewGroup.getContext();
        final int position = offset + i;
        int currentFrame = appState.getCurrentFrameIndex();
        FrameModelView modelView;
        if (view == null) {
            // New views get the current flag through the constructor; recycled views get it at the
            // setCurrentFrame call below, so both paths end in the same state.
            modelView = new FrameModelView(context, position == currentFrame);
            int size = context.getResources().getDimensionPixelSize(R.dimen.model_size);
            // AbsListView.LayoutParams matches a list or grid parent; the cell is a square of
            // model_size pixels.
            modelView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        } else {
            modelView = (FrameModelView) view;
        }

        modelView.setId(position);

        modelView.setCurrentFrame(position == currentFrame);

        modelView.setFrame(frames.get(position));
        // The click listener reads the index from this tag instead of capturing it, so a recycled
        // view always reports its latest binding.
        modelView.setTag(position);
        if(position == currentFrame) {
            // Marks the parent as holding the current frame; nothing here sets it back to false.
            viewGroup.setTag(true);
        }

        modelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context viewContext = view.getContext();
                int pos = (Integer) view.getTag();
                // Taps are ignored until an aspect ratio is set.
                if (appState.getCurrentAspectRatio() != null) {
                    appState.setCurrentFrameIndex(pos);
                    appState.setSelectedModel(pos);
                    // Redraws every cell so the current highlight moves to the tapped one.
                    FrameAdapter.this.notifyDataSetChanged();

                    Bundle openAnimation = ActivityOptions.makeCustomAnimation(viewContext, R.anim.slide_from_right, R.anim.slide_to_left).
                            toBundle();

                    MixPanelManager.getInstance(context).trackProjectStarted(context);

                    Intent intent = new Intent(viewContext, FrameEditActivity.class);
                    // REORDER_TO_FRONT brings an existing FrameEditActivity forward instead of
                    // stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    viewContext.startActivity(intent, openAnimation);

                }
            }
        });

        return modelView;
    }

}
