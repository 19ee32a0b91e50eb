/*
 * Builds a frame-style editor: two seek bars for corner radius and frame thickness, an HSV color
 * picker, and a paged grid of background patterns that swaps places with the picker. initView
 * inflates the layout, wires the listeners and builds the pattern pager from the list held by
 * ApplicationState. User edits reach the host only through the Callbacks set with setCallbacks.
 * Slider values are min plus progress/100, so the range setters should run before users drag the
 * bars. A pattern tap stores its index in ApplicationState, then goes through
 * OnPatternSelectedListener to Callbacks.onPatternChanged.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.BackgroundPattern;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

/**
 * Implements the picker's listener so that color choices can be forwarded to Callbacks.
 */
public class StyleControl extends RelativeLayout implements HSVColorPicker.OnColorSelectedListener {

    HSVColorPicker colorPicker;
    Callbacks callbacks;

    /**
     * Added to progress/100 to get the corner value; it stays 0.0 until setCornerRadiusRange runs.
     */
    double cornerMin;
    private double cornerMax;
    private int cornerStep;
    double thicknessMin;
    private double thicknessMax;
    private int thicknessStep;

    private int stepCount;

    private LinearLayout pagerContainer;

    SeekBar cornerRadiusBar;
    SeekBar frameThicknessBar;
    ViewPager texturesPager;
    PageIndicator texturesIndicator;
    ImageView palleteButton;

    /**
     * Holds whichever of colorPicker or pagerContainer is shown, updated by toggleColorPicker and
     * showPatternPage.
     */
    View activeView = null;

    public StyleControl(Context context) {
        super(context);
        // In the layout editor nothing is inflated, so every child view field stays null there.
        if (!isInEditMode()) {
            initView(context);
        }
    }

    public StyleControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initView(context);
        }
    }

    public StyleControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initView(context);
        }
    }


    private void initView(Context context) {
        // Inflated without a parent, then attached at the end of this method with MATCH_PARENT
        // width and WRAP_CONTENT height.
        View view = LayoutInflater.from(context).inflate(R.layout.control_style, null);

        cornerRadiusBar = (SeekBar)view.findViewById(R.id.skCornerRadius);
        frameThicknessBar = (SeekBar)view.findViewById(R.id.skFrameThickness);
        cornerRadiusBar.setOnSeekBarChangeListener(seekBarListener);
        frameThicknessBar.setOnSeekBarChangeListener(seekBarListener);

        colorPicker = (HSVColorPicker)view.findViewById(R.id.colorPicker);
        if (colorPicker != null) {
            // The picker starts on opaque white.
            colorPicker.setSelectedColor(Color.argb(255, 255, 255, 255));
            colorPicker.setOnColorSelectedListener(this);
        }

        // The picker is the view shown first, matching the branch that toggleColorPicker takes
        // when the picker is visible.
        activeView = colorPicker;

        pagerContainer = (LinearLayout)view.findViewById(R.id.pagerContainer);
        texturesPager = (ViewPager)view.findViewById(R.id.texturesPager);
        texturesIndicator = (PageIndicator)view.findViewById(R.id.texturesIndicator);
        // The cast requires the application object to be an ApplicationState.
        List<BackgroundPattern> patterns = ((ApplicationState)context.getApplicationContext()).getPatterns();
        TexturePagerAdapter adapter = new TexturePagerAdapter(patterns, new OnPatternSelectedListener() {
            @Override
            public void onPatternSelected(int index) {
                // index is an absolute position in the pattern list (page start plus cell), so it
                // is looked up directly in the same list.
                if (callbacks != null) {
                    ApplicationState state = (ApplicationState)getContext().getApplicationContext();
                    List<BackgroundPattern> patterns = state.getPatterns();
                    BackgroundPattern pattern = patterns.get(index);
                    callbacks.onPatternChanged(pattern);
                }
            }
        });

        texturesPager.setAdapter(adapter);
        texturesIndicator.setViewPager(texturesPager);
        texturesIndicator.setOnPageChangeListener(pageChangeListener);

        palleteButton = (ImageView)view.findViewById(R.id.btnPalleteColors);
        palleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleColorPicker();
            }
        });

        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }


    /**
     * One listener serves both bars and tells them apart by comparing against frameThicknessBar.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This also runs for the setProgress calls in the range setters, but callbacks fire
            // only when fromUser is true, so setting a range never reports back to the host.
            double min = seekBar.equals(frameThicknessBar)?thicknessMin:cornerMin;
            double value =  valueFromProgress(seekBar, min);
            if (fromUser && callbacks != null) {
                if (seekBar.equals(frameThicknessBar)) {
                    callbacks.onFrameThicknessChanged(value);
                } else {
                    callbacks.onCornerRadiusChanged(value);
                }

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Swaps the picker and the pattern pager, and sets the button icon to the view the next tap
     * will show.
     */
    final void toggleColorPicker() {
        if (colorPicker.getVisibility() == VISIBLE) {
            colorPicker.setVisibility(GONE);
            pagerContainer.setVisibility(VISIBLE);
            palleteButton.setImageResource(R.drawable.ic_color_pallete);
            activeView = pagerContainer;
        } else {
            colorPicker.setVisibility(VISIBLE);
            pagerContainer.setVisibility(GONE);
            palleteButton.setImageResource(R.drawable.ic_textures);
            activeView = colorPicker;
        }
    }

    @Override
    public void onColorSelected(Integer color) {
        if (callbacks != null) {
            String colorStr = "#" + String.format("%06X", (0xFFFFFF & color) );
            callbacks.onFrameColorChanged(color);
        }
    }


    /**
     * Clamps value into [min, max] and maps the range onto progress in hundredths. For example,
     * min 0, max 0.5 and value 0.25 give a bar max of 50 and progress 25, which valueFromProgress
     * turns back into 0.25.
     */
    public void setThicknessRange(double min, double max, int steps, double value) {
        thicknessMin = min;
        thicknessMax = max;
        stepCount = steps;

        if (value < thicknessMin) {
            value = thicknessMin;
        }
        if (value > thicknessMax) {
            value = thicknessMax;
        }

        // The (int) casts truncate, so any part of the range finer than 0.01 is dropped.
        int total = (int) ((thicknessMax - thicknessMin) * 100);
        frameThicknessBar.setMax(total);
        frameThicknessBar.setProgress((int) ((value - thicknessMin) * 100));
        thicknessStep = (int)((double)total / (double)steps);
    }

    /**
     * Same mapping as setThicknessRange, applied to the corner bar; both setters write the shared
     * stepCount.
     */
    public void setCornerRadiusRange(double min, double max, int steps, double value) {
        cornerMin = min;
        cornerMax = max;
        stepCount = steps;

        if (value < cornerMin) {
            value = cornerMin;
        }
        if (value > cornerMax) {
            value = cornerMax;
        }

        int total = (int) ((cornerMax - cornerMin) * 100);
        cornerRadiusBar.setMax(total);
        cornerRadiusBar.setProgress((int) ((value - cornerMin) * 100));
        cornerStep = (int)((double)total / (double)steps);
    }

    /**
     * Reverses the range mapping: min + progress/100.
     */
    final double valueFromProgress(SeekBar seekBar, double min) {
        int progress = seekBar.getProgress();
        return min + ((double)progress / 100.0);
    }

    public Callbacks getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Acts only when the pattern pager is not visible, and uses INVISIBLE so the picker keeps its
     * layout space. A later toggleColorPicker then sees the picker as not VISIBLE and takes the
     * branch that shows it.
     */
    public void hideColorPicker() {
        if (pagerContainer.getVisibility() != VISIBLE) {
            colorPicker.setVisibility(INVISIBLE);
        }
    }

    public void showColorPicker() {
        if (pagerContainer.getVisibility() != VISIBLE) {
            colorPicker.setVisibility(VISIBLE);
        }
    }

    public void setFrameColor(int color) {
        colorPicker.setSelectedColor(color);
    }

    /**
     * Values reported here are min + progress/100, in whatever units the range setters were given.
     */
    public interface Callbacks {
        void onFrameThicknessChanged(double thicknessPct);
        void onCornerRadiusChanged(double cornerPct);
        void onFrameColorChanged(int color);
        void onPatternChanged(BackgroundPattern pattern);
    }

    /**
     * Forces the pattern pager into view and turns to the page holding the given index. Pages hold
     * eight patterns each, so index 19 selects page 2.
     */
    public void showPatternPage(int index) {
        colorPicker.setVisibility(GONE);
        pagerContainer.setVisibility(VISIBLE);
        palleteButton.setImageResource(R.drawable.ic_color_pallete);
        activeView = pagerContainer;

        if (texturesPager != null) {
            int page = index/8;
            texturesPager.setCurrentItem(page);
        }
    }

    /**
     * Receives the absolute index of a tapped pattern.
     */
    interface OnPatternSelectedListener {
        void onPatternSelected(int position);
    }

    // Each page shows eight patterns.
    class TexturePagerAdapter extends PagerAdapter {

        List<BackgroundPattern> patterns;
        OnPatternSelectedListener listener;

        public TexturePagerAdapter(List patterns, OnPatternSelectedListener listener) {
            this.patterns = patterns;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            // Integer division keeps only full pages. With 20 patterns there are 2 pages, and
            // patterns 16 to 19 appear on none of them.
            return patterns.size() / 8;
        }

        /**
         * Each page is a GridView whose adapter covers patterns position*8 to position*8+7, added
         * at child index 0 with the fixed texture_pager_size height.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.page_textures, null);
            GridView grid = (GridView)view;
            PatternsAdapter adapter = new PatternsAdapter(getContext(), patterns, position*8, 8, listener);
            grid.setAdapter(adapter);
            ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
            lp.height = getResources().getDimensionPixelSize(R.dimen.texture_pager_size);
            ((ViewPager)container).addView(view, 0, lp);
            return view;
        }

        @Override
        public void startUpdate(View view) {
        }

        /**
         * Removes the page view that instantiateItem returned as its key.
         */
        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager)container).removeView((View) view);
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The key object is the page view itself, so identity comparison suffices.
            return view == o;
        }

        @Override
        public Parcelable saveState() {
            // Returns no saved state, so after a restore the pager rebuilds its pages from the
            // adapter.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }
    }

    /**
     * Shows a window of itemCount patterns starting at startIndex, so positions inside the grid
     * are offset to absolute indices.
     */
    public static class PatternsAdapter extends BaseAdapter {

        Context context;
        private List<BackgroundPattern> patterns;
        private int startIndex;
        private int itemCount;
        OnPatternSelectedListener listener;
        private Matrix scaleMatrix;

        public PatternsAdapter(Context context, List<BackgroundPattern> patterns, int startIndex, int itemCount, OnPatternSelectedListener listener) {
            this.context = context;
            this.patterns = patterns;
            this.startIndex = startIndex;
            this.itemCount = itemCount;
            this.listener = listener;
            scaleMatrix = new Matrix();
            // Images are drawn at 0.625 of their size through the MATRIX scale type set in
            // getView.
            scaleMatrix.setScale(0.625f, 0.625f);
        }

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public Object getItem(int position) {
            return patterns.get(startIndex + position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the absolute pattern index, not the position inside the grid.
            return startIndex + position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The drawn pattern and the selected index come from ApplicationState, not from this
            // adapter's patterns field.
            ApplicationState state = (ApplicationState)context.getApplicationContext();
            ImageView imageView = null;

            // From here on position is the absolute index, used for the lookup, the tag and the
            // selection check.
            position+=startIndex;

            int selectedPattern = state.getCurrentPatternIndex();
            BackgroundPattern p = state.getPatterns().get(position);
            // Only new cells get size, scale matrix and padding; recycled cells keep them and get
            // just a new image and tag below.
            if (convertView == null) {
                imageView = new ImageView(context);
                int textureSize = context.getResources().getDimensionPixelSize(R.dimen.texture_size);
                int padding = context.getResources().getDimensionPixelSize(R.dimen.texture_padding);
                imageView.setLayoutParams(new AbsListView.LayoutParams(textureSize, textureSize));
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageMatrix(scaleMatrix);
                imageView.setPadding(padding, padding, padding, padding);
            } else {
                imageView = (ImageView)convertView;
            }

            // getSortOrder is used as the drawable resource id for the pattern image.
            imageView.setImageResource(p.getSortOrder());
            // The tag carries the absolute index that the click handler reads back.
            imageView.setTag(position);

            if (position == selectedPattern) {
                // Marks the grid as holding the selected pattern; nothing in this code ever resets
                // the tag.
                parent.setTag(true);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    int index = (Integer)v.getTag();
                    ApplicationState state = (ApplicationState)PatternsAdapter.this.context.getApplicationContext();
                    // The selection is stored before the listener runs, so the listener and the
                    // redraw both see the new index.
                    state.setCurrentPatternIndex(index);

                    if (listener != null) {
                        listener.onPatternSelected(index);
                    }

                    // Rebinding refreshes only this page's grid; other pages keep their earlier
                    // views until recreated.
                    notifyDataSetChanged();
                }
            });

            return imageView;
        }
    }
}
