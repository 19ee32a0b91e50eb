/*
 * Splits the frame list into pages of pageSize frames, each shown by a FrameModelsPageFragment
 * that gets only its start index and frame count as arguments.
 */
package com.cyrotro.picplaypost.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.fragments.FrameModelsPageFragment;

import java.util.List;

public class FrameModelsPagerAdapter extends FragmentStatePagerAdapter {

    private List<PPPFrame> frames;
    private int pageSize;

    public FrameModelsPagerAdapter(FragmentManager fm, List<PPPFrame> frames, int pageSize) {
        super(fm);
        this.frames = frames;
        this.pageSize = pageSize;
    }

    @Override
    public Fragment getItem(int i) {
        FrameModelsPageFragment fragment = new FrameModelsPageFragment();
        Bundle args = new Bundle();

        args.putInt("start_index", i * pageSize);
        // Example: 20 frames and pageSize 9 give starts 0, 9, 18 and counts 9, 9, 2.
        int count = this.frames.size() - i * pageSize;
        args.putInt("frames_count", count >= pageSize ? pageSize : count);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // Rounds up so a partial last page still counts, e.g. 20 / 9 gives 3 pages.
        return (int) Math.ceil((double) frames.size() / pageSize);
    }

}
