// Part of the chat server stand-in: its in-memory data. Named tables of rows (each row gets an int "sno"
// from its table's counter) and the uploaded files served under /files/.
package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int fileCount;

    /** The live table, created on first use; hold the store's lock (synchronized (store)) to walk it while others write. */
    public synchronized List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds a copy of the row with the table's next "sno" (1, 2, ...) and returns the stored row. */
    public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
        int sno = counters.merge(table, 1, Integer::sum);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("sno", sno);
        r.putAll(row);
        r.put("sno", sno);
        table(table).add(r);
        return r;
    }

    /** The first row whose column, as a String, equals String.valueOf(value); null when none. */
    public synchronized Map<String, Object> find(String table, String column, Object value) {
        List<Map<String, Object>> rows = findAll(table, column, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized List<Map<String, Object>> findAll(String table, String column, Object value) {
        String want = String.valueOf(value);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            Object v = row.get(column);
            if (v != null && String.valueOf(v).equals(want)) out.add(row);
        }
        return out;
    }

    public Map<String, Object> member(String userSno) {
        return find("member", "user_sno", userSno);
    }

    public Map<String, Object> memberByDevice(String androidId) {
        return find("member", "user_uuid", androidId);
    }

    /** Keeps an uploaded file under a new unique name and returns that name. */
    public synchronized String saveFile(String fileName, byte[] bytes) {
        String clean = fileName == null ? "" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = (++fileCount) + "_" + (clean.isEmpty() ? "file" : clean);
        putFile(name, bytes);
        return name;
    }

    /** Keeps a file under the given name (a path below /files/ such as "gift/rose.png"). */
    public synchronized void putFile(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    /** The bytes of a saved file, null when there is none. */
    public synchronized byte[] fileBytes(String name) {
        return files.get(name);
    }
}
