package com.cyrotro.picplaypost.bo;

/**
 * One of the six frame proportions: its label ("1:1" ... "16:9"), the base size that frames and
 * exports use, and the reduced ("fixed") size of a smaller video export.
 */
public class AspectRatio {

    private int id;
    private String label;
    private int width;
    private int height;
    private int fixedWidth;
    private int fixedHeight;

    public AspectRatio(int id, String label, int width, int height, int fixedWidth, int fixedHeight) {
        this.id = id;
        this.label = label;
        this.width = width;
        this.height = height;
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFixedWidth() {
        return fixedWidth;
    }

    public int getFixedHeight() {
        return fixedHeight;
    }
}
