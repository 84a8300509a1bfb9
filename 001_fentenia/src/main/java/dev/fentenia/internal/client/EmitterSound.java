package dev.fentenia.internal.client;

import java.util.UUID;

import net.minecraft.class_1102;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3419;
import net.minecraft.class_5862;

/**
 * A live ticking sound instance that plays its {@link EmitterStream} at an emitter position
 * through the standard sound engine.
 */
public final class EmitterSound extends class_1102 implements class_1117 {

    public EmitterSound(class_243 position, boolean relative) {
        // The random UUID gives each instance its own id, so two live sounds never share a key in
        // LiveStreams.
        super(class_2960.method_60655("soundsystem", "live/" + UUID.randomUUID()),
                class_3419.field_15247, class_1113.method_43221());
        // These are the same three fields that position() updates.
        this.field_5439 = position.field_1352;
        this.field_5450 = position.field_1351;
        this.field_5449 = position.field_1350;
        this.field_5442 = 1.0F;
        this.field_5441 = 1.0F;
        this.field_18936 = relative;
        this.field_5440 = class_1113.class_1114.field_5478;
    }

    @Override
    public class_1146 method_4783(class_1144 manager) {
        // Built from field_5448, the same id that resource() derives its path from.
        this.field_5444 = new class_1111(field_5448, class_5862.method_33908(1.0F), class_5862.method_33908(1.0F), 1,
                class_1111.class_1112.field_5474, true, false, 16);
        return new class_1146(field_5448, null);
    }

    /** The {@code .ogg} resource under which the stream is registered in {@link LiveStreams}. */
    public class_2960 resource() {
        // VirtualSource registers and removes the stream under this value, so it must stay stable
        // for the life of the instance.
        return class_2960.method_60655("soundsystem", "sounds/" + field_5448.method_12832() + ".ogg");
    }

    /** Sets the volume, kept just above zero. */
    public void volume(float gain) {
        // A gain of zero or below still leaves 1.0e-4.
        this.field_5442 = Math.max(gain, 1.0e-4f);
    }

    /** Updates the emitter position before the engine's next spatialisation pass. */
    public void position(class_243 position) {
        this.field_5439 = position.field_1352;
        this.field_5450 = position.field_1351;
        this.field_5449 = position.field_1350;
    }

    /** The source pitch. */
    public void speed(float playbackSpeed) {
        // Not clamped; the caller's value is passed through as it is.
        this.field_5441 = playbackSpeed;
    }

    @Override
    public void method_16896() {
        // Pitch, volume and position are set from outside; nothing changes per tick.
    }

    @Override
    public boolean method_4793() {
        return false;
    }
}
