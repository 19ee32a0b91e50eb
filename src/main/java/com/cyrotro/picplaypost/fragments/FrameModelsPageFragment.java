/*
 * Shows one page of the app-wide frame list in a grid, covering the slice that starts at the
 * "start_index" argument and spans "frames_count" entries, and widens the vertical gap so that
 * three rows fill the grid's height. The computed gap is stored in ApplicationState, so pages
 * created later start with it before their own layout pass. Callers use syncSelection to drop a
 * page's highlighted state when the selected frame sits on another page, and refreshGrid to redraw
 * after the frames change.
 */
package com.cyrotro.picplaypost.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.adapters.FrameAdapter;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.manager.ApplicationState;

import java.util.List;

public class FrameModelsPageFragment extends Fragment {

	GridView gridView;
	private FrameAdapter adapter;
	private ApplicationState appState;
	private List<PPPFrame> frames;
	/**
	 * Last grid height seen by the layout listener; starting at 0 means the first layout with a
	 * real height triggers the spacing calculation.
	 */
	int gridHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		appState = (ApplicationState) getActivity().getApplicationContext();
		// getArguments must not be null here, and a missing key reads as 0.
		int from_position = getArguments().getInt("start_index");
		int frames_count = getArguments().getInt("frames_count");;
		
		frames = ((ApplicationState) getActivity().getApplicationContext()).getFrames();

		View rootView = inflater.inflate(R.layout.fragment_models, container, false);

		gridView = (GridView) rootView.findViewById(R.id.gridview);
		adapter = new FrameAdapter(frames, from_position, frames_count, appState);
		gridView.setAdapter(adapter);
		final int spacing = ((ApplicationState) getActivity().getApplicationContext()).getFramesModelGridSpacing();
		// A stored value of 0 means no page has measured a gap yet, so the layout's own spacing is
		// kept.
		if (spacing != 0)
			gridView.setVerticalSpacing(spacing);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
		});

		ViewTreeObserver vto = gridView.getViewTreeObserver();
	    if (vto.isAlive()) {
	        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	            	int viewHeight = gridView.getHeight();
                    // Recomputing only when the height changes keeps the spacing change, which
                    // lays the grid out again, from looping through this listener.
                    if (gridHeight != viewHeight) {
                        gridHeight = viewHeight;
                        // Height left after three rows of items and their padding, split into three spacings
                        int spacing = (gridHeight
                                - gridView.getContext().getResources().getDimensionPixelSize(R.dimen.model_size) * 3
                                - gridView.getContext().getResources().getDimensionPixelSize(R.dimen.model_padding) * 2) / 3;
                        // For example, a height of 900 px with model_size 250 and model_padding 20
                        // gives (900 - 750 - 40) / 3 = 36 px per gap.
                        if (spacing != gridView.getVerticalSpacing()) {
                        	gridView.setVerticalSpacing(spacing);
                        	((ApplicationState) getActivity().getApplicationContext()).setFramesModelGridSpacing(spacing);
                        }
                    }
	            }

				
	        });
	    }

		return rootView;
	}
	
	public void syncSelection(int entry){
		// Get current frame index
		int i = ((ApplicationState) getActivity().getApplicationContext()).getCurrentFrameIndex();
		// Assumes twelve frames per page, so index 30 gives page 2; since Java division truncates,
		// -1 / 12 is 0, which is why -1 (no selection) is tested on its own.
		int entry_computed = i / 12;		
			
		if(i == -1 || entry_computed != entry){
			// Only a grid tagged true is reset and redrawn, so repeated calls do nothing more once
			// the tag is false.
			Object tag = gridView.getTag();
			if (tag != null && tag.equals(true)) {
				gridView.setTag(false);
				adapter.notifyDataSetChanged();
			}
		}			
	}
	
	public void refreshGrid(){
		adapter.notifyDataSetChanged();
	}


}
