package com.evtenor.app.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Not a stand-in itself: runs Debian's ffmpeg and ffprobe programs (package "ffmpeg") as processes for the
 * media stand-ins (ShadowFFmpegKit, ShadowMediaExtractorEx, ShadowMediaPlayerEx, ...).
 */
public final class Ffmpeg {
    private Ffmpeg() {
    }

    /** Runs ffmpeg with these arguments (no "ffmpeg" in front), output thrown away; returns its exit code. */
    public static int run(List<String> args) {
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.add("-nostdin");
        cmd.add("-loglevel");
        cmd.add("error");
        cmd.addAll(args);
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return -1;
            }
            return p.exitValue();
        } catch (Exception e) {
            return -1;
        }
    }

    public static int run(String... args) {
        return run(Arrays.asList(args));
    }

    /** Starts ffmpeg with these arguments; stdin is a pipe, stdout and stderr are thrown away. */
    public static Process start(List<String> args) throws java.io.IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.add("-loglevel");
        cmd.add("error");
        cmd.addAll(args);
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** Runs a program and returns its standard output, or null when it fails. */
    public static byte[] output(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroyForcibly();
                return null;
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** ffprobe's -show_format -show_streams as JSON, or null when the file is missing or not media. */
    public static JSONObject probe(String path) {
        return probe(path, false);
    }

    /** As probe; with packets also ffprobe's -show_packets (each with pts_time, pos, size, flags). */
    public static JSONObject probe(String path, boolean packets) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-of", "json",
                "-show_format", "-show_streams"));
        if (packets) {
            cmd.add("-show_packets");
        }
        cmd.add(path);
        byte[] out = output(cmd);
        if (out == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(new String(out, "UTF-8"));
            return o.has("format") ? o : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The first stream of this type ("video", "audio") of a probe, or null. */
    public static JSONObject stream(JSONObject probe, String type) {
        if (probe == null) {
            return null;
        }
        JSONArray s = probe.optJSONArray("streams");
        for (int i = 0; s != null && i < s.length(); i++) {
            if (type.equals(s.optJSONObject(i).optString("codec_type"))) {
                return s.optJSONObject(i);
            }
        }
        return null;
    }

    /** The file's duration in seconds (0 when unknown). */
    public static double duration(JSONObject probe) {
        if (probe == null) {
            return 0;
        }
        double d = probe.optJSONObject("format").optDouble("duration", 0);
        return Double.isNaN(d) ? 0 : d;
    }

    /** Clockwise rotation in degrees a stream is shown with (its "rotate" tag; side data count the other way), 0 when none. */
    public static int rotation(JSONObject stream) {
        if (stream == null) {
            return 0;
        }
        JSONArray sd = stream.optJSONArray("side_data_list");
        for (int i = 0; sd != null && i < sd.length(); i++) {
            if (sd.optJSONObject(i).has("rotation")) {
                return ((-sd.optJSONObject(i).optInt("rotation") % 360) + 360) % 360;
            }
        }
        JSONObject tags = stream.optJSONObject("tags");
        return tags == null ? 0 : tags.optInt("rotate", 0);
    }
}
