/*
 * Drives the editor end to end through EditorRun's helpers and checks each export by probing the
 * written file with ffprobe and ffmpeg. The first test crops an 8-second clip and replaces its
 * sound with a 1000 Hz tone. It first sees the export refused for low space, then waits for the
 * progress popup to close with one file in the share folder. The second test cancels an export
 * with the back key, then makes the codec encoder lost after 30 frames, so the whole 5-second clip
 * is encoded again through the FFmpeg stub.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.editor.EditorActivity;
import com.evtenor.app.camorama.editor.Timeline;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.stubs.ShadowFFmpegKit;
import com.evtenor.app.stubs.ShadowMediaCodecEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor's export to the album (crop, music, the codec and FFmpeg encoders) and its error paths: too
 * little space, a cancel, an encoder lost part way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorExportTest extends EditorRun {

    @Test
    public void exportWritesTheCropWithItsMusicIntoTheAlbum() throws Exception {
        final EditorActivity editor = editorWithCropAndMusic();
        Timeline timeline = editor.findViewById(R.id.etit_timeline);
        // The crop's length in seconds, dividing the timeline's times by 1e6; the duration and
        // frame probes below compare the output against it.
        double crop = (timeline.getRightTime() - timeline.getLeftTime()) / 1e6;

        // too little free space: refused, nothing started
        freeSpace(50L << 20);
        editor.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(editor.getString(R.string.save_error0), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isPlayerStateRun());
        assertEquals(0, edited().length);

        // 8L << 30 is 8 GiB, enough for the export to start.
        freeSpace(8L << 30);
        editor.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow progress = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(progress.isShowing());
        TextView percent = progress.getContentView().findViewById(R.id.progressTv2);
        final List<String> seen = new ArrayList<>();
        // Polls for up to 90 s, and records each percent text so a failure message shows what the
        // progress went through.
        assertTrue(waitFor(() -> {
            seen.add(percent.getText().toString());
            return edited().length == 1 && !progress.isShowing();
        }, 90000));
        // At least one reading other than 0% shows the progress moved before the popup closed.
        assertTrue(seen.toString(), seen.stream().anyMatch(t -> !t.equals("0%")));
        assertEquals(editor.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast());

        File out = edited()[0];
        assertEquals("h264", probe(out, "v:0", "stream=codec_name"));
        assertEquals(crop, Double.parseDouble(probe(out, "v:0", "stream=duration")), 0.2);
        // At 30 fps the frame count must be the crop times 30, within 3 frames; a 4 s crop, for
        // example, gives 120.
        assertEquals(Math.round(crop * 30), Long.parseLong(probe(out, "v:0", "stream=nb_read_frames")), 3);
        // The width follows the 720p setting, not the 320-pixel-wide source clip.
        assertEquals("720", probe(out, "v:0", "stream=width"));
        // the music alone: the video's own tone was dropped
        assertEquals("aac", probe(out, "a:0", "stream=codec_name"));
        // The music's 1000 Hz tone must be above -40 dB, and the clip's 440 Hz tone at least 20 dB
        // below it, because the original sound was switched off.
        assertTrue(level(out, 1000) > -40);
        assertTrue(level(out, 440) < level(out, 1000) - 20);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void aCancelledExportLeavesNothingAndALostEncoderFallsBackToFFmpeg() throws Exception {
        final EditorActivity editor = openEditor(openPlayer("clip.mp4", 5, 30));
        editor.configs.setResolution("720p");
        freeSpace(8L << 30);

        // cancelled part way: the back key on the progress
        editor.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final PopupWindow progress = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final TextView percent = progress.getContentView().findViewById(R.id.progressTv2);
        // Waits until the progress leaves 0%, so that the cancel lands part way through the export
        // rather than before it.
        assertTrue(waitFor(() -> !percent.getText().toString().equals("0%"), 30000));
        View popup = progress.getContentView().getRootView();
        // Both key down and key up go to the popup's root view, as a real back press does.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertFalse(editor.isFinishing());
        // 1.5 s of real time lets the cancelled export stop before the checks that no shared file,
        // no temp .mp4 and no FFmpeg-encoded frames remain.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, edited().length);
        assertEquals(0, files(Constants.PATH_TMP, ".mp4").length);
        assertEquals(0, ShadowFFmpegKit.encodedFrames());

        // the phone takes the codec back after 30 frames: the code encodes again through FFmpeg
        ShadowMediaCodecEx.reclaimNextEncoderAfter(30);
        editor.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final PopupWindow again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(waitFor(() -> edited().length == 1 && !again.isShowing(), 120000));
        assertEquals(editor.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast());
        File out = edited()[0];
        assertEquals("h264", probe(out, "v:0", "stream=codec_name"));
        // The clip is 5 s at 30 fps, so 150 frames; the stub's count matching this shows FFmpeg
        // encoded the whole clip, not only the 120 frames left after the codec was lost.
        assertEquals(150, Long.parseLong(probe(out, "v:0", "stream=nb_read_frames")), 3);
        assertEquals(150, ShadowFFmpegKit.encodedFrames(), 3);
        assertEquals(5.0, Double.parseDouble(probe(out, "v:0", "stream=duration")), 0.2);
        // the video's own sound, cut to the same length
        assertEquals("aac", probe(out, "a:0", "stream=codec_name"));
        // No music was picked, so the clip's own 440 Hz tone must stay above -30 dB.
        assertTrue(level(out, 440) > -30);
    }
}
