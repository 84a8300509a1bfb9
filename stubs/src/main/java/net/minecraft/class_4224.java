// Stand-in for the game's OpenAL source: a streamed source keeps its queue filled from its audio stream (see README:
// stand-ins).
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

import org.lwjgl.openal.AL10;

public class class_4224 {
    private final int field_18893;
    private class_4234 field_18896;
    private int format, rate, bufferBytes;

    class_4224(int id) {
        this.field_18893 = id;
    }

    int id() {
        return field_18893;
    }

    /** Takes the stream and queues its first four buffers of up to a second each, as the game does. */
    void stream(class_4234 stream) {
        field_18896 = stream;
        AudioFormat pcm = stream.method_19719();
        boolean mono = pcm.getChannels() == 1;
        format = pcm.getSampleSizeInBits() == 8 ? mono ? AL10.AL_FORMAT_MONO8 : AL10.AL_FORMAT_STEREO8
                : mono ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        rate = (int) pcm.getSampleRate();
        bufferBytes = pcm.getFrameSize() * rate;
        read(4);
    }

    /** Takes the instance's volume, pitch, position, relative flag and attenuation, clamped as the game does. */
    void set(class_1102 sound) {
        AL10.alSourcef(field_18893, AL10.AL_GAIN, Math.clamp(sound.field_5442, 0F, 1F));
        AL10.alSourcef(field_18893, AL10.AL_PITCH, Math.clamp(sound.field_5441, 0.5F, 2F));
        AL10.alSource3f(field_18893, AL10.AL_POSITION, (float) sound.field_5439, (float) sound.field_5450,
                (float) sound.field_5449);
        AL10.alSourcei(field_18893, AL10.AL_SOURCE_RELATIVE, sound.field_18936 ? AL10.AL_TRUE : AL10.AL_FALSE);
        boolean none = sound.field_5440 == class_1113.class_1114.field_5478;
        AL10.alSourcef(field_18893, AL10.AL_ROLLOFF_FACTOR, none ? 0 : 1);
        AL10.alSourcef(field_18893, AL10.AL_MAX_DISTANCE, sound.field_5444.attenuation);
    }

    /** Unqueues the buffers OpenAL has played and queues as many new ones from the stream. */
    public void tick() {
        if (field_18896 != null)
            read(unqueue(AL10.alGetSourcei(field_18893, AL10.AL_BUFFERS_PROCESSED)));
    }

    /** Stops the source and frees it, its buffers and its stream. */
    void close() {
        AL10.alSourceStop(field_18893);
        unqueue(AL10.alGetSourcei(field_18893, AL10.AL_BUFFERS_PROCESSED));
        AL10.alDeleteSources(field_18893);
        try {
            if (field_18896 != null)
                field_18896.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int unqueue(int buffers) {
        for (int i = 0; i < buffers; i++)
            AL10.alDeleteBuffers(AL10.alSourceUnqueueBuffers(field_18893));
        return buffers;
    }

    /** Queues up to that many buffers; a stream with nothing ready (null) is skipped, as the game does. */
    private void read(int buffers) {
        for (int i = 0; i < buffers; i++) {
            ByteBuffer pcm;
            try {
                pcm = field_18896.method_19720(bufferBytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (pcm != null && pcm.hasRemaining()) {
                int buffer = AL10.alGenBuffers();
                AL10.alBufferData(buffer, format, pcm, rate);
                AL10.alSourceQueueBuffers(field_18893, buffer);
            }
        }
    }
}
