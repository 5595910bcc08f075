package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio and file servers that the track data names, on 127.0.0.1:
 * the files of a folder (audio files and the M3U playlists that expand), a live stream at /stream
 * (an endless tone, as WAV) and that stream's Shoutcast-style status line at /7.html, computed
 * from the server's own state.
 * Run: java stubs/server/StreamServer.java [port (8765)] [folder (stubs/server/files)]
 */
public class StreamServer {
    static final int SAMPLE_RATE = 8000;
    /** The stream's bitrate in kbit/s: 8-bit mono samples. */
    static final int BITRATE = SAMPLE_RATE * 8 / 1000;
    static final int MAX_LISTENERS = 32;
    static final String STREAM_TITLE = "Oldies Live - Test Tone";

    private final HttpServer server;
    private final File folder;
    private int listeners;
    private int peakListeners;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();

    public StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public StreamServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/files");
        new StreamServer(port, folder).start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".m3u") ? "audio/x-mpegurl"
                : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * An endless 440 Hz tone until the listener hangs up; the listener counts meanwhile.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        // Only icy-name and icy-br are sent, and icy-metaint is never sent even when a client asks
        // for metadata, so no titles arrive inside the audio, unlike with Shoutcast.
        exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        try (OutputStream out = exchange.getResponseBody()) {
            // Answers with an ordinary HTTP 200 status line, where a Shoutcast v1 server answers
            // with "ICY 200 OK".
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            byte[] second = new byte[SAMPLE_RATE];
            for (int i = 0; i < second.length; i++) {
                second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            }
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException hungUp) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    /**
     * Shoutcast v1 status: current listeners, stream status (1 = up), peak listeners, maximum
     * listeners, unique listeners, bitrate and song title.
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The second field is always 1; a Shoutcast v1 server reports 0 there while no source
            // is connected.
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + BITRATE + "," + STREAM_TITLE;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A WAV header for 8-bit mono PCM data of the given length. */
    static byte[] wavHeader(int dataLength) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return header.array();
    }
}
