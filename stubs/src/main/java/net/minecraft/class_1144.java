// Stand-in for the game's sound manager and sound engine: plays sound instances on OpenAL sources of OpenAL Soft's
// loopback device, which renders 50 ms of the mix each client tick, into a WAV file when one is set (see README:
// stand-ins).
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;

public class class_1144 {
    private static final int RATE = 44100, TICK_FRAMES = RATE / 20;

    private final class_4237 loader = new class_4237();
    private final Map<class_1113, class_4224> playing = new LinkedHashMap<>();
    /** One tick of the mix: stereo 16-bit little-endian frames. */
    private final ByteBuffer mix = ByteBuffer.allocateDirect(TICK_FRAMES * 4).order(ByteOrder.LITTLE_ENDIAN);
    private long device;
    private FileChannel wav;
    private long wavBytes;

    public void method_4873(class_1113 sound) {
        class_1102 instance = (class_1102) sound;
        instance.method_4783(this);
        class_4234 stream;
        try {
            stream = loader.loadStreamed(instance.field_5444.location(), false).join();
        } catch (CompletionException e) {
            return; // the game logs a failed load and plays nothing
        }
        open();
        class_4224 source = new class_4224(AL10.alGenSources());
        source.stream(stream);
        source.set(instance);
        AL10.alSourcePlay(source.id());
        playing.put(sound, source);
    }

    public void method_4870(class_1113 sound) {
        class_4224 source = playing.remove(sound);
        if (source != null)
            source.close();
    }

    public boolean method_4877(class_1113 sound) {
        return playing.containsKey(sound);
    }

    /**
     * Writes the mix rendered from now on to a new WAV file (44.1 kHz, stereo, 16-bit); {@code null} stops writing.
     */
    public void output(Path file) throws IOException {
        if (wav != null)
            wav.close();
        wav = file == null ? null : FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING);
        wavBytes = 0;
        if (wav != null)
            wav.write(header(0), 0);
    }

    /**
     * One client tick: the listener moves to the player's eyes, tickable instances tick, done or run-dry ones stop,
     * each source takes its instance's settings and refills its queue, and 50 ms of the mix is rendered.
     */
    void tick(class_1297 player) {
        open();
        if (player != null) {
            class_243 eye = player.method_33571(), look = player.look;
            AL10.alListener3f(AL10.AL_POSITION, (float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350);
            AL10.alListenerfv(AL10.AL_ORIENTATION,
                    new float[] {(float) look.field_1352, (float) look.field_1351, (float) look.field_1350, 0, 1, 0});
        }
        for (Iterator<Map.Entry<class_1113, class_4224>> it = playing.entrySet().iterator(); it.hasNext();) {
            Map.Entry<class_1113, class_4224> entry = it.next();
            class_4224 source = entry.getValue();
            if (entry.getKey() instanceof class_1117 tickable) {
                tickable.method_16896();
                if (tickable.method_4793()) {
                    source.close();
                    it.remove();
                    continue;
                }
            }
            source.set((class_1102) entry.getKey());
            source.tick();
            if (AL10.alGetSourcei(source.id(), AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED) {
                source.close();
                it.remove();
            }
        }
        SOFTLoopback.alcRenderSamplesSOFT(device, mix.clear(), TICK_FRAMES);
        if (wav != null) {
            try {
                wavBytes += wav.write(mix, 44 + wavBytes);
                wav.write(header(wavBytes), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Opens the loopback device on first use: stereo 16-bit at 44.1 kHz, linear distance roll-off. */
    private void open() {
        if (device != 0)
            return;
        device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
        long context = ALC10.alcCreateContext(device, new int[] {SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT,
                SOFTLoopback.ALC_STEREO_SOFT, SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT,
                ALC10.ALC_FREQUENCY, RATE, 0});
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
        AL10.alDistanceModel(AL11.AL_LINEAR_DISTANCE);
    }

    private static ByteBuffer header(long dataBytes) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes));
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 2);
        header.putInt(RATE).putInt(RATE * 4).putShort((short) 4).putShort((short) 16);
        return header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes).flip();
    }
}
