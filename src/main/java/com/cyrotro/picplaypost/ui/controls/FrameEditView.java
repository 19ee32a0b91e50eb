package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.PPPAnchor;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.manager.BitmapManager;
import com.cyrotro.picplaypost.ui.gestures.RotateGestureDetector;
import com.cyrotro.picplaypost.utils.BitmapUtils;
import com.cyrotro.picplaypost.utils.FrameInstanceUtils;
import com.cyrotro.picplaypost.utils.WatermarkUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FrameEditView extends FrameEditViewBase implements ScaleGestureDetector.OnScaleGestureListener {


    static final String TAG = FrameEditView.class.getSimpleName();
    private BitmapManager bitmapManager;
    /**
     * The Frame that is being displayed
     */
    PPPFrameInstance frameInstance;
    /**
     * To receive callbacks on frame events
     */
    FrameEventsListener frameEventsListener;
    /**
     * Last touch position while a long press is active
     */
    PointF longPressPoint = new PointF();
    /**
     * Used to do the pulse effect on long selection of the media
     */
    int pulseIndex = 0;
    /**
     * One pulse cycle is a shrink to 99% and a grow to 101%, stepped by startPulse.
     */
    static Float[] PULSE_SCALES = {1.0f, 0.99f, 1.0f, 1.01f};

    /**
     * Gesture detectors
     */
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private RotateGestureDetector rotateDetector;
    private GestureListener gestureListener;

    /**
     * Paint used for text
     */
    private Paint textPaint = new Paint();


    /**
     * Paint used for the media of the selected placeholder
     */
    private Paint imagePaint = new Paint();
    /**
     * Paint used for anchors
     */
    private Paint anchorPaint = new Paint();
    /**
     * Used to fill placeholders
     */
    private Paint placeholderPaint = new Paint();
    /**
     * Used to draw a green rectangle around the selected placeholder
     */
    private Paint greenStrokePaint = new Paint();
    /**
     * Used to draw an orange rectangle around the placeholder under a long press
     */
    private Paint orangeStrokePaint = new Paint();
    /**
     * Bitmap as a watermark with a message for non-premium users
     */
    Bitmap textWatermarkBitmap;
    /**
     * Watermark bitmap for premium users
     */
    Bitmap premiumWatermarkBitmap;
    /**
     * The bounds of the drawn watermark, in view coordinates
     */
    RectF watermarkBounds;
    private PointF touchDownPoint, touchUpPoint;
    /**
     * Whether the current gesture started on an anchor of the selected placeholder
     */
    boolean touchOnAnchor;

    float lastRotation;
    /**
     * Vibrates on long press
     */
    Vibrator vibrator;
    /**
     * FrameView is in longPress mode
     */
    boolean longPressActive;
    /**
     * The focus X and Y obtained when starting a scale (pinch gesture) event. Using it we can pan
     * at the same time as the user is scaling the media.
     */
    private float focusX, focusY;
    /*
    Real size of the frameview before pan or zoom
     */
    private int firstWidth, firstHeight;
    /**
     * The pan offset when the zoom first went past 2x, restored by clampPan; null otherwise
     */
    private PointF savedPanOffset;
    private PPPWatermark watermark;
    private boolean premium;
    Paint fillPaint = new Paint();

    public FrameEditView(Context context) {
        super(context);

        initManager();
        initGestures();
    }

    public FrameEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initManager();
        initGestures();
    }

    public FrameEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initManager();
        initGestures();
    }

    private void initManager() {
        bitmapManager = PicPlayPostModule.getInstance().createBitmapManager();
    }

    private void initGestures() {

        // Long-holding a selected Photo
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

         gestureListener = new GestureListener(this);
        // A gesture detector that will deal with the panning and touches
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        // A scale detector to deal with pinch gestures
        scaleDetector = new ScaleGestureDetector(getContext(), this);

        // A rotation detector to deal with rotate gestures
        rotateDetector = new RotateGestureDetector(getContext(), new RotateGestureDetector.SimpleOnRotateGestureListener() {

            @Override
            public boolean onRotateBegin(RotateGestureDetector detector) {
                lastRotation = 0;
                PPPPlaceholderInstance selectedPh = frameInstance.getSelectedPlaceholder();
                if (selectedPh != null)
                    selectedPh.setAdjusting(true);
                return super.onRotateBegin(detector);
            }

            @Override
            public void onRotateEnd(RotateGestureDetector detector) {
                super.onRotateEnd(detector);
            }

            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                // The detector reports total rotation since the gesture began, so the applied
                // amount is the change since the last callback. lastRotation is reset to 0 in
                // onRotateBegin.
                float rotationDegrees = lastRotation - detector.getRotationDegrees();
                PPPPlaceholderInstance selectedPh = frameInstance.getSelectedPlaceholder();
                if (selectedPh != null) {
                    selectedPh.getMedia().rotateBy(rotationDegrees);
                    lastRotation = detector.getRotationDegrees();
                    invalidate();
                }
                return false;
            }
        });
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing is skipped until layout gives the view a non-zero size, because frameRect is
        // derived from it.
        if (getWidth() == 0 || getHeight() == 0) {
            Log.d(TAG, "CANNOT DRAW: sizes: w" + getWidth() + " h" + getHeight());
            return;
        }
        if (frameEventsListener != null)
            frameEventsListener.onBeforeDraw();
        super.onDraw(canvas);
        drawFrame(canvas);
    }


    /**
     * Internal drawing method using native canvas
     */
    private void drawFrame(Canvas canvas) {
        if (frameInstance == null) {
            Log.d(TAG, "No frame instance to draw");
            return;
        }
        Rect rc;
        RectF rcf;
        PPPPlaceholderInstance phTouched = null;
        PPPPlaceholderInstance phSelected = null;
        PPPPlaceholderInstance phLocked = null;

        // A null frameRect marks that paints, frame bounds and watermark bitmaps must be rebuilt.
        // setFrameInstance and onSizeChanged clear it, so the next draw redoes this block.
        if (frameRect == null) {
            textPaint.setColor(Color.RED);
            textPaint.setTextSize(15);
            textPaint.setAntiAlias(true);

            imagePaint.setAlpha(127);
            anchorPaint.setAlpha(200);
            placeholderPaint.setColor(PPPFrame.defaultBorderColor);
            placeholderPaint.setAntiAlias(true);

            greenStrokePaint.setColor(getResources().getColor(R.color.theme_green));
            greenStrokePaint.setAntiAlias(true);
            greenStrokePaint.setStyle(Paint.Style.STROKE);
            greenStrokePaint.setStrokeWidth(2);

            orangeStrokePaint.setColor(getResources().getColor(R.color.theme_orange));
            orangeStrokePaint.setAntiAlias(true);
            orangeStrokePaint.setStyle(Paint.Style.STROKE);
            orangeStrokePaint.setStrokeWidth(2);

            updateLayout();
            // The first frame size is kept only once, on the first draw with a non-zero size.
            // Later rebuilds after a pan or zoom leave it alone, so getBitMap always crops against
            // the unzoomed layout.
            if (this.firstHeight == 0 || this.firstWidth == 0) {
                this.firstWidth = frameRect.width();
                this.firstHeight = frameRect.height();
            }
            // Watermark bitmaps are sized for the old frame rect, so they are freed and set to
            // null here. The draw code below then recreates them for the new size.
            if (premiumWatermarkBitmap != null && !premiumWatermarkBitmap.isRecycled())
                premiumWatermarkBitmap.recycle();
            if (textWatermarkBitmap != null && !textWatermarkBitmap.isRecycled())
                textWatermarkBitmap.recycle();
            textWatermarkBitmap = null;
            premiumWatermarkBitmap = null;
            watermarkBounds = null;


        }

        RectF targetRectF = new RectF(0, 0, frameWidth, frameHeight);

        targetRectF = mapRectToView(targetRectF);


        canvas.drawRect(targetRectF, frameInstance.getBackground().getPaint());

        // The finger position is in view pixels. It is mapped into frame coordinates before
        // hit-testing, so the orange outline follows the placeholder under the finger at any zoom
        // or pan.
        if (longPressActive) {
            PointF pOr = new PointF(longPressPoint.x, longPressPoint.y);
            pOr = viewToContent(pOr);
            phTouched = frameInstance.findPlaceholderAt(pOr);
        }

        // Draw placeholders under Actual canvas Rect
        for (PPPPlaceholderInstance placeholder : frameInstance.getPlaceholderList()) {
            // Selected and focused placeholders are skipped here and drawn after the loop so they
            // end up on top. If several are selected or focused, only the last one seen of each kind
            // is kept.
            if (placeholder.isSelected()) {
                phSelected = placeholder;
                continue;
            } else if (placeholder.isFocused()) {
                phLocked = placeholder;
                continue;
            }
            targetRectF = placeholder.getBounds();
            targetRectF = mapRectToView(targetRectF);
            if (targetRectF.width() <= 0
                    || targetRectF.height() <= 0)
                continue;

            if (!placeholder.isMediaReady()) {

                fillPaint.setColor(placeholder.getColor());
                fillPaint.setAntiAlias(true);
                fillPaint.setStyle(Paint.Style.FILL);

                canvas.drawRoundRect(targetRectF,
                        frameInstance.getCorners() * scale,
                        frameInstance.getCorners() * scale, placeholderPaint);
            } else {
                // Draw the placeholder's media
                drawPlaceholder(canvas, placeholder);
            }
            // Placeholders are matched by index, not by reference, so the highlight still applies
            // if findPlaceholderAt returns a different object for the same slot.
            if (phTouched != null && phTouched.getIndex() == placeholder.getIndex())
                canvas.drawRect(targetRectF, orangeStrokePaint);
        }

        // Selected placeholder comes later to be above the drawn previous ones
        if (phSelected != null) {
            targetRectF = mapRectToView(phSelected.getBounds());
            if (!phSelected.isMediaReady())
            {
                fillPaint.setColor(phSelected.getColor());
                fillPaint.setAntiAlias(true);
                canvas.drawRoundRect(targetRectF, frameInstance.getCorners() * scale,
                        frameInstance.getCorners() * scale, placeholderPaint);
                canvas.drawRect(targetRectF, greenStrokePaint);

            } else {
                // The selected media is first drawn whole, rotated and half transparent (alpha
                // 127), and then drawPlaceholder draws the clipped copy over it. The part of the
                // media outside the slot stays visible as a faded preview.
                if (phSelected.isAdjusting()) {
                    rc = phSelected.getMedia().getBitmapRect();
                    rcf = mapRectToView(phSelected.getMedia().getOffsetBounds());

                    // Rotate about the image rect center
                    canvas.save();
                    canvas.rotate(phSelected.getMedia().getRotation(), rcf.centerX(),
                        rcf.centerY());

                    imagePaint.setFilterBitmap(true);
                    canvas.drawBitmap(phSelected.getMedia().getBitmap(), rc, rcf, imagePaint);
                    canvas.restore();
                }
                drawPlaceholder(canvas, phSelected);
            }

            // Draw the anchors of the selected placeholder
            for (PPPAnchor anchor : phSelected.getAnchors()) {
                // A null paint draws the selected anchor fully opaque, while other anchors use
                // anchorPaint at alpha 200. This is what marks the active handle.
                Paint usePaint = (anchor.isSelected()) ? null : anchorPaint;
                PointF mapped = contentToView(anchor.getPosition());
                rcf = anchor.getBounds(mapped.x, mapped.y);
                canvas.drawBitmap(FrameInstanceUtils.getAnchorBitmap(getContext()), FrameInstanceUtils.getAnchorBitmapRect(getContext()), rcf, usePaint);
            }
        }

        // Draw the pulsing highlight image of the locked placeholder at the long-press point
        if (phLocked != null) {
            Matrix mtx = new Matrix();
            mtx.setScale(1, 1);
            RectF dst = new RectF();
            // The highlight is scaled by the current pulse step and centred on the finger. For
            // example, a 100x60 highlight at step 1.01 gives a 101x60.6 rect with its left edge at
            // x - 50.5.
            float w = phLocked.getMedia().getThumbnail().getWidth() * PULSE_SCALES[pulseIndex];
            float h = phLocked.getMedia().getThumbnail().getHeight() * PULSE_SCALES[pulseIndex];
            dst.left = longPressPoint.x - (w / 2);
            dst.top = longPressPoint.y - (h / 2);
            dst.right = dst.left + w;
            dst.bottom = dst.top + h;

            canvas.drawRoundRect(mapRectToView(phLocked.getBounds()), frameInstance.getCorners() * scale,
                    frameInstance.getCorners() * scale, placeholderPaint);

            canvas.drawBitmap(phLocked.getMedia().getThumbnail(), phLocked.getMedia().getRawRect(), dst,
                    anchorPaint);
        }

        // Premium status is read from preferences on every draw, so a purchase takes effect on the
        // next redraw without resetting the view.
        premium = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", false);

        // The text watermark is decoded and scaled only when it is missing. Pan, zoom and
        // refreshWatermark set it to null to force a rebuild at the current size.
        if (textWatermarkBitmap == null && !premium) {
            textWatermarkBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.picplaypost_text);
            int[] wh = bitmapManager.getLogoHeightAndWidth(frameInstance.getAspectRatio().getLabel(),
                    frameRect.height(), frameRect.width(), textWatermarkBitmap.getWidth() / textWatermarkBitmap.getHeight(), getContext());

            textWatermarkBitmap = Bitmap.createScaledBitmap(textWatermarkBitmap, wh[1], wh[0], false);
        }

        // Draw the watermark on top of everything
        if (textWatermarkBitmap != null) {
            PointF rp;
            PPPPlaceholderInstance wplaceholder = frameInstance.findWatermarkPlaceholder();
            // This assumes the frame always has a watermark placeholder; the result is
            // dereferenced without a null check.
            RectF rf = wplaceholder.getBounds();
            rf = mapRectToView(rf);

            watermark = wplaceholder.selectWatermark(true);
            targetRectF = new RectF(0, 0, frameWidth, frameHeight);
            targetRectF = mapRectToView(targetRectF);

            rp = WatermarkUtils.getWatermarkPosition(watermark, textWatermarkBitmap, rf,
                    frameRect, frameInstance);
            // watermarkBounds is in view coordinates. onSingleTapConfirmed tests raw touch points
            // against it to route taps to onPlaceholderEdit.
            watermarkBounds = WatermarkUtils.getWatermarkRect(watermark, textWatermarkBitmap, targetRectF);

            canvas.drawBitmap(textWatermarkBitmap, rp.x, rp.y, null);
        }

        // Premium watermark?
        if (premiumWatermarkBitmap == null && premium) {
            // Compute premiumWatermarkBitmap
            premiumWatermarkBitmap = frameInstance.renderWatermark(getContext(), scale, true);

        }
        if (premiumWatermarkBitmap != null) {
            PointF rp;
            PPPPlaceholderInstance wplaceholder = this.frameInstance.findWatermarkPlaceholder();
            RectF rf = wplaceholder.getBounds();
            rf = mapRectToView(rf);

            watermark = wplaceholder.selectWatermark(true);
            // Premium users see no watermark while its text still equals the default string, and
            // watermarkBounds then keeps whatever value it had before.
            if (!watermark.getText().equalsIgnoreCase(getContext().getText(R.string.watermark_default).toString())) {

                rp = WatermarkUtils.getWatermarkPosition(watermark, premiumWatermarkBitmap, rf,
                        frameRect, frameInstance);

                watermarkBounds = WatermarkUtils.getWatermarkRect(watermark, premiumWatermarkBitmap, rf);
                canvas.drawBitmap(premiumWatermarkBitmap, rp.x, rp.y, null);
            }
        }
    }

    /**
     * Draws a placeholder's media clipped to its bounds, with rounded corners if the frame has any.
     *
     * @param canvas
     * @param phSelected
     */
    private void drawPlaceholder(Canvas canvas, PPPPlaceholderInstance phSelected) {
        RectF targetRectF;
        targetRectF = phSelected.getBounds();
        targetRectF = mapRectToView(targetRectF);

        Rect rc;
        RectF rcf;

        rc = phSelected.getMedia().getBitmapRect();
        rcf = mapRectToView(phSelected.getMedia().getOffsetBounds());

        // Both sizes are rounded up so the offscreen bitmap covers fractional edges of the slot.
        int w = (int) Math.ceil(targetRectF.width());
        int h = (int) Math.ceil(targetRectF.height());


        // The slot is rendered offscreen so the rotated media is clipped to the slot's bounds.
        // Translating by the rect's top-left makes view coordinates land in the bitmap, with the
        // slot corner at (0,0).
        Bitmap frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(frameBitmap);
        c.translate(-targetRectF.left, -targetRectF.top);

        c.save();
        // The background fill goes down first so slot areas not covered by rotated or panned media
        // show the placeholder colour.
        c.drawPaint(placeholderPaint);

        // Rotate about the media rect center
        c.rotate(phSelected.getMedia().getRotation(), rcf.centerX(), rcf.centerY());

        // Draw the media
        c.drawBitmap(phSelected.getMedia().getBitmap(), rc, rcf, placeholderPaint);
        c.restore();

        Bitmap w1 = frameBitmap;
        // Corners are rounded only when the frame defines them, and they are scaled by the zoom so
        // the radius looks the same at any scale.
        if (frameInstance.getCorners() != 0) {
            w1 = BitmapUtils.getRoundedCornerBitmap(frameBitmap, frameInstance.getCorners() * scale);
        }


        canvas.drawBitmap(w1, targetRectF.left, targetRectF.top, null);
        if (phSelected.isSelected())
            canvas.drawRect(targetRectF, greenStrokePaint);
    }

    /**
     * Initializes the FrameView into interaction mode with an initialized {@link PPPFrameInstance
     * } struct
     */
    public void setFrameInstance(PPPFrameInstance frame) {
        // A null frame is stored but leaves the frame size and frameRect as they were. drawFrame
        // then returns early on the null instance.
        frameInstance = frame;
        // Determine the project bounds
        if (frameInstance != null) {
            frameWidth = frameInstance.getWidth();
            frameHeight = frameInstance.getHeight();
            this.frameRect = null;
        }
    }

    /**
     * Drops pan, zoom and the first frame size, so the next draw lays out the frame instance anew.
     */
    public void reset() {
        offset = new PointF(0, 0);
        savedPanOffset = null;
        firstWidth = 0;
        firstHeight = 0;
        frameRect = null;
        invalidate();
    }

    public void refreshWatermark() {
        Log.d(TAG, "Rfreshing watermark ... ");
        this.premiumWatermarkBitmap = null;
        this.textWatermarkBitmap = null;
        this.watermarkBounds = null;
        invalidate();
    }


    /**
     * Touch handling callback for {@link android.view.View}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are swallowed until the first draw has laid out frameRect, because the code
        // below needs it for coordinate mapping and clamping.
        if (frameRect == null)
            return true; // Internal variables not initialized yet
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                touchDownPoint = new PointF(event.getX(), event.getY());
                Log.d(TAG, "ActionDown: X=" + touchDownPoint.x + " Y=" + touchDownPoint.y);
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                touchDownPoint = new PointF(event.getX(), event.getY());
                Log.d(TAG, "ActionDown: X=" + touchDownPoint.x + " Y=" + touchDownPoint.y);
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                touchUpPoint = new PointF(event.getX(), event.getY());
                // Lifting a finger ends any anchor drag, so the next scroll moves media again
                // instead of resizing.
                if (frameInstance.getSelectedPlaceholder() != null)
                    frameInstance.getSelectedPlaceholder().setActiveAnchorIndex(-1);

                // A long press ends with a selection report: the index of the placeholder under
                // the finger, or -1 when the finger left all placeholders.
                if (longPressActive) {// A long press pulse effect was going on
                    PointF pup = new PointF(event.getX(), event.getY());
                    pup = viewToContent(pup);
                    PPPPlaceholderInstance phSelected = frameInstance.findPlaceholderAt(pup);
                    if (phSelected != null && frameEventsListener != null)
                        frameEventsListener.onPlaceholderSelected(phSelected.getIndex());
                    else if (frameEventsListener != null)
                        frameEventsListener.onPlaceholderSelected(-1);

                }
                if (touchDownPoint != null)
                    Log.d(TAG, "ActionUP: X=" + touchDownPoint.x + " Y=" + touchDownPoint.y);

                // Pan and zoom are clamped only when a finger lifts, so the user can drag past the
                // limits during the gesture and the frame snaps back afterwards.
                clampPan();

                // Clearing the saved offset lets the next zoom past 2x record a new restore point.
                savedPanOffset = null;
                longPressActive = false;
                invalidate();
            }
            break;
            case MotionEvent.ACTION_UP: {
                touchUpPoint = new PointF(event.getX(), event.getY());

                if (frameInstance.getSelectedPlaceholder() != null)
                    frameInstance.getSelectedPlaceholder().setActiveAnchorIndex(-1);

                if (longPressActive) {// A long press pulse effect was going on
                    PointF pup = new PointF(event.getX(), event.getY());
                    pup = viewToContent(pup);
                    PPPPlaceholderInstance phSelected = frameInstance.findPlaceholderAt(pup);

                    if (phSelected != null && frameEventsListener != null)
                        frameEventsListener.onPlaceholderSelected(phSelected.getIndex());
                    else if (frameEventsListener != null)
                        frameEventsListener.onPlaceholderSelected(-1);

                }
                if (touchDownPoint != null)
                    Log.d(TAG, "ActionUP: X=" + touchDownPoint.x + " Y=" + touchDownPoint.y);

                clampPan();

                savedPanOffset = null;
                longPressActive = false;
                invalidate();
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (touchDownPoint != null) {
                    Log.d(TAG, "ActionMOVE after longTap: X=" + touchDownPoint.x + " Y=" + touchDownPoint.y);
                    // While long-pressing, the highlight image follows the finger, and each move
                    // repaints it.
                    if (longPressActive) {
                        longPressPoint.x = event.getX();
                        longPressPoint.y = event.getY();
                        invalidate();
                    }
                }
            }
            break;
        }

        // The tap detector sees every event. A selected placeholder routes multi-touch to rotation
        // of its media; otherwise pinches zoom the whole frame.
        gestureDetector.onTouchEvent(event);
        if (frameInstance.getSelectedPlaceholder() != null)
            rotateDetector.onTouchEvent(event);
        else
            scaleDetector.onTouchEvent(event); // All other events not over a placeholder are for zoom/pan

        return true; // Event was consumed
    }


    /**
     * Keeps scale between fitScale and 2. When clamping a zoom that went past 2, the pan saved at
     * the moment scale crossed 2 is restored, so the view does not jump to an offset computed at a
     * larger scale.
     */
    public void clampPan() {
        if (scale > 2.0f) {
            scale = 2;
            if (savedPanOffset != null) {
                offset.x = savedPanOffset.x;
                offset.y = savedPanOffset.y;
            }
        }
        if (scale < fitScale)
            scale = fitScale;

        RectF pRectf;
        pRectf = contentRectToView(new Rect(0, 0, frameWidth, frameHeight));

        // A frame shorter than the view is kept inside frameRect's vertical span. A taller one
        // must cover the view with no gap. For example, content 1200 high in a 1000 high view
        // allows offset.y from -200 to 0.
        if (pRectf.height() < getHeight()) {
            if (offset.y > frameRect.top)
                offset.y = frameRect.top;
            if (offset.y + pRectf.height() < frameRect.bottom)
                offset.y = frameRect.bottom - pRectf.height();
        } else {
            if (offset.y > 0)
                offset.y = 0;
            if (offset.y + pRectf.height() < getHeight())
                offset.y = getHeight() - pRectf.height();
        }

        // The same rule is applied horizontally: stay inside frameRect when narrower than the
        // view, cover the view when wider.
        if (pRectf.width() < getWidth()) {
            if (offset.x > frameRect.left) // Keep it centered
                offset.x = frameRect.left;
            if (offset.x + pRectf.width() < frameRect.right)
                offset.x = frameRect.right - pRectf.width(); // No gaps
        } else {
            if (offset.x > 0) // Keep it centered
                offset.x = 0;
            if (offset.x + pRectf.width() < getWidth())
                offset.x = getWidth() - pRectf.width(); // No gaps
        }
    }

    /**
     * Interface for handling placeholder events.
     */
    public interface FrameEventsListener {
        /**
         * Called when a long press ends over a placeholder, or with -1 otherwise.
         *
         * @param idx The index of the placeholder
         */
        void onPlaceholderSelected(int idx);

        /**
         * Tap on a placeholder.
         *
         * @param idx The index of the placeholder
         */
        void onPlaceholderTap(int idx);

        /**
         * Tap on the watermark.
         *
         * @param idx The index of the placeholder
         */
        void onPlaceholderEdit(int idx);

        /**
         * Double tap on a placeholder.
         *
         * @param idx The index of the placeholder
         */
        void onPlaceholderDoubleTap(int idx);

        /**
         * Holding the placeholder. Usually we highlight the media.
         *
         * @param idx The index of the placeholder
         * @return Return true if a highlight effect should be done
         * (pulse of selected placeholder).
         */
        boolean onPlaceholderLongPress(int idx);

        /**
         * Called at the start of the onDraw method.
         */
        void onBeforeDraw();
    }

    /**
     * Returns the coordinates of the last gesture's start and end inside the frame.
     *
     * @return The event down and up points adjusted for zoom and pan.
     */
    public ArrayList<PointF> getLastTouchedPoints() {
        ArrayList<PointF> frameCoordinates = new ArrayList<PointF>();
        // Both points are converted from view pixels to frame coordinates with the current pan and
        // zoom, so callers get positions inside the project.
        frameCoordinates.add(viewToContent(touchDownPoint));
        frameCoordinates.add(viewToContent(touchUpPoint));
        return frameCoordinates;
    }


    // If the user changed the screen size, we need to recalculate things
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is ignored so the existing frameRect stays; drawing with a zero size would
        // be skipped anyway.
        if (w == 0 || h == 0) {
            Log.d(TAG, "SIZE CHANGED: w=" + w + " h=" + h + " oldw="
                    + oldw + " oldh=" + oldh);
            Log.d(TAG, "One size is 0 !!!!. Discarding");
            return;
        }
        this.frameRect = null;
        invalidate();
    }

    /**
     * Every 200 ms the pulse steps through the four PULSE_SCALES, a full cycle every 800 ms. The
     * task cancels itself on the first tick after longPressActive turns false, but that tick still
     * advances the index and repaints once.
     */
    final void startPulse() {
        Timer timer = new Timer();
        pulseIndex = 0;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // cancel does not return, so the rest of this tick still runs.
                if (!longPressActive)
                    cancel();
                if (pulseIndex + 1 == PULSE_SCALES.length)
                    pulseIndex = 0; // Infinite animation
                else
                    pulseIndex++;
                // The task runs on a Timer thread, so it must use postInvalidate rather than
                // invalidate.
                postInvalidate();
            }
        }, 0, 200);
    }


    /**
     * Register listener for frame events.
     */
    public void setFrameEventsListener(FrameEventsListener frameEventsListener) {
        this.frameEventsListener = frameEventsListener;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        Log.d(TAG, "OnScale: " + detector.getScaleFactor());
        // Zoom is changed by adding to scale, not by multiplying it. With scale 1.0, a factor of
        // 1.1 gives 1.1 and a factor of 0.9 gives 0.9. The result is floored at 0.3 and clamped
        // again on finger up.
        scale -= (1 - detector.getScaleFactor());

        if (scale < .3f)
            scale = .3f;

        // The offset is recorded only once, when the zoom first passes 2x, so clampPan can return
        // to it.
        if (scale > 2 && savedPanOffset == null)
            savedPanOffset = new PointF(offset.x, offset.y);

        // The following stuff keeps the old point (in the frame) in the
        // focused position (no longer under the x,y)
        final float delta_x = focusX - detector.getFocusX();
        final float delta_y = focusY - detector.getFocusY();

        // The focus shift is multiplied by the scale so the frame point under the fingers follows
        // them while pinching.
        offset.x -= delta_x * scale;
        offset.y -= delta_y * scale;

        focusX = detector.getFocusX();
        focusY = detector.getFocusY();

        // The watermark is sized for the old scale, so it is dropped on every zoom step and
        // rebuilt on the next draw.
        if (premiumWatermarkBitmap != null && !premiumWatermarkBitmap.isRecycled())
            premiumWatermarkBitmap.recycle();
        if (textWatermarkBitmap != null && !textWatermarkBitmap.isRecycled())
            textWatermarkBitmap.recycle();
        textWatermarkBitmap = null;
        premiumWatermarkBitmap = null;
        watermarkBounds = null;

        invalidate();
        return true;
    }


    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
        return true;
    }


    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public int getvFirstWidth() {
        return firstWidth;
    }

    public void setvFirstWidth(int firstWidth) {
        this.firstWidth = firstWidth;
    }

    public int getvFirstHeight() {
        return firstHeight;
    }

    public void setvFirstHeight(int firstHeight) {
        this.firstHeight = firstHeight;
    }

    /**
     * Renders the whole view on white and crops a square whose side is the larger of the first
     * frame width and height, with the frame centred in it. For example, a 1080x1920 view with a
     * 1000x800 first frame gives del_x 40, del_y 560 and skip 100. The result is 1000x1000, with
     * 100 px white bands above and below. Returns null when the view has no size.
     */
    public Bitmap getBitMap() {
        Rect curViewBound = new Rect(getLeft(), getTop(), getRight(), getBottom());
        Log.d("getBitmapFromView", curViewBound.toString());
        int W = getRight() - getLeft();
        int H = getBottom() - getTop();

        int firstWidth = this.getvFirstWidth();
        int firstHeight = this.getvFirstHeight();

        int resultw = firstWidth;
        int resulth = firstHeight;

        int del_y = (H - firstHeight) / 2;
        int del_x = (W - firstWidth) / 2;

        boolean is_w_greater_h = false;

        int skip = 0;
        // The shorter side is padded to the longer one. skip is the margin that centres the frame
        // along the padded axis.
        if (resultw > resulth) {
            skip = (resultw - resulth) / 2;
            resulth = resultw;
            is_w_greater_h = true;
        }
        else {
            skip = (resulth - resultw) / 2;
            resultw = resulth;
        }


        Bitmap cropedBitmap = null;

        if (W >= 1 && H >= 1) {
            // create first bitmap which will be baseline of image
            Bitmap firstImage = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(firstImage);
            canvas.drawColor(Color.WHITE);
            draw(canvas);


            cropedBitmap = Bitmap.createBitmap(resultw, resulth, Bitmap.Config.ARGB_8888);

            Canvas canvas1 = new Canvas(cropedBitmap);
            Paint paint = new Paint();
            //draw the bitmap with the x, y offsets
            canvas1.drawColor(Color.WHITE);
            if(is_w_greater_h)
                canvas1.drawBitmap(firstImage, -del_x, skip - del_y, paint);
            else
                canvas1.drawBitmap(firstImage, skip - del_x, -del_y, paint);

        }

        return cropedBitmap;

    }


    class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        final FrameEditView owner;

        GestureListener(FrameEditView owner) {
            super();
            this.owner = owner;
        }

        @Override
        public boolean onDown(MotionEvent event)
        {
            boolean returnValue = false;
            // An anchor hit sets touchOnAnchor, and the tap, double-tap and long-press
            // handlers then ignore the gesture, so dragging a handle does not also select a slot.
            // Any other touch down, with or without a selection, clears it.
            if (owner.frameInstance.getSelectedPlaceholder() != null) {
                int anchor = owner.frameInstance.getSelectedPlaceholder().findAnchorIndex(owner.viewToContent(new PointF(event.getX(), event.getY())));
                if (anchor > -1) {
                    owner.frameInstance.getSelectedPlaceholder().setActiveAnchorIndex(anchor);
                    owner.touchOnAnchor = true;
                    owner.invalidate();
                } else
                    owner.touchOnAnchor = false;
                returnValue = super.onDown(event);
            } else
                owner.touchOnAnchor = false;
            return returnValue;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            if (!owner.touchOnAnchor) {
                int idx = owner.frameInstance.indexAt(owner.viewToContent(new PointF(event.getX(), event.getY())));
                // The watermark is tested before the placeholder, so a tap on the watermark edits
                // it even when it lies over a slot. The listener then receives the index of the
                // slot under the tap.
                if (owner.watermarkBounds != null && owner.watermarkBounds.contains(event.getX(), event.getY())) {
                    if (owner.frameEventsListener != null)
                        owner.frameEventsListener.onPlaceholderEdit(idx);
                } else {
                    Log.d(TAG, "PlaceholderIDX TAP " + idx);
                    if (owner.frameEventsListener != null)
                        owner.frameEventsListener.onPlaceholderTap(idx);
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (!owner.touchOnAnchor) {
                int idx = owner.frameInstance.indexAt(owner.viewToContent(new PointF(event.getX(), event.getY())));
                Log.d(TAG, "PlaceholderIDX DOUBLE TAP " + idx);
                if (owner.frameEventsListener != null)
                    owner.frameEventsListener.onPlaceholderDoubleTap(idx);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Either we are scrolling the entire frame or a placeholder's media within it
            Log.d(TAG, "onScroll distance X= " + distanceX + " Y=" + distanceY);
            PointF distances;
            // With nothing selected, scrolling pans the whole frame. The watermark is dropped
            // because its position depends on the pan.
            if (owner.frameInstance.getSelectedPlaceholder() == null) // Moving
            // frames
            {
                owner.offset.x -= distanceX;
                owner.offset.y -= distanceY;
                if(owner.premiumWatermarkBitmap != null && !owner.premiumWatermarkBitmap.isRecycled())
                    owner.premiumWatermarkBitmap.recycle();
                if(owner.textWatermarkBitmap != null && !owner.textWatermarkBitmap.isRecycled())
                    owner.textWatermarkBitmap.recycle();
                owner.textWatermarkBitmap = null;
                owner.premiumWatermarkBitmap = null;
                owner.watermarkBounds = null;
                owner.invalidate();
            } else {
                // Scroll distances are in view pixels and are divided by the scale into frame
                // units. For example, 20 px at scale 2 moves the media or anchor 10 units.
                distances = new PointF(distanceX / owner.scale, distanceY / owner.scale);
                PointF pOr = new PointF(e1.getX(), e1.getY());
                pOr = owner.viewToContent(pOr);
                // See if an anchor is being dragged?
                if (owner.frameInstance.getSelectedPlaceholder() != null && owner.frameInstance.getSelectedPlaceholder().getActiveAnchor() != null) {
                    if (owner.frameInstance.getSelectedPlaceholder().dragTo(distances))
                        owner.invalidate();
                } else { // Else we just move the media within the placeholder
                    // Media moves only when the scroll started over a selected placeholder. The hit
                    // test uses the start point e1, not the current finger position.
                    PPPPlaceholderInstance phSelected = owner.frameInstance.findPlaceholderAt(pOr);
                    if (phSelected != null && phSelected.isSelected()) {
                        if (phSelected.moveMediaBy(distances)) { // Using this condition we make sure we don't unuseful redraw
                            phSelected.setAdjusting(true);
                            owner.invalidate();
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            if (!owner.touchOnAnchor){
                Log.d(TAG, "onLongPress e1: X=" + e.getX() + "  Y=" + e.getY());
                PointF pOr = new PointF(e.getX(), e.getY());
                pOr = owner.viewToContent(pOr);
                PPPPlaceholderInstance phSelected = owner.frameInstance.findPlaceholderAt(pOr);

                // A long press highlights only a slot whose media is ready and already has a
                // bitmap.
                if (phSelected!= null && phSelected.isMediaReady()) {
                    //See if we have a bitmap associated already, otherwise we can not highlight the editButton
                    if (phSelected.hasBitmap()) {
                        owner.longPressPoint.x = e.getX();
                        owner.longPressPoint.y = e.getY();
                        owner.vibrator.vibrate(100);

                        if (phSelected.isMediaReady()) {

                            owner.longPressActive = true;
                            if (owner.frameEventsListener != null)
                                owner.longPressActive = owner.frameEventsListener.onPlaceholderLongPress(phSelected.getIndex());// May return false and then no highlight is applied
                            owner.startPulse();
                        }
                    }

                }
            }
        }
    }

}
