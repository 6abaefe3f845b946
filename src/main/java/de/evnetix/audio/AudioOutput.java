/*
 * Wraps a native audio library behind instance methods that forward to static native calls, so all
 * engine and player state lives in native code and is shared by every instance. The library is
 * loaded once when the class initializes. Callers run start, which creates the engine and then the
 * player, before starting a reference signal, and later stop it or release everything.
 */
package de.evnetix.audio;

public final class AudioOutput {

    // Load the audio library during initialization of the class
    private static boolean loaded = false;
    static { try {
            // If the library can't be found, the error is swallowed and loaded stays false; any
            // later native call then throws UnsatisfiedLinkError.
            System.loadLibrary("output-audio");
            loaded = true;
    } catch (UnsatisfiedLinkError e) { }
    }

    public void calibrate() {
        startCalibration();
    }

    public void fillBuffers(double[] chunk_m, double[] time_m) {
        fillMyArrays(chunk_m, time_m);
    }

    public void startReference(double samplerate, double frequency, double gangab,
                               double repere, double ampli) {
        startReferenceSignal(samplerate, frequency, gangab, repere, ampli);
    }

    public void stopReference() {
        stopReferenceSignal();
    }

    public void release() {
        shutdown();
    }

    /**
     * Engine first, then player: the player is created on the engine that the first call sets up.
     */
    public void start() {
        createEngine();
        createAudioPlayer();
    }

    private static native void createEngine();

    private static native void createAudioPlayer();

    private static native void startCalibration();

    private static native void startReferenceSignal(double samplerate, double frequency, double gangab, double repere,
                                                    double ampli);

    private static native void stopReferenceSignal();

    private static native void fillMyArrays(double[] chunk_m, double[] time_m);

    private static native void shutdown();
}
