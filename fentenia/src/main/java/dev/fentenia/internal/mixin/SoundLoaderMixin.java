/*
 * Intercepts the loading of streamed sounds. A lookup in LiveStreams.STREAMS by identifier decides
 * the outcome: a registered stream is returned as an already completed future, which cancels the
 * normal load, and otherwise the original method runs untouched.
 */
package dev.fentenia.internal.mixin;

import dev.fentenia.internal.client.LiveStreams;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Serves a registered live stream in place of the streamed sound loaded under the same identifier. */
@Environment(EnvType.CLIENT)
@Mixin(class_4237.class)
public abstract class SoundLoaderMixin {

    @Inject(method = "loadStreamed", at = @At("HEAD"), cancellable = true)
    private void soundsystem$stream(class_2960 id, boolean repeatInstantly,
            CallbackInfoReturnable<CompletableFuture<class_4234>> callback) {
        class_4234 stream = LiveStreams.STREAMS.get(id);
        // With no registered stream the callback is left alone, so the normal streamed load
        // proceeds.
        if (stream != null)
            callback.setReturnValue(CompletableFuture.completedFuture(stream));
    }
}
