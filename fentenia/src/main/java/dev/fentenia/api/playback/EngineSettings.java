/*
 * Immutable engine limits and effect switches. DEFAULT allows four voices, twelve sources, a queue
 * of 100 and a 500 ms delay cap, with all effects on.
 */
package dev.fentenia.api.playback;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Client playback limits supplied to the playback engine. */
@Environment(EnvType.CLIENT)
public record EngineSettings(
        int maxVoices,
        int maxSources,
        int maxQueueSize,
        double maxEquipmentDelayMs,
        boolean reverb,
        boolean propagationDelay,
        boolean distortion) {
    public static final EngineSettings DEFAULT = new EngineSettings(
            4, 12, 100, 500.0, true, true, true);
}
