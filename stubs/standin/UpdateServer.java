// Stand-in for the maker's update server (http://service.example:8080/app/update), which cannot be
// had: it serves the version its caller gives it, and the APK at /app/app.apk. A hosts file given
// to the JVM points service.example at it (README).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class UpdateServer {
    private final HttpServer server;

    public UpdateServer(int port, int verCode, String verName, String[] changeLogCn, String[] changeLogEn,
                        final byte[] apk) throws IOException {
        JsonObject version = new JsonObject();
        version.addProperty("verCode", String.valueOf(verCode));
        version.addProperty("verName", verName);
        version.addProperty("url", "http://service.example:" + port + "/app/app.apk");
        version.addProperty("detail-cn", array(changeLogCn).toString());
        version.addProperty("detail-en", array(changeLogEn).toString());
        final byte[] versionBody = version.toString().getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/update", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, versionBody);
            }
        });
        server.createContext("/app/app.apk", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, apk);
            }
        });
        server.start();
    }

    private static JsonArray array(String[] lines) {
        JsonArray array = new JsonArray();
        for (String line : lines) {
            array.add(line);
        }
        return array;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public void stop() {
        server.stop(0);
    }
}
