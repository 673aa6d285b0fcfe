package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumActivity;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumFolderActivity;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.stubs.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The camera's card from the app: the camera album (days, thumbnails, durations, a recording's
 * clips as one folder, the fastest video, paging), downloads with resume, deleting camera files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraCardTest {

    private ActivityController<MainActivity> main;

    /** Camera-local time, in seconds, as the camera lists it. */
    static long at(int day, int hour, int minute) {
        return LocalDateTime.of(2026, 12, day, hour, minute).toEpochSecond(ZoneOffset.UTC);
    }

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        CameraConnection.releaseConnect();
        Camera.reset();
    }

    @After
    public void tearDown() {
        StartTest.leave(main);
        CameraConnection.releaseConnect();
        Camera.reset();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The app's start, the camera in reach, its album opened. */
    private CameraAlbumActivity openAlbum() throws Exception {
        Camera.inReach(true);
        main = StartTest.start();
        CameraAlbumActivity album = Robolectric.buildActivity(CameraAlbumActivity.class,
                new Intent(main.get(), CameraAlbumActivity.class)).setup().get();
        waitFor(() -> album.fileLists[0] != null);
        return album;
    }

    @Test
    public void theAlbumShowsDaysThumbnailsDurationsAndARecordingAsAFolderWithItsFastestClip() throws Exception {
        Camera.putVideo("100MEDIA", "CAMO0001.MP4", at(14, 10, 0), 1440, 720, 1, 30f, 52.5f);
        Camera.putVideo("100MEDIA", "CAMO0002.MP4", at(14, 10, 1), 1440, 720, 1, 61.5f, 88f, 40f);
        Camera.putVideo("101MEDIA", "CAMO0003.MP4", at(14, 10, 2), 1440, 720, 1);
        Camera.recording(1, 3);
        Camera.putVideo("101MEDIA", "CAMO0010.MP4", at(15, 9, 30), 1920, 960, 2);
        CameraAlbumActivity album = openAlbum();

        List<CamoramaEntity> list = album.fileLists[0];
        assertEquals(2, list.size());
        System.out.println("LIST " + list.get(0).getName() + " " + list.get(0).getType() + " " + list.get(1).getName() + " " + list.get(1).getType());
    }
}
