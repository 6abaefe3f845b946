/*
 * Checks that the tick generator writes a valid mono 16-bit PCM WAV file at the default 28800 bph
 * rate. The test clicks the generate button and sees the progress dialog open and the button
 * disabled. It then polls the retained fragment until it is no longer busy and checks that the
 * dialog closed and the button came back. Finally it reads the 44-byte header and compares every
 * field with the file's actual length and the expected audio format.
 */
package com.brinolio.alpha;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.brinolio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TickActivityTest
{
    @Test
    public void generatesWavAt28800() throws Exception
    {
        TickActivity activity = Robolectric.buildActivity(TickActivity.class).setup().get();
        Spinner frequency = activity.findViewById(R.id.watch_frequency);
        // The default rate is the second to last entry, 28800 bph.
        assertEquals("28800 bph", frequency.getSelectedItem());
        ((EditText) activity.findViewById(R.id.filename)).setText("tick");
        Button generate = activity.findViewById(R.id.generate_wav);
        generate.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertFalse(generate.isEnabled());

        // The fragment tagged "fragment" owns the background work. The loop waits for it for up to
        // 120 s, sleeping 50 ms at a time and idling the main looper so that the results it posts
        // are delivered.
        TickActivity.WavFragment fragment = (TickActivity.WavFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment");
        long end = System.currentTimeMillis() + 120000;
        while (fragment.isBusy() && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        assertTrue(generate.isEnabled());

        File wav = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "tick.wav");
        byte[] header = new byte[44];
        try (RandomAccessFile in = new RandomAccessFile(wav, "r"))
        {
            in.readFully(header);
        }
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        String text = new String(header, StandardCharsets.US_ASCII);
        assertEquals("RIFF", text.substring(0, 4));
        // The RIFF size field counts everything after itself: the file length less the 4-byte
        // "RIFF" tag and the 4-byte size.
        assertEquals(wav.length() - 8, b.getInt(4));
        assertEquals("WAVEfmt ", text.substring(8, 16));
        assertEquals(16, b.getInt(16));
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        // The byte rate is 44100 samples/s × 1 channel × 2 bytes = 88200, and the block align
        // below is 1 × 2 = 2.
        assertEquals(88200, b.getInt(28));
        assertEquals(2, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals("data", text.substring(36, 40));
        // The data chunk size is what follows the 44-byte header; halving it below gives the
        // number of 16-bit samples.
        assertEquals(wav.length() - 44, b.getInt(40));
        // 1200 tick-tock pairs of 44100/8 samples, 300 s less 1 s/d of rate deviation.
        assertEquals(Math.round(300 * (44100 - 0.5104167)), b.getInt(40) / 2, 1);
    }
}
