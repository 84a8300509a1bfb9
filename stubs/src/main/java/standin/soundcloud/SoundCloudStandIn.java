// Stands in for SoundCloud's servers: the web site (home page, the script carrying the client id,
// on.soundcloud.com short links), the API (resolve, tracks by id, stream locations) and the media
// host, all built from a catalogue folder and reached through ConnectProxy.
package standin.soundcloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * SoundCloud's servers over a catalogue folder, which holds per track NAME.json
 * ({@code {"kind": "track", "id", "title", "artist", "duration" (ms), "preview"?, "short"?}}) with
 * its HLS files in the folder NAME, per playlist NAME.json ({@code {"kind": "playlist", "id",
 * "title", "artist", "tracks": [ids], "short"?}}) and server.p12, the TLS key (password
 * {@value #PASSWORD}). Pages live at https://soundcloud.com/ARTIST/NAME and, for playlists,
 * https://soundcloud.com/ARTIST/sets/NAME, the artist in lower case with dashes for spaces.
 */
public final class SoundCloudStandIn implements AutoCloseable {

    public static final String PASSWORD = "standin";

    private static final String API = "https://api-v2.soundcloud.com";
    /** The name of a file served from a track's folder. */
    private static final Pattern FILE = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    /** A track or playlist of the catalogue. */
    private record Entry(String name, JsonObject meta, String path, String authorization) {
        long id() {
            return meta.get("id").getAsLong();
        }

        boolean has(String key) {
            return meta.has(key) && meta.get(key).getAsBoolean();
        }

        String text(String key) {
            return meta.get(key).getAsString();
        }
    }

    private final Path catalogue;
    private final Map<String, Entry> byPath = new HashMap<>();
    private final Map<Long, Entry> byId = new TreeMap<>();
    private final Map<String, Entry> byShort = new HashMap<>();
    /** The stream addresses handed out, by their token. */
    private final Map<String, Entry> streams = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final ConnectProxy proxy;
    private volatile String clientId = token(32);
    /** Counts the client ids, so each one comes in a script of its own name. */
    private volatile int scriptVersion = 1;

    /** Serves on httpsPort (0 for any) behind a proxy on proxyPort, both on 127.0.0.1. */
    public SoundCloudStandIn(Path catalogue, int httpsPort, int proxyPort)
            throws IOException, GeneralSecurityException {
        this.catalogue = catalogue;
        try (var files = Files.newDirectoryStream(catalogue, "*.json")) {
            for (var file : files) {
                var meta = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                var name = file.getFileName().toString().replace(".json", "");
                var user = meta.get("artist").getAsString().toLowerCase(Locale.ROOT).replace(' ', '-');
                var kind = meta.get("kind").getAsString();
                var entry = new Entry(name, meta,
                        "/" + user + (kind.equals("playlist") ? "/sets/" : "/") + name, token(24));
                byPath.put(entry.path(), entry);
                byId.put(entry.id(), entry);
                if (meta.has("short")) byShort.put(entry.text("short"), entry);
            }
        }
        var keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(catalogue.resolve("server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        var managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        var tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", this::handle);
        server.start();
        proxy = new ConnectProxy(proxyPort, server.getAddress().getPort());
    }

    /** Usage: SoundCloudStandIn CATALOGUE HTTPS_PORT PROXY_PORT */
    public static void main(String[] args) throws Exception {
        var standIn = new SoundCloudStandIn(Path.of(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("SoundCloud stand-in: proxy on 127.0.0.1:" + args[2] + ", client id " + standIn.clientId());
    }

    /** The client id the API accepts now, and the one the home page's script carries. */
    public String clientId() {
        return clientId;
    }

    /** Accepts only this client id from now on; the home page lists a new script carrying it. */
    public void clientId(String id) {
        clientId = id;
        scriptVersion++;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            var host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            var uri = exchange.getRequestURI();
            var path = uri.getPath();
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (var pair : uri.getRawQuery().split("&")) {
                    var kv = pair.split("=", 2);
                    query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            switch (host) {
                case "soundcloud.com", "www.soundcloud.com", "m.soundcloud.com" -> {
                    // Any path but / gives 404 in this stub, unlike soundcloud.com, which also
                    // serves artist, track and playlist pages at such paths.
                    if (!path.equals("/")) { send(exchange, 404, null, null); return; }
                    // The home page here is an empty body with a single script tag, unlike the
                    // real page, which lists several scripts.
                    send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head>"
                            + "<script crossorigin src=\"https://a-v2.sndcdn.com/assets/app-" + scriptVersion
                            + ".js\"></script></head><body></body></html>").getBytes(StandardCharsets.UTF_8));
                }
                case "a-v2.sndcdn.com" -> {
                    if (!path.equals("/assets/app-" + scriptVersion + ".js")) { send(exchange, 404, null, null); return; }
                    // The script here holds only a small config object with the client id, whereas
                    // the real app scripts are large bundles in which the client id sits among
                    // other code.
                    send(exchange, 200, "application/javascript", ("var config={env:\"production\",client_id:\""
                            + clientId + "\"};").getBytes(StandardCharsets.UTF_8));
                }
                case "on.soundcloud.com" -> {
                    var entry = byShort.get(path.substring(1));
                    if (entry == null) { send(exchange, 404, null, null); return; }
                    exchange.getResponseHeaders().set("Location", "https://soundcloud.com" + entry.path() + "?si=standin");
                    send(exchange, 302, null, null);
                }
                case "api-v2.soundcloud.com" -> api(exchange, path, query);
                case "cf-hls-media.sndcdn.com" -> media(exchange, path);
                default -> send(exchange, 404, null, null);
            }
        }
    }

    private void api(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (!clientId.equals(query.get("client_id"))) { send(exchange, 401, null, null); return; }
        JsonElement answer = null;
        if (path.equals("/resolve")) {
            Entry entry;
            try {
                entry = byPath.get(URI.create(query.getOrDefault("url", "")).getPath());
            } catch (IllegalArgumentException e) {
                entry = null;
            }
            if (entry != null) answer = entry.text("kind").equals("playlist") ? playlist(entry) : track(entry);
        } else if (path.equals("/tracks")) {
            var ids = List.of(query.getOrDefault("ids", "").split(","));
            var found = new JsonArray();
            // In the order of the ids, not of the request.
            for (var entry : byId.values()) {
                if (ids.contains(String.valueOf(entry.id())) && entry.text("kind").equals("track")) found.add(track(entry));
            }
            answer = found;
        } else if (path.startsWith("/media/soundcloud:tracks:") && path.endsWith("/stream/hls")) {
            var entry = byId.get(Long.parseLong(path.split("[:/]")[4]));
            if (entry == null) { send(exchange, 404, null, null); return; }
            if (!entry.authorization().equals(query.get("track_authorization"))) { send(exchange, 403, null, null); return; }
            var token = token(24);
            streams.put(token, entry);
            var location = new JsonObject();
            location.addProperty("url", "https://cf-hls-media.sndcdn.com/media/" + token + "/index.m3u8");
            answer = location;
        }
        if (answer == null) { send(exchange, 404, null, null); return; }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The files of a track's folder, under a token that a stream location handed out. */
    private void media(HttpExchange exchange, String path) throws IOException {
        var parts = path.split("/");
        var entry = parts.length == 4 && parts[1].equals("media") ? streams.get(parts[2]) : null;
        if (entry == null) { send(exchange, 403, null, null); return; }
        var file = catalogue.resolve(entry.name()).resolve(parts[3]);
        if (!FILE.matcher(parts[3]).matches() || !Files.isRegularFile(file)) { send(exchange, 404, null, null); return; }
        send(exchange, 200, parts[3].endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "audio/mp4",
                Files.readAllBytes(file));
    }

    private JsonObject track(Entry entry) {
        boolean preview = entry.has("preview");
        long duration = entry.meta().get("duration").getAsLong();
        var format = new JsonObject();
        format.addProperty("protocol", "hls");
        format.addProperty("mime_type", "audio/mp4; codecs=\"mp4a.40.2\"");
        var transcoding = new JsonObject();
        transcoding.addProperty("url", API + "/media/soundcloud:tracks:" + entry.id() + "/aac-hls/stream/hls");
        transcoding.addProperty("preset", "aac_1_0");
        transcoding.addProperty("duration", preview ? 30_000 : duration);
        transcoding.addProperty("snipped", preview);
        transcoding.addProperty("quality", "sq");
        transcoding.add("format", format);
        var transcodings = new JsonArray();
        transcodings.add(transcoding);
        var media = new JsonObject();
        media.add("transcodings", transcodings);
        var json = compact(entry);
        json.addProperty("title", entry.text("title"));
        json.addProperty("permalink_url", "https://soundcloud.com" + entry.path());
        json.addProperty("duration", preview ? 30_000 : duration);
        json.addProperty("full_duration", duration);
        json.addProperty("streamable", true);
        json.addProperty("track_authorization", entry.authorization());
        json.add("user", user(entry));
        json.add("media", media);
        return json;
    }

    /** A track as a playlist lists it past its first: id and kind, no title or media. */
    private static JsonObject compact(Entry entry) {
        var json = new JsonObject();
        json.addProperty("kind", "track");
        json.addProperty("id", entry.id());
        json.addProperty("policy", entry.has("preview") ? "SNIP" : "ALLOW");
        return json;
    }

    private JsonObject playlist(Entry entry) {
        var tracks = new JsonArray();
        for (var id : entry.meta().getAsJsonArray("tracks")) {
            var track = byId.get(id.getAsLong());
            if (track != null) tracks.add(tracks.isEmpty() ? track(track) : compact(track));
        }
        var json = new JsonObject();
        json.addProperty("kind", "playlist");
        json.addProperty("id", entry.id());
        json.addProperty("title", entry.text("title"));
        json.addProperty("permalink_url", "https://soundcloud.com" + entry.path());
        json.addProperty("track_count", tracks.size());
        json.add("user", user(entry));
        json.add("tracks", tracks);
        return json;
    }

    private static JsonObject user(Entry entry) {
        var user = new JsonObject();
        user.addProperty("username", entry.text("artist"));
        user.addProperty("permalink", entry.path().split("/")[1]);
        return user;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
    }

    private String token(int length) {
        var chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        var out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(chars.charAt(random.nextInt(chars.length())));
        return out.toString();
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        server.stop(0);
    }
}
