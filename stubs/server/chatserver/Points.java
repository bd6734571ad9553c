// Part of the chat server stand-in: points, buying points and cash-out (bank abroad and phone credit).
// Rules: the products below; an order id is credited once only; a cash-out is charged at request time and
// stays unpaid (cash_adate "") until someone pays it; one point is one fils, 100 fils make 1 AED.
package chatserver;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Points {
    // products on sale: product_id, points, price
    static final Object[][] PRODUCTS = {
            {"point_1000", 1000, "$0.99"},
            {"point_5500", 5500, "$4.99"},
            {"point_12000", 12000, "$9.99"},
    };
    // cash-out abroad: this share of the points is kept as the fee
    static final int FEE_PERCENT = 15;
    static final int FILS_PER_AED = 100;
    // phone credit: points one AED of credit costs
    static final int POINTS_PER_AED = 125;
    // rows per page of the histories
    static final int PAGE_SIZE = 20;

    static final String GLOBAL = "global";
    static final String MOBILE = "mobile";

    private Points() {
    }

    static void register(ChatServer s) {
        Store st = s.store();
        s.handle("/chat/point_list.php", req -> pointList(st, req));
        s.handle("/chat/point_product.php", req -> products());
        s.handle("/chat/point_bill.php", req -> bill(st, req));
        s.handle("/chat/cash_intro.php", req -> intro(st, req, GLOBAL));
        s.handle("/chat/mobile_intro.php", req -> intro(st, req, MOBILE));
        s.handle("/chat/cash_global_info.php", req -> info(st, req));
        s.handle("/chat/mobile_info.php", req -> info(st, req));
        s.handle("/chat/cash_form_global.php", req -> cashGlobal(st, req));
        s.handle("/chat/cash_global_delete.php", req -> deleteBank(st, req));
        s.handle("/chat/mobile_form.php", req -> mobile(st, req));
    }

    private static Map<String, Object> reply(int success, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", success);
        out.put("message", message);
        return out;
    }

    private static String str(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    private static String num(int n) {
        return NumberFormat.getNumberInstance(Locale.US).format(n);
    }

    // "10,000 point" or "5 AED" as a number; 0 when it is no such label
    private static int amount(String label, String unit) {
        try {
            return Integer.parseInt(label.replace(",", "").replace(unit, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // one page (1-based) of the rows, newest first; sets pageEnd 1 on the last page
    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, int page, Map<String, Object> out) {
        List<Map<String, Object>> newest = new ArrayList<>(rows);
        Collections.reverse(newest);
        int from = Math.max(page - 1, 0) * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, newest.size());
        out.put("pageEnd", to >= newest.size() ? 1 : 0);
        return from < to ? newest.subList(from, to) : new ArrayList<>();
    }

    private static Map<String, Object> pointList(Store store, Request req) {
        Map<String, Object> m = store.member(req.param("user_sno"));
        if (m == null) return reply(0, "Please sign up first.");
        Map<String, Object> out = reply(1, "");
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> r : page(store.findAll("point", "user_sno", m.get("user_sno")), req.intParam("page"), out)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("po_memo", str(r.get("memo")));
                row.put("po_point", Integer.parseInt(str(r.get("point"))));
                row.put("po_wdate", str(r.get("date")));
                for (String f : new String[] {"user_sno", "user_name", "user_sex", "user_age", "user_thum"}) {
                    row.put(f, str(m.get(f)));
                }
                list.add(row);
            }
            out.put("data_list", list);
            out.put("point_all", Shared.points(m));
        }
        return out;
    }

    private static Map<String, Object> products() {
        Map<String, Object> out = reply(1, "");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object[] p : PRODUCTS) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("product_id", p[0]);
            row.put("point", p[1]);
            row.put("price", p[2]);
            list.add(row);
        }
        out.put("product", list);
        return out;
    }

    private static Map<String, Object> bill(Store store, Request req) {
        String userSno = req.param("user_sno");
        String orderId = req.param("order_id");
        Object[] product = null;
        for (Object[] p : PRODUCTS) {
            if (p[0].equals(req.param("product_id"))) product = p;
        }
        synchronized (store) {
            Map<String, Object> m = store.member(userSno);
            if (m == null) return reply(0, "Please sign up first.");
            Map<String, Object> out;
            if (product == null || orderId.isEmpty() || req.param("token").isEmpty()) {
                out = reply(0, "This purchase could not be checked.");
            } else if (store.find("bill", "order_id", orderId) != null) {
                out = reply(0, "This purchase was already credited.");
            } else {
                int point = (Integer) product[1];
                Shared.changePoints(store, userSno, point, "Bought " + num(point) + " points");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("user_sno", userSno);
                row.put("product_id", product[0]);
                row.put("order_id", orderId);
                row.put("token", req.param("token"));
                row.put("date", Shared.now());
                store.insert("bill", row);
                out = reply(1, num(point) + " points were added.");
            }
            out.put("user_point", Shared.points(m));
            return out;
        }
    }

    private static String introText(String kind) {
        if (GLOBAL.equals(kind)) {
            return "Exchange your points for money paid into your bank account.<br>One point is one fils; "
                    + FEE_PERCENT + "% of the points is kept as a fee and " + FILS_PER_AED + " fils make 1 AED.";
        }
        return "Exchange your points for phone credit.<br>1 AED of credit costs " + POINTS_PER_AED + " points.";
    }

    private static Map<String, Object> intro(Store store, Request req, String kind) {
        Map<String, Object> m = store.member(req.param("user_sno"));
        if (m == null) return reply(0, "Please sign up first.");
        Map<String, Object> out = reply(1, "");
        out.put("cash_info", introText(kind));
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (store) {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> r : store.findAll("cash", "user_sno", m.get("user_sno"))) {
                if (kind.equals(r.get("kind"))) mine.add(r);
            }
            for (Map<String, Object> r : page(mine, req.intParam("page"), out)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("cash_point", r.get("aed"));
                row.put("cash_out", r.get("cash_out"));
                row.put("cash_wdate", r.get("cash_wdate"));
                row.put("cash_adate", r.get("cash_adate"));
                row.put("user_name", str(m.get("user_name")));
                list.add(row);
            }
            out.put("data_list", list);
            out.put("point_all", Shared.points(m));
        }
        return out;
    }

    // point_all: the balance; point_all2: with the points of unpaid requests; id_bank: the saved bank, "" when none
    private static Map<String, Object> info(Store store, Request req) {
        synchronized (store) {
            Map<String, Object> m = store.member(req.param("user_sno"));
            if (m == null) return reply(0, "Please sign up first.");
            int held = 0;
            for (Map<String, Object> r : store.findAll("cash", "user_sno", m.get("user_sno"))) {
                if (str(r.get("cash_adate")).isEmpty()) held += (Integer) r.get("point");
            }
            Map<String, Object> out = reply(1, "");
            String bank = str(m.get("cash_bank"));
            out.put("id_bank", bank.isEmpty() ? "" : bank + "<br>" + m.get("cash_account") + "<br>"
                    + m.get("cash_number") + "<br>" + m.get("cash_iban") + "<br>" + m.get("cash_phone"));
            out.put("point_all", Shared.points(m));
            out.put("point_all2", Shared.points(m) + held);
            return out;
        }
    }

    private static Map<String, Object> request(Store store, Map<String, Object> m, String kind, int point, int aed, String text) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("user_sno", m.get("user_sno"));
        row.put("kind", kind);
        row.put("point", point);
        row.put("aed", aed);
        row.put("cash_out", text);
        row.put("cash_wdate", Shared.now());
        row.put("cash_adate", "");
        return store.insert("cash", row);
    }

    private static Map<String, Object> cashGlobal(Store store, Request req) {
        String userSno = req.param("user_sno");
        int point = amount(req.param("cash_point"), "point");
        synchronized (store) {
            Map<String, Object> m = store.member(userSno);
            if (m == null) return reply(0, "Please sign up first.");
            if (point <= 0) return reply(0, "Please choose how many points to exchange.");
            // without a saved bank the request brings one, and it is saved
            boolean saved = !str(m.get("cash_bank")).isEmpty();
            String[] fields = {"cash_bank", "cash_account", "cash_number", "cash_iban", "id_phone"};
            for (String f : fields) {
                if (!saved && req.param(f).trim().isEmpty()) return reply(0, "Please fill in all bank details.");
            }
            if (!Shared.changePoints(store, userSno, -point, "Cash-out " + num(point) + " points")) {
                return reply(0, "You don't have enough points.");
            }
            for (String f : fields) {
                if (!saved) m.put(f.equals("id_phone") ? "cash_phone" : f, req.param(f).trim());
            }
            int fils = point - point * FEE_PERCENT / 100;
            int aed = fils / FILS_PER_AED;
            Map<String, Object> row = request(store, m, GLOBAL, point, aed,
                    num(point) + " points: " + num(fils) + " fils to " + m.get("cash_bank"));
            for (String f : new String[] {"cash_bank", "cash_account", "cash_number", "cash_iban", "cash_phone"}) {
                row.put(f, m.get(f));
            }
            row.put("file", req.file("bf_file[]"));
            return reply(1, num(aed) + " AED will be paid to " + m.get("cash_bank") + ".");
        }
    }

    private static Map<String, Object> deleteBank(Store store, Request req) {
        synchronized (store) {
            Map<String, Object> m = store.member(req.param("user_sno"));
            if (m == null) return reply(0, "Please sign up first.");
            if (str(m.get("cash_bank")).isEmpty()) return reply(0, "No bank details are saved.");
            for (String f : new String[] {"cash_bank", "cash_account", "cash_number", "cash_iban", "cash_phone"}) {
                m.remove(f);
            }
            return reply(1, "Your bank details were deleted.");
        }
    }

    // cash_bank: the operator; cash_money: the amount label ("5 AED"); the points are worked out here
    private static Map<String, Object> mobile(Store store, Request req) {
        String userSno = req.param("user_sno");
        String operator = req.param("cash_bank").trim();
        String phone = req.param("id_phone").trim();
        int aed = amount(req.param("cash_money"), "AED");
        int point = aed * POINTS_PER_AED;
        synchronized (store) {
            Map<String, Object> m = store.member(userSno);
            if (m == null) return reply(0, "Please sign up first.");
            if (operator.isEmpty() || aed <= 0 || phone.isEmpty()) return reply(0, "Please choose an operator and an amount and enter your phone number.");
            if (!Shared.changePoints(store, userSno, -point, "Phone credit " + aed + " AED")) {
                return reply(0, "You don't have enough points for this amount.");
            }
            Map<String, Object> row = request(store, m, MOBILE, point, aed, aed + " AED " + operator + " credit to " + phone);
            row.put("operator", operator);
            row.put("phone", phone);
            return reply(1, aed + " AED of " + operator + " credit will be sent to " + phone + ".");
        }
    }
}
