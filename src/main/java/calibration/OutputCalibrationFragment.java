/*
 * Feeds the calibration from an AudioOutput. The output is created if absent and started when the
 * fragment is created, switched to calibration when measuring starts, asked to fill both buffers
 * on each read, and released and nulled on destroy. Once it is released, each hook does nothing.
 */
package calibration;

import com.brinolio.R;

import de.evnetix.audio.AudioOutput;

public final class OutputCalibrationFragment extends CalibrationFragment {

    private AudioOutput audioOutput;

    public OutputCalibrationFragment() {
        setTitleRes(R.string.samplerate_calibration_title);
    }

    protected void initAudio() {
        if (audioOutput == null) {
            audioOutput = new AudioOutput();
        }
        audioOutput.start();
    }

    protected void releaseAudio() {
        if (audioOutput != null) {
            audioOutput.release();
            audioOutput = null;
        }
    }

    protected void startAudio() {
        if (audioOutput != null) {
            audioOutput.calibrate();
        }
    }

    protected void readSamples(double[] output, double[] window) {
        if (audioOutput != null) {
            audioOutput.fillBuffers(output, window);
        }
    }
}
