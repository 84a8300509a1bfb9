// Stand-in for the game's block state: a block, and the block tags it belongs to (see README: stand-ins).
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_2680 {
    /** Each block tag's members, read once from the classpath. */
    private static final Map<class_6862<?>, Set<class_2960>> TAGS = new ConcurrentHashMap<>();

    final class_2248 block;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return TAGS.computeIfAbsent(tag, class_2680::read).contains(block.id);
    }

    /** Reads {@code data/<namespace>/tags/block/<path>.json}; a missing file is an empty tag. */
    private static Set<class_2960> read(class_6862<?> tag) {
        Set<class_2960> members = new HashSet<>();
        String file = "data/" + tag.id.namespace + "/tags/block/" + tag.id.method_12832() + ".json";
        try (InputStream in = class_2680.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) return members;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement value : json.getAsJsonArray("values")) {
                String id = value.getAsString();
                int colon = id.indexOf(':');
                members.add(colon < 0 ? class_2960.method_60655("minecraft", id)
                        : class_2960.method_60655(id.substring(0, colon), id.substring(colon + 1)));
            }
            return members;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
