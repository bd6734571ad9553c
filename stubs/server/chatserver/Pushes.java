// Part of the chat server stand-in: vtalk_alert.php (who invites to a video chat) and install_save.php (install referrer).
// Rules: the inviter is the other member of the room ch_id; an unknown room, or one the asker is not in, gives name "";
// a referrer is logged in table "install" per call, an empty one is refused.
package chatserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class Pushes {
    // the invite text the alert shows, with the inviter's name
    static final String INVITE_MESSAGE = "%s invites you to a video chat.";

    private Pushes() {
    }

    static void register(ChatServer s) {
        s.handle("/vchat/vtalk_alert.php", req -> videoAlert(s.store(), req));
        s.handle("/chat/install_save.php", req -> installSave(s.store(), req));
    }

    private static Map<String, Object> videoAlert(Store store, Request req) {
        String me = req.param("user_sno");
        String name = "";
        String thum = "";
        synchronized (store) {
            Map<String, Object> room = store.find("bang", "sno", req.param("ch_id"));
            Object other = room == null ? null
                    : me.equals(room.get("user_a")) ? room.get("user_b")
                    : me.equals(room.get("user_b")) ? room.get("user_a") : null;
            Map<String, Object> m = other == null ? null : store.member(String.valueOf(other));
            if (m != null) {
                name = String.valueOf(m.get("user_name"));
                thum = m.get("user_thum") == null ? "" : String.valueOf(m.get("user_thum"));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", name);
        out.put("message", name.isEmpty() ? "" : String.format(INVITE_MESSAGE, name));
        out.put("ch_id", req.param("ch_id"));
        out.put("user_thum", thum);
        return out;
    }

    private static Map<String, Object> installSave(Store store, Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (req.param("refer").isEmpty()) {
            out.put("success", 0);
            out.put("message", "refer is missing");
            return out;
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("refer", req.param("refer"));
        row.put("user_sno", req.param("user_sno"));
        row.put("user_uuid", req.param("user_uuid"));
        row.put("user_device", req.param("user_device"));
        row.put("date", Shared.now());
        store.insert("install", row);
        out.put("success", 1);
        out.put("message", "");
        return out;
    }
}
