// Stand-in: the ad server's promoted-apps feed, not rebuilt. Serves products.json and icon.png
// from this folder on 127.0.0.1 for tests.
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FeedServer {
    /** Starts the server on a free port; returns its address, e.g. "http://127.0.0.1:40000/". */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/products", serve("products.json", "application/json"));
        server.createContext("/image/", serve("icon.png", "image/png"));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static HttpHandler serve(final String file, final String type) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = Files.readAllBytes(Paths.get("stubs", "feed", file));
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        };
    }
}
