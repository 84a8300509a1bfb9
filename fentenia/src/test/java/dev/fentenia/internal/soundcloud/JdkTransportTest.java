/*
 * Checks that the transport's get refuses two unsafe targets with an IOException: a plain HTTP
 * link, and an HTTPS host that resolves to a private address.
 */
package dev.fentenia.internal.soundcloud;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JdkTransportTest {
    /** Both are refused before any connection: private.sndcdn.com is on 10.0.0.7 in the test hosts file. */
    @Test
    void refusesPlainHttpAndNamesOnPrivateAddresses() {
        // Try-with-resources closes the transport even when an assertion fails.
        try (var transport = new JdkTransport()) {
            var http = assertThrows(IOException.class,
                    () -> transport.get(URI.create("http://soundcloud.com/"), Map.of(), false));
            // The message doubles as the failure text, so a mismatch shows what the transport
            // said.
            assertTrue(http.getMessage().contains("HTTPS"), http.getMessage());
            var local = assertThrows(IOException.class,
                    () -> transport.get(URI.create("https://private.sndcdn.com/x"), Map.of(), false));
            assertTrue(local.getMessage().contains("Private"), local.getMessage());
        }
    }
}
