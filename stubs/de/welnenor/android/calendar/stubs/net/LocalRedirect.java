/*
 * Stand-in for the network path to the servers the app talks to: a URL stream handler for http/https,
 * installed once per JVM, that sends the hosts of those servers to the server replacements on
 * 127.0.0.1 (see ..stubs.servers) instead of the internet. Not a library class.
 *
 * The host -> port map is kept in JVM-wide System properties ("stubs.redirect.port.<host>"), so it
 * holds across class loaders (Robolectric sandboxes). Hosts in GUARDED (and any host that was ever
 * mapped) are never passed on: without a running replacement a request to them fails with an
 * IOException. Every other host goes to the JDK's own http/https handlers.
 */
package de.welnenor.android.calendar.stubs.net;

import de.welnenor.android.calendar.core.utility.Constants;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Objects;

public final class LocalRedirect {

    private static final String INSTALLED = "stubs.redirect.installed";
    private static final String PORT_PREFIX = "stubs.redirect.port.";
    private static final String GUARD_PREFIX = "stubs.redirect.guard.";

    /** Real hosts of the app's servers: never contacted from here. The theme server's host is added from Constants.THEME_URL. */
    public static final String[] GUARDED = {
            "tasks.googleapis.com", "www.googleapis.com", "oauth2.googleapis.com",
            "graph.microsoft.com", "login.microsoftonline.com",
            "auth.tasks.example", "tasks.example"
    };

    private LocalRedirect() {
    }

    /** Installs the handler factory (once per JVM; later calls, from any class loader, do nothing). */
    public static void install() {
        synchronized (System.getProperties()) {
            if (System.getProperty(INSTALLED) != null) {
                return;
            }
            for (String host : GUARDED) {
                guard(host);
            }
            final URL http;
            final URL https;
            try {
                guard(new URL(Constants.THEME_URL).getHost());
                // URLs made before the factory is set keep the JDK's handlers; a URL made in
                // their context inherits that handler.
                http = new URL("http://localhost/");
                https = new URL("https://localhost/");
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            try {
                URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new Handler(http, 80)
                        : "https".equals(protocol) ? new Handler(https, 443) : null);
            } catch (Error e) {
                throw new IllegalStateException("another URLStreamHandlerFactory is set in this JVM", e);
            }
            System.setProperty(INSTALLED, "true");
        }
    }

    /** Sends requests for host (any port, http or https) to http://127.0.0.1:port. */
    public static void map(String host, int port) {
        guard(host);
        System.setProperty(PORT_PREFIX + host.toLowerCase(Locale.ROOT), String.valueOf(port));
    }

    /** Ends the mapping; the host stays guarded, so requests to it fail. */
    public static void unmap(String host) {
        System.clearProperty(PORT_PREFIX + host.toLowerCase(Locale.ROOT));
    }

    /** The local port that host is mapped to, or -1. */
    public static int portFor(String host) {
        String port = System.getProperty(PORT_PREFIX + host.toLowerCase(Locale.ROOT));
        return port == null ? -1 : Integer.parseInt(port);
    }

    private static void guard(String host) {
        System.setProperty(GUARD_PREFIX + host.toLowerCase(Locale.ROOT), "true");
    }

    static boolean isGuarded(String host) {
        return System.getProperty(GUARD_PREFIX + host.toLowerCase(Locale.ROOT)) != null;
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkContext;
        private final int defaultPort;

        Handler(URL jdkContext, int defaultPort) {
            this.jdkContext = jdkContext;
            this.defaultPort = defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String host = url.getHost();
            int port = portFor(host);
            // For a mapped host, the proxy argument is ignored and the URL's own port plays no
            // part. The JDK's handler would open the connection through the given proxy.
            if (port > 0) {
                return new LocalConnection(url, port);
            }
            if (isGuarded(host)) {
                throw new IOException("no local replacement is running for " + host + " (the real host is never contacted)");
            }
            URL jdkUrl = new URL(jdkContext, url.toExternalForm());
            return proxy == null ? jdkUrl.openConnection() : jdkUrl.openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }

        // URL.equals/hashCode would resolve host names; compare them as text instead.
        @Override
        protected int hashCode(URL u) {
            // Leaves out the port, which URLStreamHandler.hashCode includes, so URLs that differ
            // only in port share a hash. Equality still compares ports through the inherited
            // sameFile.
            return Objects.hash(u.getProtocol(), u.getHost() == null ? null : u.getHost().toLowerCase(Locale.ROOT),
                    u.getFile(), u.getRef());
        }

        @Override
        protected boolean hostsEqual(URL u1, URL u2) {
            return u1.getHost() == null ? u2.getHost() == null : u1.getHost().equalsIgnoreCase(u2.getHost());
        }
    }
}
