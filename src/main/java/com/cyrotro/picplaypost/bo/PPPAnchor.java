/*
 * Handle on one side of a placeholder: its centre point, a hit square around it, a larger border
 * square and a selection flag. Radius and border width are 10 dp, converted once at class load
 * using the system display density.
 */
package com.cyrotro.picplaypost.bo;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;

public class PPPAnchor {

    // Side index
    private int side; // left, top, right, bottom
    // Anchor position
    private PointF position;
    // Real bounds
    private RectF rect;
    private RectF borderRect;
    private boolean selected;
    /**
     * Example: density 2 gives 20 px for both anchorRadius and borderWidth.
     */
    private static int anchorRadius = (int)
            (10 * Resources.getSystem().getDisplayMetrics().density);
    private static int borderWidth = (int)
            (10 * Resources.getSystem().getDisplayMetrics().density);

    public PPPAnchor(int side) {
        setSide(side);
        this.selected = false;
    }

    public void setPosition(float x, float y) {
        this.position = new PointF(x, y);
        // Example: position (100, 50) with radius 20 gives rect 80..120 by 30..70; with border 20,
        // borderRect is 60..140 by 10..90.
        this.rect = new RectF(x - anchorRadius, y - anchorRadius, x + anchorRadius, y + anchorRadius);
        this.borderRect = new RectF(x - anchorRadius - borderWidth, y - anchorRadius - borderWidth, x + anchorRadius + borderWidth, y + anchorRadius + borderWidth);
    }

    /**
     * Builds the same square as rect for any point without storing it.
     */
    public RectF getBounds(float x, float y) {
        return new RectF(x - anchorRadius, y - anchorRadius, x + anchorRadius, y + anchorRadius);
    }

    public PointF getPosition() {
        // null until setPosition has been called.
        return this.position;
    }

    public int getSide() {
        return this.side;
    }

    private void setSide(int side) {
        this.side = side;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public RectF getBorderRect() {
        return borderRect;
    }
}
