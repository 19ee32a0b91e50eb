package com.cyrotro.picplaypost.bo;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class has the 'special background' information (e.g patterns).
 */
public class BackgroundPattern {

    // Unique id for this pattern
    private int id;
    // Just filename to know where to retrieve the image from assets
    private String assetPath;
    // Sort order
    private int sortOrder;
    public int getId() {
        return id;
    }
    public int getSortOrder() { return sortOrder; }

    public BackgroundPattern(int id, String assetPath, int sortOrder) {
        this.id = id;
        this.assetPath = assetPath;
        this.sortOrder = sortOrder;
    }

    /**
     * Decodes the asset on every call and returns null if it cannot be opened or decoded; callers
     * must handle null.
     */
    public Bitmap loadBitmap(Context context) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            AssetManager am = context.getAssets();
            is = am.open(this.assetPath);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed even when decoding fails, and a close error is only logged.
            try {
                if(is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
}
