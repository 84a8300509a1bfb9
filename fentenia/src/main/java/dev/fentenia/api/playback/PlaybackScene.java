package dev.fentenia.api.playback;

import dev.fentenia.api.acoustics.EmitterPart;
import dev.fentenia.api.effects.Effect;
import dev.fentenia.api.effects.EffectFactory;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

/** Client adapter for source geometry and scene-specific stream effects. */
@Environment(EnvType.CLIENT)
public interface PlaybackScene<S extends Playback> {
    List<EmitterPart> emitters(S state);

    /** Owner range multiplier. */
    double rangeScale(S state);

    /** Signed distance of the listener outside the owner's range area. */
    double nearestMargin(class_243 listener, S state);

    /**
     * Returning false drops the broadcast and its voice on the next tick.
     */
    boolean exists(class_638 world, S state);

    /**
     * When true, the source is a voice candidate at any distance and is ranked before all others.
     */
    default boolean monitorActive(class_310 client, S state) {
        return false;
    }

    default Effect beatEffect(S state) {
        return Effect.NONE;
    }

    default Effect colorEffect(S state) {
        return Effect.NONE;
    }

    default double beatFrames(S state) {
        return 0.0;
    }

    /**
     * The default factory gives pass-through units, so scenes without effects need not override
     * it.
     */
    default EffectFactory effects() {
        return EffectFactory.NONE;
    }
}
