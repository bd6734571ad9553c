// Part of the chat server stand-in: the records several areas write (points and chat messages).
// Rules: a member's points never go below 0 (a charge larger than the balance is refused);
// a room belongs to two members; a message is unread ("N") until its receiver reads the room.
package chatserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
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
}
