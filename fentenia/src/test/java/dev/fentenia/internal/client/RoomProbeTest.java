/*
 * Builds small block worlds, casts RoomProbe rays from a point and checks the Room it returns. In
 * a closed cube the wall block sets damping and rt60. In open air the result is DEAD, and a floor
 * alone leaves about half the rays open.
 */
package dev.fentenia.internal.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.fentenia.internal.acoustics.Room;
import net.minecraft.class_1297;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_638;
import org.junit.jupiter.api.Test;

class RoomProbeTest {
    /**
     * FROM is the centre of block (0, 64, 0).
     */
    private static final class_243 FROM = new class_243(0.5, 64.5, 0.5);

    private static class_638 world() {
        return new class_638(class_2960.method_60655("minecraft", "overworld"));
    }

    private static class_2680 block(String id) {
        return new class_2680(new class_2248(class_2960.method_60655("minecraft", id)));
    }

    /** A closed 7-block cube of air around FROM, walled with {@code id}. */
    private static Room room(String id) {
        class_638 world = world();
        // Filling 9³ and then clearing the inner 7³ leaves one-block walls, with FROM at the
        // centre.
        world.fill(new class_2338(-4, 60, -4), new class_2338(4, 68, 4), block(id));
        for (int x = -3; x <= 3; x++)
            for (int y = 61; y <= 67; y++)
                for (int z = -3; z <= 3; z++) world.clear(new class_2338(x, y, z));
        return RoomProbe.measure(world, new class_1297(FROM), FROM);
    }

    @Test
    void closedRoomReverberatesByItsWalls() {
        Room stone = room("stone"), wool = room("white_wool");
        // Stone's absorption 0.05 is raised to the 0.1 floor; wool absorbs 0.7.
        assertEquals(0.28, stone.damping(), 1e-12);
        assertEquals(0.76, wool.damping(), 1e-12);
        // The geometry is the same, so rt60 scales inversely with absorption.
        assertEquals(0.1 / 0.7, wool.rt60() / stone.rt60(), 1e-9);
        assertEquals(0.45 * Math.min(1, 0.3 + stone.rt60() / 3), stone.wet(), 1e-12);
    }

    @Test
    void openAirIsDeadAndAFloorLeavesHalfTheRaysOpen() {
        class_638 world = world();
        class_1297 viewer = new class_1297(FROM);
        assertSame(Room.DEAD, RoomProbe.measure(world, viewer, FROM));
        // A floor just below FROM catches about half the rays, an open share of 0.5, so wet is
        // scaled by 0.5² = 0.25.
        world.fill(new class_2338(-13, 63, -13), new class_2338(13, 63, 13), block("stone"));
        Room floor = RoomProbe.measure(world, viewer, FROM);
        assertEquals(0.45 * 0.25 * Math.min(1, 0.3 + floor.rt60() / 3), floor.wet(), 1e-12);
    }
}
