package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.editor.AudioPlayerView;
import com.evtenor.app.camorama.editor.EditorActivity;
import com.evtenor.app.camorama.editor.LocalAudioActivity;
import com.evtenor.app.camorama.entity.AudioLocalInfo;
import com.evtenor.app.camorama.entity.AudioSetting;
import com.evtenor.app.camorama.editor.FilterView;
import com.evtenor.app.camorama.editor.SettingsView;
import com.evtenor.app.camorama.editor.Timeline;
import com.evtenor.app.camorama.editor.VideoTemplate;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.stubs.ShadowFFmpegKit;
import com.evtenor.app.stubs.ShadowLibGL;
import com.evtenor.app.stubs.ShadowMediaCodecEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The editor, reached as a user reaches it: the start, a video in the phone album, its local
 * player, the player's share button. Timeline and crop, key frames, templates, filters, settings,
 * music and the export to the album run through the app's own editor and encoder on the media
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {

    private ActivityController<MainActivity> main;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowLibGL.reset();
        ShadowFFmpegKit.reset();
        FragmentAlbum.getInstanceNew();
    }

    @After
    public void tearDown() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the app itself
            }
        }
        StartTest.leave(main);
    }

    /** A video of the given length and frame rate, with a tone as its sound, made by ffmpeg. */
    static File clip(File dir, String name, int seconds, int fps) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=s=320x160:r=" + fps + ":d=" + seconds,
                "-f", "lavfi", "-i", "sine=f=440:d=" + seconds,
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", String.valueOf(fps),
                "-c:a", "aac", "-shortest", f.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return f;
    }

    static boolean waitFor(Callable<Boolean> done, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call())
                return true;
            Thread.sleep(20);
        }
        return done.call();
    }

    /** The next start of an activity of class cls by a (others passed over), waiting up to ms. */
    static Intent next(Activity a, Class<?> cls, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent i;
            while ((i = shadowOf(a).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                    return i;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The start, the video put into the phone album, the album tab, the video's cell: its player. */
    private LocalPlayerActivity openPlayer(String name, int seconds, int fps) throws Exception {
        main = StartTest.start();
        clip(new File(Constants.PATH_ALBUM), name, seconds, fps);
        main.get().findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final LocalVideoListView album = FragmentAlbum.getInstance().localVideoView;
        assertTrue(waitFor(() -> album.localListAdapter.getCount() == 1, 5000));
        View cell = ((ViewGroup) album.findViewById(R.id.grid_view)).getChildAt(4);
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        View root = cell.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
        Intent play = next(main.get(), LocalPlayerActivity.class, 1000);
        assertEquals(LocalPlayerActivity.class.getName(), play.getComponent().getClassName());
        return openPlayer(play);
    }

    /** The player as the album opens it, on another file. */
    private LocalPlayerActivity openPlayer(Intent play) throws Exception {
        final LocalPlayerActivity player = open(LocalPlayerActivity.class, play);
        boolean ok = waitFor(() -> !player.isFinishing() && player.findViewById(R.id.txt_share).isShown(), 5000);
        assertTrue("finishing " + player.isFinishing() + " share " + player.findViewById(R.id.txt_share).getVisibility()
                + " toast " + ShadowToast.getTextOfLatestToast(), ok);
        return player;
    }

    /** The player's share button: the editor when the video is one it takes, else null. */
    private EditorActivity openEditor(final LocalPlayerActivity player) throws Exception {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        player.findViewById(R.id.txt_share).performClick();
        Intent edit = next(player, EditorActivity.class, 1500);
        if (edit == null)
            return null;
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        final EditorActivity editor = open(EditorActivity.class, edit);
        assertTrue(waitFor(() -> editor.isPlayerStateRun() || editor.isFinishing(), 5000));
        assertFalse(editor.isFinishing());
        return editor;
    }

    /** Drags from x by dx within view (its own coordinates), as a finger does. */
    static void drag(View view, float x, float dx) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editorOpensFromTheLocalPlayerWithItsTimelineAndCrop() throws Exception {
        EditorActivity editor = openEditor(openPlayer("clip.mp4", 8, 30));
        Timeline timeline = editor.findViewById(R.id.etit_timeline);
        GridView ticks = timeline.findViewById(R.id.grid_view);
        // one tick a second, the whole video inside the crop
        assertEquals(8, ticks.getAdapter().getCount());
        assertEquals("8.0s", text(editor, R.id.show_total));
        assertEquals(0, timeline.getLeftTime());
        assertEquals(8000000, timeline.getRightTime(), 1000);

        // crop: the left handle a second and a half in, the right one two seconds back
        View div = timeline.findViewById(R.id.div);
        View left = timeline.findViewById(R.id.div_left);
        View right = timeline.findViewById(R.id.div_right);
        float second = ticks.getColumnWidth();
        drag(div, (left.getLeft() + left.getRight()) / 2f, 1.5f * second);
        drag(div, (right.getLeft() + right.getRight()) / 2f, -2 * second);
        assertEquals(1500000, timeline.getLeftTime(), 100000);
        assertEquals(6000000, timeline.getRightTime(), 100000);
        assertEquals(Utils.getTimeShow((timeline.getRightTime() - timeline.getLeftTime()) / 1e6f),
                text(editor, R.id.show_total));
        StartTest.savePng(editor, null, "5-editor");
    }

    @Test
    public void theEditorRefusesTooShortAndHighSpeedVideos() throws Exception {
        LocalPlayerActivity player = openPlayer("short.mp4", 3, 30);
        assertNull(openEditor(player));
        assertEquals(player.getString(R.string.share_4s_error), ShadowToast.getTextOfLatestToast());

        File fast = clip(new File(Constants.PATH_ALBUM), "fast.mp4", 6, 60);
        Intent play = new Intent(player.getIntent()).putExtra("mFilePath", fast.getPath());
        player = openPlayer(play);
        assertNull(openEditor(player));
        assertEquals(player.getString(R.string.share_highspeed_error), ShadowToast.getTextOfLatestToast());
    }

    /** The editor renderer's state in the renderer stand-in: the newest handle. */
    private static ShadowLibGL.State renderer() {
        long newest = 0;
        for (long h : ShadowLibGL.handles().keySet())
            newest = Math.max(newest, h);
        return ShadowLibGL.state(newest);
    }

    /** A tap on the timeline's key frame panel, through the crop strip's tap detector. */
    private static void tapPanel(Timeline timeline, int panelId) {
        View crop = timeline.findViewById(R.id.crop);
        View panel = timeline.findViewById(panelId);
        float x = (panel.getLeft() + panel.getRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void keyFramesTemplatesFiltersAndSettings() throws Exception {
        EditorActivity editor = openEditor(openPlayer("clip.mp4", 20, 30));
        // templates: picture-in-picture first, each tap the next one; its viewports go to the renderer
        View mode = editor.findViewById(R.id.btn_view_mode);
        int[] viewPorts = {2, 2, 3, 4};
        for (int id = 0; id < 4; id++) {
            assertEquals(id, VideoTemplate.Id);
            assertTrue(renderer().pip);
            assertEquals(viewPorts[id], renderer().viewPorts.length);
            mode.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(VideoTemplate.MULTIVIEW, VideoTemplate.Id);
        assertEquals(VideoTemplate.MULTIVIEW, editor.configs.getLastTemplateID());
        assertFalse(renderer().pip);

        // key frames: the left panel gets the view dragged to, the right panel another
        Timeline timeline = editor.findViewById(R.id.etit_timeline);
        View view = editor.findViewById(R.id.usview);
        assertTrue(timeline.findViewById(R.id.panel_left).isShown());
        tapPanel(timeline, R.id.panel_left);
        drag(view, view.getWidth() / 2f, 120);
        float leftX = renderer().x, leftY = renderer().y;
        tapPanel(timeline, R.id.panel_right);
        drag(view, view.getWidth() / 2f, -200);
        float rightX = renderer().x;
        assertTrue(Math.abs(rightX - leftX) > 1);
        tapPanel(timeline, R.id.panel_left);
        assertEquals(leftX, renderer().x, 0.01);
        assertEquals(leftY, renderer().y, 0.01);
        tapPanel(timeline, R.id.panel_right);
        assertEquals(rightX, renderer().x, 0.01);

        // moving the right key frame earlier keeps its view
        long before = timeline.getRightPanelTime();
        View crop = timeline.findViewById(R.id.crop);
        View right = timeline.findViewById(R.id.panel_right);
        drag(crop, (right.getLeft() + right.getRight()) / 2f, -40);
        assertTrue(timeline.getRightPanelTime() < before);
        assertEquals(rightX, renderer().x, 0.01);

        // filters: a bar sets its value on the renderer, reset puts all back
        editor.findViewById(R.id.btn_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FilterView filters = editor.findViewById(R.id.edit_filter_view);
        assertTrue(filters.isShown());
        ((SeekBar) filters.findViewById(R.id.seekbar0)).setProgress(800);
        ((SeekBar) filters.findViewById(R.id.seekbar2)).setProgress(300);
        assertEquals(0.8f, renderer().brightness, 0.001);
        assertEquals(0.3f, renderer().contrast, 0.001);
        filters.findViewById(R.id.btn_reset).performClick();
        assertEquals(0.5f, renderer().brightness, 0.001);
        ((SeekBar) filters.findViewById(R.id.seekbar3)).setProgress(700);
        assertEquals(0.7f, renderer().hue, 0.001);
        filters.findViewById(R.id.btn_hidden).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(filters.isShown());

        // settings: resolution, maximum time, watermark, ratio
        editor.findViewById(R.id.btn_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsView settings = editor.findViewById(R.id.settings_view);
        settings.findViewById(R.id.resolution_720p).performClick();
        assertEquals(1280, editor.configs.getEncodeWidth());
        settings.findViewById(R.id.duration_120).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("120", editor.configs.getMaxTime());
        View watermark = editor.findViewById(R.id.watermark_image);
        boolean shown = editor.configs.isShowWatermark();
        settings.findViewById(R.id.switch_watermark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!shown, editor.configs.isShowWatermark());
        assertEquals(!shown, watermark.isShown());
        settings.findViewById(R.id.ratio_6_7).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, editor.configs.getVideoRatio());
        assertTrue(editor.findViewById(R.id.usview_top).isShown());
        StartTest.savePng(editor, null, "6-editor-settings");
    }

    /** A tone of the given pitch and length as an audio file, made by ffmpeg. */
    static File tone(File dir, String name, int hz, int seconds) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=f=" + hz + ":d=" + seconds, f.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return f;
    }

    /** A tap at the middle of child, given to parent as a finger's down and up. */
    static void tap(View parent, View child) {
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The music list's entry at position (0 a local file, 1..3 the bundled music, 4 none). */
    private static void pickMusic(EditorActivity editor, int position) {
        editor.findViewById(R.id.btn_audio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = editor.findViewById(R.id.mListView);
        tap(list, list.getChildAt(position));
    }

    /** The local audio browser, from the music list: enters folder, then picks the file named. */
    private void pickLocalAudio(EditorActivity editor, String folder, String file, List<String> seen) throws Exception {
        pickMusic(editor, 0);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(LocalAudioActivity.class.getName(), request.intent.getComponent().getClassName());
        final LocalAudioActivity browser = open(LocalAudioActivity.class, request.intent);
        final ListView list = browser.findViewById(R.id.mListView);
        for (String name : new String[]{folder, file}) {
            assertTrue(waitFor(() -> {
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    if (name.equals(((AudioLocalInfo) list.getAdapter().getItem(i)).getName()))
                        return true;
                return false;
            }, 3000));
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                AudioLocalInfo info = (AudioLocalInfo) list.getAdapter().getItem(i);
                if (name.equals(info.getName())) {
                    if (name.equals(file))
                        for (int j = 0; j < list.getAdapter().getCount(); j++)
                            seen.add(((AudioLocalInfo) list.getAdapter().getItem(j)).getName());
                    list.performItemClick(list, i, i);
                    break;
                }
            }
        }
        assertTrue(browser.isFinishing());
        shadowOf(editor).receiveResult(request.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void musicIsChosenAuditionedAndKeptForTheVideo() throws Exception {
        LocalPlayerActivity player = openPlayer("clip.mp4", 8, 30);
        File music = new File(Constants.PATH_ALBUM).getParentFile().getParentFile();
        tone(new File(music, "Music"), "song.mp3", 1000, 45);
        tone(new File(music, "Music"), "voice.wav", 600, 2);
        new File(music, "Music/notes.txt").createNewFile();
        final EditorActivity editor = openEditor(player);

        // bundled music: copied out of the app, auditioned in its panel
        pickMusic(editor, 1);
        assertTrue(new File(Constants.PATH_TMP, "bgm1.wav").isFile());
        AudioPlayerView audition = editor.findViewById(R.id.audio_player_view);
        assertTrue(audition.isShown());
        assertTrue(waitFor(() -> editor.audioPlayer != null && editor.audioPlayer.isPlaying(), 3000));
        audition.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor.getDBAudioSetting());

        // a local file: the browser lists the audio files of the folder, the pick is auditioned
        List<String> listed = new ArrayList<>();
        pickLocalAudio(editor, "Music", "song.mp3", listed);
        assertEquals(java.util.Arrays.asList("song.mp3", "voice.wav"), listed);
        assertTrue(audition.isShown());
        assertTrue(waitFor(() -> editor.audioPlayer != null && editor.audioPlayer.isPlaying(), 3000));
        // start point three seconds in, volume 40, the video's own sound off
        int second = editor.getResources().getDimensionPixelOffset(R.dimen.dp300)
                / Integer.parseInt(editor.configs.getMaxTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        audition.findViewById(R.id.grid_parent).scrollTo(3 * second + second / 2, 0);
        ((SeekBar) audition.findViewById(R.id.seekbar_volume)).setProgress(40);
        View original = audition.findViewById(R.id.switch_original);
        if (((CompoundButton) original).isChecked())
            original.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, Integer.parseInt(((TextView) audition.findViewById(R.id.time_start)).getText().toString().replace("s", "")));
        audition.findViewById(R.id.btn_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AudioSetting saved = editor.getDBAudioSetting();
        assertEquals(new File(music, "Music/song.mp3").getPath(), saved.getPath());
        assertEquals(3, saved.getBegin());
        assertEquals(40, saved.getVolume());
        assertFalse(saved.getOriginalBoolean());

        // reopened, the editor shows the music chosen for this video
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent back = next(editor, LocalPlayerActivity.class, 1000);
        assertEquals(LocalPlayerActivity.class.getName(), back.getComponent().getClassName());
        EditorActivity again = openEditor(openPlayer(back));
        again.findViewById(R.id.btn_audio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView current = again.findViewById(R.id.audio_local);
        assertTrue(current.isShown());
        assertTrue(current.getText().toString().contains("song.mp3"));
        assertEquals(3, again.getDBAudioSetting().getBegin());
        assertFalse(again.configs.getAudioOriginalBoolean());
    }

    /** ffprobe's answer on one field of a file's stream ("v:0" or "a:0"). */
    static String probe(File f, String stream, String field) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", stream,
                "-show_entries", field, "-of", "default=nw=1:nk=1", f.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** The loudest level (dB) of the file's sound around one pitch. */
    static double level(File f, int hz) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-i", f.getPath(), "-af",
                "bandpass=f=" + hz + ":width_type=h:w=60,volumedetect", "-f", "null", "-")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("max_volume: (-?[0-9.]+|-inf) dB").matcher(out);
        assertTrue(out, m.find());
        return m.group(1).equals("-inf") ? -200 : Double.parseDouble(m.group(1));
    }

    /** Makes the phone report this much free space on its storage. */
    static void freeSpace(long bytes) {
        org.robolectric.shadows.ShadowStatFs.registerStats(
                android.os.Environment.getExternalStorageDirectory(), (int) (bytes / 4096) + 1, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    private EditorActivity editorWithCropAndMusic() throws Exception {
        LocalPlayerActivity player = openPlayer("clip.mp4", 8, 30);
        File music = new File(new File(Constants.PATH_ALBUM).getParentFile().getParentFile(), "Music");
        tone(music, "song.mp3", 1000, 12);
        EditorActivity editor = openEditor(player);
        editor.configs.setResolution("720p");
        Timeline timeline = editor.findViewById(R.id.etit_timeline);
        View div = timeline.findViewById(R.id.div);
        View left = timeline.findViewById(R.id.div_left);
        View right = timeline.findViewById(R.id.div_right);
        float second = ((GridView) timeline.findViewById(R.id.grid_view)).getColumnWidth();
        drag(div, (left.getLeft() + left.getRight()) / 2f, 2 * second);
        drag(div, (right.getLeft() + right.getRight()) / 2f, -2 * second);
        List<String> listed = new ArrayList<>();
        pickLocalAudio(editor, "Music", "song.mp3", listed);
        AudioPlayerView audition = editor.findViewById(R.id.audio_player_view);
        View original = audition.findViewById(R.id.switch_original);
        if (((CompoundButton) original).isChecked())
            original.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        audition.findViewById(R.id.btn_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static File[] edited() {
        File[] files = new File(Constants.PATH_SHARE_VIDEO).listFiles((d, n) -> n.endsWith(".mp4"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void exportWritesTheCropWithItsMusicIntoTheAlbum() throws Exception {
        final EditorActivity editor = editorWithCropAndMusic();
        Timeline timeline = editor.findViewById(R.id.etit_timeline);
        double crop = (timeline.getRightTime() - timeline.getLeftTime()) / 1e6;

        // too little free space: refused, nothing started
        freeSpace(50L << 20);
        editor.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(editor.getString(R.string.save_error0), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isPlayerStateRun() || !editor.isFinishing());

        freeSpace(8L << 30);
        editor.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow progress = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(progress.isShowing());
        TextView percent = progress.getContentView().findViewById(R.id.progressTv2);
        final List<String> seen = new ArrayList<>();
        assertTrue(waitFor(() -> {
            seen.add(percent.getText().toString());
            return edited().length == 1 && !progress.isShowing();
        }, 90000));
        assertTrue(seen.toString(), seen.stream().anyMatch(t -> !t.equals("0%")));
        assertEquals(editor.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast());

        File out = edited()[0];
        assertEquals("h264", probe(out, "v:0", "stream=codec_name"));
        assertEquals(crop, Double.parseDouble(probe(out, "v:0", "stream=duration")), 0.2);
        assertEquals(Math.round(crop * 30), Long.parseLong(probe(out, "v:0", "stream=nb_read_frames")), 3);
        assertEquals("720", probe(out, "v:0", "stream=width"));
        // the music alone: the video's own tone was dropped
        assertEquals("aac", probe(out, "a:0", "stream=codec_name"));
        assertTrue(level(out, 1000) > -40);
        assertTrue(level(out, 440) < level(out, 1000) - 20);
        assertTrue(waitFor(editor::isPlayerStateRun, 3000) || !editor.isFinishing());
    }

    /** Files of this kind in a folder. */
    private static File[] files(String dir, String end) {
        File[] files = new File(dir).listFiles((d, n) -> n.endsWith(end));
        return files == null ? new File[0] : files;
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
        assertTrue(waitFor(() -> !percent.getText().toString().equals("0%"), 30000));
        View popup = progress.getContentView().getRootView();
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertTrue(waitFor(() -> editor.getCurretnPosUS() >= 0 && !editor.isFinishing(), 1000));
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
        assertEquals(150, Long.parseLong(probe(out, "v:0", "stream=nb_read_frames")), 3);
        assertEquals(150, ShadowFFmpegKit.encodedFrames(), 3);
        assertEquals(5.0, Double.parseDouble(probe(out, "v:0", "stream=duration")), 0.2);
        // the video's own sound, cut to the same length
        assertEquals("aac", probe(out, "a:0", "stream=codec_name"));
        assertTrue(level(out, 440) > -30);
    }
}
