/*
 * Simulates a ticking oscillator on the main thread. A Handler created in onViewCreated posts a
 * tick every 1000/frequency ms; each tick appends one point to each of two chart series and lights
 * an indicator image for 50 ms. The paper view draws the series selected by the "main_view_type"
 * preference, and loadData shows the tick step and amplitude in text fields. Starting clears the
 * series, while stopping only removes pending ticks. Start and stop use the handler, so both
 * depend on onViewCreated having run.
 */
package com.brinolio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.measure.SimulationDialogFragment;

import com.brinolio.views.ScrollingPaperView;

/**
 * Fragment showing the results of a tick simulation.
 */
public class TickSimulationFragment extends BaseChartFragment {

    /**
     * Series for the primary ticks
     */
    private final chart.ChartDataSeries primarySeries = new chart.ChartDataSeries(false, true, true, true, false);
    /**
     * Series for the secondary ticks
     */
    private final chart.ChartDataSeries secondarySeries = new chart.ChartDataSeries(false, false, true, false, true);
    /**
     * Image flashed on each simulated tick
     */
    private ImageView signalFlash;
    /**
     * True when the simulation is running
     */
    private boolean running = false;
    /**
     * Simulated frequency in Hz
     */
    private float frequency = 8;
    /**
     * tickStep is plotted as each primary value and added to phaseOffset on every tick; tickCount
     * counts ticks since the last reset, and its parity chooses the sign.
     */
    private int tickStep = 1,
    tickCount;
    /**
     * Offset applied alternately with opposite sign to the ticks
     */
    private float amplitude = 1, phaseOffset;

    /**
     * Created in onViewCreated; start, stop and the tick loop all use it.
     */
    Handler handler;

    /**
     * Resets the current simulation
     */
    private void resetSimulation() {
        // Leaves running and any pending tick alone, so a running simulation continues from tick 0
        // with empty series.
        tickCount = 0;
        phaseOffset = 0;
        secondarySeries.clear();
        primarySeries.clear();
    }

    /**
     * Obtains a new instance.
     *
     * @return the new instance
     */
    public static TickSimulationFragment newInstance() {
        return new TickSimulationFragment();
    }

    private void startSimulation() {
        resetSimulation();
        running = true;
        // The first tick comes one interval after start: at 8 Hz, that is round(1000 / 8) = 125
        // ms.
        handler.sendEmptyMessageDelayed(MSGID_TICK, Math.round(1000.0f / frequency));
    }
    private void stopSimulation() {
        running = false;
        // Only tick messages are removed; a pending unflash still runs, so the indicator returns
        // to level 0.
        handler.removeMessages(MSGID_TICK);
    }

    private static final int MSGID_TICK = 1, MSGID_FLASH = 2, MSGID_UNFLASH = 3;

    public int getSampleCount() {
        // not applicable to the simulation
        return 0;
    }
    public int getTickStep() {
        return tickStep;
    }

    /**
     * Only index 1 selects the primary series; 0, the preference default, and any other index
     * select the secondary series.
     */
    public ScrollingPaperView.DataSource getDataSeries(int series) {
        switch (series) {
            case 1:
                return primarySeries;
            default:
                return secondarySeries;
        }
    }
    public float getFrequency() {
        return frequency;
    }
    public float getAmplitude() {
        return amplitude;
    }
    /**
     * Sets the tick step and refreshes the displayed values
     *
     * @param tickStep the tick step
     */
    public void setTickStep(int tickStep) {
        this.tickStep = tickStep;
        // loadData only refreshes the text views; points already plotted keep the old step.
        loadData();
    }
    /**
     * Sets the simulated oscillator frequency
     *
     * @param frequency simulated frequency in Hz
     */
    public void setFrequency(float frequency) {
        this.frequency = frequency;
        // The reset discards points spaced at the old interval; the tick already scheduled keeps
        // its old delay, and later ticks use the new frequency.
        resetSimulation();
        loadData();
    }
    /**
     * Sets the simulated amplitude
     *
     * @param amplitude new amplitude to set
     */
    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
        loadData();
    }

    void refreshView() {
        updateDirectionButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    void advanceTick() {
        // Even ticks are shifted by +amplitude and odd ticks by -amplitude.
        float sign = (tickCount & 1) == 0 ? amplitude : -amplitude;
        // offset converted to samples at 44.1 kHz
        float signSamples = sign * 44100.0f / 1000.0f;
        // Position in ms: at 8 Hz and amplitude 1, ticks 0, 1 and 2 land at 1, 124 and 251.
        long pos = Math.round(tickCount * (1000.0f / frequency) + sign);

        primarySeries.addPoint(pos, tickStep);
        phaseOffset += tickStep;
        // The factors reduce to phaseOffset + 50 × sign: with tickStep 1 and amplitude 1, tick 0
        // stores 51 and tick 1 stores -48.
        secondarySeries.addPoint(pos, Math.round(phaseOffset + signSamples * 10.0f * 5.0f * 1000.0f / 44100.0f));
        tickCount++;
        paperView.requestRedraw();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tick_simulation, container, false);
    }

    @Override
    public int getViewType() {
        return 4;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideIntegrationTime();

        signalFlash = (ImageView) view.findViewById(R.id.signal_flash);

        View startStop = view.findViewById(R.id.sim_start_stop);
        startStop.setOnClickListener(this);
        view.findViewById(R.id.sim_options).setOnClickListener(this);

        refreshView();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSGID_TICK:
                        float timeForTwoTicks = 1000.0f / frequency;
                        // The next tick is scheduled before this one is processed, so the time
                        // spent on the point and redraw does not lengthen the interval.
                        handler.sendEmptyMessageDelayed(MSGID_TICK, Math.round(timeForTwoTicks));
                        handler.sendEmptyMessage(MSGID_FLASH);
                        advanceTick();
                        break;
                    case MSGID_FLASH:
                        // Level 1 lasts 50 ms, after which MSGID_UNFLASH sets level 0 again.
                        handler.sendEmptyMessageDelayed(MSGID_UNFLASH, 50);
                        signalFlash.setImageLevel(1);
                        paperView.requestRedraw();

                        break;
                    case MSGID_UNFLASH:
                        signalFlash.setImageLevel(0);
                        break;
                }
            }
        };
    }

    @Override
    public void onDestroyView() {
        // The ticks stop with the view they draw on.
        stopSimulation();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sim_options:
                // The options dialog opens only while active is false.
                if (!active) {
                    final SimulationDialogFragment sdf = new SimulationDialogFragment();
                    sdf.show(getChildFragmentManager(), null);
                }
                break;
            case R.id.sim_start_stop:
                if (running) {
                    stopSimulation();
                    ((TextView) v).setText(R.string.start_measurement);
                } else {
                    startSimulation();
                    // Reattaches the selected series to the paper view after startSimulation
                    // cleared it.
                    onDiagramTypeChanged();

                    ((TextView) v).setText(R.string.stop_measurement);
                }
                break;
            case R.id.toggleToolbar:
                int vis = toolbarView.getVisibility();
                toolbarView.setVisibility(vis == View.GONE ? View.VISIBLE : View.GONE);
                break;
            case R.id.direction:
                // dir is true when the stored direction is 0, and the stored value then flips
                // between 0 and 1.
                boolean dir = preferences.getInt("main_diagram_direction", 0) == 0;
                preferences.edit().putInt("main_diagram_direction", dir ? 1 : 0).apply();
                refreshView();
                break;
            case R.id.time_axis:
                ZoomDialogFragment timeScale = new ZoomDialogFragment();
                Bundle options = new Bundle();
                options.putInt(ZoomDialogFragment.ZOOM_TITLE, R.string.axis_time_axis_scale_factor);
                options.putString(ZoomDialogFragment.ZOOM_KEY, "main_x_axis_scale");
                timeScale.setArguments(options);
                timeScale.show(getChildFragmentManager(), "zoom_time");
                break;
            case R.id.data_axis:
                ZoomDialogFragment dataScale = new ZoomDialogFragment();
                options = new Bundle();
                options.putInt(ZoomDialogFragment.ZOOM_TITLE, R.string.axis_data_axis_scale_factor);
                options.putString(ZoomDialogFragment.ZOOM_KEY, "main_y_axis_scale");
                dataScale.setArguments(options);
                dataScale.show(getChildFragmentManager(), "zoom_data");
                break;
        }
    }
    public void onLowMemory() {
        super.onLowMemory();
        // Frees the points, but a running simulation keeps ticking into the empty series.
        resetSimulation();
    }
    @Override
    public int amplitudeAt(long offset) {
        return 0;
    }
    @Override
    public float beatErrorAt(long offset) {
        // The simulated settings are returned for every offset.
        return getTickStep();
    }

    @Override
    public float abfallfehlerAt(long offset) {
        return getAmplitude();
    }

    @Override
    protected void loadData() {
        if (beatErrorView != null && abfallfehlerView != null && balanceAmplitudeView != null) {
            beatErrorView.setText(beatErrorFormat.format(getTickStep()));
            float amplitude = getAmplitude();
            // A negative amplitude leaves the field empty.
            String text = amplitude >= 0 ? abfallfehlerFormat.format(amplitude) : "";
            abfallfehlerView.setText(text);
            int count = getSampleCount();
            // getSampleCount returns 0 here, so this field shows "-".
            balanceAmplitudeView.setText(count > 0 ? amplitudeFormat.format(count) : "-");
        }
    }

    @Override
    protected void onDiagramTypeChanged() {
        if (paperView != null) {
            // Skipped until the paper view exists; with no stored preference, index 0 selects the
            // secondary series.
            int index = preferences.getInt("main_view_type", 0);
            paperView.setDataSource(getDataSeries(index));
        }
    }

}
