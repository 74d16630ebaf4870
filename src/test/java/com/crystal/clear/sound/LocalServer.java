/*
 * Runs the JDK's com.sun.net.httpserver server on localhost for a test, which uses it in
 * try-with-resources so close stops it. The root context answers any path with the matching file
 * under stubs/files, or with a 404 HTML page. respond adds a context for one path whose fixed
 * answer wins there, optionally after a delay, and returns the server for chaining. Port 0 takes a
 * free port, which url reads back.
 */
package com.crystal.clear.sound;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * A local HTTP server a test starts: it serves the stand-in server's files from stubs/files, and
 * fixed answers where a test sets them.
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;

    LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // A cached pool lets a delayed answer wait while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Path file = Paths.get("stubs/files", exchange.getRequestURI().getPath());
            if (Files.isRegularFile(file)) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes("UTF-8"));
            }
        });
        server.start();
    }

    /**
     * Answers path with the given status, type and body, after a delay in milliseconds.
     */
    LocalServer respond(String path, int code, String contentType, String body, long delay) {
        // HttpServer picks the context with the longest matching path prefix, so this one
        // overrides the root handler for path.
        server.createContext(path, exchange -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and answers anyway.
                Thread.currentThread().interrupt();
            }
            send(exchange, code, contentType, body.getBytes("UTF-8"));
        });
        return this;
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } catch (IOException e) {
            // the client went away
        }
    }

    @Override
    public void close() {
        // Stops at once, with no grace period for exchanges in flight.
        server.stop(0);
    }
}
