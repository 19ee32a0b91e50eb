package com.cyrotro.picplaypost.ui.anim;

import android.animation.TypeEvaluator;
import android.graphics.ColorMatrix;

/**
 * TypeEvaluator that ignores the start and end values and builds a ColorMatrix from the
 * fraction alone: alpha offset and brightness rise while the image goes from nearly
 * grayscale to full saturation. The same ColorMatrix instance is reused and returned.
 */
public class AlphaSatColorMatrixEvaluator implements TypeEvaluator {

     float[] matrixValues = new float[20];
     private ColorMatrix colorMatrix = new ColorMatrix();

     public ColorMatrix getColorMatrix() {
          return colorMatrix;
     }

     public AlphaSatColorMatrixEvaluator() {
     }

     @Override
     public Object evaluate(final float fraction, Object oldMatrix, Object newMatrix) {

          // Alpha peaks at fraction 2/3 and saturation at 5/6.
          float tripledFraction = fraction * 3;
          float alphaValue = Math.min(tripledFraction, 2f) / 2;
          alphaValue = Math.round(alphaValue * 255);
          matrixValues[19] = alphaValue;

          float saturationValue = Math.min(tripledFraction, 2.5f) / 2.5f;
          saturationValue = 1 - saturationValue;
          saturationValue = Math.round(saturationValue * 100);
          // Offsets subtracted from R, G and B fade out as saturation rises; at fraction 0 each is
          // -100.
          matrixValues[4] = matrixValues[9] = matrixValues[14] = -saturationValue;

           // Clamping at 0.2 caps the gray mix at 0.8, so the image is never fully grayscale; at
           // fraction 0 the diagonal is 0.17, 0.57, 0.06.
           float revFraction = 1f - Math.max(.2f, fraction);
           float rwgt = revFraction * 0.213f;
           float rwgtfrac = 0.715f * revFraction;
           float rwgts = revFraction * 0.072f;

          matrixValues[0] = rwgt + fraction;
          matrixValues[1] = rwgtfrac;
          matrixValues[2] = rwgts;
          matrixValues[5] = rwgt;
          matrixValues[6] = rwgtfrac + fraction;
          matrixValues[7] = rwgts;
          matrixValues[10] = rwgt;
          matrixValues[11] = rwgtfrac;
          matrixValues[12] = rwgts + fraction;

          // The single matrix instance is overwritten on every frame, so any caller holding it
          // sees each change.
          colorMatrix.set(matrixValues);
          return colorMatrix;
     }
}
