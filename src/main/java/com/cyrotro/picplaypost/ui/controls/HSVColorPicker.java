/*
 * Composite color picker that lays out a hue and saturation wheel, a brightness slider, and white
 * and black shortcut buttons, and wires them so a choice flows outward through listeners. A wheel
 * touch sends a full-brightness color to the slider, which keeps its own brightness, rebuilds its
 * gradient and reports the combined color. The picker's slider listener then stores that color in
 * selectedColor, paints the preview and forwards it to the outer listener. The shortcut buttons
 * report straight to the outer listener. setSelectedColor pushes a color into every part and,
 * through the slider, also reaches the outer listener.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class HSVColorPicker extends RelativeLayout {

    private HSVColorWheel colorWheel;
    HSVValueSlider valueSlider;
    OnColorSelectedListener listener;
    private View whiteView;
    private View blackView;
    View previewView;
    int selectedColor = Color.WHITE;

    public HSVColorPicker(Context context) {
        super(context);
        initViews(context);
    }

    public HSVColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HSVColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void initViews(Context context) {
        // create views
        colorWheel = new HSVColorWheel(context);
        valueSlider = new HSVValueSlider(context);

        // All sizes are dp values turned into pixels with the display density and truncated; e.g.
        // 16 dp at density 2.5 is 40 px.
        int margin = (int)(16f * context.getResources().getDisplayMetrics().density);
        int border = (int)(1f * context.getResources().getDisplayMetrics().density);

        int pickerSize = (int)(176f * context.getResources().getDisplayMetrics().density);
        int buttonSize = (int)(32 * context.getResources().getDisplayMetrics().density);

        // create layout params for color wheel
        LayoutParams colorWheelParams = new LayoutParams(pickerSize, pickerSize);
        colorWheelParams.rightMargin = (int)(16 * context.getResources().getDisplayMetrics().density);

        // add color wheel listener
        colorWheel.setListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(Integer color) {
                valueSlider.setColor(color.intValue(), true);
            }
        });

        // set initial color
        colorWheel.setSelectedColor(selectedColor);

        // add color wheel to viewgroup
        colorWheel.setId(1);
        addView(colorWheel, colorWheelParams);

        //create background for slider
        FrameLayout sliderParent = new FrameLayout(context);
        sliderParent.setBackgroundColor(Color.WHITE);
        // Padding a white parent by one border on each side gives the slider a white outline,
        // which is why its width adds two borders to the button size.
        sliderParent.setPadding(border, border, border, border);
        sliderParent.setId(2);


        // create layout params for slider
        LayoutParams sliderParams = new LayoutParams((buttonSize + (border * 2)), pickerSize);
        sliderParams.rightMargin = (int)(16 * context.getResources().getDisplayMetrics().density);
        sliderParams.addRule(RelativeLayout.RIGHT_OF, 1);

        //add slider parent to viewgroup
        addView(sliderParent, sliderParams);

        // set initial color
        valueSlider.setColor(selectedColor, false);
        // add color lightness slider listener
        valueSlider.setListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(Integer color) {
                // Every slider change, including those passed on from the wheel and from
                // setSelectedColor, updates selectedColor and the preview before it reaches the
                // outer listener.
                selectedColor = color;
                previewView.setBackgroundColor(color);
                if(listener != null)
                    listener.onColorSelected(selectedColor);
            }
        });

        //add slider to parent
        sliderParent.addView(valueSlider);

        //create preview parent
        FrameLayout previewParent = new FrameLayout(context);
        previewParent.setBackgroundColor(Color.WHITE);
        LayoutParams previewParams = new LayoutParams((buttonSize + (border * 2)), pickerSize);
        previewParent.setPadding(border, border, border, border);
        previewParams.addRule(RelativeLayout.RIGHT_OF, 2);

        //create color preview
        previewView = new View(context);
        previewView.setBackgroundColor(selectedColor);
        previewParent.addView(previewView);
        // Added before the white and black buttons, which are drawn over its top
        addView(previewParent, previewParams);

        //create layout params for white button
        LayoutParams whiteParams = new LayoutParams(buttonSize, buttonSize);
        // The white button sits to the right of the slider parent and is aligned with its top; the
        // black button is then placed below it through id 3.
        whiteParams.addRule(RelativeLayout.RIGHT_OF, 2);
        whiteParams.addRule(RelativeLayout.ALIGN_TOP, 2);

        //create white and black color buttons
        whiteView = new View(context);
        whiteView.setId(3);
        whiteView.setBackgroundColor(Color.WHITE);
        whiteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shortcut colors go only to the outer listener; selectedColor, the preview, the
                // wheel and the slider keep their previous state.
                if(listener != null)
                    listener.onColorSelected(Color.WHITE);
            }
        });

        //add white button to viewgroup
        addView(whiteView, whiteParams);

        //create layout params for black button
        LayoutParams blackParams = new LayoutParams(buttonSize, buttonSize);
        blackParams.addRule(RelativeLayout.BELOW, 3);
        blackParams.addRule(RelativeLayout.ALIGN_LEFT, 3);
        blackParams.topMargin = (int)(16f * context.getResources().getDisplayMetrics().density);

        blackView = new View(context);
        blackView.setId(4);
        blackView.setBackgroundColor(Color.BLACK);
        blackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onColorSelected(Color.BLACK);
            }
        });
        addView(blackView, blackParams);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        // Because fromUserInteraction is false, the slider takes this color's brightness, and its
        // listener passes the color on to the preview and the outer listener before the wheel is
        // updated.
        valueSlider.setColor(selectedColor, false);
        colorWheel.setSelectedColor(selectedColor);
        previewView.setBackgroundColor(selectedColor);
    }

    /**
     * Receives a packed ARGB color as a boxed Integer; the picker uses it both for its internal
     * wiring and for its outer listener.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(Integer color);
    }


    /**
     * Vertical brightness strip for the current hue and saturation. hsv holds the color and hsv[2]
     * is the chosen value. The bitmap shows a gradient from dark at the top to full brightness at
     * the bottom, with an inverted band marking the choice.
     */
    static class HSVValueSlider extends View {
        private OnColorSelectedListener listener;
        float[] hsv = {0f, 0f, 1f};
        private Bitmap bitmap;
        private boolean sized;
        private Rect lineRect;
        private Rect fullRect;
        private int[] pixels;

        public HSVValueSlider(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public HSVValueSlider(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public HSVValueSlider(Context context) {
            super(context);
        }

        public void setListener(OnColorSelectedListener listener) {
            this.listener = listener;
        }

        /**
         * colorToHSV overwrites all three components, so the old value is saved first and restored
         * for wheel input; either way, the listener gets the resulting color and the gradient is
         * redrawn.
         */
        public void setColor(int color, boolean fromUserInteraction) {
            float oldValue = hsv[2];
            Color.colorToHSV(color, hsv);
            if (fromUserInteraction) hsv[2] = oldValue;
            if (listener != null) listener.onColorSelected(Color.HSVToColor(hsv));
            buildGradient();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // the bitmap is only set up once, on the first non-empty size
            if (!sized && h > 0) setupSize(w, h);
        }

        /**
         * Called once from onSizeChanged, when getWidth and getHeight already equal w and h;
         * buildGradient relies on that when it indexes pixels.
         */
        protected void setupSize(int w, int h) {
            sized = true;
            lineRect = new Rect(0, 0, w, 1);
            fullRect = new Rect(0, 0, w, h);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            pixels = new int[w * h];
            buildGradient();
        }

        private void buildGradient() {
            // Does nothing before the first sizing, so earlier setColor calls only update hsv.
            if (bitmap != null) {
                int h = getHeight(), w = getWidth(), x;
                float[] samplehsv = {hsv[0], hsv[1], 1f};
                // dy is one row's share of the range, so row y gets the value (y + 1) / h.
                float trans = 0f, dy = 1f / h;

                // Rows within 12 px either side of markerHeight form the marker band; e.g. h 200
                // and value 0.5 mark rows 88 to 112.
                int markerHeight = (int) (hsv[2] * h);

                for (int y = 0; y < h; y++) {
                    // step the value before sampling, so the last row reaches 1
                    trans += dy;
                    if (y >= markerHeight - 12 && y <= markerHeight + 12){
                        // Opaque grey that inverts the gradient for contrast. Multiplying the
                        // level by 0x010101 copies one byte into red, green and blue, and
                        // subtracting 0x1000000 sets the alpha byte to 0xFF through wrap-around.
                        // At trans 0.5 the level is 255 - 127 = 128, which gives 0xFF808080.
                        pixels[y * w] = (0xFF - (int)(0xFF*(trans))) * (0x010101) - 0x1000000;
                    }
                    else{
                        samplehsv[2] = trans;
                        pixels[y * w] = Color.HSVToColor(samplehsv);
                    }
                    // Every row is a single color, so the first pixel is copied across the width.
                    for (x = 1; x < w; x++) pixels[(y * w) + x] = pixels[y * w];
                }
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
                invalidate();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Clamps the touch into the bitmap's rows and turns the row into the value y /
                    // height, so the bottom row gives (h - 1) / h rather than 1.
                    int y = Math.max(0, Math.min(bitmap.getHeight() - 1, (int) ev.getY()));
                    float value = ((float) y) / ((float) bitmap.getHeight());
                    // Skips the listener and the redraw when the value is unchanged, such as
                    // during a move within one row.
                    if (hsv[2] != value) {
                        hsv[2] = value;
                        if (listener != null) listener.onColorSelected(Color.HSVToColor(hsv));
                        buildGradient();
                        invalidate();
                    }
                    return true;
            }

            return super.onTouchEvent(ev);
        }
    }

    /**
     * Hue and saturation disc drawn from a precomputed bitmap, with a cross marker at the current
     * hsv; a touch sets the hue from the angle and the saturation from the distance to the center.
     */
    static class HSVColorWheel extends View {
        private final Context context;

        private OnColorSelectedListener listener;
        float[] hsv = {0f, 0f, 1f};

        private Bitmap bitmap;
        private boolean sized;
        private float radius;
        private float outerRadius;
        private float innerRadius;
        private float gridRadius;
        private float ringWidth;
        private int cellSize;
        private int cellsWide;
        private int cellsHigh;
        private int[] pixels;
        private int[] cellColors;
        private Rect wheelRect;
        private Paint markerPaint = new Paint();
        private Point markerPoint = new Point();
        private int markerSize;
        private int inset;

        public HSVColorWheel(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.context = context;
            initSizes();
        }

        public HSVColorWheel(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            initSizes();
        }

        public HSVColorWheel(Context context) {
            super(context);
            this.context = context;
            initSizes();
        }

        /**
         * cellSize is 1 dp in pixels, at least 1, and sets the grid on which the disc is sampled;
         * inset is half a marker and leaves that much space around the bitmap.
         */
        private void initSizes() {
            float density = context.getResources().getDisplayMetrics().density;
            cellSize = Math.max(1, (int)(1f * density));
            markerSize = (int)(10f * density);

            markerPaint.setStrokeWidth((int)(2f * density));
            inset = markerSize / 2;
        }

        public void setListener(OnColorSelectedListener listener) {
            this.listener = listener;
        }

        public void setSelectedColor(int color) {
            Color.colorToHSV(color, hsv);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, wheelRect, null);
                float angle = hsv[0] / 180.0f * (float) Math.PI;
                // buildWheelPixels sets hue to 180 plus the atan2 angle, so cos and sin of the hue
                // point the opposite way; negating them again puts the marker back in the
                // direction that produced the hue, saturation times outerRadius from the center.
                markerPoint.x = wheelRect.left + (int) (radius + -FloatMath.cos(angle) * hsv[1] * outerRadius);
                markerPoint.y = wheelRect.top + (int) (radius + -FloatMath.sin(angle) * hsv[1] * outerRadius);
                canvas.drawLine(markerPoint.x - markerSize, markerPoint.y, markerPoint.x + markerSize, markerPoint.y, markerPaint);
                canvas.drawLine(markerPoint.x, markerPoint.y - markerSize, markerPoint.x, markerPoint.y + markerSize, markerPaint);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            super.onSizeChanged(w, h, oldW, oldH);
            // the wheel is only set up once, on the first non-empty size
            if (!sized && h > 0) setupSize(w, h);
        }

        /**
         * Runs once. The bitmap covers the view minus the inset on each side, radius is half its
         * shorter side, and the disc is sampled on a grid of cells whose outer 3% ring fades out.
         */
        private void setupSize(int w, int h) {
            sized = true;

            wheelRect = new Rect(inset, inset, w - inset, h - inset);
            bitmap = Bitmap.createBitmap(w - (inset * 2), h - (inset * 2), Bitmap.Config.ARGB_8888);
            radius = Math.min(wheelRect.width(), wheelRect.height()) / 2;
            outerRadius = radius * 0.97f;
            cellsWide = wheelRect.width() / cellSize;
            cellsHigh = wheelRect.height() / cellSize;
            // These radii are in cells; innerRadius is 97% of gridRadius, and ringWidth is the
            // band between them that is used for the fade.
            gridRadius = Math.min(cellsWide, cellsHigh) / 2;
            innerRadius = gridRadius * 0.97f;
            ringWidth = gridRadius - innerRadius;
            cellColors = new int[cellsWide * cellsHigh];

            //create color pixels for grid radians around ring
            pixels = new int[wheelRect.width() * wheelRect.height()];
            buildWheelPixels();
        }

        private void buildWheelPixels() {
            int w = wheelRect.width();
            int h = wheelRect.height();
            double dist;
            float angle;

            float[] samplehsv = {0f, 0f, 1f};

            //create pixels for ring cells
            int rdx = (int) -gridRadius, rdy = (int) -gridRadius;
            for (int rc = 0; rc < cellColors.length; rc++) {
                if (rc % cellsWide == 0) {
                    rdx = (int) -gridRadius;
                    rdy++;
                } else {
                    rdx++;
                }
                dist = Math.sqrt(rdx * rdx + rdy * rdy);
                if (dist <= gridRadius) {
                    // atan2 gives -180 to 180 degrees, so the hue spans 0 to 360.
                    angle = 180f + (float)((Math.atan2(rdy, rdx) / Math.PI) * 180f);
                    samplehsv[0] = angle;
                    // Saturation reaches 1 at innerRadius and goes past it inside the fading ring.
                    samplehsv[1] = (float) (dist / innerRadius);
                    int alpha = 0xFF;
                    if(dist > innerRadius){
                        // Alpha falls linearly across the ring; e.g. gridRadius 100, innerRadius
                        // 97, ringWidth 3 and dist 98.5 give 255 - 127 = 128.
                        alpha -= (int)(0xFF * (((dist - innerRadius) / ringWidth)));
                    }
                    cellColors[rc] = Color.HSVToColor(alpha, samplehsv);

                } else {
                    cellColors[rc] = Color.TRANSPARENT;
                }
            }

            //look up ring colors for each pixel
            for (int x = 0; x < w; x++) {
                int cX = x / cellSize;
                // Pixels past the last whole cell reuse that cell's color.
                if(cX >= cellsWide) cX = cellsWide -1;
                for (int y = 0; y < h; y++) {
                    int cY = y / cellSize;
                    if(cY >= cellsHigh) cY = cellsHigh -1;

                    //assign ring color to wheel pixels
                    pixels[(x * h) + y] = cellColors[cY + (cX * cellsHigh)];
                }
            }

            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Forces a square of the smaller offered size and sets up the wheel on the first
            // positive size, so the later onSizeChanged finds sized true and does nothing.
            int dim = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            if (dim > 0 && !sized) setupSize(dim, dim);
            setMeasuredDimension(dim, dim);
        }

        /**
         * Writes hue and saturation into the given array and sets its value to 1, so the color
         * returned is at full brightness; x and y are measured against radius, and any distance of
         * outerRadius or more gives saturation 1.
         */
        public int colorAt(int x, int y, float[]hsv){
            double dist;
            int dx = (int) (x - radius), dy = (int) (y - radius);

            dist = Math.sqrt(dx * dx + dy * dy);
            hsv[0] = 180f + (float)((Math.atan2(dy, dx) / Math.PI) * 180f);
            float distRatio = (float) (dist / outerRadius);

            hsv[1] = Math.max(0f, Math.min(1f, distRatio));
            hsv[2] = 1f;
            return Color.HSVToColor(hsv);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Passes the wheel's own hsv, so the marker drawn after invalidate follows the
                    // touch.
                    if (listener != null) listener.onColorSelected(colorAt((int) ev.getX(), (int) ev.getY(), hsv));
                    invalidate();
                    return true;
            }
            return super.onTouchEvent(ev);
        }

    }
}
