/*
 * Stand-in for the library's results server, which can't be had here: a plain HTTP server on
 * 127.0.0.1. It serves the experiments metadata it is given (a JSON file or a test's call) at
 * GET /metadata/<appKey>, serves files it is given (images) at their paths, and keeps every
 * upload (POST) it receives, so that a test or a person can read them back (GET /received).
 *
 * Run: java stubs/StandInServer.java [port] [metadata.json]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class StandInServer {
    /** One request the server received: its method, path and body. */
    public static class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> refusals = new ConcurrentHashMap<>();
    private final List<Received> received = new ArrayList<>();
    private volatile String metadata;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves this JSON at GET /metadata/<any app key>. */
    public void setMetadata(String json) {
        metadata = json;
    }

    /** Serves these bytes at GET path. */
    public void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /** Answers every later request to path with this HTTP status (an error the library must handle). */
    public void refuse(String path, int status) {
        refusals.put(path, status);
    }

    /** Answers requests to path normally again. */
    public void accept(String path) {
        refusals.remove(path);
    }

    /** Every request received so far, in order. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(readAll(in), StandardCharsets.UTF_8);
        synchronized (received) {
            if (!path.equals("/received")) {
                received.add(new Received(method, path, body));
            }
        }
        Integer refusal = refusals.get(path);
        if (refusal != null) {
            reply(exchange, refusal, new byte[0]);
        } else if (method.equals("GET") && path.startsWith("/metadata/") && metadata != null) {
            reply(exchange, 200, metadata.getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.equals("/received")) {
            StringBuilder out = new StringBuilder();
            for (Received r : received()) {
                out.append(r.method).append(' ').append(r.path).append('\n').append(r.body).append("\n\n");
            }
            reply(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && files.containsKey(path)) {
            reply(exchange, 200, files.get(path));
        } else if (method.equals("POST")) {
            reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            server.setMetadata(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        System.out.println("stand-in server at " + server.getUrl());
    }
}
