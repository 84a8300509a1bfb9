package dev.fentenia.internal.client;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_4234;

/**
 * Registry of live audio streams, keyed by the {@link class_2960 Identifier} of the {@link EmitterSound} that plays
 * each one.
 */
@Environment(EnvType.CLIENT)
public final class LiveStreams {

	/**
	 * Entries are keyed by EmitterSound.resource(), put when a source starts and removed on close.
	 */
	public static final Map<class_2960, class_4234> STREAMS = new ConcurrentHashMap<>();

	private LiveStreams() {
	}

	public static void closeAll() {
		STREAMS.values().forEach(stream -> {
			try {
				// An IOException from one stream is ignored so the rest still close, and the map
				// is then cleared.
				stream.close();
			} catch (IOException ignored) {
			}
		});
		STREAMS.clear();
	}
}
