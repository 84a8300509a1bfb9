package dev.fentenia.internal.client;

import dev.fentenia.api.acoustics.Band;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One span of audio: the interleaved band buffer plus when it plays and its content-time start.
 *
 * @param bands interleaved {@link #CHANNELS}-channel floats, one frame per group of {@link #CHANNELS}
 * @param dueMs when this span is due to be audible
 * @param uMs the content time at the start of the span
 */
@Environment(EnvType.CLIENT)
record AudioChunk(float[] bands, double dueMs, double uMs) {

	/** Channel count: the {@link Band#COUNT} bands for the left ear, then the same bands again for the right ear. */
	static final int CHANNELS = Band.COUNT * 2;

	/**
	 * The content time starts out equal to the due time.
	 */
	AudioChunk(float[] bands, double dueMs) {
		this(bands, dueMs, dueMs);
	}

	int frames() {
		return bands.length / CHANNELS;
	}

	double endMs() {
		// At 44 100 frames per second, 2205 frames span 50 ms.
		return dueMs + frames() * 1000.0 / 44100.0;
	}

	double uEndMs() {
		return uMs + frames() * 1000.0 / 44100.0;
	}

	/** The leading {@code count} frames, or {@code null} when there are none. */
	AudioChunk head(int count) {
		// Callers must handle null. A count covering every frame returns this same instance, not a
		// copy.
		if (count <= 0) {
			return null;
		}
		if (count >= frames()) {
			return this;
		}
		return new AudioChunk(Arrays.copyOfRange(bands, 0, count * CHANNELS), dueMs, uMs);
	}

	/** The span minus its leading {@code skipFrames}, or {@code null} when nothing remains. */
	AudioChunk without(int skipFrames) {
		if (skipFrames <= 0) {
			return this;
		}
		if (skipFrames >= frames()) {
			return null;
		}
		// Both the due time and the content time move by the skipped span, so the rest stays
		// aligned.
		double moved = skipFrames * 1000.0 / 44100.0;
		return new AudioChunk(Arrays.copyOfRange(bands, skipFrames * CHANNELS, bands.length), dueMs + moved,
			uMs + moved);
	}
}
