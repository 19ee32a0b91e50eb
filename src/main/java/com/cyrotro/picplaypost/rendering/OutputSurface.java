/*
 * Wraps a GL external-OES texture in a SurfaceTexture and a Surface, so that a producer such as a
 * MediaCodec decoder can render frames into it, and then latches each frame into the texture for
 * GL drawing. The sized constructor first builds its own EGL display, context (optionally shared)
 * and pbuffer surface and makes them current, because the texture must be created in a current
 * context. The no-argument constructor relies on a context already being current on the calling
 * thread. onFrameAvailable runs on another thread and hands off to awaitNewImage through
 * frameAvailable under frameLock. release tears down the EGL objects and the Surface.
 */
package com.cyrotro.picplaypost.rendering;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

/**
 * Holds state associated with a Surface used for MediaCodec decoder output.
 * <p>
 * The (width,height) constructor for this class will prepare EGL with a pbuffer
 * surface, create a SurfaceTexture, and then create a Surface for that SurfaceTexture.
 * The Surface can be passed to MediaCodec.configure() to receive decoder output.
 * When a frame arrives, we latch the texture with updateTexImage.
 */

public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener
{
    /**
     * Incremented once for each successful updateTexImage in awaitNewImage.
     */
    public int frameCount = 0;
    // Width of the pbuffer; 0 for a surface made without one.
    public int width;
    public float[] transformMatrix = new float[16];

    /**
     * Monitor shared by the frame callback thread and awaitNewImage; frameAvailable is only read
     * or written while it is held.
     */
    private Object frameLock = new Object();
    private boolean frameAvailable = false;
    /**
     * Set after each successful latch. Nothing in this class clears it, so it stays true until a
     * caller resets it.
     */
    public boolean textureUpdated = false;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface;
    private EGLContext eglContext;
    /**
     * Context passed to the sized constructor; when it is not null, the new context shares objects
     * such as textures with it.
     */
    private EGLContext sharedContext;
    public SurfaceTexture surfaceTexture;
    private Surface surface;
    public int textureId;

    /**
     * Creates no EGL objects, so the GL calls in setUpSurfaceTexture go to whatever context is
     * current on the calling thread.
     */
    public OutputSurface() {
        setUpSurfaceTexture();
    }

    /**
     * Creates an OutputSurface using the specified dimensions.
     */
    public OutputSurface(int width, int height, EGLContext sharedEGLContext) {
        // These values become the pbuffer's EGL_WIDTH and EGL_HEIGHT, so zero or negative sizes
        // are rejected before any EGL work.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        sharedContext = sharedEGLContext;
        this.width = width;

        // Order matters: the context must exist and be current before setUpSurfaceTexture issues
        // glGenTextures, otherwise the texture calls would not go to this context.
        initEgl(width, height);
        makeCurrent();
        setUpSurfaceTexture();
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Creates the GL resources we need.
     */
    private void setUpSurfaceTexture() {
        // The generated name is bound as GL_TEXTURE_EXTERNAL_OES, the target a SurfaceTexture
        // latches into; linear filtering and clamp-to-edge wrapping are set on that target.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        surfaceTexture = new SurfaceTexture(textureId);
        // The listener is attached before the Surface is created and handed out, so no frame can
        // be produced before onFrameAvailable is registered.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);

    }

    /**
     * Prepares EGL.  We want a GLES 2.0 context and a pbuffer surface.
     */
    private void initEgl(int width, int height) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Configure EGL for pbuffer and OpenGL ES 2.0, 32-bit RGBA.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // At most one matching config is requested, and configs[0] is used for both the context
        // and the pbuffer.
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
                numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Configure context for OpenGL ES 2.0.
        int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // With no shared context the new context stands alone (EGL_NO_CONTEXT); otherwise it
        // shares objects with sharedContext.
        if (sharedContext == null) {
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    attrib_list, 0);
        } else {
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext,
                    attrib_list, 0);
        }
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }
        // Create a pbuffer surface.
        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };
        // The pbuffer is an offscreen width×height surface; makeCurrent binds it as both draw and
        // read surface.
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    /**
     * Discards all resources held by this class, notably the EGL context.  Also releases the
     * Surface created for the SurfaceTexture.
     */
    public void release() {
        // Unbinds only when this object's context is current on the calling thread; a context
        // current on another thread is left as it is.
        if (EGL14.eglGetCurrentContext().equals(eglContext)) {
            // Clear the current context and surface to ensure they are discarded immediately.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
        }
        // Resetting the handles to the EGL_NO_ values makes the destroy block above skip on a
        // later call.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;

        surface.release();
        Log.d("OutputSurface", "Surfaces released");

        surface = null;
        surfaceTexture = null;
    }

    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * Latches the next buffer into the texture.  Must be called from the thread that created
     * the OutputSurface object, after the onFrameAvailable callback has signaled that new
     * data is available.
     */
    public void awaitNewImage() {
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    // Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
                    // stalling if it doesn't arrive.
                    frameLock.wait(100);
                    // A single 100 ms wait that ends without a frame throws, so the producer must
                    // deliver within that window.
                    if (!frameAvailable) {
                        throw new RuntimeException("Surface frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            // Cleared before latching, so a callback that arrives during updateTexImage counts as
            // the next frame.
            frameAvailable = false;
        }
        // Latch the data.
        try {
            // Exceptions here are printed and swallowed; frameCount and textureUpdated then stay
            // unchanged.
            surfaceTexture.updateTexImage();
            frameCount++;
            textureUpdated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            // If a second frame arrives before awaitNewImage has consumed the first, it is only
            // logged, and both collapse into one wakeup.
            if (frameAvailable) {
                Log.e("OutputSurface", "mFrameAvailable == true");
            }
            frameAvailable = true;
            // notifyAll wakes the thread blocked in awaitNewImage.
            frameLock.notifyAll();
        }
    }

    /**
     * Checks for EGL errors.  Throws an exception if one is found.
     */
    private void checkEglError(String msg) {
        boolean failed = false;
        int error;
        // The loop reads until EGL_SUCCESS, logging each code in hex, and then throws a single
        // exception.
        while ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            Log.e("OutputSurface", msg + ": EGL error: 0x" + Integer.toHexString(error));
            failed = true;
        }
        if (failed) {
            throw new RuntimeException("EGL error encountered (see log)");
        }
    }
}
