package dev.fentenia.api.effects;

/** Creates a scene-specific DSP unit for an effect type and sample rate. */
@FunctionalInterface
public interface EffectFactory {
    EffectUnit create(int type, int sampleRate);

    /**
     * Default unit passes samples through unchanged for any type and rate, and ignores tune().
     */
    EffectFactory NONE = (type, rate) -> new EffectUnit() {
        @Override
        public void tune(int amount, int p1, int p2, double beatSamples) {
        }

        @Override
        public float process(float in) {
            return in;
        }
    };
}
