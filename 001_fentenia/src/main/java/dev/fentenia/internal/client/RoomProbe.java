package dev.fentenia.internal.client;

import dev.fentenia.api.acoustics.AcousticProbe;
import dev.fentenia.internal.acoustics.Room;

import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;

/** Casts rays spread over a sphere to estimate the surrounding room. */
final class RoomProbe {
    private static final int RAYS = 24;
    /** Ray length; a miss counts as this distance. */
    private static final double MAX_DISTANCE = 40.0;
    /**
     * About 2.39996 rad. Stepping by it spreads successive rays evenly around the sphere.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    private RoomProbe() {}

    static Room measure(class_638 world, class_1297 viewer, class_243 from) {
        var distances = new double[RAYS];
        var absorptions = new double[RAYS];
        for (int i = 0; i < RAYS; i++) {
            // y takes evenly spaced values strictly between 1 and -1. ring is the radius at that
            // height, so each direction has unit length before scaling to MAX_DISTANCE.
            double y = 1.0 - 2.0 * (i + 0.5) / RAYS, ring = Math.sqrt(1.0 - y * y);
            double angle = i * GOLDEN_ANGLE;
            var to = from.method_1031(Math.cos(angle) * ring * MAX_DISTANCE, y * MAX_DISTANCE,
                    Math.sin(angle) * ring * MAX_DISTANCE);
            class_3965 hit = world.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, viewer));
            // A miss leaves absorption at the array default of 0.
            if (hit.method_17783() == class_239.class_240.field_1333) {
                distances[i] = MAX_DISTANCE;
            } else {
                distances[i] = hit.method_17784().method_1022(from);
                absorptions[i] = AcousticProbe.materialOf(world.method_8320(hit.method_17777())).absorption;
            }
        }
        return Room.estimate(distances, absorptions, MAX_DISTANCE);
    }
}
