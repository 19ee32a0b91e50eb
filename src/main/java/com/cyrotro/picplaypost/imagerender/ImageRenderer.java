/*
 * Renders a frame layout into one bitmap and can save it as a JPEG. The constructor derives the
 * output size from the frame's aspect ratio and the maximum picture size. It can pad that size to
 * a square, storing offset and outputRect in the base class so that mapRect places content inside
 * the padded area. renderImage then draws the background, each placeholder and a watermark, in
 * that order, and reports cumulative progress to an optional listener. saveToFile and
 * saveForSharing each call renderImage and compress its result.
 */
package com.cyrotro.picplaypost.imagerender;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.manager.BitmapManager;
import com.cyrotro.picplaypost.utils.BitmapUtils;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.ImageRendererUtils;
import com.cyrotro.picplaypost.utils.PPPShareFileUtils;
import com.cyrotro.picplaypost.utils.WatermarkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageRenderer extends ImageRendererBase {
	private static final String TAG = ImageRenderer.class.getSimpleName();
	private PPPFrameInstance frame;
	private Paint paint = new Paint();
	private ImageRendererListener listener;
	/**
	 * Cumulative total sent to the listener; it is set to 0 only in the constructor.
	 */
	private int progress;
	private boolean rendering;
	private Bitmap watermarkBitmap;
	private PointF watermarkPosition;
	private BitmapManager bitmapManager;
	private boolean padToSquare;

	public ImageRenderer(Context context, PPPFrameInstance frame, boolean padToSquare) {
		bitmapManager=PicPlayPostModule.getInstance().createBitmapManager();
		this.context = context;
		this.padToSquare = padToSquare;
		this.frame = frame;
		this.progress = 0;

		int maxPictureSize = ImageRendererUtils.getMaxPictureSize();
		Log.d(TAG, "Max image size: " + maxPictureSize);

		// One scale factor converts aspect-ratio units and placeholder bounds into output pixels
		// for the whole render.
		this.scale = ImageRendererUtils.computeScale(frame
				.getAspectRatio(), maxPictureSize);

		Log.d(TAG, "Output image scale: " + this.scale);

		this.frameWidth = frame.getWidth();
		this.frameHeight = frame.getHeight();

		Log.d(TAG, "Frame size -> Width: " + frameWidth + " Height: "
				+ frameHeight);

		// Output size is the aspect ratio's width and height times scale, floored; for example 4
		// by 3 with scale 300 gives 1200x900.
		this.outputWidth = (int) Math.floor((double) frame.getAspectRatio().getWidth()
				* scale);
		this.outputHeight = (int) Math.floor((double) frame.getAspectRatio()
				.getHeight()
				* scale);

		Log.d(TAG, "Output image -> Width: " + outputWidth + " Height: "
				+ outputHeight);

		this.outputRect = new Rect(0, 0, outputWidth, outputHeight);

		// Padding example: 1200x900 gives outputSize 1200, offsetX 0 and offsetY 150, so
		// outputRect is (0,150,1200,1050) and the bitmap becomes 1200x1200.
		if (padToSquare) {
			if (outputWidth != outputHeight) {
				int outputSize = Math.max(outputHeight, outputWidth);

				float offsetX = ((float) outputSize - (float) outputWidth) / 2f;
				float offsetY = ((float) outputSize - (float) outputHeight) / 2f;

				this.outputRect = new Rect((int) offsetX, (int) offsetY,
						(int) (outputWidth + offsetX),
						(int) (outputHeight + offsetY));
				// mapCoords adds this offset to every mapped point, so placeholders and the
				// watermark land inside the centered outputRect.
				this.offset = new PointF(offsetX, offsetY);

				outputWidth = outputSize;
				outputHeight = outputSize;
			}
		}

		// The one paint is shared by every placeholder draw, and its color is set again before
		// each use.
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}

	public Bitmap renderImage() throws IOException {
		addProgress(0);
		setRendering(true);

		long beganTime = System.currentTimeMillis();

		Bitmap result = Bitmap.createBitmap(outputWidth, outputHeight,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(result);

		// The background only covers outputRect, so this white fill is what shows in the padded
		// margins.
		if (padToSquare) {
			canvas.drawColor(Color.WHITE);
		}

		// draw the frame background
		canvas.drawRect(outputRect, frame.getBackground().getPaint());
		addProgress(10);

		// draw each placeholder
		int eachPlaceholder = (int) (80f / (float) frame
				.getPlaceholderList().size());
		// Each placeholder adds 80 divided by the count, truncated; with 3 placeholders that is 26
		// each, giving 10+78=88, and the final step adds the remaining 12 to reach exactly 100.
		// With an empty list the loop never runs and the final step adds 90.
		for (PPPPlaceholderInstance placeholder : frame.getPlaceholderList()) {
			RectF r = mapRect(placeholder.getBounds());

			// A placeholder whose media is not ready is drawn as a rounded rectangle in its own
			// color, using the frame's corner radius.
			if (!placeholder.isMediaReady()) {
				paint.setColor(placeholder.getColor());
				canvas.drawRoundRect(r, frame.getCorners(),
						frame.getCorners(), paint);
			} else {
				drawPlaceholder(canvas, placeholder);
			}

			addProgress(eachPlaceholder);
		}
		//draw the watermark
		drawWatermark(canvas);

		// finish at application max level
		addProgress(100 - progress);

		Log.d(TAG, "Image rendered in "
				+ (System.currentTimeMillis() - beganTime) + "ms");

		return result;
	}



	/**
	 * Premium users get their secondary watermark rendered as text; other users get the bundled
	 * logo drawable scaled to the output. The result is placed via WatermarkUtils relative to the
	 * watermark placeholder's mapped bounds.
	 */
	private void drawWatermark(Canvas canvas) {
		PPPPlaceholderInstance wmPlaceHolder = frame
				.findWatermarkPlaceholder();

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean isPremiumUser = sharedPref.getBoolean(
				"com.cyrotro.picplaypost.KEY_PREMIUM", false);
		PPPWatermark currentWatermark = null;
		if (isPremiumUser) {
			currentWatermark = wmPlaceHolder.getSecondaryWatermark();

			Log.d(TAG, "Using personal watermark");

		} else {

			currentWatermark = wmPlaceHolder.getWatermark();

			Log.d(TAG, "Using picplaypost watermark");
		}
		
		if(isPremiumUser){
			// No new bitmap is built when the watermark text equals the default string, compared
			// case-insensitively.
			if(!currentWatermark.getText().equalsIgnoreCase(context.getText(R.string.watermark_default).toString())){
				watermarkBitmap = WatermarkUtils.createWatermarkBitmap(context, scale, currentWatermark);
			}
		}
		else{
			Bitmap tempWatermarkBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.picplaypost_text);
		    // Returns the height at index 0 and the width at index 1, matching the argument order
		    // used in createScaledBitmap below.
		    int[] widthHeight = bitmapManager.getLogoHeightAndWidth(frame.getAspectRatio().getLabel(), outputRect.height(), outputRect.width(), (tempWatermarkBitmap.getWidth()/tempWatermarkBitmap.getHeight()), context);
			tempWatermarkBitmap = Bitmap.createScaledBitmap(tempWatermarkBitmap,widthHeight[1], widthHeight[0],false);
			watermarkBitmap = tempWatermarkBitmap;
		}
		
		
		if (watermarkBitmap != null) {

			if (isPremiumUser) {
				watermarkPosition = WatermarkUtils.getWatermarkPosition(
						currentWatermark, watermarkBitmap,
						mapRect(wmPlaceHolder.getBounds()), outputRect,
						frame);
			} else {
				watermarkPosition = WatermarkUtils.getWatermarkPosition(
						currentWatermark, watermarkBitmap, mapRect(wmPlaceHolder.getBounds()),
						outputRect, frame);
			}
			// watermark bitmap
			canvas.drawBitmap(watermarkBitmap, watermarkPosition.x,
					watermarkPosition.y, null);

			// Recycled right after drawing to free its pixel memory.
			watermarkBitmap.recycle();
		}
	}

	/**
	 * Renders, replaces any existing file at the photo path with a JPEG at quality 90, and returns
	 * its absolute path, or null if any exception occurs.
	 */
	public String saveToFile() {

		String url = null;
		try {

			Bitmap bitmap = renderImage();

			File file = new File(PPPShareFileUtils
					.getPhotoPath(context));
			if (file.exists()) {
				file.delete();
			}

			FileOutputStream fOut = new FileOutputStream(file, false);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.close();

			url = file.getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Renders to a dated cache file, copies it to the public folder and deletes the cache copy. It
	 * returns the path from copyToPublicFolder, or null on any exception.
	 */
	public String saveForSharing() {

		String url = null;
		try {
			Bitmap bitmap = renderImage();

			File file = ImageFileUtils.createDatedCacheFile(context);

			FileOutputStream fOut = new FileOutputStream(file, false);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.close();

			url = ImageFileUtils.copyToPublicFolder(file.getAbsolutePath());

			file.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Draws the media into an offscreen bitmap the size of the placeholder, so rotation and
	 * drawing are clipped to the placeholder. Corners are then rounded and the result is
	 * composited onto the main canvas.
	 */
	private void drawPlaceholder(Canvas canvas,
			PPPPlaceholderInstance placeholder) throws IOException {
		// calculate bounds for the placeholder
		RectF bounds = mapRect(placeholder.getBounds());
		Rect bitmapBounds = placeholder.getMedia().getMediaRect();
		RectF bitmapPosition = mapRect(placeholder.getMedia().getOffsetBounds());

		// create the bitmap to fill the placeholder
		Bitmap r = Bitmap.createBitmap((int) bounds.width(),
				(int) bounds.height(), Bitmap.Config.RGB_565);

		Canvas c = new Canvas(r);
		// Translating by the negative top-left lets the code draw in output coordinates; a point
		// at bounds.left,bounds.top lands at 0,0 of the offscreen bitmap.
		c.translate(-bounds.left, -bounds.top);

		// The save and restore scope the rotation so that it does not carry past the media draw.
		c.save();
		paint.setColor(placeholder.getColor());

		// draw the placeholder color to fill the whole rect
		c.drawPaint(paint);

		// rotate the image
		c.rotate(placeholder.getMedia().getRotation(),
				bitmapPosition.centerX(), bitmapPosition.centerY());

		// draw the image in the position
		Bitmap b = placeholder.getMedia().getCacheItem().loadBitmap();
		if (b != null) {
			if (placeholder.getMedia().isFlippedHorizontally()
					|| placeholder.getMedia().isFlippedVertically()) {
                // Flipping yields a new bitmap, so the source is recycled and replaced.
                Bitmap bmap = BitmapUtils.flipBitmap(b, placeholder.getMedia().isFlippedHorizontally(), placeholder.getMedia().isFlippedVertically());
				b.recycle();
				b = bmap;
			}

			// The source region mediaRect is scaled into the mapped offset bounds, which may
			// extend past the placeholder and get clipped.
			c.drawBitmap(b, bitmapBounds, bitmapPosition, paint);

			b.recycle();
		}

		c.restore();

		// round the corners when the frame has any
		if(placeholder.getFrame().getCorners()!=0){
            // getRoundedCornerBitmap returns a new bitmap that replaces r before compositing.
            r = BitmapUtils.getRoundedCornerBitmap(r,placeholder.getFrame().getCorners());
		}
		
		canvas.drawBitmap(r, bounds.left, bounds.top, null);
	}

	private void setRendering(boolean val) {
		this.rendering = val;
	}

	public void setListener(ImageRendererListener listener) {
		this.listener = listener;
	}

	/**
	 * Adds a delta to the running total and reports the total, not the delta, to the listener on
	 * the calling thread.
	 */
	private void addProgress(int progress) {
		this.progress += progress;

		if (listener != null)
			listener.onProgressChanged(this.progress);
	}
}
