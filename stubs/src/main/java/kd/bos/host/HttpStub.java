// Stand-in host: a small HTTP server on 127.0.0.1 for the stand-ins of other servers; routes by path.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpStub {

    /** Answers one request: the body as text, the request headers, the query; gives the answer's body. */
    public interface Route {
        String answer(String body, Map<String, String> headers, String query) throws Exception;
    }

    /** Answers one request under a path prefix: the path, then as Route. */
    public interface PrefixRoute {
        String answer(String path, String body, Map<String, String> headers, String query) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, PrefixRoute> prefixRoutes = new ConcurrentHashMap<>();

    /** Starts on 127.0.0.1 at the port (0: any free port). */
    public HttpStub(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start a stand-in server on port " + port, e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "http-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public HttpStub route(String path, Route route) {
        routes.put(path, route);
        return this;
    }

    /** Routes every path that starts with the prefix (when no route has the exact path). */
    public HttpStub routePrefix(String prefix, PrefixRoute route) {
        prefixRoutes.put(prefix, route);
        return this;
    }

    private Route prefixRoute(String path) {
        for (Map.Entry<String, PrefixRoute> e : prefixRoutes.entrySet()) {
            if (path.startsWith(e.getKey())) {
                return (body, headers, query) -> e.getValue().answer(path, body, headers, query);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Route route = routes.get(path);
        if (route == null) {
            route = prefixRoute(path);
        }
        int status = 200;
        String answer;
        try {
            if (route == null) {
                status = 404;
                answer = "no route " + path;
            } else {
                Map<String, String> headers = new ConcurrentHashMap<>();
                exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = route.answer(body, headers, exchange.getRequestURI().getRawQuery());
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
