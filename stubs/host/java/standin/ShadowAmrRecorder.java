/*
 * Stands in for the phone's microphone and speaker as android.media.MediaRecorder, AudioRecord and
 * MediaPlayer use them under Robolectric, whose own shadows keep only the settings (and whose
 * AudioRecord hands out sound as fast as it is read). A recording is made on the app's clock: at
 * stop, the output file gets AMR-NB as the app asks the encoder for ("#!AMR\n" and one 20 ms
 * frame of silence at 12.2 kbit/s for each 20 ms between start and stop). AudioRecord reads
 * silence as it comes, a buffer taking its length of the app's clock (pcm, which Host gives
 * Robolectric's AudioRecord as its source). A file played with MediaPlayer lasts as long as its
 * AMR frames (playback, which Host gives Robolectric's MediaPlayer as its media information);
 * other sources are left to Robolectric.
 */
package standin;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaRecorder.class)
public class ShadowAmrRecorder extends ShadowMediaRecorder {

    private static final byte[] MAGIC = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);

    /** Bytes of a frame, header byte included, by the frame type in its header. */
    private static final int[] FRAME_BYTES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

    private static final int FRAME_MS = 20;

    private long startedAt = -1;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // Writes silence whatever was captured or set; a real MediaRecorder encodes the
        // microphone's sound in the chosen output format.
        if (startedAt >= 0 && getOutputPath() != null) {
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(amr(SystemClock.uptimeMillis() - startedAt));
            } catch (IOException e) {
                throw new IllegalStateException("microphone: can't write " + getOutputPath(), e);
            }
        }
        startedAt = -1;
    }

    /** An AMR-NB recording of silence lasting millis (a whole number of frames). */
    public static byte[] amr(long millis) {
        int frames = (int) (millis / FRAME_MS);
        byte[] data = new byte[MAGIC.length + frames * FRAME_BYTES[7]];
        System.arraycopy(MAGIC, 0, data, 0, MAGIC.length);
        for (int i = 0; i < frames; i++) {
            data[MAGIC.length + i * FRAME_BYTES[7]] = (byte) (7 << 3 | 0x04);
        }
        return data;
    }

    /**
     * The microphone as AudioRecord reads it (16-bit samples): silence, as fast as it comes; a
     * read waiting for sound ends when the recording stops.
     */
    static ShadowAudioRecord.AudioRecordSource pcm(AudioRecord record) {
        int bytesPerSecond = record.getSampleRate() * record.getChannelCount() * 2;
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                long until = SystemClock.uptimeMillis() + size * 1000L / bytesPerSecond;
                while (SystemClock.uptimeMillis() < until) {
                    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        return 0; // stopped: the read ends with what came
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return 0;
                    }
                }
                // Always zeros, where a real AudioRecord fills the buffer with captured samples.
                Arrays.fill(buffer, offset, offset + size, (byte) 0);
                return size;
            }
        };
    }

    /** How long an AMR file plays, for Robolectric's MediaPlayer; null for any other source. */
    static ShadowMediaPlayer.MediaInfo playback(DataSource source) {
        File file = new File(String.valueOf((Object) ReflectionHelpers.getField(source, "dataSource")));
        try {
            byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            if (data.length < MAGIC.length || !new String(data, 0, MAGIC.length, StandardCharsets.US_ASCII)
                    .equals(new String(MAGIC, StandardCharsets.US_ASCII))) {
                return null;
            }
            int millis = 0;
            for (int at = MAGIC.length; at < data.length; at += FRAME_BYTES[(data[at] >> 3) & 0x0F]) {
                millis += FRAME_MS;
            }
            return new ShadowMediaPlayer.MediaInfo(millis, 0);
        } catch (IOException e) {
            return null;
        }
    }
}
