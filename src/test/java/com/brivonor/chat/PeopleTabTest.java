/*
 * Robolectric tests of the People tab and its message box, plus helpers that other tests reuse.
 * Tests put members straight into the harness server's store with member(), set the device's GPS
 * fix with locate() and start MainActivity. They then wait with shown() until the tab's inner list
 * or grid has rows, and read its TalkItems through texts() and row(). send() drives the message
 * dialog, and alert() and clicked() read the alert or started activity that follows. failing() and
 * adWithoutColour() replace server endpoints so that late failures and colourless ads can be
 * tested; each test gives its members a name prefix of its own and filters by it.
 */
package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivonor.chat.activity.PhotoViewAc;
import com.brivonor.chat.activity.PointBill;
import com.brivonor.chat.fragment.FragmentUserList;
import com.brivonor.chat.fragment.FragmentUserThum;
import com.brivonor.chat.item.BangItem;
import com.brivonor.chat.item.TalkItem;
import com.brivonor.chat.util.JBfunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import chatserver.Store;

@RunWith(RobolectricTestRunner.class)
public class PeopleTabTest {
    /**
     * Deductions are checked against this value: one message takes 100 to 90.
     */
    static final int PRICE = 10; // the stand-in's message price (People.MESSAGE_PRICE)

    static Store store() {
        return AppHarness.server().store();
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> r = new HashMap<>();
        // Arguments alternate key and value, so row("a", 1, "b", 2) gives {a=1, b=2}; no arguments
        // give an empty map, and an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    /** The server's time format, seconds from now. */
    static String stamp(int seconds) {
        // The multiplication is done in long so large offsets cannot overflow int; stamp(1) is one
        // second after stamp(0), which is what orders two members by time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    /** A signed-up member of the stand-in at lat/lng (0, 0: no fix), age 28; returns the user_sno. */
    static String member(String name, String sex, double lat, double lng, String udate, String photo) {
        // Every member starts with 100 points and uses the given photo as both thumbnail and full
        // image.
        Map<String, Object> m = store().insert("member", row("user_uuid", "pt-" + name, "user_name", name, "user_sex", sex,
                "user_age", "28", "user_thum", photo, "user_image", photo, "user_udate", udate, "user_subject", "hi",
                "user_auth", "Y", "user_nation", "KR", "user_lat", lat, "user_lng", lng, "user_point", 100));
        // The store's generated sno is copied as a string into user_sno, the key the app and the
        // other helpers use.
        m.put("user_sno", String.valueOf(m.get("sno")));
        return (String) m.get("user_sno");
    }

    /** The device's GPS fix, which GpsInfo reads when a tab opens. */
    static void locate(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider must be enabled as well as given a last location, or no fix is read.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** The list or grid inside the shown tab (people or talk). */
    static Fragment inner(MainActivity main) {
        // The list or grid is a child fragment placed in ll_fragment333 inside the tab's fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main).getChildFragmentManager()
                .findFragmentById(R.id.ll_fragment333);
    }

    /** The tab's list or grid of that type once its first page is in. */
    static AbsListView shown(MainActivity main, Class<? extends Fragment> type) {
        AppHarness.await(() -> true);
        // Waits for the right fragment type, its view and at least one row, so a caller never
        // reads the list of a fragment that is being replaced.
        AppHarness.await(() -> type.isInstance(inner(main)) && inner(main).getView() != null
                && ((AbsListView) inner(main).getView().findViewById(R.id.list)).getCount() > 0);
        return (AbsListView) inner(main).getView().findViewById(R.id.list);
    }

    /** Picks "by time" in the people tab's spinner; returns the list the new order brings. */
    static AbsListView byTime(MainActivity main) {
        AppHarness.await(() -> true);
        // The current inner fragment is kept so the wait below can tell when the new order has put
        // a fresh instance in its place.
        Fragment before = inner(main);
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
        AppHarness.await(() -> inner(main) != before);
        return shown(main, FragmentUserList.class);
    }

    /** The rows' talk texts (people lists: names) that start with the prefix, in order. */
    static List<String> texts(AbsListView list, String prefix) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            TalkItem t = (TalkItem) list.getAdapter().getItem(i);
            // Talk rows have a memo; people rows have none and are read by user name instead, and
            // an empty prefix keeps every row.
            String s = t.getTalkMemo() != null ? t.getTalkMemo() : t.getUserName();
            if (s.startsWith(prefix)) out.add(s);
        }
        return out;
    }

    /** The row with that talk text, member name or ad title, as the list's adapter draws it. */
    static View row(AbsListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            TalkItem t = (TalkItem) list.getAdapter().getItem(i);
            // getView with a null convertView builds a fresh row from the adapter, so its children
            // can be found and clicked even if the list has not laid that row out.
            if (text.equals(t.getTalkMemo()) || text.equals(t.getUserName()) || text.equals(t.getAdTitle())) return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no row " + text);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Fills the send box (the latest dialog when null) and presses send; returns the box. */
    static Dialog send(Dialog box, String text) {
        // With null, the latest dialog is used, which is the box just opened by a chat button.
        if (box == null) box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.edtMessage)).setText(text);
        box.findViewById(R.id.bt_right).performClick();
        return box;
    }

    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** Clicks the view (null: the latest alert's confirm); returns the intent of the activity it starts. */
    static Intent clicked(View v) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        (v != null ? v : ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        AppHarness.await(() -> true);
        // Null when the click started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The tab's notice bar opens its link (the notice row of that area); its ad banner opens the ad's screen. */
    static Intent noticeAndBanner(MainActivity main) {
        View ad = main.findViewById(R.id.layAD);
        AppHarness.await(ad::hasOnClickListeners);
        // The banner's started screen must match an ad_url in the ad table.
        assertNotNull(store().find("ad", "ad_url", clicked(ad).getComponent().getClassName()));
        View notice = main.findViewById(R.id.layNotice);
        AppHarness.await(notice::hasOnClickListeners);
        return clicked(notice);
    }

    static Map<String, Object> lastMessage() {
        List<Map<String, Object>> all = store().table("message");
        // An empty map stands for no message, so a test can compare the last message before and
        // after a refused send.
        return all.isEmpty() ? row() : all.get(all.size() - 1);
    }

    /** Test setup only: the endpoint's requests wait until the returned latch opens, then fail with a server error. */
    static CountDownLatch failing(String path) {
        CountDownLatch open = new CountDownLatch(1);
        AppHarness.server().handle(path, req -> {
            // Every request to the path blocks on the latch and then fails with an IOException, so
            // the app's call stays pending until countDown.
            open.await();
            throw new java.io.IOException("request failed");
        });
        return open;
    }

    /** Test setup only: this device gets an id of its own, and ad_banner.php answers it with an ad that has no
     *  background colour (other tabs' banners left running by earlier tests get no ad). */
    static void adWithoutColour() {
        String me = UUID.randomUUID().toString();
        // commit writes synchronously, so the new id is stored before the app next reads
        // device_id.
        RuntimeEnvironment.getApplication().getSharedPreferences("device_id", 0).edit().putString("device_id", me).commit();
        // The first open ad's url is used so the colourless banner still leads to a real screen.
        Object url = store().findAll("ad", "open", "Y").get(0).get("ad_url");
        // Only this device's requests get the ad without a colour; any other user_uuid gets an
        // empty ad on white.
        AppHarness.server.handle("/chat/ad_banner.php", req -> me.equals(req.param("user_uuid"))
                ? row("success", 1, "ad_image", AppHarness.server.url() + "/files/woman4.png", "ad_url", url, "ad_backcolor", "")
                : row("success", 1, "ad_image", "", "ad_url", "", "ad_backcolor", "#FFFFFF"));
    }

    /** Clicks the main screen's tab and shows it at once. */
    static void tab(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Running the pending transactions makes the switch happen now rather than on a later
        // looper turn.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** The app started as a signed-up member with 100 points, on the people tab's "all" list. */
    static MainActivity startAs(String sex) {
        MainActivity main = AppHarness.start();
        AppHarness.signedUp(main, "Max", sex);
        // The server row is set to 100 after sign-up so point deductions start from a known total.
        store().member(JBfunction.getMember(main, "user_sno")).put("user_point", 100);
        main.findViewById(R.id.tab0).performClick();
        return main;
    }

    @Test
    public void peopleTabListsMembersByGenderOrderAndViewWithTheLocationSent() {
        // Worked distances from this fix, along the same longitude: pA-Ann is 0.09 degrees north,
        // about 10.0 km; pA-Cal is 0.027 degrees north, about 3.0 km; pA-Bea has no fix and sorts
        // last.
        locate(37.5665, 126.9780);
        // Only pA-Ann has a photo, which decides what the grid shows later; pA-Bea's stamp is one
        // second later.
        String ann = member("pA-Ann", "F", 37.6565, 126.9780, stamp(0), AppHarness.server().url() + "/files/a.png");
        member("pA-Bea", "F", 0, 0, stamp(1), "");
        member("pA-Cal", "M", 37.5935, 126.9780, stamp(0), "");
        MainActivity main = AppHarness.start();
        main.findViewById(R.id.tab0).performClick();

        // all members, nearest first (no fix last), from the fix gps_update.php stored
        AbsListView list = shown(main, FragmentUserList.class);
        assertEquals(List.of("pA-Cal", "pA-Ann", "pA-Bea"), texts(list, ""));
        // The member's stored latitude must equal the device's fix.
        assertEquals(37.5665, (Double) store().member(JBfunction.getMember(main, "user_sno")).get("user_lat"), 1e-9);
        assertTrue(text(row(list, "pA-Ann"), R.id.txtDistance).endsWith(" 10.0Km"));

        // the women tab, then by time; a member with no fix is 0.0 km away
        main.findViewById(R.id.tab1).performClick();
        // The women tab drops pA-Cal, the only man.
        assertEquals(List.of("pA-Ann", "pA-Bea"), texts(shown(main, FragmentUserList.class), ""));
        list = byTime(main);
        // By time, pA-Bea comes first because her stamp is one second later.
        assertEquals(List.of("pA-Bea", "pA-Ann"), texts(list, "pA-"));
        assertTrue(text(row(list, "pA-Bea"), R.id.txtDistance).endsWith(" 0.0Km"));

        // the grid shows members with a photo; the choices stay in chat_order
        main.findViewById(R.id.imgView).performClick();
        AbsListView grid = shown(main, FragmentUserThum.class);
        assertEquals(List.of("pA-Ann"), texts(grid, "pA-"));
        SharedPreferences order = main.getSharedPreferences("chat_order", 0);
        // The three choices are kept in chat_order: grid on, women, and ordered by time.
        assertEquals("Y F " + main.getString(R.string.order_time),
                order.getString("view_grid", "") + " " + order.getString("user_view", "") + " " + order.getString("user_order", ""));

        // a picture opens PhotoViewAc; the notice bar and the banner open their links
        Intent photo = clicked(row(grid, "pA-Ann").findViewById(R.id.imgFile));
        assertEquals(store().member(ann).get("user_image"), photo.getStringExtra("image_url"));
        // Building PhotoViewAc from that intent checks that the screen can open with it.
        Robolectric.buildActivity(PhotoViewAc.class, photo).setup();
        // The notice bar's link must be that of the first user-area notice row.
        assertEquals(store().findAll("notice", "area", "user").get(0).get("link_url"), noticeAndBanner(main).getStringExtra("goUrl"));
    }

    @Test
    public void scrollingLoadsTheNextPageAndPullingReloads() {
        locate(35.0, 129.0);
        // 25 men, each 0.001 degrees further north, so nearest-first order runs from a to y.
        for (int i = 0; i < 25; i++) member("pB-" + (char) ('a' + i), "M", 35.0 + (i + 1) * 0.001, 129.0, "", "");
        MainActivity main = AppHarness.start();
        main.findViewById(R.id.tab2).performClick();
        AbsListView list = shown(main, FragmentUserList.class);
        // One page holds 20 rows.
        assertEquals(20, list.getCount());
        AppHarness.scrollPastAFailedPage(list, 19); // a failed page first: the same page is asked again
        AppHarness.await(() -> texts(list, "pB-").size() == 25);

        // pB-z sits at the fix itself, 0 km away, so it heads the list after the reload.
        member("pB-z", "M", 35.0, 129.0, "", "");
        ((FragmentUserList) inner(main)).onRefresh();
        // A reload shows only the first page again, so the count drops from 25 back to 20.
        AppHarness.await(() -> list.getCount() == 20);
        assertEquals("pB-z", texts(list, "pB-").get(0));
    }

    @Test
    public void messagingAMemberChargesPointsAndOpensTheirChatRoom() {
        String ann = member("pC-Ann", "F", 0, 0, stamp(0), "");
        MainActivity main = startAs("M");
        AbsListView list = byTime(main);
        String me = JBfunction.getMember(main, "user_sno");

        row(list, "pC-Ann").findViewById(R.id.btnChat).performClick();
        send(null, "Hello Ann");
        AppHarness.await(() -> main.getString(R.string.info_mess_ok).equals(ShadowToast.getTextOfLatestToast()));
        // One message takes PRICE from both the local copy and the server's row: 100 - 10 = 90.
        assertEquals(100 - PRICE, JBfunction.getMemberInt(main, "user_point"));
        assertEquals(100 - PRICE, store().member(me).get("user_point"));
        // The sent text is kept in chat_talk as last_talk, which fills the box the next time it
        // opens.
        assertEquals("Hello Ann", main.getSharedPreferences("chat_talk", 0).getString("last_talk", ""));
        Map<String, Object> msg = lastMessage();
        assertEquals(me + ">" + ann, msg.get("from_sno") + ">" + msg.get("to_sno"));
        // The message's bang row, its room, records the text as last_mess.
        assertEquals("Hello Ann", store().find("bang", "sno", msg.get("bang_sno")).get("last_mess"));

        // the box opens again with the kept text; a second message continues the same room
        row(list, "pC-Ann").findViewById(R.id.btnChat).performClick();
        assertEquals("Hello Ann", text(ShadowDialog.getLatestDialog(), R.id.edtMessage));
        send(null, "Again");
        AppHarness.await(() -> "Again".equals(lastMessage().get("mess")));
        // The second message goes to the same room instead of opening a new one.
        assertEquals(msg.get("bang_sno"), lastMessage().get("bang_sno"));

        // the room shows in the chat tab
        AbsListView rooms = ChatRoomsTest.list(ChatRoomsTest.chatTab(main));
        AppHarness.await(() -> rooms.getCount() == 1);
        BangItem room = (BangItem) rooms.getAdapter().getItem(0);
        // The chat tab's only room is with pC-Ann and shows the last message.
        assertEquals(ann + " Again", room.getUserSno() + " " + room.getBangMemo());
    }

    @Test
    public void noticesAndBannersWithoutColoursOrTextsAndAFailedNoticeAfterLeavingKeepTheTab() {
        adWithoutColour();
        Map<String, Object> bar = store().findAll("notice", "area", "user").get(0);
        // An empty back_color tests the notice bar with no colour.
        bar.put("back_color", "");
        MainActivity main = AppHarness.start();
        View notice = main.findViewById(R.id.layNotice);
        AppHarness.await(notice::hasOnClickListeners);
        assertEquals(bar.get("message"), text(notice, R.id.txtNotice));
        View ad = main.findViewById(R.id.layAD);
        AppHarness.await(ad::hasOnClickListeners);
        assertNotNull(store().find("ad", "ad_url", clicked(ad).getComponent().getClassName()));

        // the notice request fails after the member went to another tab
        CountDownLatch failed = failing("/chat/user_notice.php");
        tab(main, R.id.tab_more);
        tab(main, R.id.tab_user);
        // More, then People, then More again leaves the held notice request behind a tab the
        // member has left; after the latch opens, the test passes as long as the late failure
        // raises nothing.
        tab(main, R.id.tab_more);
        failed.countDown();
        AppHarness.settle();

        // a reply with nothing to show and no texts: no notice bar
        AppHarness.server.handle("/chat/user_notice.php", req -> row("success", 1, "viewOk", false));
        tab(main, R.id.tab_user);
        AppHarness.settle();
        assertEquals(View.GONE, main.findViewById(R.id.layNotice).getVisibility());
    }

    @Test
    public void theSendBoxRefusesEmptyAndLongTextsTooFewPointsAndBlocks() {
        String bob = member("pD-Bob", "M", 0, 0, stamp(0), "");
        MainActivity main = startAs("F");
        String me = JBfunction.getMember(main, "user_sno");
        row(byTime(main), "pD-Bob").findViewById(R.id.btnChat).performClick();
        Object before = lastMessage();

        // Whitespace only counts as an empty message.
        Dialog box = send(null, "   ");
        assertEquals(main.getString(R.string.info_no_message), alert());
        // A text of 401 'x' characters is refused with the info_200 notice.
        send(box, new String(new char[401]).replace('\0', 'x'));
        assertTrue(alert().startsWith(main.getString(R.string.info_200)));

        // too few points: the server's message, whose confirm leads to buying points
        store().member(me).put("user_point", PRICE - 1);
        send(box, "Hi Bob");
        AppHarness.await(() -> alert().startsWith("A message costs"));
        Intent bill = clicked(null);
        assertEquals(PointBill.class.getName(), bill.getComponent().getClassName());

        // a block between the two: refused with the server's message
        store().member(me).put("user_point", 100);
        // A block recorded by the recipient against the sender.
        store().insert("block", row("user_sno", bob, "block_sno", me));
        send(box, "Hi Bob");
        AppHarness.await(() -> alert().contains("blocked"));
        // A refused send stores no message and charges nothing, so the points stay at 100.
        assertEquals(before, lastMessage());
        assertEquals(100, store().member(me).get("user_point"));
    }
}
