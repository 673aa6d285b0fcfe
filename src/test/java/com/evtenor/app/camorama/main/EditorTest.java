/*
 * Drives the video editor end to end under Robolectric. Each test builds its media, opens the
 * local player and then the editor, and checks each panel against the timeline, the values last
 * handed to the renderer, or the stored configuration. Actions are clicks, injected touch drags
 * and main-looper idling, so that posted work and animations finish before each assertion. The
 * helpers used here are inherited from EditorRun. Some checks read static state such as
 * VideoTemplate.Id or the stored audio setting, so the order of steps within a test matters.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.editor.AudioPlayerView;
import com.evtenor.app.camorama.editor.EditorActivity;
import com.evtenor.app.camorama.editor.FilterView;
import com.evtenor.app.camorama.editor.SettingsView;
import com.evtenor.app.camorama.editor.Timeline;
import com.evtenor.app.camorama.editor.VideoTemplate;
import com.evtenor.app.camorama.entity.AudioSetting;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor from the local player: timeline and crop, the videos it refuses, key frames, templates,
 * filters, settings and music, through the app's own editor on the media stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest extends EditorRun {

    @Test
    public void editorOpensFromTheLocalPlayerWithItsTimelineAndCrop() throws Exception {
        // The clip is 8 seconds at 30 frames a second, long and slow enough to pass the checks the
        // refusal test exercises.
        EditorActivity editor = openEditor(openPlayer("clip.mp4", 8, 30));
        Timeline timeline = editor.findViewById(R.id.etit_timeline);
        GridView ticks = timeline.findViewById(R.id.grid_view);
        // one tick a second, the whole video inside the crop
        assertEquals(8, ticks.getAdapter().getCount());
        // The total label shows the cropped length with one decimal and an s suffix; with nothing
        // cropped it reads the full 8 seconds.
        assertEquals("8.0s", text(editor, R.id.show_total));
        assertEquals(0, timeline.getLeftTime());
        // Timeline times are in microseconds, so 8 s is 8,000,000; the 1000 tolerance allows up to
        // a millisecond of difference at the right edge.
        assertEquals(8000000, timeline.getRightTime(), 1000);

        // crop: the left handle a second and a half in, the right one two seconds back
        View div = timeline.findViewById(R.id.div);
        View left = timeline.findViewById(R.id.div_left);
        View right = timeline.findViewById(R.id.div_right);
        // The column width is the pixel width of one second of video, so the drag offsets below
        // are seconds multiplied by this width.
        float second = ticks.getColumnWidth();
        // Both handles are dragged through the shared div view, starting at the handle's
        // horizontal centre; +1.5 columns moves the crop start about 1.5 s in.
        drag(div, (left.getLeft() + left.getRight()) / 2f, 1.5f * second);
        drag(div, (right.getLeft() + right.getRight()) / 2f, -2 * second);
        // Expected are a left edge of 1.5 s (1,500,000 µs) and a right edge of 8 − 2 = 6 s; the
        // 0.1 s tolerance absorbs the sub-pixel error of the drags.
        assertEquals(1500000, timeline.getLeftTime(), 100000);
        assertEquals(6000000, timeline.getRightTime(), 100000);
        // The total follows the crop, here about 6 − 1.5 = 4.5 s, formatted by the same
        // Utils.getTimeShow the editor uses.
        assertEquals(Utils.getTimeShow((timeline.getRightTime() - timeline.getLeftTime()) / 1e6f),
                text(editor, R.id.show_total));
        StartTest.savePng(editor, null, "editor-crop");
        // dragged back past the start (a frame laid out after each move), the left handle stops at 0
        long t = SystemClock.uptimeMillis();
        // The touch starts at the left handle's centre and halfway down the div, and every event
        // shares one down time so the view sees a single gesture.
        float x = (left.getLeft() + left.getRight()) / 2f, y = div.getHeight() / 2f;
        div.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 0.22 columns each, 16 ms apart, carry the handle 2.2 s leftwards from
            // about 1.5 s, which is roughly 0.7 s past the start.
            div.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * 0.22f * second, y, 0));
            // Idling 16 ms between moves lets the main looper lay out a frame after each move, as
            // the comment above requires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The up event lands at the final position, 176 ms after the down event and 16 ms after
        // the last move.
        div.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x - 2.2f * second, y, 0));
        // The check is exact, with no tolerance, so it shows the handle was clamped at zero rather
        // than merely close to it.
        assertEquals(0, timeline.getLeftTime());
    }

    @Test
    public void theEditorRefusesTooShortAndHighSpeedVideos() throws Exception {
        // A 3-second clip is refused: openEditor yields null and the latest toast carries the
        // too-short message.
        LocalPlayerActivity player = openPlayer("short.mp4", 3, 30);
        assertNull(openEditor(player));
        assertEquals(player.getString(R.string.share_4s_error), ShadowToast.getTextOfLatestToast());

        // This 6-second clip at 60 frames a second is long enough but too fast; it is written to
        // the album folder so the player can open it by path.
        File fast = clip(new File(Constants.PATH_ALBUM), "fast.mp4", 6, 60);
        // Copying the first player's intent keeps its other extras and replaces only the file
        // path.
        Intent play = new Intent(player.getIntent()).putExtra("mFilePath", fast.getPath());
        player = openPlayer(play);
        assertNull(openEditor(player));
        assertEquals(player.getString(R.string.share_highspeed_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyFramesTemplatesFiltersAndSettings() throws Exception {
        EditorActivity editor = openEditor(openPlayer("clip.mp4", 20, 30));
        // templates: picture-in-picture first, each tap the next one; its viewports go to the renderer
        View mode = editor.findViewById(R.id.btn_view_mode);
        // These are the expected viewport counts for template ids 0 to 3, each checked before its
        // tap; four taps then reach MULTIVIEW.
        int[] viewPorts = {2, 2, 3, 4};
        for (int id = 0; id < 4; id++) {
            assertEquals(id, VideoTemplate.Id);
            assertTrue(renderer().pip);
            assertEquals(viewPorts[id], renderer().viewPorts.length);
            mode.performClick();
            // Half a second of idling lets the posted template switch finish before the next id
            // and renderer check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(VideoTemplate.MULTIVIEW, VideoTemplate.Id);
        // The last template is also persisted in configs, not held only in the static
        // VideoTemplate.Id.
        assertEquals(VideoTemplate.MULTIVIEW, editor.configs.getLastTemplateID());
        // Unlike the four templates checked in the loop, MULTIVIEW turns picture-in-picture off.
        assertFalse(renderer().pip);

        // key frames: the left panel gets the view dragged to, the right panel another
        Timeline timeline = editor.findViewById(R.id.etit_timeline);
        View view = editor.findViewById(R.id.usview);
        // The left panel is visible from the start; the panel tapped last decides which key frame
        // the following view drag writes to.
        assertTrue(timeline.findViewById(R.id.panel_left).isShown());
        tapPanel(timeline, R.id.panel_left);
        drag(view, view.getWidth() / 2f, 120);
        // The renderer is read right after the drag, so these coordinates are the view stored for
        // the left key frame.
        float leftX = renderer().x, leftY = renderer().y;
        tapPanel(timeline, R.id.panel_right);
        drag(view, view.getWidth() / 2f, -200);
        float rightX = renderer().x;
        // The two key frames must differ by more than one unit in x, otherwise switching between
        // them would prove nothing.
        assertTrue(Math.abs(rightX - leftX) > 1);
        tapPanel(timeline, R.id.panel_left);
        // Selecting a panel brings back its stored view in both x and y, within 0.01.
        assertEquals(leftX, renderer().x, 0.01);
        assertEquals(leftY, renderer().y, 0.01);
        tapPanel(timeline, R.id.panel_right);
        assertEquals(rightX, renderer().x, 0.01);

        // moving the right key frame earlier keeps its view
        long before = timeline.getRightPanelTime();
        // Dragging the right panel's centre 40 px left inside the crop view moves that key frame
        // to an earlier time.
        View crop = timeline.findViewById(R.id.crop);
        View right = timeline.findViewById(R.id.panel_right);
        drag(crop, (right.getLeft() + right.getRight()) / 2f, -40);
        assertTrue(timeline.getRightPanelTime() < before);
        // After the time change the renderer still shows the right key frame's x.
        assertEquals(rightX, renderer().x, 0.01);

        // filters: a bar sets its value on the renderer, reset puts all back
        editor.findViewById(R.id.btn_filter).performClick();
        // Idling lets the filter panel's show step run before isShown is checked.
        shadowOf(Looper.getMainLooper()).idle();
        FilterView filters = editor.findViewById(R.id.edit_filter_view);
        assertTrue(filters.isShown());
        ((SeekBar) filters.findViewById(R.id.seekbar0)).setProgress(800);
        ((SeekBar) filters.findViewById(R.id.seekbar2)).setProgress(300);
        // Bar progress reaches the renderer divided by 1000: 800 gives a brightness of 0.8 and 300
        // a contrast of 0.3.
        assertEquals(0.8f, renderer().brightness, 0.001);
        assertEquals(0.3f, renderer().contrast, 0.001);
        filters.findViewById(R.id.btn_reset).performClick();
        // Reset returns brightness to 0.5.
        assertEquals(0.5f, renderer().brightness, 0.001);
        ((SeekBar) filters.findViewById(R.id.seekbar3)).setProgress(700);
        // A bar set after reset still reaches the renderer: 700 gives a hue of 0.7.
        assertEquals(0.7f, renderer().hue, 0.001);
        filters.findViewById(R.id.btn_hidden).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // btn_hidden hides the panel once the looper has run.
        assertFalse(filters.isShown());

        // settings: resolution, maximum time, watermark, ratio
        editor.findViewById(R.id.btn_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsView settings = editor.findViewById(R.id.settings_view);
        settings.findViewById(R.id.resolution_720p).performClick();
        // Choosing 720p sets an encode width of 1280.
        assertEquals(1280, editor.configs.getEncodeWidth());
        settings.findViewById(R.id.duration_120).performClick();
        // The duration is read only after a second of idling, and it is kept as the string "120".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("120", editor.configs.getMaxTime());
        View watermark = editor.findViewById(R.id.watermark_image);
        // The watermark flag is read first, so the check holds whichever way it started.
        boolean shown = editor.configs.isShowWatermark();
        settings.findViewById(R.id.switch_watermark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!shown, editor.configs.isShowWatermark());
        // The overlay's visibility follows the flag.
        assertEquals(!shown, watermark.isShown());
        settings.findViewById(R.id.ratio_6_7).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The 6:7 ratio is stored as ratio value 1 and brings up the usview_top view.
        assertEquals(1, editor.configs.getVideoRatio());
        assertTrue(editor.findViewById(R.id.usview_top).isShown());
    }

    @Test
    public void musicIsChosenAuditionedAndKeptForTheVideo() throws Exception {
        LocalPlayerActivity player = openPlayer("clip.mp4", 8, 30);
        // Two levels above the album folder is the directory that receives a Music folder.
        File music = new File(Constants.PATH_ALBUM).getParentFile().getParentFile();
        // Both audio files go into Music before the editor opens, so the file browser can find
        // them.
        tone(new File(music, "Music"), "song.mp3", 1000, 45);
        tone(new File(music, "Music"), "voice.wav", 600, 2);
        // The text file in the same folder checks that the browser lists only audio files.
        new File(music, "Music/notes.txt").createNewFile();
        final EditorActivity editor = openEditor(player);

        // bundled music: copied out of the app, auditioned in its panel
        pickMusic(editor, 1);
        assertTrue(new File(Constants.PATH_TMP, "bgm1.wav").isFile());
        AudioPlayerView audition = editor.findViewById(R.id.audio_player_view);
        assertTrue(audition.isShown());
        // Playback starts asynchronously, so the test polls for up to 10000 before asserting.
        assertTrue(waitFor(() -> editor.audioPlayer != null && editor.audioPlayer.isPlaying(), 10000));
        audition.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling an audition stores no audio setting.
        assertNull(editor.getDBAudioSetting());

        // a local file: the browser lists the audio files of the folder, the pick is auditioned
        List<String> listed = new ArrayList<>();
        pickLocalAudio(editor, "Music", "song.mp3", listed);
        // Only the two audio files are listed, in this order, and notes.txt is left out.
        assertEquals(java.util.Arrays.asList("song.mp3", "voice.wav"), listed);
        assertTrue(audition.isShown());
        assertTrue(waitFor(() -> editor.audioPlayer != null && editor.audioPlayer.isPlaying(), 10000));
        // start point three seconds in, volume 40, the video's own sound off
        int second = editor.getResources().getDimensionPixelOffset(R.dimen.dp300)
                / Integer.parseInt(editor.configs.getMaxTime());
        // The strip has dp300 pixels for the maximum time in seconds, which gives the pixels per
        // second; a second of idling lets it lay out before it is scrolled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Scrolling to 3.5 seconds' worth of pixels lands between the third and fourth second,
        // where the start label must read 3.
        audition.findViewById(R.id.grid_parent).scrollTo(3 * second + second / 2, 0);
        ((SeekBar) audition.findViewById(R.id.seekbar_volume)).setProgress(40);
        View original = audition.findViewById(R.id.switch_original);
        // The original-sound switch is clicked only when it is checked, so it ends up off whatever
        // its default was.
        if (((CompoundButton) original).isChecked())
            original.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The label reads like "3s"; stripping the s leaves the whole seconds.
        assertEquals(3, Integer.parseInt(((TextView) audition.findViewById(R.id.time_start)).getText().toString().replace("s", "")));
        audition.findViewById(R.id.btn_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After OK, the stored setting holds the file's path, a start of 3, a volume of 40 and the
        // original sound off.
        AudioSetting saved = editor.getDBAudioSetting();
        assertEquals(new File(music, "Music/song.mp3").getPath(), saved.getPath());
        assertEquals(3, saved.getBegin());
        assertEquals(40, saved.getVolume());
        assertFalse(saved.getOriginalBoolean());

        // reopened, the editor shows the music chosen for this video
        editor.onBackPressed();
        // A second of idling lets the back press start the player activity before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // next returns the intent the editor started, waiting up to 1000.
        Intent back = next(editor, LocalPlayerActivity.class, 1000);
        assertEquals(LocalPlayerActivity.class.getName(), back.getComponent().getClassName());
        // Reopening through that intent keeps the same video, so the music stored for it is found.
        EditorActivity again = openEditor(openPlayer(back));
        again.findViewById(R.id.btn_audio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView current = again.findViewById(R.id.audio_local);
        assertTrue(current.isShown());
        assertTrue(current.getText().toString().contains("song.mp3"));
        assertEquals(3, again.getDBAudioSetting().getBegin());
        // The original-sound choice is kept in configs as well.
        assertFalse(again.configs.getAudioOriginalBoolean());

        // auditioned again, the panel comes back at the saved start, plays from there, and OK keeps it
        current.performClick();
        View panel = again.findViewById(R.id.audio_player_view);
        // The audition replays from the saved setting, so playback is awaited again before the
        // strip is checked.
        assertTrue(waitFor(() -> again.audioPlayer != null && again.audioPlayer.isPlaying(), 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the display's frames run the strip's smooth scroll to the start point
        View strip = panel.findViewById(R.id.grid_parent);
        // Thirty computeScroll calls, 16 ms apart, give the scroller about half a second to reach
        // the start point.
        for (int frame = 0; frame < 30; frame++) {
            strip.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals("3s", ((TextView) panel.findViewById(R.id.time_start)).getText().toString());
        // Playback began at the saved start, so the position is at least 3000 ms.
        assertTrue(again.audioPlayer.getCurrentPosition() >= 3000);
        panel.findViewById(R.id.btn_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, again.getDBAudioSetting().getBegin());

        // "No music" after an audition in the same editor clears the music
        pickMusic(again, 2);
        assertTrue(waitFor(() -> again.audioPlayer != null && again.audioPlayer.isPlaying(), 10000));
        again.findViewById(R.id.audio_player_view).findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickMusic(again, 4);
        shadowOf(Looper.getMainLooper()).idle();
        // Both the in-memory setting and the stored setting are cleared, and the original sound is
        // back on.
        assertNull(again.getAudioSetting());
        assertNull(again.getDBAudioSetting());
        assertTrue(again.configs.getAudioOriginalBoolean());
        assertTrue(again.findViewById(R.id.btn_audio).isShown());
    }
}
