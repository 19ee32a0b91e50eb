/*
 * Turns an edited frame instance into a GLFrameInputInfo for the GL renderer. Each constructor
 * fixes the scale, the output canvas size and frameRect, which is the area of the canvas the frame
 * occupies, and then initialize prepares the paints and a bitmap manager. createFrameInputInfo
 * then chooses the output file, builds and places the watermark, converts each placeholder, copies
 * the active song, and draws the overlay mask. Every coordinate passed to the renderer goes
 * through the base-class transforms, so it depends on the scale and offset set by the constructor.
 */
package com.cyrotro.picplaypost.rendering.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.BitmapManager;
import com.cyrotro.picplaypost.utils.PPPShareFileUtils;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;
import com.cyrotro.picplaypost.utils.WatermarkUtils;

import java.io.File;
import java.util.ArrayList;

public class GLVideoFactory extends GLVideoFactoryBase {

    private static final String TAG = GLVideoFactory.class.getSimpleName();

    private BitmapManager bitmapManager;
    private Bitmap watermarkBitmap;
    private PointF watermarkPosition;
    /**
     * Logo size from the bitmap manager: index 0 is the height and index 1 the width, in the order
     * passed to createScaledBitmap.
     */
    private int[] scaledSize;
    /**
     * Set up in initialize with CLEAR mode, so anything drawn with it becomes fully transparent
     * pixels in the mask.
     */
    private Paint clearPaint = new Paint();
    private Paint fillPaint = new Paint();
    private PPPFrameInstance frameInstance;
    /**
     * Set only by the preview constructor; it decides which of the placeholder's two watermarks a
     * non-premium user gets.
     */
    private boolean preview;
    /**
     * Set only by the preview constructor. True writes to a new video path; false reuses the temp
     * path and deletes any file already there.
     */
    private boolean useCacheFile;
    private boolean fixedScale;

    /**
     * Scaled constructor: the output is the source size times scale, rounded down, e.g. 1000x750
     * at 0.5 gives 500x375. frameRect covers the whole output with no offset, and preview,
     * useCacheFile and fixedScale stay false.
     */
    public GLVideoFactory(Context context, PPPFrameInstance frameInstance, float scale) {
        this.context = context;
        this.frameInstance = frameInstance;
        sourceWidth = this.frameInstance.getWidth();
        sourceHeight = this.frameInstance.getHeight();
        this.scale = scale;
        outputWidth =  (int) Math.floor((double)sourceWidth * scale);
        outputHeight =  (int) Math.floor((double)sourceHeight * scale);
        frameRect = new Rect(0, 0, outputWidth, outputHeight);
        initialize();
    }

    /**
     * Preview constructor: the output size comes from the aspect ratio, either its fixed size or
     * its plain size. In square mode the shorter side is then padded so the frame sits centred on
     * a square canvas.
     */
    public GLVideoFactory(Context context, PPPFrameInstance frameInstance,
                          boolean square, boolean useCacheFile, boolean fixedScale) {
        this.context = context;
        this.frameInstance = frameInstance;
        this.fixedScale = fixedScale;
        preview = true;
        this.useCacheFile = useCacheFile;
        sourceWidth = this.frameInstance.getWidth();
        sourceHeight = this.frameInstance.getHeight();
        if (fixedScale) {
            outputWidth = frameInstance.getAspectRatio().getFixedWidth();
            outputHeight = frameInstance.getAspectRatio().getFixedHeight();
            // Scale is taken from width alone, e.g. fixed width 1080 over source width 720 gives
            // 1.5, while the fixed height is used as given.
            this.scale = (float) outputWidth / (float) sourceWidth;
        } else {
            this.scale = 1;
            outputWidth = frameInstance.getAspectRatio().getWidth();
            outputHeight = frameInstance.getAspectRatio().getHeight();
            // A 16:9 ratio in square mode forces width 1080 and scales the height by the same
            // factor, e.g. a 1920x1080 ratio on a source 1920 wide gives scale 0.5625 and height
            // 607.
            if (square && frameInstance.getAspectRatio().getLabel().equals("16:9")) {
                outputWidth = 1080;
                this.scale = (float) outputWidth / (float) sourceWidth;
                outputHeight = (int) ((float)frameInstance.getAspectRatio().getHeight() * this.scale);
            }
        }
        // Centres the frame on a square canvas: for 1080x607 the side is 1080 and yOffset is
        // 236.5, so frameRect becomes (0,236,1080,843) and every later transform moves down by
        // 236.5.
        if (square && outputWidth != outputHeight) {
            int maxSize = Math.max(outputHeight, outputWidth);
            float xOffset = (maxSize - outputWidth)/2.0f;
            float yOffset = (maxSize - outputHeight)/2.0f;
            frameRect = new Rect((int)xOffset, (int)yOffset,
                    (int)(outputWidth + xOffset), (int)(outputHeight + yOffset));
            offset = new PointF(xOffset, yOffset);
            outputWidth = maxSize;
            outputHeight = maxSize;
        } else {
            frameRect = new Rect(0, 0, outputWidth, outputHeight);
        }
        initialize();
    }

    private void initialize() {
        Log.d(TAG, "Frame size -> Width: " + sourceWidth +" Height: " + sourceHeight);
        Log.d(TAG, "Output image scale: " + scale);
        Log.d(TAG, "Output image -> Width: " + outputWidth +" Height: " + outputHeight);
        Log.d(TAG, "vFrameRect -> " + frameRect.toShortString());
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        clearPaint.setAlpha(0);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
        bitmapManager = PicPlayPostModule.getInstance().createBitmapManager();
    }

    /**
     * Builds the full render description from values the constructor has already fixed. The
     * watermark needs frameRect, and the placeholders and mask need scale and offset. The elapsed
     * time, which includes decoding the logo and drawing a full-size mask, is logged.
     */
    public GLFrameInputInfo createFrameInputInfo() {

        long startTime = System.currentTimeMillis();
        // Assumes the application context is an ApplicationState; it supplies the play order and
        // the media cache used for the song.
        ApplicationState app = (ApplicationState) context.getApplicationContext();
        GLFrameInputInfo frameInfo = new GLFrameInputInfo();
        GLOutputInfo glOutput = new GLOutputInfo();

        frameInfo.width = outputWidth;
        frameInfo.height = outputHeight;
        frameInfo.setClearColor(PPPFrame.defaultBorderColor);
        glOutput.setWidth(outputWidth);
        glOutput.setHeight(outputHeight);

        // Cache mode gets a fresh path each time. Otherwise the shared temp path is reused, and an
        // existing file is removed so no earlier output stays there.
        if (useCacheFile) {
            glOutput.setFilePath(PPPShareFileUtils.newVideoPath());
        } else {
            glOutput.setFilePath(PPPShareFileUtils.prepareVideoTempPath());
            File tempFile = new File(glOutput.getFilePath());
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

        //set watermark
        PPPWatermark watermarkInfo;
        // The frame instance is expected to have a watermark placeholder, since its watermarks and
        // bounds are read below.
        PPPPlaceholderInstance watermarkPlaceholder = frameInstance.findWatermarkPlaceholder();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isPremium = prefs.getBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", false);
        // Previews show premium users the secondary watermark and everyone else the primary one;
        // non-preview output always uses the secondary watermark.
        if (preview) {
            if (isPremium) {
                watermarkInfo = watermarkPlaceholder.getSecondaryWatermark();
            } else {
                watermarkInfo = watermarkPlaceholder.getWatermark();
            }
        } else {
            watermarkInfo = watermarkPlaceholder.getSecondaryWatermark();
        }
        if (isPremium)
        {
            //custom watermark, only rendered when the text differs from the default
            if (!watermarkInfo.getText().equalsIgnoreCase(context.getText(R.string.watermark_default).toString()))
            {
                watermarkBitmap = WatermarkUtils.createWatermarkBitmap(context, scale, watermarkInfo);
            }
        } else
        {
            //default watermark
            watermarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.picplaypost_text);

            int textRatio = watermarkBitmap.getWidth() / watermarkBitmap.getHeight();
            if (preview)
                scaledSize = bitmapManager.getLogoHeightAndWidth(frameInstance.getAspectRatio().getLabel(),
                        frameRect.height(), frameRect.width(), textRatio, context);
            else
                scaledSize = bitmapManager.getLogoHeightAndWidth(frameInstance.getAspectRatio().getLabel(),
                        frameRect.height(), frameRect.width(), textRatio, context);
            // Scaled to the size the bitmap manager picked for this aspect ratio and frame area;
            // passing false skips bilinear filtering.
            watermarkBitmap = Bitmap.createScaledBitmap(watermarkBitmap, scaledSize[1],
                    scaledSize[0], false);

        }
        // A premium user whose text matches the default gets no custom bitmap; a 1x1 bitmap keeps
        // the width and height reads below valid.
        if (watermarkBitmap == null) {
            watermarkBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        //find position for watermark
        RectF tempBounds = transformRect(watermarkPlaceholder.getBounds());
        if (isPremium)
        {
            if (fixedScale)
                watermarkPosition = WatermarkUtils.getWatermarkPosition(watermarkInfo, watermarkBitmap,
                        tempBounds, frameRect, frameInstance);
            else
                watermarkPosition = WatermarkUtils.getWatermarkPosition(watermarkInfo, watermarkBitmap,
                        tempBounds, frameRect, frameInstance);
        } else
        {
            if (fixedScale)
                watermarkPosition = WatermarkUtils.getWatermarkPosition(watermarkInfo, watermarkBitmap,
                        tempBounds, frameRect, frameInstance);
            else {
                watermarkPosition = WatermarkUtils.getWatermarkPosition(watermarkInfo, watermarkBitmap,
                        tempBounds, frameRect, frameInstance);
            }
        }
        glOutput.setPosition(watermarkPosition);
        glOutput.setBitmap(watermarkBitmap);
        glOutput.setBitmapWidth(watermarkBitmap.getWidth());
        glOutput.setBitmapHeight(watermarkBitmap.getHeight());
        frameInfo.setOutput(glOutput);


        //placeholder order
        frameInfo.setPlaySequentially(app.isPlaySequentially());

        //placeholders
        ArrayList<PPPPlaceholderInstance> placeholders =
                RenderingInfoFactory.sortPlaceholders(frameInstance.getPlaceholderList());
        // Built in sorted order. Slots whose media is not ready add null, so list positions and
        // the index i stay aligned with the sorted slots.
        ArrayList<GLPlaceholderInfo> glPlaceholders = new ArrayList<GLPlaceholderInfo>();

        for (int i = 0; i < placeholders.size(); i++) {
            GLPlaceholderInfo gInfo = null;
            PPPPlaceholderInstance pInfo = placeholders.get(i);
            if (pInfo.isMediaReady()) {
                // Video slots keep their path and preview bitmap and take volume, flips, duration
                // and the GIF flag from the media; still images are never flipped.
                if (pInfo.getMedia().isVideo()) {
                    gInfo = new GLPlaceholderInfo(i, pInfo.getMedia().getMediaPath(), 0,
                            pInfo.getMedia().getBitmap());
                    gInfo.setVolume(pInfo.getMedia().getCacheItem().getVolume());
                    gInfo.setMirrored(pInfo.getMedia().isFlippedHorizontally());
                    gInfo.setFlippedVertically(pInfo.getMedia().isFlippedVertically());
                    gInfo.setDuration(pInfo.getMedia().getCacheItem().getVideoDuration());
                    gInfo.setGif(pInfo.isGif());
                } else {
                    gInfo = new GLPlaceholderInfo(i, pInfo.getMedia().getBitmap());
                    gInfo.setMirrored(false);
                    gInfo.setFlippedVertically(false);
                }
                gInfo.setMediaWidth(pInfo.getMedia().getBitmap().getWidth());
                gInfo.setMediaHeight(pInfo.getMedia().getBitmap().getHeight());
                gInfo.setAngle((int) pInfo.getMedia().getRotation());
                // Combines media scale with output scale, e.g. 2.0 at 0.5 gives 1.0.
                gInfo.setScaleX(pInfo.getMedia().getScale() * scale);
                RectF bounds = transformRect(pInfo.getBounds());
                gInfo.setBounds(bounds);
                gInfo.setCenter(transformPoint(pInfo.getMedia().getCenter()));
                // Replaces any path given to the constructor with the cache item's path, for both
                // images and videos.
                gInfo.setSourcePath(pInfo.getMedia().getCacheItem().getPath());
                gInfo.setCodecName(pInfo.getMedia().getCacheItem().getCodec());
            }
            glPlaceholders.add(gInfo);
        }
        frameInfo.setPlaceholders(glPlaceholders);

        //song
        GLSongInfo songInfo = new GLSongInfo();
        // Only an active audio item enables the song; otherwise the disabled default is passed on.
        if (app.getMediaCache().hasAudio() && app.getMediaCache().getAudioItem().isActive()) {
            songInfo.setEnabled(true);
            songInfo.setPath(app.getMediaCache().getAudioItem().getAudioPath());
            songInfo.setStartTime(app.getMediaCache().getAudioItem().getTrimStart());
            songInfo.setEndTime(app.getMediaCache().getAudioItem().getTrimEnd());
            songInfo.setDuration((int) app.getMediaCache().getAudioItem().getDuration());
            songInfo.setVolume(app.getMediaCache().getAudioItem().getVolume());
        }
        frameInfo.setSong(songInfo);

        //frame bitmap mask
        Bitmap overlayBitmap = createPlaceholderMask();
        frameInfo.setOverlayBitmap(overlayBitmap);
        Log.d(TAG, "Renderer Info created in " +
                (System.currentTimeMillis() - startTime) + "ms");
        return frameInfo;
    }

    /**
     * Draws the frame overlay at full output size. The whole canvas is white, frameRect holds the
     * frame background, each empty slot is filled with its own colour, and each ready slot is
     * cleared to transparent so the rendered media shows through. It walks the unsorted
     * placeholder list.
     */
    private Bitmap createPlaceholderMask() {
        // Setup a bitmap and its canvas
        Bitmap maskBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(maskBitmap);
        //Opaque white background
        maskCanvas.drawColor(0xFFFFFFFF);
        maskCanvas.drawRect(frameRect, frameInstance.getBackground().getPaint());

        RectF placeholderBounds;
        int offset;
        // With a border thickness above zero, offset -2 moves each edge 2 px inward, e.g. left 10
        // becomes 12 and right 100 becomes 98. Without borders the mapped bounds are used
        // unchanged.
        boolean borders = (frameInstance.getThickness() > 0);
        for (PPPPlaceholderInstance pInfo : frameInstance.getPlaceholderList()) {
            placeholderBounds = transformRect(pInfo.getBounds());
            offset = (borders) ? -2 : 0;
            placeholderBounds.left -= offset;
            placeholderBounds.top -= offset;
            placeholderBounds.right += offset;
            placeholderBounds.bottom+= offset;
            if (!pInfo.isMediaReady()) {
                // Empty slots are drawn in their own ARGB colour, so the mask carries each slot's
                // colour.
                fillPaint.setColor(pInfo.getColor());
                fillPaint.setAntiAlias(true);
                // The corner radius scales with the output, e.g. 20 at scale 0.5 gives 10.
                maskCanvas.drawRoundRect(placeholderBounds, frameInstance.getCorners() *
                        scale, frameInstance.getCorners() * scale, fillPaint);
            } else {
                clearPaint.setAntiAlias(true);
                maskCanvas.drawRoundRect(placeholderBounds, frameInstance.getCorners() *
                        scale, frameInstance.getCorners() * scale, clearPaint);
            }
        }
        return maskBitmap;
    }
}
