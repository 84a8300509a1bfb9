package dev.fentenia.internal.client;

import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

import net.minecraft.class_1144;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4234;

/**
 * What the mixin tests run inside the launcher's class loader (the mixin package itself may hold mixins only): the
 * stand-in game playing emitter sounds, seen from outside through plain values.
 */
final class MixinRuns {

    private MixinRuns() {
    }

    /** Plays a sound whose stream is registered and one whose is not. */
    static Object[] play() {
        class_1144 sounds = class_310.method_1551().method_1483();
        EmitterSound live = new EmitterSound(new class_243(0, 0, 0), true);
        EmitterStream stream = registered(live);
        EmitterSound unregistered = new EmitterSound(new class_243(0, 0, 0), true);
        sounds.method_4873(live);
        sounds.method_4873(unregistered);
        Object[] seen = {sounds.method_4877(live), stream.queue().bufferedFrames(), sounds.method_4877(unregistered)};
        sounds.method_4870(live);
        return seen;
    }

    /** Plays an emitter sound beside one of another stream and ticks the client: what the emitter's queue measured. */
    static Object[] tick() {
        class_310 client = class_310.method_1551();
        class_1144 sounds = client.method_1483();
        EmitterSound emitter = new EmitterSound(new class_243(0, 0, 0), true);
        EmitterStream stream = registered(emitter);
        EmitterSound other = new EmitterSound(new class_243(0, 0, 0), true);
        LiveStreams.STREAMS.put(other.resource(), new class_4234() {
            public AudioFormat method_19719() {
                return new AudioFormat(8000, 16, 1, true, false);
            }

            public ByteBuffer method_19720(int bytes) {
                return ByteBuffer.allocateDirect(bytes);
            }

            public void close() {
            }
        });
        sounds.method_4873(emitter);
        sounds.method_4873(other);
        double[] heard = new double[4];
        for (int i = 0; i < heard.length; i++) {
            client.tick();
            heard[i] = stream.queue().measurement().audibleDueMs();
        }
        Object[] seen = {heard, sounds.method_4877(other)};
        sounds.method_4870(emitter);
        sounds.method_4870(other);
        return seen;
    }

    /** A stream for that sound holding one second of silence due at 1000 ms, registered under its resource. */
    private static EmitterStream registered(EmitterSound sound) {
        EmitterStream stream = new EmitterStream(null, null);
        stream.queue().offer(new float[44100 * stream.queue().channels()], 1000);
        LiveStreams.STREAMS.put(sound.resource(), stream);
        return stream;
    }
}
