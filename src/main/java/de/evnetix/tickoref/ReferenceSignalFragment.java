/*
 * Keeps the audio output and a running flag in a retained fragment, so a reference signal keeps
 * playing across activity recreation and the new activity can read its state.
 */
package de.evnetix.tickoref;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.evnetix.audio.AudioOutput;

public final class ReferenceSignalFragment extends Fragment {
    private AudioOutput audioOutput;
    private boolean running = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps audioOutput and running alive when the hosting activity is
        // recreated.
        setRetainInstance(true);
    }

    /**
     * The AudioOutput is created lazily and reused; start() runs on every call before the signal
     * begins, and running is set only after both native calls return.
     */
    void startReferenceSignal(double sampleRate, double frequency, double gangab, double repere, double ampli) {
        if (audioOutput == null) {
            audioOutput = new AudioOutput();
        }
        audioOutput.start();
        audioOutput.startReference(sampleRate, frequency, gangab, repere, ampli);
        running = true;
    }

    /**
     * With no AudioOutput yet, nothing was ever started, so the call does nothing and running
     * stays false.
     */
    void stopReferenceSignal() {
        if (audioOutput != null) {
            running = false;
            audioOutput.stopReference();
        }
    }

    boolean isReferenceRunning() {
        return running;
    }
}
