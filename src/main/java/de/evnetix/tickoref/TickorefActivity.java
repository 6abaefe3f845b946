/*
 * Screen for choosing a frequency and three signal parameters, then starting and stopping a
 * reference signal through a retained fragment. onCreate finds or adds that fragment, restores the
 * start and stop button states from it, fills the spinner and sets up each seek bar with a label
 * listener. The start handler turns spinner position and seek bar progress into the values passed
 * on, reading the sample rate from shared preferences. A stateSaved flag, set in
 * onSaveInstanceState and cleared in onStart, keeps dialogs from being shown while state is saved.
 */
package de.evnetix.tickoref;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import calibration.OutputSampleRateDialog;

import com.brinolio.R;
import com.brinolio.TPApp;
import com.brinolio.doc.HelpActivity;

import java.text.DecimalFormat;
import java.util.Arrays;

import guide.InfoDialog;

public final class TickorefActivity extends AppCompatActivity {
    /**
     * Taken from the application in onCreate; read each time a signal starts, for the stored
     * output sample rate.
     */
    private SharedPreferences prefs;
    /**
     * Found by tag or newly added in onCreate; it outlives the activity, so the running state it
     * reports survives rotation.
     */
    private ReferenceSignalFragment referenceFragment;

    /**
     * Kept as fields so the start handler can read current progress.
     */
    private SeekBar gangabSeekBar;
    private SeekBar repereSeekBar;
    private SeekBar ampliSeekBar;

    /**
     * True from onSaveInstanceState until the next onStart; DialogFragment.show commits a fragment
     * transaction, which throws IllegalStateException once state is saved.
     */
    private boolean stateSaved = false;

    /**
     * Letters in a DecimalFormat suffix are literal: 5 formats as "5s", and with msFormat 1.5
     * formats as "1.5ms".
     */
    private final DecimalFormat secondsFormat = new DecimalFormat("0s");
    private final DecimalFormat msFormat = new DecimalFormat("0.0ms");

    private void showCalibrationDialog() {
        if (!stateSaved) {
            OutputSampleRateDialog calibrationDialog = new OutputSampleRateDialog();
            calibrationDialog.show(getSupportFragmentManager(), "calibration_dialog");
        }
    }
    /**
     * Buttons are toggled first, so start can't be pressed twice while the signal is being set up.
     */
    public void onClickStartRefSignal(View v) {
        v.setEnabled(false);
        findViewById(R.id.stop_ref_signal).setEnabled(true);

        int[] hfs_int = getResources().getIntArray(R.array.schlagzahlen_int);
        // The first entry is dropped just as the UI string array drops its first entry in
        // onCreate, keeping spinner position i aligned with hfs[i]; both arrays must stay the same
        // length and order.
        int[] hfs = Arrays.copyOfRange(hfs_int, 1, hfs_int.length);

        // Falls back to 44100 when no sample rate has been stored yet.
        final float sampleRate = prefs.getFloat("de.evnetix.audio.output_samplerate",
                44100);

        final float frequency;
        // An int divided by a float gives a float: a selected value of 18000 gives 5.0.
        frequency = hfs[((Spinner) findViewById(R.id.watch_frequency)).getSelectedItemPosition()] / 3600.0f;
        final int gangab = this.gangabSeekBar.getProgress();
        // Progress 0..50 maps to 0.0..5.0, the same scaling the label listener uses.
        final float repere = this.repereSeekBar.getProgress() / 10.0f;
        // Progress 0..100 maps to 240..340; the offset must match the label listener so the shown
        // value equals the sent one.
        final int ampli = this.ampliSeekBar.getProgress() + 240;
        // The float and int values are widened to double for the fragment's parameters.
        referenceFragment.startReferenceSignal(sampleRate, frequency, gangab, repere, ampli);
    }
    public void onClickStopRefSignal(View v) {
        v.setEnabled(false);
        findViewById(R.id.start_ref_signal).setEnabled(true);
        referenceFragment.stopReferenceSignal();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tickoref);

        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;

        TPApp app = TPApp.getInstance();
        prefs = app.getPrefs();

        fragmentManager = getSupportFragmentManager();
        // This tag must match the one used when the fragment is added below.
        referenceFragment = (ReferenceSignalFragment) fragmentManager
                .findFragmentByTag("TickorefFragment");
        if (referenceFragment == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            referenceFragment = new ReferenceSignalFragment();
            // The fragment object is used directly below, so its state is readable even though
            // commit runs asynchronously; a new fragment reports not running.
            fragmentTransaction.add(referenceFragment, "TickorefFragment").commit();
        }
        // After a rotation during playback this keeps stop enabled and start disabled.
        final boolean running = referenceFragment
                .isReferenceRunning();

        findViewById(R.id.start_ref_signal).setEnabled(!running);
        findViewById(R.id.stop_ref_signal).setEnabled(running);

        String[] hfs_ui = getResources().getStringArray(
                R.array.schlagzahlen_ui);
        hfs_ui = Arrays.copyOfRange(hfs_ui, 1, hfs_ui.length);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, hfs_ui);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spin = (Spinner) findViewById(R.id.watch_frequency);
        spin.setAdapter(adapter);

        // Selects the second-to-last entry by default; with 10 entries that is position 8.
        spin.setSelection(adapter.getCount() - 2);

        final TextView gangabValueView = (TextView) findViewById(R.id.gangab_value);
        final TextView repereValueView = (TextView) findViewById(R.id.repere_value);
        final TextView ampliValueView = (TextView) findViewById(R.id.ampli_value);
        this.gangabSeekBar = (SeekBar) findViewById(R.id.gangab);
        this.repereSeekBar = (SeekBar) findViewById(R.id.repere);
        this.ampliSeekBar = (SeekBar) findViewById(R.id.ampli);

        gangabSeekBar.setMax(50);
        gangabSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                gangabValueView.setText(secondsFormat.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The listener is attached first, so changing progress from its default of 0 fires
        // onProgressChanged and fills the label ("1s").
        gangabSeekBar.setProgress(1);

        repereSeekBar.setMax(50);
        repereSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                repereValueView.setText(msFormat.format(progress / 10.0f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Progress 1 shows as "0.1ms".
        repereSeekBar.setProgress(1);

        ampliSeekBar.setMax(100);
        ampliSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 70 shows as "310°".
                ampliValueView.setText(Integer.toString(progress + 240) + "°");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Starts at 70, which the start handler sends as 310.
        ampliSeekBar.setProgress(70);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tickoref, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Each case returns true to mark the item handled; unknown ids go to the superclass.
        switch (itemId) {
            case R.id.manual_calibration:
                showCalibrationDialog();
                return true;
            case R.id.info_dialog:
                if (!stateSaved) {
                    InfoDialog f = new InfoDialog();
                    f.show(getSupportFragmentManager(), "info");
                }
                return true;
            case R.id.help:
                // The extra tells the help screen which menu entry to open first.
                startActivity(new Intent(this, HelpActivity.class)
                        .putExtra("help_menu_idx", 0));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after super so every later dialog request is skipped until onStart clears it.
        this.stateSaved = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.stateSaved = false;
    }
}
