package dev.fentenia.internal.mixin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.loader.Launcher;

class SourceMixinTest {

    @Test
    void eachSourceTickMeasuresItsEmitterStream() throws Throwable {
        Object[] seen = (Object[]) Launcher.call("dev.fentenia.internal.client.MixinRuns", "tick");
        // The content due at 1000 ms is heard first, then 50 ms more of it each rendered tick.
        assertArrayEquals(new double[] {1000, 1050, 1100, 1150}, (double[]) seen[0], 1e-6);
        // A source of another stream ticks on untouched.
        assertEquals(true, seen[1]);
    }
}
