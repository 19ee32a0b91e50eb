/*
 * Finds the largest picture dimension any camera on the device supports, never below 1280, and
 * derives a scale factor from an aspect ratio's longer side.
 */
package com.cyrotro.picplaypost.utils;

import android.hardware.Camera;

import com.cyrotro.picplaypost.bo.AspectRatio;

public class ImageRendererUtils {

    private static int defaultMaxSize = 1280;

    public static int getMaxPictureSize() {

        int maxSize = defaultMaxSize;

        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            // A camera that fails to open is skipped; each one opened is released before the next
            // is tried.
            Camera camera = openCamera(i);
            if(camera != null) {
                maxSize = Math.max(maxSize, maxSupportedPictureSize(camera));
                camera.release();
            }
        }

        return maxSize;
    }



    /**
     * Divides the target width by the larger of the ratio's width and height; for 1024 by 768 and
     * width 480 this is 480/1024 = 0.46875.
     */
    public static float computeScale(AspectRatio aspectRatio, int width) {
        return (float) width / Math.max(aspectRatio.getHeight(), aspectRatio.getWidth());
    }



    private static Camera openCamera(int cameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return camera;
    }



    private static int maxSupportedPictureSize(Camera camera) {
        int maxSupportedPictureSize = 0;
        Camera.Parameters parameters = camera.getParameters();
        for(Camera.Size size : parameters.getSupportedPictureSizes()) {
            maxSupportedPictureSize = Math.max(size.width, Math.max(size.height, maxSupportedPictureSize));
        }

        return maxSupportedPictureSize;
    }
}
