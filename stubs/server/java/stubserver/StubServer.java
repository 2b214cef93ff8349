// Stand-in for the app's back-end servers (backend.example, api.example, routes.example,
// api.carpool.example, carpool.example, api.mobile.endomondo.com, graph.facebook.com,
// www.googleapis.com): one local HTTPS server on 127.0.0.1 (port 5001, and 443 for the hosts
// whose URLs have no port). It keeps what it is sent in memory (Store, seeded from seed.json and
// files/) and answers from that. The endpoints are listed in Handlers.register.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    public static final String ADDRESS = "127.0.0.1";
    public static final int PORT = 5001;
    public static final int TLS_DEFAULT_PORT = 443;
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private static boolean started;
    /** The running server's data; tests read what it kept through stubserver.Kept. */
    static Store running;

    /** An endpoint: computes the reply to one request. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** Routes: "host path" → handler; host "*" matches any host. See Handlers.register. */
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    final Store store;

    private StubServer(Store store) {
        this.store = store;
    }

    /** Adds an endpoint: path matches itself and everything below it (the rest is Request.rest). */
    public void route(String host, String path, Handler handler) {
        routes.put(host + " " + path, handler);
    }

    /** Starts the server once per JVM; a port already bound by an earlier instance counts as running. */
    public static synchronized void ensureStarted() {
        if (started)
            return;
        File data = new File(System.getProperty("stubserver.data", "stubs/server"));
        File keystore = new File(System.getProperty("stubserver.keystore", "target/stubserver/server.p12"));
        StubServer server = new StubServer(Store.load(data));
        new Handlers(server.store, data).register(server);
        // Started from a daemon thread, so the server's own threads are daemons too and never
        // keep a test JVM alive.
        Throwable[] failure = new Throwable[1];
        Thread starter = new Thread(() -> {
            try {
                SSLContext tls = tlsContext(keystore);
                ExecutorService workers = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stubserver-worker");
                    t.setDaemon(true);
                    return t;
                });
                for (int port : new int[] {PORT, TLS_DEFAULT_PORT})
                    server.listen(port, tls, workers);
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "stubserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null)
            throw new IllegalStateException("server replacement did not start", failure[0]);
        started = true;
        running = server.store;
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("stubserver: serving on " + ADDRESS + ":" + PORT + " and :" + TLS_DEFAULT_PORT + "; stop with Ctrl-C");
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }

    private static SSLContext tlsContext(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    private void listen(int port, SSLContext tls, ExecutorService workers) throws Exception {
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(ADDRESS, port), 50);
        } catch (BindException e) {
            // Either an earlier instance holds the port, or (443) this user may not bind it.
            System.err.println("stubserver: port " + port + " not bound here (" + e.getMessage()
                    + "); assuming an earlier instance serves it");
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(workers);
        https.createContext("/", this::serve);
        https.start();
    }

    private void serve(HttpExchange exchange) {
        try (exchange) {
            Request request = new Request(exchange);
            Reply reply;
            String route = find(request);
            if (route == null) {
                reply = Reply.error(404, "no endpoint for " + request.host + request.path);
            } else {
                request.rest = request.path.substring(route.split(" ", 2)[1].length()).replaceFirst("^/", "");
                try {
                    synchronized (store) {
                        reply = routes.get(route).handle(request);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Reply.error(e instanceof org.json.JSONException ? 400 : 500, String.valueOf(e.getMessage()));
                }
            }
            send(exchange, reply);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The key of the route with the longest path that is the request's path or a folder above it. */
    private String find(Request request) {
        String best = null;
        int bestLength = -1;
        for (String route : routes.keySet()) {
            String[] hostAndPath = route.split(" ", 2);
            String path = hostAndPath[1];
            boolean hostMatches = hostAndPath[0].equals("*") || hostAndPath[0].equals(request.host);
            boolean pathMatches = request.path.equals(path) || request.path.startsWith(path + "/");
            if (hostMatches && pathMatches && path.length() > bestLength) {
                best = route;
                bestLength = path.length();
            }
        }
        return best;
    }

    private static void send(HttpExchange exchange, Reply reply) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet())
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(reply.body.length));
            exchange.sendResponseHeaders(reply.status, -1);
            return;
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** One request, read whole. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final byte[] body;
        private final HttpExchange exchange;
        /** The part of the path below the route's path, e.g. the id in /image/download/<id>. */
        public String rest = "";

        Request(HttpExchange exchange) throws Exception {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "").toLowerCase();
            String p = exchange.getRequestURI().getPath();
            while (p.length() > 1 && p.endsWith("/"))
                p = p.substring(0, p.length() - 1);
            path = p;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null)
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty())
                        continue;
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        public String query(String name) {
            String value = query.get(name);
            return value == null ? "" : value;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object; an empty body is an empty object. */
        public JSONObject json() throws JSONException {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    /** One reply: status, content type, body, extra headers. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** {success: true, hits: hits}. */
        public static Reply ok(JSONObject hits) throws JSONException {
            return json(200, new JSONObject().put("success", true).put("hits", hits));
        }

        /** A refusal the app shows: {success: false, message}. */
        public static Reply fail(String message) throws JSONException {
            return error(200, message);
        }

        public static Reply error(int status, String message) throws JSONException {
            return json(status, new JSONObject().put("success", false).put("message", message));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
