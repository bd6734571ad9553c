// Part of the chat server stand-in: loads the served boards, events, notices and ads from data.txt beside it.
// Each line is "table<TAB>column=value<TAB>column=value..."; blank lines and lines starting with # are skipped.
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Data {
    private Data() {
    }

    static void load(Store store) {
        InputStream in = Data.class.getResourceAsStream("data.txt");
        if (in == null) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] cells = line.split("\t");
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i < cells.length; i++) {
                    int eq = cells[i].indexOf('=');
                    row.put(cells[i].substring(0, eq), cells[i].substring(eq + 1));
                }
                store.insert(cells[0], row);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
