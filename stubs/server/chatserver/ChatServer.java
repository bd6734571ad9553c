// Stands in for the chat server the app talks to: plain Java on the JDK's HTTP server, data in memory.
// Rules it invents (each area keeps its numbers at its own top):
// - a new device (new android_id at splash.php) becomes a member with 100 points, not yet signed up (user_auth "N");
// - the latest app versionCode is 1, so no update is offered; an event is shown while its "open" column is "Y".
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChatServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store = new Store();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    private ChatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chatserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        Data.load(store);
        // each area registers its endpoints here, one line each
        Splash.register(this);
        People.register(this);
        Talks.register(this);
        Profiles.register(this);
        Boards.register(this);
        Pushes.register(this);
        Rooms.register(this);
        Points.register(this);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static ChatServer start(int port) {
        try {
            ChatServer s = new ChatServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public Store store() {
        return store;
    }

    /** Registers the endpoint for a path such as "/chat/splash.php" (matched on the path alone). */
    public void handle(String path, Handler h) {
        handlers.put(path, h);
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type;
        byte[] body;
        try {
            String path = ex.getRequestURI().getPath();
            Handler h = handlers.get(path);
            if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                body = store.fileBytes(name);
                type = URLConnection.guessContentTypeFromName(name);
                if (type == null) type = "application/octet-stream";
                if (body == null) {
                    status = 404;
                    type = "text/plain; charset=utf-8";
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                }
            } else if (h == null) {
                status = 404;
                type = "text/plain; charset=utf-8";
                body = ("no endpoint " + path).getBytes(StandardCharsets.UTF_8);
            } else {
                Object out = h.answer(new Request(this, ex));
                if (out instanceof Map || out instanceof List) {
                    type = "application/json; charset=utf-8";
                    body = Json.write(out).getBytes(StandardCharsets.UTF_8);
                } else {
                    type = "text/html; charset=utf-8";
                    body = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain; charset=utf-8";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Runs alone on args[0] (or 8080) until killed. */
    public static void main(String[] args) {
        ChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("chat server at " + s.url());
    }
}
