// Stand-in for the vendor's auth (licence) server behind AuthHelper: an HTTP server on loopback that refuses
// every request with code 6 (device not authorised).
package com.renletro.sim;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AuthServerStandIn implements AutoCloseable {
    public static final int REFUSED = 6;
    private final HttpServer server;
    private final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
    /** While set, each request is answered only once it counts down (a slow server). */
    public volatile java.util.concurrent.CountDownLatch hold;

    public AuthServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            requests.incrementAndGet();
            try {
                if (hold != null) hold.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = ("{\"code\":" + REFUSED + ",\"message\":\"device not authorised\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** URL to set as AuthHelper's server (system property renletro.auth.url). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/reader/auth";
    }

    /** How many auth requests were answered. */
    public int requests() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
