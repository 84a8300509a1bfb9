package dev.fentenia.internal.mixin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import standin.loader.Launcher;

class SoundLoaderMixinTest {

    @Test
    void aRegisteredStreamIsPlayedInPlaceOfTheLoad() throws Throwable {
        // The source took four 50 ms buffers from the very stream; the unregistered sound found no file to play.
        assertArrayEquals(new Object[] {true, 44100 - 4 * 2205, false},
                (Object[]) Launcher.call("dev.fentenia.internal.client.MixinRuns", "play"));
    }
}
