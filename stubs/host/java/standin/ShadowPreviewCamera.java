/*
 * Stands in for the phone's camera behind android.hardware.Camera under Robolectric, whose own
 * shadow keeps the settings and the preview callback but sends no frames: the phone has one
 * camera, on the back, its sensor turned 90 degrees (fit, which Host calls); while the preview
 * runs, the camera hands the preview callback a frame at the preview frame rate of the app's
 * clock, NV21 at the preview size: upright coloured bars that move a little with each frame.
 */
package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPreviewCamera extends ShadowCamera {

    private final Handler main = new Handler(Looper.getMainLooper());

    private final Runnable nextFrame = this::frame;

    private int frames;

    /** Fits the phone with its camera. */
    static void fit() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        main.removeCallbacks(nextFrame);
        main.postDelayed(nextFrame, interval());
    }

    private long interval() {
        return 1000L / Math.max(1, getParameters().getPreviewFrameRate());
    }

    /** Sends the callback the next frame while the preview runs. */
    private void frame() {
        if (!isPreviewing() || isReleased()) {
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        // Frames always arrive on the main looper; Android delivers them on the looper of the
        // thread that opened the camera.
        invokePreviewCallback(nv21(size.width, size.height, frames++));
        main.postDelayed(nextFrame, interval());
    }

    /** Eight bars of colour across the picture, moved by two pixels a frame. */
    private static byte[] nv21(int width, int height, int frame) {
        byte[] data = new byte[width * height * 3 / 2];
        int barWidth = Math.max(1, width / 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int bar = ((x + 2 * frame) / barWidth) % 8;
                data[y * width + x] = (byte) (60 + bar * 24);
                if (y % 2 == 0 && x % 2 == 0) {
                    int at = width * height + (y / 2) * width + x;
                    data[at] = (byte) (128 + ((bar & 1) == 0 ? 40 : -40)); // V
                    data[at + 1] = (byte) (128 + ((bar & 2) == 0 ? 40 : -40)); // U
                }
            }
        }
        return data;
    }
}
