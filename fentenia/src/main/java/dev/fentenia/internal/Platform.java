package dev.fentenia.internal;

import java.nio.file.Path;
import java.util.ServiceLoader;

/**
 * The seam where SoundSystem Lib meets a mod loader. Each loader module supplies an implementation
 * reached through {@link java.util.ServiceLoader}, so the core needs no compile-time dependency on a loader.
 */
public interface Platform {

    /** The mod's config directory under the running game. */
    Path configDir();

    /** The platform for the loader this process runs under. */
    static Platform get() {
        return Holder.INSTANCE;
    }

    /**
     * Nested holder: the JVM initialises it once, on the first get(), so the service lookup runs
     * lazily and every caller shares one instance.
     */
    final class Holder {
        /**
         * With no implementation, the first get() throws ExceptionInInitializerError and later
         * calls throw NoClassDefFoundError. With several implementations, the first one found
         * wins.
         */
        private static final Platform INSTANCE = ServiceLoader
                .load(Platform.class, Platform.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "SoundSystem Lib found no mod loader module (fabric or neoforge)"));

        private Holder() {}
    }
}
