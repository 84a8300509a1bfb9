package dev.fentenia.internal.soundcloud;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * L'acces reseau du paquet. L'implementation par defaut est
 * {@code JdkTransport}.
 */
public interface Transport extends AutoCloseable {

    /**
     * @param followRedirects Si vrai, les redirections sont suivies
     *     automatiquement. Sinon la reponse de redirection revient a
     *     l'appelant.
     */
    Reply get(URI uri, Map<String, String> headers, boolean followRedirects)
            throws IOException;

    /**
     * Narrowed to throw nothing, so try-with-resources on a transport needs no catch.
     */
    @Override
    void close();

    /**
     * Une reponse. La lecture du corps incombe a l'appelant. La fermer
     * referme le corps, mais jamais le transport, qui sert aux requetes
     * suivantes.
     */
    record Reply(int status, Map<String, String> headers, InputStream body)
            implements AutoCloseable {

        /** Le nom de l'en-tete est cherche en minuscules. */
        public String header(String name) {
            // Implementations must store header names in lower case for this lookup to find them.
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /**
         * Lit le corps dans son entierete, au maximum {@code limit} octets.
         *
         * @throws IOException Si le corps depasse la limite, ou si le fil est
         *     interrompu pendant la lecture.
         */
        public byte[] bytes(int limit) throws IOException {
            var out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            // Un fil interrompu arrete la lecture.
            while ((n = body.read(buffer)) != -1) {
                // Checked only between reads; a read that blocks is not cut short by this.
                if (Thread.currentThread().isInterrupted()) {
                    throw new java.io.InterruptedIOException();
                }
                // The long sum avoids int overflow; exactly limit bytes is allowed, and one more
                // fails before it is kept.
                if ((long) out.size() + n > limit) {
                    throw new IOException(
                            "The answer is longer than " + limit + " bytes.");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        public String text(int limit) throws IOException {
            // Malformed UTF-8 is replaced, not rejected.
            return new String(bytes(limit), StandardCharsets.UTF_8);
        }

        @Override
        public void close() {
            try {
                // A failure to close is swallowed so that try-with-resources never fails on close.
                body.close();
            } catch (IOException ignored) {
                // Rien a faire si le corps ne se ferme pas.
            }
        }
    }
}
