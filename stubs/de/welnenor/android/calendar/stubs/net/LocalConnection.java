/*
 * Stand-in for the platform's HttpURLConnection on the redirected hosts (see LocalRedirect): it sends the
 * request to http://127.0.0.1:<port> of the matching server replacement, through java.net.http.HttpClient,
 * and answers like HttpURLConnection (status, headers, input/error stream, FileNotFoundException for
 * 404/410). Like Android's connection it accepts PATCH, which the JDK's own one refuses. The original
 * host and scheme go along as X-Forwarded-Host / X-Forwarded-Proto, so servers can write links in
 * terms of the public URL. The body is sent when the response is first asked for (as
 * HttpURLConnection does without a streaming mode); redirects are not followed. Not a library class.
 */
package de.welnenor.android.calendar.stubs.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class LocalConnection extends HttpURLConnection {

    private static final List<String> NOT_SETTABLE = List.of("connection", "content-length", "expect", "host", "upgrade");
    private static HttpClient client;

    private final int port;
    private final Map<String, List<String>> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private ByteArrayOutputStream body;
    private HttpResponse<byte[]> response;
    private List<String[]> responseHeaders;

    LocalConnection(URL url, int port) {
        super(url);
        this.port = port;
    }

    private static synchronized HttpClient client() {
        if (client == null) {
            client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                    .followRedirects(HttpClient.Redirect.NEVER).build();
        }
        return client;
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        if (!"PATCH".equals(method)) {
            super.setRequestMethod(method);
            return;
        }
        if (connected) {
            throw new ProtocolException("Can't reset method: already connected");
        }
        this.method = method;
    }

    @Override
    public void setRequestProperty(String key, String value) {
        checkNotConnected();
        List<String> values = new ArrayList<>();
        values.add(value);
        requestHeaders.put(key, values);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        checkNotConnected();
        requestHeaders.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    @Override
    public String getRequestProperty(String key) {
        List<String> values = requestHeaders.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        checkNotConnected();
        return Collections.unmodifiableMap(new LinkedHashMap<>(requestHeaders));
    }

    private void checkNotConnected() {
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
    }

    @Override
    public void connect() {
        // Only marks the connection as connected, with no network contact. Unlike
        // HttpURLConnection.connect, it never fails on an unreachable server, so such errors first
        // appear from getResponseCode or the streams.
        connected = true;
    }

    /**
     * The body is empty, whereas the platform's disconnect releases the connection. The whole
     * response is already held in memory, so it stays readable after this call.
     */
    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (!doOutput) {
            throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
        }
        if (response != null) {
            throw new ProtocolException("Cannot write output after reading input.");
        }
        if ("GET".equals(method)) {
            method = "POST";
        }
        connected = true;
        if (body == null) {
            body = new ByteArrayOutputStream();
        }
        return body;
    }

    private synchronized HttpResponse<byte[]> response() throws IOException {
        if (response != null) {
            return response;
        }
        connected = true;
        HttpRequest.Builder request = HttpRequest.newBuilder(localUri())
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        for (Map.Entry<String, List<String>> header : requestHeaders.entrySet()) {
            if (NOT_SETTABLE.contains(header.getKey().toLowerCase(Locale.ROOT))) {
                continue;
            }
            for (String value : header.getValue()) {
                if (value != null) {
                    request.header(header.getKey(), value);
                }
            }
        }
        request.header("X-Forwarded-Host", url.getPort() > 0 ? url.getHost() + ":" + url.getPort() : url.getHost());
        request.header("X-Forwarded-Proto", url.getProtocol());
        // Only the read timeout is used, as the java.net.http request timeout on the wait for the
        // response. The connect timeout is never read, whereas HttpURLConnection applies each
        // timeout to its own phase.
        if (getReadTimeout() > 0) {
            request.timeout(Duration.ofMillis(getReadTimeout()));
        }
        try {
            response = client().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
        responseHeaders = new ArrayList<>();
        for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
            for (String value : header.getValue()) {
                responseHeaders.add(new String[]{header.getKey(), value});
            }
        }
        return response;
    }

    /** The same path and query on 127.0.0.1; characters a URI can't hold (e.g. spaces) are %-escaped. */
    private URI localUri() {
        String file = url.getFile().isEmpty() ? "/" : url.getFile();
        StringBuilder escaped = new StringBuilder("http://127.0.0.1:" + port);
        for (byte b : file.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                escaped.append(String.format("%%%02X", c));
            } else {
                escaped.append((char) c);
            }
        }
        return URI.create(escaped.toString());
    }

    @Override
    public int getResponseCode() throws IOException {
        return response().statusCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return reason(getResponseCode());
    }

    /**
     * Reason phrases come from this fixed table, not from the server's status line as in
     * HttpURLConnection. Any other code gets "", so a 418 reply yields "" and a status line ending
     * in a space.
     */
    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 500: return "Internal Server Error";
            default: return "";
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (!doInput) {
            throw new ProtocolException("Cannot read from URLConnection if doInput=false (call setDoInput(true))");
        }
        int code = response().statusCode();
        // Follows the JDK's connection, which throws FileNotFoundException only for 404 and 410.
        // Android's throws it for every code of 400 or more, so a 401 here gives a plain
        // IOException instead.
        if (code == 404 || code == 410) {
            throw new FileNotFoundException(url.toString());
        }
        if (code >= 400) {
            throw new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
        }
        return new ByteArrayInputStream(response.body());
    }

    @Override
    public InputStream getErrorStream() {
        if (response == null || response.statusCode() < 400) {
            return null;
        }
        return new ByteArrayInputStream(response.body());
    }

    @Override
    public String getHeaderField(String name) {
        String found = null;
        for (String[] header : headers()) {
            if (header[0].equalsIgnoreCase(name)) {
                found = header[1];
            }
        }
        return found;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        Map<String, List<String>> fields = new TreeMap<>((a, b) -> a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareToIgnoreCase(b));
        List<String[]> headers = headers();
        if (response != null) {
            fields.put(null, Collections.singletonList(statusLine()));
        }
        for (String[] header : headers) {
            fields.computeIfAbsent(header[0], k -> new ArrayList<>()).add(header[1]);
        }
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        List<String[]> headers = headers();
        return n <= 0 || n > headers.size() ? null : headers.get(n - 1)[0];
    }

    @Override
    public String getHeaderField(int n) {
        List<String[]> headers = headers();
        if (n == 0) {
            return response == null ? null : statusLine();
        }
        return n < 0 || n > headers.size() ? null : headers.get(n - 1)[1];
    }

    private String statusLine() {
        return "HTTP/1.1 " + response.statusCode() + " " + reason(response.statusCode());
    }

    private List<String[]> headers() {
        try {
            response();
            return responseHeaders;
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }
}
