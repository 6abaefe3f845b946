/*
 * Stand-in helper shared by the two audio-device stand-ins (output-audio, native-audio-jni): the
 * device runs at its nominal rate on the app's clock, android.os.SystemClock.elapsedRealtime(),
 * so under Robolectric it follows the test's clock.
 */
#include <jni.h>

#define NOMINAL_RATE 44100
#define SLOT_SAMPLES 441000

static jlong deviceStartMs;

static jlong elapsedRealtime(JNIEnv *env)
{
    jclass clock = (*env)->FindClass(env, "android/os/SystemClock");
    jmethodID now = (*env)->GetStaticMethodID(env, clock, "elapsedRealtime", "()J");
    jlong ms = (*env)->CallStaticLongMethod(env, clock, now);
    (*env)->DeleteLocalRef(env, clock);
    return ms;
}

/* Samples the device has moved since deviceStartMs. */
static jlong deviceSamples(JNIEnv *env)
{
    return (elapsedRealtime(env) - deviceStartMs) * NOMINAL_RATE / 1000;
}

/* slots[i] = seconds after the start at which sample (i+1)·441000 went through the device, or 0
 * while it has not yet. */
static void fillSlots(JNIEnv *env, jdoubleArray slots, jlong samples)
{
    jsize n = (*env)->GetArrayLength(env, slots);
    jdouble *times = (*env)->GetDoubleArrayElements(env, slots, NULL);
    for (jsize i = 0; i < n; i++)
    {
        jlong mark = (jlong) (i + 1) * SLOT_SAMPLES;
        times[i] = samples >= mark ? (double) mark / NOMINAL_RATE : 0.0;
    }
    (*env)->ReleaseDoubleArrayElements(env, slots, times, 0);
}
