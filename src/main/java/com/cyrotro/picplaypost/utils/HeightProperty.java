/*
 * Adapts a view's layout-param height into an animatable property, so an ObjectAnimator such as
 * the one in UIUtils.runHeightAnimation can write a new height each frame. The view must already
 * have layout params.
 */
package com.cyrotro.picplaypost.utils;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

/**
 * A custom property for object animator
 */
final class HeightProperty extends Property<View, Integer> {
    HeightProperty(Class<Integer> type, String name) {
        super(type, name);
    }
    @Override
    public Integer get(View object) {
        return getLayoutHeight(object);
    }
    @Override
    public void set(View object, Integer value) {
        setLayoutHeight(object, value);
    }
    
    public void setLayoutHeight(View object, Integer value) {
        ViewGroup.LayoutParams lp = object.getLayoutParams();
        lp.height = value;
        object.requestLayout();
      }
      public Integer getLayoutHeight(View object) {
        ViewGroup.LayoutParams lp = object.getLayoutParams();
        // Returns the stored layout value, which for match-parent or wrap-content is a negative
        // constant rather than the measured height.
        return Integer.valueOf(lp.height);
      }
  };
