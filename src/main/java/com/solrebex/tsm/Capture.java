package com.solrebex.tsm;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Local camera preview of a video call, shown on the surface the video view gives it.
 */
@SuppressWarnings("deprecation")
public class Capture implements SurfaceHolder.Callback {

    private static boolean isDebug = true;

    private static Capture instance;

    private Camera camera;

    private Capture() {
    }

    /**
     * One shared instance. create is synchronized so that two first calls cannot build two
     * instances.
     */
    public static synchronized Capture create() {
        if (instance == null) {
            instance = new Capture();
        }
        return instance;
    }

    /**
     * The preview starts when the surface exists and stops when it goes.
     */
    public void setSurface(SurfaceView surfaceView) {
        // Each call adds this object as a callback. The preview then follows the holder's create
        // and destroy events.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logging.LogDebugPrint(isDebug, "Capture: surfaceCreated");
        try {
            if (camera == null) {
                // Opens the camera with the highest id, numberOfCameras - 1.
                camera = Camera.open(Camera.getNumberOfCameras() - 1);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Logging.LogDebugPrint(isDebug, "Capture: preview failed %s", e.getMessage());
        } catch (RuntimeException e) {
            // Camera.open throws when the camera is missing or in use.
            Logging.LogDebugPrint(isDebug, "Capture: camera unavailable %s", e.getMessage());
            camera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logging.LogDebugPrint(isDebug, "Capture: surfaceDestroyed");
        // camera is null after a failed open. stopPreview comes before release, and nulling the
        // field lets the next surfaceCreated open the camera again.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
