// Stand-in for the game's audio stream: a format and PCM read in pieces (see README: stand-ins).
package net.minecraft;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface class_4234 extends Closeable {
    AudioFormat method_19719();

    ByteBuffer method_19720(int bytes) throws IOException;
}
