package com.cyrotro.picplaypost.bo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.cyrotro.picplaypost.utils.FrameUtils;

import java.util.List;

/**
 * This class is the model representing the frame background, either a pattern
 * (asset) tiled over the frame or a plain background color.
 */
public class FrameBackground {
    // Key to identify shared preferences
    public static String PREFS_NAME = "FRAME_BACKGROUND_PREFS";
    public static String KEY_COLOR = "BACKGROUND_COLOR";
    public static String KEY_IMAGE_ID = "BACKGROUND_IMAGE_ID";
    public static String KEY_USE_PATTERN = "BACKGROUND_USE_PATTERN";
    public static String KEY_IS_DEFAULT = "BACKGROUND_IS_DEFAULT";
    // Default color to be used as background unless changed
    public static int DEFAULT_COLOR = Color.WHITE;

    /**
     * Process-wide singleton, created lazily and not synchronized, so it should only be used from
     * one thread.
     */
    private static FrameBackground instance = null;
    // A way to keep track of the current color
    private int color;
    // Flag to determine if the pattern (in images) its used as background image
    private boolean usingPattern;
    // Current image id
    private int imageId;
    private Paint colorPaint, patternPaint;
    // Current bitmap to be used as background pattern using tiling mode
    private Bitmap patternBitmap;

    private FrameBackground() {

    }

    public static FrameBackground getInstance(Context context) {
        if(instance == null) {
            instance = new FrameBackground();
            // State is restored from preferences on first access only; later saves update this
            // same instance.
            instance.load(context);
        }
        return instance;
    }

    public Paint getPaint() {
        // Returns null while a pattern is flagged but its paint was never built; isPatternReady
        // clears that flag.
        return this.usingPattern ? patternPaint : colorPaint;
    }

    public void setColor(Context context, int color) {
        this.color = color;
        this.usingPattern = false;
        // Create a paint instance using the color
        Paint paint = new Paint();
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.FILL);
        this.colorPaint = paint;
        // Save it
        this.save(context);
    }

    public void setPattern(Context context, BackgroundPattern pattern) {
        this.imageId = pattern.getId();
        this.usingPattern = true;
        this.patternBitmap = pattern.loadBitmap(context);
        // If it is not possible to load the bitmap (maybe corrupted, 0 length, etc), fallback to the color
        if(patternBitmap == null) {
            this.usingPattern = false;
            this.patternPaint = null;
            this.save(context);
        } else {
            // Save it only if the bitmap was ok
            this.save(context);
            // Now create the tiling shader
            BitmapShader shader = new BitmapShader(patternBitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
            // Create a paint instance using the pattern
            Paint paint = new Paint();
            paint.setShader(shader);
            this.patternPaint = paint;
        }
    }

    // Simple reset the frame background to the default color (white)
    public void reset(Context context) {
        // setColor already saves, so this also saves a second time.
        setColor(context, DEFAULT_COLOR);
        this.save(context);
    }

    public boolean isPatternReady() {
        if(patternPaint == null) {
            usingPattern = false;
        }
        return usingPattern;
    }

    public int getColor() {
        return this.color;
    }

    private void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_COLOR, this.color);
        editor.putInt(KEY_IMAGE_ID, this.imageId);
        editor.putBoolean(KEY_USE_PATTERN, this.usingPattern);
        // Any save marks the state as non-default, so load then trusts the stored color even if it
        // is 0.
        editor.putBoolean(KEY_IS_DEFAULT, false);
        editor.commit();
    }

    private void load(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean isDefault = settings.getBoolean(KEY_IS_DEFAULT, true);
        this.usingPattern = settings.getBoolean(KEY_USE_PATTERN, false);
        // 0 is only a fallback; when nothing has been saved isDefault is true and the color is
        // replaced below.
        int color = settings.getInt(KEY_COLOR, 0);

        // Use the default color while nothing has been saved yet
        if(isDefault) {
            color = DEFAULT_COLOR;
        }
        // Kept while a pattern is in use, so saving the pattern keeps the stored color
        this.color = color;
        // Now load the bitmap (pattern)
        int image = settings.getInt(KEY_IMAGE_ID, 0);
        if(this.usingPattern && image != 0) {
            // Scan for the id and find the BackgroundPattern
            List<BackgroundPattern> patterns = FrameUtils.getBackgroundPatterns();
            for(BackgroundPattern pattern : patterns) {
                if(pattern.getId() == image) {
                    // Found it
                    this.setPattern(context, pattern);
                    break;
                }
            }
            // No pattern with the stored id, or its bitmap failed: fall back to the color
            if(this.patternPaint == null) {
                this.setColor(context, color);
            }
        } else {
            this.setColor(context, color);
        }
    }

    public boolean isUsingPattern() {
        return usingPattern;
    }
}
