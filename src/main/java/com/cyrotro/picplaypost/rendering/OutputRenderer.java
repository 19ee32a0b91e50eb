/*
 * Draws one frame of the collage with GLES 2: the clear colour, each placeholder's media as a quad
 * (video from its decoder's external-OES texture, photo from a 2D texture of its bitmap) sized by
 * media size x scale, centred, rotated and flipped as in the editor and clipped to the slot, then
 * the overlay mask (frame background with the slots cut out) and the watermark. Coordinates are
 * those of the frame input (width x height), stretched over the viewport. When encoding,
 * VideoRenderer calls setup and drawFrame with the encoder's surface current. As the renderer of a
 * preview GLSurfaceView it starts videoRenderer's preview itself once the GL context and the
 * renderer exist, then advances its clock and draws on every frame.
 */
package com.cyrotro.picplaypost.rendering;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the GL names that setup creates and every drawFrame reuses, so both must run with the same
 * GL context (or one sharing with it) current.
 */
public class OutputRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "OutputRenderer";
    /**
     * Positions arrive from drawQuad already in clip space, so only texture coordinates are
     * transformed: by the SurfaceTexture matrix for video and by the identity for bitmaps.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    private static final String BITMAP_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /**
     * Decoder output reaches GL through a SurfaceTexture, which can only be sampled as
     * samplerExternalOES and not as sampler2D.
     */
    private static final String VIDEO_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /**
     * Identity texture matrix for the bitmap, overlay and watermark quads, filled once by the
     * static block below.
     */
    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    /**
     * When true, onDrawFrame starts videoRenderer's preview on the first frame that has both a
     * renderer and an input.
     */
    public boolean previewMode = false;
    public VideoRenderer videoRenderer;
    GLFrameInputInfo frameInput;
    /**
     * Frame size captured at the start of each drawFrame. drawQuad divides by it, so drawQuad can
     * run only after drawFrame has set it.
     */
    private float drawWidth, drawHeight;

    private int bitmapProgram;
    private int videoProgram;
    /**
     * One texture per placeholder index. Entries stay 0 where a placeholder has no source bitmap,
     * and drawFrame draws those slots from their OutputSurface instead.
     */
    private int[] placeholderTextures;
    private int overlayTexture;
    private int watermarkTexture;
    /**
     * Viewport size: the output size for encoding, replaced by the view's size in onSurfaceChanged
     * for preview.
     */
    private int viewWidth;
    private int viewHeight;
    private boolean previewStarted = false;
    /**
     * Direct buffers for 4 vertices of 2 floats each, refilled by every drawQuad call before its
     * draw.
     */
    private final FloatBuffer positions = floatBuffer(8);
    private final FloatBuffer texCoords = floatBuffer(8);

    public OutputRenderer(GLFrameInputInfo frameInput) {
        this.frameInput = frameInput;
        viewWidth = frameInput.getOutput().getWidth();
        viewHeight = frameInput.getOutput().getHeight();
    }

    /** Builds the programs and the bitmap textures in the current GL context. */
    public void setup() {
        bitmapProgram = createProgram(VERTEX_SHADER, BITMAP_SHADER);
        videoProgram = createProgram(VERTEX_SHADER, VIDEO_SHADER);
        // Indexed by the same i as getPlaceholders(), so index i must describe the same slot in
        // both.
        placeholderTextures = new int[frameInput.getPlaceholderCount()];
        for (int i = 0; i < placeholderTextures.length; i++) {
            GLPlaceholderInfo placeholder = frameInput.getPlaceholders().get(i);
            if (placeholder != null && placeholder.getSourceBitmap() != null) {
                placeholderTextures[i] = createTexture(placeholder.getSourceBitmap());
            }
        }
        overlayTexture = createTexture(frameInput.getOverlayBitmap());
        watermarkTexture = createTexture(frameInput.getOutput().getBitmap());
    }

    public void drawFrame() {
        GLFrameInputInfo input = frameInput;
        if (input == null) return;
        // The renderer may let go of its input meanwhile (VideoRenderer.release): quads use this size.
        drawWidth = input.width;
        drawHeight = input.height;
        // Color ints hold channels from 0 to 255, and each is scaled to GL's 0..1 range:
        // 0xFF336699 gives (0.2, 0.4, 0.6, 1.0).
        int clear = input.getClearColor();
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(Color.red(clear) / 255f, Color.green(clear) / 255f,
                Color.blue(clear) / 255f, Color.alpha(clear) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        float[] texMatrix = new float[16];
        // The scissor clips each media quad, which may be larger than its slot or rotated out of
        // it, to that slot's bounds.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        for (int i = 0; i < input.getPlaceholderCount(); i++) {
            GLPlaceholderInfo placeholder = input.getPlaceholders().get(i);
            if (placeholder == null || placeholder.getBounds() == null) continue;
            RectF bounds = placeholder.getBounds();
            // Maps frame units to viewport pixels: a frame 1080 wide shown in a 540-pixel view
            // gives sx = 0.5.
            float sx = viewWidth / (float) input.width;
            float sy = viewHeight / (float) input.height;
            // glScissor counts y from the bottom while bounds count from the top. Bounds 100..300
            // in a 1000-high frame at sy = 1 give y = 700 and height 200.
            GLES20.glScissor(Math.round(bounds.left * sx), Math.round(viewHeight - bounds.bottom * sy),
                    Math.round(bounds.width() * sx), Math.round(bounds.height() * sy));
            float width = placeholder.getMediaWidth() * placeholder.getScaleX();
            float height = placeholder.getMediaHeight() * placeholder.getScaleX();
            // Video slot: it is skipped while textureUpdated is false, so it shows the clear
            // colour until its decoder has latched a frame.
            if (placeholder.isPathOnly()) {
                OutputSurface surface = placeholder.getOutputSurface();
                if (surface == null || !surface.textureUpdated) continue;
                surface.surfaceTexture.getTransformMatrix(texMatrix);
                drawQuad(videoProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surface.getTextureId(), texMatrix, true,
                        placeholder.getCenter().x, placeholder.getCenter().y, width, height,
                        placeholder.getAngle(), placeholder.getMirrored(), placeholder.getFlippedVertically());
            } else if (placeholderTextures != null && i < placeholderTextures.length) {
                // The guard above keeps this index inside the array built by setup, and skips the
                // draw when setup has not run yet.
                drawQuad(bitmapProgram, GLES20.GL_TEXTURE_2D, placeholderTextures[i], IDENTITY, false,
                        placeholder.getCenter().x, placeholder.getCenter().y, width, height,
                        placeholder.getAngle(), placeholder.getMirrored(), placeholder.getFlippedVertically());
            }
        }
        // Scissor is off from here, so the overlay and watermark can cover the whole viewport.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE / ONE_MINUS_SRC_ALPHA takes texel colours as already multiplied by alpha. An
        // all-zero texel in the overlay's cut-outs therefore leaves the media beneath it
        // unchanged.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Centred on the frame's middle at full frame size, so the overlay fills the viewport
        // exactly.
        drawQuad(bitmapProgram, GLES20.GL_TEXTURE_2D, overlayTexture, IDENTITY, false,
                input.width / 2f, input.height / 2f, input.width, input.height, 0, false, false);
        // The position is the watermark's top-left corner, so half its size is added to get the
        // centre that drawQuad takes. Position (20, 30) with a 200x50 logo gives centre (120, 55).
        if (input.getOutput().getPosition() != null) {
            float w = input.getOutput().getBitmapWidth();
            float h = input.getOutput().getBitmapHeight();
            drawQuad(bitmapProgram, GLES20.GL_TEXTURE_2D, watermarkTexture, IDENTITY, false,
                    input.getOutput().getPosition().x + w / 2, input.getOutput().getPosition().y + h / 2,
                    w, h, 0, false, false);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * A quad of width x height centred on (cx, cy) in frame coordinates, turned clockwise by
     * angle degrees; video textures have their origin at the bottom, bitmaps at the top.
     */
    private void drawQuad(int program, int target, int texture, float[] texMatrix, boolean video,
                          float cx, float cy, float width, float height, float angle,
                          boolean flipX, boolean flipY) {
        // Frame y grows downward, so a positive angle turns the quad clockwise on screen.
        double radians = Math.toRadians(angle);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        // Corners in strip order: top-left, bottom-left, top-right, bottom-right.
        float[] xs = {-width / 2, -width / 2, width / 2, width / 2};
        float[] ys = {-height / 2, height / 2, -height / 2, height / 2};
        float[] tex = new float[8];
        positions.clear();
        for (int c = 0; c < 4; c++) {
            // Rotates each corner offset about the centre, then moves it there. At 90 degrees the
            // corner (-w/2, -h/2) lands at (cx + h/2, cy - w/2).
            float x = cx + xs[c] * cos - ys[c] * sin;
            float y = cy + xs[c] * sin + ys[c] * cos;
            // Maps frame coordinates to clip space and turns y over, so frame y = 0 becomes +1.
            // For example, x = drawWidth / 4 becomes -0.5.
            positions.put(2 * x / drawWidth - 1).put(1 - 2 * y / drawHeight);
            boolean right = c >= 2;
            boolean bottom = c % 2 == 1;
            // The != acts as XOR: a flip swaps 0 and 1 along that axis.
            tex[2 * c] = (right != flipX) ? 1 : 0;
            // Video XORs the result once more, because bitmap t = 0 is the top row while the video
            // origin is at the bottom. An unflipped top corner therefore gets t = 1 for video and
            // t = 0 for a bitmap.
            tex[2 * c + 1] = (bottom != flipY) != video ? 1 : 0;
        }
        // Rewinds so that glVertexAttribPointer reads from the first float.
        positions.position(0);
        texCoords.clear();
        texCoords.put(tex).position(0);

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        // Locations are looked up on every draw. The names are the same in both programs because
        // they share one vertex shader.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        // In the corner order built above, the four strip vertices form two triangles covering the
        // quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Runs on the GL thread with a new context, so programs and textures are rebuilt here;
        // names from an earlier context do not carry over.
        if (frameInput != null) setup();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // Only the viewport follows the view. Quads stay in frame coordinates and are stretched to
        // fit.
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (previewMode && !previewStarted && videoRenderer != null && frameInput != null) {
            // Set before the start, so startPreview is called at most once.
            previewStarted = true;
            // Preparing the decoders makes their own contexts current; this thread's is restored.
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGLContext context = EGL14.eglGetCurrentContext();
            videoRenderer.startPreview(frameInput, context, this);
            // Restores the view's surfaces and context, so drawFrame below renders into the view.
            EGL14.eglMakeCurrent(display, draw, read, context);
        }
        if (previewStarted && videoRenderer != null) {
            // Called once per drawn frame, before drawFrame.
            videoRenderer.advanceClock();
        }
        drawFrame();
    }

    private static int createTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // LINEAR is used for minification too because no mipmaps are made. With clamp-to-edge,
        // GLES 2 also accepts textures whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // A null or recycled bitmap still gets a texture name, just with no image uploaded.
        if (bitmap != null && !bitmap.isRecycled()) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        return textures[0];
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Shader did not compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * The size is counted in floats at 4 bytes each, in direct native-order memory as GL's client
     * arrays require.
     */
    private static FloatBuffer floatBuffer(int size) {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
