/*
 * Hands each FFmpegKit call to the ffmpeg command-line program, run as a child process, and keeps
 * the merge, encoder and command state in static fields guarded by LOCK. A merge needs initMerge
 * to probe the inputs and sum their lengths before merge runs; stopMerge can end it from another
 * thread. An encode needs initEncoder first; encodeFrame then writes raw frames to the child's
 * input, and endEncode closes that input and waits for the file.
 */
package com.evtenor.app.stubs;

import com.evtenor.app.camorama.ffmpegkit.FFmpegKit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for FFmpeg: the native libraries (avutil ... ffmpegkit) behind
 * com.evtenor.app.camorama.ffmpegkit.FFmpegKit. Each member hands the same work to Debian's ffmpeg program.
 */
@Implements(FFmpegKit.class)
public class ShadowFFmpegKit {

    private static final Object LOCK = new Object();
    // merge
    private static String mergeOut;
    private static String[] mergeIn;
    private static double mergeTotal;
    private static volatile float mergeProgress;
    private static Process mergeProcess;
    private static volatile boolean mergeStopped;
    // encoder
    private static Process encoder;
    private static OutputStream encoderIn;
    private static String encoderOut;
    private static int encoderFrames;
    // runCmd
    private static volatile int cmdProgress;

    /** Skips System.loadLibrary: the libraries are not here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Writes the video's frame at time seconds (its last frame when shorter) as a JPEG; 0 on success. */
    @Implementation
    public static int getThumbnail(String videoPath, String framePath, int time) {
        if (videoPath == null || framePath == null || !new File(videoPath).isFile()) {
            return -1;
        }
        File out = new File(framePath);
        out.delete();
        for (String[] seek : new String[][]{{"-ss", String.valueOf(time)}, {"-sseof", "-0.5"}, {"-ss", "0"}}) {
            int ret = Ffmpeg.run(seek[0], seek[1], "-i", videoPath, "-frames:v", "1", "-f", "image2",
                    "-c:v", "mjpeg", "-update", "1", "-y", framePath);
            if (ret == 0 && out.length() > 0) {
                return 0;
            }
        }
        out.delete();
        return -1;
    }

    /** Opens the inputs: false when one is missing or has no video. */
    @Implementation
    public static boolean initMerge(String outPath, String[] inFilesPath) {
        synchronized (LOCK) {
            mergeProgress = 0;
            mergeStopped = false;
            mergeOut = null;
            if (outPath == null || inFilesPath == null || inFilesPath.length == 0) {
                return false;
            }
            double total = 0;
            for (String in : inFilesPath) {
                org.json.JSONObject probe = Ffmpeg.probe(in);
                if (Ffmpeg.stream(probe, "video") == null) {
                    return false;
                }
                total += Ffmpeg.duration(probe);
            }
            mergeOut = outPath;
            mergeIn = inFilesPath.clone();
            mergeTotal = total;
            return true;
        }
    }

    /** Joins the inputs into the output (streams copied); returns once the file is whole. */
    @Implementation
    public static boolean merge() {
        File list;
        Process p;
        synchronized (LOCK) {
            if (mergeOut == null || mergeStopped) {
                return false;
            }
            try {
                list = File.createTempFile("merge", ".txt");
                StringBuilder sb = new StringBuilder();
                for (String in : mergeIn) {
                    sb.append("file '").append(new File(in).getAbsolutePath().replace("'", "'\\''")).append("'\n");
                }
                java.nio.file.Files.write(list.toPath(), sb.toString().getBytes("UTF-8"));
                new File(mergeOut).delete();
                List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error",
                        "-progress", "pipe:1", "-f", "concat", "-safe", "0", "-i", list.getPath(),
                        "-c", "copy", "-f", "mp4", "-y", mergeOut));
                p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                mergeProcess = p;
            } catch (Exception e) {
                return false;
            }
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("out_time_us=") && mergeTotal > 0) {
                    try {
                        double t = Long.parseLong(line.substring(12).trim()) / 1e6;
                        mergeProgress = (float) Math.min(0.99, Math.max(0, t / mergeTotal));
                    } catch (NumberFormatException ignored) {
                        // "N/A" before the first packet
                    }
                }
            }
            int ret = p.waitFor();
            boolean ok = ret == 0 && !mergeStopped && new File(mergeOut).length() > 0;
            if (ok) {
                mergeProgress = 1f;
            } else {
                new File(mergeOut).delete();
            }
            return ok;
        } catch (Exception e) {
            return false;
        } finally {
            list.delete();
            synchronized (LOCK) {
                mergeProcess = null;
            }
        }
    }

    @Implementation
    public static boolean stopMerge() {
        synchronized (LOCK) {
            mergeStopped = true;
            if (mergeProcess != null) {
                mergeProcess.destroy();
            }
            return true;
        }
    }

    /** 0..1; below 1 until merge has returned with the file whole. */
    @Implementation
    public static float getMergeProgress() {
        return mergeProgress;
    }

    /**
     * Prepares an H.264 MP4 of width x height at 30 frames a second. The callers (FFmpegEncoder.Prepare) pass
     * their own tag first and the output file second, so the second argument is where the video goes.
     */
    @Implementation
    public static int initEncoder(String outPath, String obsPath, int width, int height) {
        synchronized (LOCK) {
            stopEncoder();
            File parent = obsPath == null ? null : new File(obsPath).getAbsoluteFile().getParentFile();
            if (parent == null || !parent.isDirectory() || width <= 0 || height <= 0) {
                return -1;
            }
            try {
                new File(obsPath).delete();
                encoder = Ffmpeg.start(Arrays.asList("-f", "rawvideo", "-pix_fmt", "rgba",
                        "-s", width + "x" + height, "-r", "30", "-i", "pipe:0", "-vf", "vflip,scale=trunc(iw/2)*2:trunc(ih/2)*2",
                        "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                        "-f", "mp4", "-y", obsPath));
                encoderIn = encoder.getOutputStream();
                encoderOut = obsPath;
                encoderFrames = 0;
                return 0;
            } catch (Exception e) {
                encoder = null;
                return -1;
            }
        }
    }

    /** One frame of RGBA rows as glReadPixels reads them (bottom row first). 0 when taken. */
    @Implementation
    public static int encodeFrame(long time, byte[] yuvData) {
        synchronized (LOCK) {
            if (encoderIn == null || yuvData == null) {
                return -1;
            }
            try {
                encoderIn.write(yuvData);
                encoderFrames++;
                return 0;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /** Ends the encode; the MP4 is complete when this returns. */
    @Implementation
    public static void endEncode() {
        synchronized (LOCK) {
            if (encoder == null) {
                return;
            }
            try {
                encoderIn.close();
                encoder.waitFor();
            } catch (Exception e) {
                encoder.destroyForcibly();
            }
            if (encoderFrames == 0) {
                new File(encoderOut).delete();
            }
            encoder = null;
            encoderIn = null;
        }
    }

    @Implementation
    public static void releaseEncoder() {
        synchronized (LOCK) {
            stopEncoder();
        }
    }

    /** Runs the argument list (cmd[0] is the program's name, "ffmpeg") and returns ffmpeg's exit code. */
    @Implementation
    public static int runCmd(int workDir, String[] cmd) {
        if (cmd == null || cmd.length < 2) {
            return -1;
        }
        cmdProgress = 0;
        int ret = Ffmpeg.run(Arrays.asList(cmd).subList(1, cmd.length));
        cmdProgress = 100;
        return ret;
    }

    @Implementation
    public static int getCmdProgress() {
        return cmdProgress;
    }

    private static void stopEncoder() {
        if (encoder != null) {
            encoder.destroyForcibly();
            encoder = null;
            encoderIn = null;
        }
    }

    /** Frames the running encoder has been given (for tests). */
    public static int encodedFrames() {
        return encoderFrames;
    }

    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            stopEncoder();
            if (mergeProcess != null) {
                mergeProcess.destroyForcibly();
            }
            mergeProcess = null;
            mergeOut = null;
            mergeProgress = 0;
            mergeStopped = false;
            encoderFrames = 0;
            cmdProgress = 0;
        }
    }
}
