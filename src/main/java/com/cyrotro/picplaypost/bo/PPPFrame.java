/*
 * Layout template: an id and a list of placeholders placed in frame coordinates. linkPlaceholders
 * turns that geometry into per-side neighbour lists, where a neighbour is a placeholder whose edge
 * sits exactly on the matching edge of another.
 */
package com.cyrotro.picplaypost.bo;

import java.util.ArrayList;
import java.util.List;

public class PPPFrame {

    // Visual info about border and placeholder layout
    private List<PPPPlaceholder> placeholders;
    private int frameId;

    public static int defaultBorderColor = 0xFF808080;
    /**
     * Defaults used by PPPFrameInstance when no thickness or corners are stored.
     */
    public static int defaultThickness = 30;
    public static int defaultCorners = 0;

    public PPPFrame() {
        placeholders = new ArrayList<PPPPlaceholder>();
    }

    // Sides: 0 left, 1 top, 2 right, 3 bottom
    public void linkPlaceholders() {
        // Visits every ordered pair, so each placeholder gets its own side list filled during its
        // own outer turn; edges are compared with exact float equality, so edges that differ by
        // rounding are never linked.
        if (placeholders != null) {
            for (PPPPlaceholder p1 : this.getPlaceholders()) {
                for (PPPPlaceholder p2 : this.getPlaceholders()) {
                    // equals compares geometry, so this skips the placeholder itself and any other
                    // placeholder with the same rectangle.
                    if (p2.equals(p1))
                        continue;
                    // Left to right
                    if (p1.getX() + p1.getWidth() == p2.getX()) {
                        // The contains check keeps a second call from adding the same neighbour
                        // twice.
                        if (p1.getNeighbours(2) == null
                                || !p1.getNeighbours(2).contains(p2)) {
                            p1.addNeighbour(2, p2);
                        }
                    }
                    // Right to left
                    if (p2.getX() + p2.getWidth() == p1.getX()) {
                        if (p1.getNeighbours(0) == null
                                || !p1.getNeighbours(0).contains(p2)) {
                            p1.addNeighbour(0, p2);
                        }
                    }
                    // Top to bottom
                    if (p1.getY() + p1.getHeight() == p2.getY()) {
                        if (p1.getNeighbours(3) == null
                                || !p1.getNeighbours(3).contains(p2)) {
                            p1.addNeighbour(3, p2);
                        }
                    }
                    // Bottom to top
                    if (p2.getY() + p2.getHeight() == p1.getY()) {
                        if (p1.getNeighbours(1) == null
                                || !p1.getNeighbours(1).contains(p2)) {
                            p1.addNeighbour(1, p2);
                        }
                    }
                }
            }
        }
    }

    public List<PPPPlaceholder> getPlaceholders() {
        return placeholders;
    }


    public int getFrameId() {
        return frameId;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }
}
