package dev.fentenia.internal.acoustics;

/**
 * Speaker overdrive: a soft clipper applied per sample.
 *
 * <p>{@link #process} passes the signal through unchanged while there is no drive and it stays within full scale;
 * otherwise the driven signal is soft clipped and scaled back down by the drive.
 */
public final class Distortion {

	public static final double HEADROOM = 0.30;

	private Distortion() {
	}

	/** Identity within full scale; beyond it a tanh knee that approaches {@code 1 + HEADROOM}. */
	public static double softClip(double z) {
		double a = Math.abs(z);
		if (a <= 1) {
			return z;
		}
		// This meets the identity at |z| = 1 with slope 1 there. For example, z = 1.3 gives 1 +
		// 0.3·tanh(1) ≈ 1.228.
		return Math.copySign(1 + HEADROOM * Math.tanh((a - 1) / HEADROOM), z);
	}

	/** Drives the sample, soft clips it and divides the drive back out. */
	public static float process(float x, float drive) {
		// With no drive, a sample within full scale is returned as it is.
		if (drive <= 1 && x <= 1 && x >= -1) {
			return x;
		}
		// Dividing by the drive keeps small signals at their level, and caps the peak output at (1
		// + HEADROOM) / drive.
		return (float) (softClip(x * drive) / drive);
	}

}
