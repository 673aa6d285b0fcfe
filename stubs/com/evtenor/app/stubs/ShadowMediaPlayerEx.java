package com.evtenor.app.stubs;

import android.media.MediaPlayer;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Stands in for the phone's media framework behind android.media.MediaPlayer for a file path: ffprobe gives
 * the file's real duration and video size, Robolectric's player runs the states, listeners and clock from
 * there. A missing file or one that is no media is refused with IOException, as on the phone.
 */
@Implements(MediaPlayer.class)
public class ShadowMediaPlayerEx extends ShadowMediaPlayer {

    private int videoWidth;
    private int videoHeight;

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        DataSource ds = DataSource.toDataSource(path);
        String file = path == null ? null
                : path.startsWith("file://") ? path.substring(7) : path.contains("://") ? null : path;
        if (file != null) {
            JSONObject probe = Ffmpeg.probe(file);
            if (probe == null) {
                addException(ds, new IOException("setDataSource failed."));
            } else {
                addException(ds, (RuntimeException) null); // a file refused before may be whole now
                addMediaInfo(ds, new MediaInfo((int) Math.round(Ffmpeg.duration(probe) * 1000), 0));
                JSONObject video = Ffmpeg.stream(probe, "video");
                if (video != null) {
                    boolean turned = Ffmpeg.rotation(video) % 180 != 0;
                    videoWidth = turned ? video.optInt("height") : video.optInt("width");
                    videoHeight = turned ? video.optInt("width") : video.optInt("height");
                }
            }
        }
        super.setDataSource(path);
    }

    /** With no media known (its data source was refused), 0 as on the phone rather than a throw. */
    @Implementation
    @Override
    protected int getDuration() {
        return getMediaInfo() == null ? 0 : super.getDuration();
    }

    @Implementation
    protected int getVideoWidth() {
        return videoWidth;
    }

    @Implementation
    protected int getVideoHeight() {
        return videoHeight;
    }
}
