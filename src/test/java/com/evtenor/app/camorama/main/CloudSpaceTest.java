/*
 * Exercises the signed-in user's own cloud space from the main screen. Tests cover listing and
 * paging uploaded items, opening and sharing one in PictureDetailActivity, and deleting items.
 * They also cover reading and deleting comments in CommentsActivity, and editing the profile
 * through PersonActivity and NickNameActivity. Each test starts an empty Cloud server, signs in
 * through CloudTest.signIn, seeds the server directly, then pulls the refresh view so the grid
 * asks for the data. Screens started by the app are captured as intents and then built by the test
 * itself from those intents. Checks read both the app's views and the server's records, so each
 * step is proved from the touch through to what the server holds.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.comments.CommentsActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.provider.MyFileProvider;
import com.evtenor.app.camorama.settings.NickNameActivity;
import com.evtenor.app.camorama.settings.PersonActivity;
import com.evtenor.app.camorama.wipetcloud.CommentInfo;
import com.evtenor.app.camorama.wipetcloud.PictureDetailActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Cloud jobs from the app's start against the cloud server stand-in (helpers in CloudTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudSpaceTest {

    /**
     * Set by each test; tearDown hands it to StartTest.leave before the server is stopped.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        CloudTest.startCloud();
    }

    @After
    public void tearDown() {
        StartTest.leave(main);
        Cloud.stop();
    }

    @Test
    public void cloudSpaceListsPagesOpensAndSharesAnItem() throws Exception {
        main = StartTest.start();
        CloudTest.signIn(main.get(), "Ann");
        // The server-assigned id of the signed-in user, who owns every item seeded below.
        String uid = main.get().curUserInfo.id;
        // Twelve items, each with a green 2:1 picture and a red square thumbnail, added oldest
        // first.
        for (int i = 1; i <= 12; i++)
            Cloud.addItem(uid, "Pano " + i, "remark " + i, CloudTest.jpeg(200, 100, Color.GREEN), CloudTest.jpeg(80, 80, Color.RED));
        View refresh = main.get().findViewById(R.id.refresh_view);
        GridView grid = main.get().findViewById(R.id.list_content);

        // Pulling down loads page one: 10 items.
        CloudTest.pull(refresh, 600);
        CloudTest.waitFor(() -> grid.getAdapter().getCount() == 10);
        // The cell's image must turn red, which shows the grid draws the thumbnail rather than the
        // green picture.
        CloudTest.waitFor(() -> grid.getChildCount() > 0 && CloudTest.near(CloudTest.pixel(grid.getChildAt(0).findViewById(R.id.iv)), Color.RED));
        // Pulling up fetches page two with the last 2 items.
        CloudTest.pull(refresh, -600);
        CloudTest.waitFor(() -> grid.getAdapter().getCount() == 12);

        // Index 11 is the last item added, which the grid shows first as Pano 12.
        Cloud.Item newest = Cloud.items().get(11);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The grid only starts the intent; the detail screen is built below from the captured
        // intent.
        Intent open = CloudTest.waitForStarted(main.get(), PictureDetailActivity.class.getName());
        assertEquals("Pano 12", open.getStringExtra("title"));
        ActivityController<PictureDetailActivity> detail = Robolectric.buildActivity(PictureDetailActivity.class, open).setup();
        WebView web = detail.get().findViewById(R.id.webView);
        // The detail page is requested with the owner's id as the grant parameter.
        String page = "http://share." + Constants.SERVER + "/" + newest.page + "?grant=" + uid;
        CloudTest.waitFor(() -> page.equals(shadowOf(web).getLastLoadedUrl()));

        // INTERNET is a normal permission: granted at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // txt_select opens the share choices.
        detail.get().findViewById(R.id.txt_select).performClick();
        detail.get().findViewById(R.id.btn_facebook).performClick();
        Intent share = CloudTest.waitForStarted(detail.get(), null);
        // The assertion message prints the extras, so a failure shows what was sent instead.
        assertTrue(String.valueOf(share.getExtras()), CloudTest.deepString(share.getExtras()).contains(page));
        // Built here, so it is closed here rather than in tearDown.
        detail.pause().stop().destroy();
    }

    @Test
    public void deletingAnItemRemovesItOrShowsTheServersRefusal() throws Exception {
        main = StartTest.start();
        CloudTest.signIn(main.get(), "Ann");
        String uid = main.get().curUserInfo.id;
        Cloud.Item older = Cloud.addItem(uid, "Old", "", CloudTest.jpeg(20, 10, Color.GREEN), CloudTest.jpeg(8, 8, Color.RED));
        // Added second, so it is newer and shows as the first cell.
        Cloud.Item newer = Cloud.addItem(uid, "New", "", CloudTest.jpeg(20, 10, Color.GREEN), CloudTest.jpeg(8, 8, Color.RED));
        GridView grid = main.get().findViewById(R.id.list_content);
        CloudTest.pull(main.get().findViewById(R.id.refresh_view), 600);
        // Both cells must be laid out before the first one is used.
        CloudTest.waitFor(() -> grid.getChildCount() == 2);

        // Deletes the first cell, the newer item, after confirming in the popup.
        grid.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        CloudTest.popup().getContentView().findViewById(R.id.sure_layout).performClick();
        CloudTest.waitFor(() -> grid.getAdapter().getCount() == 1);
        // Only the older item remains on the server, and the newer item's thumbnail file is gone
        // with it.
        assertEquals(Arrays.asList(older), Cloud.items());
        assertNull(Cloud.file("ufp/" + uid + "/" + newer.thumbnail));

        // Removed on the server without the app knowing, so the grid still lists it.
        Cloud.removeItem(older.id);
        // Rebuilds the grid's child views from its adapter, so getChildAt(0) is the remaining
        // cell.
        shadowOf(grid).populateItems();
        grid.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        CloudTest.popup().getContentView().findViewById(R.id.sure_layout).performClick();
        // The server's refusal text reaches the toast unchanged, and the item stays in the list.
        CloudTest.waitFor(() -> "file not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "+zh") // the grid offers comments in the Chinese version
    public void commentsListRepliesUnderTheirParentAndDeletingReloadsFromPageOne() throws Exception {
        main = StartTest.start();
        CloudTest.signIn(main.get(), "Ann");
        Cloud.Item item = Cloud.addItem(main.get().curUserInfo.id, "Pano", "", CloudTest.jpeg(20, 10, Color.GREEN), CloudTest.jpeg(8, 8, Color.RED));
        // The text mixes non-ASCII with &, %, + and =, characters that URL and HTML encoding
        // change, so any double or missing decode would show.
        Cloud.Comment first = Cloud.addComment(item.id, "0", "Bob", "很好 & nice: 100% sure, 1+1=2");
        // Ten more top-level comments (parent "0"), giving 11 top-level comments plus one reply,
        // 12 in all.
        for (int i = 2; i <= 11; i++)
            Cloud.addComment(item.id, "0", "Visitor " + i, "comment " + i);
        // A reply under the first comment, added last of all.
        Cloud.Comment reply = Cloud.addComment(item.id, first.id, "Ann", "thanks");
        GridView grid = main.get().findViewById(R.id.list_content);
        CloudTest.pull(main.get().findViewById(R.id.refresh_view), 600);
        CloudTest.waitFor(() -> grid.getChildCount() == 1);

        grid.getChildAt(0).findViewById(R.id.comment_btn).performClick();
        ActivityController<CommentsActivity> comments = Robolectric.buildActivity(CommentsActivity.class,
                CloudTest.waitForStarted(main.get(), CommentsActivity.class.getName())).setup();
        ListView list = comments.get().findViewById(R.id.listview);
        // Page one shows 11 rows; the reply sits directly after its parent at index 1 although it
        // was stored last.
        CloudTest.waitFor(() -> list.getAdapter().getCount() == 11);
        CommentInfo parent = (CommentInfo) list.getAdapter().getItem(0), child = (CommentInfo) list.getAdapter().getItem(1);
        assertEquals("Bob", parent.getUname());
        assertEquals("很好 & nice: 100% sure, 1+1=2", parent.getContents());
        // Level "0" marks a top-level comment.
        assertEquals("0", parent.getLevel());
        assertEquals("thanks", child.getContents());
        // Kept for the delete further down; rows for replies show the reply view.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.reply).getVisibility());
        // Pulling up loads the remaining row, 12 in all.
        CloudTest.pull(comments.get().findViewById(R.id.refresh_view), -600);
        CloudTest.waitFor(() -> list.getAdapter().getCount() == 12);
        // Drawn again after "more": each read still gives the text decoded once.
        assertEquals("很好 & nice: 100% sure, 1+1=2",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.contents)).getText().toString());

        // This row was built for the reply, so its delete button removes the reply.
        row.findViewById(R.id.btn_delete).performClick();
        CloudTest.popup().getContentView().findViewById(R.id.sure_layout).performClick();
        // After a delete the list reloads from page one: 11 comments remain on the server, and
        // page one shows 10 of them.
        CloudTest.waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals(11, Cloud.comments().size());
        assertFalse(Cloud.comments().contains(reply));
        comments.pause().stop().destroy();
    }

    @Test
    public void profileChangesAvatarLogoGenderNicknameAndLogsOut() throws Exception {
        main = StartTest.start();
        CloudTest.signIn(main.get(), "Ann");
        // The only user on the server, created by the sign-in.
        Cloud.User user = Cloud.users().get(0);
        // The user info area opens PersonActivity, which the test then builds from the captured
        // intent.
        main.get().findViewById(R.id.cloud_info_layout).performClick();
        Intent open = CloudTest.waitForStarted(main.get(), PersonActivity.class.getName());
        ActivityController<PersonActivity> personController = Robolectric.buildActivity(PersonActivity.class, open).setup();
        PersonActivity person = personController.get();

        // Opens the avatar popup offering camera or album.
        person.findViewById(R.id.btn_edit_personal).performClick();
        CloudTest.popup().getContentView().findViewById(R.id.btn_takephoto).performClick();
        byte[] avatar = CloudTest.jpeg(50, 50, Color.YELLOW);
        // takeAndCrop answers the camera and the crop requests with the same bytes.
        CloudTest.takeAndCrop(person, Constants.PATH_AVATER_CAMERA_SAVE, Constants.PATH_AVATER, avatar);
        // The upload is done once the server's avatar file equals those bytes.
        CloudTest.waitFor(() -> Arrays.equals(avatar, Cloud.file(user.avatar)));
        CloudTest.waitFor(() -> CloudTest.near(CloudTest.pixel(person.findViewById(R.id.avater_img)), Color.YELLOW));
        // a picture from Downloads (a "raw:" document id on recent Android) is cropped from its file
        File download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/me.jpg");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), CloudTest.jpeg(50, 50, Color.BLUE));
        // DocumentsContract.isDocumentUri accepts a URI only if its authority is returned for
        // PROVIDER_INTERFACE, so the downloads authority is registered here.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(person.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        person.findViewById(R.id.btn_edit_personal).performClick();
        CloudTest.popup().getContentView().findViewById(R.id.btn_localalbum).performClick();
        // Answers the album picker with a document URI whose id is "raw:" followed by the file's
        // absolute path.
        shadowOf(person).receiveResult(CloudTest.waitForStarted(person, Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "raw:" + download)));
        // The crop is then asked for on the app's own FileProvider URI of that same file.
        assertEquals(MyFileProvider.getMyUri(person, download),
                CloudTest.waitForStarted(person, "com.android.camera.action.CROP").getData());

        person.findViewById(R.id.btn_panoramic_logo).performClick();
        CloudTest.popup().getContentView().findViewById(R.id.btn_takephoto).performClick();
        byte[] logo = CloudTest.jpeg(100, 100, Color.CYAN);
        // The logo path goes through the same camera-then-crop steps as the avatar, with its own
        // save paths.
        CloudTest.takeAndCrop(person, Constants.PATH_DIY_LOGO_CAMERA_SAVE, Constants.PATH_DIY_LOGO, logo);
        CloudTest.waitFor(() -> Arrays.equals(logo, Cloud.file(user.diylogo)));
        CloudTest.waitFor(() -> CloudTest.near(CloudTest.pixel(person.findViewById(R.id.img_panoramic_logo)), Color.CYAN));
        // a new photo whose crop is backed out of uploads nothing
        String uploaded = user.diylogo;
        person.findViewById(R.id.btn_panoramic_logo).performClick();
        CloudTest.popup().getContentView().findViewById(R.id.btn_takephoto).performClick();
        Intent capture = CloudTest.waitForStarted(person, MediaStore.ACTION_IMAGE_CAPTURE);
        // Writes the new photo where the camera would save it; the crop for it is then cancelled.
        Files.write(new File(Constants.PATH_DIY_LOGO_CAMERA_SAVE).toPath(), CloudTest.jpeg(100, 100, Color.MAGENTA));
        shadowOf(person).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(person).receiveResult(CloudTest.waitForStarted(person, "com.android.camera.action.CROP"), Activity.RESULT_CANCELED, null);
        boolean[] settled = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> settled[0] = true); // after any upload the app started
        CloudTest.waitFor(() -> settled[0]);
        // The server's logo path is unchanged by the cancelled crop.
        assertEquals(uploaded, user.diylogo);
        person.findViewById(R.id.btn_panoramic_logo).performClick();
        // btn_default resets the logo; both the server field and the screen's user object become
        // empty.
        CloudTest.popup().getContentView().findViewById(R.id.btn_default).performClick();
        CloudTest.waitFor(() -> user.diylogo.isEmpty() && "".equals(person.curuser.panoramic_logo));

        person.findViewById(R.id.btn_edit_sex).performClick();
        // In the gender popup btn_localalbum is the second choice, recorded on the server as "2"
        // and shown as the female label.
        CloudTest.popup().getContentView().findViewById(R.id.btn_localalbum).performClick();
        CloudTest.waitFor(() -> "2".equals(user.gender));
        CloudTest.waitFor(() -> person.getString(R.string.female).equals(
                ((TextView) person.findViewById(R.id.setting_sex_text)).getText().toString()));

        person.findViewById(R.id.btn_personal_homepage).performClick();
        ActivityController<NickNameActivity> nick = Robolectric.buildActivity(NickNameActivity.class,
                CloudTest.waitForStarted(person, NickNameActivity.class.getName())).setup();
        EditText edit = nick.get().findViewById(R.id.setting_personal_name_edit);
        // An empty nickname is refused with a toast, and the activity stays open.
        edit.setText("");
        nick.get().findViewById(R.id.btn_right).performClick();
        assertEquals(person.getString(R.string.enter_nickname), ShadowToast.getTextOfLatestToast());
        edit.setText("Annie Lee");
        nick.get().findViewById(R.id.btn_right).performClick();
        // Saving finishes the activity with result code 9999 once the server has the new name.
        CloudTest.waitFor(() -> nick.get().isFinishing());
        assertEquals("Annie Lee", user.nickname);
        assertEquals(9999, shadowOf(nick.get()).getResultCode());
        nick.pause().stop().destroy();

        // Logout clears the user's devices on the server, finishes with the same result code and
        // leaves the application's user without an id.
        person.findViewById(R.id.btn_logout).performClick();
        CloudTest.waitFor(person::isFinishing);
        assertTrue(user.devices.isEmpty());
        assertEquals(9999, shadowOf(person).getResultCode());
        assertNull(((ApplicaionEx) person.getApplication()).getUser_2().id);
        personController.pause().stop().destroy();
    }
}
