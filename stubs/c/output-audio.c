/*
 * Stand-in for the speaker engine of de.evnetix.audio.AudioOutput (library "output-audio"): a
 * player at the device rate (nominally 44100 Hz) on the app's clock (see device_clock.h) whose
 * speaker is a WAV file, <java.io.tmpdir>/output-audio.wav. startReferenceSignal renders the watch
 * ticks it is asked for, the pulses of the WAV tool com.brinolio.alpha.TickActivity, up to the
 * clock's position whenever the app calls in, until stopReferenceSignal; startCalibration plays
 * silence and fillMyArrays reports when each 441000 samples were played.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "device_clock.h"

static int calibrating;
static FILE *wav;
static jlong written;
static double beatSamples, markSamples, pulseSeconds, rate, beatEnd;
static jlong beatStart;
static int tock;

static double pulse(double pos, double duration)
{
    double noise = 64.0 * rand() / RAND_MAX - 32;
    double half = duration / 2, ramp = duration / 20;
    if (pos < half)
    {
        return noise + (pos < ramp ? pos / ramp : 1) * exp(-pos / half) * 5000.0;
    }
    if (pos < duration)
    {
        return noise + (pos - half < ramp ? (pos - half) / ramp : 1) * exp(-(pos - half) / half) * 8000.0;
    }
    if (pos <= duration + 0.008)
    {
        return noise + (pos - duration < ramp ? (pos - duration) / ramp : 1)
                       * exp(-(pos - duration) / 0.008 * 4) * 15000.0;
    }
    return noise;
}

static void putLittle(unsigned value, int bytes)
{
    for (int i = 0; i < bytes; i++)
    {
        fputc((value >> (8 * i)) & 0xff, wav);
    }
}

static void writeHeader(unsigned dataBytes)
{
    fseek(wav, 0, SEEK_SET);
    fputs("RIFF", wav);
    putLittle(36 + dataBytes, 4);
    fputs("WAVEfmt ", wav);
    putLittle(16, 4);
    putLittle(1, 2);                // PCM
    putLittle(1, 2);                // mono
    putLittle(NOMINAL_RATE, 4);
    putLittle(NOMINAL_RATE * 2, 4);
    putLittle(2, 2);
    putLittle(16, 2);
    fputs("data", wav);
    putLittle(dataBytes, 4);
    fseek(wav, 0, SEEK_END);
}

/* Renders the reference signal up to what the device has played by now. */
static void play(JNIEnv *env)
{
    for (jlong target = deviceSamples(env); written < target; written++)
    {
        if (written >= (jlong) llround(beatEnd))
        {
            // Tick and tock alternate, lengthened and shortened by half the mark.
            beatStart = written;
            beatEnd += beatSamples + (tock ? -markSamples : markSamples);
            tock = !tock;
        }
        double value = sin(44100.0 * written / rate) * pulse((written - beatStart) / rate, pulseSeconds);
        putLittle((unsigned short) (short) lround(value), 2);
    }
}

static void stopReference(JNIEnv *env)
{
    if (wav != NULL)
    {
        play(env);
        writeHeader((unsigned) (written * 2));
        fclose(wav);
        wav = NULL;
    }
}

JNIEXPORT void JNICALL Java_de_evnetix_audio_AudioOutput_createEngine(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_de_evnetix_audio_AudioOutput_createAudioPlayer(JNIEnv *env, jclass cls)
{
}

/* samplerate: the rate the app takes the device to play at; frequency: beats per second;
 * gangab: daily deviation in s/d; repere: mark (beat error) in ms; ampli: amplitude in degrees. */
JNIEXPORT void JNICALL Java_de_evnetix_audio_AudioOutput_startReferenceSignal(
        JNIEnv *env, jclass cls, jdouble samplerate, jdouble frequency, jdouble gangab,
        jdouble repere, jdouble ampli)
{
    stopReference(env);
    calibrating = 0;
    jstring dir = systemProperty(env, "java.io.tmpdir");
    const char *dirName = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/output-audio.wav", dirName);
    (*env)->ReleaseStringUTFChars(env, dir, dirName);
    wav = fopen(path, "wb");
    if (wav == NULL)
    {
        return;
    }
    writeHeader(0);
    rate = samplerate;
    // A deviation of one second a day shortens each second by samplerate / 86400 samples.
    beatSamples = samplerate * (1 - gangab / 86400) / frequency;
    markSamples = repere * samplerate / 1000 / 2;
    // The pulse half whose sines give the amplitude: 26 / sin(pi * m / T) = ampli.
    pulseSeconds = 1 / (M_PI * frequency) * asin(26 / ampli);
    beatEnd = 0;
    tock = 0;
    written = 0;
    deviceStartMs = elapsedRealtime(env);
}

JNIEXPORT void JNICALL Java_de_evnetix_audio_AudioOutput_stopReferenceSignal(JNIEnv *env, jclass cls)
{
    stopReference(env);
}

JNIEXPORT void JNICALL Java_de_evnetix_audio_AudioOutput_startCalibration(JNIEnv *env, jclass cls)
{
    stopReference(env);
    deviceStartMs = elapsedRealtime(env);
    calibrating = 1;
}

JNIEXPORT void JNICALL Java_de_evnetix_audio_AudioOutput_fillMyArrays(
        JNIEnv *env, jclass cls, jdoubleArray chunk, jdoubleArray time)
{
    if (calibrating)
    {
        fillSlots(env, chunk, deviceSamples(env));
    }
}

JNIEXPORT void JNICALL Java_de_evnetix_audio_AudioOutput_shutdown(JNIEnv *env, jclass cls)
{
    stopReference(env);
    calibrating = 0;
}
