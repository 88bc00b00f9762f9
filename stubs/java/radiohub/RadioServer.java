/*
 * Stub of the app's radio backend at radiohub.example, for tests and the start. It serves, on
 * 127.0.0.1:8765, what the app fetches from there, all computed from the data folder
 * stubs/radiohub (channels.json and recordings/<mount>/<date>_<time>[_<category>[_<title>]].wav)
 * and from which mounts are live now:
 *   /streams.json             the streams feed {"mounts": [...]}, sstatus from the live state
 *   /status-json.xsl          Icecast-style status, one source per live mount
 *   /recordings/<mount>       the mount's recordings list {"data": [...]}
 *   /recordings/<mount>/<f>   one recording file
 *   /<mount>                  the live stream: endless 8 kHz mono 16-bit WAV, with ICY metadata
 * Anything else, and an offline mount's stream, answers 404. Only the JDK is used: a plain
 * ServerSocket, one HTTP/1.0 response per connection, header names written as given, so the live
 * stream's icy-* headers go out in lower case as Icecast sends them.
 */
package radiohub;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioServer {

    static final int PORT = 8765;
    static final String BASE = "http://radiohub.example:" + PORT + "/";
    /** Bytes of stream body between ICY metadata blocks. */
    static final int METAINT = 16000;
    static final int RATE = 8000;
    /** Audio sent at once on connect, like Icecast's burst, so playback starts without waiting. */
    static final int BURST_BYTES = 3 * RATE * 2;

    private static RadioServer running;

    private final ServerSocket server;
    private final ExecutorService pool;
    private final File dir;
    private final List<Map<String, Object>> channels = new ArrayList<>();
    /** Live mounts, each with the time its source appeared. */
    private final Map<String, Long> liveSince = new ConcurrentHashMap<>();

    /** Starts the server on port 8765, or returns the one already running in this JVM. */
    public static synchronized RadioServer start() {
        if (running == null) {
            try {
                running = new RadioServer();
            } catch (IOException e) {
                throw new IllegalStateException("radio stub cannot start", e);
            }
        }
        return running;
    }

    private RadioServer() throws IOException {
        File d = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (d != null && !new File(d, "stubs/radiohub/channels.json").isFile()) {
            d = d.getParentFile();
        }
        if (d == null) {
            throw new IOException("stubs/radiohub/channels.json not found above " + System.getProperty("user.dir"));
        }
        dir = new File(d, "stubs/radiohub");
        String text = new String(Files.readAllBytes(new File(dir, "channels.json").toPath()), StandardCharsets.UTF_8);
        for (Object o : (List<?>) parse(text, new int[]{0})) {
            @SuppressWarnings("unchecked") Map<String, Object> ch = (Map<String, Object>) o;
            channels.add(ch);
            if (Boolean.TRUE.equals(ch.get("live"))) {
                liveSince.put((String) ch.get("mname"), System.currentTimeMillis());
            }
        }
        // Daemon threads, so a forgotten server never keeps the JVM alive.
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radiohub-stub");
            t.setDaemon(true);
            return t;
        });
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT), 50);
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    pool.execute(() -> handle(socket));
                } catch (IOException | RuntimeException e) {
                    // stop() closed the socket, or the pool is shut down.
                }
            }
        });
    }

    /** A mount is live while its source is present; going offline ends its open streams. */
    public void setLive(String mount, boolean live) {
        if (live) {
            liveSince.putIfAbsent(mount, System.currentTimeMillis());
        } else {
            liveSince.remove(mount);
        }
    }

    public void stop() {
        synchronized (RadioServer.class) {
            if (running == this) {
                running = null;
            }
        }
        try {
            server.close();
        } catch (IOException e) {
            // Closing only ends the accept loop.
        }
        pool.shutdownNow();
    }

    private void handle(Socket socket) {
        try (Socket s = socket; Exchange ex = new Exchange(s)) {
            String path = ex.path;
            if (path.equals("/streams.json")) {
                send(ex, 200, "application/json; charset=utf-8", feed());
            } else if (path.equals("/status-json.xsl")) {
                send(ex, 200, "application/json; charset=utf-8", status());
            } else if (path.startsWith("/recordings/")) {
                String[] parts = path.substring("/recordings/".length()).split("/", -1);
                Map<String, Object> ch = channel(parts[0]);
                if (ch != null && parts.length == 1) {
                    send(ex, 200, "application/json; charset=utf-8", recordings(parts[0]));
                } else if (ch != null && parts.length == 2 && Arrays.asList(recordingFiles(parts[0])).contains(parts[1])) {
                    sendFile(ex, new File(dir, "recordings/" + parts[0] + "/" + parts[1]));
                } else {
                    notFound(ex);
                }
            } else {
                String mount = path.substring(1);
                if (channel(mount) != null && liveSince.containsKey(mount)) {
                    stream(ex, channel(mount));
                } else {
                    notFound(ex);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A malformed request, or the client went away.
        }
    }

    private Map<String, Object> channel(String mount) {
        for (Map<String, Object> ch : channels) {
            if (ch.get("mname").equals(mount)) {
                return ch;
            }
        }
        return null;
    }

    /** The streams feed: the channel list minus the server's own keys, plus computed fields. */
    private String feed() {
        StringBuilder sb = new StringBuilder("{\"mounts\": [");
        for (Map<String, Object> ch : channels) {
            String mount = (String) ch.get("mname");
            Map<String, Object> out = new LinkedHashMap<>(ch);
            out.remove("live");
            out.remove("live_24x7");
            out.remove("programmes");
            out.put("streamurl", BASE + mount);
            if (!ch.containsKey("rec_url")) {
                // Empty sends the app to its own recordings browser; "none" hides the button.
                out.put("rec_url", recordingFiles(mount).length > 0 ? "" : "none");
            }
            boolean live = liveSince.containsKey(mount);
            out.put("sstatus", !live ? "red" : Boolean.TRUE.equals(ch.get("live_24x7")) ? "live24x7" : "green");
            sb.append(sb.charAt(sb.length() - 1) == '[' ? "\n  {" : ",\n  {");
            for (Map.Entry<String, Object> e : out.entrySet()) {
                sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ")
                        .append(quote(e.getKey())).append(": ").append(quote(String.valueOf(e.getValue())));
            }
            sb.append('}');
        }
        return sb.append("\n]}\n").toString();
    }

    /** Icecast-style status: one source per live mount, its listenurl in lower case. */
    private String status() {
        StringBuilder sb = new StringBuilder("{\"icestats\": {\"host\": \"radiohub.example\", "
                + "\"server_id\": \"radiohub stub\", \"source\": [");
        for (Map<String, Object> ch : channels) {
            String mount = (String) ch.get("mname");
            if (liveSince.containsKey(mount)) {
                sb.append(sb.charAt(sb.length() - 1) == '[' ? "\n  {" : ",\n  {")
                        .append("\"listenurl\": ").append(quote(BASE + mount.toLowerCase(Locale.ROOT)))
                        .append(", \"server_name\": ").append(quote(String.valueOf(ch.get("sname"))))
                        .append(", \"genre\": ").append(quote(String.valueOf(ch.get("genre"))))
                        .append(", \"server_type\": \"audio/wav\", \"title\": ").append(quote(title(ch)))
                        .append('}');
            }
        }
        return sb.append("\n]}}\n").toString();
    }

    private String[] recordingFiles(String mount) {
        String[] names = new File(dir, "recordings/" + mount).list((d, n) -> n.endsWith(".wav"));
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    /**
     * The recordings list, newest first, from the file names (yyyy-MM-dd_HHmm[_Category[_Title]],
     * '-' standing for a space in category and title) and each file's WAV header.
     */
    private String recordings(String mount) throws IOException {
        String[] names = recordingFiles(mount);
        StringBuilder sb = new StringBuilder("{\"data\": [");
        for (int i = names.length - 1; i >= 0; i--) {
            String base = names[i].substring(0, names[i].length() - 4);
            String[] f = base.split("_", 4);
            LocalDate date = LocalDate.parse(f[0]);
            LocalTime time = LocalTime.parse(f[1], DateTimeFormatter.ofPattern("HHmm"));
            int seconds = wavSeconds(new File(dir, "recordings/" + mount + "/" + names[i]));
            sb.append(i == names.length - 1 ? "\n  {" : ",\n  {")
                    .append("\"date\": ").append(quote(date.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH))))
                    .append(", \"time\": ").append(quote(time.format(DateTimeFormatter.ofPattern("HH:mm"))))
                    .append(", \"length\": ").append(quote(seconds >= 3600
                            ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                            : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)))
                    .append(", \"length_seconds\": ").append(quote(String.valueOf(seconds)))
                    .append(", \"url\": ").append(quote(BASE + "recordings/" + mount + "/" + names[i]));
            if (f.length > 2) {
                sb.append(", \"category\": ").append(quote(f[2].replace('-', ' ')));
            }
            if (f.length > 3) {
                sb.append(", \"title\": ").append(quote(f[3].replace('-', ' ')))
                        .append(", \"web_url\": ").append(quote("https://radiohub.co.example/" + mount + "/" + base));
            }
            sb.append('}');
        }
        return sb.append("\n]}\n").toString();
    }

    /** Whole seconds of audio in a WAV file: the data chunk size over the fmt chunk's byte rate. */
    private static int wavSeconds(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        for (int pos = 12; pos + 8 <= b.limit(); pos += 8 + b.getInt(pos + 4) + (b.getInt(pos + 4) & 1)) {
            String id = new String(b.array(), pos, 4, StandardCharsets.US_ASCII);
            if (id.equals("fmt ")) {
                byteRate = b.getInt(pos + 16);
            } else if (id.equals("data")) {
                return byteRate == 0 ? 0 : b.getInt(pos + 4) / byteRate;
            }
        }
        return 0;
    }

    /** The Now Playing title: the programme on air (one per 10 minutes, in turn), else the name. */
    private String title(Map<String, Object> ch) {
        List<?> programmes = (List<?>) ch.get("programmes");
        if (programmes != null && !programmes.isEmpty()) {
            long slot = System.currentTimeMillis() / 600_000;
            return programmes.get((int) (slot % programmes.size())) + " - " + ch.get("sname");
        }
        Long since = liveSince.get((String) ch.get("mname"));
        return ch.get("sname") + " - live since " + (since == null ? "" : String.format(Locale.ROOT, "%tR", since));
    }

    /**
     * The endless stream: a WAV header, then a quiet tone, the first seconds at once and then at
     * real time, until the client goes or the mount goes offline. With Icy-MetaData: 1 a metadata
     * block follows every METAINT body bytes, carrying the title when it changed, else empty.
     */
    private void stream(Exchange ex, Map<String, Object> ch) throws IOException {
        String mount = (String) ch.get("mname");
        boolean icy = "1".equals(ex.headers.get("icy-metadata"));
        ex.respond(200, "Content-Type", "audio/wav", "Cache-Control", "no-cache",
                "icy-name", String.valueOf(ch.get("sname")), "icy-genre", String.valueOf(ch.get("genre")),
                "icy-metaint", icy ? String.valueOf(METAINT) : null);
        OutputStream out = ex.out;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF);
        byte[] chunk = header.array();
        long start = System.nanoTime();
        long sample = 0;
        int untilMeta = METAINT;
        String sentTitle = null;
        try {
            while (liveSince.containsKey(mount)) {
                for (int off = 0; off < chunk.length; ) {
                    int n = icy ? Math.min(untilMeta, chunk.length - off) : chunk.length - off;
                    out.write(chunk, off, n);
                    off += n;
                    untilMeta -= n;
                    if (icy && untilMeta == 0) {
                        String title = title(ch);
                        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                        byte[] block = new byte[title.equals(sentTitle) ? 1 : 1 + Math.min(255, (text.length + 15) / 16) * 16];
                        block[0] = (byte) ((block.length - 1) / 16);
                        System.arraycopy(text, 0, block, 1, Math.min(text.length, block.length - 1));
                        out.write(block);
                        sentTitle = title;
                        untilMeta = METAINT;
                    }
                }
                out.flush();
                while (sample * 2 >= BURST_BYTES + (System.nanoTime() - start) / 1_000_000 * RATE * 2 / 1000) {
                    Thread.sleep(50);
                }
                chunk = new byte[RATE / 10 * 2];
                for (int i = 0; i < RATE / 10; i++, sample++) {
                    short v = (short) (800 * Math.sin(2 * Math.PI * 440 * sample / RATE));
                    chunk[2 * i] = (byte) v;
                    chunk[2 * i + 1] = (byte) (v >> 8);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, or stop() ended the stream.
        }
    }

    private static void sendFile(Exchange ex, File file) throws IOException {
        ex.respond(200, "Content-Type", "audio/wav", "Content-Length", String.valueOf(file.length()));
        Files.copy(file.toPath(), ex.out);
    }

    private static void notFound(Exchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not found: " + ex.path + "\n");
    }

    private static void send(Exchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.respond(code, "Content-Type", type, "Content-Length", String.valueOf(bytes.length));
        ex.out.write(bytes);
    }

    /** One connection: its request's path and headers (names in lower case), then one response. */
    private static final class Exchange implements AutoCloseable {
        final OutputStream out;
        final Map<String, String> headers = new HashMap<>();
        final String path;

        Exchange(Socket socket) throws IOException {
            out = new BufferedOutputStream(socket.getOutputStream());
            InputStream in = socket.getInputStream();
            String request = line(in);
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, Math.max(colon, 0)).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            path = URI.create(request.split(" ")[1]).getPath();
        }

        /** A request line, in ISO-8859-1, without its CR LF. */
        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new IOException("request cut short");
                }
                b.write(c);
            }
            return b.toString("ISO-8859-1").replaceAll("\r$", "");
        }

        /** The status line and the headers (name, value, ...; a null value is left out), names as written. */
        void respond(int code, String... header) throws IOException {
            StringBuilder sb = new StringBuilder("HTTP/1.0 ").append(code).append(code == 200 ? " OK" : " Not Found");
            for (int i = 0; i < header.length; i += 2) {
                if (header[i + 1] != null) {
                    sb.append("\r\n").append(header[i]).append(": ").append(header[i + 1]);
                }
            }
            out.write(sb.append("\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        }

        @Override
        public void close() throws IOException {
            out.flush();
        }
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** A small JSON reader for channels.json: objects, arrays, strings, true/false/null, numbers as text. */
    private static Object parse(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
        char c = s.charAt(p[0]++);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            while (true) {
                while (Character.isWhitespace(s.charAt(p[0]))) {
                    p[0]++;
                }
                char next = s.charAt(p[0]);
                if (next == '}' || next == ']') {
                    p[0]++;
                    return c == '{' ? map : list;
                }
                if (next == ',') {
                    p[0]++;
                } else if (c == '{') {
                    String key = (String) parse(s, p);
                    p[0] = s.indexOf(':', p[0]) + 1;
                    map.put(key, parse(s, p));
                } else {
                    list.add(parse(s, p));
                }
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (char ch = s.charAt(p[0]++); ch != '"'; ch = s.charAt(p[0]++)) {
                if (ch == '\\') {
                    ch = s.charAt(p[0]++);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16);
                        p[0] += 4;
                    } else if ("bfnrt".indexOf(ch) >= 0) {
                        ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                    }
                }
                sb.append(ch);
            }
            return sb.toString();
        }
        int end = p[0];
        while (end < s.length() && ",}] \t\r\n".indexOf(s.charAt(end)) < 0) {
            end++;
        }
        String word = s.substring(p[0] - 1, end);
        p[0] = end;
        return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word;
    }
}
