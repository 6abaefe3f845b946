/*
 * Runs a sample-rate calibration inside a non-cancelable alert dialog. The measurement itself
 * lives in a retained CalibrationFragment that is found or added by tag, so it outlives recreation
 * of the dialog. The dialog registers as the fragment's listener, draws progress into a status
 * text and progress bar, and enables OK once a rate arrives. Percent, rate and a finished flag
 * pass through the saved bundle, and the flag is set when no fragment is attached. OK stores the
 * rate under the subclass's preference key, and both OK and Cancel detach and remove the fragment
 * through stopCalibration.
 */
package calibration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brinolio.R;
import com.brinolio.TPApp;

public abstract class CalibrationDialog extends DialogFragment implements CalibrationFragment.CalibrationListener {

    private AlertDialog dialog;

    /**
     * Rate from the last finished calibration; it is zero until one arrives and is restored from
     * the saved bundle.
     */
    private float sampleRate;

    /**
     * Last progress shown, 0 to 100, kept so it survives recreation.
     */
    private int percent;

    private CalibrationFragment calibrationFragment;

    private TextView statusView;

    private ProgressBar progressBar;

    private Button okButton;

    /**
     * Start button handler; it does nothing if no fragment could be attached. The started title is
     * also stored in the fragment, so a recreated dialog reads it back through getTitleRes.
     */
    private void startCalibration(View view) {
        if (calibrationFragment != null) {
            calibrationFragment.startMeasuring();
            onProgress(0);
            view.setEnabled(false);
            calibrationFragment.setTitleRes(R.string.samplerate_calibration_title_started);
            dialog.setTitle(R.string.samplerate_calibration_title_started);
        }
    }

    private void saveSampleRate(View view) {
        float value = sampleRate;
        // Rates more than 2.5 away from 44100 are replaced by 44100. For example, 44101.3 is saved
        // as is and 44200 is saved as 44100. A NaN rate also fails the test and becomes 44100.
        if (!(Math.abs(value - 44100) < 2.5f)) {
            value = 44100;
        }
        TPApp.getInstance().getPrefs().edit().putFloat(getPreferenceKey(), value).apply();
        // The fragment is removed before the dialog closes, so the measurement and the
        // keep-screen-on flag end with it.
        stopCalibration();
        dismiss();
    }

    /**
     * Negative-button handler; the AlertDialog closes itself after this returns.
     */
    private void cancelCalibration(DialogInterface dialog, int which) {
        stopCalibration();
    }

    /**
     * Called on the UI thread, either at the end of a measurement or replayed by setListener when
     * a result already exists.
     */
    public void onCalibrationFinished(double lastSample, double rate) {
        try {
            onProgress(100);
            // The rate is kept even when the view check fails, so onSaveInstanceState still saves it.
            sampleRate = (float) rate;
            if (isAdded()) {
                dialog.setTitle(R.string.samplerate_calibration_title_finished);
                okButton.setEnabled(true);
            }
            // After this the fragment field is null, which onSaveInstanceState records as
            // finished.
            stopCalibration();
        } catch (Exception e) {
        }
    }

    /**
     * The value is stored either way, but the views are only drawn while added, since callbacks
     * can arrive while the dialog is detached.
     */
    public void onProgress(int percent) {
        this.percent = percent;
        if (isAdded()) {
            statusView.setText(getString(R.string.percent_complete, percent));
            progressBar.setProgress(percent);
        }
    }

    /**
     * Looks up the fragment by tag first, so a recreated dialog reuses the measurement already
     * running; a new fragment is added only when none exists. Without an activity the field is
     * left unchanged.
     */
    void attachCalibrationFragment() {
        FragmentManager supportFragmentManager = null;
        if (getActivity() != null) {
            supportFragmentManager = getActivity().getSupportFragmentManager();
        }
        if (supportFragmentManager != null) {
            calibrationFragment = (CalibrationFragment) supportFragmentManager.findFragmentByTag(
                    getFragmentTag());
            if (calibrationFragment == null) {
                calibrationFragment = createCalibrationFragment();
                // The commit runs later, but the field already holds the instance, so
                // onCreateDialog can use it at once.
                supportFragmentManager.beginTransaction()
                        .add(calibrationFragment, getFragmentTag())
                        .commit();
            }
        }
    }

    /**
     * Cancels the calibration process and removes the CalibrationFragment.
     */
    void stopCalibration() {
        if (calibrationFragment != null) {
            // The listener is cleared first, so progress or result runnables already posted to the
            // UI thread find no listener when they run.
            calibrationFragment.setListener(null);
            calibrationFragment.stopMeasuring();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager manager = activity.getSupportFragmentManager();
                manager.beginTransaction()
                        .remove(calibrationFragment)
                        .commit();
            }
            calibrationFragment = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The listener is cleared so this instance gets no further callbacks; onCreateDialog sets the
        // restoring instance as listener.
        if (calibrationFragment != null) {
            calibrationFragment.setListener(null);
        } else {
            // A null fragment here means the calibration was stopped or never attached. The flag
            // makes the restored dialog skip attaching a new fragment and start with OK enabled.
            outState.putBoolean("finished", true);
        }
        super.onSaveInstanceState(outState);
        outState.putInt("percent", percent);
        outState.putFloat("samplerate", sampleRate);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_calibration,
                new LinearLayout(getActivity()), false);
        statusView = (TextView) view.findViewById(R.id.status);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        okButton = (Button) view.findViewById(R.id.ok);
        boolean finished = false;
        // Restores the values that onSaveInstanceState wrote; the views already exist, so
        // onProgress can draw them.
        if (savedInstanceState != null) {
            onProgress(savedInstanceState.getInt("percent"));
            sampleRate = savedInstanceState.getFloat("samplerate");
            okButton.setEnabled(sampleRate != 0);
            // True means the calibration has ended.
            finished = savedInstanceState.getBoolean("finished");
        }
        if (!finished) {
            attachCalibrationFragment();
        }
        View startButton = view.findViewById(R.id.start);
        // finished is tested first, so the fragment, which stays null in that case, is not read. A
        // running measurement also disables Start.
        startButton.setEnabled(
                !(finished || calibrationFragment.isKeepingScreenOn()));
        startButton.setOnClickListener(v -> {
            startCalibration(v);
        });

        // Redraws the current percent, which is either restored or zero on first creation.
        onProgress(percent);

        okButton.setOnClickListener(v -> {
            saveSampleRate(v);
        });
        // This enables OK only for a restored finished dialog; otherwise a later
        // onCalibrationFinished enables it.
        okButton.setEnabled(finished);

        DialogInterface.OnClickListener onClickListener =
                (dialogInterface, i) -> cancelCalibration(dialogInterface, i);
        // The title comes from the fragment, so a recreated dialog keeps the started title;
        // without a fragment the calibration is over.
        int titleId = calibrationFragment != null ? calibrationFragment.getTitleRes()
                : R.string.samplerate_calibration_title_finished;
        dialog = new AlertDialog.Builder(view.getContext())
                .setTitle(titleId)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .create();
        // Back and outside taps would close the dialog without stopping the measurement.
        setCancelable(false);
        if (!finished) {
            // Set last, once the views exist, because setListener replays an already computed
            // result by calling onCalibrationFinished at once.
            calibrationFragment.setListener(this);
        }
        return dialog;
    }

    protected abstract java.lang.String getPreferenceKey();

    protected abstract java.lang.String getFragmentTag();

    protected abstract CalibrationFragment createCalibrationFragment();
}
