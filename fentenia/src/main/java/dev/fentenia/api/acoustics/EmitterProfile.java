package dev.fentenia.api.acoustics;

/**
 * How an emitter distributes sound: how its sources combine, how far it reaches, its per-band response
 * and its per-band directivity.
 */
public interface EmitterProfile {
    /** Source-count coupling exponent: a group of {@code n} sources has size level {@code n^coupling}. */
    double coupling();

    /** Audible range of a single source before range scaling and size bonus. */
    double baseRange();

    /** Pitch added to the beam aim, in degrees. */
    default int slopeDegrees() {
        return 0;
    }

    /** Relative level of a band. */
    double response(Band band);

    /**
     * Directivity exponent of a band: the pattern is {@code ((1 + cos(angle)) / 2)^beaming}, so bigger
     * values are more focused and 0 is omnidirectional.
     */
    double beaming(Band band);

    /** Share of the beaming exponent applied on the horizontal axis. */
    default double horizontalShare() {
        return 1;
    }

    /** Share of the beaming exponent applied on the vertical axis. */
    default double verticalShare() {
        return 1;
    }

    /** Whether the vertical exponent grows with the square root of the group's height. */
    default boolean narrowsWithHeight() {
        return false;
    }

    /** Whether stereo layouts split across the ears. */
    default boolean splitsStereo() {
        return true;
    }

    /**
     * Angular gain of one band from the cosine of the off-axis angle, never below
     * {@link Medium#DIRECTIVITY_FLOOR}.
     */
    default double directivity(Band band, double cosAngle) {
        double c = Math.clamp(cosAngle, -1.0, 1.0);
        // Example: beaming 2 at 90 degrees off-axis gives 0.25; straight behind gives 0, raised to
        // the floor.
        return Math.max(Medium.DIRECTIVITY_FLOOR, Math.pow((1.0 + c) / 2.0, beaming(band)));
    }

    /**
     * Angular gain of one band from separate horizontal and vertical cosines: the product of the
     * horizontal and vertical patterns, each using its share of the beaming exponent, never below
     * {@link Medium#DIRECTIVITY_FLOOR}.
     */
    default double directivity(Band band, double cosHorizontal, double cosVertical, int heightBlocks) {
        double exponent = beaming(band);
        // Example: a 4-block-tall group doubles the vertical exponent; heights below 1 count as 1.
        double vertical = exponent * verticalShare() * (narrowsWithHeight() ? Math.sqrt(Math.max(1, heightBlocks)) : 1.0);
        double h = Math.clamp(cosHorizontal, -1.0, 1.0);
        double v = Math.clamp(cosVertical, -1.0, 1.0);
        // The floor applies to the product, not to each axis separately.
        return Math.max(Medium.DIRECTIVITY_FLOOR,
            Math.pow((1.0 + h) / 2.0, exponent * horizontalShare()) * Math.pow((1.0 + v) / 2.0, vertical));
    }
}
