/*
 * Opens a generated red-and-blue panorama from the album in the image player. It checks that drag,
 * pinch, the model button, VR, the gyroscope, the brightness filter and the long-press screenshot
 * each act on the GL state, and that brightness survives a reopen. setUp registers accelerometer,
 * gyroscope and gravity sensors so that gyroscope mode has sensors to listen to. open() taps the
 * album cell and waits until the player is ready. The ShadowLibGL.State object read here is live:
 * its fields change as the view acts.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.playback.ImagePlayerActivity;
import com.evtenor.app.stubs.ShadowLibGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The image player on a photo of the phone's album: gestures, models, VR, gyroscope, filters, screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImagePlayerTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        PlayerRun.reset();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensors are registered before the activity starts, so getDefaultSensor can return
        // them later.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY})
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
    }

    @After
    public void tearDown() {
        CameraRun.leaveAll();
        StartTest.leave(main);
    }

    /** From the album tab, taps the photo and waits for the player to show it. */
    private ImagePlayerActivity open() throws Exception {
        main.get().findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View grid = FragmentAlbum.getInstance().localVideoView.findViewById(R.id.grid_view);
        View cell = ((ViewGroup) grid).getChildAt(4);
        PlayerRun.drag(cell, 20, 20, 20, 20, 0);
        ImagePlayerActivity player = CameraRun.opened(main.get(), ImagePlayerActivity.class).get();
        // The wait lasts until the renderer has drawn a frame, the filter's seek bar exists and
        // the play controls are visible, so later steps do not race the setup.
        CameraRun.until(() -> PlayerRun.gl(player.usview.glRenderer) != null
                && PlayerRun.gl(player.usview.glRenderer).frames > 0 && player.imageFilter.seekbar != null
                && player.playController.getVisi() == View.VISIBLE);
        return player;
    }

    @Test
    public void photoTurnsZoomsChangesModelVRGyroscopeKeepsFiltersAndIsCaptured() throws Exception {
        FragmentAlbum.getInstanceNew();
        main = StartTest.start();
        // a panorama: red left half, blue right half
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        c.drawColor(Color.RED);
        // The clip limits the second fill to x from 200 to 400, which leaves the left half red and
        // the right half blue.
        c.clipRect(200, 0, 400, 200);
        c.drawColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(new File(Constants.PATH_ALBUM, "pano.jpg"));
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();

        ImagePlayerActivity player = open();
        View view = player.usview;
        ShadowLibGL.State gl = PlayerRun.gl(player.usview.glRenderer);
        // The renderer's viewport width matches the view's width.
        assertEquals(view.getWidth(), gl.width);

        // a drag turns the view, a pinch narrows the field of view
        float x = gl.x;
        // A horizontal drag from x 100 to 300 turns the view, which changes gl.x.
        PlayerRun.drag(view, 100, 300, 300, 300, 0);
        assertNotEquals(x, gl.x, 0.01f);
        float fovy = gl.fovy;
        // The pinch narrows fovy, the vertical field of view, so the image is zoomed in.
        PlayerRun.pinch(view, 300, 300, 100, 300);
        assertTrue(gl.fovy < fovy);

        // the model button goes round the models
        View model = player.findViewById(R.id.btn_model);
        // Successive taps give models 9, 1 and then 6, counting from the model the player starts
        // on.
        model.performClick();
        assertEquals(9, gl.model);
        model.performClick();
        assertEquals(1, gl.model);
        model.performClick();
        assertEquals(6, gl.model);

        // VR is offered on a phone whose screen size is known
        View vr = player.findViewById(R.id.btn_vr);
        // The VR button is expected only once a physical screen width is known.
        assertTrue(Constants.physicalWidth > 0);
        assertTrue(vr.isShown());
        vr.performClick();
        assertTrue(player.usview.isVROn);
        // The second tap turns VR off before the gyroscope step.
        vr.performClick();

        // the gyroscope turns the view as the phone turns
        player.findViewById(R.id.btn_gyroscope).performClick();
        assertTrue(player.usview.isGyroscopeOn);
        SensorManager sensors = (SensorManager) player.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer reading of 9.8 along y comes first, before any gyroscope reading.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 9.8f, 0}).setTimestamp(1).build());
        x = gl.x;
        // Three gyroscope readings of 1 rad/s about y, with nanosecond timestamps 0.1 s apart,
        // should turn the view.
        for (int i = 1; i <= 3; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE))
                    .setValues(new float[]{0, 1f, 0}).setTimestamp(i * 100_000_000L).build());
        assertNotEquals(x, gl.x, 0.01f);
        // The gyroscope is switched back off.
        player.findViewById(R.id.btn_gyroscope).performClick();

        // brightness raised and saved
        player.findViewById(R.id.txt_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        player.findViewById(R.id.btn_brightness).performClick();
        // Progress 800 gives a brightness of 0.8.
        player.imageFilter.seekbar.setProgress(800);
        assertEquals(0.8f, gl.brightness, 0.001f);
        // Saving keeps the brightness, which the reopen at the end checks.
        player.findViewById(R.id.txt_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // a long press saves what the screen shows
        File shots = new File(Environment.getExternalStorageDirectory() + Constants.CAMORAMA_EDIT);
        // The same start and end with a 1000 hold make a long press.
        PlayerRun.drag(view, 200, 300, 200, 300, 1000);
        // scanned returns the new .jpg from the edit folder.
        File shot = PlayerRun.scanned(shots, ".jpg");
        Bitmap saved = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(view.getWidth(), saved.getWidth());
        int left = saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2);
        int right = saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 2);
        // The quarter-width point must be mostly red and the three-quarter point mostly blue, so
        // the shot shows the panorama's two halves; the hex colour is the failure message.
        assertTrue(Integer.toHexString(left), Color.red(left) > 200 && Color.blue(left) < 60);
        assertTrue(Integer.toHexString(right), Color.blue(right) > 200 && Color.red(right) < 60);

        // opened again, the photo comes back with its brightness
        player.onBackPressed();
        // Back, finish and leaveAll close this player, so open() starts a fresh one.
        player.finish();
        CameraRun.leaveAll();
        ImagePlayerActivity again = open();
        // A brightness above 0.79 shows the saved 0.8 was applied again.
        CameraRun.until(() -> PlayerRun.gl(again.usview.glRenderer).brightness > 0.79f);
        StartTest.savePng(again, null, "player-image");
    }
}
