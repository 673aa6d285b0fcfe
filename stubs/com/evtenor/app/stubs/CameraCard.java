package com.evtenor.app.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the camera's memory card, the part of the camera (native library "camo" behind XW) that
 * holds the recorded files: folders of real H.264 MP4 videos (made with Debian's ffmpeg, in a temporary
 * folder) and JPEG photos, each with its size and its camera-local time, the index of the recordings
 * whose clips belong together, and the transfers that copy a file to the phone at the card's pace.
 * ShadowXW's card section answers the card's calls from here; Camera puts files on the card.
 * A video with GPS carries its GPS and G-sensor bytes in two boxes appended to the MP4 ("cgps", "cgyr",
 * text lines, see ShadowLibGData, which decodes them).
 */
public final class CameraCard {

    private CameraCard() {
    }

    /** One file on the card. */
    static final class CardFile {
        final String root, folder, name;
        final File file;
        final long time;

        CardFile(String root, String folder, String name, File file, long time) {
            this.root = root;
            this.folder = folder;
            this.name = name;
            this.file = file;
            this.time = time;
        }
    }

    /** What GetMP4Info reads off a video. */
    static final class Mp4 {
        int width, height, durationMs, size;
        byte[] sps, pps, keyFrame, gps, gyro;
    }

    /** A download: the card file copied from an offset into the phone's file at the card's pace. */
    static final class Transfer {
        String ip;
        CardFile src;
        File target;
        long offset, copied, startedAt;
        boolean running;
    }

    private static File dir;
    private static File cache;
    /** "video" / "image" root → folder → name → file. */
    private static final Map<String, TreeMap<String, TreeMap<String, CardFile>>> roots = new HashMap<>();
    /** Number ranges of the recordings whose clips belong together. */
    private static final List<int[]> recordings = new ArrayList<>();
    private static final Map<Long, Mp4> infos = new HashMap<>();
    private static final Map<Long, byte[]> photos = new HashMap<>();
    private static final Map<Long, Transfer> transfers = new HashMap<>();
    private static long nextHandle = 1;
    private static long bytesPerSecond = 16 * 1024;

    /** An empty card (what Format leaves), transfers at the default pace. */
    public static synchronized void clear() {
        if (dir != null) {
            deleteTree(dir);
        }
        dir = null;
        roots.clear();
        recordings.clear();
        infos.clear();
        photos.clear();
        transfers.clear();
        bytesPerSecond = 16 * 1024;
    }

    static synchronized void setSpeed(long perSecond) {
        bytesPerSecond = perSecond;
    }

    // ---- putting files on the card ----

    /**
     * Records a video of the given size and length into folder/name; speedsKmh (one a second) give it
     * a GPS track and G-sensor samples, none give a video without GPS.
     */
    static synchronized File putVideo(String folder, String name, long cameraTime, int width, int height,
                                      int seconds, float... speedsKmh) throws IOException {
        File file = newFile("video", folder, name);
        Files.copy(encoded(width, height, seconds).toPath(), file.toPath());
        if (speedsKmh != null && speedsKmh.length > 0) {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(box("cgps", gpsTrack(cameraTime, speedsKmh)));
                out.write(box("cgyr", gSensor(speedsKmh)));
            }
        }
        add("video", folder, name, file, cameraTime);
        return file;
    }

    /** The clips CAMO<first>.MP4 … CAMO<last>.MP4 are one recording (GetIndexList lists their range). */
    static synchronized void recording(int first, int last) {
        recordings.add(new int[]{first, last});
    }

    /** A photo: a real JPEG of the given size. */
    static synchronized File putPhoto(String folder, String name, long cameraTime, int width, int height)
            throws IOException {
        File file = newFile("image", folder, name);
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height,
                "-frames:v", "1", "-y", file.getPath());
        add("image", folder, name, file, cameraTime);
        return file;
    }

    /** The file on the card at "video/<folder>/<name>" or "image/<folder>/<name>", or null. */
    static synchronized File file(String path) {
        CardFile f = find(path);
        return f == null ? null : f.file;
    }

    /** Takes a file off the card behind the app's back (as the camera's own delete does). */
    static synchronized boolean delete(String path) {
        CardFile f = find(path);
        if (f == null) {
            return false;
        }
        roots.get(f.root).get(f.folder).remove(f.name);
        if (roots.get(f.root).get(f.folder).isEmpty()) {
            roots.get(f.root).remove(f.folder);
        }
        f.file.delete();
        return true;
    }

    /** All paths on the card, "video/<folder>/<name>", sorted. */
    static synchronized List<String> paths() {
        List<String> list = new ArrayList<>();
        for (String root : new String[]{"image", "video"}) {
            if (roots.containsKey(root)) {
                for (TreeMap<String, CardFile> folder : roots.get(root).values()) {
                    for (CardFile f : folder.values()) {
                        list.add(root + "/" + f.folder + "/" + f.name);
                    }
                }
            }
        }
        return list;
    }

    static synchronized long usedBytes() {
        long used = 0;
        for (TreeMap<String, TreeMap<String, CardFile>> root : roots.values()) {
            for (TreeMap<String, CardFile> folder : root.values()) {
                for (CardFile f : folder.values()) {
                    used += f.file.length();
                }
            }
        }
        return used;
    }

    // ---- the card's answers (ShadowXW's card section) ----

    /** GetVideoFolders: one folder name a line. */
    static synchronized String videoFolders() {
        StringBuilder sb = new StringBuilder();
        if (roots.containsKey("video")) {
            for (String folder : roots.get("video").keySet()) {
                sb.append(folder).append('\n');
            }
        }
        return sb.toString();
    }

    /** GetVideoFiles: "<name>/<size>/<camera-local seconds>" a line. */
    static synchronized String videoFiles(String folder) {
        StringBuilder sb = new StringBuilder();
        TreeMap<String, CardFile> files = roots.containsKey("video") ? roots.get("video").get(folder) : null;
        if (files != null) {
            for (CardFile f : files.values()) {
                sb.append(f.name).append('/').append(f.file.length()).append('/').append(f.time).append('\n');
            }
        }
        return sb.toString();
    }

    /** GetIndexList: "MP4<first>_<last>" a line for each recording that still has clips. */
    static synchronized String indexList() {
        StringBuilder sb = new StringBuilder();
        for (int[] r : recordings) {
            sb.append("MP4").append(r[0]).append('_').append(r[1]).append('\n');
        }
        return sb.toString();
    }

    /** RemoveFile: up to ten space-separated paths leave the card (their bytes are given back); a path it lacks is passed over. */
    static synchronized long remove(String paths) {
        long freed = 0;
        for (String path : paths.trim().split(" +")) {
            File f = file(path);
            long size = f == null ? 0 : f.length();
            if (delete(path)) {
                freed += size;
            }
        }
        for (Iterator<int[]> it = recordings.iterator(); it.hasNext(); ) {
            int[] r = it.next();
            boolean left = false;
            for (int n = r[0]; n <= r[1] && !left; n++) {
                left = hasClip(String.format(Locale.US, "CAMO%04d.MP4", n));
            }
            if (!left) {
                it.remove();
            }
        }
        return freed;
    }

    /** GetMP4Info: a handle on what the video at path holds, 0 when the card has no such video. */
    static synchronized long mp4Info(String path) {
        CardFile f = find(path);
        if (f == null || !"video".equals(f.root)) {
            return 0;
        }
        try {
            Mp4 info = readMp4(Files.readAllBytes(f.file.toPath()));
            long h = nextHandle++;
            infos.put(h, info);
            return h;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** The info of a handle; an empty one for 0 or a freed handle (its getters then give null / 0). */
    static synchronized Mp4 mp4(long handle) {
        Mp4 info = infos.get(handle);
        return info != null ? info : new Mp4();
    }

    static synchronized void freeMp4(long handle) {
        infos.remove(handle);
    }

    /** GetJPGInfo: a handle on the photo at path, 0 when the card has no such photo. */
    static synchronized long jpgInfo(String path) {
        CardFile f = find(path);
        if (f == null || !"image".equals(f.root)) {
            return 0;
        }
        Bitmap photo = BitmapFactory.decodeFile(f.file.getPath());
        if (photo == null) {
            return 0;
        }
        Bitmap thumb = Bitmap.createScaledBitmap(photo, 160, Math.max(1, 160 * photo.getHeight() / photo.getWidth()), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // the camera's thumbnail record ends in ten bytes after the JPEG
        out.write(new byte[10], 0, 10);
        long h = nextHandle++;
        photos.put(h, out.toByteArray());
        return h;
    }

    static synchronized byte[] jpgThumbnail(long handle) {
        return photos.get(handle);
    }

    static synchronized void freeJpg(long handle) {
        photos.remove(handle);
    }

    // ---- transfers ----

    static synchronized long initDownload(String ip) {
        long h = nextHandle++;
        Transfer t = new Transfer();
        t.ip = ip;
        transfers.put(h, t);
        return h;
    }

    /** StartDownload: copies path from offset into target; false when the card lacks it or the task is unknown. */
    static synchronized boolean startDownload(long task, String path, long offset, String target) {
        // transfers the app left without stopping them went on meanwhile
        for (long other : transfers.keySet()) {
            pump(other);
        }
        Transfer t = transfers.get(task);
        CardFile f = find(path);
        if (t == null || f == null || target == null || offset < 0 || offset > f.file.length()) {
            return false;
        }
        t.src = f;
        t.target = new File(target);
        t.offset = offset;
        t.copied = 0;
        t.startedAt = SystemClock.uptimeMillis();
        t.running = true;
        return true;
    }

    /** Bytes in the phone's file so far, the resumed offset included. */
    static synchronized long downloadSize(long task) {
        Transfer t = pump(task);
        return t == null ? 0 : t.offset + t.copied;
    }

    static synchronized long totalSize(long task) {
        Transfer t = pump(task);
        return t == null || t.src == null ? 0 : t.src.file.length();
    }

    static synchronized boolean isDownloading(long task) {
        Transfer t = pump(task);
        return t != null && t.running;
    }

    /** UnInitDownload: stops the transfer where it is (what was copied stays) and frees the task. */
    static synchronized long uninitDownload(long task) {
        pump(task);
        return transfers.remove(task) != null ? 0 : -1;
    }

    /**
     * Copies what the card's pace allows since the start (by the phone's clock); a file gone from the
     * card or a camera out of reach stops it.
     */
    private static Transfer pump(long task) {
        Transfer t = transfers.get(task);
        if (t == null || !t.running) {
            return t;
        }
        if (find(t.src.root + "/" + t.src.folder + "/" + t.src.name) != t.src || !ShadowXW.reaches(t.ip)) {
            t.running = false;
            return t;
        }
        long total = t.src.file.length();
        long due = Math.min(total - t.offset, (SystemClock.uptimeMillis() - t.startedAt) * bytesPerSecond / 1000);
        if (due > t.copied) {
            try (RandomAccessFile in = new RandomAccessFile(t.src.file, "r");
                 RandomAccessFile out = new RandomAccessFile(t.target, "rw")) {
                byte[] buf = new byte[(int) (due - t.copied)];
                in.seek(t.offset + t.copied);
                in.readFully(buf);
                out.seek(t.offset + t.copied);
                out.write(buf);
                t.copied = due;
            } catch (IOException e) {
                t.running = false;
                return t;
            }
        }
        if (t.offset + t.copied >= total) {
            t.running = false;
        }
        return t;
    }

    // ---- inside ----

    private static boolean hasClip(String name) {
        if (roots.containsKey("video")) {
            for (TreeMap<String, CardFile> folder : roots.get("video").values()) {
                if (folder.containsKey(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static CardFile find(String path) {
        if (path == null) {
            return null;
        }
        String[] p = path.split("/");
        if (p.length != 3 || !roots.containsKey(p[0]) || !roots.get(p[0]).containsKey(p[1])) {
            return null;
        }
        return roots.get(p[0]).get(p[1]).get(p[2]);
    }

    private static File newFile(String root, String folder, String name) throws IOException {
        if (dir == null) {
            dir = Files.createTempDirectory("camera-card").toFile();
        }
        File d = new File(dir, root + "/" + folder);
        d.mkdirs();
        File file = new File(d, name);
        file.delete();
        return file;
    }

    private static void add(String root, String folder, String name, File file, long time) {
        if (!roots.containsKey(root)) {
            roots.put(root, new TreeMap<String, TreeMap<String, CardFile>>());
        }
        if (!roots.get(root).containsKey(folder)) {
            roots.get(root).put(folder, new TreeMap<String, CardFile>());
        }
        roots.get(root).get(folder).put(name, new CardFile(root, folder, name, file, time));
    }

    /** One encoded video of each size and length per run, made by ffmpeg (x264, key frame each second, AAC sound). */
    private static File encoded(int width, int height, int seconds) throws IOException {
        if (cache == null) {
            cache = Files.createTempDirectory("camera-card-videos").toFile();
            cache.deleteOnExit();
        }
        File f = new File(cache, width + "x" + height + "-" + seconds + ".mp4");
        if (!f.exists()) {
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                    "testsrc=size=" + width + "x" + height + ":rate=5:duration=" + seconds,
                    "-f", "lavfi", "-i", "sine=sample_rate=8000:duration=" + seconds, // the camera's microphone
                    "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "5",
                    "-c:a", "aac", "-b:a", "16k", "-y", f.getPath());
            f.deleteOnExit();
        }
        return f;
    }

    private static void run(String... cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = readAll(p);
        try {
            if (p.waitFor() != 0) {
                throw new IOException(String.join(" ", cmd) + ": " + new String(out));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(Process p) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = p.getInputStream().read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** A GPS track: one point a second from the start time, moving at each speed, turning 20° a second. */
    private static byte[] gpsTrack(long cameraTime, float[] speedsKmh) {
        StringBuilder sb = new StringBuilder("CGPS1\n");
        double lat = 31.2304, lon = 121.4737, heading = 0;
        for (int i = 0; i < speedsKmh.length; i++) {
            sb.append(String.format(Locale.US, "%d %.7f %.7f %.2f %.1f %d\n",
                    i * 1000L, lat, lon, speedsKmh[i], 4.0 + i, cameraTime + i));
            double metres = speedsKmh[i] / 3.6;
            lat += metres * Math.cos(Math.toRadians(heading)) / 111320.0;
            lon += metres * Math.sin(Math.toRadians(heading)) / (111320.0 * Math.cos(Math.toRadians(lat)));
            heading += 20;
        }
        return sb.toString().getBytes();
    }

    /** G-sensor samples a second: the change of speed along X (16384 = 1 g), gravity along Z. */
    private static byte[] gSensor(float[] speedsKmh) {
        StringBuilder sb = new StringBuilder("CGYR1\n");
        for (int i = 0; i < speedsKmh.length; i++) {
            double accel = i == 0 ? 0 : (speedsKmh[i] - speedsKmh[i - 1]) / 3.6 / 9.81;
            sb.append(String.format(Locale.US, "%d %d 0 16384\n", i * 1000L, Math.round(accel * 16384)));
        }
        return sb.toString().getBytes();
    }

    private static byte[] box(String type, byte[] payload) {
        byte[] b = new byte[8 + payload.length];
        putInt(b, 0, b.length);
        System.arraycopy(type.getBytes(), 0, b, 4, 4);
        System.arraycopy(payload, 0, b, 8, payload.length);
        return b;
    }

    // ---- reading an MP4: its first video track's size, avcC, first sample; duration; the GPS boxes ----

    static Mp4 readMp4(byte[] b) {
        Mp4 m = new Mp4();
        m.size = b.length;
        m.gps = ShadowLibGData.topBox(b, "cgps");
        m.gyro = ShadowLibGData.topBox(b, "cgyr");
        int[] moov = child(b, 0, b.length, "moov");
        int[] mvhd = child(b, moov[0], moov[1], "mvhd");
        boolean v1 = b[mvhd[0]] == 1;
        long scale = getInt(b, mvhd[0] + (v1 ? 20 : 12));
        long duration = v1 ? getLong(b, mvhd[0] + 24) : getInt(b, mvhd[0] + 16);
        m.durationMs = (int) (duration * 1000 / scale);
        for (int p = moov[0]; p < moov[1]; p += (int) getInt(b, p)) {
            if (!"trak".equals(type(b, p))) {
                continue;
            }
            int[] mdia = child(b, p + 8, p + (int) getInt(b, p), "mdia");
            int[] hdlr = child(b, mdia[0], mdia[1], "hdlr");
            if (!"vide".equals(new String(b, hdlr[0] + 8, 4))) {
                continue;
            }
            int[] minf = child(b, mdia[0], mdia[1], "minf");
            int[] stbl = child(b, minf[0], minf[1], "stbl");
            int[] stsd = child(b, stbl[0], stbl[1], "stsd");
            int entry = stsd[0] + 8;
            m.width = getShort(b, entry + 8 + 24);
            m.height = getShort(b, entry + 8 + 26);
            int[] avcC = child(b, entry + 8 + 78, entry + (int) getInt(b, entry), "avcC");
            int lengthSize = (b[avcC[0] + 4] & 3) + 1;
            int q = avcC[0] + 5;
            int nSps = b[q++] & 31;
            for (int i = 0; i < nSps; i++) {
                int len = getShort(b, q);
                if (m.sps == null) {
                    m.sps = slice(b, q, 2 + len);
                }
                q += 2 + len;
            }
            int nPps = b[q++] & 255;
            for (int i = 0; i < nPps; i++) {
                int len = getShort(b, q);
                if (m.pps == null) {
                    m.pps = slice(b, q, 2 + len);
                }
                q += 2 + len;
            }
            int[] stsz = child(b, stbl[0], stbl[1], "stsz");
            long size = getInt(b, stsz[0] + 4);
            if (size == 0) {
                size = getInt(b, stsz[0] + 12);
            }
            int[] stco = child(b, stbl[0], stbl[1], "stco");
            long offset = stco != null ? getInt(b, stco[0] + 8) : getLong(b, child(b, stbl[0], stbl[1], "co64")[0] + 8);
            // the first sample (an IDR frame) as the camera hands it out: NAL units behind start codes
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            for (long r = offset; r < offset + size; ) {
                int len = 0;
                for (int i = 0; i < lengthSize; i++) {
                    len = (len << 8) | (b[(int) r + i] & 255);
                }
                frame.write(new byte[]{0, 0, 0, 1}, 0, 4);
                frame.write(b, (int) r + lengthSize, len);
                r += lengthSize + len;
            }
            m.keyFrame = frame.toByteArray();
            break;
        }
        return m;
    }

    /** The body [start, end) of the first child box of that type between from and to, or null. */
    private static int[] child(byte[] b, int from, int to, String type) {
        for (int p = from; p + 8 <= to; ) {
            int size = (int) getInt(b, p);
            if (size < 8) {
                return null;
            }
            if (type.equals(type(b, p))) {
                return new int[]{p + 8, p + size};
            }
            p += size;
        }
        return null;
    }

    private static String type(byte[] b, int p) {
        return new String(b, p + 4, 4);
    }

    static long getInt(byte[] b, int p) {
        return ((long) (b[p] & 255) << 24) | ((b[p + 1] & 255) << 16) | ((b[p + 2] & 255) << 8) | (b[p + 3] & 255);
    }

    static void putInt(byte[] b, int p, long v) {
        b[p] = (byte) (v >> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
    }

    private static long getLong(byte[] b, int p) {
        return (getInt(b, p) << 32) | getInt(b, p + 4);
    }

    private static int getShort(byte[] b, int p) {
        return ((b[p] & 255) << 8) | (b[p + 1] & 255);
    }

    private static byte[] slice(byte[] b, int p, int len) {
        byte[] s = new byte[len];
        System.arraycopy(b, p, s, 0, len);
        return s;
    }
}
