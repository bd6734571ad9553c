// Part of the chat server stand-in: loads the served boards, events, notices and ads from data.txt beside it.
// Each line is "table<TAB>column=value<TAB>column=value..."; blank lines and lines starting with # are skipped.
// Rows of "picture" (name, color) are no table: each becomes a file under /files/, one solid square of its colour.
package chatserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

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
                if (cells[0].equals("picture")) {
                    store.putFile((String) row.get("name"), png((String) row.get("color"), 200, 200));
                } else {
                    store.insert(cells[0], row);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A PNG picture filled with one colour ("#RRGGBB"). */
    static byte[] png(String color, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
