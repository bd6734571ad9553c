// Part of the chat server stand-in: what several areas share (points, chat messages, distances, blocks, the forced update).
// Rules: a member's points never go below 0 (a charge larger than the balance is refused);
// a room belongs to two members; a message is unread ("N") until its receiver reads the room.
package chatserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Shared {
    private Shared() {
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static int points(Map<String, Object> member) {
        return Integer.parseInt(String.valueOf(member.get("user_point")));
    }

    /** Adds delta (negative: a charge) to the member's points and logs it in "point"; false when too few. */
    static boolean changePoints(Store store, String userSno, int delta, String memo) {
        synchronized (store) {
            Map<String, Object> m = store.member(userSno);
            if (m == null || points(m) + delta < 0) return false;
            m.put("user_point", points(m) + delta);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("user_sno", userSno);
            row.put("point", delta);
            row.put("memo", memo);
            row.put("date", now());
            store.insert("point", row);
            return true;
        }
    }

    /** The room of the two members ("bang": user_a, user_b), made when they have none. */
    static Map<String, Object> room(Store store, String a, String b) {
        synchronized (store) {
            for (Map<String, Object> r : store.table("bang")) {
                if ((a.equals(r.get("user_a")) && b.equals(r.get("user_b"))) || (a.equals(r.get("user_b")) && b.equals(r.get("user_a")))) {
                    return r;
                }
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("user_a", a);
            row.put("user_b", b);
            row.put("last_mess", "");
            row.put("last_date", now());
            return store.insert("bang", row);
        }
    }

    /** A message in a room ("message": bang_sno, from_sno, to_sno, mess, file, gift, read, date). */
    static Map<String, Object> message(Store store, Map<String, Object> room, String from, String text, String file, String gift) {
        synchronized (store) {
            String to = from.equals(room.get("user_a")) ? (String) room.get("user_b") : (String) room.get("user_a");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("bang_sno", room.get("sno"));
            row.put("from_sno", from);
            row.put("to_sno", to);
            row.put("mess", text);
            row.put("file", file);
            row.put("gift", gift);
            row.put("read", "N");
            row.put("date", now());
            room.put("last_mess", text);
            room.put("last_date", row.get("date"));
            return store.insert("message", row);
        }
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static double coord(Map<String, Object> m, String key) {
        return num(String.valueOf(m.get(key)));
    }

    static boolean hasFix(Map<String, Object> m) {
        return m != null && (coord(m, "user_lat") != 0.0 || coord(m, "user_lng") != 0.0);
    }

    /** Great-circle distance in km (haversine); 0.0 when either member has no fix. */
    static double km(Map<String, Object> a, Map<String, Object> b) {
        if (!hasFix(a) || !hasFix(b)) return 0.0;
        double lat1 = Math.toRadians(coord(a, "user_lat")), lat2 = Math.toRadians(coord(b, "user_lat"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(coord(b, "user_lng") - coord(a, "user_lng"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    // a "block" row (user_sno blocks block_sno) stops messages either way
    static boolean blocked(Store store, String a, String b) {
        for (Map<String, Object> r : store.table("block")) {
            if ((a.equals(r.get("user_sno")) && b.equals(r.get("block_sno"))) || (b.equals(r.get("user_sno")) && a.equals(r.get("block_sno")))) return true;
        }
        return false;
    }

    /** The forced-update fields of a list reply, from the newest "app_update" row (mode, mess, store_url, open_app;
     *  version: the latest versionCode, else Splash's). */
    static void update(Store store, Map<String, Object> out) {
        List<Map<String, Object>> updates = store.table("app_update");
        Map<String, Object> u = updates.isEmpty() ? new LinkedHashMap<String, Object>() : updates.get(updates.size() - 1);
        out.put("recent_version_code", u.containsKey("version") ? u.get("version") : Splash.LATEST_VERSION);
        out.put("openApp", u.containsKey("open_app") ? String.valueOf(u.get("open_app")) : "Y");
        out.put("storeUrl", u.containsKey("store_url") ? String.valueOf(u.get("store_url")) : "");
        out.put("updateMess", u.containsKey("mess") ? String.valueOf(u.get("mess")) : "");
        out.put("updateMode", u.containsKey("mode") ? String.valueOf(u.get("mode")) : "");
    }

}
