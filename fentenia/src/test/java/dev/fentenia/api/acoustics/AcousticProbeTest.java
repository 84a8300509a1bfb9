/*
 * Checks how AcousticProbe weighs the blocks between a listener and a one-block target group ten
 * blocks ahead along +Z. Each block crossed adds its Material's per-band factor from
 * Occlusion.along, the target's own block adds nothing, and three rays are averaged. Water damps
 * the bands on its own, a 14-block wall reads as 12, and roughTransmission stops after a given
 * number of crossings.
 */
package dev.fentenia.api.acoustics;

import static org.junit.jupiter.api.Assertions.*;

import dev.fentenia.api.acoustics.Occlusion.Material;
import java.util.Arrays;
import java.util.List;
import net.minecraft.class_1297;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_638;
import org.junit.jupiter.api.Test;

class AcousticProbeTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty world and walls
     * never carry over.
     */
    private final class_638 world = new class_638(class_2960.method_60655("minecraft", "overworld"));
    private final class_243 listener = new class_243(0.5, 64.5, 0.5);
    private final class_1297 viewer = new class_1297(listener);
    /** The group: one block 10 ahead of the listener, aimed at its centre. */
    private final class_243 target = new class_243(0.5, 64.5, 10.5);
    private final class_238 cluster = new class_238(0, 64, 10, 1, 65, 11);

    private static class_2680 block(String id) {
        return new class_2680(new class_2248(class_2960.method_60655("minecraft", id)));
    }

    /** A wall across the line, {@code depth} blocks thick from {@code z}. */
    private void wall(int z, int depth, String id) {
        // Spans x -3 to 3 and y 61 to 67 so every ray, including the side-offset ones, crosses it;
        // both corners are inclusive, so wall(6, 2, ...) fills z 6 and 7 and counts as two blocks.
        world.fill(new class_2338(-3, 61, z), new class_2338(3, 67, z + depth - 1), block(id));
    }

    private static double[] through(Material... crossed) {
        return Occlusion.along(List.of(crossed));
    }

    private double[] transmission(boolean underwater) {
        return AcousticProbe.transmission(world, viewer, listener, target, cluster, underwater);
    }

    @Test
    void transmissionThroughWallsOfEachMaterial() {
        // A block inside the target's own box is not counted as an obstacle, so with nothing else
        // placed the result is exactly clear.
        world.set(new class_2338(0, 64, 10), block("stone"));
        assertArrayEquals(new double[]{1, 1, 1}, transmission(false), 1e-12);
        wall(3, 1, "oak_planks");
        wall(6, 2, "stone");
        // The planks at z 3 and the two stone layers at z 6 and 7 give one WOOD and two SOLID
        // crossings.
        assertArrayEquals(through(Material.WOOD, Material.SOLID, Material.SOLID), transmission(false), 1e-12);
        wall(8, 1, "white_wool");
        assertArrayEquals(through(Material.WOOD, Material.SOLID, Material.SOLID, Material.SOFT), transmission(false), 1e-12);
    }

    @Test
    void threeRaysAreAveraged() {
        // Only the ray starting 0.2 to the side of a listener at x 0.9 begins inside this block.
        world.set(new class_2338(1, 64, 0), block("stone"));
        double[] expected = through(Material.SOLID);
        // Two of the three rays are clear, so each band is (1 + 1 + t) / 3 for the stone factor t.
        for (int b = 0; b < Band.COUNT; b++) expected[b] = (2 + expected[b]) / 3;
        assertArrayEquals(expected, AcousticProbe.transmission(world, viewer, new class_243(0.9, 64.5, 0.5),
                target, cluster, false), 1e-12);
    }

    @Test
    void materialsByShippedTags() {
        assertEquals(Material.SOFT, AcousticProbe.materialOf(block("white_wool")));
        assertEquals(Material.POROUS, AcousticProbe.materialOf(block("sponge")));
        assertEquals(Material.WOOD, AcousticProbe.materialOf(block("oak_log")));
        assertEquals(Material.GLASS, AcousticProbe.materialOf(block("glass_pane")));
        assertEquals(Material.SOLID, AcousticProbe.materialOf(block("stone")));
    }

    @Test
    void waterDampsHighsMostAndThickWallsReadAsTwelveBlocks() {
        // With no walls, being underwater alone gives 0.5, about 0.274 and 0.15 for low, mid and
        // high.
        assertArrayEquals(new double[]{0.5, Math.sqrt(0.075), 0.15}, transmission(true), 1e-12);
        wall(1, 14, "stone");
        Material[] crossed = new Material[12];
        Arrays.fill(crossed, Material.SOLID);
        // The 14-block wall from z 1 to 14 reads as twelve SOLID crossings; the target moves to z
        // 20.5 so the whole wall lies between.
        assertArrayEquals(through(crossed), AcousticProbe.transmission(world, viewer, listener,
                new class_243(0.5, 64.5, 20.5), new class_238(0, 64, 20, 1, 65, 21), false), 1e-12);
    }

    @Test
    void roughTransmissionStopsAfterMaxHops() {
        wall(2, 1, "glass");
        wall(4, 1, "stone");
        wall(6, 1, "stone");
        // With two hops only the glass and the first stone wall count, and the stone at z 6 is
        // never reached.
        assertArrayEquals(through(Material.GLASS, Material.SOLID),
                AcousticProbe.roughTransmission(world, viewer, listener, target, cluster, 2), 1e-12);
        // Zero hops returns exactly all ones, checked with no tolerance.
        assertArrayEquals(new double[]{1, 1, 1},
                AcousticProbe.roughTransmission(world, viewer, listener, target, cluster, 0), 0);
    }
}
