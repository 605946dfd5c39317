/*
 * Test HTTP server on a free loopback port that answers each request by its "METHOD /path" key
 * from a reply table and records the route, Authorization, Content-Type and body of each request.
 * The constructor also points the launcher.backend.url system property at this server, so the
 * client code under test calls it. Routes without a reply get a 404 with a JSON error. Concurrent
 * collections let the test thread read while the server thread writes.
 */
package calderia.loli;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback backend for tests: answers "METHOD /path" with the reply set for it, records every
 * request, and points the launcher's backend URL setting at itself.
 */
public final class TestBackend implements AutoCloseable {
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The query string is not part of the key, so GET /skins?x=1 matches the reply set for
            // GET /skins.
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            requests.add(new Request(route, exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes()));
            Reply reply = replies.getOrDefault(route, new Reply(404, "{\"error\":\"no route\"}".getBytes(StandardCharsets.UTF_8)));
            // A length of -1 tells HttpServer there is no body, as for the 204 delete reply; 0
            // would mean chunked.
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(reply.body());
            }
        });
        server.start();
        // A global setting that stays after close until another TestBackend or test overwrites it.
        System.setProperty("launcher.backend.url", url());
    }

    public String url() {
        // The URL names localhost while the server binds the loopback address.
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void reply(String route, int status, String json) {
        reply(route, status, json.getBytes(StandardCharsets.UTF_8));
    }

    public void reply(String route, int status, byte[] body) {
        replies.put(route, new Reply(status, body));
    }

    public Request last(String route) {
        // The reduce keeps the latest match; orElseThrow throws NoSuchElementException if the
        // route was never called.
        return requests.stream().filter(request -> request.route().equals(route)).reduce((first, second) -> second).orElseThrow();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public record Request(String route, String authorization, String contentType, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private record Reply(int status, byte[] body) {
    }
}
