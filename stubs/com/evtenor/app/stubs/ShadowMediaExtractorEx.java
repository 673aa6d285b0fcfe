/*
 * Feeds a MediaExtractor under Robolectric from a real file. setDataSource runs ffprobe and turns
 * each video or audio stream with a codec that mime() knows into a Track with a MediaFormat. It
 * files each packet that has a file offset as a Sample under its track. Reads then work on
 * per-track cursors: getSampleTrackIndex picks, among selected tracks, the one whose cursor sample
 * has the smallest time. The sample getters, advance and readSampleData act on that sample, and
 * seekTo moves every selected cursor to a key frame. readSampleData reads the bytes from the file
 * on each call; for length-prefixed H.264/HEVC it overwrites each four-byte length with a start
 * code.
 */
package com.evtenor.app.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the phone's media framework behind android.media.MediaExtractor for a file path: the tracks
 * and their formats (mime, size, duration, frame rate, rotation, sample rate, channels, csd, max input size)
 * come from ffprobe's streams, the samples from its packets, read from the file at their offsets with their
 * times and key-frame flags. H.264/HEVC samples of MP4 files are handed out with start codes, as the phone
 * does; seekTo goes to the key frame the mode asks for.
 */
@Implements(MediaExtractor.class)
public class ShadowMediaExtractorEx {

    private static final class Sample {
        long pos;
        int size;
        long timeUs;
        boolean key;
    }

    private static final class Track {
        MediaFormat format;
        boolean lengthPrefixed;
        List<Sample> samples = new ArrayList<>();
        boolean selected;
        int cursor;
    }

    private String path;
    private final List<Track> tracks = new ArrayList<>();

    @Implementation
    protected void setDataSource(String path) throws IOException {
        JSONObject probe = Ffmpeg.probe(path, true);
        if (probe == null) {
            throw new IOException("Failed to instantiate extractor.");
        }
        this.path = path;
        tracks.clear();
        JSONArray streams = probe.optJSONArray("streams");
        int[] trackOf = new int[streams.length()];
        Arrays.fill(trackOf, -1);
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            MediaFormat f = format(s, probe);
            if (f != null) {
                Track t = new Track();
                t.format = f;
                String codec = s.optString("codec_name");
                // MP4, Matroska and FLV keep H.264/HEVC as length-prefixed NAL units
                t.lengthPrefixed = ("h264".equals(codec) || "hevc".equals(codec)) && probe.optJSONObject("format")
                        .optString("format_name").matches(".*(mp4|mov|matroska|flv).*");
                trackOf[s.optInt("index")] = tracks.size();
                tracks.add(t);
                if (t.lengthPrefixed) {
                    codecData(t, s, codec);
                }
            }
        }
        JSONArray packets = probe.optJSONArray("packets");
        for (int i = 0; packets != null && i < packets.length(); i++) {
            JSONObject p = packets.optJSONObject(i);
            int si = p.optInt("stream_index", -1);
            if (si < 0 || si >= trackOf.length || trackOf[si] < 0 || !p.has("pos")) {
                continue;
            }
            Sample smp = new Sample();
            smp.pos = p.optLong("pos");
            smp.size = p.optInt("size");
            smp.timeUs = Math.round(p.optDouble("pts_time", p.optDouble("dts_time", 0)) * 1e6);
            smp.key = p.optString("flags").contains("K");
            tracks.get(trackOf[si]).samples.add(smp);
        }
        for (Track t : tracks) {
            int max = 0;
            for (Sample smp : t.samples) {
                max = Math.max(max, smp.size);
            }
            t.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max + 1024);
        }
    }

    private static MediaFormat format(JSONObject s, JSONObject probe) {
        String type = s.optString("codec_type");
        String mime = mime(s.optString("codec_name"));
        if (mime == null || !("video".equals(type) || "audio".equals(type))
                || s.optJSONObject("disposition") != null && s.optJSONObject("disposition").optInt("attached_pic") == 1) {
            return null;
        }
        MediaFormat f;
        if ("video".equals(type)) {
            f = MediaFormat.createVideoFormat(mime, s.optInt("width"), s.optInt("height"));
            double fps = rate(s.optString("avg_frame_rate"));
            if (fps <= 0) {
                fps = rate(s.optString("r_frame_rate"));
            }
            if (fps > 0) {
                f.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(fps));
            }
            int rotation = Ffmpeg.rotation(s);
            if (rotation != 0) {
                f.setInteger(MediaFormat.KEY_ROTATION, rotation);
            }
        } else {
            f = MediaFormat.createAudioFormat(mime, s.optInt("sample_rate"), s.optInt("channels"));
            if ("audio/mp4a-latm".equals(mime)) {
                int object = aacObject(s.optString("profile"));
                f.setInteger(MediaFormat.KEY_AAC_PROFILE, object);
                int freq = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
                        11025, 8000, 7350).indexOf(s.optInt("sample_rate"));
                int asc = (object << 11) | ((freq < 0 ? 15 : freq) << 7) | (s.optInt("channels") << 3);
                f.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (asc >> 8), (byte) asc}));
            } else if ("audio/raw".equals(mime)) {
                f.setInteger(MediaFormat.KEY_PCM_ENCODING, 2);
            }
        }
        double d = s.optDouble("duration", Ffmpeg.duration(probe));
        f.setLong(MediaFormat.KEY_DURATION, Math.round((Double.isNaN(d) ? Ffmpeg.duration(probe) : d) * 1e6));
        f.setString(MediaFormat.KEY_LANGUAGE, s.optJSONObject("tags") == null ? "und"
                : s.optJSONObject("tags").optString("language", "und"));
        return f;
    }

    static String mime(String codec) {
        switch (codec) {
            case "h264": return "video/avc";
            case "hevc": return "video/hevc";
            case "mpeg4": return "video/mp4v-es";
            case "h263": return "video/3gpp";
            case "vp8": return "video/x-vnd.on2.vp8";
            case "vp9": return "video/x-vnd.on2.vp9";
            case "av1": return "video/av01";
            case "mjpeg": return "video/mjpeg";
            case "aac": return "audio/mp4a-latm";
            case "mp3": return "audio/mpeg";
            case "opus": return "audio/opus";
            case "vorbis": return "audio/vorbis";
            case "flac": return "audio/flac";
            case "amr_nb": return "audio/3gpp";
            case "amr_wb": return "audio/amr-wb";
            case "pcm_s16le": return "audio/raw";
            default: return null;
        }
    }

    private static int aacObject(String profile) {
        switch (profile) {
            case "Main": return 1;
            case "HE-AAC": return 5;
            case "HE-AACv2": return 29;
            case "LD": return 23;
            case "ELD": return 39;
            default: return 2;
        }
    }

    private static double rate(String r) {
        String[] p = r.split("/");
        try {
            double n = Double.parseDouble(p[0]);
            double dd = p.length > 1 ? Double.parseDouble(p[1]) : 1;
            return dd == 0 ? 0 : n / dd;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** csd-0 (SPS, or VPS+SPS+PPS for HEVC) and csd-1 (PPS) with start codes, as the phone gives them. */
    private void codecData(Track t, JSONObject s, String codec) {
        byte[] es = Ffmpeg.output(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-i", path,
                "-map", "0:" + s.optInt("index"), "-c", "copy", "-bsf:v", codec + "_mp4toannexb",
                "-frames:v", "1", "-f", codec, "pipe:1"));
        if (es == null) {
            return;
        }
        java.io.ByteArrayOutputStream csd0 = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream csd1 = new java.io.ByteArrayOutputStream();
        List<int[]> nals = new ArrayList<>();
        for (int i = 0; i + 3 < es.length; i++) {
            if (es[i] == 0 && es[i + 1] == 0 && (es[i + 2] == 1 || es[i + 2] == 0 && es[i + 3] == 1)) {
                int start = es[i + 2] == 1 ? i + 3 : i + 4;
                nals.add(new int[]{i, start});
                i = start - 1;
            }
        }
        for (int n = 0; n < nals.size(); n++) {
            int from = nals.get(n)[1];
            int to = n + 1 < nals.size() ? nals.get(n + 1)[0] : es.length;
            int type = "h264".equals(codec) ? es[from] & 0x1f : (es[from] >> 1) & 0x3f;
            java.io.ByteArrayOutputStream to0 = "h264".equals(codec) ? (type == 7 ? csd0 : type == 8 ? csd1 : null)
                    : (type >= 32 && type <= 34 ? csd0 : null);
            if (to0 != null) {
                to0.write(new byte[]{0, 0, 0, 1}, 0, 4);
                to0.write(es, from, to - from);
            }
        }
        if (csd0.size() > 0) {
            t.format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0.toByteArray()));
        }
        if (csd1.size() > 0) {
            t.format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1.toByteArray()));
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (index < 0 || index >= tracks.size()) {
            throw new IllegalArgumentException("invalid track index " + index);
        }
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        if (index < 0 || index >= tracks.size()) {
            throw new IllegalArgumentException("invalid track index " + index);
        }
        tracks.get(index).selected = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        if (index >= 0 && index < tracks.size()) {
            tracks.get(index).selected = false;
        }
    }

    /** The selected track whose next sample comes first in time, or -1 at the end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        long bestTime = Long.MAX_VALUE;
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.get(i);
            if (t.selected && t.cursor < t.samples.size() && t.samples.get(t.cursor).timeUs < bestTime) {
                best = i;
                bestTime = t.samples.get(t.cursor).timeUs;
            }
        }
        return best;
    }

    private Sample current() {
        int i = getSampleTrackIndex();
        return i < 0 ? null : tracks.get(i).samples.get(tracks.get(i).cursor);
    }

    @Implementation
    protected long getSampleTime() {
        Sample s = current();
        return s == null ? -1 : s.timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        Sample s = current();
        return s == null ? -1 : (s.key ? MediaExtractor.SAMPLE_FLAG_SYNC : 0);
    }

    @Implementation
    protected long getSampleSize() {
        Sample s = current();
        return s == null ? -1 : s.size;
    }

    @Implementation
    protected boolean advance() {
        int i = getSampleTrackIndex();
        if (i < 0) {
            return false;
        }
        tracks.get(i).cursor++;
        return getSampleTrackIndex() >= 0;
    }

    /** Reads the current sample at offset; the buffer's position is offset and its limit offset + size. -1 at the end. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int i = getSampleTrackIndex();
        if (i < 0) {
            return -1;
        }
        Track t = tracks.get(i);
        Sample s = t.samples.get(t.cursor);
        if (offset < 0 || buffer.capacity() - offset < s.size) {
            return -1;
        }
        byte[] data = new byte[s.size];
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.seek(s.pos);
            f.readFully(data);
        } catch (IOException e) {
            return -1;
        }
        if (t.lengthPrefixed) {
            for (int p = 0; p + 4 <= data.length; ) {
                int len = ((data[p] & 0xff) << 24) | ((data[p + 1] & 0xff) << 16) | ((data[p + 2] & 0xff) << 8)
                        | (data[p + 3] & 0xff);
                data[p] = 0;
                data[p + 1] = 0;
                data[p + 2] = 0;
                data[p + 3] = 1;
                p += 4 + Math.max(len, 0);
            }
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.limit(offset + s.size);
        buffer.position(offset);
        return s.size;
    }

    /** Each selected track goes to the key frame before (PREVIOUS_SYNC), after (NEXT_SYNC) or nearest (CLOSEST_SYNC) timeUs. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (Track t : tracks) {
            if (!t.selected) {
                continue;
            }
            int prev = -1;
            int next = -1;
            for (int k = 0; k < t.samples.size(); k++) {
                Sample s = t.samples.get(k);
                boolean usable = s.key;
                if (!usable) {
                    continue;
                }
                if (s.timeUs <= timeUs && (prev < 0 || s.timeUs >= t.samples.get(prev).timeUs)) {
                    prev = k;
                }
                if (s.timeUs >= timeUs && (next < 0 || s.timeUs < t.samples.get(next).timeUs)) {
                    next = k;
                }
            }
            int to;
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                to = next >= 0 ? next : t.samples.size();
            } else if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
                to = prev >= 0 ? prev : (next >= 0 ? next : 0);
            } else {
                if (prev < 0 || next >= 0 && t.samples.get(next).timeUs - timeUs < timeUs - t.samples.get(prev).timeUs) {
                    to = next >= 0 ? next : 0;
                } else {
                    to = prev;
                }
            }
            t.cursor = to;
        }
    }

    @Implementation
    protected void release() {
        tracks.clear();
        path = null;
    }

    /** For logs. */
    @Override
    public String toString() {
        return String.format(Locale.US, "extractor %s, %d tracks", path, tracks.size());
    }
}
