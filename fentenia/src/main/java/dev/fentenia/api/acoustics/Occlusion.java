/*
 * Computes how much sound passes through a run of walls, per frequency band. Each Material stores
 * low and high transmission factors plus an absorption value. `along` starts every band at full
 * transmission and multiplies in the factor of each crossed material in turn.
 */
package dev.fentenia.api.acoustics;

/** A broadband wall approximation resolved into low, mid and high media-stream bands. */
public final class Occlusion {
    private Occlusion() {
    }

    public enum Material {
        SOFT(0.65, 0.12, 0.70),
        POROUS(0.98, 0.85, 0.45),
        WOOD(0.88, 0.50, 0.15),
        GLASS(0.92, 0.70, 0.08),
        SOLID(0.82, 0.35, 0.05);

        private final double[] transmission = new double[Band.COUNT];
        public final double absorption;

        Material(double bass, double treble, double absorption) {
            this.absorption = absorption;
            transmission[Band.LOW.ordinal()] = bass;
            transmission[Band.HIGH.ordinal()] = treble;
            // The mid band is the geometric mean of bass and treble. For WOOD that is sqrt(0.88 ×
            // 0.50) ≈ 0.663.
            transmission[Band.MID.ordinal()] = Math.sqrt(bass * treble);
        }

        public double transmission(Band band) {
            return transmission[band.ordinal()];
        }
    }

    public static double[] along(Iterable<Material> crossed) {
        // An empty iterable leaves every band at 1.0, meaning nothing is blocked.
        double[] result = {1.0, 1.0, 1.0};
        for (Material material : crossed) {
            for (Band band : Band.values()) {
                result[band.ordinal()] *= material.transmission(band);
            }
        }
        return result;
    }
}
