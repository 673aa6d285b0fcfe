/*
 * Makes small MP4 files with the ffmpeg helper and muxes the audio of one with the video of
 * another. It then probes the result for the video's width and frame count and the audio's codec
 * and length. A call whose first input has no audio track must return false.
 */
package com.evtenor.app.camorama.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtenor.app.stubs.Ffmpeg;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MuxFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A small MP4: H.264 of that size for that long, with a tone when hz > 0. */
    private String mp4(String name, String size, double seconds, int hz) {
        String path = new File(tmp.getRoot(), name).getPath();
        String d = String.valueOf(seconds);
        // When hz is 0, only the test pattern is encoded, giving a video-only file. Otherwise a
        // sine tone is added as AAC, and -shortest ends the file with the shorter stream.
        int ret = hz > 0
                ? Ffmpeg.run("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10:duration=" + d, "-f", "lavfi",
                "-i", "sine=frequency=" + hz + ":duration=" + d, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                "-shortest", "-y", path)
                : Ffmpeg.run("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10:duration=" + d,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-y", path);
        // A non-zero exit means ffmpeg made no file, so the test stops here instead of failing
        // later inside Mux.
        assertEquals(0, ret);
        return path;
    }

    @Test
    public void joinsTheAudioOfTheFirstFileToTheVideoOfTheSecond() throws Exception {
        String audioFile = mp4("audio.mp4", "32x16", 1, 440);
        String videoFile = mp4("video.mp4", "64x32", 2, 0);
        File out = new File(tmp.getRoot(), "out.mp4");

        assertTrue(MuxFile.Mux(audioFile, videoFile, out.getPath()));
        JSONObject probe = Ffmpeg.probe(out.getPath());
        assertEquals(64, Ffmpeg.stream(probe, "video").getInt("width"));
        // The video file is 2 s at rate 10, so it has 20 frames. The audio keeps the 1 s length of
        // the tone file, checked within 0.1.
        assertEquals(20, Ffmpeg.stream(probe, "video").getInt("nb_frames"));
        assertEquals("aac", Ffmpeg.stream(probe, "audio").getString("codec_name"));
        assertEquals(1.0, Ffmpeg.stream(probe, "audio").getDouble("duration"), 0.1);

        // a file with no audio track gives no file to mux
        assertFalse(MuxFile.Mux(videoFile, videoFile, new File(tmp.getRoot(), "none.mp4").getPath()));
    }
}
