/*
 * Checks LibConfig.load against a temporary config folder. On first run it writes defaults, and a
 * legacy soundsystem.json carries over with its old four voices raised. Out-of-range values are
 * clamped and written back, and unparseable JSON throws.
 */
package dev.fentenia.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibConfigTest {
    @TempDir
    Path temp;

    /** Points the loader's config folder at {@code dir} and loads through the platform, as the mod does. */
    private static LibConfig loadFrom(Path dir) {
        // load finds its folder through this system property, so each test points it at its own
        // temp folder.
        System.setProperty("fabric.configDir", dir.toString());
        return LibConfig.load();
    }

    @AfterEach
    void reset() {
        // Cleared after each test so that a later load does not reuse a temp folder that is
        // already gone.
        System.clearProperty("fabric.configDir");
    }

    @Test
    void firstRunWritesDefaultsIntoNewConfigFolder() {
        // The config subfolder does not exist yet, and load creates it along with the file.
        LibConfig config = loadFrom(temp.resolve("config"));
        assertEquals(16, config.maxMediaVoices);
        assertEquals(100, config.maxQueueSize);
        assertTrue(Files.exists(temp.resolve("config/fentenia.json")));
    }

    @Test
    void legacyLimitsCarryOverAndOldFourVoicesBecomeSixteen() throws IOException {
        Files.writeString(temp.resolve("soundsystem.json"),
                "{\"configVersion\": 2, \"maxMediaVoices\": 4, \"maxQueueSize\": 50, \"enableReverb\": false}");
        LibConfig config = loadFrom(temp);
        // A version 2 file's maxMediaVoices of 4 is raised to 16, while its other values carry
        // over.
        assertEquals(16, config.maxMediaVoices);
        assertEquals(50, config.maxQueueSize);
        assertEquals(false, config.enableReverb);

        // A fresh folder holding only a version 3 file, where 4 voices is kept as it is.
        Path current = Files.createDirectory(temp.resolve("v3"));
        Files.writeString(current.resolve("soundsystem.json"), "{\"configVersion\": 3, \"maxMediaVoices\": 4}");
        assertEquals(4, loadFrom(current).maxMediaVoices);
    }

    @Test
    void outOfRangeValuesAreClampedAndRewrittenWhileUnreadableFails() throws IOException {
        Path file = temp.resolve("fentenia.json");
        Files.writeString(file, "{\"maxQueueSize\": 0, \"maxMediaVoices\": 40, \"maxVirtualSources\": 1}");
        LibConfig config = loadFrom(temp);
        // 0 becomes 1, 40 becomes 32 and 1 becomes 2: each value is clamped into its range.
        assertEquals(1, config.maxQueueSize);
        assertEquals(32, config.maxMediaVoices);
        assertEquals(2, config.maxVirtualSources);
        assertEquals(32, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("maxMediaVoices").getAsInt());

        Files.writeString(file, "{ not json");
        // Unreadable JSON makes load throw rather than return a config.
        assertThrows(IllegalStateException.class, () -> loadFrom(temp));
    }
}
