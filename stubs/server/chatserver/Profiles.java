// Part of the chat server stand-in: sign-up and profile (profile_check.php, profile_save.php, profile_get.php),
// settings (config_save.php, block_reset.php) and leaving the service (profile_out.php).
// Rules: a request is the member's when user_sno and user_uuid match a member row; profile_check answers
// 3 (not a member: the app closes and registers again) or 2 (already signed up) or 1; a nickname is NAME_MIN to
// NAME_MAX long and no other member's; the first profile_save signs the member up (user_auth "Y");
// push off turns bell and vibration off; leaving deletes the member row and its blocks.
package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Profiles {
    static final int NAME_MIN = 2;
    static final int NAME_MAX = 30;

    // the member fields ProfileActivity reads after profile_save.php and profile_get.php
    static final String[] USER_FIELDS = {"user_sno", "user_uuid", "user_name", "user_age", "user_sex", "user_subject",
            "user_nation", "user_thum", "user_image", "user_push", "user_bell", "user_vib", "user_point", "user_auth"};

    private Profiles() {
    }

    static void register(ChatServer s) {
        final Store store = s.store();
        s.handle("/chat/profile_check.php", req -> check(store, req));
        s.handle("/chat/profile_save.php", req -> save(store, req));
        s.handle("/chat/profile_get.php", req -> get(store, req));
        s.handle("/chat/config_save.php", req -> config(store, req));
        s.handle("/chat/block_reset.php", req -> blockReset(store, req));
        s.handle("/chat/profile_out.php", req -> out(store, req));
    }

    /** The member the request speaks for (user_sno and user_uuid), null when none. */
    private static Map<String, Object> member(Store store, Request req) {
        Map<String, Object> m = store.member(req.param("user_sno"));
        return m != null && req.param("user_uuid").equals(m.get("user_uuid")) ? m : null;
    }

    private static Map<String, Object> reply(int success, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", success);
        out.put("message", message);
        return out;
    }

    private static Map<String, Object> user(Map<String, Object> m) {
        Map<String, Object> user = new LinkedHashMap<>();
        for (String f : USER_FIELDS) user.put(f, m.containsKey(f) ? m.get(f) : "");
        return user;
    }

    private static Map<String, Object> check(Store store, Request req) {
        synchronized (store) {
            Map<String, Object> m = member(store, req);
            if (m == null) return reply(3, "This device is not registered. Please start the app again.");
            if (!"".equals(m.get("user_sex"))) return reply(2, "You have already signed up.");
            return reply(1, "");
        }
    }

    private static Map<String, Object> save(Store store, Request req) {
        String name = req.param("user_name").trim();
        synchronized (store) {
            Map<String, Object> m = member(store, req);
            if (m == null) return reply(0, "This device is not registered. Please start the app again.");
            if (name.length() < NAME_MIN || name.length() > NAME_MAX) {
                return reply(0, "The nickname must be " + NAME_MIN + " to " + NAME_MAX + " characters long.");
            }
            for (Map<String, Object> other : store.findAll("member", "user_name", name)) {
                if (other != m) return reply(0, "This nickname is already in use.");
            }
            m.put("user_name", name);
            m.put("user_age", req.param("user_age"));
            m.put("user_sex", req.param("user_sex"));
            m.put("user_subject", req.param("user_subject"));
            m.put("user_nation", req.param("user_nation"));
            String photo = req.file("bf_file[]");
            if (!photo.isEmpty()) {
                m.put("user_image", photo);
                m.put("user_thum", photo);
            } else if (req.param("flag_pdel").equals("Y")) {
                m.put("user_image", "");
                m.put("user_thum", "");
            }
            m.put("user_auth", "Y");
            Map<String, Object> out = reply(1, "");
            out.put("user", user(m));
            return out;
        }
    }

    private static Map<String, Object> get(Store store, Request req) {
        synchronized (store) {
            Map<String, Object> m = member(store, req);
            if (m == null) return reply(0, "This device is not registered. Please start the app again.");
            Map<String, Object> out = reply(1, "");
            out.put("user", user(m));
            return out;
        }
    }

    private static Map<String, Object> config(Store store, Request req) {
        synchronized (store) {
            Map<String, Object> m = member(store, req);
            if (m == null) return reply(0, "This device is not registered. Please start the app again.");
            boolean push = req.param("user_push").equals("Y");
            m.put("user_push", push ? "Y" : "N");
            m.put("user_bell", push && req.param("user_bell").equals("Y") ? "Y" : "N");
            m.put("user_vib", push && req.param("user_vib").equals("Y") ? "Y" : "N");
            Map<String, Object> out = reply(1, "");
            out.put("user", user(m));
            return out;
        }
    }

    private static Map<String, Object> blockReset(Store store, Request req) {
        synchronized (store) {
            Map<String, Object> m = member(store, req);
            if (m == null) return reply(0, "This device is not registered. Please start the app again.");
            int n = removeBlocks(store, req.param("user_sno"));
            return reply(1, n + " blocked member(s) can reach you again.");
        }
    }

    private static Map<String, Object> out(Store store, Request req) {
        synchronized (store) {
            Map<String, Object> m = member(store, req);
            if (m == null) return reply(0, "This device is not registered. Please start the app again.");
            removeBlocks(store, req.param("user_sno"));
            store.table("member").remove(m);
            return reply(1, "You have left the service. Goodbye.");
        }
    }

    // the member's rows of "block" (user_sno blocked block_sno); the caller holds the store's lock
    private static int removeBlocks(Store store, String userSno) {
        List<Map<String, Object>> rows = new ArrayList<>(store.findAll("block", "user_sno", userSno));
        store.table("block").removeAll(rows);
        return rows.size();
    }
}
