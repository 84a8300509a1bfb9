package dev.fentenia.internal.client;

import dev.fentenia.api.playback.ClientClock;
import dev.fentenia.api.playback.Playback;
import dev.fentenia.api.playback.PlaybackScene;
import dev.fentenia.api.stream.MusicResolver;
import dev.fentenia.api.stream.Track;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * What the client voice machinery needs from its host.
 *
 * @param <S> the concrete playback state type
 */
@Environment(EnvType.CLIENT)
public interface VoiceHost<S extends Playback> {

	ClientClock clock();

	/** The playback scene of this host. */
	PlaybackScene<S> scene();

	/** Maximum number of sources. */
	int maxSources();

	double maxEquipmentDelayMs();

	boolean reverbEnabled();

	boolean propagationDelayEnabled();

	boolean distortionEnabled();

	/** How a track name resolves to audio. */
	MusicResolver resolver();

	/** Resolves a track by name. */
	CompletableFuture<Track> resolve(String name);
}
