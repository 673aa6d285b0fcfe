package com.evtenor.app.camorama.encoder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MuxFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 32);
    private final MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);

    private String mp4(String name, MediaFormat first, String firstData, MediaFormat second, String secondData)
            throws Exception {
        String path = tmp.newFile(name).getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), first, firstData.getBytes(UTF_8));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), second, secondData.getBytes(UTF_8));
        return path;
    }

    @Test
    public void joinsTheAudioOfTheFirstFileToTheVideoOfTheSecond() throws Exception {
        String audioFile = mp4("audio.mp4", video, "[video of audio.mp4]", audio, "[audio of audio.mp4]");
        String videoFile = mp4("video.mp4", audio, "[audio of video.mp4]", video, "[video of video.mp4]");
        File out = new File(tmp.getRoot(), "out.mp4");

        assertTrue(MuxFile.Mux(audioFile, videoFile, out.getPath()));
        // The muxer shadow writes the samples as they come: the video track, then the audio.
        assertEquals("[video of video.mp4][audio of audio.mp4]", new String(Files.readAllBytes(out.toPath()), UTF_8));
    }
}
