// Part of the chat server stand-in: splash.php, the device check-in at app start.
// Rules: a new android_id becomes a member with START_POINT points, not signed up yet (user_auth "N", empty profile);
// the latest versionCode is LATEST_VERSION (the app's own), so no update is offered; events with open "Y" are listed.
package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Splash {
    static final int START_POINT = 100;
    static final int LATEST_VERSION = 1;

    // the member fields SplashScreen reads from "user"
    static final String[] USER_FIELDS = {"user_sno", "user_uuid", "user_name", "user_age", "user_sex", "user_subject",
            "user_push", "user_bell", "user_vib", "user_video", "user_point", "user_auth"};

    private Splash() {
    }

    static void register(ChatServer s) {
        s.handle("/chat/splash.php", req -> splash(s.store(), req));
    }

    private static Map<String, Object> splash(Store store, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        String androidId = req.param("android_id");
        if (androidId.isEmpty()) {
            out.put("success", 0);
            out.put("message", "android_id is missing");
            return out;
        }
        Map<String, Object> user = new LinkedHashMap<>();
        synchronized (store) {
            Map<String, Object> m = store.memberByDevice(androidId);
            if (m == null) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("user_uuid", androidId);
                row.put("user_name", "");
                row.put("user_age", "");
                row.put("user_sex", "");
                row.put("user_subject", "");
                row.put("user_push", "Y");
                row.put("user_bell", "Y");
                row.put("user_vib", "Y");
                row.put("user_video", "Y");
                row.put("user_point", START_POINT);
                row.put("user_auth", "N");
                row.put("gcm_id", req.param("gcm_id"));
                m = store.insert("member", row);
                m.put("user_sno", String.valueOf(m.get("sno")));
            } else if (!req.param("gcm_id").isEmpty()) {
                m.put("gcm_id", req.param("gcm_id"));
            }
            for (String f : USER_FIELDS) user.put(f, m.get(f));
        }
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> e : store.findAll("event", "open", "Y")) {
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("sno", String.valueOf(e.get("sno")));
            events.add(ev);
        }
        out.put("success", 1);
        out.put("message", "");
        out.put("recent_version_code", LATEST_VERSION);
        out.put("openApp", "Y");
        out.put("storeUrl", "");
        out.put("updateMess", "");
        out.put("updateMode", "");
        out.put("user", user);
        out.put("event", events);
        return out;
    }
}
