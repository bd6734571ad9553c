/*
 * Robolectric tests of the talk tab against the test server's store. Posts are inserted straight
 * into the "talk" table with post(), the tab is opened through talkTab(), and rows are found by
 * their memo text with PeopleTabTest's helpers. The tests cover distance filtering, paging and
 * refresh, the grid, the notice, writing, editing and deleting the member's own post, and
 * messaging a poster from PhotoTalk. Each test gives its memos a prefix (tA, tB, ...) so texts()
 * can pick out just its own rows by that prefix.
 */
package com.brivonor.chat;

import static com.brivonor.chat.PeopleTabTest.alert;
import static com.brivonor.chat.PeopleTabTest.clicked;
import static com.brivonor.chat.PeopleTabTest.inner;
import static com.brivonor.chat.PeopleTabTest.lastMessage;
import static com.brivonor.chat.PeopleTabTest.locate;
import static com.brivonor.chat.PeopleTabTest.member;
import static com.brivonor.chat.PeopleTabTest.row;
import static com.brivonor.chat.PeopleTabTest.shown;
import static com.brivonor.chat.PeopleTabTest.store;
import static com.brivonor.chat.PeopleTabTest.text;
import static com.brivonor.chat.PeopleTabTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.brivonor.chat.activity.PhotoTalk;
import com.brivonor.chat.activity.PhotoViewAc;
import com.brivonor.chat.activity.TalkWrite;
import com.brivonor.chat.fragment.FragmentTalkList;
import com.brivonor.chat.fragment.FragmentTalkThum;
import com.brivonor.chat.fragment.FragmentUser;
import com.brivonor.chat.item.TalkItem;
import com.brivonor.chat.util.ImagePicker;
import com.brivonor.chat.util.JBfunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TalkPostsTest {
    /** The member's talk post, written minutesAgo; photo "" for none. */
    static Map<String, Object> post(String userSno, String memo, int minutesAgo, String photo) {
        // talk_image and talk_thum get the same URL. stamp gets -60 per minute, so minutesAgo 10
        // passes stamp(-600), and a larger minutesAgo sorts further down a newest-first list.
        return store().insert("talk", PeopleTabTest.row("user_sno", userSno, "talk_memo", memo, "talk_image", photo,
                "talk_thum", photo, "talk_udate", PeopleTabTest.stamp(-60 * minutesAgo)));
    }

    static String photo() {
        // Saves a three-byte file in the store and returns its URL under the server's /files/
        // path.
        return AppHarness.server().url() + "/files/" + store().saveFile("p.png", new byte[] {1, 2, 3});
    }

    /** The talk tab, as a signed-up member of that sex ("": a guest; null: as the start left it). */
    static MainActivity talkTab(String sex) {
        MainActivity main = AppHarness.start();
        if (sex != null) AppHarness.signedUp(main, "Me", sex);
        main.findViewById(R.id.tab_talk).performClick();
        AppHarness.await(() -> true);
        return main;
    }

    static String me(Activity a) {
        return JBfunction.getMember(a, "user_sno");
    }

    static Map<String, Object> mine(Activity a) {
        // Returns the first talk row of the signed-in member, or null when there is none; the
        // delete test relies on that null.
        return store().find("talk", "user_sno", me(a));
    }

    /** Picks a photo in TalkWrite: item 0 gallery (the picture is the file), 1 camera (it writes the picker's file). */
    static void pick(TalkWrite write, int item, File png) {
        write.findViewById(R.id.btnEdit).performClick();
        while (shadowOf(write).getNextStartedActivity() != null) ;
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Earlier intents were drained just above, so this is the one the dialog item started.
        Intent asked = shadowOf(write).getNextStartedActivity();
        assertEquals(item == 0 ? Intent.ACTION_CHOOSER : MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        // The gallery result carries the file's Uri as data. The camera result carries none, so
        // the app must read the file the picker asked the camera to write.
        shadowOf(write).receiveResult(asked, Activity.RESULT_OK, item == 0 ? new Intent().setData(Uri.fromFile(png)) : null);
    }

    @Test
    public void talkTabListsPostsByDistanceWithNoticesAndAds() {
        // The members sit due north of this point, 0.045, 0.36 and 2.7 degrees of latitude away.
        // At roughly 111.2 km a degree that is about 5, 40 and 300 km, so one falls in each
        // distance tab; the 40.0Km check below is 0.36 × 111.2.
        locate(37.5665, 126.9780);
        post(member("tA-Near", "F", 37.6115, 126.9780, "", ""), "tA near", 1, "");
        post(member("tA-Far", "M", 37.9265, 126.9780, "", ""), "tA far", 2, "");
        post(member("tA-Out", "M", 40.2665, 126.9780, "", ""), "tA out", 3, "");
        MainActivity main = talkTab(null);

        // all posts, newest first, under the admin notice, with an ad in the list that opens its screen
        AbsListView list = shown(main, FragmentTalkList.class);
        // The first tab shows every distance. The order follows minutesAgo 1, 2, 3, newest first.
        assertEquals(List.of("tA near", "tA far", "tA out"), texts(list, "tA "));
        TalkItem top = (TalkItem) list.getAdapter().getItem(0);
        // Row 0 is not a post but the admin notice: its item has user admin Y and the talk_list
        // notice's message as its memo.
        assertEquals("Y " + store().findAll("notice", "area", "talk_list").get(0).get("message"), top.getUserAdmin() + " " + top.getTalkMemo());
        assertTrue(text(row(list, "tA far"), R.id.txtWdate).endsWith(" 40.0Km"));
        Map<String, Object> ad = store().table("talk_ad").get(0);
        // Clicking the ad's layAD must start the activity whose class name is stored as that ad's
        // ad_url.
        assertEquals(ad.get("ad_url"), clicked(row(list, (String) ad.get("ad_title")).findViewById(R.id.layAD)).getComponent().getClassName());

        // the distance tabs: 10 km, 100 km, all
        int[] tabs = {R.id.tab3, R.id.tab1, R.id.tab0};
        // tab3 (10 km) shows only near, tab1 (100 km) near and far, and tab0 everything, so
        // subList(0, i + 1) grows by one row per tab.
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(List.of("tA near", "tA far", "tA out").subList(0, i + 1), texts(shown(main, FragmentTalkList.class), "tA "));
        }
        // The "talk" notice is not the "talk_list" one shown in row 0. Its link_url names the
        // class the notice banner opens.
        String notice = (String) store().findAll("notice", "area", "talk").get(0).get("link_url");
        assertEquals(notice, PeopleTabTest.noticeAndBanner(main).getComponent().getClassName());
    }

    @Test
    public void talkListPagesFromItsFirstLoadRefreshesAndAsksForAForcedUpdate() {
        // minutesAgo 10 to 31 makes tB 0 the newest and tB 21 the oldest, two more than one
        // 20-post page.
        for (int i = 0; i < 22; i++) post(member("tB-" + i, "F", 0, 0, "", ""), "tB " + i, 10 + i, "");
        MainActivity main = talkTab(null);
        AbsListView list = shown(main, FragmentTalkList.class);
        assertEquals(20 + 2, list.getCount()); // page 1: 20 posts, the admin notice and an ad

        // a post written after the first page waits for a refresh
        post(member("tB-late", "M", 0, 0, "", ""), "tB late", 0, "");
        // Scrolling to the last row asks for page 2.
        list.setSelection(list.getCount() - 1);
        AppHarness.await(() -> texts(list, "tB ").size() == 22);
        // Page 2 must continue from the posts as they stood at the first load. That gives 20 + 2 =
        // 22 tB rows ending in tB 21, with tB late absent even though it is newer than all of
        // them.
        assertEquals("tB 21", texts(list, "tB ").get(21));

        // the refresh, with a forced update the server asks for: none while this version is the latest
        Map<String, Object> update = store().insert("app_update", PeopleTabTest.row("mode", "F", "mess", "Please update.",
                "store_url", "market://details?id=com.brivonor.chat", "open_app", "N"));
        try {
            ((SwipeRefreshLayout.OnRefreshListener) inner(main)).onRefresh();
            // The refresh reloads page 1 only: 20 tB rows, now starting with tB late.
            AppHarness.await(() -> texts(list, "tB ").size() == 20);
            assertEquals("", alert());
            // After version 2 is set on the live row, the next refresh must show the row's mess.
            update.put("version", 2);
            ((SwipeRefreshLayout.OnRefreshListener) inner(main)).onRefresh();
            AppHarness.await(() -> "Please update.".equals(alert()));
        } finally {
            // Removed in finally so the forced update does not outlive this test, even when an
            // assertion above fails.
            store().table("app_update").remove(update);
        }
        assertEquals("tB late", texts(list, "tB ").get(0));
        // clicked(null) presses the alert's button. It must open store_url with ACTION_VIEW and
        // finish the main activity.
        Intent market = clicked(null);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.brivonor.chat", market.getAction() + " " + market.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theGridLoadsItsNextPageWhenScrolledAgainAfterBeingOffline() {
        for (int i = 0; i < 22; i++) post(member("tG-" + i, "F", 0, 0, "", ""), "tG " + i, 10 + i, photo());
        MainActivity main = talkTab(null);
        main.findViewById(R.id.imgView).performClick();
        AbsListView grid = shown(main, FragmentTalkThum.class);
        // The grid holds one page of 20; the two oldest posts wait for a scroll to the end.
        assertEquals(20, grid.getCount());

        AppHarness.online(false);
        // Offline, reaching the end shows the internet alert and loads nothing.
        grid.setSelection(19);
        AppHarness.await(() -> main.getString(R.string.internet).equals(alert()));
        AppHarness.online(true);
        // Going back to the top first makes the next move to row 19 a new scroll to the end, which
        // must now load the last two posts.
        grid.setSelection(0);
        AppHarness.await(() -> true);
        grid.setSelection(19);
        AppHarness.await(() -> grid.getCount() == 22);
        assertEquals("tG 21", texts(grid, "tG ").get(21));
    }

    @Test
    public void aTalkNoticeLackingAFieldOrEndingAfterTheTabIsLeftShowsNothing() {
        MainActivity main = AppHarness.start();
        // This notice answer has no link_url, so the notice must get no click listener.
        AppHarness.server.handle("/chat/talk_notice.php", req -> PeopleTabTest.row("success", 1, "message", "Hi"));
        main.findViewById(R.id.tab_talk).performClick();
        shown(main, FragmentTalkList.class);
        assertFalse(main.findViewById(R.id.layNotice).hasOnClickListeners());

        // the talk tab left for the chat tab while its notice is asked for; then the request fails
        CountDownLatch gate = PeopleTabTest.failing("/chat/talk_notice.php");
        main.findViewById(R.id.tab_user).performClick();
        // Returns to the talk tab, whose notice request the latch now holds.
        main.findViewById(R.id.tab_talk).performClick();
        AppHarness.await(() -> true);
        Fragment talk = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        main.findViewById(R.id.tab_chat).performClick();
        // The held request must outlive the fragment that made it.
        AppHarness.await(() -> !talk.isAdded());
        View chat = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main).getView();
        // Releasing the latch lets the request fail while the chat tab is shown.
        gate.countDown();
        // the chat tab's notice comes after the talk tab's (the app's tasks run one at a time)
        AppHarness.await(() -> ChatRoomsTest.text(chat, R.id.txtNotice).length() > 0);
    }

    @Test
    public void writingAndEditingMyTalkWithAPhotoThenTheMeTab() throws Exception {
        MainActivity main = talkTab("M");
        main.findViewById(R.id.tab4).performClick();
        TalkWrite write = AppHarness.follow(TalkWrite.class);

        // a photo from the gallery, then one from the camera
        File png = File.createTempFile("talk", ".png");
        // The gallery picture is 40 pixels wide and the camera's 20, so the width checked after
        // saving tells which one was uploaded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        pick(write, 0, png);
        // This is registered before the camera pick only; the gallery pick above ran without it.
        Robolectric.setupContentProvider(AppHarness.Media.class, MediaStore.AUTHORITY);
        // The camera result carries no data, so the picture must already be in the file
        // ImagePicker hands out.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", ImagePicker.getTempFile(write));
        pick(write, 1, null);
        ((EditText) write.findViewById(R.id.txt_contents)).setText("tC hello everyone");
        write.findViewById(R.id.bt_submit).performClick();

        // saved: back on the first tab, the post with the camera's picture
        AppHarness.await(write::isFinishing);
        assertEquals(main.getString(R.string.join_ok), ShadowToast.getTextOfLatestToast());
        AppHarness.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof FragmentUser);
        Map<String, Object> post = mine(main);
        assertEquals("tC hello everyone", post.get("talk_memo"));
        String file = (String) post.get("talk_image");
        byte[] jpeg = store().fileBytes(file.substring(file.lastIndexOf('/') + 1));
        // A width of 20 shows that the later camera pick replaced the gallery's 40-wide picture.
        assertEquals(20, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());

        // editing: talk_get.php fills the post; the photo deleted (the third choice), the text changed
        main.findViewById(R.id.tab_talk).performClick();
        AppHarness.await(() -> true);
        main.findViewById(R.id.tab4).performClick();
        TalkWrite edit = AppHarness.follow(TalkWrite.class);
        // The memo arrives from talk_get.php after the screen opens, so the test waits for it
        // before changing it.
        AppHarness.await(() -> text(edit.getWindow().getDecorView(), R.id.txt_contents).equals("tC hello everyone"));
        edit.findViewById(R.id.btnEdit).performClick();
        // Item 2 of the photo dialog removes the picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((EditText) edit.findViewById(R.id.txt_contents)).setText("tC edited");
        // In edit mode the post is saved with btnRight, not bt_submit.
        edit.findViewById(R.id.btnRight).performClick();
        AppHarness.await(edit::isFinishing);
        // post is the same map read after the first save, so this sees the edit. The trailing
        // space means talk_image is now empty.
        assertEquals("tC edited ", post.get("talk_memo") + " " + post.get("talk_image"));

        // the "me" tab lists my post alone, with its delete button
        main.findViewById(R.id.tab_talk).performClick();
        AppHarness.await(() -> true);
        main.findViewById(R.id.tab5).performClick();
        AbsListView me = shown(main, FragmentTalkList.class);
        // A single row: only this member's post, with no notice or ad rows.
        assertEquals(1, me.getCount());
        assertEquals(View.VISIBLE, row(me, "tC edited").findViewById(R.id.btnDel).getVisibility());
    }

    @Test
    public void aTalkNeedsAMemberAndTwoTo150Characters() {
        MainActivity main = talkTab("");
        main.findViewById(R.id.tab4).performClick();
        // A guest gets the join prompt instead of writing.
        assertEquals(main.getString(R.string.info_join_go), alert());

        AppHarness.signedUp(main, "Me", "F");
        main.findViewById(R.id.tab4).performClick();
        TalkWrite write = AppHarness.follow(TalkWrite.class);
        // Lets TalkWrite's load finish, so before is the row as it stands.
        AppHarness.await(() -> true);
        Map<String, Object> before = mine(main);
        EditText text = (EditText) write.findViewById(R.id.txt_contents);
        // One character is under the two-character minimum.
        text.setText("x");
        write.findViewById(R.id.bt_submit).performClick();
        assertEquals(main.getString(R.string.send_2), alert());
        // Builds 151 'y's, one past the 150 limit; the alert only has to start with info_150.
        text.setText(new String(new char[151]).replace('\0', 'y'));
        write.findViewById(R.id.bt_submit).performClick();
        assertTrue(alert().startsWith(main.getString(R.string.info_150)));
        AppHarness.await(() -> true);
        // Neither refused memo reached the server: the row equals the one read before, and the
        // screen stays open.
        assertEquals(before, mine(main));
        assertFalse(write.isFinishing());
    }

    @Test
    public void myTalkIsDeletedFromTheListTheGridAndPhotoTalk() {
        MainActivity main = talkTab("M");
        post(me(main), "tD mine", 0, photo());
        main.findViewById(R.id.tab0).performClick();
        row(shown(main, FragmentTalkList.class), "tD mine").findViewById(R.id.btnDel).performClick();
        // clicked(null) confirms the delete dialog.
        clicked(null);
        AppHarness.await(() -> main.getString(R.string.str_del_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(mine(main));

        // the grid: the deleted post leaves it
        post(me(main), "tD mine", 0, photo());
        main.findViewById(R.id.imgView).performClick();
        AbsListView grid = shown(main, FragmentTalkThum.class);
        row(grid, "tD mine").findViewById(R.id.btnDel).performClick();
        clicked(null);
        // Both the store row and the grid row must be gone.
        AppHarness.await(() -> mine(main) == null && texts(grid, "tD ").isEmpty());
        AppHarness.settle(); // the grid's reload after the delete is done

        // PhotoTalk, opened from the grid
        post(me(main), "tD mine", 0, photo());
        ((FragmentTalkThum) inner(main)).onRefresh();
        // The grid was refreshed by hand above to show the re-inserted post; this waits for its
        // one row.
        AppHarness.await(() -> texts(grid, "tD ").size() == 1);
        row(grid, "tD mine").findViewById(R.id.imgFile).performClick();
        PhotoTalk photo = AppHarness.follow(PhotoTalk.class);
        photo.findViewById(R.id.btnDel).performClick();
        clicked(null);
        AppHarness.await(photo::isFinishing);
        assertNull(mine(main));
    }

    @Test
    public void photoTalkShowsThePostAndMessagesItsPosterAndProfilePicturesOpenFull() {
        String ann = member("tE-Ann", "F", 0, 0, "", photo());
        post(ann, "tE sunny day", 0, photo());
        MainActivity main = talkTab("M");
        // 100 points, enough for the two paid messages checked at the end.
        store().member(me(main)).put("user_point", 100);
        main.findViewById(R.id.tab0).performClick();
        AbsListView list = shown(main, FragmentTalkList.class);
        // no fix: the talk tab sent 0.0
        assertEquals(0.0, (Double) store().member(me(main)).get("user_lat"), 0);

        row(list, "tE sunny day").findViewById(R.id.imgProfile).performClick();
        // Tapping the poster's profile picture opens PhotoViewAc with that member's user_image as
        // image_url.
        assertEquals(store().member(ann).get("user_image"), AppHarness.follow(PhotoViewAc.class).getIntent().getStringExtra("image_url"));

        row(list, "tE sunny day").findViewById(R.id.imgFile).performClick();
        PhotoTalk photo = AppHarness.follow(PhotoTalk.class);
        View screen = photo.getWindow().getDecorView();
        assertEquals("tE-Ann (" + main.getString(R.string.str_woman) + "/28)", text(screen, R.id.txtName).trim());
        assertEquals("tE sunny day", text(screen, R.id.txtMemo));
        // The post is Ann's, not this member's, so PhotoTalk hides delete.
        assertEquals(View.GONE, photo.findViewById(R.id.btnDel).getVisibility());

        // messaging the poster from PhotoTalk, then from the talk row's balloon
        photo.findViewById(R.id.btnChat).performClick();
        PeopleTabTest.send(null, "Nice photo");
        AppHarness.await(() -> photo.getString(R.string.info_mess_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Nice photo " + ann, lastMessage().get("mess") + " " + lastMessage().get("to_sno"));
        // The sent text is kept as last_talk in the chat_talk preferences.
        assertEquals("Nice photo", photo.getSharedPreferences("chat_talk", 0).getString("last_talk", ""));
        row(list, "tE sunny day").findViewById(R.id.btnChat).performClick();
        PeopleTabTest.send(null, "Hi again");
        AppHarness.await(() -> "Hi again".equals(lastMessage().get("mess")));
        // Lets the second send finish its remaining work before last_talk is read.
        AppHarness.settle();
        assertEquals("Hi again", main.getSharedPreferences("chat_talk", 0).getString("last_talk", ""));
        // Each of the two messages cost PRICE points.
        assertEquals(100 - 2 * PeopleTabTest.PRICE, store().member(me(main)).get("user_point"));
    }
}
