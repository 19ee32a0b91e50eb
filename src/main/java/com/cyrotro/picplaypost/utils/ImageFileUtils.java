package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageFileUtils {

    protected static final String logTag = ImageFileUtils.class.getName();



    public static File createCacheFile(Context context) {
        // The name is based on the time in milliseconds, so two calls in the same millisecond
        // return the same file.
        return new File(context.getCacheDir(), "ppp_media_" + System.currentTimeMillis() + ".ppp");
    }



    public static File createDatedCacheFile(Context context) {
        // Resolution is in seconds, so files created within the same second share a name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        Date now = new Date(System.currentTimeMillis());
        String nowStr = sdf.format(now);
        return new File(context.getCacheDir(), "PicPlayPost_" + nowStr + ".jpg");
    }



    public static String saveBytesAsJpeg(Context context, byte[] jpegData) {

        String cacheFilePath = null;
        try{
            File cacheFile = createCacheFile(context);
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            // Re-encodes at JPEG quality 10. The FileOutputStream is never closed here. Any
            // failure, including a null bitmap from undecodable data, returns null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, new FileOutputStream(cacheFile));
            cacheFilePath = cacheFile.getAbsolutePath();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return cacheFilePath;
    }



    /**
     * Copies an input uri to a cache file. The cache file name is generated based
     * on the current time (ppp_media_*.ppp)
     * @param context The context used to copy images
     * @param uri Uri of image to copy
     * @return path to cache file
     * @throws IOException Throws an IO error while copying stream
     */
    public static String copyUriToCache(Context context, Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        return copyStreamToCache(context, inputStream);
    }



    /**
     * Copies an input stream to a cache file. The cache file name is generated based
     * on the current time (ppp_media_*.ppp)
     * @param context The context used to copy images
     * @param inputStream The stream to copy
     * @return path to cache file
     * @throws IOException Throws an IO error while copying stream
     */
    public static String copyStreamToCache(Context context, InputStream inputStream) throws IOException {
        File cacheFile = createCacheFile(context);
        return copyStreamToFile(context, inputStream, cacheFile);
    }



    /**
     * Copies and input stream to a file specified on parameters.
     * @param context The context to load data
     * @param inputStream The stream to copy
     * @param destFile The output file
     * @return output file path
     * @throws IOException Throws an IO error while copying stream
     */
    public static String copyStreamToFile(Context context, InputStream inputStream, File destFile) throws IOException {

        // Deletes first so the copy never appends to or partly keeps older content.
        if(destFile.exists())
            destFile.delete();

        OutputStream outputStream = new FileOutputStream(destFile.getAbsolutePath());
        StreamUtils.copyStream(inputStream, outputStream);
        return destFile.getAbsolutePath();
    }



    /**
     * Copies an input file to the "PicPlayPost/" folder located in
     * external storage
     * @param filePath Path of file to copy
     * @return returns new filePath if operation succeeds
     */
    public static String copyToPublicFolder(String filePath) {
        String sdcard = Environment.getExternalStorageDirectory().toString();
        File dir = new File(sdcard + "/PicPlayPost");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File sourceFile = new File(filePath);
        // The target directory is created even when the source file does not exist and null is
        // returned.
        if(!sourceFile.exists()) return null;

        // The file keeps its source name, so a file of the same name in the folder is overwritten.
        String newFilePath = dir.getAbsolutePath() + "/" + sourceFile.getName();
        File newFile = new File(newFilePath);

        if(!StreamUtils.copyFile(sourceFile, newFile)) return null;

        return newFile.getAbsolutePath();
    }



    /**
     * Used to create and return a temporary filepath where
     * a converted gif video can be extracted
     * @return The filepath to store converted Gifs
     */
    public static String getGifToMp4Path(int frameId) {

        String sdcard = Environment.getExternalStorageDirectory().toString();
        File mainDir = new File(sdcard + "/PicPlayPost");

        if (!mainDir.exists()) {
            mainDir.mkdirs();
        }

        File targetDir = new File(sdcard + "/PicPlayPost/.GifToMp4");

        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        // Only the name of this File is used. It is never created relative to the working
        // directory.
        File newFile = new File(frameId + ".mp4");
        String newFilePath = targetDir.getAbsolutePath() + "/" + newFile.getName();
        File convFile = new File(newFilePath);

        return convFile.getAbsolutePath();
    }



    public static String getConvertedMp4Path(int frameId) {

        String sdcard = Environment.getExternalStorageDirectory().toString();
        File mainDir = new File(sdcard + "/PicPlayPost");

        if (!mainDir.exists()) {
            mainDir.mkdirs();
        }

        File targetDir = new File(sdcard + "/PicPlayPost/.ConvertedMp4");

        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        File newFile = new File(frameId + ".mp4");
        String newFilePath = targetDir.getAbsolutePath() + "/" + newFile.getName();
        File convFile = new File(newFilePath);

        return convFile.getAbsolutePath();
    }



    /**
     * Reads the image exif orientation. Will return 0 if the
     * file can't be read.
     *
     * @param imagePath File path to read orientation exif
     * @return Exif orientation value
     */
    public static int getExifOrientation(String imagePath) {

        // If reading fails this returns 0, which is not a valid orientation. Otherwise a missing
        // tag defaults to 1 (normal).
        int degree = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(imagePath);
            degree = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return degree;
    }



    public static int getRotationDegrees(String path) {

        int degree = 0;

        switch (getExifOrientation(path)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            // This also covers the failure value 0 and any mirrored or transposed orientation,
            // which are treated as no rotation.
            default:
                degree = 0;
        }
        return degree;
    }

}
