/*
 * Runs the JDK HttpServer on the loopback address and answers any method on any path from the
 * bodies map: 200 with the stored body and content type, or 404 with no body. Every request is
 * counted in hits by path. The maps are concurrent because the handler runs on the server's
 * threads while tests may still call serve after start.
 */
package com.mivorio.dev672015.app766604;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves fixed answers on 127.0.0.1 for the remote locations that tests and the start use. */
public class LocalServer implements AutoCloseable {
    /** The port that the track lists' remote locations name. */
    public static final int PORT = 8766;

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /** How many requests each path has had. */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();

    /** Listens on the given port (0 for any free one). */
    public LocalServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests that get a 404 are counted too.
            hits.merge(path, 1, Integer::sum);
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Runs on both branches, ending every exchange.
            exchange.close();
        });
        server.start();
    }

    public LocalServer serve(String path, String contentType, byte[] body) {
        bodies.put(path, body);
        types.put(path, contentType);
        return this;
    }

    public LocalServer serve(String path, String contentType, String body) {
        // The text is encoded as UTF-8.
        return serve(path, contentType, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String url(String path) {
        // Uses the port actually bound, so it is correct when the server was made with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
