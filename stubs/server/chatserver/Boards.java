// Part of the chat server stand-in: the More tab's server side: ad banner, attendance check, boards (notices, terms)
// and their web pages, event pages and customer-centre messages. Boards, events and ads are rows of data.txt.
// Rules: a check-in gives ATTEND_POINT points once a calendar day; a board list page holds PAGE_SIZE posts, newest first;
// ad_banner.php hands out the ads with open "Y" in turn, each with a plain banner picture in its ad_color.
package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class Boards {
    static final int ATTEND_POINT = 10;
    static final int PAGE_SIZE = 10;

    private static final AtomicInteger adTurn = new AtomicInteger();

    private Boards() {
    }

    static void register(ChatServer s) {
        Store store = s.store();
        s.handle("/chat/ad_banner.php", req -> adBanner(s, req));
        s.handle("/chat/attend_check.php", req -> attend(store, req));
        s.handle("/chat/g5_list.php", req -> list(store, req));
        s.handle("/chat/web_g5_one.php", req -> post(store, req));
        s.handle("/chat/web_event.php", req -> event(store, req));
        s.handle("/chat/customer_center.php", req -> customer(store, req));
    }

    private static Map<String, Object> adBanner(ChatServer s, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> ads = s.store().findAll("ad", "open", "Y");
        Map<String, Object> ad = ads.isEmpty() ? null : ads.get(Math.floorMod(adTurn.getAndIncrement(), ads.size()));
        out.put("success", 1);
        out.put("ad_image", ad == null ? "" : banner(s, ad));
        out.put("ad_url", ad == null ? "" : ad.get("ad_url"));
        out.put("ad_backcolor", ad == null ? "#FFFFFF" : ad.get("ad_backcolor"));
        return out;
    }

    // The ad's banner picture, drawn and kept under /files/ on first use
    private static String banner(ChatServer s, Map<String, Object> ad) {
        synchronized (s.store()) {
            if (ad.get("ad_image") == null) {
                ad.put("ad_image", s.url() + "/files/" + s.store().saveFile("ad" + ad.get("sno") + ".png", Data.png(String.valueOf(ad.get("ad_color")), 640, 100)));
            }
            return String.valueOf(ad.get("ad_image"));
        }
    }

    private static Map<String, Object> attend(Store store, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        String userSno = req.param("user_sno");
        String day = Shared.now().substring(0, 10);
        synchronized (store) {
            Map<String, Object> m = store.member(userSno);
            if (m == null) {
                out.put("success", 0);
                out.put("message", "Member not found.");
                return out;
            }
            boolean done = false;
            for (Map<String, Object> a : store.findAll("attend", "user_sno", userSno)) {
                done = done || day.equals(a.get("day"));
            }
            String message = "You have already checked in today.";
            if (!done) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("user_sno", userSno);
                row.put("day", day);
                store.insert("attend", row);
                Shared.changePoints(store, userSno, ATTEND_POINT, "attendance");
                message = "Checked in: <b>" + ATTEND_POINT + "</b> points added.";
            }
            out.put("success", 1);
            out.put("message", message + " You have " + Shared.points(m) + " points.");
        }
        return out;
    }

    private static int wrId(Map<String, Object> row) {
        return Integer.parseInt(String.valueOf(row.get("wr_id")));
    }

    private static Map<String, Object> list(Store store, Request req) {
        List<Map<String, Object>> posts;
        synchronized (store) {
            posts = new ArrayList<>(store.findAll("board", "bo_table", req.param("bo_table")));
        }
        posts.sort((a, b) -> wrId(b) - wrId(a));
        int page = Math.max(req.intParam("page"), 1);
        int from = Math.min((page - 1) * PAGE_SIZE, posts.size());
        int to = Math.min(from + PAGE_SIZE, posts.size());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : posts.subList(from, to)) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("wr_id", String.valueOf(p.get("wr_id")));
            r.put("image", p.containsKey("image") ? p.get("image") : "");
            for (String f : new String[]{"wr_subject", "wr_datetime", "wr_name", "wr_content"}) r.put(f, p.get(f));
            rows.add(r);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", 1);
        out.put("pageEnd", to >= posts.size() ? 1 : 0);
        out.put("data_list", rows);
        return out;
    }

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String page(String title, String body) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String post(Store store, Request req) {
        Map<String, Object> p = null;
        synchronized (store) {
            for (Map<String, Object> r : store.findAll("board", "bo_table", req.param("bo_table"))) {
                if (req.param("wr_id").equals(String.valueOf(r.get("wr_id")))) p = r;
            }
        }
        if (p == null) return page("Not found", "<p>The post was not found.</p>");
        return page(String.valueOf(p.get("wr_subject")), "<h3>" + esc(p.get("wr_subject")) + "</h3><p><small>"
                + esc(p.get("wr_datetime")) + "</small></p><p>" + esc(p.get("wr_content")) + "</p>");
    }

    // The event page; its buttons call the app's android.callAndroid bridge ("FINISH", or an activity as "Class.this")
    private static String event(Store store, Request req) {
        Map<String, Object> e = store.find("event", "sno", req.param("sno"));
        String close = "<p><button onclick=\"android.callAndroid('FINISH')\">Close</button></p>";
        if (e == null) return page("Not found", "<p>The event was not found.</p>" + close);
        String go = e.get("go") == null ? "" : "<p><button onclick=\"android.callAndroid('" + esc(e.get("go"))
                + ".this')\">" + esc(e.get("go_label")) + "</button></p>";
        return page(String.valueOf(e.get("title")), "<h3>" + esc(e.get("title")) + "</h3><p>" + esc(e.get("content"))
                + "</p>" + go + close);
    }

    private static Map<String, Object> customer(Store store, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (store.member(req.param("user_sno")) == null) {
            out.put("success", 0);
            out.put("message", "Member not found.");
            return out;
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (String f : new String[]{"user_sno", "mode", "content", "email"}) row.put(f, req.param(f));
        row.put("file", req.file("bf_file[]"));
        row.put("date", Shared.now());
        store.insert("customer", row);
        String email = req.param("email");
        out.put("success", 1);
        out.put("message", "Thank you, we received your message." + (email.isEmpty() ? "" : " The answer goes to <b>" + esc(email) + "</b>."));
        return out;
    }
}
