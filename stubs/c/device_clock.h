/*
 * Stand-in helper shared by the two audio-device stand-ins (output-audio, native-audio-jni): the
 * device runs at the rate of the Java system property brinolio.device.rate (44100 Hz, its nominal
 * rate, when that is not set) on the app's clock, android.os.SystemClock.elapsedRealtime(), so
 * under Robolectric it follows the test's clock.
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

/* The Java system property name, or NULL when it is not set. */
static jstring systemProperty(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name));
}

/* Samples a second that the device moves: brinolio.device.rate, or NOMINAL_RATE when not set. */
static double deviceRate(JNIEnv *env)
{
    jstring value = systemProperty(env, "brinolio.device.rate");
    if (value == NULL)
    {
        return NOMINAL_RATE;
    }
    jclass number = (*env)->FindClass(env, "java/lang/Double");
    jmethodID parse = (*env)->GetStaticMethodID(env, number, "parseDouble", "(Ljava/lang/String;)D");
    return (*env)->CallStaticDoubleMethod(env, number, parse, value);
}

/* Samples the device has moved since deviceStartMs. */
static jlong deviceSamples(JNIEnv *env)
{
    return (jlong) ((elapsedRealtime(env) - deviceStartMs) * deviceRate(env) / 1000);
}

/* slots[i] = seconds after the start at which sample (i+1)·441000 went through the device, or 0
 * while it has not yet. */
static void fillSlots(JNIEnv *env, jdoubleArray slots, jlong samples)
{
    double rate = deviceRate(env);
    jsize n = (*env)->GetArrayLength(env, slots);
    jdouble *times = (*env)->GetDoubleArrayElements(env, slots, NULL);
    for (jsize i = 0; i < n; i++)
    {
        jlong mark = (jlong) (i + 1) * SLOT_SAMPLES;
        times[i] = samples >= mark ? mark / rate : 0.0;
    }
    (*env)->ReleaseDoubleArrayElements(env, slots, times, 0);
}
