/*
 * Robolectric tests of the More tab. Each test starts the app through AppHarness, optionally signs
 * up a member of a given sex, switches to the tab and clicks its entries. It then checks the
 * activity intent that was started, the dialog text shown, or the rows AppHarness.server's store
 * holds afterwards. click empties Robolectric's queue of started activities before clicking, so
 * the intent it reads back belongs to that click alone. screen and dialogText turn intents and
 * dialogs into plain strings for assertEquals, and PeopleTabTest's helpers supply failing requests
 * and a colourless ad banner.
 */
package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivonor.chat.activity.CustomerCenter;
import com.brivonor.chat.activity.GifticonAc;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    /** Starts the app, as a member of the given sex (null: not signed up), and shows the More tab. */
    static View moreTab(String sex) {
        MainActivity main = AppHarness.start();
        // With null the app stays unregistered, which is how the guest cases reach the sign-up
        // prompt; the sex decides whether layUsePoint is shown.
        if (sex != null) AppHarness.signedUp(main, "Mina", sex);
        // let the people tab finish its first load before switching
        AppHarness.await(() -> true);
        // Waits until the latest dialog is either not the app's progress dialog or no longer
        // showing, so the tab click is not made while the people list is still loading.
        AppHarness.await(() -> !(ShadowDialog.getLatestDialog() instanceof JBProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        main.findViewById(R.id.tab_more).performClick();
        AppHarness.await(() -> true);
        // The More tab's view is the root of whatever fragment now sits in fragment_main; callers
        // look its entries up by id.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main).getView();
    }

    /** Clicks the entry and returns the intent of the screen it started (an empty one for none). */
    private static Intent click(View root, int id) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The loop above matters because getNextStartedActivity pops the oldest pending intent;
        // without it, the read below could return an intent started by an earlier click or by
        // start-up.
        root.findViewById(id).performClick();
        AppHarness.await(() -> true);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Entries that open nothing, such as a guest's blocked entries, give an empty Intent,
        // whose null component screen() maps to "".
        return next == null ? new Intent() : next;
    }

    private static String screen(Intent i) {
        // The short class name is relative to the app's package:
        // com.brivonor.chat.activity.PointAc gives .activity.PointAc, the form the tests compare
        // against.
        return i.getComponent() == null ? "" : i.getComponent().getShortClassName();
    }

    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Only a support AlertDialog is read through the platform message view; any other latest
        // dialog, or none, gives "".
        return d instanceof AlertDialog ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : "";
    }

    @Test
    public void entriesOpenTheirScreensAndTheAdBannerLeadsToItsScreen() {
        View more = moreTab("F");
        assertEquals(View.VISIBLE, more.findViewById(R.id.layUsePoint).getVisibility());
        // ids and screens are paired by index, so an entry added to one array must go at the same
        // position in the other.
        int[] ids = {R.id.layProfile, R.id.layPoint, R.id.layConfig, R.id.lay_terms, R.id.layMobile, R.id.layRedeem, R.id.layGifticon};
        String[] screens = {".activity.ProfileActivity", ".activity.PointAc", ".activity.ConfigActivity", ".activity.TermsActivity",
                ".activity.MobileInfo", ".activity.CashInfo", ".activity.GifticonAc"};
        for (int i = 0; i < ids.length; i++) assertEquals(screens[i], screen(click(more, ids[i])));
        assertEquals("notice", click(more, R.id.lay_notice).getStringExtra("bo_table"));
        Intent guide = click(more, R.id.lay_guide);
        assertEquals(".activity.WebContents", screen(guide));
        assertTrue(guide.getStringExtra("goUrl").endsWith("bo_table=terms&wr_id=4"));
        // The guide and youth entries open the web screen on different rows of the terms board,
        // wr_id 4 and 5.
        assertTrue(click(more, R.id.lay_youth).getStringExtra("goUrl").endsWith("bo_table=terms&wr_id=5"));
        // buying points
        for (int id : new int[]{R.id.layFree, R.id.lay_cash}) assertEquals(".activity.PointBill", screen(click(more, id)));

        // the ad banner (reloaded every 5 s) opens the screen its ad names, on the ad's colour
        View ad = more.findViewById(R.id.layAD);
        // The banner gets its click listener only once an ad has loaded, so clicking earlier would
        // start nothing.
        AppHarness.await(ad::hasOnClickListeners);
        Intent opened = click(more, R.id.layAD);
        // The opened screen's full class name is looked up as an ad_url in the ad table, which
        // proves the click followed the loaded ad; that row then gives the colour to compare.
        Map<String, Object> row = AppHarness.server.store().find("ad", "ad_url", opened.getComponent().getClassName());
        // The cast expects the banner's background to be a ColorDrawable; parseColor turns the
        // stored colour string into the int the view holds.
        assertEquals(android.graphics.Color.parseColor((String) row.get("ad_backcolor")), ((ColorDrawable) ad.getBackground()).getColor());
    }

    @Test
    public void attendanceGivesPointsOnceADayToMembersOnly() {
        View guest = moreTab(null);
        assertEquals(View.GONE, guest.findViewById(R.id.layUsePoint).getVisibility());
        // Each entry is blocked for a guest: nothing starts, and the join prompt is the latest
        // dialog.
        for (int id : new int[]{R.id.lay_attend, R.id.layConfig, R.id.lay_center}) {
            assertEquals("", screen(click(guest, id)));
            assertEquals(guest.getContext().getString(R.string.info_join), dialogText());
        }
        String guestSno = JBfunction.getMember(guest.getContext(), "user_sno");
        assertTrue(AppHarness.server.store().findAll("attend", "user_sno", guestSno).isEmpty());

        View more = moreTab("M");
        // A male member also has layUsePoint hidden, while the female member in the first test
        // sees it.
        assertEquals(View.GONE, more.findViewById(R.id.layUsePoint).getVisibility());
        Map<String, Object> me = AppHarness.server.store().member(JBfunction.getMember(more.getContext(), "user_sno"));
        // Read before checking in, so the gain of 10 can be asserted; me is read again after each
        // click.
        int before = (Integer) me.get("user_point");
        more.findViewById(R.id.lay_attend).performClick();
        AppHarness.await(() -> dialogText().contains("points added"));
        assertEquals(before + 10, me.get("user_point"));
        more.findViewById(R.id.lay_attend).performClick();
        AppHarness.await(() -> dialogText().contains("already checked in"));
        assertEquals(before + 10, me.get("user_point"));
    }

    @Test
    public void aBannerWithoutColourOpensItsScreenAndACheckInFailingAfterLeavingIsDropped() {
        // Runs before moreTab, so the new device id is in place when the app starts and asks for
        // its banner.
        PeopleTabTest.adWithoutColour();
        View more = moreTab("M");
        AppHarness.await(more.findViewById(R.id.layAD)::hasOnClickListeners);
        // Only the screen prefix is checked, because the colourless ad's url is taken from
        // whichever open ad the store lists first.
        assertTrue(screen(click(more, R.id.layAD)).startsWith(".activity."));

        // the check-in fails after the member went to another tab
        CountDownLatch failed = PeopleTabTest.failing("/chat/attend_check.php");
        more.findViewById(R.id.lay_attend).performClick();
        PeopleTabTest.tab((MainActivity) more.getContext(), R.id.tab_user);
        // Releasing the latch after the tab switch makes the failure arrive for a screen the
        // member has left; there is no assertion, so the test passes as long as handling it raises
        // nothing.
        failed.countDown();
        AppHarness.settle();
    }

    @Test
    public void customerCentreSendsTextEmailAndPictureOrMail() throws Exception {
        View more = moreTab("M");
        String sno = JBfunction.getMember(more.getContext(), "user_sno");
        // The centre entry shows a choice dialog rather than starting a screen.
        click(more, R.id.lay_center);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.await(() -> true);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent wraps the real one in EXTRA_INTENT; the inner ACTION_SEND must carry
        // the member's user_sno in its text.
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(sno));

        more.findViewById(R.id.lay_center).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHarness.await(() -> true);
        CustomerCenter cc = AppHarness.follow(CustomerCenter.class);
        assertEquals(cc.getString(R.string.customer_content3), ((TextView) cc.findViewById(R.id.txtMode)).getText().toString());
        List<Map<String, Object>> sent = AppHarness.server.store().findAll("customer", "user_sno", sno);
        // The number of rows stored so far; the new inquiry is expected at index count.
        int count = sent.size();

        // under 10 characters: the app's notice, nothing sent
        ((EditText) cc.findViewById(R.id.txt_contents)).setText("too short");
        // "too short" is 9 characters, one under 10, so the app shows customer_content2 and stores
        // nothing.
        cc.findViewById(R.id.bt_submit).performClick();
        assertEquals(cc.getString(R.string.customer_content2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a gallery picture through Patio's attach button
        File pic = new File(cc.getCacheDir(), "pic.jpg");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // A real 40 by 30 JPEG is written to the cache so the attachment has readable bytes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The attach view's first child holds its buttons, and the second of them starts a pick
        // for result.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) cc.findViewById(R.id.patio)).getChildAt(0);
        buttons.getChildAt(1).performClick();
        Intent pick = shadowOf(cc).getNextStartedActivityForResult().intent;
        // Handing the file URI back as the pick's result attaches the picture the way a gallery
        // reply would.
        shadowOf(cc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));

        ((EditText) cc.findViewById(R.id.txt_contents)).setText("The chat list does not refresh.");
        ((EditText) cc.findViewById(R.id.txtEmail)).setText("mina@mail.example");
        cc.findViewById(R.id.bt_submit).performClick();
        // Submitting asks for confirmation first; only the positive button sends.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.await(() -> AppHarness.server.store().findAll("customer", "user_sno", sno).size() > count);
        Map<String, Object> row = AppHarness.server.store().findAll("customer", "user_sno", sno).get(count);
        assertEquals("A", row.get("mode"));
        assertEquals("The chat list does not refresh.", row.get("content"));
        assertEquals("mina@mail.example", row.get("email"));
        // A non-empty file field shows the picture was uploaded with the inquiry.
        assertFalse(((String) row.get("file")).isEmpty());
        AppHarness.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("mina@mail.example"));
    }

    @Test
    public void giftVoucherScreenShowsAndCloses() {
        View more = moreTab("F");
        more.findViewById(R.id.layGifticon).performClick();
        GifticonAc gift = AppHarness.follow(GifticonAc.class);
        assertEquals(gift.getString(R.string.title_gifticon), ((TextView) gift.findViewById(R.id.txt_page_title)).getText().toString());
        gift.findViewById(R.id.lay_back).performClick();
        // The back control finishes the activity.
        assertTrue(gift.isFinishing());
    }
}
