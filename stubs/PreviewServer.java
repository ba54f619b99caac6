/*
 * Stand-in for the live-preview tool, which can't be had here: a websocket server on 127.0.0.1
 * (Java-WebSocket's WebSocketServer). It records every text message the library sends and how
 * often the library has connected, and can send the connected library a message.
 * The library is pointed at it with ApptimizeOptions.setPreviewUrl(server.getUrl()).
 *
 * Run: java -cp Java-WebSocket.jar:slf4j-api.jar stubs/PreviewServer.java [port]  (each stdin line is sent)
 */
package stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class PreviewServer extends WebSocketServer {
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger opened = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);

    /** Listens on 127.0.0.1 at the given port (0: any free port) and returns once it listens. */
    public PreviewServer(int port) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        start();
        started.await();
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** The text messages received so far, oldest first. */
    public List<String> received() {
        return received;
    }

    /** How many times the library has connected. */
    public int connections() {
        return opened.get();
    }

    /** Sends a message to every connected client. */
    public void send(String message) {
        broadcast(message);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        opened.incrementAndGet();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        started.countDown();
    }

    public static void main(String[] args) throws Exception {
        PreviewServer server = new PreviewServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("preview stand-in at " + server.getUrl());
        new java.io.BufferedReader(new java.io.InputStreamReader(System.in)).lines().forEach(server::send);
    }
}
