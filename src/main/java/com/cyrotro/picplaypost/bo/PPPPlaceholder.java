/*
 * Cell of a frame template: position and size in frame coordinates, empty fill colour, id,
 * optional watermark, and per-side neighbour lists filled by PPPFrame.linkPlaceholders. Equality
 * is by geometry alone.
 */
package com.cyrotro.picplaypost.bo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PPPPlaceholder {
    // Id to keep 'track' of placeholders
    private int id;
    // Support the use of watermark per placeholder
    private PPPWatermark watermark;
    // Neighbouring placeholders per side
    private HashMap<Integer, List<PPPPlaceholder>> neighbours;
    // Width and height of the placeholder
    private float width, height;
    // Relative position in the frame (top, left)
    private float x, y;
    // Fill colour of the empty placeholder (ARGB)
    private int color;

    // Constructor
    public PPPPlaceholder(float x, float y, float width, float height, int color) {
        // Keys are the sides 0 left, 1 top, 2 right, 3 bottom; a side has no entry until a
        // neighbour is added.
        this.neighbours = new HashMap<Integer, List<PPPPlaceholder>>();
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.color = color;
    }

    @Override
    public boolean equals(Object o) {
        // Compares x, y, width and height with exact float equality; id, colour, watermark and
        // neighbours are ignored.
        return o != null && o instanceof PPPPlaceholder &&
                x == ((PPPPlaceholder) o).x && y == ((PPPPlaceholder) o).y && width == ((PPPPlaceholder) o).width &&
                height == ((PPPPlaceholder) o).height;
    }

    public List<PPPPlaceholder> getNeighbours(int side) {
        // Returns null for a side with no neighbours, which is why PPPFrame tests for null before
        // contains.
        return neighbours.get(side);
    }

    public void addNeighbour(int side, PPPPlaceholder p) {
        // Creates the side's list on first use; duplicates are not checked here, so callers must
        // check contains first.
        List<PPPPlaceholder> sideNeighbours = neighbours.get(side);
        if (sideNeighbours == null) {
            sideNeighbours = new ArrayList<PPPPlaceholder>(4);
            neighbours.put(side, sideNeighbours);
        }
        sideNeighbours.add(p);
    }

    public int getColor() {
        return this.color;
    }

    // Getters
    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public PPPWatermark getWatermark() {
        return watermark;
    }

    public void setWatermark(PPPWatermark watermark) {
        this.watermark = watermark;
    }
}
