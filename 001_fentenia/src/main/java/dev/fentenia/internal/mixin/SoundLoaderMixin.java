package dev.fentenia.internal.mixin;

import dev.fentenia.internal.client.LiveStreams;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2960;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4237.class)
public abstract class SoundLoaderMixin {
    /**
     * Runs before the original getStream, so a stream registered in LiveStreams can take the place
     * of the normal load for that id.
     */
    @Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
    private void soundsystem$stream(class_2960 id, boolean repeatInstantly,
            CallbackInfoReturnable<CompletableFuture<class_4234>> callback) {
        class_4234 stream = LiveStreams.STREAMS.get(id);
        if (stream != null) {
            // An already completed future hands back the registered instance itself; unregistered
            // ids fall through to the original method.
            callback.setReturnValue(CompletableFuture.completedFuture(stream));
        }
    }
}
