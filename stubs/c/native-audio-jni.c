/*
 * Stand-in for the microphone engine of com.brinolio.InputCalibrationFragment (library
 * "native-audio-jni"): a recorder that delivers samples at the device rate (nominally 44100 Hz) on
 * the app's clock and reports, for each 441000 samples, when they arrived (see device_clock.h).
 */
#include "device_clock.h"

static int recording;

JNIEXPORT void JNICALL Java_com_brinolio_InputCalibrationFragment_createEngine(JNIEnv *env,
                                                                             jclass cls)
{
}

JNIEXPORT jboolean JNICALL Java_com_brinolio_InputCalibrationFragment_createAudioRecorder(
        JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_brinolio_InputCalibrationFragment_startRecording(JNIEnv *env,
                                                                               jclass cls)
{
    deviceStartMs = elapsedRealtime(env);
    recording = 1;
}

JNIEXPORT void JNICALL Java_com_brinolio_InputCalibrationFragment_fillMyArrays(
        JNIEnv *env, jclass cls, jdoubleArray left, jdoubleArray right)
{
    if (recording)
    {
        fillSlots(env, left, deviceSamples(env));
    }
}

JNIEXPORT void JNICALL Java_com_brinolio_InputCalibrationFragment_shutdown(JNIEnv *env,
                                                                         jclass cls)
{
    recording = 0;
}
