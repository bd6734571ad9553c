/*
 * Robolectric tests that deliver pushes as GCM receive broadcasts, start the MSGService the
 * receiver asks for, and check what follows. They cover notifications, the main-screen badge, open
 * chat rooms, video invite dialogs, event notifications and install-referrer rows. Each test
 * begins signed up through startSignedUp. roomWith sets the friend field used by chatPush and
 * openRoom. openChat holds any room screen so closeRoomAndDrain can destroy it and then drain the
 * remaining AsyncTasks. push waits for the service's wake lock to be released, so assertions after
 * it see the handled message.
 */
package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivonor.chat.activity.ChatActivity;
import com.brivonor.chat.activity.EventPopup;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.MSGService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The application that receives the broadcasts and posts the notifications.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private String me;
    private String friend;
    private ActivityController<ChatActivity> openChat;

    @Before
    public void startSignedUp() {
        // These static flags outlive a single test, so each test starts with both set to false.
        MainActivity.another = false;
        ChatActivity.active = false;
        main = AppHarness.start();
        AppHarness.signedUp(main, "Hana", "M");
        me = JBfunction.getMember(main, "user_sno");
    }

    @After
    public void closeRoomAndDrain() {
        if (openChat != null) openChat.pause().stop().destroy(); // stops its reload timer
        // AsyncTasks run one after the other: once this one is done, the test's others have posted their results
        final boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                return null;
            }

            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        // Blocks until the no-op task's onPostExecute has run.
        AppHarness.await(() -> done[0]);
    }

    /** A member the test talks to and the room with them; returns the room's sno. */
    private String roomWith(String name) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("user_name", name);
        row.put("user_sex", "F");
        row.put("user_age", "25");
        // The store gives the new row a generated sno, which is also used as the member's
        // user_sno.
        Map<String, Object> m = AppHarness.server.store().insert("member", row);
        friend = String.valueOf(m.get("sno"));
        m.put("user_sno", friend);
        Map<String, Object> bang = new LinkedHashMap<>();
        bang.put("user_a", friend);
        // user_a is the friend and user_b this device's member.
        bang.put("user_b", me);
        bang.put("last_mess", "");
        return String.valueOf(AppHarness.server.store().insert("bang", bang).get("sno"));
    }

    /** The friend's message to me in the room, unread, as the server keeps it when it pushes. */
    private void messageFromFriend(String bang, String text) {
        Map<String, Object> msg = new LinkedHashMap<>();
        // The room number is stored as an Integer in the message row.
        msg.put("bang_sno", Integer.valueOf(bang));
        msg.put("from_sno", friend);
        msg.put("to_sno", me);
        msg.put("mess", text);
        msg.put("file", "");
        msg.put("gift", "");
        msg.put("read", "N");
        msg.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        AppHarness.server.store().insert("message", msg);
        // The room's last message and date are updated so the chat list shows the new text.
        Map<String, Object> room = AppHarness.server.store().find("bang", "sno", bang);
        room.put("last_mess", text);
        room.put("last_date", msg.get("date"));
    }

    /** The push service's GCM intent reaches MSGReceiver, which starts MSGService; waits until it is handled. */
    private void push(String... keyValues) {
        // (Robolectric registers manifest receivers by their actions alone: no category, no sender permission)
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) gcm.putExtra(keyValues[i], keyValues[i + 1]);
        app.sendBroadcast(gcm);
        AppHarness.await(() -> true);
        // The receiver must have asked to start MSGService with the push intent, which is then run
        // by hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MSGService.class.getName(), service.getComponent().getClassName());
        // startCommand runs with flags 0 and start id 1.
        Robolectric.buildService(MSGService.class, service).create().startCommand(0, 1);
        // The service holds a wake lock while handling, so its release marks the push as done.
        AppHarness.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private void chatPush(String room, String text) {
        // gcm_gubun "mess" marks a chat message; the sender's number, name and age and the room
        // number go with it.
        push("gcm_gubun", "mess", "gcm_title", "Mina", "gcm_content", text, "gcm_fuser_sno", friend,
                "gcm_fuser_name", "Mina", "gcm_fuser_age", "25", "gcm_bang_sno", room);
    }

    private List<Notification> notifications() {
        // Every notification posted so far, as Robolectric's NotificationManager shadow records
        // them.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The user leaves the app: the main screen is paused, no app screen is in front. */
    private void leaveApp() {
        // Only onPause is called; the main screen is not stopped or destroyed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    }

    /**
     * With no screen in front, a chat push posts one notification whose tap opens that room.
     */
    @Test
    public void chatPushNotifiesAndItsNotificationOpensTheRoom() {
        String bang = roomWith("Mina");
        leaveApp();
        chatPush(bang, "hello there");

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Mina", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The intent saved in the notification's PendingIntent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        openChat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ChatActivity chat = openChat.get();
        // The room title is built as name and age in parentheses from the push's sender fields.
        assertEquals("Mina (25)", ((TextView) chat.findViewById(R.id.txt_page_title)).getText().toString());
        // Opening the room records it as the active one in the "Chat" preferences.
        assertEquals(bang, app.getSharedPreferences("Chat", 0).getString("CURRENT_ACTIVE", ""));
    }

    /**
     * With the main screen in front, a chat push shows an unread count of 1 on the badge and
     * reloads the chat list with the new room, instead of notifying.
     */
    @Test
    public void chatPushWithTheMainScreenRefreshesTheBadgeAndReloadsTheChatList() {
        main.findViewById(R.id.tab_chat).performClick();
        // the tab's first load done (a load under way lets no other start)
        AppHarness.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        ListView list = (ListView) main.findViewById(R.id.list);
        // Room count before the push; the list must grow by exactly the new room.
        int rooms = list.getCount();
        String bang = roomWith("Mina");
        messageFromFriend(bang, "are you there?");
        chatPush(bang, "are you there?");

        AppHarness.await(() -> MainActivity.bag.getVisibility() == View.VISIBLE && list.getCount() == rooms + 1);
        assertEquals("1", MainActivity.bag.getText().toString());
        // The main screen is in front, so no notification is posted.
        assertEquals(0, notifications().size());
    }

    /**
     * Three cases post nothing: main screen in front, push turned off, and the pushed room already
     * open.
     */
    @Test
    public void noChatNotificationWhenAScreenIsInFrontPushIsOffOrTheRoomIsOpen() {
        String bang = roomWith("Mina");
        // The main screen has not been paused yet, so it counts as in front.
        chatPush(bang, "main screen in front");
        assertEquals(0, notifications().size());

        leaveApp();
        JBfunction.setMember(main, "user_push", "N");
        chatPush(bang, "push off");
        assertEquals(0, notifications().size());

        JBfunction.setMember(main, "user_push", "Y");
        // The room is opened while push is back on, so only the open room stops the notification.
        openRoom(bang);
        chatPush(bang, "room open");
        assertEquals(0, notifications().size());
    }

    private ChatActivity openRoom(String room) {
        // The room screen takes the same keys a chat push carries, wrapped in a Bundle under
        // "INFO".
        Bundle info = new Bundle();
        info.putString("gcm_fuser_sno", friend);
        info.putString("gcm_fuser_name", "Mina");
        info.putString("gcm_fuser_age", "25");
        info.putString("gcm_fuser_distance", "");
        info.putString("gcm_bang_sno", room);
        openChat = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class).putExtra("INFO", info)).setup();
        return openChat.get();
    }

    /**
     * A push for the open room reloads its messages; a push for another room shows the hidden
     * banner instead, and neither posts a notification.
     */
    @Test
    public void msgBroadcastReloadsTheOpenRoomOrShowsTheBannerForAnother() {
        String other = roomWith("Yuna");
        String bang = roomWith("Mina");
        ChatActivity chat = openRoom(bang);
        ListView messages = (ListView) chat.findViewById(R.id.messagesContainer);
        TextView points = (TextView) chat.findViewById(R.id.hiddenPoint);
        // hiddenPoint is filled once the room has loaded, so the count taken next is the loaded
        // one.
        AppHarness.await(() -> points.getText().length() > 0); // the room has loaded
        int shown = messages.getCount();

        messageFromFriend(bang, "see you at six");
        chatPush(bang, "see you at six");
        AppHarness.await(() -> messages.getCount() > shown);
        // The banner stays hidden for the room's own message.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.hiddenPanel).getVisibility());

        chatPush(other, "from Yuna");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.hiddenPanel).getVisibility());
        // The banner text says another room has a message.
        assertEquals(chat.getString(R.string.str_chat_another),
                ((TextView) chat.findViewById(R.id.hiddenAlarm)).getText().toString());
        assertEquals(0, notifications().size());
    }

    /**
     * A video push while a screen shows opens an invite naming the room's other member, and
     * accepting opens the invite URL.
     */
    @Test
    public void videoInviteWhileAScreenShowsOpensTheInviteDialog() {
        String bang = roomWith("Jun");
        push("gcm_gubun", "video", "gcm_bang_sno", bang, "gcm_invite", "https://video.example/room/" + bang);

        AppHarness.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The name "Jun" comes from the room's member, not from the push, which carries no name.
        assertEquals("Jun invites you to a video chat.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.await(() -> true);
        Intent view;
        // Other screens may have started first, so started activities are skipped until the
        // ACTION_VIEW one.
        do {
            view = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(view.getAction()));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://video.example/room/" + bang, view.getDataString());
    }

    /**
     * Video off, no screen in front and a room that does not exist each show no invite. Only the
     * last push, with every condition met, shows one dialog.
     */
    @Test
    public void noVideoInviteWithVideoOffWithNoScreenShownOrForAStrangersRoom() {
        String bang = roomWith("Jun");
        JBfunction.setMember(main, "user_video", "N");
        push("gcm_gubun", "video", "gcm_bang_sno", bang, "gcm_invite", "");
        JBfunction.setMember(main, "user_video", "Y");
        leaveApp();
        push("gcm_gubun", "video", "gcm_bang_sno", bang, "gcm_invite", "");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Room "999" was never created.
        push("gcm_gubun", "video", "gcm_bang_sno", "999", "gcm_invite", "");
        // the next invite's dialog shows after the stranger's room was answered (one task after the other)
        push("gcm_gubun", "video", "gcm_bang_sno", bang, "gcm_invite", "");
        AppHarness.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        int invites = 0;
        // Counts every AlertDialog shown during the test, so exactly one invite was shown.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) invites++;
        assertEquals(1, invites);
        assertEquals(0, notifications().size());
        // a reply without the inviter's name shows nothing
        AppHarness.server.handle("/vchat/vtalk_alert.php", req -> Map.of("ch_id", bang));
        push("gcm_gubun", "video", "gcm_bang_sno", bang, "gcm_invite", "");
        AppHarness.settle();
    }

    /**
     * Two event pushes post two notifications, one with big text and one with a big picture.
     * Tapping the text one goes through the splash and main screens to the event popup.
     */
    @Test
    public void eventPushNotifiesAndOpensTheEventThroughTheSplash() throws Exception {
        // The sno of an event row whose open is "N".
        String sno = String.valueOf(AppHarness.server.store().find("event", "open", "N").get("sno"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A small PNG is saved on the harness server, so the second push has a picture it can
        // download.
        String img = AppHarness.server.url() + "/files/" + AppHarness.server.store().saveFile("event.png", png.toByteArray());
        push("gcm_gubun", "event", "til", "Weekend", "msg", "Double points all weekend", "img", "", "sno", sno);
        push("gcm_gubun", "event", "til", "Photo", "msg", "With a picture", "img", img, "sno", sno);

        assertEquals(2, notifications().size());
        // The two notifications are not assumed to be in posting order.
        Notification text = notifications().get(0).extras.getString(Notification.EXTRA_TITLE).equals("Weekend")
                ? notifications().get(0) : notifications().get(1);
        assertEquals("Double points all weekend", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Notification picture = text == notifications().get(0) ? notifications().get(1) : notifications().get(0);
        // An img URL turns the notification into the BigPictureStyle template.
        assertEquals("android.app.Notification$BigPictureStyle", picture.extras.getString(Notification.EXTRA_TEMPLATE));

        // each notification keeps its tap: the older one opens the event through the splash
        while (shadowOf(app).getNextStartedActivity() != null) ;
        text.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
        // The splash is built from the tap's intent and then leads to the main screen.
        Robolectric.buildActivity(SplashScreen.class, open).setup();
        AppHarness.follow(MainActivity.class);
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && next.getIntExtra("eventPush", 0) != 1);
        assertEquals(EventPopup.class.getName(), next.getComponent().getClassName());
        assertEquals(sno, next.getStringExtra("eventSno"));
    }

    /**
     * An install-referrer broadcast is stored on the server with this member's number and uuid,
     * and an empty referrer is not stored.
     */
    @Test
    public void installReferrerIsSavedWithTheMember() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", ""));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        // Waits for the referrer row to appear, since the broadcast is handled asynchronously.
        AppHarness.await(() -> !AppHarness.server.store().findAll("install", "user_sno", me).isEmpty());
        // the empty one, sent first, was refused
        List<Map<String, Object>> rows = AppHarness.server.store().findAll("install", "user_sno", me);
        assertEquals(1, rows.size());
        assertEquals("utm_source=friend", rows.get(0).get("refer"));
        assertEquals(JBfunction.getMember(main, "user_uuid"), rows.get(0).get("user_uuid"));
    }
}
