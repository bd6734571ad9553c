/*
 * Checks the board and web screens reached from the More tab, and the event popup shown at start,
 * against the Store behind AppHarness.server. Tests seed or read rows in that Store and open a
 * screen with a click and AppHarness.follow. They then compare the URL the WebView last loaded
 * with the page the server returns for it, which page fetches directly. notices tops the notice
 * board up to 12 rows, so its list pages out as 10 rows and then 2. nextPopup drains the
 * started-activity queue in search of an EventPopup. Some tests change process-wide settings: the
 * online state, the chat.server property and a handler on the server.
 */
package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonor.chat.activity.EventPopup;
import com.brivonor.chat.activity.NoticeActivity;
import com.brivonor.chat.activity.NoticeWeb;
import com.brivonor.chat.activity.ProfileGender;
import com.brivonor.chat.activity.TermsActivity;
import com.brivonor.chat.activity.WebContents;
import com.brivonor.chat.item.G5Item;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBfunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import chatserver.Store;

@RunWith(RobolectricTestRunner.class)
public class BoardsTest {

    /** The page at url (posting form when not null), as the WebView gets it. */
    private static String page(String url, String form) throws Exception {
        // Writing a body turns the request into a POST, as the popup's form would be sent. With no
        // form it stays a GET.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reads the whole body as UTF-8. An error status makes getInputStream throw, which fails
        // the test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String loaded(View root) {
        // The URL the shadow of the web_view inside root recorded last.
        return shadowOf((WebView) root.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** The notice board of 12 posts, opened from the More tab. */
    private static NoticeActivity notices() {
        View more = MoreTabTest.moreTab(null);
        Store store = AppHarness.server.store();
        // Holds the store's monitor while counting and inserting, so the count and the inserts see
        // the same rows.
        synchronized (store) {
            // Adds rows only up to 12, numbering wr_id from the current count plus one. With 3
            // notices already stored it inserts ids 4 to 12.
            for (int n = store.findAll("board", "bo_table", "notice").size(); n < 12; n++) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("bo_table", "notice");
                row.put("wr_id", n + 1);
                row.put("wr_subject", "Notice " + (n + 1));
                row.put("wr_name", "Admin");
                row.put("wr_datetime", "2024-04-01 10:00:00");
                row.put("wr_content", "Text of notice " + (n + 1));
                store.insert("board", row);
            }
        }
        more.findViewById(R.id.lay_notice).performClick();
        return AppHarness.follow(NoticeActivity.class);
    }

    @Test
    public void noticesPageOnScrollAndATapOpensThePost() throws Exception {
        NoticeActivity notices = notices();
        int total = AppHarness.server.store().findAll("board", "bo_table", "notice").size();
        ListView list = (ListView) notices.findViewById(R.id.list);
        // The first page holds 10 rows.
        AppHarness.await(() -> list.getAdapter().getCount() == 10);
        G5Item newest = (G5Item) list.getAdapter().getItem(0);
        // The list is newest first, so its first id equals the row count, 12 after notices().
        assertEquals(String.valueOf(total), newest.getId());

        // Selecting the last loaded row asks for the next page. With 12 rows the list grows to
        // min(12, 20) = 12.
        list.setSelection(9);
        AppHarness.await(() -> list.getAdapter().getCount() == Math.min(total, 20));

        list.performItemClick(null, 0, 0);
        NoticeWeb web = AppHarness.follow(NoticeWeb.class);
        String url = loaded(web.getWindow().getDecorView());
        // Tapping the first row opens web_g5_one for that post's wr_id.
        assertTrue(url.endsWith("web_g5_one.php?bo_table=notice&wr_id=" + total));
        assertTrue(page(url, null).contains(newest.getSubject()));
    }

    @Test
    public void noticesPageOnAfterOfflineOrAFailedPageAndShowTheRowsBeforeABrokenOne() {
        NoticeActivity notices = notices();
        ListView list = (ListView) notices.findViewById(R.id.list);
        AppHarness.await(() -> list.getAdapter().getCount() == 10);
        AppHarness.online(false);
        list.setSelection(9);
        // An offline scroll shows the internet message and loads nothing.
        AppHarness.await(() -> ChatRoomsTest.message().equals(notices.getString(R.string.internet)));
        AppHarness.online(true);
        // Points the app at loopback port 1, where nothing answers, so the next page request fails
        // and shows internet_nogood.
        System.setProperty("chat.server", "http://127.0.0.1:1"); // the next page fails
        list.setSelection(9);
        AppHarness.await(() -> notices.getString(R.string.internet_nogood).equals(ShadowToast.getTextOfLatestToast()));
        AppHarness.server();
        list.setSelection(9);
        // Reaching 12 after two failed scrolls shows the failures did not skip a page.
        AppHarness.await(() -> list.getAdapter().getCount() == 12);

        Map<String, Object> row = new LinkedHashMap<>();
        // A row with every field the list reads set to "1".
        for (String key : new String[] {"wr_id", "image", "wr_subject", "wr_datetime", "wr_name", "wr_content"}) row.put(key, "1");
        // The handler returns one complete row and one holding only wr_id.
        AppHarness.server.handle("/chat/g5_list.php", req -> Map.of("success", 1, "pageEnd", 1, "data_list", List.of(row, Map.of("wr_id", "2"))));
        NoticeActivity broken = Robolectric.buildActivity(NoticeActivity.class, notices.getIntent()).setup().get();
        ListView rows = (ListView) broken.findViewById(R.id.list);
        // A new NoticeActivity built from the same intent shows lay_info and only the complete
        // row, so rows before the incomplete one are kept.
        AppHarness.await(() -> broken.findViewById(R.id.lay_info).getVisibility() == View.VISIBLE && rows.getChildCount() == 1);
    }

    @Test
    public void termsOpenOnTheTabTheIndexNamesAndEachTabShowsItsPost() throws Exception {
        View more = MoreTabTest.moreTab(null);
        more.findViewById(R.id.lay_terms).performClick();
        TermsActivity terms = AppHarness.follow(TermsActivity.class);
        int[] tabs = {R.id.tab_0, R.id.tab_1, R.id.tab_2};
        String[] subjects = {"Terms of service", "Privacy policy", "Location terms"};
        // Walks the tabs from last to first. Each click must select its tab and load the terms
        // post with wr_id i+1; for example tab_2 loads wr_id=3, whose page holds "Location terms".
        for (int i = 2; i >= 0; i--) {
            terms.findViewById(tabs[i]).performClick();
            AppHarness.await(() -> true);
            assertTrue(terms.findViewById(tabs[i]).isSelected());
            String url = loaded(terms.findViewById(R.id.ll_fragment222));
            assertTrue(url.endsWith("bo_table=terms&wr_id=" + (i + 1)));
            assertTrue(page(url, null).contains(subjects[i]));
        }

        // the sign-up screen's location row opens the third tab
        ProfileGender gender = Robolectric.buildActivity(ProfileGender.class).setup().get();
        gender.findViewById(R.id.txtGps).performClick();
        TermsActivity gps = AppHarness.follow(TermsActivity.class);
        AppHarness.await(() -> true);
        // ProfileGender's location row opens TermsActivity on the third tab, and the first tab
        // must not stay selected.
        assertTrue(gps.findViewById(R.id.tab_2).isSelected());
        assertFalse(gps.findViewById(R.id.tab_0).isSelected());
        assertTrue(loaded(gps.findViewById(R.id.ll_fragment222)).endsWith("wr_id=3"));
    }

    @Test
    public void guidePageShowsItsTitleAndTheStoredPost() throws Exception {
        View more = MoreTabTest.moreTab(null);
        more.findViewById(R.id.lay_guide).performClick();
        WebContents guide = AppHarness.follow(WebContents.class);
        assertEquals(guide.getString(R.string.guide2), ((TextView) guide.findViewById(R.id.txt_page_title)).getText().toString());
        String html = page(loaded(guide.getWindow().getDecorView()), null);
        Map<String, Object> post = null;
        // Compares wr_id as a string, so a stored Integer 4 and a stored "4" both match.
        for (Map<String, Object> r : AppHarness.server.store().findAll("board", "bo_table", "terms")) {
            if ("4".equals(String.valueOf(r.get("wr_id")))) post = r;
        }
        // A missing post leaves post null, and this throws and fails the test.
        assertTrue(html.contains("<h3>" + post.get("wr_subject") + "</h3>"));
        assertTrue(html.contains((String) post.get("wr_content")));
    }

    /** Launches the started activities until the next EventPopup; null when none was started. */
    private static EventPopup nextPopup() {
        AppHarness.await(() -> true);
        Intent next;
        // Discards every started intent that is not an EventPopup. An intent without a component
        // makes getComponent() null here and fails the test.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(EventPopup.class.getName())) {
                return Robolectric.buildActivity(EventPopup.class, next).setup().get();
            }
        }
        return null;
    }

    @Test
    public void eventPopupShowsTheOpenEventAndNeverAgainHoldsAtTheNextStart() throws Exception {
        AppHarness.start();
        // The event expected at start is the store's first row with open "Y".
        Map<String, Object> event = AppHarness.server.store().find("event", "open", "Y");
        EventPopup popup = nextPopup();
        String sno = popup.getIntent().getStringExtra("eventSno");
        assertEquals(String.valueOf(event.get("sno")), sno);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.lay_never).getVisibility());
        // the page the popup posts (sno, user_sno) to web_event.php
        String html = page(JBConn.serverUrl("http://app.chat-service.example/chat/web_event.php"),
                "sno=" + sno + "&user_sno=" + JBfunction.getMember(popup, "user_sno"));
        // The server's page for that form shows the event's title and a FINISH call to the app.
        assertTrue(html.contains((String) event.get("title")));
        assertTrue(html.contains("android.callAndroid('FINISH')"));

        // closed without "never again": back at the next start
        popup.findViewById(R.id.img_close_event).performClick();
        // Closing without ticking never again finishes the popup, and the next start shows the
        // same event.
        assertTrue(popup.isFinishing());
        AppHarness.start();
        popup = nextPopup();
        assertEquals(sno, popup.getIntent().getStringExtra("eventSno"));

        ((CheckBox) popup.findViewById(R.id.tog_never)).setChecked(true);
        popup.findViewById(R.id.img_close_event).performClick();
        AppHarness.start();
        assertEquals(null, nextPopup());
    }

    @Test
    public void pushedEventOffersNoNeverAgainAndItsPageButtonsCallTheApp() throws Exception {
        AppHarness.start();
        List<Map<String, Object>> closed = AppHarness.server.store().findAll("event", "open", "N");
        // A push for a closed event reaches SplashScreen with gcmGubun "event" and gcmSno set to
        // that event's sno.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .putExtra("gcmGubun", "event").putExtra("gcmSno", String.valueOf(closed.get(0).get("sno")));
        Robolectric.buildActivity(SplashScreen.class, push).setup();
        AppHarness.follow(MainActivity.class);
        EventPopup popup = nextPopup();
        while (popup.getIntent().getIntExtra("eventPush", 0) != 1) popup = nextPopup();
        // A pushed event hides the never-again row.
        assertEquals(View.GONE, popup.findViewById(R.id.lay_never).getVisibility());

        // the page's buttons: an activity of the app ("Class.this"), or FINISH
        WebView web = (WebView) popup.findViewById(R.id.web1);
        web.loadUrl(JBConn.serverUrl("http://app.chat-service.example/chat/web_event.php")); // postUrl is not recorded here
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // getMethod finds the public callAndroid, and setAccessible lets it be invoked even when
        // the bridge's own class is not public.
        java.lang.reflect.Method call = bridge.getClass().getMethod("callAndroid", String.class);
        call.setAccessible(true);
        // A class name ending in ".this" starts that activity and finishes the popup.
        call.invoke(bridge, "com.brivonor.chat.activity.PointBill.this");
        AppHarness.await(popup::isFinishing);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.brivonor.chat.activity.PointBill", next.getComponent().getClassName());

        // A second popup from the same intent checks that "FINISH" alone closes it.
        EventPopup again = Robolectric.buildActivity(EventPopup.class, popup.getIntent()).setup().get();
        call.invoke(shadowOf((WebView) again.findViewById(R.id.web1)).getJavascriptInterface("android"), "FINISH");
        AppHarness.await(again::isFinishing);
    }
}
