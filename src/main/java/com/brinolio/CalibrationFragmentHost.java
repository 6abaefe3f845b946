/*
 * Supplies the preference key, fragment tag and calibration fragment that the overridden hooks of
 * CalibrationDialog ask for, so calibration runs with an InputCalibrationFragment.
 */
package com.brinolio;

import calibration.CalibrationDialog;
import calibration.CalibrationFragment;

public final class CalibrationFragmentHost extends CalibrationDialog {
    @Override
    protected String getPreferenceKey() {
        return "measured_samplerate";
    }

    @Override
    protected String getFragmentTag() {
        return "calibration";
    }

    @Override
    protected CalibrationFragment createCalibrationFragment() {
        return new InputCalibrationFragment();
    }
}
