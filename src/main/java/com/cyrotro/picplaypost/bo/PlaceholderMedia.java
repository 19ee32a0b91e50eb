/*
 * Tracks how a cached media item is placed inside its owning slot: its scale, its center in slot
 * coordinates and its rotated scaled size. The item and the owner are held by weak references, and
 * most methods call get() on them directly, so they need both to still be alive. updateScale sets
 * the minimum scale to the smallest one at which the media still covers the slot, then clamps the
 * current scale to it. Rotation, flips and transforms are passed on to the cache item.
 */
package com.cyrotro.picplaypost.bo;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.utils.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlaceholderMedia {

	/**
	 * Center of the media in the owning slot's coordinates; it stays null until updateScale or
	 * resetCenter sets it.
	 */
	private PointF center;// offset center
	/**
	 * Cached size at the current scale with its origin at 0,0; getRotatedBounds replaces it with
	 * the rotated bounding box.
	 */
	private RectF scaledBounds = new RectF(); // width and height
	private WeakReference<CacheItem> cacheItem;
	private WeakReference<PPPPlaceholderInstance> owner;
	private float scale; // Image scale inside the frame bounds
	private float minScale; // Minimum fill scale
	private PlaceholderMediaListener listener;
		
	public PlaceholderMedia(PPPPlaceholderInstance owner)
	{
		this.owner = new WeakReference<PPPPlaceholderInstance>(owner);
	}
			
	/**
	 * Requires a live owner; a live video item marks the slot as a GIF, and scale and center are
	 * reset to fit the slot.
	 */
	public void setItem(CacheItem cacheItem) {
				
		this.cacheItem = new WeakReference<CacheItem>(cacheItem);
		// A live video item marks its owning slot as a GIF.
		owner.get().setGif(cacheItem.isLiveVideo());
		updateScale(true);
	}
	
	public void setOwner(PPPPlaceholderInstance owner)
	{
		this.owner = new WeakReference<PPPPlaceholderInstance>(owner);
	}
	
	/**
	 * Any change marks the owner as adjusting, including the forced reset from updateScale. The
	 * stored scale keeps the value passed in; the clamp to minScale applies only to the local used
	 * for scaledBounds.
	 */
	public void setScale(float scale) {
		if(this.scale != scale)
		{
			// Any scale change marks the owning slot as adjusting.
			owner.get().setAdjusting(true);
			this.scale = scale;
			if(scale<minScale) scale = minScale;
	
			if(cacheItem.get().hasMedia())
			{
				scaledBounds.right = cacheItem.get().getBitmap().getWidth()*scale;
				scaledBounds.bottom = cacheItem.get().getBitmap().getHeight()*scale;
			}
		}
		
	}
	
	public void applyTransforms(boolean saveCopy)
	{
		cacheItem.get().applyTransforms(saveCopy);
		
		updateScale(true);
	}
	public void flipHorizontal() {
		cacheItem.get().flipHorizontal();
	}

	public void flipVertical() {
		cacheItem.get().flipVertical();
	}	
	
	/**
	 * Minimum scale is the larger of the slot-to-media width and height ratios, so the media
	 * covers the slot. Example: a 200x100 slot and a 400x400 bitmap give max(0.5, 0.25) = 0.5.
	 */
	public void updateScale(boolean forceResetScaleAndCenter) {
		if(isMediaLoaded())
		{
			int w = cacheItem.get().getBitmap().getWidth(); 
			int h = cacheItem.get().getBitmap().getHeight();		
			// When rotated, the unscaled rotated bounding box is used, so at 90 degrees the width
			// and height swap before the ratios are taken.
			if( cacheItem.get().getRotation() != 0 )
			{
				w = (int) getUnscaledRotatedBounds().width();
				h = (int) getUnscaledRotatedBounds().height();
	
			}
				
			setMinScale(Math.max(owner.get().getBounds().width() / (float)w, owner.get().getBounds().height() / (float)h));			
			
			// Scale and center are reset only when forced or when the scale fell below the new
			// minimum.
			if (forceResetScaleAndCenter || scale < minScale)
			{
				setScale(minScale);
				center = new PointF(owner.get().getBounds().centerX(), owner.get().getBounds().centerY());
				
			}
		}
	}
	
	
	public void rotateBy(float degrees)
	{
		cacheItem.get().addRotation(degrees);
		
		//Force recalculation of minimum scale
		updateScale(false);		
	}
	
	public void rotateClockwise()
	{
		rotateBy(90);
	}
	public void rotateCounterClockwise()
	{
	

		rotateBy(-90);

	}
	
	/**
	 * Listeners are notified only when the value actually changes.
	 */
	private void setMinScale(float scale) {
		if(this.minScale != scale)
		{
			this.minScale = scale;
			if(listener!=null)
				listener.onScaleChanged(this.minScale);
		}
	}
	
	/**
	 * Rotates the four corners of the scaled rectangle about its center and returns their
	 * axis-aligned bounding box moved to the origin. For example, 200x100 at 90 degrees gives
	 * 100x200, and 100x100 at 45 degrees gives about 141x141.
	 */
	public RectF getRotatedBounds() {
		if(isMediaLoaded()){
			RectF rect = new RectF(0, 0, 0, 0);
			rect.right = cacheItem.get().getBitmap().getWidth() * scale; 
			rect.bottom = cacheItem.get().getBitmap().getHeight() * scale; 
			
			float degree = getRotation(); 
						
			float[] fArray= new float[] {rect.left, rect.top, //
					rect.right, rect.top, //
					rect.left, rect.bottom, //
					rect.right, rect.bottom //
					}; 
			
			/** rotate **/
			Matrix m = new Matrix(); 
			m.setRotate(degree, rect.centerX(), rect.centerY()); 
			
			m.mapPoints(fArray); 
			
			this.scaledBounds.right = cacheItem.get().getBitmap().getWidth() * scale; 
			this.scaledBounds.bottom = cacheItem.get().getBitmap().getHeight() * scale; 
			
			ArrayList<Float> listX = new ArrayList<Float>(); 
			listX.add(fArray[0]); // x1 
			listX.add(fArray[2]); // x2 
			listX.add(fArray[4]); // x3 
			listX.add(fArray[6]); // x4 
			ArrayList<Float> listY = new ArrayList<Float>(); 
			listY.add(fArray[1]); // y1 
			listY.add(fArray[3]); // y2 
			listY.add(fArray[5]); // y3 
			listY.add(fArray[7]); // y4 
			
			/** get rectangle size **/
			rect.left = BitmapUtils.getMin(listX); // minX 
			rect.top = BitmapUtils.getMin(listY); // minY 
			rect.right = BitmapUtils.getMax(listX); // maxX 
			rect.bottom = BitmapUtils.getMax(listY); // maxY 
			
			rect.right = rect.right - rect.left; // width = maxX - minX 
			rect.left = 0; 
			rect.bottom = rect.bottom - rect.top; // height = maxY - minY
			rect.top = 0; 
			// The result is also stored in scaledBounds, which is what this returns when media is
			// not loaded.
			this.scaledBounds = rect; 
		}
		
		return this.scaledBounds; 
	}
	
	/**
	 * Same corner rotation as getRotatedBounds but at scale 1; returns an empty rect when no media
	 * is loaded and leaves scaledBounds alone.
	 */
	public RectF getUnscaledRotatedBounds() {
		RectF rect =new RectF(0, 0, 0, 0);
				
		if(isMediaLoaded()){
			rect.right = cacheItem.get().getBitmap().getWidth();
			rect.bottom= cacheItem.get().getBitmap().getHeight();
			
			float degree = getRotation();
			
			float[] fArray={rect.left, rect.top, //first point (x1, y1)
							rect.right, rect.top, //second point (x2, y2)
							rect.left, rect.bottom, //third point (x3, y3)
							rect.right, rect.bottom //fourth point (x4, y4)
			};
			
			//rotate rectangle
			Matrix m =new Matrix();
			m.setRotate(degree, rect.centerX(), rect.centerY());
			
			m.mapPoints(fArray);
			
			ArrayList<Float> listX = new ArrayList<Float>();
			listX.add(fArray[0]);//x1
			listX.add(fArray[2]);//x2
			listX.add(fArray[4]);//x3
			listX.add(fArray[6]);//x4
			
			ArrayList<Float> listY = new ArrayList<Float>();
			listY.add(fArray[1]);//y1
			listY.add(fArray[3]);//y2
			listY.add(fArray[5]);//y3
			listY.add(fArray[7]);//y4
			
			//get rectangle size
			rect.left = BitmapUtils.getMin(listX);//minX
			rect.top=BitmapUtils.getMin(listY);//minY
			rect.right= BitmapUtils.getMax(listX);//maxX
			rect.bottom=BitmapUtils.getMax(listY);//maxY
			
			rect.right = rect.right - rect.left; //width = maxX - minX
			rect.left=0;
			rect.bottom= rect.bottom - rect.top;//height=maxY-minY
			rect.top=0;
		}
		return rect;
	}
	
	
	/**
	 * The scaled, unrotated size of the bitmap, or the last cached scaledBounds when no bitmap is
	 * loaded.
	 */
	public RectF getDisplayBounds()
	{
		if(isMediaLoaded()){
			RectF rect = new RectF(0, 0, 0, 0);
			rect.right = cacheItem.get().getBitmap().getWidth() * scale;
			rect.bottom = cacheItem.get().getBitmap().getHeight() * scale;
			return rect;
		}
		else
			return scaledBounds;
	}
	
	
	/**
	 * Uses the item's media dimensions, not its bitmap, multiplied by both scale and the item's
	 * bitmap scale.
	 */
	public RectF getScaledSize()
	{
		RectF rect =new RectF(0, 0, 0,0);
		
		float width=cacheItem.get().getWidth() * scale;
		rect.right= width * cacheItem.get().getBitmapScale();
		float height = cacheItem.get().getHeight()*scale;
		rect.bottom = height * cacheItem.get().getBitmapScale();
	
		return rect;
	}
	
	public Rect getBitmapRect(){
		Rect rect = new Rect(0, 0, cacheItem.get().getBitmap().getWidth(), cacheItem.get().getBitmap().getHeight());
		return rect;
	}
	
	public Rect getMediaRect(){
		Rect rect = new Rect(0, 0, cacheItem.get().getWidth(), cacheItem.get().getHeight());
		return rect;
	}
	
	/**
	 * The display size placed around center, giving the unrotated media rectangle in slot
	 * coordinates.
	 */
	public RectF getOffsetBounds()
	{
		RectF rect = new RectF();
		RectF rof = getDisplayBounds();
		rect.left = center.x-rof.centerX();
		rect.right = center.x + rof.centerX();
		rect.top = center.y-rof.centerY();
		rect.bottom = center.y+rof.centerY();
		
		return rect;
				
	}
	
	public RectF getOffsetScaledBounds()
	{
		RectF rect = new RectF();
		RectF rof = getScaledSize();
		rect.left = center.x-rof.centerX();
		rect.right = center.x + rof.centerX();
		rect.top = center.y-rof.centerY();
		rect.bottom = center.y+rof.centerY();
		
		return rect;
				
	}
	
	
	/**
	 * Lazily centers the media in the slot, which needs the owner's bounds to be set already.
	 */
	public PointF getCenter()
	{
		if(center==null) resetCenter();
		return center;		
	}
	
	public void  resetCenter()
	{
		center = new PointF(owner.get().getBounds().centerX(), owner.get().getBounds().centerY());	
	}
	
	public void setCenter(PointF point)
	{
		center = point;
	}
	
	/**
	 * Unlike getCenter, this never creates a center, so it returns null before the first reset.
	 */
	public PointF getCenterOrNull()
	{
		return center;		
	}
	
	public CacheItem getCacheItem() {
		return cacheItem.get();
	}
	
	public int getPlayOrder() {
		return cacheItem.get().getOrder();
	}
	
	public Bitmap getBitmap() {
		return cacheItem.get().getBitmap();
	}
	
	public String getMediaPath() {
		return getCacheItem().getPath();
	}
	
	public float getMinScale() {
		return minScale;
	}
	
	public float getScale() {
		return scale;
	}
	
	public boolean isFlippedHorizontally() {
		return cacheItem.get().isFlippedHorizontal();
	}
	
	public boolean isFlippedVertically() {
		return cacheItem.get().isFlippedVertical();
	}
	
	public float getRotation() {
		return cacheItem.get().getRotation();
	}
	
	public boolean isVideo(){
		return cacheItem.get().isVideo();
	}
	
	public boolean isGif(){
		return cacheItem.get().isLiveVideo();
	}
	
	public Bitmap getThumbnail(){
		return cacheItem.get().getThumbnail();
	}
	
	public Rect getRawRect(){
		return cacheItem.get().getBounds();
	}
	
	public boolean isMediaLoaded(){
		// The weak item may be cleared, so get() can return null here even when the reference
		// exists; a cleared item reads as not loaded.
		return cacheItem!=null && cacheItem.get()!=null && cacheItem.get().hasMedia() && cacheItem.get().getBitmap()!=null;
	}
	
	public boolean hasImage() {
		return cacheItem!=null && cacheItem.get()!=null && cacheItem.get().getThumbnail()!=null;
	}
	
	public interface PlaceholderMediaListener {
		void onScaleChanged(float scale);
	}
}
