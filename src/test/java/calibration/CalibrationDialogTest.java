/*
 * Drives the sample-rate calibration dialogs under Robolectric. Each run shows a
 * CalibrationDialog, taps start, and advances the paused main looper in 3 s steps, draining the
 * worker's tick looper, until OK enables. It then checks the rate stored under the dialog's
 * preference key. The worker is a CalibrationFragment found by tag, and its looper is reached
 * through CalibrationFragment.handlerOf. Other tests call onCalibrationFinished directly to check
 * how a measured rate is stored, and restart a measurement while the old tick thread is held
 * paused.
 */
package calibration;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brinolio.CalibrationFragmentHost;
import com.brinolio.R;
import com.brinolio.TPApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sample-rate calibrations against the audio-device stand-ins (stubs/c), with the clock advanced.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationDialogTest
{
    /**
     * tag is the worker fragment's tag, which differs per dialog type. deviceRate is the rate
     * expected in the preferences afterwards.
     */
    private static void runToResult(CalibrationDialog calibration, String tag, float deviceRate)
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        calibration.show(activity.getSupportFragmentManager(), "calibration_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = calibration.getDialog();
        Button ok = dialog.findViewById(R.id.ok);
        // OK stays disabled until a result exists.
        assertFalse(ok.isEnabled());
        dialog.findViewById(R.id.start).performClick();
        // Back does not close the dialog: the measurement runs only while it shows.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        CalibrationFragment worker = (CalibrationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag);
        // The worker keeps the screen on while the measurement runs.
        assertTrue(worker.isKeepingScreenOn());
        // The looper is captured before the loop, while the tick thread is still running.
        Looper ticks = CalibrationFragment.handlerOf(worker).getLooper();
        // Five minutes of 3 s ticks; the last one fits the line through the device's 30 slots.
        int seconds = 0;
        // The 330 s bound ends the loop if OK never enables. The assertion then requires exactly
        // 300 s, which is 100 ticks of 3 s.
        while (!ok.isEnabled() && seconds < 330)
        {
            // Advances the shared Robolectric clock by 3 s and runs whatever has become due on the
            // main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            seconds += 3;
            // The tick thread may have run and posted already; once done, its looper is gone.
            if (!ok.isEnabled())
            {
                // Runs the tick thread's queued work, then the main-looper messages it posted to
                // update the dialog.
                shadowOf(ticks).idle();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(300, seconds);
        assertEquals("100% complete", ((TextView) dialog.findViewById(R.id.status)).getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        // The result must lie within 0.01 of the expected rate.
        assertEquals(deviceRate, TPApp.getInstance().getPrefs().getFloat(calibration.getPreferenceKey(), 0), 0.01f);
    }

    @Test
    public void rateFarFromNominalIsStoredAsNominal()
    {
        float[] stored = new float[2];
        // 44101.5 is kept while 44110 is stored as the nominal 44100, so the accepted distance
        // from 44100 lies between 1.5 and 10.
        double[] measured = {44101.5, 44110};
        for (int i = 0; i < 2; i++)
        {
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            CalibrationDialog calibration = new CalibrationFragmentHost();
            calibration.show(activity.getSupportFragmentManager(), "calibration_dialog");
            shadowOf(Looper.getMainLooper()).idle();
            // A finished result of 300 s and the measured rate is fed in directly, skipping the
            // measurement itself.
            calibration.onCalibrationFinished(300, measured[i]);
            calibration.getDialog().findViewById(R.id.ok).performClick();
            stored[i] = TPApp.getInstance().getPrefs().getFloat("measured_samplerate", 0);
        }
        assertEquals(44101.5f, stored[0], 0);
        assertEquals(44100f, stored[1], 0);
    }

    @Test
    public void microphoneCalibrationStoresTheMeasuredRate()
    {
        // The stand-in microphone runs a little fast, at a rate the dialog keeps.
        System.setProperty("brinolio.device.rate", "44101.8");
        // Clearing the property in finally keeps it from reaching later tests that run in the same
        // JVM.
        try
        {
            runToResult(new CalibrationFragmentHost(), "calibration", 44101.8f);
        }
        finally
        {
            System.clearProperty("brinolio.device.rate");
        }
    }

    @Test
    public void speakerCalibrationStoresTheMeasuredRate()
    {
        // The speaker calibration expects the nominal 44100.
        runToResult(new OutputSampleRateDialog(), "de.evnetix.audio.OutputCalibrationDialog", 44100f);
    }

    @Test
    public void restartedMeasurementOutlivesTheOldStop() throws Exception
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CalibrationDialog calibration = new OutputSampleRateDialog();
        calibration.show(activity.getSupportFragmentManager(), "calibration_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        calibration.getDialog().findViewById(R.id.start).performClick();
        CalibrationFragment worker = (CalibrationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("de.evnetix.audio.OutputCalibrationDialog");
        // This is the looper of the first measurement's thread.
        Looper old = CalibrationFragment.handlerOf(worker).getLooper();
        // The old thread handles its stop only after the new measurement has started.
        shadowOf(old).pause();
        // Stop and restart run back to back while the old looper is paused.
        worker.stopMeasuring();
        worker.startMeasuring();
        shadowOf(old).unPause();
        // Once unpaused, the old thread handles its stop and must end within 5 s. The new
        // measurement stays active, with the screen kept on and a handler present.
        old.getThread().join(5000);
        assertFalse(old.getThread().isAlive());
        assertTrue(worker.isKeepingScreenOn());
        assertTrue(CalibrationFragment.handlerOf(worker) != null);
        // Stops the new measurement so its thread does not outlive the test.
        worker.stopMeasuring();
    }
}
