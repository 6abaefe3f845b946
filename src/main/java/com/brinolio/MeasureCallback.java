package com.brinolio;

public interface MeasureCallback {
    /**
     * Called with a name, a sample period and whether calibration applied.
     */
    public void onResult(String name, float samplePeriod, boolean calibrated);
}
