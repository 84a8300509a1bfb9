package dev.fentenia.fabric;

import dev.fentenia.internal.Platform;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Fabric's {@link Platform}: the config directory via {@link FabricLoader}. */
public final class FabricPlatform implements Platform {

    @Override
    public Path configDir() {
        // The loader instance and its config directory are looked up anew on every call.
        return FabricLoader.getInstance().getConfigDir();
    }
}
