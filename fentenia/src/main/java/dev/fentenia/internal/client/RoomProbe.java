package dev.fentenia.internal.client;

import dev.fentenia.api.acoustics.AcousticProbe;
import dev.fentenia.internal.acoustics.Room;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;

/**
 * Estimates the listener's {@link Room} by casting rays in every direction from their location.
 */
@Environment(EnvType.CLIENT)
final class RoomProbe {

	/** Ray trace count */
	private static final int RAYS = 24;

	/** Ray length; a ray that hits nothing within it counts as open space. */
	private static final double MAX_DISTANCE = 40;

	/** Golden angle, the irrational azimuth step that scatters consecutive rays evenly. */
	private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));

	private RoomProbe() {
	}

	/**
	 * Estimates the room around a point.
	 *
	 * @param from the point the rays are cast from
	 */
	static Room measure(class_638 world, class_1297 viewer, class_243 from) {
		double[] distances = new double[RAYS];
		double[] absorptions = new double[RAYS];

		for (int i = 0; i < RAYS; i++) {
			// y steps evenly from 1 - 1/RAYS down to -(1 - 1/RAYS), about ±0.958 for 24 rays, so
			// each ray gets an equal band of the sphere.
			double y = 1 - 2 * (i + 0.5) / RAYS;
			// The ring radius keeps each direction unit length, so every ray reaches exactly
			// MAX_DISTANCE.
			double ring = Math.sqrt(1 - y * y);
			// Combined with the even y steps, this spreads the rays over the sphere without lining
			// them up.
			double angle = GOLDEN_ANGLE * i;
			class_243 direction = new class_243(Math.cos(angle) * ring, y, Math.sin(angle) * ring);
			class_243 to = from.method_1031(direction.field_1352 * MAX_DISTANCE, direction.field_1351 * MAX_DISTANCE,
				direction.field_1350 * MAX_DISTANCE);

			class_3965 hit = world.method_17742(new class_3959(from, to,
				class_3959.class_3960.field_17558, class_3959.class_242.field_1348, viewer));
			if (hit.method_17783() == class_239.class_240.field_1333) {
				// A miss leaves absorption at 0, which Room.estimate ignores because it skips rays
				// at MAX_DISTANCE.
				distances[i] = MAX_DISTANCE; // missed: open space
			} else {
				// A hit exactly at the end of the ray still counts as open space in Room.estimate.
				distances[i] = hit.method_17784().method_1022(from);
				absorptions[i] = AcousticProbe
					.materialOf(world.method_8320(hit.method_17777()))
					.absorption;
			}
		}

		return Room.estimate(distances, absorptions, MAX_DISTANCE);
	}
}
