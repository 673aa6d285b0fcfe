/*
 * Buffers each track's samples in memory, turning H.264/HEVC into a start-code stream led by the
 * format's csd buffers and giving AAC ADTS headers. On stop(), each track goes to a temp file and
 * ffmpeg copies them into the MP4 at path. state allows addTrack only before start(),
 * writeSampleData only after it, and one stop().
 */
package com.evtenor.app.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the phone's MP4 writer behind android.media.MediaMuxer (for a file path): it keeps each track's
 * format and samples, and on stop() ffmpeg wraps them into a real MP4 at the path (H.264/HEVC samples with
 * start codes, or one NAL unit each without; AAC as raw frames; MP3).
 */
@Implements(MediaMuxer.class)
public class ShadowMediaMuxerEx {

    private static final class Track {
        MediaFormat format;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int count;
        long firstUs = -1;
        long lastUs;
    }

    private String path;
    private final List<Track> tracks = new ArrayList<>();
    private int state; // 0 initialized, 1 started, 2 stopped, 3 released
    private int orientation;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        if (format != MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) {
            throw new IllegalArgumentException("format: " + format + " is invalid");
        }
        new FileOutputStream(path).close(); // as the phone: the file is made (emptied) here
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (format == null) {
            throw new IllegalArgumentException("format must not be null.");
        }
        if (state != 0) {
            throw new IllegalStateException("Muxer is not initialized.");
        }
        Track t = new Track();
        t.format = format;
        tracks.add(t);
        return tracks.size() - 1;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        // Any value is kept here in any state; the platform accepts only 0, 90, 180 and 270 and
        // throws IllegalArgumentException otherwise, and IllegalStateException once started.
        orientation = degrees;
    }

    /**
     * Empty here, so no location reaches the file; the platform range-checks both values and
     * stores them in the MP4.
     */
    @Implementation
    protected void setLocation(float latitude, float longitude) {
    }

    @Implementation
    protected void start() {
        if (state != 0) {
            throw new IllegalStateException("Can't start due to wrong state.");
        }
        state = 1;
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
        if (trackIndex < 0 || trackIndex >= tracks.size()) {
            throw new IllegalArgumentException("trackIndex is invalid");
        }
        if (byteBuf == null || info == null || info.size < 0 || info.offset < 0
                || info.offset + info.size > byteBuf.capacity()) {
            throw new IllegalArgumentException("bufferInfo must specify a valid buffer offset and size");
        }
        if (state != 1) {
            throw new IllegalStateException("Can't write, muxer is not started");
        }
        Track t = tracks.get(trackIndex);
        // Codec-config buffers are dropped here and the format's csd keys are used instead,
        // whereas the platform's writer takes such a buffer as the track's codec data.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size == 0) {
            return;
        }
        byte[] b = new byte[info.size];
        ByteBuffer d = byteBuf.duplicate();
        d.limit(info.offset + info.size);
        d.position(info.offset);
        d.get(b);
        String mime = t.format.getString(MediaFormat.KEY_MIME);
        if ("audio/mp4a-latm".equals(mime)) {
            t.data.write(adts(t.format, b.length), 0, 7);
            t.data.write(b, 0, b.length);
        } else if (mime.equals("video/avc") || mime.equals("video/hevc")) {
            if (t.count == 0) {
                for (String csd : new String[]{"csd-0", "csd-1"}) {
                    ByteBuffer c = t.format.containsKey(csd) ? t.format.getByteBuffer(csd) : null;
                    if (c != null) {
                        byte[] cb = new byte[c.remaining()];
                        c.duplicate().get(cb);
                        t.data.write(cb, 0, cb.length);
                    }
                }
            }
            if (!startCode(b)) {
                t.data.write(new byte[]{0, 0, 0, 1}, 0, 4);
            }
            t.data.write(b, 0, b.length);
        } else {
            t.data.write(b, 0, b.length);
        }
        if (t.firstUs < 0) {
            t.firstUs = info.presentationTimeUs;
        }
        t.lastUs = Math.max(t.lastUs, info.presentationTimeUs);
        t.count++;
    }

    /** As the phone's writer: a sample with no start code in front is one NAL unit. */
    private static boolean startCode(byte[] b) {
        return b.length >= 4 && b[0] == 0 && b[1] == 0 && (b[2] == 1 || b[2] == 0 && b[3] == 1);
    }

    private static byte[] adts(MediaFormat f, int size) {
        int object = 2;
        int freq = 4;
        int channels = f.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
        ByteBuffer csd = f.containsKey("csd-0") ? f.getByteBuffer("csd-0") : null;
        if (csd != null && csd.remaining() >= 2) {
            int asc = ((csd.get(csd.position()) & 0xff) << 8) | (csd.get(csd.position() + 1) & 0xff);
            object = asc >> 11;
            freq = (asc >> 7) & 0xf;
            channels = (asc >> 3) & 0xf;
        } else if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            int i = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000,
                    7350).indexOf(f.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            freq = i < 0 ? 4 : i;
        }
        int len = size + 7;
        return new byte[]{(byte) 0xff, (byte) 0xf1, (byte) (((object - 1) << 6) | (freq << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (len >> 11)), (byte) ((len >> 3) & 0xff),
                (byte) (((len & 7) << 5) | 0x1f), (byte) 0xfc};
    }

    /** Writes the MP4: ffmpeg wraps each track's samples. */
    @Implementation
    protected void stop() {
        if (state != 1) {
            throw new IllegalStateException("Can't stop due to wrong state.");
        }
        state = 2;
        File dir = null;
        try {
            dir = Files.createTempDirectory("muxer").toFile();
            List<String> in = new ArrayList<>();
            List<String> maps = new ArrayList<>();
            int n = 0;
            for (int i = 0; i < tracks.size(); i++) {
                Track t = tracks.get(i);
                if (t.count == 0) {
                    continue;
                }
                String mime = t.format.getString(MediaFormat.KEY_MIME);
                File f = new File(dir, "t" + i);
                try (FileOutputStream out = new FileOutputStream(f)) {
                    t.data.writeTo(out);
                }
                if (mime.equals("video/avc") || mime.equals("video/hevc")) {
                    double fps = t.count > 1 && t.lastUs > t.firstUs ? (t.count - 1) * 1e6 / (t.lastUs - t.firstUs)
                            : (t.format.containsKey(MediaFormat.KEY_FRAME_RATE)
                            ? t.format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
                    in.addAll(Arrays.asList("-framerate", String.format(Locale.US, "%.6f", fps),
                            "-f", mime.equals("video/avc") ? "h264" : "hevc"));
                } else if ("audio/mp4a-latm".equals(mime)) {
                    in.addAll(Arrays.asList("-f", "aac"));
                } else if ("audio/mpeg".equals(mime)) {
                    in.addAll(Arrays.asList("-f", "mp3"));
                } else {
                    continue;
                }
                in.addAll(Arrays.asList("-i", f.getPath()));
                maps.addAll(Arrays.asList("-map", n + ":0"));
                n++;
            }
            List<String> args = new ArrayList<>(Arrays.asList("-fflags", "+genpts"));
            args.addAll(in);
            args.addAll(maps);
            args.addAll(Arrays.asList("-c", "copy"));
            if (orientation != 0) {
                args.addAll(Arrays.asList("-metadata:s:v:0", "rotate=" + orientation));
            }
            args.addAll(Arrays.asList("-f", "mp4", "-y", path));
            if (n > 0) {
                Ffmpeg.run(args);
            }
        } catch (IOException e) {
            // the file stays as it was opened
        } finally {
            if (dir != null) {
                for (File f : dir.listFiles()) {
                    f.delete();
                }
                dir.delete();
            }
        }
    }

    @Implementation
    protected void release() {
        state = 3;
        tracks.clear();
    }
}
