// Replacement for the songs service that the app calls (Constants.baseUrl, phpBaseUrl, searchUrl,
// appUrl): a small HTTP server on 127.0.0.1 that answers from a catalogue file and a settings file.
package songsservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class SongsServer {

    /** Songs in the top list. */
    private static final int TOP = 10;
    /** Seconds of audio served for each song. */
    private static final int AUDIO_SECONDS = 2;
    private static final int SAMPLE_RATE = 8000;

    private final Gson gson = new Gson();
    private final File catalogueFile;
    private final File settingsFile;
    private final HttpServer server;

    /** Listens on 127.0.0.1 at port, or at a free port for 0. */
    public SongsServer(File catalogueFile, File settingsFile, int port) throws IOException {
        this.catalogueFile = catalogueFile;
        this.settingsFile = settingsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address that baseUrl names; phpBaseUrl is its api/ folder. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/api/configuraciones.json")) {
                send(exchange, 200, "application/json", Files.readAllBytes(settingsFile.toPath()));
            } else if (path.equals("/api/lista-de-entradita.json")) {
                sendJson(exchange, songs("", TOP, false));
            } else if (path.equals("/api/encuentra.php")) {
                JsonObject result = new JsonObject();
                result.add("video", songs(query.getOrDefault("buk", ""), Integer.MAX_VALUE, true));
                sendJson(exchange, result);
            } else if (path.equals("/@dude_search")) {
                int max = Integer.parseInt(query.getOrDefault("moreVideos", "20"));
                sendJson(exchange, songs(query.getOrDefault("q", ""), max, false));
            } else if (path.equals("/@dude_download")) {
                JsonArray urls = new JsonArray();
                String id = query.getOrDefault("vidID", "");
                if (indexOf(catalogue(), id) >= 0) urls.add(baseUrl() + "audio/" + id + ".m4a");
                sendJson(exchange, urls);
            } else if (path.startsWith("/audio/") && path.endsWith(".m4a")) {
                int index = indexOf(catalogue(), path.substring("/audio/".length(), path.length() - 4));
                if (index < 0) send(exchange, 404, "text/plain", "no such song".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, "audio/wav", tone(index));
            } else if (path.equals("/api/app/")) {
                send(exchange, 200, "text/html; charset=utf-8", appPage().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonArray catalogue() throws IOException {
        try (Reader reader = Files.newBufferedReader(catalogueFile.toPath(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonArray.class);
        }
    }

    /** Catalogue songs whose title holds text (ignoring case), at most max, in catalogue order. */
    private JsonArray songs(String text, int max, boolean encryptedIds) throws IOException {
        JsonArray out = new JsonArray();
        String needle = text.toLowerCase(Locale.ROOT);
        JsonArray catalogue = catalogue();
        for (int i = 0; i < catalogue.size() && out.size() < max; i++) {
            JsonObject song = catalogue.get(i).getAsJsonObject();
            if (!song.get("title").getAsString().toLowerCase(Locale.ROOT).contains(needle)) continue;
            JsonObject entry = new JsonObject();
            entry.add(encryptedIds ? "encrypted_id" : "id", song.get("id"));
            entry.add("title", song.get("title"));
            entry.add("duration", song.get("duration"));
            out.add(entry);
        }
        return out;
    }

    /** The place of the song with this id in the catalogue, or -1. */
    private static int indexOf(JsonArray catalogue, String id) {
        for (int i = 0; i < catalogue.size(); i++) {
            if (catalogue.get(i).getAsJsonObject().get("id").getAsString().equals(id)) return i;
        }
        return -1;
    }

    /** A WAV file: AUDIO_SECONDS of 8-bit mono sine, its pitch set by the song's place in the catalogue. */
    private static byte[] tone(int index) {
        int samples = SAMPLE_RATE * AUDIO_SECONDS;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        double frequency = 220 * Math.pow(2, index / 12.0);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
        }
        return wav.array();
    }

    private String appPage() throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Songs</title></head><body><h1>Songs</h1><ul>");
        for (JsonElement element : catalogue()) {
            JsonObject song = element.getAsJsonObject();
            html.append("<li>").append(song.get("title").getAsString().replace("&", "&amp;").replace("<", "&lt;"))
                    .append(" (").append(song.get("duration").getAsString()).append(")</li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
