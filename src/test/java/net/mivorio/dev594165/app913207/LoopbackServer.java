package net.mivorio.dev594165.app913207;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The tests' own server on localhost:8000, the address the content arrays name. It serves the
 * files of stubs/content, pages a test puts in, and can hold a path's answer until released.
 */
final class LoopbackServer implements AutoCloseable {

    /**
     * A relative path, resolved against the working directory of the test run.
     */
    private static final Path CONTENT = Paths.get("stubs", "content");

    private final HttpServer server;
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private final Map<String, Integer> errors = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
    /**
     * One shared latch, tripped when any held path is first requested; it lets a test wait until
     * the client is blocked.
     */
    final CountDownLatch held = new CountDownLatch(1);

    LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", this::handle);
        // A cached pool, so a held request does not block other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    void page(final String path, final String body) {
        pages.put(path, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    void error(final String path, final int code) {
        errors.put(path, code);
    }

    /** Answers the path only after the returned latch is counted down. */
    CountDownLatch hold(final String path) {
        final CountDownLatch latch = new CountDownLatch(1);
        holds.put(path, latch);
        return latch;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        try {
            final CountDownLatch latch = holds.get(path);
            if (latch != null) {
                // Signals that the request arrived, then waits for release or 20 seconds,
                // whichever comes first, before answering.
                held.countDown();
                latch.await(20, TimeUnit.SECONDS);
            }
            final Integer code = errors.get(path);
            byte[] body = pages.get(path);
            // An error code wins over pages and files, and a page wins over a file; for example,
            // "/audio/bells.wav" with nothing put in reads stubs/content/audio/bells.wav.
            if (body == null && code == null) {
                final Path file = CONTENT.resolve(path.substring(1));
                body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            }
            if (code != null || body == null) {
                // A length of -1 sends headers with no body; an absent file gives 404.
                exchange.sendResponseHeaders(code != null ? code : 404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".wav") ? "audio/x-wav"
                        : path.endsWith(".xml") ? "application/rss+xml" : "text/html");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (InterruptedException | IOException e) {
            // The client went away.
        } finally {
            // The exchange is closed on every path, including after a failure.
            exchange.close();
        }
    }

    @Override
    public void close() {
        // Releases any held handlers so they can answer before the server stops.
        for (CountDownLatch latch : holds.values()) {
            latch.countDown();
        }
        server.stop(0);
    }
}
