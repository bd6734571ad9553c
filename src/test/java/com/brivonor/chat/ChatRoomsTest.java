/*
 * Robolectric tests of the chat rooms tab, plus the static helpers that ChatRoomTest imports. The
 * helpers write straight into the server's Store: members, rooms with unread messages, and friend
 * rows. They also start the app as a member, open the chat tab, and read or confirm the latest
 * alert dialog. The static field me holds the signed-in member's user_sno, and only startAs sets
 * it, so startAs must run before say, store queries on me or ChatRoomTest's helpers. The tests
 * check the unread badge, room rows, the friends filter, paging, deletion, the notice and ad bars,
 * a required update, and a removed member.
 */
package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonor.chat.activity.ChatActivity;
import com.brivonor.chat.fragment.FragmentBangList;
import com.brivonor.chat.item.BangItem;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import chatserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomsTest {
    static String me;

    static Store store() {
        return AppHarness.server.store();
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> r = new HashMap<>();
        // Arguments alternate key, value, key, value.
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    /** Another signed-up member (a row of the stand-in's "member"); returns the user_sno. */
    static String member(String name, String sex) {
        Map<String, Object> m = store().insert("member", row("user_uuid", "test-" + name, "user_name", name, "user_sex", sex,
                "user_age", "25", "user_thum", "", "user_image", "", "user_point", 1000, "user_auth", "Y"));
        // The store numbers rows as sno; copying it to user_sno lets lookups by user_sno find this
        // member.
        m.put("user_sno", String.valueOf(m.get("sno")));
        return (String) m.get("user_sno");
    }

    /** Unread messages from b to a on the date, in their room (made when they have none); returns the room's sno. */
    static String say(String a, String b, String date, String... texts) {
        // Rooms are found by their second member only, so every call with the same b reuses one
        // room.
        Map<String, Object> r = store().find("bang", "user_b", b);
        if (r == null) r = store().insert("bang", row("user_a", a, "user_b", b));
        // The room's summary becomes the last text and the given date, which set the tab's text
        // and order.
        r.put("last_mess", texts[texts.length - 1]);
        r.put("last_date", date);
        for (String t : texts) {
            store().insert("message", row("bang_sno", r.get("sno"), "from_sno", b, "to_sno", a, "mess", t, "file", "",
                    "gift", "", "read", "N", "date", date));
        }
        return String.valueOf(r.get("sno"));
    }

    /** The app started as a signed-up member with 1000 points. */
    static MainActivity startAs(String sex) {
        MainActivity main = AppHarness.start();
        AppHarness.signedUp(main, "Tom", sex);
        me = JBfunction.getMember(main, "user_sno");
        store().member(me).put("user_point", 1000);
        // The balance is saved both on the server and in the app's member data, so screen and
        // server start at 1000 alike.
        JBfunction.setMemberInt(main, "user_point", 1000);
        return main;
    }

    static FragmentBangList chatTab(MainActivity main) {
        // Waits until no progress dialog shows, so the tab click isn't swallowed by it.
        AppHarness.await(() -> !(ShadowDialog.getLatestDialog() instanceof JBProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        main.findViewById(R.id.tab_chat).performClick();
        AppHarness.await(() -> true);
        return (FragmentBangList) main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    static ListView list(FragmentBangList tab) {
        return (ListView) tab.getView().findViewById(R.id.list);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        // Gives an empty string when no alert has been shown, so waits can compare without null
        // checks.
        return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getMessage());
    }

    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.await(() -> true);
    }

    @Test
    public void roomsShowUnreadAndFriendMarkFriendsOnlyAndReadAll() {
        startAs("M");
        String mia = member("Mia", "F"), bob = member("Bob", "M");
        // Two unread from Mia and two from Bob make the badge's 4.
        say(me, mia, "2024-05-02 10:00:00", "Hi", "Are you there?");
        say(me, bob, "2024-05-01 09:00:00", "Hello", "Still up?");
        store().insert("friend", row("user_sno", me, "friend_sno", mia));
        // started again with 4 unread: the chat tab's badge shows them
        MainActivity main = AppHarness.start();
        AppHarness.await(() -> MainActivity.bag.getText().toString().equals("4"));
        assertEquals(View.VISIBLE, MainActivity.bag.getVisibility());
        View tab = chatTab(main).getView();
        ListView list = (ListView) tab.findViewById(R.id.list);
        AppHarness.await(() -> list.getAdapter().getCount() == 2);

        // Bob's room read: back on the main screen, the badge counts Mia's 2
        new Instrumentation().callActivityOnPause(main);
        // Row 1 is Bob's room, because rooms are ordered newest first and Mia's last date is
        // later.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ChatActivity chat = AppHarness.follow(ChatActivity.class);
        AppHarness.await(() -> store().find("message", "mess", "Still up?").get("read").equals("Y"));
        new Instrumentation().callActivityOnPause(chat);
        new Instrumentation().callActivityOnResume(main);
        AppHarness.await(() -> MainActivity.bag.getText().toString().equals("2"));
        AppHarness.await(() -> list.getAdapter().getCount() == 2 && ((BangItem) list.getAdapter().getItem(1)).getNoread() == 0);
        View first = list.getAdapter().getView(0, null, list);
        assertTrue(text(first, R.id.txtName).startsWith("Mia (Female 25"));
        assertEquals("Are you there?", text(first, R.id.txtMemo));
        assertEquals("2", text(first, R.id.txtNoread));
        assertTrue(text(first, R.id.txtFriend).contains("Friend"));
        assertEquals("", text(list.getAdapter().getView(1, null, list), R.id.txtFriend));

        // The friends-only filter leaves just Mia's room.
        tab.findViewById(R.id.layReadFriend).performClick();
        AppHarness.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(mia, ((BangItem) list.getAdapter().getItem(0)).getUserSno());

        // Showing the badge again means its hiding afterwards can come only from read-all.
        MainActivity.bag.show();
        tab.findViewById(R.id.layReadAll).performClick();
        assertEquals(main.getString(R.string.str_read_all_bang), message());
        confirm();
        AppHarness.await(() -> MainActivity.bag.getVisibility() == View.GONE && ((BangItem) list.getAdapter().getItem(0)).getNoread() == 0);
        assertTrue(store().findAll("message", "to_sno", me).stream().allMatch(m -> m.get("read").equals("Y")));
    }

    @Test
    public void deleteOneByLongPressAndAllAfterConfirmingWithTheNoticeAndAdBars() {
        MainActivity main = startAs("M");
        String mia = member("Mia", "F"), bob = member("Bob", "M");
        say(me, mia, "2024-05-02 10:00:00", "Hi", "Are you there?");
        say(me, bob, "2024-05-01 09:00:00", "Hello");
        FragmentBangList tab = chatTab(main);
        ListView list = list(tab);
        AppHarness.await(() -> list.getAdapter().getCount() == 2);
        AppHarness.await(() -> text(tab.getView(), R.id.txtNotice).equals("Long press a chat room to delete it."));
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.layNotice).getVisibility());
        AppHarness.await(tab.getView().findViewById(R.id.layAD)::hasOnClickListeners);

        // A long press answered with the negative button keeps both rooms; confirmed, it deletes
        // Bob's, leaving Mia's 2 unread on the badge.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.await(() -> true);
        assertEquals(2, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        confirm();
        AppHarness.await(() -> list.getAdapter().getCount() == 1 && MainActivity.bag.getVisibility() == View.VISIBLE);
        assertEquals("2", MainActivity.bag.getText().toString());

        tab.getView().findViewById(R.id.layDelAll).performClick();
        assertEquals(main.getString(R.string.str_del_all_bang), message());
        confirm();
        AppHarness.await(() -> list.getAdapter().getCount() == 0 && MainActivity.bag.getVisibility() == View.GONE);
    }

    @Test
    public void roomsLoadPageByPageAndANoticeLackingAFieldShowsNone() {
        MainActivity main = startAs("M");
        // 25 rooms, each a minute later than the last, so R24 is newest and "Hi 0" comes last.
        for (int i = 0; i < 25; i++) say(me, member("R" + i, "F"), String.format("2024-05-01 10:%02d:00", i), "Hi " + i);
        // The notice endpoint now answers without the notice's other fields, so the notice bar
        // gets no click handler.
        AppHarness.server.handle("/chat/bang_notice.php", req -> row("success", 1, "message", "Hi"));
        FragmentBangList tab = chatTab(main);
        ListView list = list(tab);
        AppHarness.await(() -> list.getAdapter().getCount() == 20);
        assertFalse(tab.getView().findViewById(R.id.layNotice).hasOnClickListeners());

        // Scrolling to the last of the first 20 rows loads the remaining 5.
        list.setSelection(19);
        AppHarness.await(() -> list.getAdapter().getCount() == 25);
        assertEquals("Hi 0", ((BangItem) list.getAdapter().getItem(24)).getBangMemo());
    }

    @Test
    public void forcedUpdateLeadsToTheStoreAndAGoneMemberClosesTheApp() {
        MainActivity main = startAs("F");
        // An update row the app answers with a dialog whose confirm opens store_url.
        store().insert("app_update", row("mode", "F", "mess", "Please update.", "store_url", "market://details?id=x", "open_app", "N", "version", 2));
        FragmentBangList tab;
        try {
            tab = chatTab(main);
            AppHarness.await(() -> message().equals("Please update."));
        } finally {
            // The update row is cleared under the store's lock in finally, so later requests and
            // tests don't see it.
            synchronized (store()) {
                store().table("app_update").clear();
            }
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        confirm();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=x", store.getDataString());

        // the notice shown first
        AppHarness.await(() -> text(tab.getView(), R.id.txtNotice).length() > 0);
        synchronized (store()) {
            // With my member row gone, the next refresh reports the membership ended, and
            // confirming signs out and closes the app.
            store().table("member").remove(store().member(me));
        }
        tab.onRefresh();
        AppHarness.await(() -> message().contains("membership has ended"));
        confirm();
        assertEquals("", JBfunction.getMember(main, "user_sno"));
        assertTrue(main.isFinishing());
    }
}
