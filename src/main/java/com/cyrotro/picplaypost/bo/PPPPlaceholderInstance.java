/*
 * Models one slot of a collage frame: its bounds, its selection state, its anchors and the media
 * shown inside it. Each anchor is tied to a side, and neighbour slots for that side are found when
 * the anchor is added; dragTo later moves this slot's side together with those neighbours. The
 * PlaceholderMedia owned by the slot holds the media's scale and center, and the methods here keep
 * that media covering the slot after every resize or pan. Call setBounds before any media method,
 * because the media reads the slot's bounds to work out its center and minimum scale.
 */
package com.cyrotro.picplaypost.bo;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.cyrotro.picplaypost.utils.FrameInstanceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class PPPPlaceholderInstance {
	private PPPFrameInstance frame;
	
	/**
	 * Current slot rectangle, written by setBounds; the constructor leaves it null and keeps its
	 * argument in initialBounds instead.
	 */
	private RectF bounds;
	private int index;
	private int color;
	private boolean selected;
	private boolean adjusting;
	private boolean focused;
	private boolean gif;
	/**
	 * Index into anchors of the anchor being dragged; -1 means no anchor is active.
	 */
	private int activeAnchorIndex = -1;
	private ArrayList<PPPAnchor> anchors;
	/**
	 * Neighbour slots keyed by anchor side, filled by addAnchor; dragTo moves these with the
	 * primary flag set to true.
	 */
	private HashMap<Integer, List<PPPPlaceholderInstance>> primaryNeighbors = new HashMap<Integer, List<PPPPlaceholderInstance>>();
	private HashMap<Integer, List<PPPPlaceholderInstance>> secondaryNeighbors = new HashMap<Integer, List<PPPPlaceholderInstance>>();
	private boolean neighborsDisabled = false;
	private PlaceholderMedia media;	
	private RectF initialBounds;
	private PPPWatermark watermark;
	private PPPWatermark secondaryWatermark;
		
	
	/**
	 * Every slot gets its own empty PlaceholderMedia, so getMedia never returns null, though the
	 * media holds no item until setItem is called.
	 */
	public PPPPlaceholderInstance(PPPFrameInstance frame, int index, RectF bounds){
		anchors = new ArrayList<PPPAnchor>();
		gif=false;
	
		setIndex(index);
		initialBounds = bounds;
		this.frame = frame;
		media = new PlaceholderMedia(this);
	}
	
	public boolean isGif() {
		return gif;
	}
	
	public void setGif(boolean isGif) {
		this.gif = isGif;
	}
	
	
	/**
	 * A drag needs an active anchor and neighbour lists for its side, which addAnchor builds only
	 * while neighbours are enabled. Every canMoveSide check runs before any moveSide call, so if
	 * this slot or any one neighbour refuses the offset, nothing moves and false is returned.
	 */
	public boolean dragTo(PointF offset)
	{		
		PPPAnchor anchor = getActiveAnchor();
		List<PPPPlaceholderInstance> pplist = primaryNeighbors.get(anchor.getSide());
		List<PPPPlaceholderInstance> sspplist = secondaryNeighbors.get(anchor.getSide());
		
		if(!FrameInstanceUtils.canMoveSide( this, offset, anchor.getSide(), true, frame.getThickness()))
		{
			return false;
		}
		
		for(PPPPlaceholderInstance ph: sspplist)
			if(!FrameInstanceUtils.canMoveSide(ph, offset, anchor.getSide(), false, frame.getThickness())) return false;
		
		for(PPPPlaceholderInstance ph: pplist)
			if(!FrameInstanceUtils.canMoveSide(ph, offset, anchor.getSide(), true, frame.getThickness())) return false;

		FrameInstanceUtils.moveSide(this, offset, anchor.getSide(), true);
		for(PPPPlaceholderInstance ph: sspplist)
			FrameInstanceUtils.moveSide(ph, offset, anchor.getSide(), false);
		for(PPPPlaceholderInstance ph: pplist)
			FrameInstanceUtils.moveSide(ph, offset, anchor.getSide(), true);

		// Rects are refreshed before rescaling so that updateScale(false) sees the new sizes; a
		// slot that grew has its scale raised to the new minimum.
		frame.updateRects();		
		getMedia().updateScale(false);
		for(PPPPlaceholderInstance ph: sspplist)
			ph.getMedia().updateScale(false);		
		for(PPPPlaceholderInstance ph: pplist)
			ph.getMedia().updateScale(false);

		// The media is shifted by half the drag along the dragged axis only; for example, an
		// offset of (20, 6) on side 0 gives (10, 0).
		PointF adjust = new PointF(offset.x/2,offset.y/2);
		// Sides 0 and 2 move only horizontally, the others only vertically
		if(anchor.getSide()==0 || anchor.getSide()==2)
			adjust.y=0;
		else
			adjust.x=0;
		moveMediaBy(adjust);
		for(PPPPlaceholderInstance ph: sspplist)
			ph.moveMediaBy(adjust);
		for(PPPPlaceholderInstance ph: pplist)
			ph.moveMediaBy(adjust);
		
		frame.updateRects();
		
		return true;
		
	}
		
	/**
	 * Deselects the old anchor and selects the new one; passing -1 clears the selection, and
	 * passing the current index does nothing.
	 */
	public void setActiveAnchorIndex(int index)
	{
		Log.d("PPP", "Active anchor idx "+index);
		
		if(activeAnchorIndex==index) return;
		
		if(activeAnchorIndex>=0)
			anchors.get(activeAnchorIndex).setSelected(false);
		
		activeAnchorIndex = index;
		
		if(index>=0)
			anchors.get(index).setSelected(true);
		
	}
	
	public int findAnchorIndex(PointF point){
		ArrayList<PointF> pointList = new ArrayList<PointF>();
		pointList.add(point);
		return FrameInstanceUtils.findAnchorIndex(getAnchors(), pointList);
	}

	
	public PPPAnchor getActiveAnchor()
	{
		return activeAnchorIndex==-1 ? null : anchors.get(activeAnchorIndex);
	}
	
	/**
	 * Selects the active anchor again, but only if that index still exists in the anchor list.
	 */
	public void refreshActiveAnchor(){
		if(activeAnchorIndex>=0 &&
			   getAnchors().size() >= activeAnchorIndex + 1)
			getAnchors().get(activeAnchorIndex).setSelected(true);
	}
	
	//Method for moving image independently within bounds
	public boolean moveMediaBy(PointF offset)
	{
		// Returns false without moving when no bitmap is loaded.
		if(!isMediaReady()) return false;
				
		RectF mediaBounds = media.getRotatedBounds();
		
		// ctr is the media's own center object, overwritten in place with the top-left corner of
		// the rotated media in slot coordinates.
		PointF ctr = getMedia().getCenter();
		ctr.x = getMedia().getCenterOrNull().x - mediaBounds.centerX();
		ctr.y = getMedia().getCenterOrNull().y - mediaBounds.centerY();
		
		// Subtracting the offset means a positive x moves the media left. Example: slot 0..100,
		// media 150 wide at left 0 with offset x of 10 gives dx of -10, and the new center is 65.
		float dx = ctr.x - offset.x;
		float dy = ctr.y - offset.y;
		
		// These clamps keep the media's edges at or beyond the slot's edges, so no gap opens; an
		// offset x of -5 from left 0 is clamped back to 0.
		if(dx > bounds.left) dx = bounds.left;
		if(mediaBounds.width() + dx < bounds.right) dx = bounds.right - mediaBounds.width();
		if(dy > bounds.top) dy = bounds.top;
		if(mediaBounds.height() + dy < bounds.bottom) dy = bounds.bottom - mediaBounds.height();
				 
		PointF newCenter = new PointF();
		newCenter.x = dx + mediaBounds.centerX();
		newCenter.y = dy + mediaBounds.centerY();
		
		getMedia().setCenter(newCenter);
		
		return true;
	}
	
	/**
	 * Applies the same edge clamps as moveMediaBy with a zero offset, without checking first
	 * whether media is loaded.
	 */
	public void clampMediaPosition()
	{
			
		RectF mediaBounds = media.getRotatedBounds();
		
		PointF ctr = getMedia().getCenter();
		ctr.x = getMedia().getCenterOrNull().x - mediaBounds.centerX();
		ctr.y = getMedia().getCenterOrNull().y - mediaBounds.centerY();
		 
		if(ctr.x > bounds.left) ctr.x = bounds.left;
		if(ctr.x+mediaBounds.width() < bounds.right) ctr.x = bounds.right - mediaBounds.width();
		if(ctr.y > bounds.top) ctr.y = bounds.top;
		if(ctr.y+mediaBounds.height() < bounds.bottom) ctr.y = bounds.bottom - mediaBounds.height();
		
		PointF newCenter = new PointF();
		newCenter.x = ctr.x + mediaBounds.centerX();
		newCenter.y = ctr.y + mediaBounds.centerY();
		
		getMedia().setCenter(newCenter);
	}
	
	/**
	 * Changing bounds moves the media back to the new slot's center, but its scale is left as it
	 * was.
	 */
	public void setBounds(RectF bounds) {
		this.bounds = bounds;
		getMedia().resetCenter();
	}
	
	/**
	 * Selecting or deselecting a slot also clears its adjusting flag.
	 */
	public void setSelected(boolean selected) {
		setAdjusting(false);
		this.selected = selected;
	}
	
	public void addAnchor(PPPAnchor anchor)
	{
		anchors.add(anchor);
		//Set neighbors
		if(!neighborsDisabled)
		{
			// Neighbours are computed from the frame's placeholder list as it stands now, and
			// replace any earlier lists for the same side.
			primaryNeighbors.put(anchor.getSide(), FrameInstanceUtils.getPrimaryNeighbors(frame.getPlaceholderList(), this, anchor.getSide()));
			secondaryNeighbors.put(anchor.getSide(), FrameInstanceUtils.getSecondaryNeighbors(frame.getPlaceholderList(), this, anchor.getSide()));			
		}
	}
	
	/**
	 * Adopting media makes this slot its owner, then forces its scale back to minimum and its
	 * center back to the slot's center.
	 */
	public void setMedia(PlaceholderMedia media)
	{
		this.media = media;
		this.media.setOwner(this);
		this.media.updateScale(true);
	}
	

	public RectF getBounds()
	{
		return bounds;
	}
	
	public RectF getInitialBounds()
	{
		return initialBounds;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isMediaReady() {
		return media.isMediaLoaded();
		
	}
	
	public boolean hasBitmap() {
		return media.hasImage();
		
	}
	
	public PlaceholderMedia getMedia()
	{
		return media;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public PPPFrameInstance getFrame() {
		return frame;
	}

	public boolean isAdjusting() {
		return adjusting;
	}

	public void setAdjusting(boolean adjusting) {
		this.adjusting = adjusting;
	}
	
	public ArrayList<PPPAnchor> getAnchors()
	{
		return anchors;
	}
	
	public void setNeighborsDisabled(boolean neighborsDisabled)
	{
		this.neighborsDisabled = neighborsDisabled;
	}
	
	public boolean isFocused()
	{
		return focused;
	}
	
	public void setFocused(boolean isFocused)
	{
		this.focused = isFocused;
	}
	
	public PPPWatermark getWatermark() {
		return watermark;
	}
	
	public void setWatermark(PPPWatermark watermark) {
		this.watermark = watermark;
	}
	
	/**
	 * Picks the secondary watermark when true, otherwise the primary; either one may be null if it
	 * was never set.
	 */
	public PPPWatermark selectWatermark(boolean useSecondaryWatermark) {
		return useSecondaryWatermark ? secondaryWatermark : watermark;
	}
	
	public PPPWatermark getSecondaryWatermark() {
		return secondaryWatermark;
	}
	
	public void setSecondaryWatermark(PPPWatermark secondaryWatermark) {
		this.secondaryWatermark = secondaryWatermark;
	}
}
