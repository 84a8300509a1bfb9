package dev.fentenia.internal.mixin;

import dev.fentenia.internal.client.EmitterStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4224;
import net.minecraft.class_4234;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On every tick of a source playing an {@link EmitterStream}, hands the OpenAL queue length, sample offset and play
 * state of that source to the stream.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4224.class)
public abstract class SourceMixin {

    @Shadow @Final private int field_18893; //== pointer
    @Shadow @Nullable private class_4234 field_18896; //== stream

    @Inject(method = "tick", at = @At("HEAD"))
    private void soundsystem$measure(CallbackInfo callback) {
        // Other streams are left alone; the pattern test also rules out null.
        if (field_18896 instanceof EmitterStream emitter) {
            // All three values come from the source's own OpenAL id.
            int queued = AL10.alGetSourcei(field_18893, AL10.AL_BUFFERS_QUEUED);
            int offset = AL10.alGetSourcei(field_18893, AL11.AL_SAMPLE_OFFSET);
            boolean playing = AL10.alGetSourcei(field_18893, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
            // Milliseconds from nanoTime do not follow changes to the wall clock; only differences
            // between calls mean anything.
            emitter.measure(queued, offset, playing, System.nanoTime() / 1_000_000L);
        }
    }
}
