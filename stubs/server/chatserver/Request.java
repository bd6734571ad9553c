// Part of the chat server stand-in: one request's path and parameters (query string, form body or multipart text parts)
// and its multipart file parts.
package chatserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Request {
    private final ChatServer server;
    private final String path;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, List<String>> fileNames = new HashMap<>();
    private final Map<String, List<byte[]>> fileBytes = new HashMap<>();
    private final Map<String, String> saved = new HashMap<>();

    Request(ChatServer server, HttpExchange ex) throws IOException {
        this.server = server;
        this.path = ex.getRequestURI().getPath();
        parseForm(ex.getRequestURI().getRawQuery());
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, boundary(type));
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** The parameter's value, "" when absent. */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The parameter as a number, 0 when absent or not a number. */
    public int intParam(String name) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Saves the named file parts in the store and returns their public URLs (comma-separated), "" when there is none. */
    public synchronized String file(String name) {
        String url = saved.get(name);
        if (url == null) {
            List<String> urls = new ArrayList<>();
            List<byte[]> parts = fileBytes.getOrDefault(name, List.of());
            for (int i = 0; i < parts.size(); i++) {
                if (parts.get(i).length == 0) continue;
                urls.add(server.url() + "/files/" + server.store().saveFile(fileNames.get(name).get(i), parts.get(i)));
            }
            url = String.join(",", urls);
            saved.put(name, url);
        }
        return url;
    }

    public String path() {
        return path;
    }

    public Map<String, String> params() {
        return Collections.unmodifiableMap(params);
    }

    private void parseForm(String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String type) {
        for (String p : type.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        return "";
    }

    // Parts are separated by CRLF--boundary; each has headers, a blank line, then its bytes.
    private void parseMultipart(byte[] body, String boundary) {
        if (boundary.isEmpty()) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd >= 0 && headEnd < end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(end, headEnd + 4));
                String name = headerParam(head, "name");
                String fileName = headerParam(head, "filename");
                if (name != null) {
                    if (fileName != null) {
                        fileNames.computeIfAbsent(name, k -> new ArrayList<>()).add(fileName);
                        fileBytes.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
                    } else {
                        params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    // Reads name="..." (or filename="...") from a part's Content-Disposition header.
    private static String headerParam(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) {
                    String v = p.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
