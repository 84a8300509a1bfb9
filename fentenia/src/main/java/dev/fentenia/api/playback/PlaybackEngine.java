/*
 * Keeps one Entry per dimension-qualified position and channel, updated by received packets. Each
 * tick drops stale or vanished entries, ranks the rest by how far the listener stands outside
 * range, and gives MediaVoice instances to the best-ranked up to maxVoices while closing the
 * others. Track URLs are resolved on virtual threads and cached, and failed lookups are evicted so
 * they can be retried. The entries map is a plain HashMap shared by `receive`, `tick`, `clear` and
 * the `entries` view, with no locking.
 */
package dev.fentenia.api.playback;

import dev.fentenia.api.acoustics.Band;
import dev.fentenia.api.stream.MusicResolver;
import dev.fentenia.api.stream.Track;
import dev.fentenia.internal.client.LiveStreams;
import dev.fentenia.internal.client.MediaVoice;
import dev.fentenia.internal.client.VoiceHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4208;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Owns admitted broadcasts and a bounded set of local media voices. Candidates beyond
 * {@link EngineSettings#maxVoices()} remain catalogued virtually, so playback can be promoted when
 * the audible limit changes or the listener approaches.
 */
@Environment(EnvType.CLIENT)
public final class PlaybackEngine<S extends Playback> {
    /**
     * An entry with no packet for more than seven seconds is removed on the next tick.
     */
    private static final long STALE_MS = 7_000L;
    // A source this far beyond its owner's explicit range is representable by a monitor only.
    private static final int RANGE_MARGIN = 8;

    private final ClientClock clock;
    private final EngineSettings settings;
    private final PlaybackScene<S> scene;

    @Environment(EnvType.CLIENT)
    public static final class Entry<S extends Playback> {
        /**
         * `receive` overwrites `state` and `receivedMs` on each packet. `tick` creates and closes
         * `voice`.
         */
        S state;
        long receivedMs;
        MediaVoice<S> voice;

        public S state() {
            return state;
        }

        public String clientError() {
            // Returns an empty string when the entry currently has no voice.
            return voice == null ? "" : voice.error();
        }
    }

    @Environment(EnvType.CLIENT)
    private record Key(class_4208 pos, int channel) {
    }

    private final Map<Key, Entry<S>> entries = new HashMap<>();
    private final ExecutorService network = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * This access-ordered map is capped at 24 entries: adding a 25th URL evicts the least recently
     * requested future.
     */
    private final Map<String, CompletableFuture<Track>> resolved =
            new LinkedHashMap<>(16, 0.75F, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, CompletableFuture<Track>> eldest) {
                    return size() > 24;
                }
            };
    private MusicResolver resolver;
    /**
     * Each tick replaces this array wholesale rather than mutating it, so readers on other threads
     * see a complete set of bands.
     */
    private volatile double[] heard = new double[Band.COUNT];

    public PlaybackEngine(ClientClock clock, EngineSettings settings, PlaybackScene<S> scene) {
        this.clock = clock;
        this.settings = settings;
        this.scene = scene;
    }

    public ClientClock clock() {
        return clock;
    }

    public double[] heard() {
        return heard;
    }

    private final VoiceHost<S> host = new VoiceHost<>() {
        @Override public ClientClock clock() {
            return clock;
        }

        @Override public PlaybackScene<S> scene() {
            return scene;
        }

        @Override public int maxSources() {
            return settings.maxSources();
        }

        @Override public double maxEquipmentDelayMs() {
            return settings.maxEquipmentDelayMs();
        }

        @Override public boolean reverbEnabled() {
            return settings.reverb();
        }

        @Override public boolean propagationDelayEnabled() {
            return settings.propagationDelay();
        }

        @Override public boolean distortionEnabled() {
            return settings.distortion();
        }

        @Override public MusicResolver resolver() {
            return PlaybackEngine.this.resolver();
        }

        @Override public CompletableFuture<Track> resolve(String url) {
            return PlaybackEngine.this.resolve(url);
        }
    };

    public synchronized MusicResolver resolver() {
        // The resolver is created lazily under the engine lock, so all callers share one instance.
        if (resolver == null) resolver = new MusicResolver(settings.maxQueueSize());
        return resolver;
    }

    public synchronized CompletableFuture<Track> resolve(String url) {
        // Repeated requests for the same URL share one future, so several voices trigger a single
        // lookup.
        CompletableFuture<Track> future = resolved.get(url);
        if (future != null) return future;
        future = CompletableFuture.supplyAsync(() -> {
            try {
                // Only the first track of the resolver's result is used. Any exception is rethrown
                // with its message, or with a generic one if it has none.
                return resolver().resolve(url).get(0);
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage() == null
                        ? "Could not load this track." : e.getMessage(), e);
            }
        }, network);
        resolved.put(url, future);
        future.whenComplete((track, error) -> {
            // A failed lookup is dropped from the cache under the same lock the synchronized
            // methods use, so the next request tries again.
            if (error != null) synchronized (PlaybackEngine.this) {
                resolved.remove(url);
            }
        });
        return future;
    }

    public void receive(S packet) {
        class_310 client = class_310.method_1551();
        // Packets for any dimension other than the loaded world's are ignored.
        if (client.field_1687 == null
                || !client.field_1687.method_27983().method_29177().equals(packet.dimension())) return;
        Key key = new Key(class_4208.method_19443(class_5321.method_29179(
                class_7924.field_41223, packet.dimension()), packet.pos()), packet.channel());
        // The newest packet replaces the stored state, and its arrival time restarts the staleness
        // window.
        Entry<S> entry = entries.computeIfAbsent(key, ignored -> new Entry<>());
        entry.state = packet;
        entry.receivedMs = ClientClock.local();
    }

    public Collection<Entry<S>> entries() {
        return entries.values();
    }

    public Entry<S> entryAt(class_1937 world, class_2338 pos, int channel) {
        return entries.get(new Key(class_4208.method_19443(world.method_27983(), pos), channel));
    }

    public long positionMs(Playback state) {
        // While playing, the position is projected from the track clock at the estimated server
        // time. Otherwise the packet's stored position is used.
        return state.playing()
                ? (long) state.clock().positionAt(clock.now()) : state.positionMs();
    }

    public void tick(class_310 client) {
        // Without a world or player there is nothing to hear, so all entries and voices are
        // discarded.
        if (client.field_1687 == null || client.field_1724 == null) {
            clear();
            return;
        }

        long now = ClientClock.local();
        class_2960 dimension = client.field_1687.method_27983().method_29177();
        class_243 listener = client.field_1724.method_33571();
        List<Map.Entry<Double, Entry<S>>> wanted = new ArrayList<>();
        Iterator<Entry<S>> it = entries.values().iterator();
        while (it.hasNext()) {
            Entry<S> entry = it.next();
            S state = entry.state;
            // An entry is removed outright when it goes stale, belongs to another dimension, or
            // the scene no longer reports its source.
            boolean gone = now - entry.receivedMs > STALE_MS
                    || !state.dimension().equals(dimension)
                    || !scene.exists(client.field_1687, state);
            if (gone) {
                closeVoice(entry);
                it.remove();
                continue;
            }
            double margin = scene.nearestMargin(listener, state);
            boolean monitor = scene.monitorActive(client, state);
            // A voice is wanted only while playing, after the clock has synced, and when the
            // listener is within RANGE_MARGIN of range or a monitor is active. A monitored stream
            // is keyed −1e9 so it sorts ahead of every distance-ranked one.
            if (state.playing() && clock.ready()
                    && (margin <= RANGE_MARGIN || monitor)) {
                wanted.add(Map.entry(monitor ? -1_000_000_000.0 : margin, entry));
            } else {
                closeVoice(entry);
            }
        }

        // Sorting by ascending margin picks the closest streams first. With maxVoices 4 and six
        // candidates, the last two lose their voices but keep their entries, so they can be
        // promoted later.
        wanted.sort(Map.Entry.comparingByKey());
        for (int i = 0; i < wanted.size(); i++) {
            Entry<S> entry = wanted.get(i).getValue();
            if (i >= settings.maxVoices()) closeVoice(entry);
            else {
                // Voices are created lazily and then reused across ticks until closed.
                if (entry.voice == null) entry.voice = new MediaVoice<>(host);
                entry.voice.tick(client, entry.state);
            }
        }

        // Sums each live voice's per-band power, then takes square roots. Two voices each
        // reporting 0.09 in one band give sqrt(0.18) ≈ 0.424 for that band.
        double[] power = new double[Band.COUNT];
        for (Entry<S> entry : entries.values()) {
            if (entry.voice == null) continue;
            for (int b = 0; b < Band.COUNT; b++) power[b] += entry.voice.heardPower()[b];
        }
        for (int b = 0; b < Band.COUNT; b++) power[b] = Math.sqrt(power[b]);
        heard = power;
    }

    private void closeVoice(Entry<S> entry) {
        if (entry.voice == null) return;
        entry.voice.close();
        entry.voice = null;
    }

    /** Closes voices and removes broadcast state but leaves any direct HTTP stream untouched. */
    public void clear() {
        // Closes every voice before dropping the entries, so no voice outlives the map that refers
        // to it.
        for (Entry<S> entry : entries.values()) closeVoice(entry);
        entries.clear();
        heard = new double[Band.COUNT];
    }

    /** Clears the engine and closes every stream currently entrusted to {@link LiveStreams}. */
    public void stopAll() {
        clear();
        // `clear` only handles broadcast voices, so the separately held live streams are closed as
        // well.
        LiveStreams.closeAll();
    }
}
