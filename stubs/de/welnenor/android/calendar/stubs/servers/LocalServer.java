/*
 * Base of the server replacements (theme server, Google Tasks, Microsoft Graph To Do, YCW): an HTTP server
 * on 127.0.0.1 at an ephemeral port (com.sun.net.httpserver), started and stopped by a test or the
 * start, that maps the public hosts it stands for to itself through LocalRedirect. Not a library class.
 */
package de.welnenor.android.calendar.stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.welnenor.android.calendar.stubs.net.LocalRedirect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public abstract class LocalServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private HttpServer server;
    private ExecutorService executor;
    private final String[] hosts;

    protected LocalServer(String... hosts) {
        this.hosts = hosts;
    }

    /** Starts on 127.0.0.1 at a free port, installs the redirect and maps this server's hosts to it. */
    public synchronized LocalServer start() throws IOException {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                try {
                    send(exchange, 500, "text/plain", String.valueOf(e));
                } catch (IOException ignored) {
                    // the client is gone
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        LocalRedirect.install();
        for (String host : hosts) {
            LocalRedirect.map(host, getPort());
        }
        return this;
    }

    /** Stops the server; its hosts stay guarded, so requests to them fail from now on. */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        for (String host : hosts) {
            if (LocalRedirect.portFor(host) == getPort()) {
                LocalRedirect.unmap(host);
            }
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** http://127.0.0.1:<port>, for calling the server directly. */
    public String getLocalUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    protected abstract void handle(HttpExchange exchange) throws Exception;

    /** The request method, with X-HTTP-Method-Override honoured on POST. */
    protected static String method(HttpExchange exchange) {
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        return "POST".equals(exchange.getRequestMethod()) && override != null ? override.toUpperCase() : exchange.getRequestMethod();
    }

    /** The request body as UTF-8 text (gzip content encoding undone). */
    protected static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A decoded URL path; a "+" in it stays a plus. */
    protected static String decodePath(String rawPath) {
        return URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** A random URL-safe id of the given number of random bytes. */
    protected static String randomId(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /** Decodes a query string or form body ("a=1&b=x+y"); the last value of a name wins. */
    protected static Map<String, String> params(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    protected static Map<String, String> query(HttpExchange exchange) {
        return params(exchange.getRequestURI().getRawQuery());
    }

    /** The bearer token of the Authorization header, or null. */
    protected static String bearer(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return authorization.substring(7).trim();
    }

    /** Scheme and host the client used (X-Forwarded-* from LocalConnection), else this server's local URL. */
    protected String publicBase(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("X-Forwarded-Host");
        String proto = exchange.getRequestHeaders().getFirst("X-Forwarded-Proto");
        return host == null ? getLocalUrl() : (proto == null ? "http" : proto) + "://" + host;
    }

    protected static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    protected static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", String.valueOf(json));
    }
}
