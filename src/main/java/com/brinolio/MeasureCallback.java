package com.brinolio;

public interface MeasureCallback {
    /**
     * Called with a preference key, its new value and whether the paper view is to be rescaled.
     */
    public void onResult(String key, float value, boolean scrollRelevant);
}
