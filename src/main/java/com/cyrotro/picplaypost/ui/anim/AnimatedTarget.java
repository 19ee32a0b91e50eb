/*
 * Fades and saturates a bitmap loaded by Picasso into an ImageView. On load, the bitmap is wrapped
 * in a drawable, and an ObjectAnimator drives AlphaSatColorMatrixEvaluator for 1.5 seconds,
 * passing each frame's matrix to the inner filter holder's setColorMatrix. The update listener
 * then hands the filter that call built to the drawable.
 */
package com.cyrotro.picplaypost.ui.anim;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

public class AnimatedTarget implements Target {

     private ImageView imageView;
     private Context context;


     public AnimatedTarget(ImageView imageView, Context context) {
          this.imageView = imageView;
          this.context = context;
     }

     @Override
     public void onBitmapLoaded(Bitmap bitmap, LoadedFrom loadedFrom) {
          final BitmapDrawable drawable =new BitmapDrawable(context.getResources(), bitmap);
          imageView.setImageDrawable(drawable);

          AlphaSatColorMatrixEvaluator evaluator = new AlphaSatColorMatrixEvaluator();
          final AnimateColorMatrixColorFilter filter =new AnimateColorMatrixColorFilter(
               evaluator.getColorMatrix());
          drawable.setColorFilter(filter.getColorFilter());

          // The "colorMatrix" property is set through setColorMatrix on the holder; the evaluator
          // ignores start and end values, so only the fraction shapes each frame.
          ObjectAnimator cmaAnim = ObjectAnimator.ofObject(filter, "colorMatrix",
               evaluator, evaluator.getColorMatrix());
          cmaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
               public void onAnimationUpdate(ValueAnimator animation) {
                    // setColorMatrix builds a new filter on every frame, so the drawable must be
                    // given the new instance or it keeps the previous one.
                    drawable.setColorFilter(filter.getColorFilter());
               }
          });
          cmaAnim.setDuration(1500);
          cmaAnim.start();
     }

     @Override
     public void onBitmapFailed(Drawable drawable) {

     }

     @Override
     public void onPrepareLoad(Drawable drawable) {

     }

     class AnimateColorMatrixColorFilter {
          private ColorMatrixColorFilter colorFilter;
          private ColorMatrix matrix;

          public AnimateColorMatrixColorFilter(ColorMatrix matrix) {
               setColorMatrix(matrix);
          }

          public ColorMatrixColorFilter getColorFilter() {
               return colorFilter;
          }

          public void setColorMatrix(ColorMatrix matrix) {
               this.matrix = matrix;
               // A fresh filter is created on each call, and getColorFilter returns only the
               // latest.
               colorFilter = new ColorMatrixColorFilter(matrix);
          }
     }
}
