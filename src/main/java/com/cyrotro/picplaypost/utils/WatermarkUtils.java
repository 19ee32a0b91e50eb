/*
 * Renders watermark text into a bitmap and works out where that bitmap sits inside a frame
 * rectangle. createWatermarkBitmap sizes the text with getWatermarkTextSize and a typeface from
 * UIUtils. The resulting bitmap's width and height then feed getWatermarkPosition, which gives a
 * top-left point, and getWatermarkRect, which gives a bounding rectangle. The watermark's
 * getMaxWidth value picks the horizontal alignment, and its getMaxHeight value picks the layout: 2
 * stacks one word per line, and 1 rotates the bitmap.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class WatermarkUtils {

    /**
     * Margins are given in frame units and scaled by the view-to-frame width factor. For example,
     * a view 540 wide with frameInstance width 1080 gives factor 0.5, marginBottom 15 and
     * enterNewMargin 5. With bottom 960 and a bitmap 40 high, y is 960-40-15-5 = 900.
     */
    public static PointF getWatermarkPosition(PPPWatermark watermark,
                                              Bitmap watermarkBitmap, RectF frameRect, Rect vFrameRect, PPPFrameInstance frameInstance) {

        int marginPx = 2;
        int marginBackgroundPx = 5;

        PointF watermarkPos = new PointF();
        Log.d("getWatermarkPosInFrame", "frameInstance.getWidth():"+ frameInstance.getWidth());
        Log.d("getWatermarkPosInFrame", "vFrameRect.getWidth():"+ vFrameRect.width());
        float factor = (float)(vFrameRect.right - vFrameRect.left) / (float)frameInstance.getWidth();
        float marginBottom = 30 * factor;
        float enterNewMargin = (marginBottom * 1) / 3;
        watermarkPos.y = vFrameRect.bottom - watermarkBitmap.getHeight() - marginBottom - enterNewMargin;

        // Case 0 places the bitmap two margins in from the right edge: with right 540 and width
        // 100, x is 540-100-30 = 410. Values other than 0 and 1 leave x at 0.
        switch (watermark.getMaxWidth()) {
            case 0: // right
            {
                watermarkPos.x = vFrameRect.right - watermarkBitmap.getWidth() - marginBottom - marginBottom;
                break;
            }
            case 1: // left
            {
                watermarkPos.x =
                        vFrameRect.left + marginBackgroundPx;
                break;
            }
        }
        // This catches a bitmap wider than the frame, or an x left at 0 when the frame starts
        // further right. It moves the bitmap to left plus 7.
        if (watermarkPos.x < vFrameRect.left) {
            watermarkPos.x =
                    vFrameRect.left + marginBackgroundPx + marginPx;
        }

        return watermarkPos;

    }

    /**
     * The bitmap's width is the widest line's advance, and its height is the sum of the line
     * heights. It returns null when either comes out as zero, for example for empty text.
     */
    public static Bitmap createWatermarkBitmap(Context context, float scale,
                                               PPPWatermark watermark) {

        Paint textPaint = new Paint();
        textPaint.setTextSize(getWatermarkTextSize(context, scale, watermark.getFont(), false, false));
        textPaint.setColor(watermark.getColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        textPaint.setTypeface(UIUtils.getTypeface(context,
                watermark.getFont(), false, false));

        Paint drawRectPaint = new Paint();
        drawRectPaint.setColor(Color.DKGRAY);
        drawRectPaint.setTextAlign(Paint.Align.LEFT);
        drawRectPaint.setAntiAlias(true);
        drawRectPaint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        drawRectPaint.setTypeface(UIUtils.getTypeface(context,
                watermark.getFont(), false, false));
        drawRectPaint.setStyle(Paint.Style.STROKE);
        drawRectPaint.setStrokeWidth(2);

        List<Rect> bounds = new ArrayList<>();
        List<PointF> ascends = new ArrayList<>();
        List<Float> descents = new ArrayList<>();
        ArrayList<String> lines = new ArrayList<>();
        // Each space-separated word becomes its own line. A fixed run-together word is first
        // spaced into three words so that it stacks as three lines.
        if(watermark.getMaxHeight() == 2){ //2 lines logo usage
            String watermarkText = watermark.getText();
            if(watermarkText.contains("PicPlayPost")){
                watermarkText = watermarkText.replace("PicPlayPost", "Pic Play Post");
            }
            StringTokenizer tokens = new StringTokenizer(watermarkText, " ");
            while(tokens.hasMoreElements()){
                lines.add(tokens.nextToken());
            }
        }else{
            lines.add(watermark.getText());
        }

        PointF ascent;

        for (String line : lines) {
            Rect rect = new Rect();
            // getTextBounds measures relative to the baseline, so top is negative (the ascent
            // above it) and bottom is the descent below it.
            textPaint.getTextBounds(line, 0, line.length(), rect);

            // This list keeps each line's bounds bottom, its descent below the baseline. It is
            // added to the baseline to get the next line's top.
            descents.add((float) rect.bottom);

            float realWidth = textPaint.measureText(line);

            ascent = new PointF(0, 0);
            // The bounds are normalised to start at the origin. For example, top -30 and bottom 8
            // give a height of 38, ascent.y 30 and a stored descent of 8. The width is replaced by
            // the measured advance.
            rect.bottom -= rect.top;
            ascent.y -= rect.top;
            rect.top = 0;
            rect.left = 0;
            rect.right = (int) realWidth;

            bounds.add(rect);
            ascends.add(ascent);
        }

        int maxWidth = 0;
        int maxHeight = 0;
        for (Rect rect : bounds) {
            maxWidth = Math.max(maxWidth, rect.width());
            maxHeight += rect.height();
        }

        Bitmap bitmap = null;
        if (maxWidth != 0 && maxHeight != 0) {
            bitmap = Bitmap.createBitmap(maxWidth, maxHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float startY = 0;
            for (int i = 0; i < lines.size(); ++i) {
                // ascends x is always 0, so each line ends at maxWidth, which right-aligns the
                // stacked lines.
                float c = (maxWidth - bounds.get(i).width() + ascends.get(i).x);
                // The baseline is the line's top plus its ascent. Adding the descent gives the
                // next line's top. For example, the first baseline is at 30, so the next line
                // starts at 38, and with ascent 28 its baseline is 66.
                float r = (startY + ascends.get(i).y);
                canvas.drawText(lines.get(i), c, r, textPaint);
                startY = r + descents.get(i);
            }

            // A value of 2 leaves the stacked bitmap as it is. Any value other than 1 or 2 also
            // leaves it unrotated.
            if(watermark.getMaxHeight() == 2){ //2 lines logo usage

            }else{
                if (watermark.getMaxHeight() == 1) {
                    // rotate
                    bitmap = BitmapUtils.rotate(bitmap, 270);
                }
            }
        }

        return bitmap;
    }

    /**
     * The result is bottom-aligned in vFrameRect, then both edges are lifted by 5. For example, a
     * frame 540x960 with a 100x40 bitmap in case 0 gives left 435, right 535, top 915 and bottom
     * 955. Values other than 0 to 2 leave left and right at 0.
     */
    public static RectF getWatermarkRect(PPPWatermark watermark,
                                         Bitmap watermarkBitmap, RectF vFrameRect) {


        int marginPx = 5;
        int marginBackgroundPx = 5;

        int watermarkW = watermarkBitmap.getWidth();
        int watermarkH = watermarkBitmap.getHeight();

        RectF watermarkRect = new RectF();

        watermarkRect.top = vFrameRect.bottom- watermarkH;
        watermarkRect.bottom = vFrameRect.bottom;

        switch (watermark.getMaxWidth()) {
            case 0: // right
            {
                watermarkRect.left = vFrameRect.right - watermarkW - marginPx;
                watermarkRect.right = vFrameRect.right - marginPx;
                break;
            }
            case 1: // left
            {
                watermarkRect.left = vFrameRect.left + marginPx;
                // The left-aligned rectangle is widened by the background margin, so it is 5 wider
                // than the bitmap.
                watermarkRect.right = watermarkRect.left + watermarkW+marginBackgroundPx;
                break;
            }
            case 2: // center
            {
                watermarkRect.left = vFrameRect.left + marginPx;
                watermarkRect.right = watermarkRect.left + watermarkW;

                // The center case keeps left alignment and centres only vertically. Integer
                // halving makes an odd height such as 41 yield a rectangle 40 high.
                watermarkRect.top= vFrameRect.centerY()-watermarkH/2;
                watermarkRect.bottom = vFrameRect.centerY()+watermarkH/2;
                break;
            }
        }
        // Both edges move together, so the height stays the same while the rectangle shifts
        // upward.
        watermarkRect.top -= marginPx;
        watermarkRect.bottom -= marginPx;
        Log.d("PPPPl", "Watermark rect itn frame:"
                + watermarkRect.toShortString());

        return watermarkRect;
    }

    /**
     * The result is a font-specific base multiplied by scale, truncated to int. For example, a
     * base of 40 at a scale of 1.5 gives 60. The preview and caption flags are not used.
     */
    public static int getWatermarkTextSize(Context context,
                                           float scale,
                                           int fontId,
                                           boolean isWatermarkPreview, boolean isPrintedCaption){

        // Every branch below overwrites this value, and the final else also uses base 50.
        int textSize = 50;
        // The font path is compared case-insensitively against known asset paths, and any
        // unmatched font falls to the default base.
        String fontAsset = UIUtils.getFontPath(context, fontId, false, false);
        if (fontAsset.equalsIgnoreCase("fonts/Beon/Beon-Regular.otf")) {
            textSize = (int) (40 * scale);
        } else if (fontAsset
                .equalsIgnoreCase("fonts/d-puntillas-B-to-tiptoe/d-puntillas-B-to-tiptoe.ttf")) {
            textSize = (int) (40 * scale);
        } else if (fontAsset.equalsIgnoreCase("fonts/Dotrice/Dotrice-Bold.otf")) {
            textSize = (int) (35 * scale);
        } else if (fontAsset
                .equalsIgnoreCase("fonts/Dotrice/Dotrice-Bold-Expanded.otf")) {
            textSize = (int) (20 * scale);
        } else if (fontAsset
                .equalsIgnoreCase("fonts/Dotrice/Dotrice-Expanded.otf")) {
            textSize = (int) (20 * scale);
        } else if (fontAsset
                .equalsIgnoreCase("fonts/Dotrice/Dotrice-Regular.otf")) {
            textSize = (int) (40 * scale);
        } else if (fontAsset.equalsIgnoreCase("fonts/press-start/PressStart2P.ttf")) {
            textSize = (int) (30 * scale);
        } else if (fontAsset
                .equalsIgnoreCase("fonts/SansGuiltWafer/SansGuiltWafer.ttf")) {
            textSize = (int) (60 * scale);
        } else if (fontAsset
                .equalsIgnoreCase("fonts/SerreriaExtravagante/SerreriaExtravagante.otf")) {
            textSize = (int) (40 * scale);
        } else if (fontAsset
                .equalsIgnoreCase("fonts/SerreriaSobria/SerreriaSobria.otf")) {
            textSize = (int) (40 * scale);
        } else if (fontAsset
                .equalsIgnoreCase("fonts/StopmotionDecember11/StopmotionDecember11.ttf")) {
            textSize = (int) (35 * scale);
        } else if (fontAsset
                .equalsIgnoreCase("fonts/Dashley/Dashley.ttf")) {
            textSize = (int) (60 * scale);
        } else if (fontAsset
                .equalsIgnoreCase("fonts/j-m-nexus-grotesque/J.M.Nexus-Grotesque.ttf")) {
            textSize = (int) (45 * scale);
        } else if (fontAsset
                .equalsIgnoreCase("fonts/Hobby-of-night/Hobby-of-night.ttf")) {
            textSize = (int) (45 * scale);
        } else {
            textSize = (int) (50 * scale);
        }

        return textSize;
    }

}
