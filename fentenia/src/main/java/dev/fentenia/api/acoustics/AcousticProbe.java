package dev.fentenia.api.acoustics;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Samples the world to find out what blocks the line between a group and the listener.
 *
 * <p>Rays are cast with the block collision shape, so glass panes, iron bars and fences only block where
 * they physically do. After each hit the ray is stepped to the block's exit and cast again, collecting the
 * material of every crossed block; the materials are then turned into per-band transmission.
 *
 * <p>{@link #transmission} averages three rays whose starts are spread slightly around the listener;
 * {@link #roughTransmission} uses a single centre ray.
 */
@Environment(EnvType.CLIENT)
public final class AcousticProbe {
    private AcousticProbe() {
    }

    /**
     * Builds a block tag key in the "soundsystem" namespace under the given path.
     */
    private static class_6862<class_2248> tag(String path) {
        return class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("soundsystem", path));
    }

    private static final class_6862<class_2248> SOFT = tag("acoustics/soft");
    private static final class_6862<class_2248> POROUS = tag("acoustics/porous");
    private static final class_6862<class_2248> WOOD = tag("acoustics/wood");
    private static final class_6862<class_2248> GLASS = tag("acoustics/glass");

    /** Maps a block to a material by tag. Unlisted blocks (ordinary stone, dirt, ...) are solid. */
    public static Occlusion.Material materialOf(class_2680 state) {
        // The first matching tag wins, so a block in several tags is SOFT before POROUS before
        // WOOD before GLASS.
        if (state.method_26164(SOFT)) return Occlusion.Material.SOFT;
        if (state.method_26164(POROUS)) return Occlusion.Material.POROUS;
        if (state.method_26164(WOOD)) return Occlusion.Material.WOOD;
        if (state.method_26164(GLASS)) return Occlusion.Material.GLASS;
        return Occlusion.Material.SOLID;
    }

    /**
     * Caps the blocks collected per ray; crossings past the twelfth are ignored, so a thicker wall
     * reads as twelve blocks.
     */
    private static final int MAX_BLOCKS_PER_RAY = 12;

    /**
     * Per-band transmission from the listener to {@code target}, averaged over three rays whose starts are
     * offset by -0.2, 0 and 0.2 blocks on X and Z. Block collision shapes are used rather than full cubes.
     * Hits inside {@code cluster} (slightly inflated) are the group's own blocks and end the ray.
     */
    public static double[] transmission(class_638 world, class_1297 viewer, class_243 listener, class_243 target, class_238 cluster, boolean underwater) {
        // Inflated by 0.01 so that hits landing exactly on the cluster's outer faces still count
        // as its own blocks.
        class_238 own = cluster.method_1014(0.01);
        double[] sum = new double[Band.COUNT];
        // Ray -1, 0 and 1 start at offsets -0.2, 0 and 0.2, applied to X and Z together, so the
        // starts lie along a horizontal diagonal.
        for (int ray = -1; ray <= 1; ray++) {
            class_243 start = listener.method_1031(ray * 0.2, 0.0, ray * 0.2);
            class_243 direction = target.method_1020(start);
            // A squared length under 1e-8 means the start is within 1e-4 blocks of the target, too
            // short to normalise.
            if (direction.method_1027() < 1.0E-8) {
                // The ray start coincides with the target: nothing separates them.
                for (int b = 0; b < Band.COUNT; b++) sum[b] += 1.0;
                continue;
            }
            direction = direction.method_1029();
            List<Occlusion.Material> crossed = new ArrayList<>();
            for (int hits = 0; hits < MAX_BLOCKS_PER_RAY; hits++) {
                class_3965 hit = world.method_17742(new class_3959(
                        start, target, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, viewer));
                // A hit inside the cluster's own blocks is not an obstruction.
                if (hit.method_17783() == class_239.class_240.field_1333 || own.method_1006(hit.method_17784())) break;
                class_2680 state = world.method_8320(hit.method_17777());
                crossed.add(materialOf(state));
                // Step to the exit of the block before continuing.
                class_243 point = hit.method_17784();
                class_2338 pos = hit.method_17777();
                double exit = Math.min(exit(point.field_1352, direction.field_1352, pos.method_10263()),
                    Math.min(exit(point.field_1351, direction.field_1351, pos.method_10264()),
                        exit(point.field_1350, direction.field_1350, pos.method_10260())));
                // The 0.02 nudge moves the next start just past the exit face so the same block is
                // not hit again; if that nudge would reach the target, nothing is left to cross.
                if (!Double.isFinite(exit) || point.method_1022(target) <= exit + 0.02) break;
                start = point.method_1019(direction.method_1021(exit + 0.02));
            }
            double[] through = Occlusion.along(crossed);
            for (int b = 0; b < Band.COUNT; b++) sum[b] += through[b];
        }
        // Each ray weighs a third, and a zero-length ray counts as fully clear.
        for (int b = 0; b < Band.COUNT; b++) sum[b] /= 3;

        // The factors scale amplitude, so dB is 20·log10: 0.5 gives -6.0, sqrt(0.075) ≈ 0.274
        // gives -11.2, 0.15 gives -16.5.
        if (underwater) {
            // Water damps the bands unevenly: lows pass best, highs worst.
            sum[0] *= 0.5;                // low:  -6 dB
            sum[1] *= Math.sqrt(0.075);   // mid:  about -11 dB
            sum[2] *= 0.15;               // high: about -16 dB
        }
        return sum;
    }

    /** Distance along the ray from {@code p} with direction component {@code d} at which it leaves the block
     *  {@code block} on that axis, clamped at 0; infinite when the ray runs parallel to the axis. */
    private static double exit(double p, double d, int block) {
        // Example: p = 3.4, d = 0.5, block = 3 leaves at x = 4 after (4 - 3.4) / 0.5 = 1.2; the
        // clamp keeps a point already past the face from stepping backwards.
        return Math.abs(d) < 1.0E-8 ? Double.POSITIVE_INFINITY
            : Math.max(0.0, ((d > 0.0 ? block + 1 : block) - p) / d);
    }

    /**
     * A quick, rough per-band transmission: at most {@code maxHops} collision hits and a single centre line
     * with no averaging. {@code 1.0} means clear.
     */
    public static double[] roughTransmission(class_638 world, class_1297 viewer, class_243 listener, class_243 target, class_238 cluster, int maxHops) {
        class_238 own = cluster.method_1014(0.01);
        class_243 direction = target.method_1020(listener);
        // Three ones, one per band; this literal matches Band.COUNT = 3.
        if (direction.method_1027() < 1.0E-8) return new double[]{1.0, 1.0, 1.0};
        direction = direction.method_1029();
        class_243 start = listener;
        List<Occlusion.Material> crossed = new ArrayList<>();
        // With maxHops of 0 or less no ray is cast and the crossed list stays empty.
        for (int hits = 0; hits < maxHops; hits++) {
            class_3965 hit = world.method_17742(new class_3959(
                    start, target, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, viewer));
            if (hit.method_17783() == class_239.class_240.field_1333 || own.method_1006(hit.method_17784())) break;
            crossed.add(materialOf(world.method_8320(hit.method_17777())));
            // Step to the exit of the block before continuing.
            class_243 point = hit.method_17784();
            class_2338 pos = hit.method_17777();
            double exit = Math.min(exit(point.field_1352, direction.field_1352, pos.method_10263()),
                Math.min(exit(point.field_1351, direction.field_1351, pos.method_10264()),
                    exit(point.field_1350, direction.field_1350, pos.method_10260())));
            if (!Double.isFinite(exit) || point.method_1022(target) <= exit + 0.02) break;
            start = point.method_1019(direction.method_1021(exit + 0.02));
        }
        return Occlusion.along(crossed);
    }
}
