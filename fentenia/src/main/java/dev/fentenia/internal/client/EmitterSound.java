package dev.fentenia.internal.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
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
 * One anonymous streamed sound handed to the vanilla sound engine, which owns its OpenAL source.
 *
 * <p>Each instance gets a random identifier; {@link #resource()} names the stream registered for it in
 * {@link LiveStreams}. Volume, position and speed are set from outside each tick.
 */
@Environment(EnvType.CLIENT)
public final class EmitterSound extends class_1102 implements class_1117 {

	public EmitterSound(class_243 position, boolean relative) {
		// The random UUID path keeps each instance's identifier, and so its stream key, distinct.
		super(class_2960.method_60655("soundsystem", "live/" + UUID.randomUUID()), class_3419.field_15247,
			class_1113.method_43221());
		field_5439 = position.field_1352;
		field_5450 = position.field_1351;
		field_5449 = position.field_1350;
		field_5442 = 1;
		field_5441 = 1;
		field_18936 = relative;
		field_5440 = class_1113.class_1114.field_5478;
	}

	/** Builds the streamed sound entry for this instance's identifier. */
	public class_1146 method_4783(class_1144 manager) {
		field_5444 = new class_1111(field_5448, class_5862.method_33908(1), class_5862.method_33908(1), 1,
			class_1111.class_1112.field_5474, true, false, 16);
		return new class_1146(field_5448, null);
	}

	/** The identifier under which this sound's stream is looked up. */
	public class_2960 resource() {
		// This is built from the same path as the identifier. It must match the key the stream is
		// put under in LiveStreams.
		return class_2960.method_60655("soundsystem", "sounds/" + field_5448.method_12832() + ".ogg");
	}

	/**
	 * Sets the volume, floored at 0.0001 rather than zero.
	 *
	 * @param value The gain
	 */
	public void volume(float value) {
		// Zero and negative values are raised to the floor as well.
		field_5442 = Math.max(value, 0.0001F);
	}

	public void position(class_243 where) {
		field_5439 = where.field_1352;
		field_5450 = where.field_1351;
		field_5449 = where.field_1350;
	}

	public void speed(float value) {
		field_5441 = value;
	}

	/** Nothing to update per tick; state is pushed from outside. */
	public void method_16896() {
	}

	/** Never reports itself done. */
	public boolean method_4793() {
		// Ending is left to VirtualSource.close, which stops the sound explicitly.
		return false;
	}

}
