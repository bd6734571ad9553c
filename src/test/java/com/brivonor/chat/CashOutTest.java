/*
 * Walks the More tab's cash-out and mobile-credit screens from a fresh start. Each has an info
 * screen with terms, a form reached by agreeing, and a request the form stores on the server. open
 * starts the app, signs up a member, sets that member's points in the store and opens the chosen
 * row, leaving main and sno for the helpers. requests and points then read the member's cash rows
 * and balance back from the store. Every check and confirmation is an alert dialog, so said reads
 * its message and ok presses its positive button.
 */
package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivonor.chat.activity.CashFormGlobal;
import com.brivonor.chat.activity.CashInfo;
import com.brivonor.chat.activity.MobileForm;
import com.brivonor.chat.activity.MobileInfo;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CashOutTest {
    /**
     * Set by open, so every helper that reads main needs open first.
     */
    private MainActivity main;
    /**
     * The signed-up member's user_sno, set by open. requests and points filter the store by it.
     */
    private String sno;

    @Test
    public void cashOutAbroadIsChargedAndListed() throws IOException {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a file that is no picture decodes to null
        CashInfo info = open(R.id.layRedeem, CashInfo.class, 20000);
        assertTrue(((TextView) info.findViewById(R.id.txtInfo)).getText().toString().contains("15% of the points"));
        // the balance the info screen stores is the server's, not 0
        assertEquals(20000, JBfunction.getMemberInt(main, "user_point"));
        // Saving without the agreement ticked shows str_agree_not and opens no form.
        info.findViewById(R.id.btnSave).performClick();
        assertEquals(main.getString(R.string.str_agree_not), said());

        CashFormGlobal form = agree(info, CashFormGlobal.class);
        // The balance is shown with a thousands separator: 20000 reads "20,000".
        AppHarness.await(() -> text(form, R.id.txtPoint).equals("20,000"));
        pick(form, R.id.spnMoney, 5);
        // Position 5 costs 10,000 points, since the balance falls from 20,000 to 10,000 below. The
        // fee line shows 8,500 fils, 10,000 less 15%, or 85 AED, which is the aed value sent.
        assertTrue(text(form, R.id.txtFee).startsWith("8,500 fils (85 AED)"));
        fill(form, "GULF BANK", "MINA SAEED", "123456", "AE070331234567890123456", "0501234567");

        // an ID picture through Patio's attach button, and a second one removed before sending (left out)
        File gone = new File(form.getCacheDir(), "gone.jpg");
        // Writes a real 40x30 JPEG to each file, because invalid image data is set to decode to
        // null.
        for (File pic : new File[] {new File(form.getCacheDir(), "id.jpg"), gone}) {
            try (FileOutputStream out = new FileOutputStream(pic)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ((ViewGroup) ((ViewGroup) form.findViewById(R.id.patio)).getChildAt(0)).getChildAt(1).performClick();
            ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
            // Returns the file's URI as the picker's result, as a gallery pick would.
            shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        }
        assertTrue(gone.delete());

        // The button only shows the confirmation. Nothing is stored until ok presses its positive
        // button.
        form.findViewById(R.id.btnCall).performClick();
        assertEquals(main.getString(R.string.cash_go_ok), said());
        ok();
        AppHarness.await(() -> requests("global").size() == 1);
        Map<String, Object> sent = requests("global").get(0);
        assertEquals("GULF BANK", sent.get("cash_bank"));
        assertEquals(85, sent.get("aed"));
        // The sent file field holds a path under /files/.
        assertTrue(String.valueOf(sent.get("file")).contains("/files/"));
        assertEquals(10000, points());
        AppHarness.await(() -> said().equals("85 AED will be paid to GULF BANK."));
        ok();
        // confirming keeps the member's sign-up state
        assertEquals("N", JBfunction.getMember(main, "user_auth"));

        // Reloading lists the new request, and the stored balance follows the server's 10,000.
        info.onRefresh();
        ListView list = (ListView) info.findViewById(R.id.list);
        AppHarness.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(10000, JBfunction.getMemberInt(main, "user_point"));
    }

    @Test
    public void cashFormChecksInOrderAndSendsNothingUntilFilled() {
        CashFormGlobal form = agree(open(R.id.layRedeem, CashInfo.class, 5000), CashFormGlobal.class);
        AppHarness.await(() -> text(form, R.id.txtPoint).equals("5,000"));
        View call = form.findViewById(R.id.btnCall);
        // Checks run in order: no amount gives str_money_not, then position 5 at 10,000 points
        // exceeds the balance of 5,000 and gives str_money_over.
        call.performClick();
        assertEquals(main.getString(R.string.str_money_not), said());
        pick(form, R.id.spnMoney, 5);
        call.performClick();
        assertEquals(main.getString(R.string.str_money_over), said());

        // Position 4 fits the balance. Each empty field then stops the request in turn: the four
        // bank fields give str_bank_not and the phone gives str_account_not. After ok, focus is on
        // that field.
        pick(form, R.id.spnMoney, 4);
        int[] ids = {R.id.edtBank, R.id.edtAccount, R.id.edtNumber, R.id.edtIban, R.id.edtPhone};
        for (int i = 0; i < ids.length; i++) {
            call.performClick();
            assertEquals(main.getString(i < 4 ? R.string.str_bank_not : R.string.str_account_not), said());
            ok();
            EditText field = (EditText) form.findViewById(ids[i]);
            assertTrue(field.isFocused());
            field.setText("X" + i);
        }
        // With every field filled the confirmation appears, but until it is accepted no row is
        // stored and the points stay at 5,000.
        call.performClick();
        assertEquals(main.getString(R.string.cash_go_ok), said());
        assertEquals(0, requests("global").size());
        assertEquals(5000, points());
    }

    @Test
    public void savedBankSkipsTheChecksAndDeletingBringsTheFormBack() {
        CashInfo info = open(R.id.layRedeem, CashInfo.class, 20000);
        // Putting bank details on the store's member row makes the form show the saved account
        // with a cancel row and hide the ID row.
        Map<String, Object> member = AppHarness.server.store().member(sno);
        member.put("cash_bank", "GULF BANK");
        member.put("cash_account", "MINA SAEED");
        member.put("cash_number", "123456");
        member.put("cash_iban", "AE070331234567890123456");
        member.put("cash_phone", "0501234567");
        CashFormGlobal form = agree(info, CashFormGlobal.class);
        AppHarness.await(() -> form.findViewById(R.id.layCancel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.layId).getVisibility());
        assertTrue(text(form, R.id.txtBank).contains("GULF BANK"));

        // Position 1 costs 1,000 points, so the balance goes from 20,000 to 19,000 with no field
        // checks.
        pick(form, R.id.spnMoney, 1);
        form.findViewById(R.id.btnCall).performClick();
        assertEquals(main.getString(R.string.cash_go_ok), said());
        ok();
        AppHarness.await(() -> requests("global").size() == 1);
        assertEquals("GULF BANK", requests("global").get(0).get("cash_bank"));
        assertEquals(19000, points());

        // Deleting asks for confirmation, then reports the deletion. After both oks the ID row is
        // back and cash_bank is gone from the member.
        form.findViewById(R.id.btnCancel).performClick();
        ok();
        AppHarness.await(() -> said().equals("Your bank details were deleted."));
        ok();
        AppHarness.await(() -> form.findViewById(R.id.layId).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.layCancel).getVisibility());
        assertEquals(null, member.get("cash_bank"));
    }

    @Test
    public void mobileCreditIsChargedInPointsAndListed() {
        MobileInfo info = open(R.id.layMobile, MobileInfo.class, 1000);
        assertEquals(1000, JBfunction.getMemberInt(main, "user_point"));
        MobileForm form = agree(info, MobileForm.class);
        AppHarness.await(() -> text(form, R.id.txtPoint).equals("1,000"));
        Spinner amounts = (Spinner) form.findViewById(R.id.spnMoney);
        // Operator 2 offers 6 amounts, and operator 1 lists "2 AED" second.
        pick(form, R.id.spnTelecom, 2);
        assertEquals(6, amounts.getAdapter().getCount());
        pick(form, R.id.spnTelecom, 1);
        assertEquals("2 AED", amounts.getAdapter().getItem(1));
        pick(form, R.id.spnMoney, 2);
        // Amount 2 with operator 1 costs 625 points, leaving 1,000 - 625 = 375 after the request.
        assertEquals("625 point", text(form, R.id.txtFee));
        ((EditText) form.findViewById(R.id.edtPhone)).setText("0501234567");

        form.findViewById(R.id.btnCall).performClick();
        assertEquals(main.getString(R.string.cash_go_ok2), said());
        ok();
        AppHarness.await(() -> requests("mobile").size() == 1);
        // The stored request names the operator picked at position 1.
        assertEquals("Etisalat", requests("mobile").get(0).get("operator"));
        assertEquals(375, points());

        info.onRefresh();
        ListView list = (ListView) info.findViewById(R.id.list);
        AppHarness.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(375, JBfunction.getMemberInt(main, "user_point"));
    }

    @Test
    public void mobileFormChecksOperatorAmountBalanceAndPhone() {
        // Checks run in order: no operator, no amount, then an amount over the 1,000 points
        // (position 2 with operator 2). Position 1 fits, so the empty phone is reported last, and
        // nothing is stored.
        MobileForm form = agree(open(R.id.layMobile, MobileInfo.class, 1000), MobileForm.class);
        AppHarness.await(() -> text(form, R.id.txtPoint).equals("1,000"));
        View call = form.findViewById(R.id.btnCall);
        call.performClick();
        assertEquals(main.getString(R.string.str_telecom_not), said());
        pick(form, R.id.spnTelecom, 2);
        call.performClick();
        assertEquals(main.getString(R.string.str_money_not2), said());
        pick(form, R.id.spnMoney, 2);
        call.performClick();
        assertEquals(main.getString(R.string.str_money_over2), said());
        pick(form, R.id.spnMoney, 1);
        call.performClick();
        assertEquals(main.getString(R.string.str_account_not), said());
        assertEquals(0, requests("mobile").size());
        assertEquals(1000, points());
    }

    // Scrolled to the end offline, each list asks nothing; back online, the next scroll loads the next page.
    @Test
    public void cashListsPageOnAfterAnOfflineScroll() {
        pagesAfterOffline(open(R.id.layRedeem, CashInfo.class, 0), "global");
        // The More tab rows stay in main, so the mobile row opens from there after the cash
        // screen.
        main.findViewById(R.id.layMobile).performClick();
        pagesAfterOffline(AppHarness.follow(MobileInfo.class), "mobile");
    }

    private void pagesAfterOffline(Activity info, String kind) {
        AppHarness.settle(); // the screen's first load is done
        // Seeds 25 rows of this kind, aed 1 to 25, so the list pages as 20 and then 5.
        for (int i = 0; i < 25; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("user_sno", sno);
            row.put("kind", kind);
            row.put("aed", i + 1);
            row.put("cash_out", "row " + i);
            row.put("cash_wdate", "2026-01-01");
            row.put("cash_adate", "");
            AppHarness.server.store().insert("cash", row);
        }
        ((SwipeRefreshLayout.OnRefreshListener) info).onRefresh();
        ListView list = (ListView) info.findViewById(R.id.list);
        AppHarness.await(() -> list.getAdapter().getCount() == 20);
        AppHarness.online(false);
        // Selecting the last row while offline shows the internet dialog and asks nothing.
        list.setSelection(19);
        AppHarness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && said().equals(main.getString(R.string.internet)));
        ok();
        AppHarness.online(true);
        AppHarness.scrollPastAFailedPage(list, 19); // a failed page first: the same page is asked again
        // The remaining 5 rows load, for 25.
        AppHarness.await(() -> list.getAdapter().getCount() == 25);
    }

    // From the start: a signed-up member with these points opens the More tab's row.
    private <T extends Activity> T open(int row, Class<T> type, int points) {
        main = AppHarness.start();
        // Lets the people tab's first load finish before signing up and switching tabs.
        settle();
        AppHarness.signedUp(main, "Mina", "F");
        sno = JBfunction.getMember(main, "user_sno");
        // Set in the store before the screen opens, so the info screen reads this balance from the
        // server.
        AppHarness.server.store().member(sno).put("user_point", points);
        main.findViewById(R.id.tab_more).performClick();
        AppHarness.await(() -> true);
        main.findViewById(row).performClick();
        T info = AppHarness.follow(type);
        // Non-empty info text marks the screen's first load as done.
        AppHarness.await(() -> ((TextView) info.findViewById(R.id.txtInfo)).length() > 0);
        return info;
    }

    // The people tab's first load ends before the tabs are switched.
    static void settle() {
        AppHarness.await(() -> {
            // Waits until no JBProgressDialog is showing.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof JBProgressDialog && d.isShowing()) return false;
            return true;
        });
    }

    private static <T extends Activity> T agree(Activity info, Class<T> form) {
        ((CheckBox) info.findViewById(R.id.tog_never)).setChecked(true);
        info.findViewById(R.id.btnSave).performClick();
        return AppHarness.follow(form);
    }

    private static void fill(Activity form, String... values) {
        int[] ids = {R.id.edtBank, R.id.edtAccount, R.id.edtNumber, R.id.edtIban, R.id.edtPhone};
        // Values go to bank, account, number, IBAN and phone in that order. Fewer than five values
        // throw.
        for (int i = 0; i < ids.length; i++) ((EditText) form.findViewById(ids[i])).setText(values[i]);
    }

    private static void pick(Activity form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        AppHarness.await(() -> true);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String said() {
        // Needs a dialog already shown. A null message reads as "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.await(() -> true);
    }

    private List<Map<String, Object>> requests(String kind) {
        List<Map<String, Object>> rows = AppHarness.server.store().findAll("cash", "user_sno", sno);
        // Keeps only this member's rows of the given kind, "global" or "mobile".
        rows.removeIf(r -> !kind.equals(r.get("kind")));
        return rows;
    }

    private int points() {
        // Assumes the balance is stored as an Integer, as open's autoboxed int is.
        return (Integer) AppHarness.server.store().member(sno).get("user_point");
    }
}
