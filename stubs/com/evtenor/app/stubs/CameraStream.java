/*
 * Emulates a camera's native streaming interface with static maps from handles, all drawn from one
 * shared counter, to live sessions, parsed parameter sets, file players and pending samples. Clips
 * are MP4 files read once through ffprobe and cached by canonical path, modification time and
 * length; if no live clip is set, ffmpeg generates a short test pattern. A live session needs
 * rtspConnect, then rtspSetup for an RTP handle, then rtspRun on the connect handle to start the
 * clock that getNextSample uses to pace the clip's video packets, looping. File players go
 * createPlayer, then playerRun, which picks the starting key frame, then playerGetNextSample.
 * Every sample stays in the shared sample map until releaseSample removes it.
 */
package com.evtenor.app.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the camera's streaming (the native library "camo" behind XW's rtsp*, rtp*,
 * getNextSample / getSampleType / getSampleTime / getSampleData / releaseSample and
 * CreatePlayer / Player* natives). The samples are those of real MP4 files, read with Debian's
 * ffprobe: the live view streams an H.264 clip in real time, looping, with its SDP fmtp
 * (sprop-parameter-sets) built from the clip's own SPS/PPS; the file player delivers a card file's
 * video (Annex B) and AAC samples in file order from the key frame at or before the asked time.
 */
public final class CameraStream {

    /** Player times are in units of this scale per second (PlayerGetScale). */
    static final int SCALE = 90000;
    private static final byte[] START = {0, 0, 0, 1};

    /** One packet of a clip. */
    static final class Packet {
        boolean video, key;
        int stream;
        long ptsUs;
        byte[] data;
    }

    /** What ffprobe reads out of an MP4: parameter sets, sizes and packets in file order. */
    static final class Clip {
        byte[] sps, pps, aacConfig;
        int width, height, channels, sampleRate, nalLength = 4;
        long durationUs;
        final List<Packet> packets = new ArrayList<Packet>();
        final List<Packet> video = new ArrayList<Packet>();
    }

    /** A sample handed out by getNextSample / PlayerGetNextSample until releaseSample. */
    static final class Sample {
        int type;
        long time;
        byte[] data;
    }

    static final class Live {
        Clip clip;
        boolean running, ended;
        long startNs, sent;
    }

    static final class Player {
        Clip clip;
        boolean running;
        int next;
        boolean endSent;
    }

    private static final AtomicLong handles = new AtomicLong(0x5000);
    private static final Map<Long, Live> rtsp = new ConcurrentHashMap<Long, Live>();
    private static final Map<Long, Live> rtp = new ConcurrentHashMap<Long, Live>();
    private static final Map<Long, Clip> trackInfos = new ConcurrentHashMap<Long, Clip>();
    private static final Map<Long, Clip> paramSets = new ConcurrentHashMap<Long, Clip>();
    private static final Map<Long, Player> players = new ConcurrentHashMap<Long, Player>();
    private static final Map<Long, Sample> samples = new ConcurrentHashMap<Long, Sample>();
    private static final Map<String, Clip> clips = new ConcurrentHashMap<String, Clip>();
    private static File liveClip;

    private CameraStream() {
    }

    /** Forgets every session; the live clip goes back to the default one. */
    public static synchronized void reset() {
        rtsp.clear();
        rtp.clear();
        trackInfos.clear();
        paramSets.clear();
        players.clear();
        samples.clear();
        liveClip = null;
        runs.clear();
        connects = 0;
        closedSent = 0;
    }

    /** The clip the camera's lens "sees" in the live view. */
    public static synchronized void setLiveClip(File mp4) {
        liveClip = mp4;
    }

    /** The camera stops streaming (link lost, reboot): every open live stream ends. */
    public static void endLive() {
        for (Live l : rtp.values())
            l.ended = true;
    }

    /** Number of live frames sent since the stand-in started (all sessions). */
    public static long liveFramesSent() {
        long n = 0;
        for (Live l : rtp.values())
            n += l.sent;
        return n + closedSent;
    }

    private static long closedSent;

    /** The lens's default view: a small test pattern, made once a run. */
    private static File defaultClip;

    private static synchronized File liveClip() throws Exception {
        if (liveClip != null && liveClip.isFile())
            return liveClip;
        if (defaultClip == null || !defaultClip.isFile()) {
            File f = File.createTempFile("camera-live", ".mp4");
            f.deleteOnExit();
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x80:rate=15",
                    "-t", "1", "-c:v", "libx264", "-profile:v", "baseline", "-g", "15",
                    "-pix_fmt", "yuv420p", f.getPath());
            defaultClip = f;
        }
        return defaultClip;
    }

    // ---------------------------------------------------------------- live (RTSP/RTP)

    /** Live streams opened since the stand-in started. */
    public static int liveConnects() {
        return connects;
    }

    private static int connects;

    public static long rtspConnect() {
        try {
            Clip clip = clip(liveClip());
            if (clip.sps == null)
                return 0;
            connects++;
            Live live = new Live();
            live.clip = clip;
            long h = handles.incrementAndGet();
            rtsp.put(h, live);
            return h;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int rtspGetTrackCount(long h) {
        return rtsp.containsKey(h) ? 1 : 0;
    }

    public static long rtspSetup(long h, int track) {
        Live live = rtsp.get(h);
        if (live == null || track != 0)
            return 0;
        long r = handles.incrementAndGet();
        rtp.put(r, live);
        return r;
    }

    public static long rtspGetTrackInfo(long h, int track) {
        Live live = rtsp.get(h);
        if (live == null || track != 0)
            return 0;
        long t = handles.incrementAndGet();
        trackInfos.put(t, live.clip);
        return t;
    }

    /** "__media" and "__formatspecific" (the SDP fmtp line of an H.264 RTP track). */
    public static String rtspGetTrackInfoValue(long ti, String key) {
        Clip c = trackInfos.get(ti);
        if (c == null)
            return null;
        if ("__media".equals(key))
            return "video";
        if ("__formatspecific".equals(key)) {
            Base64.Encoder b64 = Base64.getEncoder();
            return String.format("packetization-mode=1;profile-level-id=%02x%02x%02x;sprop-parameter-sets=%s,%s",
                    c.sps[1], c.sps[2], c.sps[3], b64.encodeToString(c.sps), b64.encodeToString(c.pps));
        }
        return null;
    }

    /** Parses the fmtp's sprop-parameter-sets; 0 when they are absent or the SPS does not parse. */
    public static long rtspDecodeSpsPps(String fmtp) {
        if (fmtp == null)
            return 0;
        for (String part : fmtp.split(";")) {
            part = part.trim();
            if (!part.startsWith("sprop-parameter-sets="))
                continue;
            String[] sets = part.substring(part.indexOf('=') + 1).split(",");
            if (sets.length < 2)
                return 0;
            try {
                Clip c = new Clip();
                c.sps = Base64.getDecoder().decode(sets[0]);
                c.pps = Base64.getDecoder().decode(sets[1]);
                int[] size = spsSize(c.sps);
                c.width = size[0];
                c.height = size[1];
                long h = handles.incrementAndGet();
                paramSets.put(h, c);
                return h;
            } catch (RuntimeException e) {
                return 0;
            }
        }
        return 0;
    }

    public static byte[] rtspGetSPS(long sp) {
        Clip c = paramSets.get(sp);
        return c == null ? null : annexB(c.sps);
    }

    public static byte[] rtspGetPPS(long sp) {
        Clip c = paramSets.get(sp);
        return c == null ? null : annexB(c.pps);
    }

    public static int rtspGetWidth(long sp) {
        Clip c = paramSets.get(sp);
        return c == null ? 0 : c.width;
    }

    public static int rtspGetHeight(long sp) {
        Clip c = paramSets.get(sp);
        return c == null ? 0 : c.height;
    }

    public static void rtspFree(long sp) {
        paramSets.remove(sp);
    }

    public static boolean rtspRun(long h) {
        Live live = rtsp.get(h);
        if (live == null)
            return false;
        synchronized (live) {
            live.running = true;
            live.startNs = System.nanoTime();
            live.sent = 0;
        }
        return true;
    }

    public static void rtspStop(long h) {
        Live live = rtsp.get(h);
        if (live != null)
            live.running = false;
    }

    public static void rtspClose(long h) {
        rtsp.remove(h);
    }

    public static void rtpClose(long r) {
        Live live = rtp.remove(r);
        if (live != null)
            closedSent += live.sent;
    }

    /**
     * 0: the next frame is not due within a 10 ms wait (or the stream is not running); -1: the stream
     * ended; else a sample.
     */
    public static long getNextSample(long r) {
        Live live = rtp.get(r);
        if (live == null || live.ended)
            return -1;
        synchronized (live) {
            if (!live.running)
                return 0;
            List<Packet> v = live.clip.video;
            long loop = live.sent / v.size();
            Packet p = v.get((int) (live.sent % v.size()));
            long due = loop * live.clip.durationUs + p.ptsUs;
            long wait = due - (System.nanoTime() - live.startNs) / 1000;
            if (wait > 0) {
                try {
                    Thread.sleep(Math.min(wait / 1000 + 1, 10));
                } catch (InterruptedException e) {
                    return 0;
                }
                if (due > (System.nanoTime() - live.startNs) / 1000)
                    return 0;
            }
            live.sent++;
            Sample s = new Sample();
            s.type = p.key ? 1 : 0;
            s.time = due * SCALE / 1000000;
            s.data = annexBFrame(live.clip, p.data);
            return put(s);
        }
    }

    // ---------------------------------------------------------------- samples

    public static int getSampleType(long s) {
        Sample sample = samples.get(s);
        return sample == null ? -1 : sample.type;
    }

    public static long getSampleTime(long s) {
        Sample sample = samples.get(s);
        return sample == null ? 0 : sample.time;
    }

    /** Copies the sample to the start of the ByteBuffer (or byte[]), leaving its position. */
    public static int getSampleData(long s, Object data) {
        Sample sample = samples.get(s);
        if (sample == null || sample.data == null)
            return 0;
        int n = sample.data.length;
        if (data instanceof ByteBuffer) {
            ByteBuffer dst = ((ByteBuffer) data).duplicate();
            dst.clear();
            n = Math.min(n, dst.capacity());
            dst.put(sample.data, 0, n);
        } else if (data instanceof byte[]) {
            n = Math.min(n, ((byte[]) data).length);
            System.arraycopy(sample.data, 0, data, 0, n);
        } else {
            return 0;
        }
        return n;
    }

    public static void releaseSample(long s) {
        samples.remove(s);
    }

    private static long put(Sample s) {
        long h = handles.incrementAndGet();
        samples.put(h, s);
        return h;
    }

    // ---------------------------------------------------------------- file player

    /** A player on a camera file; 0 when the file is missing or is not a media file. */
    public static long createPlayer(File file) {
        if (file == null || !file.isFile())
            return 0;
        try {
            Player p = new Player();
            p.clip = clip(file);
            long h = handles.incrementAndGet();
            players.put(h, p);
            return h;
        } catch (Exception e) {
            return 0;
        }
    }

    private static Clip playerClip(long h) {
        Player p = players.get(h);
        return p == null ? null : p.clip;
    }

    public static int playerGetWidth(long h) {
        Clip c = playerClip(h);
        return c == null ? 0 : c.width;
    }

    public static int playerGetHeight(long h) {
        Clip c = playerClip(h);
        return c == null ? 0 : c.height;
    }

    public static int playerGetAudioSampleRate(long h) {
        Clip c = playerClip(h);
        return c == null ? 0 : c.sampleRate;
    }

    public static int playerGetAudioChannels(long h) {
        Clip c = playerClip(h);
        return c == null ? 0 : c.channels;
    }

    public static long playerGetDuration(long h) {
        Clip c = playerClip(h);
        return c == null ? 0 : c.durationUs * SCALE / 1000000;
    }

    public static int playerGetScale(long h) {
        return players.containsKey(h) ? SCALE : 0;
    }

    public static byte[] playerGetSPS(long h) {
        Clip c = playerClip(h);
        return c == null ? null : annexB(c.sps);
    }

    public static byte[] playerGetPPS(long h) {
        Clip c = playerClip(h);
        return c == null ? null : annexB(c.pps);
    }

    public static byte[] playerGetAACConfig(long h) {
        Clip c = playerClip(h);
        return c == null || c.aacConfig == null ? null : c.aacConfig.clone();
    }

    private static final List<Long> runs = new java.util.concurrent.CopyOnWriteArrayList<Long>();

    /** Where the file players started (or seeked) to, in order: the key frames' times in ms. */
    public static List<Long> playerRuns() {
        return new ArrayList<Long>(runs);
    }

    /** Starts (or seeks) at the last key frame at or before ms. */
    public static void playerRun(long h, long ms) {
        Player p = players.get(h);
        if (p == null)
            return;
        synchronized (p) {
            int start = 0;
            for (int i = 0; i < p.clip.packets.size(); i++) {
                Packet pk = p.clip.packets.get(i);
                if (pk.video && pk.key && pk.ptsUs <= ms * 1000)
                    start = i;
            }
            p.next = start;
            p.endSent = false;
            p.running = true;
            runs.add(p.clip.packets.isEmpty() ? 0 : p.clip.packets.get(start).ptsUs / 1000);
        }
    }

    /** Samples in file order; after the last one an end sample (type 0), then -1. */
    public static long playerGetNextSample(long h) {
        Player p = players.get(h);
        if (p == null)
            return -1;
        synchronized (p) {
            if (!p.running)
                return 0;
            Sample s = new Sample();
            if (p.next >= p.clip.packets.size()) {
                if (p.endSent)
                    return -1;
                p.endSent = true;
                s.type = 0;
                s.time = p.clip.durationUs * SCALE / 1000000;
                return put(s);
            }
            Packet pk = p.clip.packets.get(p.next++);
            s.type = pk.video ? (pk.key ? 3 : 4) : 5;
            s.time = Math.max(0, pk.ptsUs) * SCALE / 1000000;
            s.data = pk.video ? annexBFrame(p.clip, pk.data) : pk.data;
            return put(s);
        }
    }

    public static void playerStop(long h) {
        Player p = players.get(h);
        if (p != null)
            p.running = false;
    }

    public static void freePlayer(long h) {
        players.remove(h);
    }

    // ---------------------------------------------------------------- clips

    static Clip clip(File file) throws Exception {
        String key = file.getCanonicalPath() + ":" + file.lastModified() + ":" + file.length();
        Clip c = clips.get(key);
        if (c == null) {
            c = probe(file);
            clips.put(key, c);
        }
        return c;
    }

    /** Reads streams, extradata and packets (with their bytes) through ffprobe's hex dumps. */
    private static Clip probe(File file) throws Exception {
        Process proc = new ProcessBuilder("ffprobe", "-v", "error", "-show_format", "-show_streams",
                "-show_packets", "-show_data", file.getPath()).redirectErrorStream(false).start();
        proc.getOutputStream().close();
        Clip c = new Clip();
        List<Packet> all = new ArrayList<Packet>();
        Map<String, String> block = new HashMap<String, String>();
        ByteArrayOutputStream hex = null;
        String hexKey = null;
        int videoIndex = -1, audioIndex = -1;
        boolean format = false;
        BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (hex != null && line.length() > 10 && line.charAt(8) == ':') {
                String digits = line.substring(10, Math.min(line.length(), 50)).replace(" ", "");
                for (int i = 0; i + 1 < digits.length(); i += 2)
                    hex.write(Integer.parseInt(digits.substring(i, i + 2), 16));
                continue;
            }
            if (hex != null) {
                block.put(hexKey, hexString(hex.toByteArray()));
                hex = null;
            }
            if (line.startsWith("[STREAM]") || line.startsWith("[PACKET]")) {
                block.clear();
            } else if (line.equals("[FORMAT]")) {
                format = true;
            } else if (line.equals("[/FORMAT]")) {
                format = false;
            } else if (line.equals("[/STREAM]")) {
                int index = Integer.parseInt(block.get("index"));
                String type = block.get("codec_type");
                byte[] extra = bytes(block.get("extradata"));
                if ("video".equals(type) && "h264".equals(block.get("codec_name")) && videoIndex < 0 && extra != null) {
                    videoIndex = index;
                    c.width = Integer.parseInt(block.get("width"));
                    c.height = Integer.parseInt(block.get("height"));
                    readAvcC(c, extra);
                } else if ("audio".equals(type) && "aac".equals(block.get("codec_name")) && audioIndex < 0) {
                    audioIndex = index;
                    c.channels = Integer.parseInt(block.get("channels"));
                    c.sampleRate = Integer.parseInt(block.get("sample_rate"));
                    c.aacConfig = extra;
                }
            } else if (line.equals("[/PACKET]")) {
                Packet p = new Packet();
                p.stream = Integer.parseInt(block.get("stream_index"));
                p.key = block.get("flags").startsWith("K");
                String pts = block.get("pts_time");
                p.ptsUs = pts == null || pts.equals("N/A") ? 0 : Math.round(Double.parseDouble(pts) * 1000000);
                p.data = bytes(block.get("data"));
                if (p.data != null)
                    all.add(p);
            } else {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    String k = line.substring(0, eq), v = line.substring(eq + 1);
                    if (format && k.equals("duration") && !v.equals("N/A"))
                        c.durationUs = Math.round(Double.parseDouble(v) * 1000000);
                    if (v.isEmpty() && (k.equals("extradata") || k.equals("data"))) {
                        hex = new ByteArrayOutputStream();
                        hexKey = k;
                    } else {
                        block.put(k, v);
                    }
                }
            }
        }
        if (proc.waitFor() != 0)
            throw new IllegalArgumentException("not a media file: " + file);
        // ffprobe lists the packets before the streams they belong to
        for (Packet p : all) {
            if (p.stream != videoIndex && p.stream != audioIndex)
                continue;
            p.video = p.stream == videoIndex;
            c.packets.add(p);
            if (p.video)
                c.video.add(p);
        }
        return c;
    }

    /** The SPS/PPS of an avcC record, and the size of its NAL length fields. */
    private static void readAvcC(Clip c, byte[] avcC) {
        c.nalLength = (avcC[4] & 3) + 1;
        int pos = 6;
        int spsLen = ((avcC[pos] & 0xff) << 8) | (avcC[pos + 1] & 0xff);
        c.sps = java.util.Arrays.copyOfRange(avcC, pos + 2, pos + 2 + spsLen);
        pos += 2 + spsLen + 1;
        int ppsLen = ((avcC[pos] & 0xff) << 8) | (avcC[pos + 1] & 0xff);
        c.pps = java.util.Arrays.copyOfRange(avcC, pos + 2, pos + 2 + ppsLen);
    }

    /** Length-prefixed NAL units to Annex B (start codes). */
    private static byte[] annexBFrame(Clip c, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
        int pos = 0;
        while (pos + c.nalLength <= data.length) {
            int len = 0;
            for (int i = 0; i < c.nalLength; i++)
                len = (len << 8) | (data[pos + i] & 0xff);
            pos += c.nalLength;
            len = Math.min(len, data.length - pos);
            out.write(START, 0, 4);
            out.write(data, pos, len);
            pos += len;
        }
        return out.toByteArray();
    }

    private static byte[] annexB(byte[] nal) {
        if (nal == null)
            return null;
        byte[] out = new byte[nal.length + 4];
        System.arraycopy(START, 0, out, 0, 4);
        System.arraycopy(nal, 0, out, 4, nal.length);
        return out;
    }

    /** Width and height from an H.264 SPS (frame cropping applied). */
    static int[] spsSize(byte[] sps) {
        // drop emulation-prevention bytes
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        for (int i = 0; i < sps.length; i++) {
            if (i >= 2 && sps[i] == 3 && sps[i - 1] == 0 && sps[i - 2] == 0)
                continue;
            rbsp.write(sps[i]);
        }
        Bits b = new Bits(rbsp.toByteArray());
        b.u(8); // NAL header
        int profile = b.u(8);
        b.u(16); // constraints, level
        b.ue(); // sps id
        int chroma = 1;
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                || profile == 83 || profile == 86 || profile == 118 || profile == 128) {
            chroma = b.ue();
            if (chroma == 3)
                b.u(1);
            b.ue();
            b.ue();
            b.u(1);
            if (b.u(1) == 1)
                throw new IllegalArgumentException("scaling matrices");
        }
        b.ue(); // log2_max_frame_num
        int pocType = b.ue();
        if (pocType == 0) {
            b.ue();
        } else if (pocType == 1) {
            b.u(1);
            b.se();
            b.se();
            int n = b.ue();
            for (int i = 0; i < n; i++)
                b.se();
        }
        b.ue(); // max_num_ref_frames
        b.u(1);
        int w = (b.ue() + 1) * 16;
        int mapUnits = b.ue() + 1;
        int mbsOnly = b.u(1);
        int h = mapUnits * 16 * (2 - mbsOnly);
        if (mbsOnly == 0)
            b.u(1);
        b.u(1);
        if (b.u(1) == 1) {
            int cx = chroma == 0 || chroma == 3 ? 1 : 2;
            int cy = (chroma == 1 ? 2 : 1) * (2 - mbsOnly);
            int l = b.ue(), r = b.ue(), t = b.ue(), bo = b.ue();
            w -= (l + r) * cx;
            h -= (t + bo) * cy;
        }
        return new int[]{w, h};
    }

    private static final class Bits {
        final byte[] d;
        int pos;

        Bits(byte[] d) {
            this.d = d;
        }

        int u(int n) {
            int v = 0;
            for (int i = 0; i < n; i++, pos++) {
                if (pos / 8 >= d.length)
                    throw new IllegalArgumentException("short SPS");
                v = (v << 1) | ((d[pos / 8] >> (7 - pos % 8)) & 1);
            }
            return v;
        }

        int ue() {
            int zeros = 0;
            while (u(1) == 0)
                zeros++;
            return (1 << zeros) - 1 + (zeros == 0 ? 0 : u(zeros));
        }

        int se() {
            int k = ue();
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }
    }

    private static String hexString(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    private static byte[] bytes(String hex) {
        if (hex == null || hex.isEmpty())
            return null;
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        java.io.InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        while (in.read(buf) >= 0) {
        }
        if (p.waitFor() != 0)
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
