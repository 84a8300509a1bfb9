package dev.fentenia.internal.client;

import dev.fentenia.api.playback.ClientClock;
import dev.fentenia.api.playback.Playback;
import dev.fentenia.api.playback.PlaybackScene;
import dev.fentenia.api.stream.MusicResolver;
import dev.fentenia.api.stream.Track;

import java.util.concurrent.CompletableFuture;

/** The services and settings the client-side playback code needs from its host. */
public interface VoiceHost<S extends Playback> {
    ClientClock clock();

    PlaybackScene<S> scene();

    /**
     * All values come from the host; this interface supplies no defaults.
     */
    int maxSources();

    double maxEquipmentDelayMs();

    boolean reverbEnabled();

    boolean propagationDelayEnabled();

    boolean distortionEnabled();

    MusicResolver resolver();

    /**
     * Asynchronous; the future completes with the resolved track.
     */
    CompletableFuture<Track> resolve(String query);
}
