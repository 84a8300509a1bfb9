package dev.fentenia.internal.client;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_4234;

/**
 * The streams currently owned by playing {@link EmitterSound}s, keyed by their {@code .ogg}
 * resource.
 */
public final class LiveStreams {

    /**
     * Entries are added when a VirtualSource starts and removed when it closes.
     */
    public static final Map<class_2960, class_4234> STREAMS = new ConcurrentHashMap<>();

    private LiveStreams() {}

    /** Closes every live stream and forgets them. */
    public static void closeAll() {
        // A failing close is ignored, so the remaining streams are still closed and the map is
        // still cleared.
        STREAMS.values().forEach(stream -> { try { stream.close(); } catch (IOException ignored) {} });
        STREAMS.clear();
    }
}
