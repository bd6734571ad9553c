/*
 * Robolectric tests of the chat room screen, ChatActivity, run end to end against the in-process
 * server, whose Store the tests read and write directly. Each test uses ChatRoomsTest's static
 * helpers to start the app as a member and seed a conversation. It then opens the room from the
 * chat tab, clicks views and answers dialogs. Finally it checks both what the screen shows and
 * which rows and point balances the store now holds. Sending text, photos and gifts is covered, as
 * are friend and block toggles, reports, group messages, and the refusals for long text, low
 * points and blocked partners.
 */
package com.brivonor.chat;

import static com.brivonor.chat.ChatRoomsTest.confirm;
import static com.brivonor.chat.ChatRoomsTest.me;
import static com.brivonor.chat.ChatRoomsTest.message;
import static com.brivonor.chat.ChatRoomsTest.say;
import static com.brivonor.chat.ChatRoomsTest.store;
import static com.brivonor.chat.ChatRoomsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivonor.chat.activity.ChatActivity;
import com.brivonor.chat.activity.ChatGroup;
import com.brivonor.chat.activity.GiftAc;
import com.brivonor.chat.activity.PhotoViewAc;
import com.brivonor.chat.activity.PoliceReport;
import com.brivonor.chat.item.MessageItem;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBfunction;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    /**
     * The partner's user_sno, set by openRoom and compared with the friend, block and report rows
     * the store records.
     */
    private String mia;
    /**
     * Stays null in tests that never call openRoom, which is why pauseRoom checks it.
     */
    private ChatActivity chat;
    /**
     * The room's message list; its adapter holds date rows as well as messages, so one message on
     * one day counts as 2.
     */
    private ListView messages;

    /** The app as a signed-up man, in his room with Mia (who wrote "Hi Tom"), opened from the chat rooms tab. */
    private void openRoom() {
        // Starts the app signed in as a man with 1000 points; the point checks below all count
        // down from that balance.
        MainActivity main = ChatRoomsTest.startAs("M");
        mia = ChatRoomsTest.member("Mia", "F");
        // One unread message from Mia makes her room the tab's only row, so the click below opens
        // it at position 0.
        say(me, mia, "2024-05-01 10:00:00", "Hi Tom");
        ListView list = ChatRoomsTest.list(ChatRoomsTest.chatTab(main));
        AppHarness.await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        chat = AppHarness.follow(ChatActivity.class);
        messages = (ListView) chat.findViewById(R.id.messagesContainer);
        // Two rows, the date row then Mia's message, show that the history has loaded.
        AppHarness.await(() -> messages.getAdapter().getCount() == 2);
    }

    /** Stops the room's timed checks (nothing pauses the room under the test). */
    @After
    public void pauseRoom() {
        // The group message test never opens a room, so chat is still null there and the pause is
        // skipped.
        if (chat != null) new Instrumentation().callActivityOnPause(chat);
    }

    private MessageItem item(int i) {
        // Every adapter item is a MessageItem, including date rows, which carry the day in the
        // message field and leave the date field empty.
        return (MessageItem) messages.getAdapter().getItem(i);
    }

    private List<Map<String, Object>> mine() {
        // The signed-in member's sent messages; tests read index 0 as the first one sent.
        return store().findAll("message", "from_sno", me);
    }

    private void send(String text) {
        ((EditText) chat.findViewById(R.id.chat_msg)).setText(text);
        // Sending by click goes through the same length, point and block checks as any sent text.
        chat.findViewById(R.id.sendbtn).performClick();
    }

    /** Taps a row of the chat menu (custom_dialog_chat). */
    private void menu(int row) {
        chat.findViewById(R.id.imgAdd).performClick();
        // The menu's rows live in the dialog the click just showed, so they are looked up there
        // and not in the activity.
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        AppHarness.await(() -> true);
    }

    /** The picture the view shows once loaded (fades run out), null before; the test's graphics keep decoded
     *  pixels but don't draw (a transformed picture is blank, so it is told by its size). */
    static Bitmap picture(ImageView view) {
        // Running the main looper a second ahead lets image loads and fade animations finish
        // before the drawable is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Drawable d = view.getDrawable();
        // Both drawable kinds hold a bitmap; any other drawable, such as a placeholder, counts as
        // not loaded yet.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap()
                : d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap() : null;
    }

    static boolean centre(ImageView view, int colour) {
        Bitmap b = picture(view);
        // True only when a picture has loaded and its middle pixel is exactly the colour, so a
        // blank transformed picture never matches.
        return b != null && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == colour;
    }

    @Test
    public void historyWithDateRowsThenSendTextAndPhotoAndReceive() throws Exception {
        openRoom();
        // The same map is read again after each send, so it shows the balance the server charged.
        Map<String, Object> self = store().member(me);
        self.put("user_thum", "http://img.example/t.jpg");
        self.put("user_image", "http://img.example/i.jpg");
        // The title joins name and age, and members made by ChatRoomsTest.member are always 25.
        assertEquals("Mia (25)", text(chat.getWindow().getDecorView(), R.id.txt_page_title));
        assertEquals("", item(0).getMessWdate());
        assertEquals("2024-05-01", item(0).getMessMess());
        assertEquals("Hi Tom", item(1).getMessMess());
        // Opening the room marks Mia's waiting message read on the server.
        assertEquals("Y", store().find("message", "mess", "Hi Tom").get("read"));
        assertEquals("1,000 P", text(chat.getWindow().getDecorView(), R.id.hiddenPoint));

        send("Hello Mia");
        // Going from 2 to 4 rows means the message came with a date row of its own, because its
        // day differs from the seeded history's.
        AppHarness.await(() -> messages.getAdapter().getCount() == 4);
        assertEquals("Hello Mia", mine().get(0).get("mess"));
        // A text message costs 10 points: 1000 becomes 990.
        assertEquals(990, self.get("user_point"));
        // my own row, with my picture: the avatar opens it in PhotoViewAc
        View row = messages.getAdapter().getView(3, null, messages);
        assertEquals("Tom", text(row, R.id.txtName));
        while (shadowOf(chat).getNextStartedActivity() != null) ;
        row.findViewById(R.id.imgFile).performClick();
        assertEquals("http://img.example/i.jpg", shadowOf(chat).getNextStartedActivity().getStringExtra("image_url"));

        // Long-pressing row 1, Mia's message, copies its text and shows the str_copy toast.
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 1, 1);
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi Tom", clip.getText().toString());
        assertEquals(chat.getString(R.string.str_copy), ShadowToast.getTextOfLatestToast());

        // Mia's answer comes with the next check (a date row first when the day changed)
        say(me, mia, (String) mine().get(0).get("date"), "Still there?");
        AppHarness.await(() -> messages.getAdapter().getCount() > 4);
        int n = messages.getAdapter().getCount();
        assertEquals("Still there?", item(n - 1).getMessMess());

        // a gallery picture: the photo row, which opens the picture
        File pic = new File(chat.getCacheDir(), "pic.jpg");
        // A 40x30 JPEG in the cache directory becomes the gallery's answer below.
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        menu(R.id.layGallery);
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The gallery request gets its result by hand, with the file's URI as the picked picture.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layPhoto).getVisibility());
        chat.findViewById(R.id.sendbtn).performClick();
        // Same day as the previous row, so the photo adds exactly one row and no date row.
        AppHarness.await(() -> messages.getAdapter().getCount() == n + 1);
        assertEquals("M", item(n).getMessGubun());
        assertFalse(mine().get(1).get("file").toString().isEmpty());
        // The photo is charged like text: 990 becomes 980.
        assertEquals(980, self.get("user_point"));
        // the room shows the sent 40x30 picture, and opens it full (fitted to the screen's width)
        ImageView sent = (ImageView) messages.getAdapter().getView(n, null, messages).findViewById(R.id.imgMess);
        // The picture is told apart by its 40x30 size, since transformed pixels are blank.
        AppHarness.await(() -> picture(sent) != null && picture(sent).getWidth() == 40 && picture(sent).getHeight() == 30);
        sent.performClick();
        PhotoViewAc full = Robolectric.buildActivity(PhotoViewAc.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ImageView fitted = (ImageView) full.findViewById(R.id.iv_photo);
        // Fitted to the width, the picture keeps 4:3, for example 40x30 scaled to 400x300, where
        // 400*3 == 300*4.
        AppHarness.await(() -> picture(fitted) != null && picture(fitted).getWidth() * 3 == picture(fitted).getHeight() * 4);
    }

    @Test
    public void enterSendsLongTextAndTooFewPointsAreRefusedAndAClosedRoomEnds() {
        // With user_enter set to Y, a newline in the input sends the message without a click on
        // send.
        JBfunction.setMember(RuntimeEnvironment.getApplication(), "user_enter", "Y");
        openRoom();
        // With 40 points, the 10-point send leaves 30, and the server answers that balance with
        // its low-points warning.
        store().member(me).put("user_point", 40);
        ((EditText) chat.findViewById(R.id.chat_msg)).setText("Hey\n");
        AppHarness.await(() -> mine().size() == 1);
        // The newline that triggered the send is not kept in the stored text.
        assertEquals("Hey", mine().get(0).get("mess"));
        // low points: the alarm panel comes down with the server's warning
        AppHarness.await(() -> chat.findViewById(R.id.hiddenPanel).getVisibility() == View.VISIBLE);
        assertTrue(text(chat.getWindow().getDecorView(), R.id.hiddenAlarm).startsWith("Only 30 P left"));
        assertEquals("30 P", text(chat.getWindow().getDecorView(), R.id.hiddenPoint));

        // A 501-character text is refused on the device with word_long, and no request or charge
        // follows.
        send(new String(new char[501]).replace('\0', 'a'));
        assertEquals(chat.getString(R.string.word_long), message());
        // Five points is below the 10 a message costs, so the server refuses it and the balance
        // stays at 5.
        store().member(me).put("user_point", 5);
        send("Are you free?");
        AppHarness.await(() -> message().contains("This costs 10 P"));
        assertEquals(1, mine().size());
        assertEquals(5, store().member(me).get("user_point"));
        while (shadowOf(chat).getNextStartedActivity() != null) ;
        // Confirming the refusal dialog leads to the point purchase screen.
        confirm();
        assertEquals(".activity.PointBill", shadowOf(chat).getNextStartedActivity().getComponent().getShortClassName());

        // Mia deletes the room: the next check closes it here
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_sno", mia);
        params.put("bang_sno", store().find("bang", "user_b", mia).get("sno").toString());
        // Mia deletes the room through the server endpoint her own device would use, with her sno
        // and the room's.
        assertEquals(1, JBConn.httpRequest("http://app.service.example/chat/bang_delete.php", params).optInt("success"));
        // The room's next timed check finds the room gone and shows this dialog; confirming it
        // finishes the screen.
        AppHarness.await(() -> message().equals("The other member left this chat room."));
        confirm();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void friendAndBlockFromTheMenuAndTheIconThenDeleteTheRoom() {
        openRoom();
        // Choosing friend from the menu stores a friend row for me pointing at Mia and shows
        // str_friend_ok.
        menu(R.id.layFriend);
        AppHarness.await(() -> chat.getString(R.string.str_friend_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mia, store().find("friend", "user_sno", me).get("friend_sno"));
        // While Mia is a friend, the title icon removes the friendship.
        chat.findViewById(R.id.imgIcon).performClick();
        AppHarness.await(() -> store().find("friend", "user_sno", me) == null);

        menu(R.id.layBlock);
        // Blocking asks first, so nothing is stored until the dialog is confirmed.
        assertEquals(chat.getString(R.string.block_confirm), message());
        confirm();
        AppHarness.await(() -> chat.getString(R.string.str_block_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mia, store().find("block", "user_sno", me).get("block_sno"));
        send("Why?");
        AppHarness.await(() -> message().contains("blocked"));
        // A message to a blocked partner is refused by the server and never stored.
        assertTrue(mine().isEmpty());
        // While Mia is blocked, the same icon lifts the block.
        chat.findViewById(R.id.imgIcon).performClick();
        AppHarness.await(() -> store().find("block", "user_sno", me) == null);

        chat.findViewById(R.id.imgDel).performClick();
        confirm();
        AppHarness.await(chat::isFinishing);
        // Deleting keeps the room row but marks it with a clear_ key holding my sno, so the room
        // is cleared for me only.
        assertTrue(store().find("bang", "user_b", mia).containsKey("clear_" + me));
    }

    @Test
    public void giftIsSentAndChargedItsPriceUnlessPointsAreTooFew() {
        openRoom();
        // Position 5 is the 3000 P ring, which 1000 points can't buy; position 0 is the 100 P
        // rose, which is sent.
        for (int gift : new int[] {5, 0}) {
            chat.findViewById(R.id.imgGift).performClick();
            GiftAc gifts = AppHarness.follow(GiftAc.class);
            GridView grid = (GridView) gifts.findViewById(R.id.grid_gift);
            // the grid shows each gift's picture: the rose's red
            ImageView rose = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_gift);
            AppHarness.await(() -> centre(rose, Color.parseColor("#D50000")));
            grid.performItemClick(grid.getAdapter().getView(gift, null, grid), gift, gift);
            // The gift screen's result is handed back to the room by hand, with its own code and
            // intent.
            shadowOf(chat).receiveResult(gifts.getIntent(), shadowOf(gifts).getResultCode(), shadowOf(gifts).getResultIntent());
            // the ring (3000 P) is refused, the rose (100 P) sent
            AppHarness.await(() -> gift == 5 ? message().contains("This costs 3000 P") : messages.getAdapter().getCount() > 2);
        }
        assertEquals("G01", mine().get(0).get("gift"));
        // Only the rose was charged: 1000 minus 100 leaves 900.
        assertEquals(900, store().member(me).get("user_point"));
        MessageItem sent = item(messages.getAdapter().getCount() - 1);
        assertEquals("G", sent.getMessGubun());
        assertEquals("A rose", sent.getMessMess());
        // The gift's image file name travels in Add1, and the room shows that picture's red
        // centre.
        assertEquals("rose.png", sent.getMessAdd1());
        ImageView shown = (ImageView) messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages)
                .findViewById(R.id.imgGiftMess);
        AppHarness.await(() -> centre(shown, Color.parseColor("#D50000")));
    }

    @Test
    public void reportNeedsTwoCharactersAndIsStored() {
        openRoom();
        menu(R.id.layPolice);
        // Choosing report closes the room and opens the report screen for Mia.
        assertTrue(chat.isFinishing());
        PoliceReport report = AppHarness.follow(PoliceReport.class);
        EditText reason = (EditText) report.findViewById(R.id.txt_contents);
        // " a" is refused like "a", so the two characters are counted after trimming the spaces.
        for (String text : new String[] {"a", " a", "Rude messages"}) {
            reason.setText(text);
            report.findViewById(R.id.bt_submit).performClick();
            if (!text.equals("Rude messages")) {
                assertEquals(report.getString(R.string.singo2), message());
                continue;
            }
            // A valid reason asks to be confirmed before it is sent.
            confirm();
            AppHarness.await(() -> message().contains("Thank you"));
        }
        Map<String, Object> row = store().find("police", "user_sno", me);
        assertEquals(mia, row.get("user_sno2"));
        assertEquals("Rude messages", row.get("content"));
        // The two refused reasons stored nothing, so there is exactly one report row.
        assertEquals(1, store().findAll("police", "user_sno", me).size());
        confirm();
        assertTrue(report.isFinishing());

        // the user goes back while a report is sent: the closed screen shows nothing
        PoliceReport left = Robolectric.buildActivity(PoliceReport.class, report.getIntent()).setup().get();
        ((EditText) left.findViewById(R.id.txt_contents)).setText("Spam");
        left.findViewById(R.id.bt_submit).performClick();
        // While this lock is held, the confirmed report waits for an answer, so finish() runs
        // before the reply arrives.
        synchronized (store()) { // the server holds the report while the user goes back
            confirm();
            left.finish();
        }
        AppHarness.settle();
        assertEquals(2, store().findAll("police", "user_sno", me).size());
        // The latest dialog is still the singo3 confirmation, so the finished screen opened no new
        // dialog, though the report was stored.
        assertEquals(left.getString(R.string.singo3), message());
    }

    @Test
    public void groupMessageFromTheChatTabReachesTheChosenWomenAndCostsPoints() {
        MainActivity main = ChatRoomsTest.startAs("M");
        String zoe = ChatRoomsTest.member("Zoe", "F");
        // Zoe's last activity is set to now, so the logged-in option below picks her.
        store().member(zoe).put("user_udate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        ChatRoomsTest.chatTab(main).getView().findViewById(R.id.layGroup).performClick();
        ChatGroup group = AppHarness.follow(ChatGroup.class);
        // The group screen shows the balance without the P suffix.
        assertEquals("1,000", text(group.getWindow().getDecorView(), R.id.txtPoint));
        EditText text = (EditText) group.findViewById(R.id.txt_contents);
        // In order: no recipients chosen gives send_to, one character gives send_2, and 201
        // characters gives info_200; the fourth text is accepted.
        String[] texts = {"Hello all", "a", new String(new char[201]).replace('\0', 'a'), "Hello all"};
        int[] refusals = {R.string.send_to, R.string.send_2, R.string.info_200};
        for (int i = 0; i < texts.length; i++) {
            // Recipients are chosen only from the second attempt on, so the first attempt fails on
            // send_to.
            if (i == 1) group.findViewById(R.id.radioSexF).performClick();
            if (i == 1) group.findViewById(R.id.radioLogin).performClick();
            text.setText(texts[i]);
            group.findViewById(R.id.bt_submit).performClick();
            if (i < 3) assertTrue(message().startsWith(group.getString(refusals[i])));
        }
        assertEquals(group.getString(R.string.group_ok), message());
        confirm();
        AppHarness.await(() -> message().equals(group.getString(R.string.info_send_success)));
        List<Map<String, Object>> sent = store().findAll("message", "mess", "Hello all");
        assertTrue(sent.stream().anyMatch(m -> m.get("to_sno").equals(zoe) && m.get("from_sno").equals(me)));
        // Each recipient costs 10 points, so n stored rows leave 1000 - 10n.
        assertEquals(1000 - 10 * sent.size(), store().member(me).get("user_point"));
        // The last group text is kept in the chat_talk preferences.
        assertEquals("Hello all", group.getSharedPreferences("chat_talk", 0).getString("last_talk", ""));
        confirm();
        assertTrue(group.isFinishing());

        // too few points: the dialog leads to PointBill; a screen turned while sending shows it on the new screen only
        store().member(me).put("user_point", 0);
        ActivityController<ChatGroup> turned = Robolectric.buildActivity(ChatGroup.class, group.getIntent()).setup();
        turned.get().findViewById(R.id.radioSexF).performClick();
        turned.get().findViewById(R.id.radioLogin).performClick();
        ((EditText) turned.get().findViewById(R.id.txt_contents)).setText("Hello all");
        // On turn 1 the screen is recreated while the send waits and shows no dialog afterwards;
        // on turn 0 the new screen sends and shows the buy prompt.
        for (int turn = 1; turn >= 0; turn--) {
            turned.get().findViewById(R.id.bt_submit).performClick();
            synchronized (store()) { // the server holds the message while the screen turns
                confirm();
                if (turn == 1) turned.recreate();
            }
            AppHarness.settle();
            assertEquals(turn == 0, message().contains("Buy points?"));
        }
        ChatGroup poor = turned.get();
        // With zero points, no new group messages were stored.
        assertEquals(sent.size(), store().findAll("message", "mess", "Hello all").size());
        while (shadowOf(poor).getNextStartedActivity() != null) ;
        confirm();
        assertEquals(".activity.PointBill", shadowOf(poor).getNextStartedActivity().getComponent().getShortClassName());
    }
}
