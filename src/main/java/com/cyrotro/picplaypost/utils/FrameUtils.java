/*
 * Supplies frame layouts and fixed size tables. loadFrames parses a bundled JSON asset into frames
 * made of placeholder rectangles. The aspect-ratio and preview methods look up width and height
 * tables by index. Each lookup first asks UIUtils.isCustomResolutionDevice whether to read the
 * tablet or the phone tables, so one index gives different pixel sizes on the two kinds of device.
 * The six aspect-ratio tables share one index order, 0 to 5, matching aspectRatioLabels and the
 * six button label resources, while the preview tables have a seventh slot chosen by nearest
 * ratio.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.BackgroundPattern;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPPlaceholder;
import com.cyrotro.picplaypost.bo.PPPWatermark;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameUtils {

    private static final String logTag = FrameUtils.class.getName();

    /**
     * Index order shared by every aspect-ratio table below: index 0 is 1:1 through index 5 at
     * 16:9; getAspectRatioAt takes its label from here.
     */
    private static String[] aspectRatioLabels = {"1:1", "4:3", "3:4", "3:2", "2:3", "16:9"};


    /* Phone Settings */
    private static int[] phoneRatioBaseWidths = {960, 1024, 768, 1080, 720, 1280};

    private static int[] phoneRatioBaseHeights = {960, 768, 1024, 720, 1080, 720};

    /**
     * Thumbnail sizes per index; for example, index 1 (4:3) on a phone has a 1024 by 768 base and
     * a 512 by 384 thumbnail.
     */
    private static int[] phoneThumbWidths = {480, 512, 384, 480, 320, 320};

    private static int[] phoneThumbHeights = {480, 384, 512, 320, 480, 180};


    /* Tablet Settings */
    private static int[] tabletRatioBaseWidths = {852, 1152, 864, 1152, 768, 1280};

    private static int[] tabletRatioBaseHeights = {852, 864, 1152, 768, 1152, 720};

    private static int[] tabletThumbWidths = {416, 640, 416, 240, 160, 320};

    private static int[] tabletThumbHeights = {416, 480, 554, 160, 240, 180};



    /* Preview Settings */
    private static double[] ratioValues = {1, 1.33, 0.75, 1.5, 0.66, 1.77, 0.56};
    // Phone
    private static int[] phonePreviewWidths  = {480, 640, 480, 720, 480, 800, 480};
    /**
     * Each preview pair shares its index with ratioValues, which has seven entries, one more than
     * the aspect-ratio tables; the last slot, 0.56, gives 480 by 854 on a phone.
     */
    private static int[] phonePreviewHeights = {480, 480, 640, 480, 720, 480, 854};
    // Tablet
    private static int[] tabletPreviewWidths  = {416, 640, 416, 640, 416,  852, 416};
    private static int[] tabletPreviewHeights = {416, 480, 554, 427, 630, 480, 739};



    /**
     * Entry i is the thumbnail drawable for pattern number i+1; getBackgroundPatterns reads it by
     * position.
     */
    private static int[] patternDrawables = {
            R.drawable.w_thumbnail_pattern1, R.drawable.w_thumbnail_pattern2, R.drawable.w_thumbnail_pattern3, R.drawable.w_thumbnail_pattern4, R.drawable.w_thumbnail_pattern5, R.drawable.w_thumbnail_pattern6,
            R.drawable.w_thumbnail_pattern7, R.drawable.w_thumbnail_pattern8, R.drawable.w_thumbnail_pattern9, R.drawable.w_thumbnail_pattern10, R.drawable.w_thumbnail_pattern11, R.drawable.w_thumbnail_pattern12,
            R.drawable.w_thumbnail_pattern13, R.drawable.w_thumbnail_pattern14, R.drawable.w_thumbnail_pattern15, R.drawable.w_thumbnail_pattern16, R.drawable.w_thumbnail_pattern17, R.drawable.w_thumbnail_pattern18,
            R.drawable.w_thumbnail_pattern19, R.drawable.w_thumbnail_pattern20, R.drawable.w_thumbnail_pattern21, R.drawable.w_thumbnail_pattern22, R.drawable.w_thumbnail_pattern23, R.drawable.w_thumbnail_pattern24,
            R.drawable.w_thumbnail_pattern25, R.drawable.w_thumbnail_pattern26, R.drawable.w_thumbnail_pattern27, R.drawable.w_thumbnail_pattern28, R.drawable.w_thumbnail_pattern29, R.drawable.w_thumbnail_pattern30,
            R.drawable.w_thumbnail_pattern31, R.drawable.w_thumbnail_pattern32, R.drawable.w_thumbnail_pattern33, R.drawable.w_thumbnail_pattern34, R.drawable.w_thumbnail_pattern35, R.drawable.w_thumbnail_pattern36,
            R.drawable.w_thumbnail_pattern37, R.drawable.w_thumbnail_pattern38, R.drawable.w_thumbnail_pattern39, R.drawable.w_thumbnail_pattern40, R.drawable.w_thumbnail_pattern41, R.drawable.w_thumbnail_pattern42,
            R.drawable.w_thumbnail_pattern43, R.drawable.w_thumbnail_pattern44, R.drawable.w_thumbnail_pattern45, R.drawable.w_thumbnail_pattern46, R.drawable.w_thumbnail_pattern47, R.drawable.w_thumbnail_pattern48,
            R.drawable.w_thumbnail_pattern49, R.drawable.w_thumbnail_pattern50, R.drawable.w_thumbnail_pattern51, R.drawable.w_thumbnail_pattern52, R.drawable.w_thumbnail_pattern53, R.drawable.w_thumbnail_pattern54,
            R.drawable.w_thumbnail_pattern55, R.drawable.w_thumbnail_pattern56, R.drawable.w_thumbnail_pattern57, R.drawable.w_thumbnail_pattern58, R.drawable.w_thumbnail_pattern59, R.drawable.w_thumbnail_pattern60,
            R.drawable.w_thumbnail_pattern61, R.drawable.w_thumbnail_pattern62, R.drawable.w_thumbnail_pattern63, R.drawable.w_thumbnail_pattern64, R.drawable.w_thumbnail_pattern65, R.drawable.w_thumbnail_pattern66,
            R.drawable.w_thumbnail_pattern67, R.drawable.w_thumbnail_pattern68, R.drawable.w_thumbnail_pattern69, R.drawable.w_thumbnail_pattern70, R.drawable.w_thumbnail_pattern71, R.drawable.w_thumbnail_pattern72
    };


    /**
     * Number of patterns getBackgroundPatterns builds; it must not exceed the length of
     * patternDrawables, or the loop indexes past the array.
     */
    private static int patternCount = 72;

    /**
     * Builds a new list on every call from the bundled asset. The asset must hold a JSON object
     * whose "frames" array lists objects with an "id" and a "placeholders" array. Each placeholder
     * has numbers x, y, w, h, a color string c, and an optional watermark with integers p and o. A
     * read or JSON error is logged and yields an empty list.
     */
    public static List<PPPFrame> loadFrames(Context context) {

        List<PPPFrame> frames;

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("frames_dec")));
            String line = reader.readLine();

            StringBuffer jsonTextBuffer = new StringBuffer();
            while(line != null) {
                // Lines are joined without their line breaks, which JSON needs nowhere between
                // tokens.
                jsonTextBuffer.append(line);
                line = reader.readLine();
            }

            reader.close();

            frames = new ArrayList<PPPFrame>();

            // Parsing starts only once the whole text is buffered, since JSONObject needs the
            // complete document.
            JSONObject jsonObject = new JSONObject(jsonTextBuffer.toString());
            JSONArray framesArray = jsonObject.getJSONArray("frames");

            if(framesArray != null) {
                for(int i = 0; i < framesArray.length(); i++) {

                    JSONObject frame = framesArray.getJSONObject(i);

                    PPPFrame pppFrame = new PPPFrame();
                    JSONArray placeholdersArray = frame.getJSONArray("placeholders");

                    for(int j = 0; j < placeholdersArray.length(); j++) {

                        JSONObject placeholder = placeholdersArray.getJSONObject(j);

                        // Each coordinate is read as a double and narrowed to float.
                        // Color.parseColor throws IllegalArgumentException on a malformed color
                        // string, which neither catch clause below handles, so it reaches the
                        // caller.
                        PPPPlaceholder pppPlaceholder = new PPPPlaceholder(
                                (float) placeholder.getDouble("x"),
                                (float) placeholder.getDouble("y"),
                                (float) placeholder.getDouble("w"),
                                (float) placeholder.getDouble("h"),
                                Color.parseColor(placeholder.getString("c")));

                        // The id is the placeholder's position within its own frame, so ids
                        // restart at 0 in each frame and follow the JSON order.
                        pppPlaceholder.setId(j);
                        pppFrame.getPlaceholders().add(pppPlaceholder);

                        if(placeholder.has("watermark")) {
                            JSONObject wm = placeholder.getJSONObject("watermark");
                            pppPlaceholder.setWatermark(new PPPWatermark(context, wm.getInt("p"), wm.getInt("o")));
                        }
                    }

                    pppFrame.setFrameId(frame.getInt("id"));

                    // Called only after every placeholder of the frame has been added, so it sees
                    // the complete list.
                    pppFrame.linkPlaceholders();
                    frames.add(pppFrame);
                }
            }
        }
        catch (JSONException e) {
            Log.d(logTag, e.getMessage(), e);
            // Replacing the list drops frames parsed before the failure, so callers get every
            // frame or none.
            frames = new ArrayList<PPPFrame>();
        } catch (IOException e) {
            Log.d(logTag, e.getMessage(), e);
            frames = new ArrayList<PPPFrame>();
        }
        return frames;
    }



    /**
     * Maps a 0-based position to an AspectRatio; -1 is treated as 0, and any other value outside 0
     * to 5 throws ArrayIndexOutOfBoundsException. For example, position 3 on a phone gives label
     * 3:2, base 1080 by 720 and thumbnail 480 by 320.
     */
    public static AspectRatio getAspectRatioAt(Context context, int position) {

        position = position == -1 ? 0 : position;

        if(UIUtils.isCustomResolutionDevice(context)) {
            return new AspectRatio(position, aspectRatioLabels[position], tabletRatioBaseWidths[position], tabletRatioBaseHeights[position], tabletThumbWidths[position], tabletThumbHeights[position]);
        }
        return new AspectRatio(position, aspectRatioLabels[position], phoneRatioBaseWidths[position], phoneRatioBaseHeights[position], phoneThumbWidths[position], phoneThumbHeights[position]);
    }



    /**
     * Returns the AspectRatio that matches the given
     * aspect ratio button label.
     *
     * @param button the 'aspect ratio' button label
     * @return AspectRatio that matches the label, or null if none does.
     */
    public static AspectRatio getAspectRatioByLabel(Context context, String button) {

        // Tablet-class devices go to the tablet tables. Otherwise the label is compared with
        // button_aspectratio1 to 6 in turn, and the nth match yields index n-1. The stored label
        // is the string passed in, not an entry of aspectRatioLabels, and a null label throws
        // NullPointerException at the first equals.
        if(UIUtils.isCustomResolutionDevice(context)) {
            return getTabletAspectRatioByLabel(context, button);
        }
        else if(button.equals(context.getString(R.string.button_aspectratio1))) {
            return new AspectRatio(0, button, phoneRatioBaseWidths[0], phoneRatioBaseHeights[0], phoneThumbWidths[0], phoneThumbHeights[0]);
        }
        else if(button.equals(context.getString(R.string.button_aspectratio2))) {
            return new AspectRatio(1, button, phoneRatioBaseWidths[1], phoneRatioBaseHeights[1], phoneThumbWidths[1], phoneThumbHeights[1]);
        }
        else if(button.equals(context.getString(R.string.button_aspectratio3))) {
            return new AspectRatio(2, button, phoneRatioBaseWidths[2], phoneRatioBaseHeights[2], phoneThumbWidths[2], phoneThumbHeights[2]);
        }
        else if(button.equals(context.getString(R.string.button_aspectratio4))) {
            return new AspectRatio(3, button, phoneRatioBaseWidths[3], phoneRatioBaseHeights[3], phoneThumbWidths[3], phoneThumbHeights[3]);
        }
        else if(button.equals(context.getString(R.string.button_aspectratio5))) {
            return new AspectRatio(4, button, phoneRatioBaseWidths[4], phoneRatioBaseHeights[4], phoneThumbWidths[4], phoneThumbHeights[4]);
        }
        else if(button.equals(context.getString(R.string.button_aspectratio6))) {
            return new AspectRatio(5, button, phoneRatioBaseWidths[5], phoneRatioBaseHeights[5], phoneThumbWidths[5], phoneThumbHeights[5]);
        }
        return null;
    }



    /**
     * Matches labels the same way but always reads the tablet tables, so the button_aspectratio2
     * text gives index 1 with base 1152 by 864 and thumbnail 640 by 480; an unmatched label
     * returns null.
     */
    public static AspectRatio getTabletAspectRatioByLabel(Context context, String button) {

        if (button.equals(context.getString(R.string.button_aspectratio1))) {
            return new AspectRatio(0, button, tabletRatioBaseWidths[0], tabletRatioBaseHeights[0], tabletThumbWidths[0], tabletThumbHeights[0]);
        } else if (button.equals(context.getString(R.string.button_aspectratio2))) {
            return new AspectRatio(1, button, tabletRatioBaseWidths[1], tabletRatioBaseHeights[1], tabletThumbWidths[1], tabletThumbHeights[1]);
        } else if (button.equals(context.getString(R.string.button_aspectratio3))) {
            return new AspectRatio(2, button, tabletRatioBaseWidths[2], tabletRatioBaseHeights[2], tabletThumbWidths[2], tabletThumbHeights[2]);
        } else if (button.equals(context.getString(R.string.button_aspectratio4))) {
            return new AspectRatio(3, button, tabletRatioBaseWidths[3], tabletRatioBaseHeights[3], tabletThumbWidths[3], tabletThumbHeights[3]);
        } else if (button.equals(context.getString(R.string.button_aspectratio5))) {
            return new AspectRatio(4, button, tabletRatioBaseWidths[4], tabletRatioBaseHeights[4], tabletThumbWidths[4], tabletThumbHeights[4]);
        } else if (button.equals(context.getString(R.string.button_aspectratio6))) {
            return new AspectRatio(5, button, tabletRatioBaseWidths[5], tabletRatioBaseHeights[5], tabletThumbWidths[5], tabletThumbHeights[5]);
        }
        return null;
    }



    /**
     * Returns a fresh list of patternCount patterns numbered from 1, each pairing an asset path
     * such as patterns/pattern1.jpg with the drawable at the same position.
     */
    public static ArrayList<BackgroundPattern> getBackgroundPatterns() {

        ArrayList<BackgroundPattern> patterns = new ArrayList<BackgroundPattern>();

        for(int i = 0; i < patternCount; i++) {
            patterns.add(new BackgroundPattern(i+1, "patterns/pattern" + (i+1) + ".jpg", patternDrawables[i]));
        }

        return patterns;
    }



    /**
     * Linear scan for the ratioValues entry closest to deviceRatio. The strict comparison keeps
     * the earlier index on a tie, and a ratio 100 or more away from every entry leaves index 0.
     * Example: 1.6 is 0.1 from 1.5 and 0.17 from 1.77, so index 3 wins and a phone preview is 720
     * by 480.
     */
    private static int findNearestRatioIndex(float deviceRatio) {

        double minimumDiff = 100;
        int minimumIndex = 0;

        for(int i = 0; i < ratioValues.length; i++) {
            if(minimumDiff > Math.abs(ratioValues[i] - deviceRatio)) {
                minimumDiff = Math.abs(ratioValues[i] - deviceRatio);
                minimumIndex = i;
            }
        }
        return minimumIndex;
    }

    /**
     * getPreviewHeight runs the same search, so calls to both with one deviceRatio give a matching
     * width and height pair.
     */
    public static int getPreviewWidth(Context context, float deviceRatio) {
        int minimumIndex = findNearestRatioIndex(deviceRatio);
        return UIUtils.isCustomResolutionDevice(context) ? tabletPreviewWidths[minimumIndex] : phonePreviewWidths[minimumIndex];
    }



    public static int getPreviewHeight(Context context, float deviceRatio) {
        int minimumIndex = findNearestRatioIndex(deviceRatio);
        return UIUtils.isCustomResolutionDevice(context) ? tabletPreviewHeights[minimumIndex] : phonePreviewHeights[minimumIndex];
    }
}
