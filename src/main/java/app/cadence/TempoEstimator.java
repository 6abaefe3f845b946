/*
 * Estimates a beat rate from a stream of beat positions by voting. addBeat turns gaps to recent
 * earlier beats into rate keys in tenths, counts votes for keys listed in candidateBpms, and
 * stores the first accepted estimate along with its amplitude bounds. computeScores rates every
 * voted key by how evenly harmonicCandidates can chain the stored beats at that rate. reset clears
 * the beats, votes and estimate so voting starts over.
 */
package app.cadence;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;

public final class TempoEstimator {
    private int minAmplitude;
    private int maxAmplitude;
    private final int minInterval;
    private final float sampleRate;
    private float bpmEstimate;
    private final float threshold = 0.1f;
    private final int minCount = 1;
    /**
     * candidateBpms must be ascending for binarySearch; candidateMinima and candidateMaxima are
     * read at the same slot as the matching key.
     */
    private final int[] candidateBpms;
    private final int[] candidateMinima;
    private final int[] candidateMaxima;
    /**
     * Holds the beat positions passed to addBeat, not the gaps between them.
     */
    private final ArrayList intervals = new ArrayList();
    /**
     * Maps a rate key in tenths to its vote count.
     */
    private final SparseIntArray histogram = new SparseIntArray();

    public SparseArray computeScores() {
        SparseArray sparseArray = new SparseArray();
        for (int i = 0; i < this.histogram.size(); i++) {
            int keyAt = this.histogram.keyAt(i);
            // Off-beat fills come back negated, which is how the pair loop below tells them apart.
            ArrayList candidates = harmonicCandidates(keyAt / 10.0f, true);
            int size = candidates.size();
            long sum = 0;
            long maxSquare = 0;
            boolean hasOnBeat = false;
            int offBeats = 0;
            for (int j = 0; j < size - 1; j++) {
                int current = ((Integer) candidates.get(j)).intValue();
                int next = ((Integer) candidates.get(j + 1)).intValue();
                // Absolute values let negated fills still measure distance; e.g. [0, 20, 40] gives
                // squares of 400 and 400, so the score is 800 / 3 = 266.
                int diff = Math.abs(Math.abs(current) - Math.abs(next));
                int square = diff * diff;
                if (current >= 0 && next >= 0) {
                    long value = square;
                    maxSquare = Math.max(maxSquare, value);
                    sum += value;
                    hasOnBeat = true;
                } else {
                    offBeats++;
                }
            }
            // off-beat gaps are penalised with the largest on-beat gap
            long score = sum + (offBeats * maxSquare);
            // With no on-beat pair, the key gets Long.MAX_VALUE divided by the candidate count.
            if (!hasOnBeat) {
                score = Long.MAX_VALUE;
            }
            sparseArray.put(keyAt, score / size);
        }
        return sparseArray;
    }

    public int getMinAmplitude() {
        return this.minAmplitude;
    }

    public int getMaxAmplitude() {
        return this.maxAmplitude;
    }

    public int getTotalVotes() {
        int i = 0;
        for (int i2 = 0; i2 < this.histogram.size(); i2++) {
            i += this.histogram.valueAt(i2);
        }
        return i;
    }

    public boolean hasBpmEstimate() {
        return this.bpmEstimate != 0.0f;
    }

    public boolean hasVotes() {
        return this.histogram.size() > 0;
    }

    public TempoEstimator(float sampleRate, int[] candidateBpms, int[] candidateMinima, int[] candidateMaxima) {
        this.bpmEstimate = 0.0f;
        this.sampleRate = sampleRate;
        this.candidateBpms = candidateBpms;
        this.candidateMinima = candidateMinima;
        this.candidateMaxima = candidateMaxima;
        // Gaps of at least this many samples end the search in addBeat; e.g. sampleRate 50 gives
        // round(55.6) = 56.
        this.minInterval = Math.round(sampleRate / 0.9f);
    }

    public float getBpmEstimate() {
        return this.bpmEstimate;
    }

    public float addBeat(int beat) {
        float estimate = this.bpmEstimate;
        this.intervals.add(Integer.valueOf(beat));
        int size = this.intervals.size();
        int bpmKey;
        found:
        {
            if (size > 1) {
                // Walks back from the newest earlier beat, so shorter gaps are tried first.
                for (int index = size - 2; index >= 0; index--) {
                    int interval = beat - ((Integer) this.intervals.get(index)).intValue();
                    if (interval >= this.minInterval) {
                        break;
                    }
                    if (interval > 0) {
                        // rate in tenths, rounded to a multiple of 5
                        float rate = this.sampleRate * 10.0f / interval;
                        // E.g. sampleRate 50 with a gap of 23 gives 21.74, which rounds to 20
                        // (21.74 / 5 = 4.35, then 4 * 5). The error of 0.087 is under 0.1, so key
                        // 20 (an estimate of 2.0) is accepted.
                        float rounded = Math.round(rate / 5.0f) * 5;
                        if (Math.abs(rate - rounded) / rounded < this.threshold) {
                            bpmKey = (int) rounded;
                            if (Arrays.binarySearch(this.candidateBpms, bpmKey) >= 0) {
                                // SparseIntArray.get returns 0 for an unseen key, so the first
                                // vote makes 1.
                                int votes = this.histogram.get(bpmKey) + 1;
                                this.histogram.put(bpmKey, votes);
                                if (votes >= 3) {
                                    if (this.histogram.size() > 1) {
                                        // prefer the highest voted multiple of this rate
                                        int doubled = bpmKey * 2;
                                        int tripled = bpmKey * 3;
                                        int quadrupled = bpmKey * 4;
                                        // Multiples of four, three and two are checked in that
                                        // order, and the first that passes replaces bpmKey and
                                        // sets the estimate.
                                        if (this.histogram.indexOfKey(quadrupled) >= 0) {
                                            estimate = quadrupled / 10.0f;
                                            bpmKey = quadrupled;
                                        } else if (this.histogram.indexOfKey(tripled) > 0) {
                                            estimate = tripled / 10.0f;
                                            bpmKey = tripled;
                                        } else if (this.histogram.indexOfKey(doubled) > 0) {
                                            bpmKey = doubled;
                                            estimate = doubled / 10.0f;
                                        } else {
                                            estimate = bpmKey / 10.0f;
                                        }
                                    } else {
                                        estimate = bpmKey / 10.0f;
                                    }
                                    break found;
                                }
                                // Reached when the key is a candidate with fewer than three votes;
                                // the search stops here, so each call casts at most one vote.
                                break;
                            }
                        }
                    }
                }
            }
            // Reached without an accepted key, so the returned estimate is whatever was already
            // held.
            bpmKey = 0;
        }
        // Only the first estimate at or below 20.0 is stored, and its bpmKey gives the slot for
        // the amplitude bounds.
        if (this.bpmEstimate == 0.0f && estimate != 0.0f && estimate <= 20.0f) {
            this.bpmEstimate = estimate;
            int candidate = Arrays.binarySearch(this.candidateBpms, bpmKey);
            this.minAmplitude = this.candidateMinima[candidate];
            this.maxAmplitude = this.candidateMaxima[candidate];
        }
        return estimate;
    }

    public ArrayList harmonicCandidates(float tempo, boolean negativeOffbeats) {
        ArrayList intervalHarmonic = new ArrayList();
        int size = this.intervals.size();
        // Uses the first start beat that chains to any later beat and stops there; start moves to
        // each matched end, so the matches form a chain.
        for (int i = 0; i < size - 1; i++) {
            int start = ((Integer) this.intervals.get(i)).intValue();
            for (int i2 = i + 1; i2 < size; i2++) {
                Integer endValue = (Integer) this.intervals.get(i2);
                int end = endValue.intValue();
                int harmonicInterval = getHarmonicInterval(end - start, tempo);
                if (harmonicInterval != 0) {
                    if (!intervalHarmonic.contains(Integer.valueOf(start))) {
                        intervalHarmonic.add(Integer.valueOf(start));
                    }
                    if (harmonicInterval > 1) {
                        // fill in the skipped beats, negated when marked as off-beats
                        int step = (end - start) / harmonicInterval;
                        int sign = negativeOffbeats ? -1 : 1;
                        for (int k = 1; k < harmonicInterval; k++) {
                            intervalHarmonic.add(Integer.valueOf((k * step + start) * sign));
                        }
                    }
                    intervalHarmonic.add(endValue);
                    start = end;
                }
            }
            if (!intervalHarmonic.isEmpty()) {
                break;
            }
        }
        return intervalHarmonic;
    }

    private int getHarmonicInterval(int interval, float tempo) {
        // Multipliers are tried from 1 to 4, so the smallest within 10% of tempo wins; a zero gap
        // gives an infinite rate and returns 0.
        float rate = this.sampleRate / interval;
        if (Math.abs(rate - tempo) / tempo < this.threshold) {
            return 1;
        }
        if (Math.abs((2.0f * rate) - tempo) / tempo < this.threshold) {
            return 2;
        }
        if (Math.abs((3.0f * rate) - tempo) / tempo < this.threshold) {
            return 3;
        }
        return Math.abs((4.0f * rate) - tempo) / tempo < this.threshold ? 4 : 0;
    }

    /**
     * minAmplitude and maxAmplitude are kept, but the cleared estimate lets the next accepted
     * one overwrite them.
     */
    public void reset() {
        this.bpmEstimate = 0.0f;
        this.intervals.clear();
        this.histogram.clear();
    }
}
