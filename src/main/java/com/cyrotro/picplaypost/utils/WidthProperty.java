/*
 * Adapts a view's layout-param width into an animatable property, which UIUtils.animateWidth
 * drives with an ObjectAnimator. Each set writes the width and requests a new layout, and the view
 * must already have layout params.
 */
package com.cyrotro.picplaypost.utils;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

/**
 * A custom property for object animator
 */
final class WidthProperty extends Property<View, Integer> {
    WidthProperty(Class<Integer> type, String name) {
        super(type, name);
    }
    @Override
    public Integer get(View object) {
        return getLayoutWidth(object);
    }
    @Override
    public void set(View object, Integer value) {
        setLayoutWidth(object, value);
    }
      
    public void setLayoutWidth(View object, Integer value) {
        ViewGroup.LayoutParams lp = object.getLayoutParams();
        lp.width = value;
        object.requestLayout();
      }
      public Integer getLayoutWidth(View object) {
        ViewGroup.LayoutParams lp = object.getLayoutParams();
        // Reads the stored layout value, so a match-parent or wrap-content width comes back as its
        // negative constant.
        return Integer.valueOf(lp.width);
      }
  };
