/*
 * Turns peak positions from a SignalTracker, given as sample indices for two channels A and B,
 * into rate, amplitude and stability reports. Until calibrate finds a frequency, peaks only feed a
 * TempoEstimator. Calibration then fixes periodPx and msPerUnit, builds the TrendPredictor and
 * RunningStats windows and seeds them with harmonic candidate positions. After that, a peak is
 * accepted only if it lands within 0.05 of a whole number of periods after a predictor's latest
 * entry. Accepted peaks extend the period and amplitude statistics and, once periodTrackA is full,
 * produce onSample. Rejected peaks are timed in recentTimes, which sets onSpeedLevel about once a
 * second.
 */
package app.cadence;

import android.os.SystemClock;
import android.util.SparseArray;

import app.stats.FloatWindow;
import app.stats.RunningStats;
import app.stats.TrendPredictor;
import com.brinolio.DebugLog;
import com.brinolio.process.SignalTracker;
import trace.TraceLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public final class PeriodDetector implements SignalTracker.TrackerListener {
    /**
     * All callbacks are made synchronously from the peak handlers. onSample gets the accumulated
     * position, the peak time in ms, a predicted next peak, the per-period deviation in samples,
     * that deviation scaled by 86400/periodPx, the span correction, amplitude, direction, drift
     * and three quality levels from 0 to 4; amplitudeLevel may also be -1.
     */
    public interface Listener {
        void onSample(int position, long timeMs, int predictedBeat, float periodDeviation, float rate, float beatErrorCorrection, int amplitude, boolean forward, float drift,
                              int level, int altLevel, int amplitudeLevel);
        void onUnstable();
        void onCalibrated(float frequency, int rangeStart, int rangeEnd);
        void onStopped();
        void onSpeedLevel(int level);
    }

    /**
     * MODE_RPM is chosen only when the calibrated frequency is exactly 1.0. Any other frequency
     * keeps MODE_AUTO with its even and odd predictors.
     */
    private final static int MODE_AUTO = 0;
    private final static int MODE_RPM = 1;

    private final int[] amplitudeMin;
    private final int[] amplitudeMax;
    private final Listener listener;
    private final int[] rates;
    private final float sampleRate;

    /**
     * Holds the last 10 frequency values: the calibrated one plus each later histogram estimate.
     * More than three distinct positive values in it trigger onUnstable.
     */
    private final FloatWindow frequencyWindow = new FloatWindow(10);
    private float liftAngle;
    private float fixedRate;

    private TempoEstimator histogram;
    /**
     * Zero means not yet calibrated and routes peaks to the histogram branch. Only calibrate
     * assigns it, and calibrate returns at once when it is non-zero, so it is set only once.
     */
    private float frequency = 0;

    /**
     * In MODE_AUTO successive peaks alternate between an Even and an Odd predictor, each spaced
     * 2*periodPx apart. In MODE_RPM the Only predictors take every peak at periodPx spacing. A
     * predictors follow channel A peaks and B predictors follow channel B.
     */
    private TrendPredictor sensorAEven;
    private TrendPredictor sensorAOdd;
    private TrendPredictor sensorAOnly;
    private TrendPredictor sensorBEven;
    private TrendPredictor sensorBOdd;
    private TrendPredictor sensorBOnly;

    /**
     * Both derive from frequency in calibrate. At sampleRate 48000 and frequency 6, msPerUnit is
     * about 166.67 ms and periodPx is 8000 samples.
     */
    private float msPerUnit;
    private float periodPx;

    private int mode = MODE_AUTO;
    private boolean stopped = false;
    /**
     * Running sum of periodPx minus the reported deviation, plus half the span correction on
     * forward peaks in MODE_AUTO. It advances once per onSample.
     */
    private int position;
    private long startTimeMs;
    /**
     * Sample index of the first harmonic candidate seeded in calibrate. It stays at its previous
     * value if fewer than two candidates were found.
     */
    private int baseline;

    /**
     * Atomic so setLimits may run on another thread. integrationSeconds is read on every sample.
     * maxIntegrationSeconds is read only in calibrate, so later changes do not resize existing
     * windows.
     */
    private final AtomicInteger integrationSeconds = new AtomicInteger(30);
    private final AtomicInteger maxIntegrationSeconds = new AtomicInteger(30);

    /**
     * Each has capacity 10, and a track must be full before its trend is reported. Each entry is
     * the per-period deviation in samples derived from one accepted peak.
     */
    private final RunningStats periodTrackA = new RunningStats(10);
    /**
     * A and C collect the gap between the latest even and odd peaks of channels A and B, which
     * feeds the span corrections. B and D collect shadow-to-main distances that pass the amplitude
     * range, for channels A and B. All eight are rebuilt in calibrate with maxWindowLen capacity.
     */
    private RunningStats spanEvenA;
    private RunningStats spanOddA;
    private final RunningStats periodTrackB = new RunningStats(10);
    private RunningStats spanOddB;
    private RunningStats spanEvenB;
    private RunningStats spanEvenC;
    private RunningStats spanOddC;
    private RunningStats spanOddD;
    private RunningStats spanEvenD;
    private int amplitudeA;
    private int amplitudeB;
    /**
     * Sum of how far the even and odd gap trends stray from periodPx. For trends 8010 and 7990
     * with periodPx 8000, it is 10 + 10 = 20.
     */
    private float spanCorrectionA;
    private float spanCorrectionB;
    private float drift;

    /**
     * lastTimeMs is the ms time of the previous onSample and is 0 before the first, so the first
     * report adds no drift. lastReportMs paces onSpeedLevel, and recentTimes keeps the times of
     * peaks that matched neither channel.
     */
    private long lastTimeMs;
    private long lastReportMs;
    private final ArrayList<Long> recentTimes = new ArrayList<>();

    public PeriodDetector(float sampleRate, float liftAngle, int[] rates, float fixedRate, int[] amplitudeMin, int[] amplitudeMax, Listener listener) {
        this.sampleRate = sampleRate;
        this.liftAngle = liftAngle;
        this.fixedRate = fixedRate;
        this.amplitudeMin = amplitudeMin;
        this.amplitudeMax = amplitudeMax;
        this.rates = rates;
        this.listener = listener;
    }

    /**
     * Maps a spread to a level from 0 to 4, shifted by abs: down one below 10, up one from 30, up
     * two from 60. For example, stdDev 0.5 and abs 45 gives 4, and with abs 5 it gives 2. A stdDev
     * of -1 means no amplitude statistics yet and returns -1.
     */
    private int rateLevel(float stdDev, long abs) {
        int idx;
        if (stdDev == -1.0) {
            return -1;
        } else if (stdDev < 0.3) {
            idx = 4;
        } else if (stdDev < 0.6) {
            idx = 3;
        } else if (stdDev < 1.5) {
            idx = 2;
        } else if (stdDev < 3.0) {
            idx = 1;
        } else {
            idx = 0;
        }
        if (abs < 10) {
            idx--;
        } else if (abs >= 30) {
            if (abs < 60)
                idx++;
            else
                idx += 2;
        }
        return Math.max(0, Math.min(4, idx));
    }

    /**
     * Uses the same buckets as rateLevel, except that the top bucket needs stdDev below 0.2. There
     * is no -1 check, so a negative spread lands in the top bucket. For example, 0.15 with abs 0
     * gives 3, and with abs 30 gives 4 after the clamp.
     */
    private int rateLevelStrict(float stdDev, long abs) {
        int idx;
        if (stdDev < 0.2) {
            idx = 4;
        } else if (stdDev < 0.6) {
            idx = 3;
        } else if (stdDev < 1.5) {
            idx = 2;
        } else if (stdDev < 3.0) {
            idx = 1;
        } else {
            idx = 0;
        }
        if (abs < 10) {
            idx--;
        } else if (abs >= 30) {
            if (abs < 60)
                idx++;
            else
                idx += 2;
        }
        return Math.max(0, Math.min(4, idx));
    }

    /**
     * Entries here are two periods apart. The result is 2*periodPx minus the mean step, which is
     * the deviation in samples. The first round(1000*integrationSeconds/periodPx) entries are
     * skipped; for example, 30 and 8000 gives 4. The size must exceed that count plus one, or
     * numPeriods is zero or negative.
     */
    private float estimatePeriod(TrendPredictor ds) {
        int startIdx = Math.max(0, Math.round(1000 * integrationSeconds.get() / periodPx));
        int numPeriods = ds.getSize() - startIdx - 1;
        int interval = (ds.getFromOldest(ds.getSize() - 1) - ds.getFromOldest(startIdx));
        return (2 * numPeriods * periodPx - interval) / numPeriods;
    }

    /**
     * Entries here are one period apart, so the result is periodPx minus the mean step, which is
     * the per-period deviation in samples. For example, periodPx 8000 and a mean step of 7999.5
     * give 0.5. The same skipped prefix and size precondition as in estimatePeriod apply.
     */
    private float estimatePeriodFloat(TrendPredictor ds) {
        int startIdx = Math.max(0, Math.round(1000 * integrationSeconds.get() / periodPx));
        int numPeriods = ds.getSize() - startIdx - 1;
        int interval = (ds.getFromOldest(ds.getSize() - 1) - ds.getFromOldest(startIdx));
        float distance = numPeriods * periodPx - interval;
        return distance / numPeriods;
    }

    /**
     * Before calibration mode is still MODE_AUTO, so processDual also handles the first,
     * uncalibrated peaks.
     */
    private void processSample(int mainA, int shadowA, int mainB, int shadowB) {
        if (mode != MODE_RPM) {
            processDual(mainA, shadowA, mainB, shadowB);
        } else {
            processSingle(mainA, mainB);
        }
    }

    private void processSingle(int mainA, int mainB) {
        if (frequency != 0) {
            // Offsets count periods since the channel's latest accepted peak. With periodPx 8000,
            // a peak 16300 samples later gives 2.0375, which rounds to 2 and lies within 0.05, so
            // it matches. A peak 0.4 periods later rounds to 0 and is rejected.
            float offsetsA = (mainA - sensorAOnly.getLatest()) / periodPx;
            float offsetsB = (mainB - sensorBOnly.getLatest()) / periodPx;
            final int nlA = Math.round(offsetsA);
            final int nlB = Math.round(offsetsB);
            final long curAbsA = Math.round(mainA * 1000f / sampleRate);
            final boolean matchedA = nlA > 0 && (Math.abs(offsetsA - nlA) <= 0.05f);
            final boolean matchedB = nlB > 0 && (Math.abs(offsetsB - nlB) <= 0.05f);
            long abs = 0;

            if (matchedA) {
                sensorAOnly.add(mainA);
                // More than 2*frequency entries are needed. At frequency 6 and periodPx 8000 that
                // means at least 13 entries, which leaves 8 periods after the 4 skipped ones.
                if (sensorAOnly.getSize() > 2*frequency) {
                    // Seconds since the first seeded beat, capped at integrationSeconds. It feeds
                    // the abs shift in the rate levels.
                    abs = Math.min(integrationSeconds.get(), Math.round((mainA - baseline) / sampleRate));
                    float period = estimatePeriodFloat(sensorAOnly);
                    periodTrackA.add(period);
                }
            }

            if (matchedB) {
                sensorBOnly.add(mainB);
                if (sensorBOnly.getSize() > 2 * frequency) {
                    abs = Math.min(integrationSeconds.get(), Math.round((mainA - baseline) / sampleRate));
                    float period = estimatePeriodFloat(sensorBOnly);
                    periodTrackB.add(period);
                }
            }

            // A peak that neither channel accepts only counts toward the speed level. Reports here
            // use channel A's track alone; channel B's periods are collected but not passed to
            // onSample.
            if (!matchedA && !matchedB) {
                recentTimes.add(curAbsA);
            } else if (periodTrackA.isFull()) {
                float period = periodTrackA.getTrend();
                final int predHitA = Math.round(sensorAOnly.predict());
                position += periodPx - period;
                if (lastTimeMs > 0) {
                    // Elapsed ms divided by msPerUnit is the number of periods that passed, and
                    // multiplying by the per-period deviation gives accumulated samples. For 1000
                    // ms at msPerUnit 166.67 and a deviation of 0.5, drift grows by 3.
                    drift += (curAbsA - lastTimeMs) / msPerUnit * period;
                }
                lastTimeMs = curAbsA;
                int strictLevel = rateLevelStrict(periodTrackA.getStandardError(), abs);
                // The rate is deviation/periodPx scaled to a day: 0.5 / 8000 * 86400 = 5.4. This
                // mode has no span correction or amplitude, so those arguments are 0 and the
                // direction is always true.
                listener.onSample(position, curAbsA, predHitA, period, period / periodPx * 86400.0f, 0, 0, true, drift, strictLevel, 0, 0);
            }

            // Runs when more than 1000 ms have passed since the last level. Unmatched times older
            // than 5000 ms are dropped first. Then none left gives level 3, one or two give 2, and
            // three or more give 1.
            if (curAbsA - lastReportMs > 1000) {
                while (!recentTimes.isEmpty() && curAbsA - recentTimes.get(0) > 5000)
                    recentTimes.remove(0);
                int level;
                switch (recentTimes.size()) {
                    case 0:
                        level = 3;
                        break;
                    case 1:
                    case 2:
                        level = 2;
                        break;
                    default:
                        level = 1;
                }
                listener.onSpeedLevel(level);
                lastReportMs = curAbsA;
            }

            // The histogram keeps voting after calibration, but frequency is not changed here. It
            // only feeds the instability checks and is reset after each estimate.
            histogram.addBeat(mainA);
            if (!histogram.hasBpmEstimate()) {
                if (histogram.getTotalVotes() > 30) {
                    listener.onUnstable();
                }
            } else {
                float bpm = histogram.getBpmEstimate();
                frequencyWindow.add(bpm);
                // A new estimate that differs from frequency makes the code count the distinct
                // positive values in the window, ignoring non-positive slots.
                if (bpm != frequency) {
                    float[] candidateValues = new float[frequencyWindow.getCapacity()];
                    frequencyWindow.copyTo(candidateValues);
                    HashSet<Float> values = new HashSet<>();
                    for (float f : candidateValues) {
                        if (f > 0) {
                            values.add(f);
                        }
                    }
                    if (values.size() > 3) {
                        listener.onUnstable();
                    }
                }
                histogram.reset();
            }
        } else {
            if (startTimeMs == 0)
                startTimeMs = SystemClock.elapsedRealtime();
            if (histogram == null) {
                histogram = new TempoEstimator(sampleRate, rates, amplitudeMin, amplitudeMax);
            }

            histogram.addBeat(mainA);
            if (histogram.getTotalVotes() > 5) {
                calibrate();

                if (frequency == 0) {
                    if (SystemClock.elapsedRealtime() - startTimeMs > 5000) {
                        listener.onSpeedLevel(0);
                        histogram.reset();
                        DebugLog.log("Restart frequency detection");
                    }
                }
            }
        }
    }

    /**
     * Each channel compares a peak with both its even and odd predictors. A peak one period after
     * an odd entry is therefore two periods after the even entry before it.
     */
    private void processDual(int mainA, int shadowA, int mainB, int shadowB) {
        if (frequency != 0) {
            final int latestAEven = sensorAEven.getLatest();
            final int latestAOdd = sensorAOdd.getLatest();
            float offsetsAEven = (mainA - latestAEven) / periodPx;
            float offsetsAOdd = (mainA - latestAOdd) / periodPx;
            final int nlAEven = Math.round(offsetsAEven);
            final int nlAOdd = Math.round(offsetsAOdd);
            long curAbsA = Math.round(mainA * 1000f / sampleRate);

            final int latestBEven = sensorBEven.getLatest();
            final int latestBOdd = sensorBOdd.getLatest();
            float offsetsBEven = (mainB - latestBEven) / periodPx;
            float offsetsBOdd = (mainB - latestBOdd) / periodPx;
            final int nlBEven = Math.round(offsetsBEven);
            final int nlBOdd = Math.round(offsetsBOdd);
            final long curAbsB = Math.round(mainB * 1000f / sampleRate);

            // A peak must be a positive whole number of periods past both latest entries, and
            // close to whole for at least one of them. Example: even latest 100000, odd latest
            // 108000 and peak 116300 give offsets 2.0375 and 1.0375; both round above 0 and each
            // is within 0.05.
            final boolean matchedA = nlAEven > 0 && nlAOdd > 0 && (Math.abs(offsetsAEven - nlAEven) <= 0.05f || Math.abs(offsetsAOdd - nlAOdd) <= 0.05f);
            final boolean matchedB = nlBEven > 0 && nlBOdd > 0 && (Math.abs(offsetsBEven - nlBEven) <= 0.05f || Math.abs(offsetsBOdd - nlBOdd) <= 0.05f);
            // forward means the peak is an even number of periods past the even list's latest
            // entry, so it joins the even list. In the example above nlAEven is 2, so the peak
            // goes to sensorAEven.
            final boolean forwardA = nlAEven % 2 == 0;
            final boolean forwardB = nlBEven % 2 == 0;
            // stdA and stdB stay -1 unless this call recomputes an amplitude, which makes
            // amplitudeLevel -1 for peaks without a fresh amplitude. abs stays 0 unless a period
            // is added, which lowers the strict levels by one.
            float stdA = -1;
            float stdB = -1;
            long abs = 0;

            if (matchedA) {
                (forwardA ? sensorAEven : sensorAOdd).add(mainA);
                // The gap between the two latest entries is recorded only when the peak sits one
                // period after one of them, meaning those two entries are consecutive. It goes
                // into the even or odd list according to the new peak's direction.
                if (Math.abs(nlAEven - nlAOdd) == 1 && (nlAEven == 1 || nlAOdd == 1)) {
                    (forwardA ? spanEvenA : spanOddA).add(Math.abs(latestAEven - latestAOdd));
                    if (spanOddA.getSize() > 5 && spanEvenA.getSize() > 5) {
                        // Both gap lists need more than five entries before the correction is
                        // updated. Until then it keeps its previous value, initially 0.
                        spanCorrectionA = Math.abs(spanEvenA.getTrend() - periodPx) + Math.abs(spanOddA.getTrend() - periodPx);
                    }
                }
                // -1 means no shadow peak. The expression equals 2·sin(π·d/P), so the result is
                // liftAngle/(2·sin(π·d/P)). A distance of 0 gives infinity and fails the 200–340
                // range.
                if (shadowA != -1) {
                    float distance = shadowA - mainA;
                    float trigonoA = (float) (Math.sin(Math.PI * (periodPx - distance) / periodPx) - Math.sin(Math.PI * (periodPx + distance) / periodPx));
                    float beatAmplitudeA = Math.round(liftAngle / trigonoA);
                    // With liftAngle 52 and periodPx 8000, a distance of 255 samples gives 52 /
                    // 0.19994, which rounds to 260 and passes. Values outside 200 to 340 are not
                    // recorded.
                    if (beatAmplitudeA > 200 && beatAmplitudeA <= 340) {
                        (forwardA ? spanEvenB : spanOddB).add(distance);
                        if (spanOddB.getSize() > 5 && spanEvenB.getSize() > 5) {
                            // The trend distances of both directions are averaged before the same
                            // formula is applied. amplitudeA is therefore updated only once each
                            // list has more than five entries.
                            float error = (spanEvenB.getTrend() + spanOddB.getTrend()) / 2;
                            float trigono = (float) (Math.sin(Math.PI * (periodPx - error) / periodPx) - Math.sin(Math.PI * (periodPx + error) / periodPx));
                            amplitudeA = Math.round(liftAngle / trigono);
                            stdA = (spanEvenB.getStdDev() + spanOddB.getStdDev()) / 2;
                        }
                    }
                }

                if (sensorAEven.getSize() > 2*frequency && sensorAOdd.getSize() > 2*frequency) {
                    abs = Math.min(integrationSeconds.get(), Math.round((mainA - baseline) / sampleRate));
                    // estimatePeriod returns the deviation over two periods for each list.
                    // Averaging the two results and halving gives the per-period deviation, hence
                    // the division by 4. For example, 1.2 and 0.8 give 0.5.
                    float period = (estimatePeriod(sensorAEven) + estimatePeriod(sensorAOdd)) / 4;
                    periodTrackA.add(period);
                }
            }

            if (matchedB) {
                (forwardB ? sensorBEven : sensorBOdd).add(mainB);
                if (Math.abs(nlBEven - nlBOdd) == 1 && (nlBEven == 1 || nlBOdd == 1)) {
                    (forwardB ? spanEvenC : spanOddC).add(Math.abs(latestBEven - latestBOdd));
                    if (spanOddC.getSize() > 5 && spanEvenC.getSize() > 5) {
                        spanCorrectionB = Math.abs(spanEvenC.getTrend() - periodPx) + Math.abs(spanOddC.getTrend() - periodPx);
                    }
                }
                if (shadowB != -1) {
                    float distance = shadowB - mainB;
                    float trigonoB = (float) (Math.sin(Math.PI * (periodPx - distance) / periodPx) - Math.sin(Math.PI * (periodPx + distance) / periodPx));
                    float beatAmplitudeB = Math.round(liftAngle / trigonoB);
                    if (beatAmplitudeB > 200 && beatAmplitudeB <= 340) {
                        (forwardB ? spanEvenD : spanOddD).add(distance);
                        if (spanEvenD.getSize() > 5 && spanOddD.getSize() > 5) {
                            float error = (spanEvenD.getTrend() + spanOddD.getTrend()) / 2;
                            float trigono = (float) (Math.sin(Math.PI * (periodPx - error) / periodPx) - Math.sin(Math.PI * (periodPx + error) / periodPx));
                            amplitudeB = Math.round(liftAngle / trigono);
                            stdB = (spanEvenD.getStdDev() + spanOddD.getStdDev()) / 2;
                        }
                    }
                }

                if (sensorBEven.getSize() > 2*frequency && sensorBOdd.getSize() > 2*frequency) {
                    abs = Math.min(integrationSeconds.get(), Math.round((mainA - baseline) / sampleRate));
                    float period = (estimatePeriod(sensorBEven) + estimatePeriod(sensorBOdd)) / 4;
                    periodTrackB.add(period);
                }
            }

            if (!matchedA && !matchedB) {
                recentTimes.add(curAbsA);
            } else {
                Boolean use;
                // Reporting starts once periodTrackA holds its 10 values. use is then true, so A's
                // time, direction, track and span correction are taken. Until then matched peaks
                // produce no onSample.
                if (periodTrackA.isFull()) {
                    use = true;
                } else {
                    use = null;
                }
                if (use != null) {
                    final long curAbs = use ? curAbsA : curAbsB;
                    final boolean forward = use ? forwardA : forwardB;
                    float correction = 0;
                    float period = (use ? periodTrackA : periodTrackB).getTrend();
                    float trackCorrection = use ? spanCorrectionA : spanCorrectionB;
                    // B's amplitude takes precedence whenever it is non-zero.
                    int amplitude = amplitudeB != 0 ? amplitudeB : amplitudeA;
                    float amplitudeSpread = amplitudeB != 0 ? stdB : stdA;
                    // Predicts from the list of the opposite parity, where the next peak is
                    // expected. After a forward peak joins the even list, the odd list predicts.
                    int predHit = Math.round(use ? forwardA ? sensorAOdd.predict() : sensorAEven.predict() : forwardB? sensorBOdd.predict() : sensorBEven.predict());
                    // Forward peaks add half the span correction to the position; backward peaks
                    // add none.
                    position += periodPx - period + (forward ? trackCorrection / 2 : 0);
                    if (lastTimeMs > 0) {
                        // The span correction in samples is converted to ms and scaled by 5,
                        // positive for forward and negative for backward peaks. A trackCorrection
                        // of 20 at sampleRate 48000 gives about ±2.08. It only offsets the
                        // reported drift and is not accumulated.
                        correction = (forward ? 5 : -5) * (1000 * trackCorrection / sampleRate);
                        drift += (curAbs - lastTimeMs) / msPerUnit * period;
                    }
                    lastTimeMs = curAbs;
                    float deviation = (use ? periodTrackA : periodTrackB).getStandardError();
                    // level and altLevel are computed identically from the track's standard error.
                    // amplitudeLevel uses the more lenient rateLevel on the shadow-distance
                    // spread.
                    int level = rateLevelStrict(deviation, abs);
                    int altLevel = rateLevelStrict(deviation, abs);
                    int amplitudeLevel = rateLevel(amplitudeSpread, abs);
                    listener.onSample(position, curAbs, predHit, period, period / periodPx * 86400.0f, trackCorrection, amplitude, forward, drift + correction, level, altLevel, amplitudeLevel);
                    curAbsA = curAbs;
                }
            }

            if (curAbsA - lastReportMs > 1000) {
                while (!recentTimes.isEmpty() && curAbsA - recentTimes.get(0) > 5000)
                    recentTimes.remove(0);
                int level;
                switch (recentTimes.size()) {
                    case 0:
                        level = 3;
                        break;
                    case 1:
                    case 2:
                        level = 2;
                        break;
                    default:
                        level = 1;
                }
                listener.onSpeedLevel(level);
                lastReportMs = curAbsA;
            }

            // These are the same post-calibration stability checks as in processSingle. More than
            // 30 votes without an estimate, or more than three distinct recent estimates, raise
            // onUnstable.
            histogram.addBeat(mainA);
            if (!histogram.hasBpmEstimate()) {
                if (histogram.getTotalVotes() > 30) {
                    listener.onUnstable();
                }
            } else {
                float bpm = histogram.getBpmEstimate();
                frequencyWindow.add(bpm);
                if (bpm != frequency) {
                    float[] candidateValues = new float[frequencyWindow.getCapacity()];
                    frequencyWindow.copyTo(candidateValues);
                    HashSet<Float> values = new HashSet<>();
                    for (float f : candidateValues) {
                        if (f > 0) {
                            values.add(f);
                        }
                    }
                    if (values.size() > 3) {
                        listener.onUnstable();
                    }
                }
                histogram.reset();
            }
        } else {
            // startTimeMs is set on the first uncalibrated peak and never reset. Once five seconds
            // have passed, every failed calibration attempt therefore resets the histogram again.
            if (startTimeMs == 0)
                startTimeMs = SystemClock.elapsedRealtime();
            if (histogram == null) {
                histogram = new TempoEstimator(sampleRate, rates, amplitudeMin, amplitudeMax);
            }

            histogram.addBeat(mainA);
            // calibrate runs on every peak once more than five votes exist. It can still leave
            // frequency at 0, for example when the score search needs at least 7 votes.
            if (histogram.getTotalVotes() > 5) {
                calibrate();

                if (frequency == 0) {
                    if (SystemClock.elapsedRealtime() - startTimeMs > 5000) {
                        listener.onSpeedLevel(0);
                        histogram.reset();
                        DebugLog.log("Restart frequency detection");
                    }
                }
            }
        }
    }

    /**
     * onPeakStart sets stopped, and onFlush clears it just before this call, so a flush always
     * leads to onStopped.
     */
    private void notifyStalled() {
        if (!stopped)
            listener.onStopped();
    }

    /**
     * Picks the frequency in priority order: a non-zero fixedRate, then the histogram's estimate,
     * then the candidate with the lowest score. It does nothing once frequency is set.
     */
    private void calibrate() {
        if (frequency != 0)
            return;
        if (fixedRate != 0) {
            frequency = fixedRate;
        } else if (histogram != null && histogram.hasVotes()) {
            if (histogram.hasBpmEstimate()) {
                frequency = histogram.getBpmEstimate();
            } else {
                // With fewer than 7 votes and no estimate, it returns with frequency still 0.
                if (histogram.getTotalVotes() < 7)
                    return;
                SparseArray<Long> errors = histogram.computeScores();
                DebugLog.log("Calculated errors " + errors);
                long minError = Long.MAX_VALUE;
                int idx = -1;
                for (int i = 0, size = errors.size(); i < size; i++) {
                    long error = errors.valueAt(i);
                    // The strict comparison keeps the first key when scores tie.
                    if (error < minError) {
                        idx = errors.keyAt(i);
                        minError = error;
                    }
                }
                if (idx != -1) {
                    // Keys are in tenths, so key 60 gives frequency 6.0.
                    frequency = idx / 10.0f;
                }
            }
        }
        if (frequency != 0) {
            msPerUnit = 1000 / frequency;
            periodPx = sampleRate / frequency;
            mode = frequency == 1.0f? MODE_RPM : MODE_AUTO;

            // Windows hold maxIntegrationSeconds worth of periods: frequency 6 and 30 s give 180
            // entries.
            int maxWindowLen = Math.round(frequency * maxIntegrationSeconds.get());
            switch (mode) {
                case MODE_AUTO:
                    // Each parity list receives every other peak, so its expected step is two
                    // periods.
                    sensorAEven = new TrendPredictor(maxWindowLen, 2*periodPx);
                    sensorAOdd = new TrendPredictor(maxWindowLen, 2*periodPx);
                    sensorBEven = new TrendPredictor(maxWindowLen, 2*periodPx);
                    sensorBOdd = new TrendPredictor(maxWindowLen, 2*periodPx);
                    break;
                case MODE_RPM:
                    sensorAOnly = new TrendPredictor(maxWindowLen, periodPx);
                    sensorBOnly = new TrendPredictor(maxWindowLen, periodPx);
                    break;
            }
            // The span lists are rebuilt in both modes, though only processDual adds to them.
            spanOddA = new RunningStats(maxWindowLen);
            spanEvenA = new RunningStats(maxWindowLen);
            spanOddB = new RunningStats(maxWindowLen);
            spanEvenB = new RunningStats(maxWindowLen);
            spanOddC = new RunningStats(maxWindowLen);
            spanEvenC = new RunningStats(maxWindowLen);
            spanOddD = new RunningStats(maxWindowLen);
            spanEvenD = new RunningStats(maxWindowLen);

            // onCalibrated reports the histogram's amplitude range before the histogram is reset
            // below.
            listener.onCalibrated(frequency, histogram.getMinAmplitude(), histogram.getMaxAmplitude());
            ArrayList<Integer> positions = histogram.harmonicCandidates(frequency, false);
            int size = positions.size();
            // Seeding needs at least two candidate positions. Both channels start from the same
            // positions, alternating even and odd in MODE_AUTO. With one candidate or none, no
            // positions are added and baseline keeps its previous value.
            if (size > 1) {
                baseline = positions.get(0);
                for (int i = 0; i < size; i++) {
                    int position = positions.get(i);
                    switch (mode) {
                        case MODE_AUTO: {
                            boolean forward = i % 2 == 0;
                            (forward ? sensorAEven : sensorAOdd).add(position);
                            (forward ? sensorBEven : sensorBOdd).add(position);
                            break;
                        }
                        case MODE_RPM: {
                            sensorAOnly.add(position);
                            sensorBOnly.add(position);
                            break;
                        }
                    }
                }
            }
            // Clearing the histogram and recording frequency in the window lets later estimates be
            // compared against the calibrated value.
            histogram.reset();
            frequencyWindow.add(frequency);
        }
    }

    /**
     * Marks that a peak has begun; onFlush clears the mark again.
     */
    @Override
    public void onPeakStart(int position) {
        stopped = true;
    }

    @Override
    public void onPeakRange(int mainA, int spareA, int shadowA, int mainB, int spareB, int shadowB) {
        // The spare values are only logged. The main and shadow values are what get processed.
        TraceLog.logTriple(mainA, spareA, shadowA);
        processSample(mainA, shadowA, mainB, shadowB);
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void onFlush() {
        stopped = false;
        notifyStalled();
    }

    /**
     * Takes effect on the next shadow-distance amplitude calculation. Amplitudes already computed
     * are not recomputed.
     */
    public void setLiftAngle(float liftAngle) {
        this.liftAngle = liftAngle;
    }

    /**
     * integration caps abs and sets the skipped prefix in the period estimates. maxIntegration
     * scales the window length at the next calibration.
     */
    public void setLimits(int integration, int maxIntegration) {
        integrationSeconds.set(integration);
        maxIntegrationSeconds.set(maxIntegration);
    }
}
