package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.editor.AudioPlayerView;
import com.evtenor.app.camorama.editor.EditorActivity;
import com.evtenor.app.camorama.editor.LocalAudioActivity;
import com.evtenor.app.camorama.editor.Timeline;
import com.evtenor.app.camorama.entity.AudioLocalInfo;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.stubs.ShadowFFmpegKit;
import com.evtenor.app.stubs.ShadowLibGL;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The editor, reached as a user reaches it: the start, a video in the phone album, its local player, the
 * player's share button; music picked from the editor's list and the local audio browser; what an export
 * leaves. Helpers of EditorTest and EditorExportTest.
 */
public abstract class EditorRun {

    ActivityController<MainActivity> main;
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The start, the video put into the phone album, the album tab, the video's cell: its player. */
    LocalPlayerActivity openPlayer(String name, int seconds, int fps) throws Exception {
        main = StartTest.start();
        clip(new File(Constants.PATH_ALBUM), name, seconds, fps);
        main.get().findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final LocalVideoListView album = FragmentAlbum.getInstance().localVideoView;
        assertTrue(waitFor(() -> album.localListAdapter.getCount() == 1, 15000));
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
    LocalPlayerActivity openPlayer(Intent play) throws Exception {
        final LocalPlayerActivity player = open(LocalPlayerActivity.class, play);
        // playing: the seek bar has the video's length
        final SeekBar bar = player.findViewById(R.id.play_controller).findViewById(R.id.seekbar);
        boolean ok = waitFor(() -> !player.isFinishing() && player.findViewById(R.id.txt_share).isShown()
                && bar.getMax() > 0, 15000);
        assertTrue("finishing " + player.isFinishing() + " share " + player.findViewById(R.id.txt_share).getVisibility()
                + " toast " + ShadowToast.getTextOfLatestToast(), ok);
        return player;
    }

    /** The player's share button: the editor when the video is one it takes, else null. */
    EditorActivity openEditor(final LocalPlayerActivity player) throws Exception {
        player.findViewById(R.id.txt_share).performClick();
        Intent edit = next(player, EditorActivity.class, 1000);
        if (edit == null)
            return null;
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        final EditorActivity editor = open(EditorActivity.class, edit);
        assertTrue(waitFor(() -> editor.isPlayerStateRun() || editor.isFinishing(), 15000));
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

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The editor renderer's state in the renderer stand-in: the newest handle. */
    static ShadowLibGL.State renderer() {
        long newest = 0;
        for (long h : ShadowLibGL.handles().keySet())
            newest = Math.max(newest, h);
        return ShadowLibGL.state(newest);
    }

    /** A tap on the timeline's key frame panel, through the crop strip's tap detector. */
    static void tapPanel(Timeline timeline, int panelId) {
        View crop = timeline.findViewById(R.id.crop);
        View panel = timeline.findViewById(panelId);
        float x = (panel.getLeft() + panel.getRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
    static void pickMusic(EditorActivity editor, int position) {
        editor.findViewById(R.id.btn_audio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = editor.findViewById(R.id.mListView);
        tap(list, list.getChildAt(position));
    }

    /** The local audio browser, from the music list: enters folder, then picks the file named. */
    void pickLocalAudio(EditorActivity editor, String folder, String file, List<String> seen) throws Exception {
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
            }, 10000));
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

    EditorActivity editorWithCropAndMusic() throws Exception {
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

    static File[] edited() {
        File[] files = new File(Constants.PATH_SHARE_VIDEO).listFiles((d, n) -> n.endsWith(".mp4"));
        return files == null ? new File[0] : files;
    }

    /** Files of this kind in a folder. */
    static File[] files(String dir, String end) {
        File[] files = new File(dir).listFiles((d, n) -> n.endsWith(end));
        return files == null ? new File[0] : files;
    }
}
