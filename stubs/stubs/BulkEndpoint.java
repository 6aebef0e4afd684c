/*
 * Small working replacement, on 127.0.0.1, of the outside server's bulk endpoint that the library
 * uploads to. It takes each POST to .../bulk/android, gunzips the body when its Content-Encoding
 * is gzip, keeps the batch's text for its caller and answers 200. Point the library at it with the
 * system property kinetic.api.url set to baseUrl().
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class BulkEndpoint {

    private static final String BASE_PATH = "/v2/kinetic/";

    private final HttpServer server;
    private final LinkedBlockingQueue<String> batches = new LinkedBlockingQueue<>();

    public BulkEndpoint() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(BASE_PATH + "bulk/android", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            batches.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    /**
     * Next batch received, or null when none comes within the given seconds
     */
    public String takeBatch(long seconds) throws InterruptedException {
        return batches.poll(seconds, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
