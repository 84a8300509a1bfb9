/*
 * Runs the SoundCloud client against a server built from the /soundcloud test resources, started
 * once for the class and closed after it. Tests resolve links into TrackInfo lists, open a track
 * and decode it through PcmSource, and check that failures arrive as a SoundCloudException
 * carrying a Reason. The server's client id is shared by all tests, and one test changes it.
 */
package dev.fentenia.internal.soundcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentenia.internal.codec.PcmSource;
import dev.fentenia.internal.codec.Tones;
import dev.fentenia.internal.soundcloud.SoundCloudException.Reason;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import standin.soundcloud.SoundCloudStandIn;

/** The client over the real transport, against the SoundCloud stand-in reached through the test JVM's proxy. */
class SoundCloudClientTest {
    private static final String TONE = "https://soundcloud.com/tone-maker/tone-440";
    private static SoundCloudStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // Path.of on the resource URI needs the resources on the default file system, such as a
        // build's output folder, not inside a jar.
        standIn = new SoundCloudStandIn(Path.of(SoundCloudClientTest.class.getResource("/soundcloud").toURI()),
                0, Integer.getInteger("https.proxyPort"));
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    private static SoundCloudClient client() {
        // Each client is given only the AAC codec.
        return new SoundCloudClient(EnumSet.of(Codec.AAC));
    }

    private static List<Long> ids(List<TrackInfo> tracks) {
        return tracks.stream().map(TrackInfo::id).toList();
    }

    @Test
    void trackLinkOpensToItsToneFromStartOrSegment() throws Exception {
        try (var client = client()) {
            var tracks = client.resolve(TONE, 1);
            assertEquals("A 440 Hz tone", tracks.get(0).title());
            // Opened at 0 ms, channel 0 of every block is joined; the result must last 2 s within
            // 50 ms and measure 440 Hz within 2 Hz.
            try (var pcm = PcmSource.open(client.open(tracks.get(0)), 0)) {
                float[] x = new float[0];
                for (PcmSource.Block block; (block = pcm.next()) != null; ) {
                    x = Arrays.copyOf(x, x.length + block.length());
                    System.arraycopy(block.samples()[0], 0, x, x.length - block.length(), block.length());
                }
                assertEquals(2.0, x.length / (double) pcm.sampleRate(), 0.05);
                assertEquals(440, Tones.frequency(x, pcm.sampleRate()), 2);
            }
            // 1500 ms lies in the second segment, which starts at 1022 ms.
            try (var pcm = PcmSource.open(client.open(tracks.get(0)), 1500)) {
                long first = pcm.next().firstSample();
                // At 44100 Hz, for example, 1022 ms is frame 45070, inside the allowed range of
                // 44100 up to 66150.
                assertTrue(first >= pcm.sampleRate() && first < pcm.sampleRate() * 3 / 2, "first sample " + first);
            }
        }
    }

    @Test
    void playlistCompletesItsCompactTracksInItsOrderUpToTheLimit() throws Exception {
        try (var client = client()) {
            var link = "https://soundcloud.com/tone-maker/sets/three-tracks";
            var tracks = client.resolve(link, 3);
            // The tracks come in the playlist's order, 1003 first, not by ascending id.
            assertEquals(List.of(1003L, 1002L, 1001L), ids(tracks));
            assertEquals("A 660 Hz tone", tracks.get(1).title());
            assertEquals("Tone Maker", tracks.get(1).artist());
            // A limit of 2 is below the set's three tracks, and resolving fails instead of
            // returning a cut list.
            assertReason(Reason.UNSUPPORTED_LINK, () -> client.resolve(link, 2));
        }
    }

    @Test
    void shortLinkLeadsToItsTrack() throws Exception {
        try (var client = client()) {
            assertEquals(List.of(1002L), ids(client.resolve("https://on.soundcloud.com/Tb660x", 10)));
        }
    }

    @Test
    void clientIdTheServerStopsAcceptingIsReplaced() throws Exception {
        try (var client = client()) {
            // The first resolve runs with the server's current id; once the server accepts only
            // the new one, the next resolve must still yield track 1001.
            client.resolve(TONE, 1);
            standIn.clientId("FreshClientId0123456789abcdefXYZ");
            assertEquals(List.of(1001L), ids(client.resolve(TONE, 1)));
        }
    }

    @Test
    void failuresCarryTheirReason() throws Exception {
        try (var client = client()) {
            assertReason(Reason.UNSUPPORTED_LINK, () -> client.resolve("https://example.com/tone-maker/tone-440", 1));
            assertReason(Reason.NOT_FOUND, () -> client.resolve("https://soundcloud.com/tone-maker/no-such-track", 1));
            // A preview-only track still resolves; its reason only shows when it is opened.
            var preview = client.resolve("https://soundcloud.com/label-act/preview", 1).get(0);
            assertReason(Reason.PREVIEW_ONLY, () -> client.open(preview));
        }
    }

    private static void assertReason(Reason reason, Executable call) {
        // assertThrows hands back the thrown exception, so its reason can be compared.
        assertEquals(reason, assertThrows(SoundCloudException.class, call).reason());
    }
}
