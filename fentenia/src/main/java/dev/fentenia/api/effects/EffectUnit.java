/*
 * Scene DSP stage: `tune` sets parameters; `process` transforms one sample.
 */
package dev.fentenia.api.effects;

public interface EffectUnit {
    void tune(int amount, int p1, int p2, double beatSamples);

    float process(float in);
}
