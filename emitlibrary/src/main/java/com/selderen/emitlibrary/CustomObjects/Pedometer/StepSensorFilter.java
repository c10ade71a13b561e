/*
 * Static helpers for float vectors; the private constructor keeps the class from being
 * instantiated. sum, norm and normalize handle any length, while cross and dot read only indexes 0
 * to 2 and so treat their inputs as 3-vectors.
 */
package com.selderen.emitlibrary.CustomObjects.Pedometer;

public class StepSensorFilter {
    private StepSensorFilter() {}

    public static float sum(float[] val) {
        float ret = 0;

        for (int i=0; i<val.length; i++) {
            ret += val[i];
        }

        return ret;
    }

    public static float[] cross(float[] arrayA, float[] arrayB) {
        float[] retArray = new float[3];

        retArray[0] = arrayA[1] * arrayB[2] - arrayA[2] * arrayB[1];
        retArray[1] = arrayA[2] * arrayB[0] - arrayA[0] * arrayB[2];
        retArray[2] = arrayA[0] * arrayB[1] - arrayA[1] * arrayB[0];

        return retArray;
    }

    public static float norm(float[] array) {
        float retval = 0;

        for (int i=0; i<array.length; i++) {
            retval += array[i] * array[i];
        }

        return (float)Math.sqrt(retval);
    }

    public static float dot(float[] a, float[] b) {
        float retval = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];

        return retval;
    }

    /**
     * Divides each element by the Euclidean norm, e.g. {3, 4} has norm 5 and becomes {0.6, 0.8}; a
     * zero vector gives NaN in every slot.
     */
    public static float[] normalize(float[] a) {
        float[] retval = new float[a.length];
        float norm = norm(a);

        for (int i=0; i<a.length; i++) {
            retval[i] = a[i] / norm;
        }

        return retval;
    }
}
