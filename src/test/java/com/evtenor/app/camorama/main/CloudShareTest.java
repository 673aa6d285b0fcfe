/*
 * Drives two cloud jobs through the app's own activities under Robolectric: sharing a panorama
 * from SharePhotoActivity, and listing, streaming and downloading recommended videos from the main
 * screen's recommend tab. Each test gets a freshly started, empty Cloud server from startServer.
 * After the test, tearDown closes the main activity through StartTest.leave and then stops the
 * server. Sign-in, touches and waits all go through CloudTest's static helpers, whose waitFor
 * pumps the main looper until background work has answered. Each check compares what the server
 * received or stored with what the app shows or passes to the next activity.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.RecommendInfo;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.camorama.playback.RecomendVideoActivity;
import com.evtenor.app.camorama.share.SharePhotoActivity;
import com.evtenor.app.stubs.Cloud;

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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

/** Cloud jobs from the app's start against the cloud server stand-in (helpers in CloudTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudShareTest {

    /**
     * Set by each test through StartTest.start; tearDown hands it to StartTest.leave before the
     * server is stopped.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        // startCloud also clears FileProvider's static path cache, so file URIs built in this test
        // point at this test's storage folder.
        CloudTest.startCloud();
    }

    @After
    public void tearDown() {
        // The main activity is closed first and the server stopped second.
        StartTest.leave(main);
        Cloud.stop();
    }

    @Test
    public void sharingAPanoramaUploadsBothFilesAndHandsTheLinkToTheShareStep() throws Exception {
        main = StartTest.start();
        // signIn returns only once curUserInfo carries a server id, so the share below runs for a
        // signed-in user.
        CloudTest.signIn(main.get(), "Ann");
        // what the image player exports for a share: the 2:1 picture followed by the source's last 48 bytes
        File pano = new File(Environment.getExternalStorageDirectory() + Constants.PATH_HTML5, "2_pano.jpg");
        pano.getParentFile().mkdirs();
        // 400x200 keeps the 2:1 shape; the thumbnail check further down expects the same ratio.
        byte[] picture = CloudTest.jpeg(400, 200, Color.BLUE);
        Files.write(pano.toPath(), picture);
        // The direction assertion below expects this watch type, 2, to reach the server as "2".
        Intent intent = new Intent(main.get(), SharePhotoActivity.class).putExtra("filePath", pano.getPath())
                .putExtra("currentWatchType", 2);
        ActivityController<SharePhotoActivity> share = Robolectric.buildActivity(SharePhotoActivity.class, intent).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);

        share.get().titleEdit.setText("Sunrise");
        // The share button reveals share_layout, which holds the per-service buttons; the next
        // click uploads and then starts the outgoing share intent.
        share.get().findViewById(R.id.btn_share).performClick();
        assertEquals(View.VISIBLE, share.get().findViewById(R.id.share_layout).getVisibility());
        share.get().findViewById(R.id.btn_facebook).performClick();
        // The link inside this intent comes from the server's answer, so the upload has finished
        // by the time this returns; null accepts any started intent but a permission request.
        Intent facebook = CloudTest.waitForStarted(share.get(), null);

        // The first server item is the one this share created.
        Cloud.Item item = Cloud.items().get(0);
        assertEquals("Sunrise", item.title);
        assertEquals("2", item.sent.get("direction"));
        // File.hashCode derives from the path, not the file's bytes, so this value depends only on
        // where the picture lies.
        assertEquals(String.valueOf(pano.hashCode()), item.sent.get("hcode"));
        // The picture is stored byte for byte under the owner's id, named after the item id plus
        // "_pano.jpg".
        assertArrayEquals(picture, Cloud.file("ufp/" + item.userId + "/" + item.id + "_pano.jpg"));
        // The thumbnail is a separate stored file; only its shape is checked, e.g. a 400x200
        // source must give a thumbnail whose width is twice its height.
        Bitmap thumb = BitmapFactory.decodeByteArray(Cloud.file("ufp/" + item.userId + "/" + item.thumbnail), 0,
                Cloud.file("ufp/" + item.userId + "/" + item.thumbnail).length);
        assertEquals(2 * thumb.getHeight(), thumb.getWidth());
        // The public link is the share host plus the page name the server gave the item.
        String link = "http://share." + Constants.SERVER + "/" + item.page;
        assertEquals(link, share.get().finalshareUrl);
        assertTrue(CloudTest.deepString(facebook.getExtras()).contains(link));
        // The share activity was built here, not through main, so it is closed here rather than in
        // tearDown.
        share.pause().stop().destroy();
    }

    @Test
    public void recommendedVideosListPageStreamAndDownloadResumingAfterABreak() throws Exception {
        byte[] video = CloudTest.tinyVideo();
        // Eleven entries share one video and a magenta thumbnail; only the eleventh gets true as
        // the last argument.
        for (int i = 1; i <= 11; i++)
            Cloud.addRecommend("Tour " + i, "Cam", "tour" + i + ".mp4", video, CloudTest.jpeg(40, 20, Color.MAGENTA), i == 11);
        // StatFs on external storage now reports 100000 blocks total, free and available, instead
        // of none.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        main = StartTest.start();
        // btn2 switches to the recommend tab; idling lets the fragment attach before its view is
        // read.
        main.get().findViewById(R.id.btn2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tab = FragmentRecommend.getInstance().getView();
        ListView list = tab.findViewById(R.id.list_content);
        View refresh = tab.findViewById(R.id.refresh_view);
        // The first page holds 10 of the 11 entries.
        CloudTest.waitFor(() -> list.getAdapter().getCount() == 10);
        // Also waits for the first row's picture to load; near allows each colour channel to
        // differ by less than 16, since the thumbnail went through JPEG.
        CloudTest.waitFor(() -> list.getChildCount() > 0 && CloudTest.near(CloudTest.pixel(list.getChildAt(0).findViewById(R.id.recommend_image)), Color.MAGENTA));
        // Pulling up (negative distance) asks for the next page, which appends the eleventh entry.
        CloudTest.pull(refresh, -600);
        CloudTest.waitFor(() -> list.getAdapter().getCount() == 11);
        // Newest first: Tour 11 sits at index 0 and Tour 1 at index 10.
        assertEquals("Tour 11", ((RecommendInfo) list.getAdapter().getItem(0)).title);
        assertEquals("Tour 1", ((RecommendInfo) list.getAdapter().getItem(10)).title);
        // Pulling down reloads from page one, back to 10 entries.
        CloudTest.pull(refresh, 600);
        CloudTest.waitFor(() -> list.getAdapter().getCount() == 10);

        list.performItemClick(list.getChildAt(0), 0, 0); // Tour 11 streams
        CloudTest.waitForStarted(main.get(), RecomendVideoActivity.class.getName());
        // The chosen entry is handed over on the application object, and its show_url is
        // URL-encoded, hence the decode; recommends().get(10) is the eleventh added, Tour 11.
        RecommendInfo streamed = ((ApplicaionEx) main.get().getApplication()).info;
        assertEquals("http://share." + Constants.SERVER + "/" + Cloud.recommends().get(10).video,
                URLDecoder.decode(streamed.show_url, "UTF-8"));

        // After the reload, index 1 is Tour 10, which is recommends().get(9) on the server.
        RecommendInfo tour10 = (RecommendInfo) list.getAdapter().getItem(1);
        // The next download is cut off after half the file, e.g. a 10000-byte video stops after
        // 5000 bytes.
        Cloud.breakNextDownloadAfter(video.length / 2);
        list.performItemClick(list.getChildAt(1), 1, 1);
        // A downloadable entry asks for confirmation in a popup; sure_layout confirms.
        CloudTest.popup().getContentView().findViewById(R.id.sure_layout).performClick();
        CloudTest.waitFor(() -> main.get().getString(R.string.not_internet).equals(ShadowToast.getTextOfLatestToast()));
        // The partial bytes stay in the temp file for the next attempt.
        assertEquals(video.length / 2, new File(Utils.getTmpPath(tour10.show_name)).length());

        // Second attempt: the download completes from where the temp file left off and then opens
        // the local player.
        list.performItemClick(list.getChildAt(1), 1, 1);
        CloudTest.popup().getContentView().findViewById(R.id.sure_layout).performClick();
        Intent play = CloudTest.waitForStarted(main.get(), LocalPlayerActivity.class.getName());
        assertEquals(tour10.getLocalPath(), play.getStringExtra("mFilePath"));
        // The whole video lands at the local path, and the temp file is removed.
        assertArrayEquals(video, Files.readAllBytes(new File(tour10.getLocalPath()).toPath()));
        assertFalse(new File(Utils.getTmpPath(tour10.show_name)).exists());
        // The server counted both attempts, the broken one included.
        assertEquals(2, Cloud.recommends().get(9).downloads);
    }
}
