package dev.fentenia.internal.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

/**
 * The bytes of a local file, read by absolute position, so detecting a format and decoding it
 * can read the same bytes again.
 */
public interface ByteSource {

    /** Reads up to {@code count} bytes at {@code position}: the bytes read, 0 or less at the end. */
    int read(long position, byte[] buffer, int offset, int count) throws IOException;

    /** The length in bytes. */
    long length() throws IOException;

    /** Declared without throws, so the decoders can close it from their own close. */
    void close();

    /** A source over a file, open until it is closed. */
    static ByteSource of(Path file) throws IOException {
        FileChannel channel = FileChannel.open(file);
        return new ByteSource() {
            @Override
            public int read(long position, byte[] buffer, int offset, int count) throws IOException {
                return channel.read(ByteBuffer.wrap(buffer, offset, count), position);
            }

            @Override
            public long length() throws IOException {
                return channel.size();
            }

            @Override
            public void close() {
                try { channel.close(); } catch (IOException ignored) { }
            }
        };
    }
}
