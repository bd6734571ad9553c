/*
 * Robolectric tests of the point history screen and of buying points. The history test puts point
 * rows in the harness server's store and checks the paged list, the offline notice and retry, the
 * refresh, the buy button, and a late failure after the screen is gone. The buying test uses
 * StoreBilling's test flag to decide whether a purchase counts as paid, then checks the credit and
 * that a repeated order is refused. log, points and message are shared readers and writers of the
 * store and the dialog, and unpaid() resets the billing flag after every test.
 */
package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonor.chat.activity.PointAc;
import com.brivonor.chat.activity.PointBill;
import com.brivonor.chat.fragment.PointFr;
import com.brivonor.chat.item.PointItem;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBfunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import billing.StoreBilling;
import chatserver.Store;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    @After
    public void unpaid() {
        // Resetting the flag keeps a paid state from one test leaking into the next.
        StoreBilling.setPaidForTest(false);
    }

    @Test
    public void pointHistoryPagesRefreshesAndOpensBuying() {
        MainActivity main = AppHarness.start();
        CashOutTest.settle();
        main.findViewById(R.id.tab_more).performClick();
        AppHarness.await(() -> true);

        // not signed up: the sign-up view and no list asked for
        main.findViewById(R.id.layPoint).performClick();
        PointAc guest = AppHarness.follow(PointAc.class);
        // A guest sees the login view, and the list stays invisible with no adapter set.
        assertEquals(View.VISIBLE, guest.findViewById(R.id.lay_login).getVisibility());
        assertEquals(View.INVISIBLE, guest.findViewById(R.id.lay_list).getVisibility());
        assertNull(((ListView) guest.findViewById(R.id.list)).getAdapter());

        AppHarness.signedUp(main, "Mina", "F");
        String sno = JBfunction.getMember(main, "user_sno");
        AppHarness.server.store().member(sno).put("user_point", 1234);
        // 24 rows are inserted in order, and the first page of 20 starts with the last one, row
        // 24.
        for (int i = 1; i <= 24; i++) log(sno, i, "row " + i);
        main.findViewById(R.id.layPoint).performClick();
        PointAc ac = AppHarness.follow(PointAc.class);
        final ListView list = (ListView) ac.findViewById(R.id.list);
        AppHarness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        assertEquals("row 24", ((PointItem) list.getAdapter().getItem(0)).getPoMemo());
        // The total is shown with grouping, so 1234 becomes "1,234", and the app's local copy is
        // updated as well.
        assertEquals("1,234", ((TextView) ac.findViewById(R.id.txtPoint)).getText().toString());
        assertEquals(1234, JBfunction.getMemberInt(main, "user_point"));

        // scrolled to the end while offline: the notice; online again and scrolled back down: the next page
        AppHarness.online(false);
        // Selecting the 20th row reaches the end of the page while offline, which shows the
        // internet notice.
        list.setSelection(19);
        AppHarness.await(() -> true);
        assertEquals(ac.getString(R.string.internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppHarness.online(true);
        AppHarness.scrollPastAFailedPage(list, 19); // a failed page first: the same page is asked again
        // The remaining 4 rows then arrive: 20 + 4 = 24.
        AppHarness.await(() -> list.getAdapter().getCount() == 24);

        // refreshed: page 1 again, with the newest row
        log(sno, -50, "gift sent");
        ((PointFr) ac.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onRefresh();
        // A refresh loads page 1 again, so the list drops back to 20 rows with the new -50 row
        // first.
        AppHarness.await(() -> list.getAdapter().getCount() == 20
                && "gift sent".equals(((PointItem) list.getAdapter().getItem(0)).getPoMemo()));

        // the buy button opens buying
        ac.findViewById(R.id.btnCash).performClick();
        AppHarness.follow(PointBill.class);

        // the list's request fails after the member closed the screen
        CountDownLatch failed = PeopleTabTest.failing("/chat/point_list.php");
        // A separate PointAc is built and destroyed while its list request is held, so the failure
        // arrives after destroy; the test passes if handling it raises nothing.
        Robolectric.buildActivity(PointAc.class).setup().pause().stop().destroy();
        failed.countDown();
        AppHarness.settle();
    }

    @Test
    public void buyingTellsUnpaidAndCreditsAPaidOrderOnce() {
        MainActivity main = AppHarness.start();
        CashOutTest.settle();
        AppHarness.signedUp(main, "Mina", "F");
        Store store = AppHarness.server.store();
        String sno = JBfunction.getMember(main, "user_sno");
        main.findViewById(R.id.tab_more).performClick();
        AppHarness.await(() -> true);
        main.findViewById(R.id.layFree).performClick();
        PointBill bill = AppHarness.follow(PointBill.class);
        final ListView list = (ListView) bill.findViewById(R.id.list);
        AppHarness.await(() -> list.getAdapter().getCount() == 3);

        // Position 1 picks the second of the three products.
        list.performItemClick(null, 1, 1);
        assertEquals(bill.getString(R.string.bill_not_paid), message());
        // While unpaid, the member keeps 100 points and no bill row is stored.
        assertEquals(100, points(sno));
        assertEquals(0, store.findAll("bill", "user_sno", sno).size());

        StoreBilling.setPaidForTest(true);
        list.performItemClick(null, 1, 1);
        final TextView txtPoint = (TextView) bill.findViewById(R.id.txtPoint);
        // Once paid, 100 + 5,500 = 5,600 points, shown with grouping and a P suffix.
        AppHarness.await(() -> txtPoint.getText().toString().equals("5,600 P"));
        assertEquals("5,500 points were added.", message());
        assertEquals(5600, points(sno));
        assertEquals(5600, JBfunction.getMemberInt(main, "user_point"));

        // the same order sent again is not credited twice
        List<Map<String, Object>> bills = store.findAll("bill", "user_sno", sno);
        assertEquals(1, bills.size());
        HashMap<String, String> again = new HashMap<String, String>();
        // The stored order's fields are sent again as strings, the form the request takes.
        for (String k : new String[] {"user_sno", "product_id", "order_id", "token"}) again.put(k, String.valueOf(bills.get(0).get(k)));
        // The server answers success 0 for the repeated order, and the points stay at 5,600.
        assertEquals(0, JBConn.httpRequest("http://app.example/chat/point_bill.php", again).optInt("success"));
        assertEquals(5600, points(sno));
    }

    private static void log(String sno, int point, String memo) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("user_sno", sno);
        r.put("point", point);
        r.put("memo", memo);
        // Every row gets the same fixed date string.
        r.put("date", "2026-01-01 10:00:00");
        AppHarness.server.store().insert("point", r);
    }

    private static int points(String sno) {
        // Reads the points on the server's row, not the app's local copy.
        return (Integer) AppHarness.server.store().member(sno).get("user_point");
    }

    private static String message() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The cast expects the latest dialog to be a support AlertDialog; the text is read from
        // its message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
