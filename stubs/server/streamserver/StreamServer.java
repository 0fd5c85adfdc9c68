package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN: a small stream server, standing in for the stations' real stream servers, which are
 * not part of this project. It runs on this machine and serves, at any path:
 * <ul>
 * <li>/7.html: the status line of a SHOUTcast v1 server, from its own state: the listeners it has,
 * online or offline, and the song title;</li>
 * <li>a path ending in .m3u: a playlist naming the live stream at the same path without it;</li>
 * <li>a path with a file extension: a short WAV file (a remote file);</li>
 * <li>any other path: an endless WAV stream (a live stream), until the listener goes.</li>
 * </ul>
 * Run: {@code java stubs/server/streamserver/StreamServer.java [port] [--offline] [--title TEXT]}.
 */
public class StreamServer {
    private static final int RATE = 8000;

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> uniqueListeners = new HashSet<>();
    private volatile int peakListeners;
    private volatile boolean online = true;
    private volatile String songTitle = "Stand-in song";

    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                String title = songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                int unique;
                synchronized (uniqueListeners) {
                    unique = uniqueListeners.size();
                }
                String line = listeners.get() + "," + (online ? 1 : 0) + "," + peakListeners + ",100," + unique
                        + ",64," + (online ? title : "");
                send(exchange, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".m3u")) {
                String stream = "http://" + exchange.getRequestHeaders().getFirst("Host")
                        + path.substring(0, path.length() - 4);
                send(exchange, "audio/x-mpegurl", ("#EXTM3U\n" + stream + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.substring(path.lastIndexOf('/') + 1).contains(".")) {
                send(exchange, "audio/wav", wav(RATE * 3, true));
            } else {
                stream(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Streams tone until the listener closes the connection. */
    private void stream(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        peakListeners = Math.max(peakListeners, now);
        synchronized (uniqueListeners) {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wav(0, false));
            byte[] second = wav(RATE, true);
            while (true) {
                out.write(second, 44, second.length - 44);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener has gone.
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** 8-bit mono WAV of a 440 Hz tone; without a length, the header says it never ends. */
    private static byte[] wav(int samples, boolean sized) {
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(sized ? 36 + samples : -1);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(sized ? samples : -1);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 50 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        return b.array();
    }

    public static void main(String[] args) throws IOException {
        int port = 8000;
        for (String arg : args) {
            if (arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            }
        }
        StreamServer server = new StreamServer(port);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--offline")) {
                server.setOnline(false);
            } else if (args[i].equals("--title") && i + 1 < args.length) {
                server.setSongTitle(args[++i]);
            }
        }
        server.start();
        System.out.println("Stream stand-in on http://localhost:" + server.getPort());
    }
}
