// Part of the chat server stand-in: the people tab (user_list.php, gps_update.php, user_notice.php) and messaging
// a member from it (talk_2send.php).
// Rules: a message costs MESSAGE_PRICE points (a new member starts with Splash.START_POINT); the list shows signed-up
// members (a gender set) other than the caller, PAGE_SIZE a page; a member with no fix (0.0, 0.0) is 0.0 km from
// everyone and comes last in distance order; the time order is by user_udate, which gps_update.php sets (with
// user_lat/user_lng); no message passes a block ("block" rows) either way.
package chatserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class People {
    static final int MESSAGE_PRICE = 10;
    static final int PAGE_SIZE = 20;
    static final int MESSAGE_MAX = 400;
    // the spinner's label the app sends as view_order for the time order (strings.xml order_time)
    static final String ORDER_TIME = "By time";

    // the member fields FragmentUserList/Thum read, besides user_distance
    static final String[] LIST_FIELDS = {"user_sno", "user_name", "user_sex", "user_age", "user_thum", "user_image",
            "user_udate", "user_subject", "user_auth", "user_nation"};

    private People() {
    }

    static void register(ChatServer s) {
        s.handle("/chat/user_list.php", req -> userList(s.store(), req));
        s.handle("/chat/gps_update.php", req -> gpsUpdate(s.store(), req));
        s.handle("/chat/user_notice.php", req -> notice(s.store(), "user", req));
        s.handle("/chat/talk_2send.php", req -> send(s.store(), req));
    }

    /** The member with that user_sno when the device id matches it, else null. */
    static Map<String, Object> caller(Store store, String userSno, String uuid) {
        Map<String, Object> m = store.member(userSno);
        return m != null && uuid.equals(m.get("user_uuid")) ? m : null;
    }

    static String text(Map<String, Object> row, String key) {
        Object v = row.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static String kmText(double km) {
        return String.format(Locale.US, "%.1f", km);
    }

    /** Rows of one page (1-based) and whether it is the last one. */
    static <T> List<T> page(List<T> all, int page, int size, Map<String, Object> out) {
        int from = Math.max(page - 1, 0) * size;
        int to = Math.min(from + size, all.size());
        out.put("pageEnd", to >= all.size() ? 1 : 0);
        return from >= to ? new ArrayList<T>() : all.subList(from, to);
    }

    private static Map<String, Object> userList(Store store, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> me = store.member(req.param("user_sno"));
        String mode = req.param("view_mode");
        boolean photoOnly = req.param("photo_only").equals("Y");
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> m : store.table("member")) {
                String sex = text(m, "user_sex");
                if (sex.isEmpty() || m == me) continue;
                if ((mode.equals("F") || mode.equals("M")) && !sex.equals(mode)) continue;
                if (photoOnly && text(m, "user_thum").isEmpty()) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                double d = Shared.km(me, m);
                row.put("user_distance", kmText(d));
                for (String f : LIST_FIELDS) row.put(f, text(m, f));
                row.put("_km", Shared.hasFix(me) && Shared.hasFix(m) ? d : Double.MAX_VALUE);
                rows.add(row);
            }
        }
        if (req.param("view_order").equals(ORDER_TIME)) {
            rows.sort(Comparator.comparing((Map<String, Object> r) -> text(r, "user_udate")).reversed());
        } else {
            rows.sort(Comparator.comparing((Map<String, Object> r) -> (Double) r.get("_km")));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> r : page(rows, req.intParam("page"), PAGE_SIZE, out)) {
            r.remove("_km");
            list.add(r);
        }
        out.put("success", 1);
        out.put("user_list", list);
        return out;
    }

    private static Map<String, Object> gpsUpdate(Store store, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        synchronized (store) {
            Map<String, Object> m = caller(store, req.param("user_sno"), req.param("user_uuid"));
            if (m == null) {
                out.put("success", 0);
                return out;
            }
            m.put("user_lat", Shared.num(req.param("user_lat")));
            m.put("user_lng", Shared.num(req.param("user_lng")));
            m.put("user_udate", Shared.now());
        }
        out.put("success", 1);
        return out;
    }

    /** The notice bar of an area ("user", "talk"): its last "notice" row with no sex or the member's; viewOk false when none. */
    static Map<String, Object> notice(Store store, String area, Request req) {
        Map<String, Object> n = null;
        for (Map<String, Object> r : store.findAll("notice", "area", area)) {
            if (text(r, "sex").isEmpty() || text(r, "sex").equals(req.param("user_sex"))) n = r;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", 1);
        out.put("viewOk", n != null);
        if (n == null) n = new LinkedHashMap<>();
        out.put("message", text(n, "message"));
        out.put("backColor", text(n, "back_color"));
        out.put("linkUrl", text(n, "link_url"));
        out.put("title", text(n, "title"));
        return out;
    }

    private static Map<String, Object> send(Store store, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        String text = req.param("to_message").trim();
        synchronized (store) {
            Map<String, Object> from = caller(store, req.param("from_user_sno"), req.param("user_uuid"));
            Map<String, Object> to = store.member(req.param("to_user_sno"));
            out.put("user_point", from == null ? 0 : Shared.points(from));
            if (from == null || text(from, "user_sex").isEmpty()) {
                return refuse(out, "Only members can send messages.");
            }
            if (to == null || to == from || text(to, "user_sex").isEmpty()) {
                return refuse(out, "This member can't receive messages.");
            }
            if (Shared.blocked(store, text(from, "user_sno"), text(to, "user_sno"))) {
                return refuse(out, "Messages between you and this member are blocked.");
            }
            if (text.isEmpty() || text.length() > MESSAGE_MAX) {
                return refuse(out, "A message has 1 to " + MESSAGE_MAX + " characters.");
            }
            String sno = text(from, "user_sno");
            if (!Shared.changePoints(store, sno, -MESSAGE_PRICE, "message to " + text(to, "user_sno"))) {
                out.put("success", 2);
                out.put("message", "A message costs <b>" + MESSAGE_PRICE + "</b> points; you have " + Shared.points(from)
                        + ".<br>Buy points now?");
                return out;
            }
            Map<String, Object> room = Shared.room(store, sno, text(to, "user_sno"));
            Shared.message(store, room, sno, text, "", "");
            out.put("success", 1);
            out.put("message", "Message sent.");
            out.put("user_point", Shared.points(from));
        }
        return out;
    }

    private static Map<String, Object> refuse(Map<String, Object> out, String message) {
        out.put("success", 0);
        out.put("message", message);
        return out;
    }
}
