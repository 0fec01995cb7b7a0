/*
 * Maps input t to 1 − e^(−t/decay)·cos(frequency·t), starting at 0 and swinging around 1, with
 * decay setting how fast the swings shrink.
 */
package app.pelnetia.earn.inc.animation;

import android.view.animation.Interpolator;

public class DampedOscillationInterpolator implements Interpolator {
    private double decay = 1.0;
    private double frequency = 10.0;

    public DampedOscillationInterpolator (double decay, double frequency)
    {
        this.decay = decay;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float input) {
        return (float)(1.0 + (-1.0 * Math.pow( Math.E, -input / decay) * Math.cos(frequency * input)));
    }
}
