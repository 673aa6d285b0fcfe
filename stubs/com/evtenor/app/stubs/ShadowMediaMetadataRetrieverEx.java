/*
 * Answers MediaMetadataRetriever calls for a file path from one ffprobe result kept in probe. Each
 * frame getter runs ffmpeg for a single PNG, trying the requested time, then half a second before
 * the end, then the start. With no probe, every call goes to Robolectric's shadow.
 */
package com.evtenor.app.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the phone's media framework behind android.media.MediaMetadataRetriever for a file path:
 * the metadata (duration, video size, rotation, mime type, tracks...) come from ffprobe and the frames from
 * ffmpeg. Other data sources keep Robolectric's behaviour.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetrieverEx extends ShadowMediaMetadataRetriever {

    private String path;
    private JSONObject probe;

    /** As on the phone, a path that is no readable media file is refused with IllegalArgumentException. */
    @Implementation
    @Override
    protected void setDataSource(String path) {
        JSONObject p = Ffmpeg.probe(path);
        if (p == null) {
            throw new IllegalArgumentException("setDataSource failed: status = 0x80000000");
        }
        this.path = path;
        this.probe = p;
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        if (probe == null) {
            return super.extractMetadata(key);
        }
        JSONObject video = Ffmpeg.stream(probe, "video");
        JSONObject audio = Ffmpeg.stream(probe, "audio");
        JSONObject format = probe.optJSONObject("format");
        JSONObject tags = format.optJSONObject("tags");
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(Math.round(Ffmpeg.duration(probe) * 1000));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : String.valueOf(video.optInt("width"));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : String.valueOf(video.optInt("height"));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video == null ? null : String.valueOf(Ffmpeg.rotation(video));
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return video == null ? null : "yes";
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return audio == null ? null : "yes";
            case MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS:
                return String.valueOf(probe.optJSONArray("streams").length());
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                return format.has("bit_rate") ? format.optString("bit_rate") : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT:
                return video == null || !video.has("nb_frames") ? null : video.optString("nb_frames");
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return mime(format.optString("format_name"), video != null);
            case MediaMetadataRetriever.METADATA_KEY_TITLE:
                return tags == null || !tags.has("title") ? null : tags.optString("title");
            case MediaMetadataRetriever.METADATA_KEY_ARTIST:
                return tags == null || !tags.has("artist") ? null : tags.optString("artist");
            case MediaMetadataRetriever.METADATA_KEY_ALBUM:
                return tags == null || !tags.has("album") ? null : tags.optString("album");
            // Keys not handled above give null here even where the file carries them, unlike the
            // platform, which also reports keys such as date, genre and location.
            default:
                return null;
        }
    }

    /** The container's mime type as the phone names it. */
    static String mime(String formatName, boolean hasVideo) {
        String f = formatName.toLowerCase(Locale.US);
        if (f.contains("mp4") || f.contains("mov")) {
            return hasVideo ? "video/mp4" : "audio/mp4";
        } else if (f.equals("mp3")) {
            return "audio/mpeg";
        } else if (f.contains("wav")) {
            return "audio/x-wav";
        } else if (f.contains("matroska")) {
            return hasVideo ? "video/x-matroska" : "audio/x-matroska";
        } else if (f.contains("aac")) {
            return "audio/aac-adts";
        } else if (f.contains("ogg")) {
            return "audio/ogg";
        } else if (f.contains("flac")) {
            return "audio/flac";
        } else if (f.contains("avi")) {
            return "video/avi";
        } else if (f.contains("mpegts")) {
            return "video/mp2ts";
        }
        return null;
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        // params is ignored in this stub; the platform uses its preferred bitmap config.
        return getFrameAtTime(timeUs, option);
    }

    /**
     * The frame at timeUs (a negative time: the first), decoded by ffmpeg; for the SYNC options the key frame
     * before it. Past the end, the last frame. Null when the file has no video.
     */
    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (probe == null) {
            return super.getFrameAtTime(timeUs, option);
        }
        return frame(timeUs, option, -1, -1);
    }

    @Implementation
    @Override
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        if (probe == null) {
            return super.getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
        }
        return frame(timeUs, option, dstWidth, dstHeight);
    }

    private Bitmap frame(long timeUs, int option, int w, int h) {
        if (Ffmpeg.stream(probe, "video") == null) {
            return null;
        }
        String t = String.format(Locale.US, "%.6f", Math.max(0, timeUs) / 1e6);
        boolean sync = option != MediaMetadataRetriever.OPTION_CLOSEST;
        String scale = w > 0 && h > 0 ? "scale=" + w + ":" + h + ":force_original_aspect_ratio=decrease" : "null";
        for (String[] seek : new String[][]{{"-ss", t}, {"-sseof", "-0.5"}, {"-ss", "0"}}) {
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error"));
            if (sync) {
                cmd.add("-noaccurate_seek");
            }
            cmd.addAll(Arrays.asList(seek[0], seek[1], "-i", path, "-frames:v", "1", "-vf", scale,
                    "-f", "image2pipe", "-c:v", "png", "pipe:1"));
            byte[] png = Ffmpeg.output(cmd);
            if (png != null && png.length > 0) {
                return BitmapFactory.decodeByteArray(png, 0, png.length);
            }
        }
        return null;
    }
}
