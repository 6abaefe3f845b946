/*
 * Supplies native audio hooks for samplerate calibration. The static block loads the JNI library
 * before any native method can run, and each overridden hook forwards to a native call.
 */
package com.brinolio;

import calibration.CalibrationFragment;

/**
 * Samplerate calibration using the native audio engine.
 */
public final class InputCalibrationFragment extends CalibrationFragment {
	static {
		System.loadLibrary("native-audio-jni");
	}
	public InputCalibrationFragment() {
		super();
		setTitleRes(R.string.samplerate_calibration_title);
	}

	@Override protected void initAudio() {
		createEngine();
		createAudioRecorder();
	}

	private static native boolean createAudioRecorder();
	private static native void createEngine();
	private static native void fillMyArrays(double[] left, double[] right);
	private static native void shutdown();
	private static native void startRecording();
	/**
	 * Fills the caller's left and right arrays in place through native code.
	 */
	@Override protected void readSamples(double[] dataLeft, double[] dataRight) {
		fillMyArrays(dataLeft, dataRight);
	}

	@Override protected void releaseAudio() {
		shutdown();
	}

	@Override protected void startAudio() {
		startRecording();
	}
}
