// Part of the chat server stand-in: one endpoint. A Map or List answer goes out as JSON, a String as an HTML page.
package chatserver;

public interface Handler {
    Object answer(Request req) throws Exception;
}
