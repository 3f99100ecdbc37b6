package com.solrebex.tsm;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Remote video: a GL surface that draws every registered view port (the frames the native side
 * fills) whenever one has a new frame.
 */
public class RemoteVideoView extends GLSurfaceView implements GLSurfaceView.Renderer, ViewPort.VPListener {

    private static boolean isDebug = true;

    /**
     * Guarded by its own lock. Callers add, remove and update ports while the GL thread draws
     * them.
     */
    private final List<ViewPort> viewPorts = new ArrayList<ViewPort>();

    private int surfaceWidth;

    private int surfaceHeight;

    public RemoteVideoView(Context context, int width, int height) {
        super(context);
        Logging.LogDebugPrint(isDebug, "RV:<init> %dx%d", width, height);
        surfaceWidth = width;
        surfaceHeight = height;
        setRenderer(this);
        // Frames are drawn only when requestRender is called.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void registerViewport(Object viewPort) {
        // Throws ClassCastException if the object is not a ViewPort.
        ViewPort vp = (ViewPort) viewPort;
        synchronized (viewPorts) {
            // Registering the same port twice keeps a single entry.
            if (!viewPorts.contains(vp)) {
                viewPorts.add(vp);
            }
        }
        vp.SetListener(this);
        requestRender();
    }

    public void unregisterViewport(Object viewPort) {
        ViewPort vp = (ViewPort) viewPort;
        synchronized (viewPorts) {
            viewPorts.remove(vp);
        }
        // Released only after removal under the lock. onDrawFrame holds that lock while drawing,
        // so it never renders a released port.
        vp.release();
        requestRender();
    }

    /**
     * A new remote frame is in the view ports' buffers.
     */
    public void update_frame() {
        synchronized (viewPorts) {
            for (ViewPort vp : viewPorts) {
                // Runs under the lock, so the list cannot change during the loop.
                vp.externalUpdateRemoteFrame();
            }
        }
        requestRender();
    }

    @Override
    public void updateSize(int w, int h) {
        Logging.LogDebugPrint(isDebug, "RV:updateSize %dx%d", w, h);
        requestRender();
    }

    @Override
    public void updateFrame() {
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0, 0, 0, 1);
        // Both client states are enabled once here for every port's drawing.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Replaces the size given to the constructor. Ports are drawn with the real surface size.
        surfaceWidth = width;
        surfaceHeight = height;
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        synchronized (viewPorts) {
            for (ViewPort vp : viewPorts) {
                vp.renderViewport((GL11) gl, surfaceWidth, surfaceHeight);
            }
        }
    }
}
