/*
 * A stand-in for the servers the app calls (content.example, api.example, m.carrier.example,
 * tapp.carrier.example, feeds.news.example, www.nrl.com), for tests and the local start command.
 * It is not the real service: every answer is computed from the request and the documents
 * under stubs/data.
 *
 * start() listens on 127.0.0.1 and points the JVM's own proxy settings at itself, so each
 * HttpURLConnection request arrives with an absolute URL and is answered as the host it names.
 * An https URL arrives as CONNECT host:443; it is answered with 200 and TLS, using a certificate
 * for that host made by keytool in target/stubs.jks, which the JVM trusts through
 * javax.net.ssl.trustStore (and, for TLS defaults made before start(), through the JVM's
 * default SSLContext and HttpsURLConnection socket factory).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs a loopback HTTP proxy that answers each plain or CONNECT-tunnelled request itself, picking
 * a handler by host in dispatch and counting every answer. start() must come first: it builds or
 * loads the keystore once, replaces the JVM's TLS defaults, and starts an acceptor thread that
 * hands each socket to an eight-thread daemon pool running serve. The threads share the server
 * socket, the request counter and the per-host TLS cache, which tlsFor guards with its own lock.
 */
public final class StubServer {

    /** Hosts answered over https; each gets its own certificate in the keystore. */
    private static final String[] HOSTS = {"content.example", "api.example", "m.carrier.example",
            "tapp.carrier.example", "feeds.news.example", "www.nrl.com"};
    private static final String PASSWORD = "stubs-changeit";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static ServerSocket server;
    private static final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
    private static KeyStore keyStore;
    private static final Map<String, SSLContext> tls = new LinkedHashMap<>();

    private StubServer() {
    }

    /**
     * Starts the stand-in once and (again on every call) points the JVM's proxy and trust
     * settings at it. Call it before the app's first request. Returns the port.
     */
    public static synchronized int start() {
        try {
            if (server == null) {
                Path store = keyStore();
                System.setProperty("javax.net.ssl.trustStore", store.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
                System.setProperty("javax.net.ssl.trustStoreType", "JKS");
                // The properties reach only TLS contexts made from now on; the JVM's defaults may
                // already exist (a test runner can use TLS first), so they are replaced too.
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(keyStore);
                SSLContext client = SSLContext.getInstance("TLS");
                client.init(null, trust.getTrustManagers(), null);
                SSLContext.setDefault(client);
                HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                });
                Thread acceptor = new Thread(() -> {
                    while (!server.isClosed()) {
                        try {
                            Socket socket = server.accept();
                            pool.execute(() -> serve(socket));
                        } catch (IOException e) {
                            // the socket was closed or one accept failed; the loop test decides
                        }
                    }
                }, "stub-server-accept");
                acceptor.setDaemon(true);
                acceptor.start();
            }
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
        String port = String.valueOf(server.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        return server.getLocalPort();
    }

    /** The port the stand-in listens on, or -1 before start(). */
    public static synchronized int port() {
        return server == null ? -1 : server.getLocalPort();
    }

    /** How many requests the stand-in has answered so far. */
    public static int requestCount() {
        return requests.get();
    }

    /** Each survey completion accepted at tapp.carrier.example, oldest first. */
    public static List<JsonObject> surveyUploads() {
        return Carrier.uploads();
    }

    // ---------------------------------------------------------------------------------------
    // Requests and answers

    /** One request as the named host sees it. */
    static final class Request {
        String method;
        String host;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String param(String name) {
            return query.get(name);
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static Response text(int status, String text) {
        return new Response(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A JSON answer. When the request's "c" parameter asks for zip, the JSON goes into a zip
     * with a "timestamp" entry (epoch seconds), as ZipJsonRequest reads it; the content type
     * named by "ctype" is used when given.
     */
    static Response json(Request request, int status, JsonElement body) {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        String ctype = request.param("ctype");
        String compression = request.param("c");
        // Any "c" value containing "zip", compared without regard to case, selects the zip
        // archive. For example, c=gzip yields a zip file and not a gzip-encoded body.
        if (compression != null && compression.toLowerCase(Locale.ROOT).contains("zip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                zip.putNextEntry(new ZipEntry("payload.json"));
                zip.write(bytes);
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("timestamp"));
                zip.write(String.valueOf(Instant.now().getEpochSecond()).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Response response = new Response(status, ctype != null ? ctype : "application/zip", zipped.toByteArray());
            response.headers.put("Content-Disposition", "attachment; filename=\"payload.zip\"");
            return response;
        }
        return new Response(status, (ctype != null ? ctype : "application/json") + "; charset=UTF-8", bytes);
    }

    /** Answers one request as the host it names. */
    static Response dispatch(Request request) {
        switch (request.host) {
            case "content.example":
                return Content.content(request);
            case "api.example":
                return Content.api(request);
            case "feeds.news.example":
            case "www.nrl.com":
                return Content.rss(request);
            case "m.carrier.example":
                return Carrier.prepaid(request);
            case "tapp.carrier.example":
                return Carrier.surveyResponse(request);
            default:
                return text(404, "No such host: " + request.host);
        }
    }

    /** A GET of an absolute http URL, answered by this stand-in without going to the network. */
    static Response get(String url) {
        Request request = new Request();
        request.method = "GET";
        parseTarget(request, url, null);
        return dispatch(request);
    }

    // ---------------------------------------------------------------------------------------
    // Documents under stubs/data

    static Path data(String relative) {
        String configured = System.getProperty("stubs.data");
        Path root = configured != null ? Paths.get(configured) : Paths.get("stubs", "data").toAbsolutePath();
        if (configured == null && !Files.isDirectory(root)) {
            // Not started from the project folder: look up from where this class was loaded.
            try {
                Path at = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                for (; at != null && !Files.isDirectory(at.resolve("stubs/data")); at = at.getParent()) {
                }
                if (at != null) {
                    root = at.resolve("stubs/data");
                }
            } catch (Exception e) {
                // keep the working-folder guess
            }
        }
        return root.resolve(relative);
    }

    /** Reads a JSON document, without its "_about" note. */
    static JsonObject readJson(String relative) {
        try (Reader reader = Files.newBufferedReader(data(relative), StandardCharsets.UTF_8)) {
            JsonObject document = new JsonParser().parse(reader).getAsJsonObject();
            document.remove("_about");
            return document;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stubs/data/" + relative, e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sockets, CONNECT and TLS

    private static void serve(Socket socket) {
        try (Socket client = socket) {
            client.setSoTimeout(30000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            Request request = readRequest(in, null);
            if (request == null) {
                return;
            }
            if ("CONNECT".equals(request.method)) {
                String host = request.path.split(":")[0].toLowerCase(Locale.ROOT);
                SSLContext context = tlsFor(host);
                if (context == null) {
                    write(out, text(502, "No certificate for " + host));
                    return;
                }
                // Unlike a real proxy tunnel, which relays traffic until either side closes, this
                // tunnel handles exactly one inner request and then closes the connection.
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                try (SSLSocket secure = (SSLSocket) context.getSocketFactory()
                        .createSocket(client, host, client.getPort(), true)) {
                    secure.setUseClientMode(false);
                    secure.startHandshake();
                    Request inner = readRequest(secure.getInputStream(), host);
                    if (inner != null) {
                        write(secure.getOutputStream(), answer(inner));
                    }
                }
                return;
            }
            write(out, answer(request));
        } catch (IOException e) {
            // the client went away; nothing to answer
        }
    }

    /** dispatch, with a fault in a handler answered as 500. */
    private static Response answer(Request request) {
        requests.incrementAndGet();
        try {
            return dispatch(request);
        } catch (RuntimeException e) {
            return text(500, String.valueOf(e));
        }
    }

    /** Reads a request head and body. host is the tunnel's host for requests inside CONNECT. */
    private static Request readRequest(InputStream in, String host) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        // Only a Content-Length body is read further down. A request sent with Transfer-Encoding:
        // chunked keeps an empty body here, where a standard HTTP/1.1 server would decode the
        // chunks.
        while (last4 != 0x0d0a0d0a) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            head.write(b);
            last4 = (last4 << 8) | b;
            if (head.size() > 65536) {
                throw new IOException("request head too long");
            }
        }
        String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length < 2) {
            throw new IOException("bad request line: " + lines[0]);
        }
        Request request = new Request();
        request.method = requestLine[0].toUpperCase(Locale.ROOT);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                request.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        lines[i].substring(colon + 1).trim());
            }
        }
        if ("CONNECT".equals(request.method)) {
            request.path = requestLine[1];
            return request;
        }
        parseTarget(request, requestLine[1], host != null ? host : request.headers.get("host"));
        String length = request.headers.get("content-length");
        if (length != null) {
            request.body = in.readNBytes(Integer.parseInt(length.trim()));
        }
        return request;
    }

    /** Fills host, path and query from an absolute URL, or from a path and the given host. */
    private static void parseTarget(Request request, String target, String host) {
        String rest = target;
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
            int slash = rest.indexOf('/');
            host = slash < 0 ? rest : rest.substring(0, slash);
            rest = slash < 0 ? "/" : rest.substring(slash);
        }
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        int colon = host.indexOf(':');
        request.host = colon < 0 ? host : host.substring(0, colon);
        int question = rest.indexOf('?');
        request.path = question < 0 ? rest : rest.substring(0, question);
        if (question >= 0) {
            for (String pair : rest.substring(question + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                // A repeated parameter keeps only its first value. For example, ?a=1&a=2 gives
                // a=1.
                request.query.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static void write(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ')
                .append(reason(response.status)).append("\r\n")
                .append("Content-Type: ").append(response.contentType).append("\r\n")
                .append("Content-Length: ").append(response.body.length).append("\r\n")
                .append("Connection: close\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 502: return "Bad Gateway";
            // Any status not listed here gets the reason "Error". For example, the 500 from answer
            // goes out as "500 Error" rather than the standard "Internal Server Error".
            default: return "Error";
        }
    }

    /** Makes target/stubs.jks with one self-signed certificate per host (once), and loads it. */
    private static Path keyStore() throws IOException, java.security.GeneralSecurityException {
        Path store = Paths.get("target", "stubs.jks").toAbsolutePath();
        Files.createDirectories(store.getParent());
        KeyStore loaded = load(store);
        for (String host : HOSTS) {
            if (loaded != null && loaded.containsAlias(host)) {
                continue;
            }
            Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
            Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-noprompt",
                    "-alias", host, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                    "-keystore", store.toString(), "-storetype", "JKS",
                    "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (process.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed for " + host + ": " + output);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while running keytool", e);
            }
        }
        keyStore = load(store);
        return store;
    }

    private static KeyStore load(Path store) throws IOException, java.security.GeneralSecurityException {
        if (!Files.exists(store)) {
            return null;
        }
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys;
    }

    /** The server side TLS context for one host, holding only that host's key. */
    private static SSLContext tlsFor(String host) {
        synchronized (tls) {
            SSLContext context = tls.get(host);
            if (context == null) {
                try {
                    if (!keyStore.containsAlias(host)) {
                        return null;
                    }
                    KeyStore one = KeyStore.getInstance("JKS");
                    one.load(null, null);
                    one.setKeyEntry(host, keyStore.getKey(host, PASSWORD.toCharArray()),
                            PASSWORD.toCharArray(), keyStore.getCertificateChain(host));
                    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    keys.init(one, PASSWORD.toCharArray());
                    context = SSLContext.getInstance("TLS");
                    context.init(keys.getKeyManagers(), null, null);
                    tls.put(host, context);
                } catch (IOException | java.security.GeneralSecurityException e) {
                    throw new IllegalStateException("no TLS for " + host, e);
                }
            }
            return context;
        }
    }
}
