/*
 * Drives the reference-signal activity under Robolectric. The first test picks a beat rate, mark
 * and amplitude, starts the signal, and runs the main looper for 4 s. After stop it reads the WAV
 * file written to the temp directory and finds tick onsets in it, then checks the beat period and
 * the tick-tock split. The second test shows that menu clicks made after the instance state is
 * saved open no dialogs. After the activity is started and resumed again, the same clicks open
 * both dialogs, and the help item starts HelpActivity.
 */
package de.evnetix.tickoref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.brinolio.R;
import com.brinolio.doc.HelpActivity;

import calibration.OutputSampleRateDialog;
import guide.InfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TickorefActivityTest
{
    @Test
    public void startPlaysTheChosenReferenceSignalUntilStop() throws Exception
    {
        TickorefActivity activity = Robolectric.buildActivity(TickorefActivity.class).setup().get();
        // 18000 bph, 0.5 ms mark, 300°; the deviation stays at its 1 s/d start value.
        ((Spinner) activity.findViewById(R.id.watch_frequency)).setSelection(6);
        ((SeekBar) activity.findViewById(R.id.repere)).setProgress(5);
        ((SeekBar) activity.findViewById(R.id.ampli)).setProgress(60);
        activity.findViewById(R.id.start_ref_signal).performClick();
        // While the signal plays, only stop can be pressed.
        assertFalse(activity.findViewById(R.id.start_ref_signal).isEnabled());
        assertTrue(activity.findViewById(R.id.stop_ref_signal).isEnabled());

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        activity.findViewById(R.id.stop_ref_signal).performClick();
        assertTrue(activity.findViewById(R.id.start_ref_signal).isEnabled());
        File speaker = new File(System.getProperty("java.io.tmpdir"), "output-audio.wav");
        long played = speaker.length();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A further second after stop must add nothing to the file.
        assertEquals(played, speaker.length());

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(speaker.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // In a 44-byte header the int at offset 40 is the data size: 4 s of 16-bit mono at 44100
        // Hz, within 0.05 s.
        assertEquals(4 * 44100 * 2, wav.getInt(40), 4410);
        // Tick onsets: the first loud sample after a quiet stretch.
        List<Integer> onsets = new ArrayList<>();
        // Starts as quiet so that a loud first sample counts as an onset.
        int quiet = 1000;
        for (int i = 0; i < 4 * 44100; i++)
        {
            boolean loud = Math.abs(wav.getShort(44 + 2 * i)) > 1000;
            // An onset is a sample above 1000 after at least 1000 quiet samples, about 23 ms.
            if (loud && quiet >= 1000)
            {
                onsets.add(i);
            }
            quiet = loud ? 0 : quiet + 1;
        }
        // Five beats a second for 4 s gives 20.
        assertEquals(20, onsets.size());
        // 5 beats a second: 8820 samples a beat, tick and tock apart by the 0.5 ms mark (22 samples).
        for (int i = 2; i < onsets.size(); i += 2)
        {
            // Takes the two intervals around each odd onset as a pair. Their sum must be two
            // beats, and their difference is the 22-sample offset.
            int tick = onsets.get(i - 1) - onsets.get(i - 2);
            int tock = onsets.get(i) - onsets.get(i - 1);
            assertEquals(2 * 8820, tick + tock, 2);
            assertEquals(22, tick - tock, 2);
        }
    }

    @Test
    public void menuOpensCalibrationInfoAndHelpButNothingWhileStateIsSaved()
    {
        ActivityController<TickorefActivity> controller = Robolectric.buildActivity(TickorefActivity.class).setup();
        TickorefActivity activity = controller.get();
        // Stops the activity and saves its state, so the menu clicks that follow must show no
        // dialog.
        controller.pause().stop().saveInstanceState(new Bundle());
        shadowOf(activity).clickMenuItem(R.id.manual_calibration);
        shadowOf(activity).clickMenuItem(R.id.info_dialog);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("calibration_dialog"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("info"));

        controller.start().resume();
        shadowOf(activity).clickMenuItem(R.id.manual_calibration);
        shadowOf(activity).clickMenuItem(R.id.info_dialog);
        // Runs the pending work so the two dialog fragments can be found by tag.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("calibration_dialog") instanceof OutputSampleRateDialog);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("info") instanceof InfoDialog);
        shadowOf(activity).clickMenuItem(R.id.help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The help intent must carry index 0.
        assertEquals(0, help.getIntExtra("help_menu_idx", -1));
    }
}
