// Stand-in for the game's sound loader: a streamed sound is the resource assets/<namespace>/<path> on the class path,
// decoded to 16-bit PCM with javax.sound.sampled (see README: stand-ins).
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class class_4237 {
    /** Loads the sound at that location; nothing here asks for one that repeats. */
    public CompletableFuture<class_4234> loadStreamed(class_2960 location, boolean repeatInstantly) {
        // The game's loader opens the sound off the calling thread, reads only Ogg Vorbis and
        // loops when repeatInstantly is set; this one finishes at once, takes any format
        // javax.sound.sampled reads and ignores the flag.
        URL url = class_4237.class.getClassLoader().getResource("assets/" + location.toString().replace(':', '/'));
        if (url == null)
            return CompletableFuture.failedFuture(new FileNotFoundException(location.toString()));
        try {
            AudioInputStream file = AudioSystem.getAudioInputStream(new BufferedInputStream(url.openStream()));
            AudioFormat read = file.getFormat();
            AudioInputStream pcm = AudioSystem.getAudioInputStream(
                    new AudioFormat(read.getSampleRate(), 16, read.getChannels(), true, false), file);
            return CompletableFuture.completedFuture(new class_4234() {
                @Override
                public AudioFormat method_19719() {
                    return pcm.getFormat();
                }

                @Override
                public ByteBuffer method_19720(int bytes) throws IOException {
                    byte[] data = pcm.readNBytes(bytes - bytes % pcm.getFormat().getFrameSize());
                    return data.length == 0 ? null : ByteBuffer.allocateDirect(data.length).put(data).flip();
                }

                @Override
                public void close() throws IOException {
                    pcm.close();
                }
            });
        } catch (IOException | UnsupportedAudioFileException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
