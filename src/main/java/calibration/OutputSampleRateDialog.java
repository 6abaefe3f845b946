/*
 * Configures the calibration dialog for audio output, giving the preference key for the saved
 * rate, the retained fragment's tag, and OutputCalibrationFragment as the measurement.
 */
package calibration;

public final class OutputSampleRateDialog extends CalibrationDialog {

    public java.lang.String getPreferenceKey() {
        return "de.evnetix.audio.output_samplerate";
    }

    protected java.lang.String getFragmentTag() {
        return "de.evnetix.audio.OutputCalibrationDialog";
    }

    protected CalibrationFragment createCalibrationFragment() {
        return new OutputCalibrationFragment();
    }
}
