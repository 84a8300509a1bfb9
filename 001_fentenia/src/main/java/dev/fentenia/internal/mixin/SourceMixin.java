package dev.fentenia.internal.mixin;

import dev.fentenia.internal.client.EmitterStream;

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

@Mixin(class_4224.class)
public abstract class SourceMixin {
    @Shadow @Final
    private int field_18893;

    @Shadow @Nullable
    private class_4234 field_18896;

    /**
     * Runs at HEAD, so the emitter sees the source's state before the rest of updateStream acts on
     * it; other stream types are ignored.
     */
    @Inject(method = "updateStream", at = @At("HEAD"))
    private void soundsystem$measure(CallbackInfo callback) {
        if (this.field_18896 instanceof EmitterStream) {
            EmitterStream emitter = (EmitterStream) this.field_18896;
            int queued = AL10.alGetSourcei(this.field_18893, AL10.AL_BUFFERS_QUEUED);
            int offset = AL10.alGetSourcei(this.field_18893, AL11.AL_SAMPLE_OFFSET);
            boolean playing = AL10.alGetSourcei(this.field_18893, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
            // System.nanoTime has an arbitrary origin, so only differences between these
            // millisecond stamps mean anything.
            emitter.measure(queued, offset, playing, System.nanoTime() / 1_000_000L);
        }
    }
}
