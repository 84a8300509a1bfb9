/*
 * Loads client engine limits from fentenia.json in the platform config directory, creating that
 * file from soundsystem.json when it is absent. After Gson fills the fields, `clamp` bounds the
 * three numeric limits. The file is then rewritten whenever its parsed content serialises
 * differently, so missing, extra, reordered or out-of-range fields are normalised on disk. Any
 * failure on the new file becomes an IllegalStateException, whereas failures on the legacy file
 * fall back to defaults.
 */
package dev.fentenia.api.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import dev.fentenia.internal.Platform;

/** Client engine limits stored separately from each game's own equipment configuration. */
public final class LibConfig {
    /**
     * Gson builds the object through the implicit no-argument constructor, so these initialisers
     * remain in effect for keys absent from the file.
     */
    public int maxQueueSize = 100;
    public int maxMediaVoices = 16;
    public int maxVirtualSources = 12;
    public boolean enableReverb = true;
    public boolean enablePropagationDelay = true;
    public boolean enableDistortion = true;

    private static final String FILE = "fentenia.json";
    private static final String LEGACY_FILE = "soundsystem.json";

    public static LibConfig load() {
        return load(Platform.get().configDir());
    }

    static LibConfig load(Path directory) {
        Path path = directory.resolve(FILE);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            if (!Files.exists(path)) {
                // A first FenteNia launch carries over limits from the old shared file.
                Files.writeString(path, gson.toJson(carriedOver(directory.resolve(LEGACY_FILE))));
            }
            LibConfig config = gson.fromJson(Files.readString(path), LibConfig.class);
            // Gson yields null for empty content, which is treated as an unreadable file rather
            // than as defaults.
            if (config == null) throw new IOException("Invalid fentenia.json fields");
            config.clamp();
            String complete = gson.toJson(config);
            // The file is re-parsed as a plain JSON tree and printed the same way, so only genuine
            // content differences trigger a rewrite.
            if (!complete.equals(gson.toJson(gson.fromJson(Files.readString(path), JsonElement.class)))) {
                Files.writeString(path, complete);
            }
            return config;
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load config/" + FILE, e);
        }
    }

    private void clamp() {
        // The upper bounds are 100 queued items, 32 voices and 24 virtual sources. The lower
        // bounds are 1, 1 and 2.
        maxQueueSize = Math.clamp(maxQueueSize, 1, 100);
        maxMediaVoices = Math.clamp(maxMediaVoices, 1, 32);
        maxVirtualSources = Math.clamp(maxVirtualSources, 2, 24);
    }

    /**
     * Reads each known key on its own, so a missing or wrongly typed value keeps its default. Any
     * exception while reading yields a fresh default config instead.
     */
    private static LibConfig carriedOver(Path legacy) {
        LibConfig config = new LibConfig();
        if (!Files.exists(legacy)) return config;
        try {
            JsonObject old = new GsonBuilder().create().fromJson(Files.readString(legacy), JsonObject.class);
            if (old == null) return config;
            config.maxQueueSize = integer(old, "maxQueueSize", config.maxQueueSize);
            config.maxVirtualSources = integer(old, "maxVirtualSources", config.maxVirtualSources);
            config.enableReverb = bool(old, "enableReverb", config.enableReverb);
            config.enablePropagationDelay = bool(old, "enablePropagationDelay", config.enablePropagationDelay);
            config.enableDistortion = bool(old, "enableDistortion", config.enableDistortion);
            int voices = integer(old, "maxMediaVoices", config.maxMediaVoices);
            // A legacy voice limit of exactly 4 becomes 16 when configVersion is missing or below
            // 3. Every other value is carried over and later clamped.
            if (integer(old, "configVersion", 0) < 3 && voices == 4) voices = 16;
            config.maxMediaVoices = voices;
            return config;
        } catch (IOException | RuntimeException e) {
            return new LibConfig();
        }
    }

    private static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive()
                && json.get(key).getAsJsonPrimitive().isNumber() ? json.get(key).getAsInt() : fallback;
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive()
                && json.get(key).getAsJsonPrimitive().isBoolean() ? json.get(key).getAsBoolean() : fallback;
    }
}
