/*
 * Shows a saved measurement as scrolling charts and readouts. loadMeasurement runs a
 * MeasurementLoader under loader id 1. onLoadFinished then copies each reading into parallel
 * arrays that back the value, rate, peak and fill series, loads the matching FLAC recording into
 * the waveform series, and refreshes the readouts and the paper view. When the measurement has no
 * stored frequency, it saves the last reading and starts calibration on the lowest-numbered
 * recording part; a background task stores the result and posts message 2 to messageHandler. A
 * report request sets a flag on the loader, and the finished load posts message 1 to open the
 * report dialog.
 */
package com.brinolio;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.brinolio.flac.FlacFile;
import com.brinolio.flac.FlacFileUtils;
import com.brinolio.flac.FlacSampleCache;
import com.brinolio.process.CalibrationController;
import com.brinolio.views.ScrollingPaperView;

import chart.ChartDataSeries;
import colors.ColorIndexSource;
import app.measure.MeasurementChooserFragment;
import app.measure.MeasurementData;
import app.report.GenerateReportDialog;
import app.report.PremiumReportDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShowTestFragment extends BaseChartFragment
        implements View.OnClickListener, MeasureCallback, FlacFile.FlacListener, androidx.loader.app.LoaderManager.LoaderCallbacks {

    /**
     * Null until onViewCreated finds it; enabled there only when a measurement id is known, and
     * again whenever a load finishes.
     */
    private Button generateButton;
    /**
     * Holds preciseRate per reading after a load; before that a ZeroSeries placeholder of size 0,
     * and null after clearSeries.
     */
    private SampledSeries valueSeries;
    /**
     * Holds beatError per reading after a load, with the same placeholder and null states as
     * valueSeries.
     */
    private SampledSeries rateSeries;
    /**
     * Holds amplitude per reading; amplitudeAt, lastRoundedPeak and getCenterSeries read it.
     */
    private SampledSeries peakSeries;
    /**
     * Maps a reading's position to its level; getTimeIndex hands it to the paper view together
     * with the chosen series.
     */
    private ColorIndexSource colorIndexes;
    private ColorIndexSource secondaryIndex;
    private ColorIndexSource tertiaryIndex;
    /**
     * Holds drift per reading; seriesForType returns it for any type other than 1 or 2.
     */
    private IndexedSeries fillSeries;
    /**
     * Created on the main looper in onViewCreated; onLoadFinished posts message 1 to it and
     * SaveFrequencyTask posts message 2.
     */
    private Handler messageHandler;
    /**
     * -1 means no measurement is loaded; it is saved under "id" so a recreated view reloads the
     * same measurement.
     */
    private long measurementId = -1;
    /**
     * Beats per second from the loaded data; 0 makes onLoadFinished start calibration, and
     * formatBph blanks any value of 0 or below.
     */
    private float frequency = 0;
    private FlacWaveformSeries waveformSeries;
    /**
     * Set by showReportPicker when isAdded() is false, and consumed by onActivityCreated.
     */
    private boolean pendingReport = false;

    /**
     * Drops every series so their data can be collected; the waveform decoder is released before
     * its series is dropped. Called from onLoaderReset and onLowMemory, after which the null
     * checks in the readout methods make them return 0.
     */
    private void clearSeries() {
        valueSeries = null;
        rateSeries = null;
        peakSeries = null;
        colorIndexes = null;
        secondaryIndex = null;
        tertiaryIndex = null;
        fillSeries = null;
        if (waveformSeries != null) {
            waveformSeries.releaseDecoder();
            waveformSeries = null;
        }
    }

    /**
     * Returns the newest preciseRate sample. A null series or a size of 0, as with the ZeroSeries
     * placeholder, gives 0.
     */
    private float lastPrimaryValue() {
        if (valueSeries != null && valueSeries.size() > 0) {
            return valueSeries.getValue(valueSeries.size() - 1);
        }

        return 0;
    }

    /**
     * Returns 0, so the selectedIndex checks in loadData always pass and only canEdit() and
     * isActivityReady() decide those branches.
     */
    private int getSelectedIndex() {
        return 0;
    }

    private ColorIndexSource getTimeIndex() {
        return colorIndexes;
    }

    /**
     * Installs empty placeholders so the readouts show 0 before data arrives. It also creates a
     * fresh waveform series with its localized no-data and error texts; onLoadFinished calls this
     * before filling, so each load starts from a clean state.
     */
    private void initSeries() {
        valueSeries = new ZeroSeries();
        rateSeries = new ZeroSeries();
        peakSeries = new ZeroSeries();
        colorIndexes = new ColorIndexSource();
        secondaryIndex = new ColorIndexSource();
        tertiaryIndex = new ColorIndexSource();
        fillSeries = new IndexedSeries();

        Context c = TPApp.getInstance();
        waveformSeries = new FlacWaveformSeries(c.getString(R.string.no_audio_data_available), c.getString(R.string.error_loading_audio_data));
    }

    private void loadMeasurement(long id, boolean startReport) {
        // Does nothing unless isAdded() is true; the request is then dropped, not queued.
        if (isAdded()) {
            androidx.loader.app.LoaderManager loaderManager = getLoaderManager();
            Bundle arguments = new Bundle();
            arguments.putLong("measurement_id", id);
            arguments.putBoolean("generate_report_on_select", startReport);

            // Looks up the loader currently registered under id 1; instanceof is false when none
            // exists yet, which counts as "no report pending".
            androidx.loader.content.Loader loader = loaderManager.getLoader(1);
            boolean reportPending;
            if (loader instanceof MeasurementLoader) {
                reportPending = ((MeasurementLoader)loader).shouldGenerateReport();
            } else {
                reportPending = false;
            }

            // initLoader is taken only when both the id and the report flag match; a report
            // request for the measurement already shown still takes restartLoader.
            if (measurementId == id && startReport == reportPending) {
                loaderManager.initLoader(1, arguments, this);
            } else {
                loaderManager.restartLoader(1, arguments, this);
            }
        }
    }

    private void showMeasurementPicker() {
        MeasurementChooserFragment picker = new MeasurementChooserFragment();
        Bundle args = new Bundle(1);
        args.putInt("load_measurement_dialog_title", R.string.measurements);
        picker.setArguments(args);
        picker.show(getChildFragmentManager(), "load_measurement");
    }

    /**
     * Creates the fragment with an empty arguments bundle; state such as the measurement id comes
     * from saved state or later calls.
     */
    static ShowTestFragment newInstance() {
        ShowTestFragment fragment = new ShowTestFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Skipped while active is set. With isActivityReady() true it reloads the current measurement
     * with the report flag set; otherwise it shows the premium dialog.
     */
    private void generateReport() {
        if (!active) {
            if (isActivityReady()) {
                startReport(measurementId);
            } else {
                new PremiumReportDialog().show(getChildFragmentManager(), "no_report_without_premium");
            }
        }
    }

    /**
     * Formats the first reading's timestamp with date, abbreviated fields and time. When
     * getExtraValues() returns null, brand and model are empty and the header shows only the
     * separators and the date.
     */
    private void showMeasurementHeader(MeasurementData measurementData) {
        String date = DateUtils.formatDateTime(getContext(), measurementData.getTimes()[0],
                (DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_SHOW_TIME));

        ContentValues values = measurementData.getExtraValues();
        String brand;
        String model;
        if (values != null) {
            brand = values.getAsString("hersteller");
            model = values.getAsString("modell");
        } else {
            brand = "";
            model = "";
        }
        openedSavedTestInfoView.setText(brand + "  " + model + "  " + date);
    }

    @Override
    public int amplitudeAt(long time) {
        if (peakSeries != null && peakSeries.size() > 0) {
            // An exact hit gives its own sample, a miss the next later one, clamped to the last.
            int index = peakSeries.indexAt(time);

            // Rounds half up to an int, so a stored 274.6 gives 275.
            return Math.round(peakSeries.getValue(index));
        }

        return 0;
    }

    /**
     * Reads valueSeries, which onLoadFinished fills from each reading's preciseRate.
     */
    @Override
    public float beatErrorAt(long time) {
        if (valueSeries != null && valueSeries.size() > 0) {
            int index = valueSeries.indexAt(time);

            return valueSeries.getValue(index);
        }

        return 0;
    }

    /**
     * Reads rateSeries, which onLoadFinished fills from each reading's beatError.
     */
    @Override
    public float abfallfehlerAt(long time) {
        if (rateSeries != null && rateSeries.size() > 0) {
            int index = rateSeries.indexAt(time);

            return rateSeries.getValue(index);
        }

        return 0;
    }

    public ScrollingPaperView.DataSource getCenterSeries() {
        return peakSeries;
    }

    public ScrollingPaperView.DataSource getPrimarySeries() {
        return valueSeries;
    }

    public ScrollingPaperView.DataSource getSecondarySeries() {
        return rateSeries;
    }

    public int colorIndexOf(long index) {
        return colorIndexes.indexOf(index);
    }

    /**
     * Type comes from the "main_view_type" preference: 1 gives the preciseRate series, 2 the FLAC
     * waveform, and every other value, 0 included, the drift fill series.
     */
    public ScrollingPaperView.DataSource seriesForType(int type) {
        ScrollingPaperView.DataSource ds;
        switch (type) {
        case 1:
            ds = valueSeries;
            break;
        case 2:
            ds = waveformSeries;
            break;
        default:
            ds = fillSeries;
            break;
        }

        return ds;
    }

    /**
     * Replays a report request that showReportPicker stored because isAdded() was false at the time.
     */
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // Cleared before the call so that showReportPicker can set it again if isAdded() is still
        // false.
        if (pendingReport) {
            pendingReport = false;
            showReportPicker();
        }
    }

    /**
     * Newest beatError sample, or 0 when empty; loadData shows a blank for negative values.
     */
    public float lastSecondaryValue() {
        if (rateSeries != null && rateSeries.size() > 0) {
            return rateSeries.getValue(rateSeries.size() - 1);
        }

        return 0;
    }

    /**
     * Newest amplitude rounded to an int, or 0 when empty; loadData shows "-" for 0 or below.
     */
    public int lastRoundedPeak() {
        if (peakSeries != null && peakSeries.size() > 0) {
            return Math.round(peakSeries.getValue(peakSeries.size() - 1));
        }

        return 0;
    }

    /**
     * Beats a second become whole beats an hour before formatting, so 2.5 gives 9000. Zero or
     * negative gives an empty string, which blanks the view.
     */
    public String formatBph() {
        if (frequency > 0) {
            int bph = Math.round(frequency * 3600);
            return TPApp.getInstance().getBphFormat().format(bph);
        }

        return "";
    }

    /**
     * Loads without the report flag; onViewCreated uses it to restore the saved measurement.
     */
    public void loadMeasurementQuietly(long id) {
        loadMeasurement(id, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_show_test, container, false);
    }

    /**
     * Reads the id and report flag from the bundle that loadMeasurement built; a missing flag
     * reads as false.
     */
    @Override
    public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
        MeasurementLoader loader = new MeasurementLoader(getContext());

        loader.setMeasurementId(args.getLong("measurement_id"));
        loader.setGenerateReport(args.getBoolean("generate_report_on_select"));
        return loader;
    }

    /**
     * The raw LoaderCallbacks entry point; it casts and forwards to the typed overload below.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        onLoadFinished(loader, (MeasurementData)data);
    }

    /**
     * Builds all chart series from one load and drives the follow-up steps: readouts, the report
     * dialog and, when no frequency is stored, calibration. Any exception is logged, and the
     * series assigned before it stay in place.
     */
    public void onLoadFinished(androidx.loader.content.Loader loader, MeasurementData data) {
        MeasurementLoader ml = (MeasurementLoader)loader;
        // Taken from the loader rather than the bundle, so measurementId always matches the data
        // being shown.
        measurementId = ml.getMeasurementId();
        if (generateButton != null) {
            generateButton.setEnabled(true);
        }

        // Resets to placeholders first; if readSamples throws, the readouts fall back to the
        // ZeroSeries values of 0.
        initSeries();
        try {
            ArrayList<MeasurementData.Reading> readings = data.readSamples(0);
            int size = readings.size();
            long[] times = new long[size];

            float[] values = new float[size];
            float[] rates = new float[size];
            float[] peaks = new float[size];
            float[] scale = new float[size];

            // All series share index i. colorIndexes, secondaryIndex and tertiaryIndex are keyed by
            // the same position as the arrays.
            for (int i = 0; i < size; i++) {
                MeasurementData.Reading reading = readings.get(i);
                times[i] = reading.time;
                values[i] = reading.preciseRate;
                rates[i] = reading.beatError;
                peaks[i] = reading.amplitude;
                scale[i] = reading.drift;

                colorIndexes.put(i, reading.level);
                secondaryIndex.put(i, reading.altLevel);
                tertiaryIndex.put(i, reading.amplitudeLevel);
            }

            // All four series get the same times array object; setData keeps references without
            // copying, so the arrays must not be changed afterwards.
            valueSeries = new SampledSeries();
            rateSeries = new SampledSeries();
            peakSeries = new SampledSeries();
            valueSeries.setData(times, values);
            rateSeries.setData(times, rates);
            peakSeries.setData(times, peaks);
            fillSeries.setData(times, scale);
            // Passes this fragment as the listener, so onReadError and onReadFinished report on
            // the decoding.
            waveformSeries.loadFile(data.getSignalFile(0), this);

            frequency = data.getFrequency();

            // Order matters: header, then readouts, then onDiagramTypeChanged hands the new series
            // to the paper view, and only then is the scroll listener attached.
            showMeasurementHeader(data);
            loadData();
            onDiagramTypeChanged();
            attachScrollListener();

            // Posts the data as message 1 rather than opening the dialog here, so the dialog is
            // shown from the main looper's message queue.
            if (ml.shouldGenerateReport()) {
                messageHandler.sendMessage(Message.obtain(messageHandler, 1, data));
            }

            // no frequency stored yet: save the last reading and calibrate from the recorded sound
            if (frequency == 0 && size > 0) {
                MeasurementData.Reading last = readings.get(size - 1);
                // Writes the newest reading back to the database on a background thread.
                new SaveMeasurementTask().execute(measurementId, last);

                try {
                    // Uses the same signal file name as the waveform, so calibration runs on the
                    // recording being displayed.
                    String fileName = data.getSignalFile(0);
                    if (fileName != null) {
                        List<File> files = FlacFileUtils.listFlacFiles(TPApp.getInstance()
                                .getPreferredSoundDir(), fileName);

                        if (!files.isEmpty()) {
                            // Sorting by part index puts the lowest-numbered part first, and that
                            // part is the one calibrated.
                            Collections.sort(files, new FlacIndexComparator());
                            File f = files.get(0);
                            if (f.exists() && f.length() > 0) {
                                // Captured so that a result arriving after another measurement is
                                // loaded is still stored under the id it was computed for.
                                final long id = measurementId;
                                Resources res = getResources();
                                int[] rateOptions = res.getIntArray(R.array.schlagzahlen_int);
                                // Skips the array's first entry; only the remaining entries are
                                // offered to calibration.
                                rateOptions = Arrays.copyOfRange(rateOptions, 1, rateOptions.length);

                                for (int i = 0; i < rateOptions.length; i++) {
                                    // Integer arithmetic truncates: an entry of 18000 becomes
                                    // 180000 / 3600 = 50, and 19900 becomes 55.
                                    rateOptions[i] = (rateOptions[i] * 10) / 3600;
                                }

                                int[] amplitudeMax = res.getIntArray(R.array.amplitude_max);
                                int[] amplitudeMin = res.getIntArray(R.array.amplitude_min);
                                // Takes the listener, the file, the converted rate options and the
                                // amplitude bounds; results arrive only through the two listener
                                // methods.
                                new CalibrationController(
                                        new CalibrationController.CalibrationListener() {
                                            @Override
                                            public void onFrequency(float frequency) {
                                                // The frequency is written on a background thread. The
                                                // task then posts message 2 so the values refresh on
                                                // the main looper.
                                                new SaveFrequencyTask().execute(id, frequency,
                                                        messageHandler);
                                            }

                                            @Override
                                            public void onCalibrationFailed() {
                                                // -1f is the value stored when calibration finds
                                                // no frequency.
                                                new SaveFrequencyTask().execute(id, -1f,
                                                        messageHandler);
                                            }
                                        }, f, rateOptions, amplitudeMin, amplitudeMax);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed calibration setup is logged without undoing the series and readouts
                    // already shown.
                    TPApp.logException(e);
                }
            }
        } catch (Exception e) {
            // Logs any failure while building the series; the fragment keeps whatever was assigned
            // before the exception.
            TPApp.logException(e);
        }
    }

    /**
     * Switches the waveform title to the error text and drops the decoder, so getValue returns 0
     * and getPeaks returns null.
     */
    @Override
    public void onReadError(int errorCode) {
        waveformSeries.showError();
    }

    /**
     * The loader's data is going away, so every series that references it is dropped.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
        clearSeries();
    }

    @Override
    public void onProgress(int progress) {
    }

    /**
     * Decoding finished, so a redraw picks up the samples now available from the cache.
     */
    @Override
    public void onReadFinished() {
        paperView.requestRedraw();
    }

    @Override
    public int getViewType() {
        return 3;
    }

    /**
     * The handler is created before initSeries and before the saved id is reloaded, so a load
     * restored here can post messages to it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        hideIntegrationTime();

        generateButton = (Button)view.findViewById(R.id.generate_report);
        view.findViewById(R.id.open_saved_test).setOnClickListener(this);
        generateButton.setOnClickListener(this);
        view.findViewById(R.id.get_pro_upgrade).setOnClickListener(this);
        // 1: offer the report for the loaded measurement, 2: refresh the displayed values
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    MeasurementData data = (MeasurementData)msg.obj;
                    ContentValues clock = data.getExtraValues();
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("clock_id", clock);
                    GenerateReportDialog generate = new GenerateReportDialog();
                    generate.setArguments(arguments);
                    generate.show(getChildFragmentManager(), "generate_report_dialog");
                    break;
                case 2:
                    // The stored rate is shown while its measurement is still the one on display.
                    if (msg.arg1 == (int) measurementId) {
                        // SaveFrequencyTask puts the boxed Float hertz in obj. Both sides truncate
                        // the id to int before comparing.
                        frequency = (Float) msg.obj;
                    }
                    // Runs even when the ids differ, so the readouts are redrawn from the current
                    // fields either way.
                    loadData();
                    break;
                default:
                    break;
                }
            }
        };

        initSeries();
        if (savedState != null) {
            // -1 is the default when no id was saved, and in that case no load starts.
            measurementId = savedState.getLong("id", -1);
            if (measurementId != -1) {
                loadMeasurementQuietly(measurementId);
            }
        }

        generateButton.setEnabled(measurementId != -1);
        refreshChart();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Stores -1 when nothing is loaded, which onViewCreated treats as "nothing to restore".
        savedState.putLong("id", measurementId);
    }

    /**
     * Only refreshes the direction button; the series themselves are unchanged.
     */
    void refreshChart() {
        updateDirectionButton();
    }

    /**
     * Four outcomes: nothing while active is set; deferred to onActivityCreated if not yet added;
     * the premium dialog without isActivityReady(); otherwise a measurement chooser with
     * generate_report_on_select set to true.
     */
    void showReportPicker() {
        if (!active) {
            if (isAdded()) {
                if (isActivityReady()) {
                    Bundle arguments = new Bundle(1);
                    arguments.putBoolean("generate_report_on_select", true);
                    arguments.putInt("load_measurement_dialog_title", R.string.select_test_for_report);
                    MeasurementChooserFragment picker = new MeasurementChooserFragment();
                    picker.setArguments(arguments);
                    picker.show(getChildFragmentManager(), "load_measurement");
                } else {
                    new PremiumReportDialog().show(getChildFragmentManager(), "no_report_without_premium");
                }
            } else {
                pendingReport = true;
            }
        }
    }

    /**
     * Refreshes the readouts first, then enables the diagram spinner, scaling and axis buttons
     * only when canEdit() is true, and hides the upgrade button in that case.
     */
    @Override
    void updateViews() {
        loadData();
        View view = getView();
        if (view != null) {
            diagramTypeSpinner.setEnabled(canEdit());
            paperView.setScalingEnabled(canEdit());
            view.findViewById(R.id.get_pro_upgrade).setVisibility(canEdit() ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.time_axis).setEnabled(canEdit());
            view.findViewById(R.id.data_axis).setEnabled(canEdit());
        }
    }

    /**
     * Fills the four readouts from the newest samples and the stored frequency; it does nothing
     * before the view exists or after it is destroyed.
     */
    @Override
    protected void loadData() {
        View view = getView();
        if (view != null) {
            beatErrorView.setText(beatErrorFormat.format(lastPrimaryValue()));

            int selectedIndex = getSelectedIndex();
            if (canEdit() && selectedIndex == 0) {
                float abfall = lastSecondaryValue();
                // A negative value shows as blank, and zero or positive values are formatted.
                String abfallText = abfall >= 0 ? abfallfehlerFormat.format(abfall) : "";
                abfallfehlerView.setText(abfallText);
            } else {
                abfallfehlerView.setText("-");
            }

            if (isActivityReady() && selectedIndex == 0) {
                int peak = lastRoundedPeak();
                // A rounded peak of 0 or below shows "-", so the placeholder's 0 never appears as
                // an amplitude.
                String n = peak > 0 ? amplitudeFormat.format(peak) : "-";
                balanceAmplitudeView.setText(n);
            } else {
                balanceAmplitudeView.setText("-");
            }

            // An empty string clears the view when frequency is 0 or negative, such as -1.
            frequencyView.setText(formatBph());
        }
    }

    /**
     * Reads the stored diagram type. Type 2, the waveform, needs isActivityReady(); without it a
     * toast is shown and the spinner is reset to 0 instead of switching series.
     */
    @Override
    protected void onDiagramTypeChanged() {
        if (getView() != null) {
            int type = preferences.getInt("main_view_type", 0);
            if (type == 2 && !isActivityReady()) {
                Toast.makeText(getContext(), R.string.waveform_is_premium_only, Toast.LENGTH_LONG).show();
                diagramTypeSpinner.setSelection(0);
            } else {
                paperView.setDataWithColors(seriesForType(type), getTimeIndex());
                // setDataWithColors drops the scroll listener that moves the readouts.
                attachScrollListener();
            }
        }
    }

    @Override
    public void onResult(String key, float value, boolean scrollRelevant) {
        // The value is always persisted and previewed in the zoom view. Only a scrollRelevant result
        // rescales the paper view.
        preferences.edit().putFloat(key, value).apply();
        if (scrollRelevant) {
            if ("main_x_axis_scale".equals(key)) {
                paperView.setXScale(value);
            } else if ("main_y_axis_scale".equals(key)) {
                paperView.setYScale(value);
            }
        }
        // The zoom view gets the value for every key, whether or not it is scroll-relevant.
        zoomView.setZoomFactor(value);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.open_saved_test:
            showMeasurementPicker();
            break;

        case R.id.generate_report:
            generateReport();
            break;

        case R.id.toggleToolbar:
            int visibility = toolbarView.getVisibility();
            toolbarView.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
            break;

        case R.id.time_axis:
            Bundle horizontalArguments = new Bundle();
            horizontalArguments.putInt(ZoomDialogFragment.ZOOM_TITLE, R.string.axis_time_axis_scale_factor);
            horizontalArguments.putString(ZoomDialogFragment.ZOOM_KEY, "main_x_axis_scale");
            ZoomDialogFragment horizontalZoom = new ZoomDialogFragment();
            horizontalZoom.setArguments(horizontalArguments);
            horizontalZoom.show(getChildFragmentManager(), "zoom_time");
            break;

        case R.id.data_axis:
            Bundle verticalArguments = new Bundle();
            verticalArguments.putInt(ZoomDialogFragment.ZOOM_TITLE, R.string.axis_data_axis_scale_factor);
            verticalArguments.putString(ZoomDialogFragment.ZOOM_KEY, "main_y_axis_scale");
            ZoomDialogFragment verticalZoom = new ZoomDialogFragment();
            verticalZoom.setArguments(verticalArguments);
            verticalZoom.show(getChildFragmentManager(), "zoom_data");
            break;
        case R.id.direction:
            // Flips between 0 and 1; any stored non-zero value becomes 0, so 0 gives 1, 1 gives 0
            // and 2 gives 0.
            int direction = preferences.getInt("main_diagram_direction", 0) == 0 ? 1 : 0;
            preferences.edit().putInt("main_diagram_direction", direction).apply();
            refreshChart();
            break;

        case R.id.get_pro_upgrade:
            showPurchaseDialog();
            break;

        default:
            break;
        }
    }

    /**
     * The id is persisted before loading. Because the report flag differs from a plain load,
     * loadMeasurement restarts the loader even for the measurement already shown.
     */
    public void startReport(long id) {
        preferences.edit().putLong("generate_report_id", id).apply();
        loadMeasurement(id, true);
    }

    /**
     * Frees the series data and the audio decoder; the readout methods then return 0 until the
     * next load.
     */
    @Override
    public void onLowMemory() {
        clearSeries();
        super.onLowMemory();
    }

    /**
     * Expects params as [Long id, MeasurementData.Reading]; a different type or order fails the
     * casts on the background thread. Being static, it holds no reference to the fragment.
     */
    private static final class SaveMeasurementTask extends AsyncTask<Object, Integer, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            long id = (Long)params[0];
            MeasurementData.Reading data = (MeasurementData.Reading)params[1];
            ClockDatabase db = ClockDatabase.getInstance();
            db.updateMeasurementData(id, data.time, data.rate, data.preciseRate, data.beatError, data.amplitude);
            return null;
        }
    }

    /**
     * Expects params as [Long id, Float hertz, Handler]. It stores the frequency, then posts
     * message 2 with the id truncated to int in arg1 and the hertz in obj; a null handler skips
     * the post.
     */
    private static final class SaveFrequencyTask extends AsyncTask<Object, Integer, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            long id = (Long)params[0];
            float hertz = (Float)params[1];
            ClockDatabase db = ClockDatabase.getInstance();
            db.setFrequency(id, hertz);
            Handler handler = (Handler)params[2];
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(2, (int) id, 0, hertz));
            }
            return null;
        }
    }

    /**
     * Loads one MeasurementData off the main thread and caches it. The id and report flag must be
     * set by onCreateLoader before loading starts.
     */
    private static class MeasurementLoader extends androidx.loader.content.AsyncTaskLoader {
        private long measurementId;
        private boolean generateReport;
        private MeasurementData measurement;

        MeasurementLoader(Context context) {
            super(context);
        }

        /**
         * Drops the cache, so the next start runs a new load.
         */
        @Override
        public void onCanceled(Object data) {
            clearMeasurement((MeasurementData)data);
        }

        long getMeasurementId() {
            return measurementId;
        }

        boolean shouldGenerateReport() {
            return generateReport;
        }

        /**
         * Runs on the loader's background thread and keeps the result for onStartLoading to
         * deliver again.
         */
        @Override
        public MeasurementData loadInBackground() {
            measurement = new MeasurementData(measurementId, true);
            return measurement;
        }

        /**
         * Ignores its argument and only clears the cached measurement.
         */
        public void clearMeasurement(MeasurementData data) {
            measurement = null;
        }

        void setGenerateReport(boolean g) {
            generateReport = g;
        }

        void setMeasurementId(long id) {
            measurementId = id;
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Clearing the cache means a reset loader reloads from scratch instead of delivering
            // stale data.
            measurement = null;
        }

        /**
         * A cached result is handed to deliverResult first. forceLoad is called when takeContentChanged() is true or nothing is cached.
         */
        @Override
        protected void onStartLoading() {
            if (measurement != null) {
                deliverResult(measurement);
            }

            if (takeContentChanged() || measurement == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels any load in progress; the cache is kept, so a restart delivers it again.
            cancelLoad();
        }
    }

    /**
     * An empty placeholder: size 0, and every ArraySeries method that would read the never-set
     * arrays is overridden to return 0, so nothing touches a null array.
     */
    private static final class ZeroSeries extends SampledSeries {
        private ZeroSeries() {
            super();
        }

        @Override
        public long getTime(int index) {
            return 0;
        }

        @Override
        public float getValue(int index) {
            return 0;
        }

        @Override
        public int findIndex(long lookedUp) {
            return 0;
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public long getMaxTime() {
            return 0;
        }

        @Override
        public long getMinTime() {
            return 0;
        }

        @Override
        public int indexAt(long time) {
            return 0;
        }
    }

    /**
     * Presents FLAC audio as chart data in which time and sample index are the same number. Peaks
     * come from FlacSampleCache, and the title shows the no-data or error text.
     */
    private static final class FlacWaveformSeries extends ChartDataSeries
            implements ScrollingPaperView.PeakDataSource {
        private FlacSampleCache flacDecoder;
        private final String noDataText;
        private final String errorText;
        /**
         * Null after a file opens cleanly, which makes hasTitle false; otherwise it holds the
         * no-data or error text.
         */
        private String displayText;

        private File currentFile;

        FlacWaveformSeries(String noData, String error) {
            super(false, false, false, false, false);
            noDataText = noData;
            errorText = error;
        }

        /**
         * Shows the error text and drops the decoder, so the chart falls back to 0 values and null
         * peaks.
         */
        private void showError() {
            displayText = errorText;
            releaseDecoder();
        }

        @Override
        public String getTitle() {
            return displayText;
        }

        @Override
        public boolean hasTitle() {
            return displayText != null;
        }

        @Override
        public boolean hasAxisLine() {
            return false;
        }

        @Override
        public boolean hasGrid() {
            return false;
        }

        @Override
        public long getTime(int index) {
            return index;
        }

        /**
         * Returns 0 for every index while no decoder is loaded.
         */
        @Override
        public float getValue(int index) {
            return flacDecoder != null ? flacDecoder.getSample(index) : 0;
        }

        @Override
        public int findIndex(long time) {
            return (int)time;
        }

        @Override
        public int indexAt(long time) {
            return (int)time;
        }

        @Override
        public short[] getPeaks(int firstSample, int samplesPerPixel, int pixels) {
            // Returns null without a decoder.
            return flacDecoder != null ? flacDecoder.getPeaks(firstSample, samplesPerPixel, pixels) : null;
        }

        @Override
        public boolean isPeakData() {
            return true;
        }

        @Override
        public boolean isStepped() {
            return true;
        }

        /**
         * Matches Short.MAX_VALUE, the largest value a short peak can hold.
         */
        @Override
        public short getScale() {
            return 32767;
        }

        /**
         * The total sample count narrowed to int; 0 without a decoder.
         */
        @Override
        public int size() {
            return (int)getMaxTime();
        }

        @Override
        public long getMaxTime() {
            return flacDecoder != null ? flacDecoder.getTotalSamples() : 0;
        }

        @Override
        public long getMinTime() {
            return 0;
        }

        void releaseDecoder() {
            flacDecoder = null;
        }

        /**
         * Resets the decoder, file and text first. A null name or no matching files leaves the
         * no-data text. Several parts are sorted by part index before loading, and a non-null
         * failure array switches the text to the error message while keeping the decoder.
         */
        void loadFile(String fileName, FlacFile.FlacListener l) {
            releaseDecoder();
            currentFile = null;
            displayText = noDataText;
            if (fileName != null) {
                List<File> files = FlacFileUtils.listFlacFiles(TPApp.getInstance()
                                .getPreferredSoundDir(), fileName);

                if (!files.isEmpty()) {
                    if (files.size() > 1) {
                        Collections.sort(files, new FlacIndexComparator());
                    }

                    flacDecoder = new FlacSampleCache();
                    flacDecoder.setFlacListener(l);
                    int[] failure = flacDecoder.loadFileSpans(files, 44100);
                    displayText = null;
                    if (failure != null) {
                        displayText = errorText;
                        DebugLog.log("Failed to open flac " + Arrays.toString(failure) + "   "
                                        + files.toString());
                    }
                }
            }
        }
    }

    /**
     * Mirrored and not stepped, with an axis line but no grid; onLoadFinished fills it with drift
     * values.
     */
    private static final class IndexedSeries extends ArraySeries {

        @Override
        public boolean isReversed() {
            return false;
        }

        @Override
        public boolean isMirrored() {
            return true;
        }

        @Override
        public boolean hasGrid() {
            return false;
        }

        @Override
        public boolean hasAxisLine() {
            return true;
        }

        @Override
        public boolean isPeakData() {
            return false;
        }

        @Override
        public boolean isStepped() {
            return false;
        }

    }

    /**
     * Stepped with a grid and an axis line, not mirrored; it backs the preciseRate, beatError and
     * amplitude series.
     */
    private static class SampledSeries extends ArraySeries {
        @Override
        public boolean hasGrid() {
            return true;
        }

        @Override
        public boolean isStepped() {
            return true;
        }

        @Override
        public boolean isPeakData() {
            return false;
        }

        @Override
        public boolean isReversed() {
            return false;
        }

        @Override
        public boolean isMirrored() {
            return false;
        }

        @Override
        public boolean hasAxisLine() {
            return true;
        }
    }

    /**
     * Backs a series with parallel times and values arrays. The times must be ascending for
     * binarySearch to work. label has no setter, so getTitle returns null and hasTitle is false.
     */
    abstract static class ArraySeries implements ScrollingPaperView.DataSource {
        private long[] times;
        private float[] values;
        private int count;
        private String label;

        public String getTitle() {
            return label;
        }

        public long getTime(int index) {
            return times[index];
        }

        /**
         * Keeps the caller's arrays without copying; count comes from times, so values must be at
         * least as long.
         */
        void setData(long[] times, float[] values) {
            this.times = times;
            this.values = values;
            this.count = times.length;
        }

        public float getValue(int index) {
            return values[index];
        }

        /**
         * Follows the Arrays.binarySearch contract: the match index, or -(insertion point) - 1 on
         * a miss.
         */
        public int findIndex(long lookedUp) {
            return Arrays.binarySearch(times, 0, count, lookedUp);
        }

        @Override
        public int size() {
            return count;
        }

        @Override
        public boolean hasTitle() {
            return label != null;
        }

        @Override
        public boolean isTimeBased() {
            return false;
        }

        /**
         * Needs size() > 0; with count 0 both getMaxTime and getMinTime index out of bounds, so
         * callers check the size first.
         */
        @Override
        public long getMaxTime() {
            return times[count - 1];
        }

        @Override
        public long getMinTime() {
            return times[0];
        }

        @Override
        public int indexAt(long time) {
            int idx = findIndex(time);
            // With times {100, 200, 300}: 150 gives -2, which becomes index 1; 50 gives -1, which
            // becomes 0; and 400 gives -4, which becomes 3 and is clamped to 2.
            return idx < 0 ? Math.min(-(idx + 1), count - 1) : idx;
        }

        @Override
        public boolean hasCenterMarker() {
            return true;
        }

    }

    /**
     * Orders FLAC part files by the index that FlacFileUtils parses from each file, caching parsed
     * indexes so a file is parsed at most once while it stays in the cache.
     */
    private static final class FlacIndexComparator implements Comparator {
        private final SparseArray indexCache;

        private FlacIndexComparator() {
            indexCache = new SparseArray();
        }

        /**
         * indexOfValue searches linearly by reference, so only the same File object hits. On a
         * miss the file is parsed and stored under its index, and the key of the entry found is
         * the part index.
         */
        private int partIndexOf(File f) {
            int i = indexCache.indexOfValue(f);
            if (i < 0) {
                int index = FlacFileUtils.parseFlacIndex(f);

                indexCache.put(index, f);
                i = indexCache.indexOfValue(f);
            }

            return indexCache.keyAt(i);
        }

        /**
         * Compares numerically, so parts 2 and 10 give a negative result and part 2 sorts first.
         */
        public int compareIndexes(File aFile, File bFile) {
            int indexA = partIndexOf(aFile);
            int indexB = partIndexOf(bFile);
            return Integer.compare(indexA, indexB);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareIndexes((File)o1, (File)o2);
        }
    }

}
