/*
 * Runtime state of one frame being edited: placeholder instances, pixel size, selected and focused
 * indices, background and aspect ratio. The template PPPFrame is held only weakly. Border
 * thickness and corner radius are static, shared by every instance and stored in
 * SharedPreferences, so loadPreferences must run before getThickness is read or it returns 0.
 * updateRects derives each placeholder's shown rect and anchors from its initial bounds, the frame
 * size and the thickness, so setSize must come first. The index setters clear the previous
 * placeholder's flag so only one placeholder is selected and one focused.
 */
package com.cyrotro.picplaypost.bo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.cyrotro.picplaypost.utils.FrameInstanceUtils;
import com.cyrotro.picplaypost.utils.WatermarkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PPPFrameInstance {

    /**
     * getFrame returns null once the template has been garbage collected.
     */
    private WeakReference<PPPFrame> frameRef;
    private int width;
    private int height;

    private List<PPPPlaceholderInstance> placeholders;
    // Selected placeholder to access easily from ui in each singleton instance
    private int focusedIndex;
    /**
     * -1 means none; both indices point into placeholders.
     */
    private int selectedIndex;
    // Selected background that would be rendered in export (and editor)
    private FrameBackground background;
    private AspectRatio aspectRatio;

    /**
     * Static, so a change made through one instance applies to all of them.
     */
    private static int thickness;
    private static int corners;
    protected final static String TAG = PPPFrameInstance.class.getSimpleName();
    public static String PREFS_NAME = "FRAME_PREFS";
    public static String KEY_THICKNESS = "FRAME_THICKNESS";
    public static String KEY_CORNERS = "FRAME_CORNERS";

    public PPPFrameInstance(FrameBackground background, PPPFrame frame) {
        this.placeholders = new ArrayList<PPPPlaceholderInstance>();
        this.selectedIndex = -1;
        this.focusedIndex = -1;
        this.frameRef = new WeakReference<PPPFrame>(frame);
        this.background = background;
    }

    public PPPPlaceholderInstance getSelectedPlaceholder() {
        if (selectedIndex < 0)
            return null;
        return placeholders.get(selectedIndex);
    }

    public PPPPlaceholderInstance getFocusedPlaceholder() {
        if (focusedIndex < 0)
            return null;
        return placeholders.get(focusedIndex);
    }

    /**
     * Only one placeholder is selected at a time; the previous one is cleared first.
     */
    public void setSelectedIndex(int index) {
        // Setting the same index does nothing; passing -1 clears the selection.
        if (selectedIndex != index) {
            if (this.selectedIndex >= 0) { // unselect previous
                placeholders.get(selectedIndex).setSelected(false);
            }
            this.selectedIndex = index;

            if (index >= 0) { // select new
                placeholders.get(index).setSelected(true);
            }
        }
    }

    public void setFocusedIndex(int index) {
        if (focusedIndex != index) {

            if (focusedIndex >= 0) { // unfocus previous
                placeholders.get(focusedIndex).setFocused(false);
            }

            focusedIndex = index;

            // Focus moves even when the new placeholder has no media ready; it just isn't focused
            // then.
            if (index >= 0 && placeholders.get(index).isMediaReady()) { // focus new
                placeholders.get(index).setFocused(true);
            }
        }
    }

    public int indexAt(PointF p) {
        ArrayList<PointF> points = new ArrayList<PointF>();
        points.add(p);
        // The point is wrapped in a list to fit findPlaceholderIndex; a negative result means no
        // placeholder was hit, as findPlaceholderAt relies on.
        return FrameInstanceUtils.findPlaceholderIndex(getPlaceholderList(), points);
    }

    public PPPPlaceholderInstance getPlaceholder(int index) {
        return getPlaceholderList().get(index);
    }

    public PPPPlaceholderInstance findPlaceholderAt(PointF p) {
        int index = indexAt(p);
        return index < 0 ? null : getPlaceholder(index);
    }

    public void updateRects() {
        for (PPPPlaceholderInstance placeholder : getPlaceholderList()) {
            RectF rect = new RectF();
            RectF initialBounds = placeholder.getInitialBounds();

            // Integer division before widening, e.g. thickness 31 gives 15.
            float halfThickness = getThickness() / 2;

            // Example: thickness 30 on a 600 px wide frame, bounds 0..300 become 30..285 and
            // bounds 300..600 become 315..570; the edge tests use exact equality with 0, width and
            // height.
            rect.left = initialBounds.left == 0 ? initialBounds.left + getThickness() : initialBounds.left + halfThickness;
            rect.top = initialBounds.top == 0 ? initialBounds.top + getThickness() : initialBounds.top + halfThickness;

            rect.right = initialBounds.right == getWidth() ? initialBounds.right - getThickness() : initialBounds.right - halfThickness;
            rect.bottom = initialBounds.bottom == getHeight() ? initialBounds.bottom - getThickness() : initialBounds.bottom - halfThickness;

            // Inset each placeholder rect by the border: full thickness at the frame edges, half between placeholders
            // Create anchors on the inner sides (0 left, 1 top, 2 right, 3 bottom)

            placeholder.getAnchors().clear();
            // Anchors go only on sides that do not touch the frame edge, in the middle of that
            // side.
            if (initialBounds.left != 0) {
                PPPAnchor anchor = new PPPAnchor(0);
                anchor.setPosition(rect.left, rect.top + rect.height() / 2);
                placeholder.addAnchor(anchor);
            }
            if (initialBounds.right != getWidth()) {
                PPPAnchor anchor = new PPPAnchor(2);
                anchor.setPosition(rect.right, rect.top + rect.height() / 2);
                placeholder.addAnchor(anchor);
            }
            if (initialBounds.top != 0) {
                PPPAnchor anchor = new PPPAnchor(1);
                anchor.setPosition(rect.left + rect.width() / 2, rect.top);
                placeholder.addAnchor(anchor);
            }
            if (initialBounds.bottom != getHeight()) {
                PPPAnchor anchor = new PPPAnchor(3);
                anchor.setPosition(rect.left + rect.width() / 2, rect.bottom);
                placeholder.addAnchor(anchor);
            }

            placeholder.setNeighborsDisabled(true);
            placeholder.setBounds(rect);
            // Runs after the anchors are rebuilt and the bounds set, so it works from the new
            // anchor list.
            placeholder.refreshActiveAnchor();

            // Loaded media gets its minimum scale again because the rect it is shown in has changed.
            if (placeholder.getMedia().isMediaLoaded()) {
                placeholder.getMedia().updateScale(false);
            }
            Log.d(TAG, "Placeholder rect with border: " + rect.toShortString());
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<PPPPlaceholderInstance> getPlaceholderList() {
        return this.placeholders;
    }

    public FrameBackground getBackground() {
        return background;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setThickness(Context context, int value) {
        // An unchanged value skips both the save and the relayout.
        if (value != PPPFrameInstance.thickness) {
            PPPFrameInstance.thickness = value;
            PPPFrameInstance.savePreferences(context);
            // Only this instance is relaid out; other instances keep their rects until their own
            // updateRects runs.
            this.updateRects(); // recalculate rects with the new thickness
        }
    }

    public int getThickness() {
        return thickness;
    }

    public boolean hasVideo() {
        for (PPPPlaceholderInstance placeholder : getPlaceholderList()) {
            if (placeholder.getMedia().isMediaLoaded()) {
                if (placeholder.getMedia().isVideo()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getCorners() {
        return corners;
    }

    public void setCorners(Context context, int value) {
        if (PPPFrameInstance.corners != value) {
            PPPFrameInstance.corners = value;
            // Corners do not affect the rects, so no relayout follows.
            PPPFrameInstance.savePreferences(context);
        }
    }

    /**
     * Returns the secondary watermark of the first placeholder that has one, or null.
     */
    public PPPWatermark getFrontWatermark() {
        for (PPPPlaceholderInstance placeholder : getPlaceholderList()) {
            if (placeholder.getSecondaryWatermark() != null) {
                return placeholder.getSecondaryWatermark();
            }
        }
        return null;
    }

    public PPPWatermark getBackWatermark() {
        for (PPPPlaceholderInstance placeholder : getPlaceholderList()) {
            if (placeholder.getWatermark() != null) {
                return placeholder.getWatermark();
            }
        }
        return null;
    }

    public PPPPlaceholderInstance findWatermarkPlaceholder() {
        for (PPPPlaceholderInstance placeholder : getPlaceholderList()) {
            if (placeholder.getWatermark() != null) {
                return placeholder;
            }
        }
        return null;
    }

    public Bitmap renderWatermark(Context context, float density, boolean isFront) {
        PPPWatermark watermark = isFront ? this.getFrontWatermark() : this.getBackWatermark();
        // No bitmap when no placeholder carries the requested watermark.
        if (watermark != null && watermark.getText() != null && watermark.getText().length() != 0) {
            return WatermarkUtils.createWatermarkBitmap(context, density, watermark);
        }
        return null;
    }

    public static void loadPreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to the PPPFrame defaults when nothing has been saved.
        PPPFrameInstance.corners = settings.getInt(KEY_CORNERS, PPPFrame.defaultCorners);
        PPPFrameInstance.thickness = settings.getInt(KEY_THICKNESS, PPPFrame.defaultThickness);
    }

    /**
     * Resets and saves the shared values, but existing rects are left as they are until
     * updateRects runs.
     */
    public static void resetPreferences(Context context) {
        PPPFrameInstance.corners = PPPFrame.defaultCorners;
        PPPFrameInstance.thickness = PPPFrame.defaultThickness;
        PPPFrameInstance.savePreferences(context);
    }

    public static void savePreferences(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putInt(KEY_THICKNESS, thickness);
        editor.putInt(KEY_CORNERS, corners);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public PPPFrame getFrame() {
        return frameRef.get();
    }

}
