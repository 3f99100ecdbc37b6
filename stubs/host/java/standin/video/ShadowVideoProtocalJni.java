/*
 * Stands in for the native video compressor behind com.huawei.fast.VideoProtocalJni under
 * Robolectric: startCompressCut runs MovEncoder on a thread of its own, reporting progress (8),
 * then done (11) or failed (9) through VideoProtocalJni.onCompressEvent; stopCompress cancels a
 * running compression, whose partial output is dropped.
 */
package standin.video;

import com.huawei.fast.VideoProtocalJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoProtocalJni.class)
public class ShadowVideoProtocalJni {

    private static Thread worker;

    private static volatile boolean cancelled;

    @Implementation
    protected static synchronized int startCompressCut(String pcmPath, String yuvPath, String mp4Path,
            int frameCount, long durationMs, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int rotation,
            int qp) {
        if (worker != null && worker.isAlive()) {
            return -1;
        }
        cancelled = false;
        final MovEncoder encoder = new MovEncoder(pcmPath, yuvPath, mp4Path, frameCount, durationMs, srcWidth,
                srcHeight, dstWidth, dstHeight, rotation, qp);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done;
                try {
                    done = encoder.encode(new MovEncoder.Progress() {
                        @Override
                        public void onProgress(int percent) {
                            VideoProtocalJni.onCompressEvent(VideoProtocalJni.MSG_COMPRESS_PROGRESS, percent);
                        }

                        @Override
                        public boolean isCancelled() {
                            return cancelled;
                        }
                    });
                } catch (Exception e) {
                    done = false;
                }
                if (!cancelled) {
                    VideoProtocalJni.onCompressEvent(
                            done ? VideoProtocalJni.MSG_COMPRESS_DONE : VideoProtocalJni.MSG_COMPRESS_FAILED, 0);
                }
            }
        }, "VideoCompress");
        worker.start();
        return 0;
    }

    @Implementation
    protected static synchronized int stopCompress() {
        if (worker != null && worker.isAlive()) {
            cancelled = true;
        }
        return 0;
    }
}
