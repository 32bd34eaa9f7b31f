// STAND-IN: this is not the app's real remote host. It is a small local HTTP server that stands in
// for the audio host the playlists name (http://localhost:8765/...), started in-process by the tests
// and the runner. It serves generated tones with ID3v1 tags, an m3u listing two of them, an endless
// live stream, and the SHOUTcast v1 status page /7.html computed from its own connections.
package com.evlanex.kicaumasterburungmantenan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    /** Port 8765 unless the system property stub.port moves it. */
    public static int port() {
        return Integer.getInteger("stub.port", 8765);
    }

    static final int SAMPLE_RATE = 8000, MAX_LISTENERS = 32;
    /** The file the live stream plays, over and over. */
    static final String STREAMED = "tone3.wav";

    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> titles = new LinkedHashMap<>();
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile boolean running = true;
    private final HttpServer server;
    private final ExecutorService executor;

    private StubServer(int port) throws IOException {
        addTone("tone1.wav", "Stub tone one", 660);
        addTone("tone2.wav", "Stub tone two", 770);
        addTone("tone3.wav", "Stub tone three", 880);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on port(). */
    public static StubServer start() throws IOException {
        return new StubServer(port());
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void addTone(String name, String title, int hz) {
        byte[] pcm = tone(hz);
        byte[] wav = new byte[44 + pcm.length + 128];
        System.arraycopy(wavHeader(pcm.length), 0, wav, 0, 44);
        System.arraycopy(pcm, 0, wav, 44, pcm.length);
        System.arraycopy(id3v1(title, "StubServer", "Stand-in tones", "2024"), 0, wav, 44 + pcm.length, 128);
        files.put(name, wav);
        titles.put(name, title);
    }

    /** One second of a sine tone, 8-bit unsigned mono. */
    static byte[] tone(int hz) {
        byte[] pcm = new byte[SAMPLE_RATE];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
        return pcm;
    }

    /** A RIFF/WAVE header for 8 kHz 8-bit mono; an endless stream gives the largest size. */
    static byte[] wavHeader(long dataSize) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putIntLE(h, 4, Math.min(0xFFFFFFFFL, 36 + dataSize));
        put(h, 8, "WAVEfmt ");
        putIntLE(h, 16, 16);
        h[20] = 1;                       // PCM
        h[22] = 1;                       // mono
        putIntLE(h, 24, SAMPLE_RATE);
        putIntLE(h, 28, SAMPLE_RATE);    // bytes per second
        h[32] = 1;                       // block align
        h[34] = 8;                       // bits per sample
        put(h, 36, "data");
        putIntLE(h, 40, Math.min(0xFFFFFFFFL, dataSize));
        return h;
    }

    /** The 128-byte ID3v1 tag: "TAG", title, artist, album (30 each), year (4), comment (30), genre. */
    static byte[] id3v1(String title, String artist, String album, String year) {
        byte[] tag = new byte[128];
        put(tag, 0, "TAG");
        put(tag, 3, clip(title, 30));
        put(tag, 33, clip(artist, 30));
        put(tag, 63, clip(album, 30));
        put(tag, 93, clip(year, 4));
        tag[127] = 12;                   // genre "Other"
        return tag;
    }

    private static String clip(String s, int n) {
        return s.length() > n ? s.substring(0, n) : s;
    }

    private static void put(byte[] b, int at, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, b, at, bytes.length);
    }

    private static void putIntLE(byte[] b, int at, long v) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (v >> (8 * i));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(1);
            if ("/live".equals(path))
                live(ex);
            else if ("/7.html".equals(path))
                send(ex, 200, "text/html", status().getBytes(StandardCharsets.ISO_8859_1));
            else if ("/list.m3u".equals(path))
                send(ex, 200, "audio/x-mpegurl", m3u("tone2.wav", "tone3.wav").getBytes(StandardCharsets.UTF_8));
            else if (files.containsKey(name))
                file(ex, files.get(name));
            else
                send(ex, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String m3u(String... names) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (String n : names)
            sb.append("#EXTINF:1,").append(titles.get(n)).append('\n').append(n).append('\n');
        return sb.toString();
    }

    /** current,status,peak,max,unique,bitrate,song title */
    private synchronized String status() {
        long unique = listeners.stream().distinct().count();
        return "<html><body>" + listeners.size() + "," + (running ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                + "," + unique + "," + (SAMPLE_RATE * 8 / 1000) + "," + titles.get(STREAMED) + "</body></html>";
    }

    private synchronized boolean join(InetAddress who) {
        if (listeners.size() >= MAX_LISTENERS)
            return false;
        listeners.add(who);
        peakListeners = Math.max(peakListeners, listeners.size());
        return true;
    }

    private synchronized void leave(InetAddress who) {
        listeners.remove(who);
    }

    /** Streams the tone endlessly at its own pace while the client stays connected. */
    private void live(HttpExchange ex) throws IOException {
        InetAddress who = ex.getRemoteAddress().getAddress();
        if (!join(who)) {
            send(ex, 503, "text/plain", "server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            // The live stream is uncompressed WAV with a plain HTTP 200, whereas a SHOUTcast v1
            // server, whose /7.html field order status() follows, relays encoded audio such as
            // MP3.
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            ex.getResponseHeaders().set("icy-name", titles.get(STREAMED));
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(wavHeader(Long.MAX_VALUE));
            byte[] wav = files.get(STREAMED);
            int chunk = SAMPLE_RATE / 10, pcmLength = wav.length - 44 - 128;
            for (int at = 0; running; at = (at + chunk) % pcmLength) {
                out.write(wav, 44 + at, Math.min(chunk, pcmLength - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            leave(who);
        }
    }

    /** A whole file, or the byte range asked for ("bytes=a-b", "bytes=a-", "bytes=-n"). */
    private void file(HttpExchange ex, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        // A Range with several parts gets the whole file with 200 instead of a
        // multipart/byteranges answer. HTTP lets a server ignore Range, so clients still receive
        // correct bytes.
        if (range == null || !range.startsWith("bytes=") || range.contains(",")) {
            send(ex, 200, "audio/x-wav", data);
            return;
        }
        String[] ab = range.substring(6).trim().split("-", -1);
        int from, to = data.length - 1;
        try {
            if (ab[0].isEmpty())
                from = Math.max(0, data.length - Integer.parseInt(ab[1]));
            else {
                from = Integer.parseInt(ab[0]);
                if (!ab[1].isEmpty())
                    to = Math.min(to, Integer.parseInt(ab[1]));
            }
        } catch (NumberFormatException e) {
            send(ex, 200, "audio/x-wav", data);
            return;
        }
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(data, from, part, 0, part.length);
        send(ex, 206, "audio/x-wav", part);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            ex.getResponseBody().write(body);
    }
}
