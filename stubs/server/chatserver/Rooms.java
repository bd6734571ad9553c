// Part of the chat server stand-in: the chat rooms tab and a chat room (bang_*.php, notread_count.php, mess_2send.php),
// friends and blocks, reports (police_report.php) and group messages (chat_group.php).
// Rules: a send (text, photo or both) costs MESSAGE_PRICE points, a gift its price in GIFT_PRICES (as in the app's
// gifts.xml), a group message GROUP_PRICE per member reached: up to GROUP_SIZE members of the chosen sex, by area the
// nearest first (user_lat/user_lng), by login the last seen first (user_udate, set by gps_update.php), then the newest;
// no message passes a block either way; a member who deletes a room no longer sees its messages so far (the room row
// keeps "clear_<user_sno>": the last message sno then) until a newer one comes, and meanwhile the room is closed
// (99) for the other member; below LOW_POINTS points the room's alarm panel warns; the tab's notice is the last
// "notice" row of data.txt with area "bang" (and no sex or the member's); an update is asked for while table
// "app_update" holds a row (mode, mess, store_url, open_app, version); the rooms list holds PAGE_SIZE rooms a page.
package chatserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Rooms {
    static final int MESSAGE_PRICE = 10;
    static final Map<String, Integer> GIFT_PRICES = Map.of("G01", 100, "G02", 200, "G03", 300, "G04", 500,
            "G05", 1000, "G06", 3000);
    static final int GROUP_PRICE = 10;
    static final int GROUP_SIZE = 10;
    static final int LOW_POINTS = 50;
    static final int PAGE_SIZE = 20;

    private Rooms() {
    }

    static void register(ChatServer s) {
        final Store store = s.store();
        s.handle("/chat/bang_list.php", req -> list(store, req));
        s.handle("/chat/bang_read_all.php", req -> readAll(store, req));
        s.handle("/chat/bang_delete_all.php", req -> delete(store, req, false));
        s.handle("/chat/bang_delete.php", req -> delete(store, req, true));
        s.handle("/chat/notread_count.php", req -> notread(store, req));
        s.handle("/chat/bang_notice.php", req -> notice(store, req));
        s.handle("/chat/bang_2message.php", req -> history(store, req));
        s.handle("/chat/bang_message_2notread.php", req -> poll(store, req));
        s.handle("/chat/mess_2send.php", req -> send(s, req));
        s.handle("/chat/bang_friend.php", req -> mark(store, req, "friend", "friend_sno", "fr_user_sno", "flag_friend"));
        s.handle("/chat/bang_block.php", req -> mark(store, req, "block", "block_sno", "bl_user_sno", "flag_block"));
        s.handle("/chat/police_report.php", req -> report(store, req));
        s.handle("/chat/chat_group.php", req -> group(store, req));
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static Map<String, Object> reply(int success, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", success);
        out.put("message", message);
        return out;
    }

    private static String other(Map<String, Object> room, String me) {
        return me.equals(room.get("user_a")) ? str(room.get("user_b")) : str(room.get("user_a"));
    }

    private static boolean mine(Map<String, Object> room, String me) {
        return me.equals(room.get("user_a")) || me.equals(room.get("user_b"));
    }

    private static int cleared(Map<String, Object> room, String who) {
        Object c = room.get("clear_" + who);
        return c == null ? 0 : (Integer) c;
    }

    // the room's messages the member still sees, oldest first; callers hold the store's lock
    private static List<Map<String, Object>> visible(Store store, Map<String, Object> room, String me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : store.findAll("message", "bang_sno", room.get("sno"))) {
            if ((Integer) m.get("sno") > cleared(room, me)) out.add(m);
        }
        return out;
    }

    private static boolean listed(Store store, Map<String, Object> room, String me) {
        return mine(room, me) && (!room.containsKey("clear_" + me) || !visible(store, room, me).isEmpty());
    }

    // the other member left the service, or deleted the room and nothing came since
    private static boolean closed(Store store, Map<String, Object> room, String me) {
        String o = other(room, me);
        return store.member(o) == null || (room.containsKey("clear_" + o) && visible(store, room, o).isEmpty());
    }

    private static List<Map<String, Object>> rooms(Store store, String me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : store.table("bang")) {
            if (listed(store, r, me)) out.add(r);
        }
        return out;
    }

    private static Map<String, Object> room(Store store, String bangSno, String me) {
        Map<String, Object> r = store.find("bang", "sno", bangSno);
        return r != null && mine(r, me) ? r : null;
    }

    private static int unread(Store store, Map<String, Object> room, String me) {
        int n = 0;
        for (Map<String, Object> m : visible(store, room, me)) {
            if (me.equals(m.get("to_sno")) && "N".equals(m.get("read"))) n++;
        }
        return n;
    }

    private static boolean has(Store store, String table, String col, String a, String b) {
        for (Map<String, Object> r : store.findAll(table, "user_sno", a)) {
            if (b.equals(r.get(col))) return true;
        }
        return false;
    }

    private static String alarm(int points) {
        return points < LOW_POINTS ? "Only <b>" + points + " P</b> left: a message costs " + MESSAGE_PRICE + " P." : "";
    }

    // one row of a room's list; a date row (no wdate) comes before each new day
    private static Map<String, Object> row(Store store, Map<String, Object> msg, String me, String day) {
        Map<String, Object> from = msg == null ? null : store.member(str(msg.get("from_sno")));
        Map<String, Object> it = new LinkedHashMap<>();
        it.put("mess_sno", msg == null ? "" : str(msg.get("sno")));
        it.put("mess_isme", msg != null && me.equals(msg.get("from_sno")));
        it.put("mess_mess", msg == null ? day : str(msg.get("mess")));
        it.put("mess_gubun", msg == null ? "D" : !str(msg.get("gift")).isEmpty() ? "G" : !str(msg.get("file")).isEmpty() ? "M" : "T");
        it.put("mess_wdate", msg == null ? "" : str(msg.get("date")).substring(11, 16));
        for (String f : new String[] {"user_thum", "user_image", "user_name", "user_sex", "user_sno", "user_auth"}) {
            it.put(f, from == null ? "" : str(from.get(f)));
        }
        it.put("mess_add1", msg == null ? "" : str(msg.get("gift_image")));
        it.put("mess_add2", "");
        it.put("mess_add3", "");
        it.put("mess_clock", day);
        return it;
    }

    /** The messages as list rows with date rows, after a day already shown; marks those to the member read. */
    private static List<Map<String, Object>> rows(Store store, List<Map<String, Object>> msgs, String me, String lastDay) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : msgs) {
            String day = str(m.get("date")).substring(0, 10);
            if (!day.equals(lastDay)) out.add(row(store, null, me, day));
            lastDay = day;
            out.add(row(store, m, me, day));
            if (me.equals(m.get("to_sno"))) m.put("read", "Y");
        }
        return out;
    }

    private static Map<String, Object> list(Store store, Request req) {
        String me = req.param("user_sno");
        boolean friendsOnly = req.param("view_friend").equals("Y");
        synchronized (store) {
            Map<String, Object> m = store.member(me);
            Map<String, Object> out = reply(m == null ? 4 : 1, m == null ? "Your membership has ended. The app will close." : "");
            List<Map<String, Object>> data = new ArrayList<>();
            int total = 0;
            List<Map<String, Object>> rooms = m == null ? new ArrayList<>() : rooms(store, me);
            rooms.sort(Comparator.comparing((Map<String, Object> r) -> str(r.get("last_date"))).reversed());
            for (Map<String, Object> r : rooms) {
                String o = other(r, me);
                boolean friend = has(store, "friend", "friend_sno", me, o);
                if (friendsOnly && !friend) continue;
                Map<String, Object> u = store.member(o);
                Map<String, Object> it = new LinkedHashMap<>();
                it.put("bang_sno", str(r.get("sno")));
                it.put("noread", unread(store, r, me));
                it.put("bang_udate", r.get("last_date"));
                it.put("user_sno", o);
                for (String f : new String[] {"user_name", "user_sex", "user_age", "user_thum", "user_auth"}) {
                    it.put(f, u == null ? "" : str(u.get(f)));
                }
                double km = u == null || !Shared.hasFix(m) || !Shared.hasFix(u) ? Double.NaN : Shared.km(m, u);
                it.put("user_distance", Double.isNaN(km) ? "" : String.format(Locale.US, "%.1f", km));
                it.put("bang_memo", r.get("last_mess"));
                it.put("is_friend", friend ? "<font color='#E91E63'>&#9829; Friend</font>" : "");
                total += (Integer) it.get("noread");
                data.add(it);
            }
            out.put("bcount", String.valueOf(total));
            Shared.update(store, out);
            out.put("data_list", People.page(data, req.intParam("page"), PAGE_SIZE, out));
            return out;
        }
    }

    private static Map<String, Object> readAll(Store store, Request req) {
        String me = req.param("user_sno");
        synchronized (store) {
            if (store.member(me) == null) return reply(0, "You are not a member.");
            for (Map<String, Object> m : store.findAll("message", "to_sno", me)) m.put("read", "Y");
            return reply(1, "");
        }
    }

    // one room (bang_sno) or all the member's rooms
    private static Map<String, Object> delete(Store store, Request req, boolean one) {
        String me = req.param("user_sno");
        synchronized (store) {
            List<Map<String, Object>> rooms = one ? new ArrayList<>() : rooms(store, me);
            if (one && room(store, req.param("bang_sno"), me) != null) rooms.add(room(store, req.param("bang_sno"), me));
            if (one && rooms.isEmpty()) return reply(0, "There is no such chat room.");
            for (Map<String, Object> r : rooms) {
                List<Map<String, Object>> msgs = store.findAll("message", "bang_sno", r.get("sno"));
                r.put("clear_" + me, msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).get("sno"));
            }
            return reply(1, "");
        }
    }

    private static Map<String, Object> notread(Store store, Request req) {
        String me = req.param("user_sno");
        int n = 0;
        synchronized (store) {
            for (Map<String, Object> r : rooms(store, me)) n += unread(store, r, me);
        }
        Map<String, Object> out = reply(1, "");
        out.put("count_notread", n);
        return out;
    }

    private static Map<String, Object> notice(Store store, Request req) {
        Map<String, Object> n = null;
        synchronized (store) {
            for (Map<String, Object> r : store.findAll("notice", "area", "bang")) {
                if (str(r.get("sex")).isEmpty() || str(r.get("sex")).equals(req.param("user_sex"))) n = r;
            }
        }
        Map<String, Object> out = reply(1, n == null ? "" : str(n.get("message")));
        out.put("backColor", n == null ? "" : str(n.get("back_color")));
        out.put("linkUrl", n == null ? "" : str(n.get("link_url")));
        out.put("viewOk", n != null);
        out.put("title", n == null ? "" : str(n.get("title")));
        return out;
    }

    private static Map<String, Object> history(Store store, Request req) {
        String me = req.param("user_sno");
        String o = req.param("user_sno2");
        synchronized (store) {
            Map<String, Object> m = store.member(me);
            Map<String, Object> r = room(store, req.param("bang_sno"), me);
            Map<String, Object> out = reply(m == null || r == null ? 0 : 1, "");
            out.put("pageEnd", 1);
            out.put("data_list", m == null || r == null ? new ArrayList<>() : rows(store, visible(store, r, me), me, ""));
            out.put("flag_friend", has(store, "friend", "friend_sno", me, o));
            out.put("flag_block", has(store, "block", "block_sno", me, o));
            out.put("user_point", m == null ? 0 : Shared.points(m));
            out.put("chatAlarm", m == null ? "" : alarm(Shared.points(m)));
            return out;
        }
    }

    // the messages to the member that came since the room was shown
    private static Map<String, Object> poll(Store store, Request req) {
        String me = req.param("user_sno");
        synchronized (store) {
            Map<String, Object> m = store.member(me);
            Map<String, Object> r = room(store, req.param("bang_sno"), me);
            Map<String, Object> out = m == null || r == null ? reply(0, "There is no such chat room.")
                    : closed(store, r, me) ? reply(99, "The other member left this chat room.") : reply(1, "");
            List<Map<String, Object>> fresh = new ArrayList<>();
            if (r != null) {
                for (Map<String, Object> msg : visible(store, r, me)) {
                    if (me.equals(msg.get("to_sno")) && "N".equals(msg.get("read"))) fresh.add(msg);
                }
            }
            out.put("user_point", m == null ? 0 : Shared.points(m));
            out.put("data_list", rows(store, fresh, me, req.param("last_wdate")));
            return out;
        }
    }

    private static Map<String, Object> send(ChatServer s, Request req) {
        Store store = s.store();
        String me = req.param("from_user_sno");
        String to = req.param("to_user_sno");
        String text = req.param("to_message").trim();
        String gift = req.param("gift_code");
        synchronized (store) {
            Map<String, Object> m = store.member(me);
            Map<String, Object> out;
            List<Map<String, Object>> data = new ArrayList<>();
            Integer price = gift.isEmpty() ? Integer.valueOf(MESSAGE_PRICE) : GIFT_PRICES.get(gift);
            String photo = gift.isEmpty() ? req.file("bf_file[]") : "";
            if (m == null || store.member(to) == null) {
                out = reply(0, "This member is no longer here.");
            } else if (Shared.blocked(store, me, to)) {
                out = reply(0, "Messages between you and this member are blocked.");
            } else if (price == null || (text.isEmpty() && photo.isEmpty())) {
                out = reply(0, "There is nothing to send.");
            } else if (!Shared.changePoints(store, me, -price, gift.isEmpty() ? "chat message" : "gift " + gift)) {
                out = reply(2, "This costs <b>" + price + " P</b> and you have " + Shared.points(m) + " P. Buy points?");
            } else {
                Map<String, Object> r = Shared.room(store, me, to);
                List<Map<String, Object>> before = visible(store, r, me);
                String lastDay = before.isEmpty() ? "" : str(before.get(before.size() - 1).get("date")).substring(0, 10);
                List<Map<String, Object>> sent = new ArrayList<>();
                if (!photo.isEmpty()) {
                    // the app shows a chat photo from files/chat/<sender>/thum_<name> and opens files/chat/<sender>/<name>
                    String name = photo.substring(photo.lastIndexOf('/') + 1);
                    byte[] bytes = store.fileBytes(name);
                    store.putFile("chat/" + me + "/" + name, bytes);
                    store.putFile("chat/" + me + "/thum_" + name, bytes);
                    sent.add(Shared.message(store, r, me, name, photo, ""));
                }
                if (!text.isEmpty()) sent.add(Shared.message(store, r, me, text, "", gift));
                if (!gift.isEmpty()) sent.get(0).put("gift_image", req.param("gift_image"));
                data = rows(store, sent, me, lastDay);
                out = reply(1, "");
            }
            out.put("user_point", m == null ? 0 : Shared.points(m));
            out.put("chatAlarm", m == null ? "" : alarm(Shared.points(m)));
            out.put("data_list", data);
            return out;
        }
    }

    // adds (flag Y) or removes a row of "friend" or "block": user_sno marks the other member
    private static Map<String, Object> mark(Store store, Request req, String table, String col, String otherParam, String flag) {
        String me = req.param("user_sno");
        String o = req.param(otherParam);
        synchronized (store) {
            if (store.member(me) == null || store.member(o) == null) return reply(0, "This member is no longer here.");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> r : store.findAll(table, "user_sno", me)) {
                if (o.equals(r.get(col))) rows.add(r);
            }
            store.table(table).removeAll(rows);
            if (req.param(flag).equals("Y")) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("user_sno", me);
                row.put(col, o);
                store.insert(table, row);
            }
            return reply(1, "");
        }
    }

    private static Map<String, Object> report(Store store, Request req) {
        String content = req.param("content").trim();
        synchronized (store) {
            if (store.member(req.param("user_sno")) == null || store.member(req.param("user_sno2")) == null) {
                return reply(0, "This member is no longer here.");
            }
            if (content.length() < 2) return reply(0, "Please write the reason (at least 2 characters).");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("user_sno", req.param("user_sno"));
            row.put("user_sno2", req.param("user_sno2"));
            row.put("content", content);
            row.put("date", Shared.now());
            store.insert("police", row);
            return reply(1, "Thank you. We will look into your report.");
        }
    }

    private static Map<String, Object> group(Store store, Request req) {
        String me = req.param("from_user_sno");
        String text = req.param("to_message").trim();
        synchronized (store) {
            final Map<String, Object> m = store.member(me);
            if (m == null) return reply(0, "You are not a member.");
            List<Map<String, Object>> to = new ArrayList<>();
            for (Map<String, Object> u : store.findAll("member", "user_sex", req.param("to_sex"))) {
                if (!me.equals(u.get("user_sno")) && !Shared.blocked(store, me, str(u.get("user_sno")))) to.add(u);
            }
            if (req.param("to_area").equals("A")) {
                to.sort(Comparator.comparingDouble(u -> Shared.hasFix(m) && Shared.hasFix(u) ? Shared.km(m, u) : Double.MAX_VALUE));
            } else {
                to.sort(Comparator.comparing((Map<String, Object> u) -> str(u.get("user_udate")))
                        .thenComparing(u -> (Integer) u.get("sno")).reversed());
            }
            to = to.subList(0, Math.min(GROUP_SIZE, to.size()));
            Map<String, Object> out;
            if (to.isEmpty()) {
                out = reply(0, "There is no member to send to right now.");
            } else if (!Shared.changePoints(store, me, -GROUP_PRICE * to.size(), "group message")) {
                out = reply(2, "A message to " + to.size() + " members costs " + GROUP_PRICE * to.size() + " P and you have "
                        + Shared.points(m) + " P. Buy points?");
            } else {
                for (Map<String, Object> u : to) {
                    Shared.message(store, Shared.room(store, me, str(u.get("user_sno"))), me, text, "", "");
                }
                out = reply(1, "Sent to " + to.size() + " members.");
            }
            out.put("user_point", Shared.points(m));
            return out;
        }
    }
}
