/*
 * Measures a sample rate over five minutes on a background HandlerThread whose handler ticks every
 * three seconds, while a subclass supplies the audio through four hooks. Each tick posts progress
 * to the UI thread. At the limit, computeRegression reads 30 samples on the UI thread, fits them
 * against fixed x positions and reports the reciprocal slope as the rate. The instance is
 * retained, so the thread, audio and result outlive activity recreation, and a listener set later
 * receives the stored result. The window is kept awake from startMeasuring until releaseWindow.
 */
package calibration;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

public abstract class CalibrationFragment extends Fragment {

    public interface CalibrationListener {
        void onCalibrationFinished(double lastSample, double sampleRate);

        void onProgress(int percent);
    }

    static final class CalibrationHandler extends Handler {
        private final CalibrationFragment fragment;

        private final int limit;

        private int elapsed;

        public CalibrationHandler(CalibrationFragment fragment, Looper looper) {
            super(looper);
            // Five minutes in milliseconds, 300000, which the 3000 ms ticks reach after 100 ticks.
            limit = 5 * 60 * 1000;
            this.fragment = fragment;
        }

        public void start() {
            sendEmptyMessage(1);
        }

        public void stop() {
            sendEmptyMessage(0);
        }

        // 1 starts, 2 ticks every 3 seconds, 0 stops and quits the looper
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    sendEmptyMessageDelayed(2, 3000L);
                    elapsed = 0;
                    fragment.postProgress(0);
                    break;

                case 2:
                    // The next tick is queued before the check, so a tick past the limit that
                    // finds no usable samples makes computeRegression run again three seconds
                    // later.
                    sendEmptyMessageDelayed(2, 3000L);
                    elapsed += 3000;
                    if (elapsed < limit) {
                        // Progress is capped at 99, so 100 appears only when a result arrives. At
                        // elapsed 150000 this gives 100*150000/300000 = 50, and the product stays
                        // below 30000000, within int range.
                        fragment.postProgress(Math.min(99, 100 * elapsed / limit));
                        break;
                    }
                    fragment.computeRegression();
                    break;

                case 0:
                    removeMessages(2);
                    // Quitting the looper ends the thread. While this is still the fragment's
                    // handler, releaseWindow then nulls handler and handlerThread, so
                    // isKeepingScreenOn turns false; a measurement started since keeps its own.
                    getLooper().quit();
                    if (handlerOf(fragment) == this) {
                        fragment.releaseWindow();
                    }
                    break;
            }
        }
    }

    private Activity activity;

    private CalibrationHandler handler;

    /**
     * Result of the last fit. Both fields stay zero until a fit finishes, and setListener replays
     * them once both are nonzero.
     */
    private double lastSample;

    private CalibrationListener listener;
    private double sampleRate;

    /**
     * A non-null thread marks a running measurement, as read by isKeepingScreenOn.
     */
    private HandlerThread handlerThread;

    private int titleRes;

    public CalibrationFragment() {
    }

    /**
     * Static accessors to private state; the handler uses handlerOf to check that it is still the
     * current one.
     */
    static CalibrationListener listenerOf(CalibrationFragment fragment) {
        return fragment.listener;
    }

    static double sampleRateOf(CalibrationFragment fragment) {
        return fragment.sampleRate;
    }

    static double lastSampleOf(CalibrationFragment fragment) {
        return fragment.lastSample;
    }

    static CalibrationHandler handlerOf(CalibrationFragment fragment) {
        return fragment.handler;
    }

    static void setSampleRate(CalibrationFragment fragment, double value) {
        fragment.sampleRate = value;
    }

    static void setLastSample(CalibrationFragment fragment, double value) {
        fragment.lastSample = value;
    }

    public void stopMeasuring() {
        if (handlerThread != null && handler != null) {
            handler.stop();
            releaseWindow();
        }
    }

    /**
     * Called from the handler thread. The listener is read on the UI thread when the runnable
     * runs, so a listener cleared in between gets nothing, and nothing is posted while detached.
     */
    synchronized void postProgress(int progress) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
        // A retained fragment attaches again to each new activity, so a running measurement sets
        // the keep-screen-on flag again on the new window.
        if (isKeepingScreenOn()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Clears the flag on the UI thread because this can be called from the handler thread. Nulling
     * handler and handlerThread lets startMeasuring begin a new run.
     */
    void releaseWindow() {
        if (activity != null) {
            final Window window = activity.getWindow();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
        handler = null;
        handlerThread = null;
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
        // Keeps this instance across activity recreation, so onCreate and initAudio run once per
        // fragment, not once per activity.
        setRetainInstance(true);
        initAudio();
    }

    @Override
    public void onDestroy() {
        stopMeasuring();
        releaseAudio();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    public int getTitleRes() {
        return titleRes;
    }

    public boolean isKeepingScreenOn() {
        return (handlerThread != null);
    }

    synchronized void computeRegression() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    double[] samples = new double[30];
                    double[] fillbuffer = new double[30];

                    readSamples(samples, fillbuffer);
                    // A zero last sample means the data is not ready yet. Returning leaves the
                    // ticks running, so the read is retried on the next tick.
                    if (samples[29] == 0.0) {
                        return;
                    }

                    handler.stop();
                    final double[] xs = new double[30];
                    for (int i = 0; i < 30; i++) {
                        // One x position per sample: 441000, 882000, and so on up to 13230000 for
                        // i = 29.
                        xs[i] = 4410 * 100 * (i + 1);
                    }
                    LinearFit fit = new LinearFit(xs, samples);
                    lastSample = samples[29];
                    // The rate is the reciprocal of the fitted slope. For example, samples rising
                    // by 10 per 441000 step give a slope of 10/441000 and a rate of 44100.
                    sampleRate = 1 / fit.slope;
                    if (listener != null) {
                        listener.onCalibrationFinished(lastSample, sampleRate);
                    }
                }
            });
        }
    }

    /**
     * A listener attached after the result was computed, such as a recreated dialog, receives it
     * at once on the calling thread.
     */
    public synchronized void setListener(CalibrationListener listener) {
        this.listener = listener;
        if (listener != null && lastSample != 0 && sampleRate != 0) {
            listener.onCalibrationFinished(lastSample, sampleRate);
        }
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void startMeasuring() {
        // Repeated calls while a run is active do nothing. startAudio is called before
        // handler.start queues the first message.
        if (handlerThread == null) {
            if (activity != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            handlerThread = new HandlerThread("");
            handlerThread.start();
            handler = new CalibrationHandler(this, handlerThread.getLooper());
            startAudio();
            handler.start();
        }
    }

    protected abstract void initAudio();

    protected abstract void releaseAudio();

    protected abstract void startAudio();

    protected abstract void readSamples(double[] samples, double[] window);
}
