// Stand-in for the maker's device-check server (https://service.example/api/check), which cannot be
// had: it always refuses, answering result 0 with every asked cloudid listed as illegal. A hosts
// file and a trust store given to the JVM point service.example at it (README).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CheckServer {
    private final HttpsServer server;

    /** Serves on 127.0.0.1:port with the key and certificate in the PKCS12 key store. */
    public CheckServer(int port, InputStream keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(keyStore, password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/check", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                JsonObject asked = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), "UTF-8"),
                        JsonObject.class);
                JsonObject answer = new JsonObject();
                answer.addProperty("result", 0);
                answer.addProperty("msg", "refused");
                answer.add("illegal", asked.get("cloudid"));
                byte[] body = answer.toString().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
