package com.selderen.emitlibrary.CustomObjects.Pedometer;

import static com.selderen.emitlibrary.CustomObjects.Pedometer.StepSensorFilter.dot;
import static com.selderen.emitlibrary.CustomObjects.Pedometer.StepSensorFilter.norm;
import static com.selderen.emitlibrary.CustomObjects.Pedometer.StepSensorFilter.normalize;
import static com.selderen.emitlibrary.CustomObjects.Pedometer.StepSensorFilter.sum;

/**
 * Counts steps from accelerometer samples. Gravity is taken as the mean of the last samples; each
 * sample's acceleration along gravity, less gravity itself, is summed over the last few samples
 * into a speed. A step is reported when that speed rises through the threshold, at most once
 * every STEP_DELAY_NS.
 */
public class StepDetector {

    public interface StepListener {
        void step(long timeNs);
    }

    private static final int ACCEL_RING_SIZE = 50;
    private static final int VEL_RING_SIZE = 10;
    private static final float STEP_THRESHOLD = 10f;
    /**
     * 250000000 ns is 0.25 s, so at most four steps are reported per second.
     */
    private static final long STEP_DELAY_NS = 250000000L;

    private final float[] accelRingX = new float[ACCEL_RING_SIZE];
    private final float[] accelRingY = new float[ACCEL_RING_SIZE];
    private final float[] accelRingZ = new float[ACCEL_RING_SIZE];
    private final float[] velRing = new float[VEL_RING_SIZE];
    private int accelRingCounter = 0;
    private int velRingCounter = 0;
    private float oldVelocityEstimate = 0;
    private long lastStepTimeNs = 0;
    private StepListener listener;

    public void registerListener(StepListener listener) {
        this.listener = listener;
    }

    public void updateAccel(long timeNs, float x, float y, float z) {
        // The counter is never reset. The modulo picks the slot, so once 50 samples are in, each
        // new one overwrites the oldest.
        accelRingX[accelRingCounter % ACCEL_RING_SIZE] = x;
        accelRingY[accelRingCounter % ACCEL_RING_SIZE] = y;
        accelRingZ[accelRingCounter % ACCEL_RING_SIZE] = z;
        accelRingCounter++;

        // Until the ring is full, only the samples so far make the mean.
        int samples = Math.min(accelRingCounter, ACCEL_RING_SIZE);
        float[] gravity = {sum(accelRingX) / samples, sum(accelRingY) / samples, sum(accelRingZ) / samples};
        float gravityNorm = norm(gravity);
        // A zero mean cannot be normalised. The sample stays in the gravity ring but adds nothing
        // to the speed.
        if (gravityNorm == 0) {
            return;
        }
        // With gravity (0, 0, 9.8) and sample (0, 0, 12), vertical is 12 - 9.8 = 2.2.
        float vertical = dot(normalize(gravity), new float[]{x, y, z}) - gravityNorm;

        velRing[velRingCounter % VEL_RING_SIZE] = vertical;
        velRingCounter++;
        // The ring starts as zeros, so the first nine sums hold fewer than ten real values.
        float velocityEstimate = sum(velRing);

        // Only the rise through the threshold counts, so staying above it reports nothing more.
        // With lastStepTimeNs at 0, the first step needs timeNs above STEP_DELAY_NS.
        if (velocityEstimate > STEP_THRESHOLD && oldVelocityEstimate <= STEP_THRESHOLD
                && timeNs - lastStepTimeNs > STEP_DELAY_NS) {
            lastStepTimeNs = timeNs;
            if (listener != null) {
                listener.step(timeNs);
            }
        }
        // This is updated even when a crossing was blocked by the delay, so that crossing is not
        // retried until the speed falls back.
        oldVelocityEstimate = velocityEstimate;
    }
}
