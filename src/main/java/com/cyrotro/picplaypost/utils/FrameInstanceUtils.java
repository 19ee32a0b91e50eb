package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.PPPAnchor;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry of a frame instance's slots: hit tests, the neighbours that share a dragged edge and the
 * edge moves themselves. Sides: 0 left, 1 top, 2 right, 3 bottom; edges live in initialBounds, from
 * which PPPFrameInstance.updateRects builds the drawn rects.
 */
public class FrameInstanceUtils {

    /**
     * A slot keeps at least this share of the frame's width or height.
     */
    private static final float MIN_SLOT_SHARE = 0.1f;

    private static Bitmap anchorBitmap;

    public static int findPlaceholderIndex(List<PPPPlaceholderInstance> placeholders, ArrayList<PointF> points) {
        for (PointF point : points) {
            for (int i = 0; i < placeholders.size(); i++) {
                RectF bounds = placeholders.get(i).getBounds();
                if (bounds != null && bounds.contains(point.x, point.y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int findAnchorIndex(ArrayList<PPPAnchor> anchors, ArrayList<PointF> points) {
        for (PointF point : points) {
            for (int i = 0; i < anchors.size(); i++) {
                if (anchors.get(i).getBorderRect().contains(point.x, point.y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The other slots whose edge on the same side lies on the line of the dragged edge.
     */
    public static List<PPPPlaceholderInstance> getPrimaryNeighbors(List<PPPPlaceholderInstance> placeholders,
                                                                   PPPPlaceholderInstance placeholder, int side) {
        List<PPPPlaceholderInstance> neighbors = new ArrayList<PPPPlaceholderInstance>();
        float line = edge(placeholder.getInitialBounds(), side);
        for (PPPPlaceholderInstance other : placeholders) {
            if (other != placeholder && edge(other.getInitialBounds(), side) == line) {
                neighbors.add(other);
            }
        }
        return neighbors;
    }

    /**
     * The slots across the dragged edge: their opposite edge lies on its line.
     */
    public static List<PPPPlaceholderInstance> getSecondaryNeighbors(List<PPPPlaceholderInstance> placeholders,
                                                                     PPPPlaceholderInstance placeholder, int side) {
        List<PPPPlaceholderInstance> neighbors = new ArrayList<PPPPlaceholderInstance>();
        float line = edge(placeholder.getInitialBounds(), side);
        for (PPPPlaceholderInstance other : placeholders) {
            if (other != placeholder && edge(other.getInitialBounds(), opposite(side)) == line) {
                neighbors.add(other);
            }
        }
        return neighbors;
    }

    /**
     * False when moving the side (its opposite side when not primary) would leave the frame or make
     * the slot smaller than its minimum: the borders plus a tenth of the frame.
     */
    public static boolean canMoveSide(PPPPlaceholderInstance placeholder, PointF offset, int side, boolean primary,
                                      int thickness) {
        RectF moved = new RectF(placeholder.getInitialBounds());
        moveEdge(moved, offset, primary ? side : opposite(side));
        int width = placeholder.getFrame().getWidth();
        int height = placeholder.getFrame().getHeight();
        if (moved.left < 0 || moved.top < 0 || moved.right > width || moved.bottom > height) {
            return false;
        }
        return moved.width() >= width * MIN_SLOT_SHARE + 2 * thickness
                && moved.height() >= height * MIN_SLOT_SHARE + 2 * thickness;
    }

    public static void moveSide(PPPPlaceholderInstance placeholder, PointF offset, int side, boolean primary) {
        moveEdge(placeholder.getInitialBounds(), offset, primary ? side : opposite(side));
    }

    public static Bitmap getAnchorBitmap(Context context) {
        if (anchorBitmap == null) {
            anchorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.anchor_handle);
        }
        return anchorBitmap;
    }

    public static Rect getAnchorBitmapRect(Context context) {
        Bitmap bitmap = getAnchorBitmap(context);
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private static int opposite(int side) {
        return (side + 2) % 4;
    }

    private static float edge(RectF rect, int side) {
        switch (side) {
            case 0: return rect.left;
            case 1: return rect.top;
            case 2: return rect.right;
            default: return rect.bottom;
        }
    }

    /**
     * The offset is a scroll distance (previous minus current position), as moveMediaBy takes it, so
     * the edge follows the finger.
     */
    private static void moveEdge(RectF rect, PointF offset, int side) {
        switch (side) {
            case 0: rect.left -= offset.x; break;
            case 1: rect.top -= offset.y; break;
            case 2: rect.right -= offset.x; break;
            default: rect.bottom -= offset.y; break;
        }
    }
}
