/*
 * Stand-in for the native video compressor behind com.huawei.fast.VideoProtocalJni: it reads the
 * recorded NV21 frames (.yuv) and sound (.pcm, a WAV file or raw 16-bit PCM), turns, scales and
 * JPEG-encodes each frame (the JDK's encoder; quality from the QP) and writes them with the PCM
 * sound into a QuickTime movie (Photo-JPEG video track, 'sowt' sound track) at the .mp4 path.
 */
package standin.video;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

final class MovEncoder {

    /** Told the share done, 0 to 100. */
    interface Progress {
        void onProgress(int percent);

        boolean isCancelled();
    }

    private static final int MOVIE_TIMESCALE = 1000;

    private static final long DEFAULT_FRAME_MS = 66;

    private final File pcm;
    private final File yuv;
    private final File out;
    private final int frameCount;
    private final long durationMs;
    private final int inWidth;
    private final int inHeight;
    private final int outWidth;
    private final int outHeight;
    private final int rotation;
    private final float quality;

    private int sampleRate = 8000;
    private int channels = 1;

    /**
     * srcWidth x srcHeight is the size after turning by rotation degrees clockwise, so a frame
     * of the file is srcHeight x srcWidth when rotation is 90 or 270.
     */
    MovEncoder(String pcmPath, String yuvPath, String outPath, int frameCount, long durationMs, int srcWidth,
            int srcHeight, int dstWidth, int dstHeight, int rotation, int qp) {
        this.pcm = new File(pcmPath);
        this.yuv = new File(yuvPath);
        this.out = new File(outPath);
        this.frameCount = frameCount;
        this.durationMs = durationMs;
        this.rotation = ((rotation % 360) + 360) % 360;
        boolean turned = this.rotation == 90 || this.rotation == 270;
        this.inWidth = turned ? srcHeight : srcWidth;
        this.inHeight = turned ? srcWidth : srcHeight;
        this.outWidth = dstWidth;
        this.outHeight = dstHeight;
        // H.264's QP runs 0 (best) to 51.
        this.quality = Math.max(0.05f, Math.min(1f, 1f - qp / 51f));
    }

    /**
     * Writes the movie; returns false (and leaves no file) when the input is unusable or the
     * work was cancelled.
     */
    boolean encode(Progress progress) throws IOException {
        int frameBytes = inWidth * inHeight * 3 / 2;
        if (frameBytes <= 0 || outWidth <= 0 || outHeight <= 0 || !yuv.isFile()) {
            return false;
        }
        int frames = (int) Math.min(frameCount, yuv.length() / frameBytes);
        if (frames <= 0) {
            return false;
        }
        long frameMs = durationMs > 0 ? Math.max(1, durationMs / frames) : DEFAULT_FRAME_MS;
        byte[] sound = readSound();

        File tmp = new File(out.getPath() + ".part");
        List<Long> offsets = new ArrayList<Long>();
        List<Integer> sizes = new ArrayList<Integer>();
        long soundOffset;
        try (RandomAccessFile file = new RandomAccessFile(tmp, "rw")) {
            file.setLength(0);
            file.write(ftyp());
            long mdatStart = file.getFilePointer();
            file.writeInt(0);
            file.write(type("mdat"));
            byte[] nv21 = new byte[frameBytes];
            int lastPercent = -1;
            try (InputStream in = new FileInputStream(yuv)) {
                DataInputStream data = new DataInputStream(in);
                for (int i = 0; i < frames; i++) {
                    if (progress.isCancelled()) {
                        file.close();
                        tmp.delete();
                        return false;
                    }
                    data.readFully(nv21);
                    byte[] jpeg = jpeg(nv21);
                    offsets.add(file.getFilePointer());
                    sizes.add(jpeg.length);
                    file.write(jpeg);
                    int percent = (i + 1) * 95 / frames;
                    if (percent != lastPercent) {
                        progress.onProgress(percent);
                        lastPercent = percent;
                    }
                }
            }
            soundOffset = file.getFilePointer();
            file.write(sound);
            long mdatEnd = file.getFilePointer();
            file.seek(mdatStart);
            file.writeInt((int) (mdatEnd - mdatStart));
            file.seek(mdatEnd);
            file.write(moov(frames, frameMs, offsets, sizes, sound.length, soundOffset));
        }
        if (progress.isCancelled()) {
            tmp.delete();
            return false;
        }
        Files.move(tmp.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        progress.onProgress(100);
        return true;
    }

    /** The 16-bit little-endian samples of the sound file; a WAV header sets rate and channels. */
    private byte[] readSound() throws IOException {
        if (!pcm.isFile()) {
            return new byte[0];
        }
        byte[] all = Files.readAllBytes(pcm.toPath());
        if (all.length >= 12 && "RIFF".equals(new String(all, 0, 4, StandardCharsets.US_ASCII))
                && "WAVE".equals(new String(all, 8, 4, StandardCharsets.US_ASCII))) {
            int pos = 12;
            while (pos + 8 <= all.length) {
                String id = new String(all, pos, 4, StandardCharsets.US_ASCII);
                int len = le32(all, pos + 4);
                if ("fmt ".equals(id)) {
                    channels = le16(all, pos + 10);
                    sampleRate = le32(all, pos + 12);
                } else if ("data".equals(id)) {
                    int end = Math.min(all.length, pos + 8 + len);
                    byte[] data = new byte[end - pos - 8];
                    System.arraycopy(all, pos + 8, data, 0, data.length);
                    return evenFrames(data);
                }
                pos += 8 + len + (len & 1);
            }
            return new byte[0];
        }
        return evenFrames(all);
    }

    private byte[] evenFrames(byte[] data) {
        int frame = 2 * channels;
        int len = data.length - data.length % frame;
        if (len == data.length) {
            return data;
        }
        byte[] cut = new byte[len];
        System.arraycopy(data, 0, cut, 0, len);
        return cut;
    }

    /** One NV21 frame turned, scaled (nearest pixel) and JPEG-encoded. */
    private byte[] jpeg(byte[] nv21) throws IOException {
        boolean turned = rotation == 90 || rotation == 270;
        int rotW = turned ? inHeight : inWidth;
        int rotH = turned ? inWidth : inHeight;
        int ySize = inWidth * inHeight;
        BufferedImage image = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_RGB);
        for (int oy = 0; oy < outHeight; oy++) {
            int ry = oy * rotH / outHeight;
            for (int ox = 0; ox < outWidth; ox++) {
                int rx = ox * rotW / outWidth;
                int sx;
                int sy;
                switch (rotation) {
                case 90:
                    sx = ry;
                    sy = inHeight - 1 - rx;
                    break;
                case 180:
                    sx = inWidth - 1 - rx;
                    sy = inHeight - 1 - ry;
                    break;
                case 270:
                    sx = inWidth - 1 - ry;
                    sy = rx;
                    break;
                default:
                    sx = rx;
                    sy = ry;
                    break;
                }
                int y = nv21[sy * inWidth + sx] & 0xff;
                int uv = ySize + (sy >> 1) * inWidth + (sx & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(Math.round(y + 1.402f * v));
                int g = clamp(Math.round(y - 0.344f * u - 0.714f * v));
                int b = clamp(Math.round(y + 1.772f * u));
                image.setRGB(ox, oy, (r << 16) | (g << 8) | b);
            }
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = writers.next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    // QuickTime atoms

    private static byte[] ftyp() throws IOException {
        Atom a = new Atom("ftyp");
        a.raw(type("qt  "));
        a.int32(0x20050300);
        a.raw(type("qt  "));
        return a.bytes();
    }

    private byte[] moov(int frames, long frameMs, List<Long> offsets, List<Integer> sizes, int soundBytes,
            long soundOffset) throws IOException {
        long videoDuration = frames * frameMs;
        int soundSamples = soundBytes / (2 * channels);
        long soundDuration = (long) soundSamples * MOVIE_TIMESCALE / sampleRate;
        Atom moov = new Atom("moov");
        moov.child(mvhd(Math.max(videoDuration, soundDuration), soundSamples > 0 ? 3 : 2));
        moov.child(videoTrak(frames, frameMs, videoDuration, offsets, sizes));
        if (soundSamples > 0) {
            moov.child(soundTrak(soundSamples, soundDuration, soundOffset));
        }
        return moov.bytes();
    }

    private static Atom mvhd(long duration, int nextTrackId) throws IOException {
        Atom a = new Atom("mvhd");
        a.int32(0); // version, flags
        a.int32(0);
        a.int32(0);
        a.int32(MOVIE_TIMESCALE);
        a.int32((int) duration);
        a.int32(0x00010000); // rate 1.0
        a.int16(0x0100); // volume 1.0
        a.zeros(10);
        matrix(a);
        a.zeros(24); // preview, poster, selection, current time
        a.int32(nextTrackId);
        return a;
    }

    private static void matrix(Atom a) throws IOException {
        int[] m = { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 };
        for (int v : m) {
            a.int32(v);
        }
    }

    private static Atom tkhd(int trackId, long duration, int volume, int width, int height) throws IOException {
        Atom a = new Atom("tkhd");
        a.int32(0x0000000F); // version 0; enabled, in movie, in preview, in poster
        a.int32(0);
        a.int32(0);
        a.int32(trackId);
        a.int32(0);
        a.int32((int) duration);
        a.zeros(8);
        a.int16(0); // layer
        a.int16(0); // alternate group
        a.int16(volume);
        a.int16(0);
        matrix(a);
        a.int32(width << 16);
        a.int32(height << 16);
        return a;
    }

    private static Atom mdhd(int timescale, long duration) throws IOException {
        Atom a = new Atom("mdhd");
        a.int32(0);
        a.int32(0);
        a.int32(0);
        a.int32(timescale);
        a.int32((int) duration);
        a.int16(0);
        a.int16(0);
        return a;
    }

    private static Atom hdlr(String componentType, String subtype, String name) throws IOException {
        Atom a = new Atom("hdlr");
        a.int32(0);
        a.raw(type(componentType));
        a.raw(type(subtype));
        a.zeros(12);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        a.int8(n.length);
        a.raw(n);
        return a;
    }

    private static Atom dinf() throws IOException {
        Atom dref = new Atom("dref");
        dref.int32(0);
        dref.int32(1);
        Atom alis = new Atom("alis");
        alis.int32(1); // self reference: the data is in this file
        dref.child(alis);
        Atom dinf = new Atom("dinf");
        dinf.child(dref);
        return dinf;
    }

    private Atom videoTrak(int frames, long frameMs, long duration, List<Long> offsets, List<Integer> sizes)
            throws IOException {
        Atom stsd = new Atom("stsd");
        stsd.int32(0);
        stsd.int32(1);
        Atom jpeg = new Atom("jpeg");
        jpeg.zeros(6);
        jpeg.int16(1); // data reference index
        jpeg.int16(0); // version
        jpeg.int16(0); // revision
        jpeg.int32(0); // vendor
        jpeg.int32(0); // temporal quality
        jpeg.int32(512); // spatial quality
        jpeg.int16(outWidth);
        jpeg.int16(outHeight);
        jpeg.int32(72 << 16);
        jpeg.int32(72 << 16);
        jpeg.int32(0);
        jpeg.int16(1); // frames per sample
        byte[] name = new byte[32];
        byte[] text = "Photo - JPEG".getBytes(StandardCharsets.US_ASCII);
        name[0] = (byte) text.length;
        System.arraycopy(text, 0, name, 1, text.length);
        jpeg.raw(name);
        jpeg.int16(24); // depth
        jpeg.int16(-1); // no colour table
        stsd.child(jpeg);

        Atom stts = new Atom("stts");
        stts.int32(0);
        stts.int32(1);
        stts.int32(frames);
        stts.int32((int) frameMs);

        Atom stsc = new Atom("stsc");
        stsc.int32(0);
        stsc.int32(1);
        stsc.int32(1);
        stsc.int32(1);
        stsc.int32(1);

        Atom stsz = new Atom("stsz");
        stsz.int32(0);
        stsz.int32(0);
        stsz.int32(frames);
        for (int size : sizes) {
            stsz.int32(size);
        }

        Atom stco = new Atom("stco");
        stco.int32(0);
        stco.int32(frames);
        for (long offset : offsets) {
            stco.int32((int) offset);
        }

        Atom stbl = new Atom("stbl");
        stbl.child(stsd);
        stbl.child(stts);
        stbl.child(stsc);
        stbl.child(stsz);
        stbl.child(stco);

        Atom vmhd = new Atom("vmhd");
        vmhd.int32(1);
        vmhd.int16(0x40); // copy
        vmhd.zeros(6);

        Atom minf = new Atom("minf");
        minf.child(vmhd);
        minf.child(hdlr("dhlr", "alis", "DataHandler"));
        minf.child(dinf());
        minf.child(stbl);

        Atom mdia = new Atom("mdia");
        mdia.child(mdhd(MOVIE_TIMESCALE, duration));
        mdia.child(hdlr("mhlr", "vide", "VideoHandler"));
        mdia.child(minf);

        Atom trak = new Atom("trak");
        trak.child(tkhd(1, duration, 0, outWidth, outHeight));
        trak.child(mdia);
        return trak;
    }

    private Atom soundTrak(int samples, long duration, long offset) throws IOException {
        Atom stsd = new Atom("stsd");
        stsd.int32(0);
        stsd.int32(1);
        Atom sowt = new Atom("sowt");
        sowt.zeros(6);
        sowt.int16(1); // data reference index
        sowt.int16(0); // version
        sowt.int16(0); // revision
        sowt.int32(0); // vendor
        sowt.int16(channels);
        sowt.int16(16); // sample size
        sowt.int16(0); // compression id
        sowt.int16(0); // packet size
        sowt.int32(sampleRate << 16);
        stsd.child(sowt);

        Atom stts = new Atom("stts");
        stts.int32(0);
        stts.int32(1);
        stts.int32(samples);
        stts.int32(1);

        Atom stsc = new Atom("stsc");
        stsc.int32(0);
        stsc.int32(1);
        stsc.int32(1);
        stsc.int32(samples);
        stsc.int32(1);

        Atom stsz = new Atom("stsz");
        stsz.int32(0);
        stsz.int32(1); // uncompressed sound: one sample of one unit
        stsz.int32(samples);

        Atom stco = new Atom("stco");
        stco.int32(0);
        stco.int32(1);
        stco.int32((int) offset);

        Atom stbl = new Atom("stbl");
        stbl.child(stsd);
        stbl.child(stts);
        stbl.child(stsc);
        stbl.child(stsz);
        stbl.child(stco);

        Atom smhd = new Atom("smhd");
        smhd.int32(0);
        smhd.int16(0);
        smhd.int16(0);

        Atom minf = new Atom("minf");
        minf.child(smhd);
        minf.child(hdlr("dhlr", "alis", "DataHandler"));
        minf.child(dinf());
        minf.child(stbl);

        Atom mdia = new Atom("mdia");
        mdia.child(mdhd(sampleRate, samples));
        mdia.child(hdlr("mhlr", "soun", "SoundHandler"));
        mdia.child(minf);

        Atom trak = new Atom("trak");
        trak.child(tkhd(2, duration, 0x0100, 0, 0));
        trak.child(mdia);
        return trak;
    }

    private static byte[] type(String fourcc) {
        return fourcc.getBytes(StandardCharsets.US_ASCII);
    }

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    private static int le32(byte[] b, int i) {
        return le16(b, i) | le16(b, i + 2) << 16;
    }

    /** A QuickTime atom: 32-bit size, type, payload and child atoms. */
    private static final class Atom {
        private final String type;
        private final ByteArrayOutputStream payload = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(payload);

        Atom(String type) {
            this.type = type;
        }

        void int8(int v) throws IOException {
            data.writeByte(v);
        }

        void int16(int v) throws IOException {
            data.writeShort(v);
        }

        void int32(int v) throws IOException {
            data.writeInt(v);
        }

        void zeros(int n) throws IOException {
            data.write(new byte[n]);
        }

        void raw(byte[] b) throws IOException {
            data.write(b);
        }

        void child(Atom a) throws IOException {
            data.write(a.bytes());
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(all);
            out.writeInt(8 + payload.size());
            out.write(MovEncoder.type(type));
            payload.writeTo(out);
            return all.toByteArray();
        }
    }
}
