// Part of the chat server stand-in: the talk posts (talk_list.php, talk_notice.php, talk_get.php, talk_write.php,
// talk_delete.php). A member has at most one post (table "talk": user_sno, talk_memo, talk_image, talk_thum, talk_udate);
// writing again replaces it and moves it to the top.
// Rules: PAGE_SIZE posts a page, newest first (pages after the first leave out posts written since the first); a distance tab ("100", "20", "10") keeps posts within that many km
// (People.km: no fix counts as 0.0 km), "me" the caller's own; the all and distance tabs (not photo_only) show the
// "notice" rows of data.txt with area "talk_list" on top of page 1 and one open "talk_ad" row (ad_img, ad_title,
// ad_memo, ad_url) per page, in turn, after its AD_AFTER-th post;
// a post's text has MEMO_MIN to MEMO_MAX characters; the latest "app_update" row (mode, mess, store_url, open_app, version)
// is the update the list asks for (none: no update).
package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Talks {
    static final int PAGE_SIZE = 20;
    static final int AD_AFTER = 5;
    static final int MEMO_MIN = 2;
    static final int MEMO_MAX = 150;

    // the poster's fields a talk row carries
    static final String[] USER_FIELDS = {"user_sno", "user_name", "user_sex", "user_age", "user_image", "user_thum",
            "user_auth", "user_nation"};
    static final String[] AD_FIELDS = {"ad_img", "ad_title", "ad_memo", "ad_url"};

    private Talks() {
    }

    static void register(ChatServer s) {
        s.handle("/chat/talk_list.php", req -> list(s.store(), req));
        s.handle("/chat/talk_notice.php", req -> People.notice(s.store(), "talk", req));
        s.handle("/chat/talk_get.php", req -> get(s.store(), req));
        s.handle("/chat/talk_write.php", req -> write(s.store(), req));
        s.handle("/chat/talk_delete.php", req -> delete(s.store(), req));
    }

    private static Map<String, Object> row() {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String f : new String[] {"talk_sno", "talk_memo", "talk_udate", "talk_image", "talk_thum", "talk_distance"}) r.put(f, "");
        for (String f : USER_FIELDS) r.put(f, "");
        r.put("user_admin", "N");
        for (String f : AD_FIELDS) r.put(f, "");
        return r;
    }

    private static Map<String, Object> list(Store store, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> me = store.member(req.param("user_sno"));
        String mode = req.param("view_mode");
        boolean photoOnly = req.param("photo_only").equals("Y");
        int page = Math.max(req.intParam("page"), 1);
        List<Map<String, Object>> posts = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> t : store.table("talk")) {
                Map<String, Object> m = store.member(People.text(t, "user_sno"));
                if (m == null) continue;
                if (photoOnly && People.text(t, "talk_thum").isEmpty()) continue;
                double km = Shared.km(me, m);
                if (mode.equals("me") && m != me) continue;
                if (mode.matches("\\d+") && km > Integer.parseInt(mode)) continue;
                Map<String, Object> r = row();
                for (String f : new String[] {"talk_memo", "talk_udate", "talk_image", "talk_thum"}) r.put(f, People.text(t, f));
                r.put("talk_sno", People.text(t, "sno"));
                r.put("talk_distance", People.kmText(km));
                for (String f : USER_FIELDS) r.put(f, People.text(m, f));
                posts.add(r);
            }
        }
        posts.sort((a, b) -> key(b).compareTo(key(a)));
        // first_value: the newest post when page 1 was read; later pages leave out posts written since
        String first = req.param("first_value").isEmpty() && !posts.isEmpty() ? key(posts.get(0)) : req.param("first_value");
        posts.removeIf(p -> !first.isEmpty() && key(p).compareTo(first) > 0);
        List<Map<String, Object>> data = new ArrayList<>(People.page(posts, page, PAGE_SIZE, out));
        if (!photoOnly && !mode.equals("me")) {
            List<Map<String, Object>> ads = store.findAll("talk_ad", "open", "Y");
            if (!data.isEmpty() && !ads.isEmpty()) {
                Map<String, Object> r = row();
                for (String f : AD_FIELDS) r.put(f, People.text(ads.get((page - 1) % ads.size()), f));
                data.add(Math.min(AD_AFTER, data.size()), r);
            }
            if (page == 1) {
                List<Map<String, Object>> admin = new ArrayList<>();
                for (Map<String, Object> a : store.findAll("notice", "area", "talk_list")) {
                    Map<String, Object> r = row();
                    r.put("user_admin", "Y");
                    r.put("talk_memo", People.text(a, "message"));
                    admin.add(r);
                }
                data.addAll(0, admin);
            }
        }
        out.put("success", 1);
        out.put("first_value", first);
        out.put("data_list", data);
        Shared.update(store, out);
        return out;
    }

    // orders posts: the time written, then the row number (padded so the text sorts as the number)
    private static String key(Map<String, Object> p) {
        return People.text(p, "talk_udate") + "#" + String.format("%09d", Integer.parseInt(People.text(p, "talk_sno")));
    }

    private static Map<String, Object> post(Store store, Map<String, Object> m) {
        return m == null ? null : store.find("talk", "user_sno", People.text(m, "user_sno"));
    }

    private static Map<String, Object> get(Store store, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        synchronized (store) {
            Map<String, Object> t = post(store, People.caller(store, req.param("user_sno"), req.param("user_uuid")));
            out.put("success", t == null ? 0 : 1);
            out.put("message", "");
            if (t != null) {
                Map<String, Object> talk = new LinkedHashMap<>();
                talk.put("talk_sno", People.text(t, "sno"));
                for (String f : new String[] {"talk_memo", "talk_image", "talk_thum", "talk_udate"}) talk.put(f, People.text(t, f));
                out.put("talk", talk);
            }
        }
        return out;
    }

    private static Map<String, Object> write(Store store, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        String memo = req.param("content").trim();
        String file = req.file("bf_file[]");
        synchronized (store) {
            Map<String, Object> m = People.caller(store, req.param("user_sno"), req.param("user_uuid"));
            if (m == null || People.text(m, "user_sex").isEmpty()) {
                out.put("success", 0);
                out.put("message", "Only members can post talks.");
                return out;
            }
            if (memo.length() < MEMO_MIN || memo.length() > MEMO_MAX) {
                out.put("success", 0);
                out.put("message", "A talk has " + MEMO_MIN + " to " + MEMO_MAX + " characters.");
                return out;
            }
            Map<String, Object> t = post(store, m);
            if (t == null) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("user_sno", People.text(m, "user_sno"));
                row.put("talk_image", "");
                row.put("talk_thum", "");
                t = store.insert("talk", row);
            }
            t.put("talk_memo", memo);
            t.put("talk_udate", Shared.now());
            if (!file.isEmpty() || req.param("flag_pdel").equals("Y")) {
                // the stand-in keeps one size: the thumbnail is the picture itself
                t.put("talk_image", file);
                t.put("talk_thum", file);
            }
        }
        out.put("success", 1);
        out.put("message", "");
        return out;
    }

    private static Map<String, Object> delete(Store store, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        synchronized (store) {
            Map<String, Object> t = post(store, People.caller(store, req.param("user_sno"), req.param("user_uuid")));
            if (t != null) store.table("talk").remove(t);
            out.put("success", t == null ? 0 : 1);
            out.put("message", "");
        }
        return out;
    }
}
