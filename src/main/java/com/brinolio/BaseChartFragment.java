/*
 * Base for chart screens. onViewCreated looks up the shared controls, takes number formats from
 * TPApp, and restores the diagram type and both axis scales from preferences. Scale changes from
 * the paper view or from a MeasureCallback result go through onResult, which stores them under
 * their preference key and pushes them to the views. updateViews calls the subclass's loadData and
 * then enables or locks the editing controls by canEdit. attachScrollListener ties the visible
 * range of the paper view to the readouts, asking the subclass for beat error, abfallfehler and
 * amplitude at the middle of that range.
 */
package com.brinolio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinolio.views.ScrollingPaperView;
import com.brinolio.views.ZoomDisplayView;

import java.text.DecimalFormat;

/**
 * Subclasses supply loadData and the per-time lookups; this class wires the shared chart controls
 * and keeps view settings in preferences.
 */
public abstract class BaseChartFragment extends BaseFragment implements View.OnClickListener, MeasureCallback {

    /**
     * Scrolling chart whose scales, direction and scroll listener are all set from this class.
     */
    ScrollingPaperView paperView;
    Spinner diagramTypeSpinner;

    TextView beatErrorView;
    TextView frequencyView;
    TextView abfallfehlerView;
    TextView openedSavedTestInfoView;
    TextView balanceAmplitudeView;
    Spinner integrationTimeSpinner;
    ZoomDisplayView zoomView;

    DecimalFormat beatErrorFormat;
    DecimalFormat abfallfehlerFormat;
    DecimalFormat amplitudeFormat;
    DecimalFormat bphFormat;
    View toolbarView;
    private ImageButton directionButton;
    /**
     * Set true in onSaveInstanceState and false in onStart; this class only writes it.
     */
    boolean active = false;

    @Override
    public void onResult(String key, float value, boolean scrollRelevant) {
        // Saved first, so the value is kept even when the view is gone and the view updates below
        // are skipped.
        android.content.SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.apply();
        if (getView() != null) {
            // Only scroll-relevant results are pushed to the paper view; the scale listener passes
            // false because those values come from the paper view itself.
            if (scrollRelevant) {
                if ("main_x_axis_scale".equals(key)) {
                    paperView.setXScale(value);
                } else if ("main_y_axis_scale".equals(key)) {
                    paperView.setYScale(value);
                }
            }
            // The zoom display takes the value whatever the key is, including calls with
            // scrollRelevant false.
            zoomView.setZoomFactor(value);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // active is true from onSaveInstanceState until onStart; it is set before the super call in both.
        active = true;
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        active = false;
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TPApp app = TPApp.getInstance();
        beatErrorFormat = app.getSecondsFormat();
        abfallfehlerFormat = app.getMsFormat();
        amplitudeFormat = app.getDegreeFormat();
        bphFormat = app.getBphFormat();
        paperView = (ScrollingPaperView) view.findViewById(R.id.paper);

        zoomView = (ZoomDisplayView) view.findViewById(R.id.zoom_view);
        // Starts at factor 1 until onResult reports a scale.
        zoomView.setZoomFactor(1);
        toolbarView = view.findViewById(R.id.ticko_toolbar);
        directionButton = (ImageButton) view.findViewById(R.id.direction);
        openedSavedTestInfoView = (TextView) view.findViewById(R.id.opened_saved_test_info);
        frequencyView = (TextView) view.findViewById(R.id.frequency);
        beatErrorView = (TextView) view.findViewById(R.id.beat_error_view);
        abfallfehlerView = (TextView) view.findViewById(R.id.abfallfehler_view);
        balanceAmplitudeView = (TextView) view.findViewById(R.id.balance_amplitude);
        diagramTypeSpinner = (Spinner) view.findViewById(R.id.diagram_type_spinner);
        integrationTimeSpinner = (Spinner) view.findViewById(R.id.integration_time);
        // Clicks from these three views and the direction button reach this fragment's onClick,
        // which this class implements the listener for but does not define, so each subclass
        // supplies it.
        view.findViewById(R.id.toggleToolbar).setOnClickListener(this);
        view.findViewById(R.id.time_axis).setOnClickListener(this);
        view.findViewById(R.id.data_axis).setOnClickListener(this);
        directionButton.setOnClickListener(this);

        diagramTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside 0..2 are stored as 0, so main_view_type only ever holds 0, 1
                // or 2 from here.
                if (position < 0 || position > 2) {
                    position = 0;
                }
                preferences.edit().putInt("main_view_type", position).apply();
                onDiagramTypeChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restoring the stored type can fire onItemSelected, which writes the same value back and
        // calls onDiagramTypeChanged.
        diagramTypeSpinner.setSelection(preferences.getInt("main_view_type", 0));
        paperView.setOnScaleListener(new ScrollingPaperView.ScaleListener() {
            @Override
            public void onYScaleChanged(float newScale) {
                // Passes false so onResult only saves the scale and updates the zoom display,
                // without setting it on the paper view again.
                onResult("main_y_axis_scale", newScale, false);
            }

            @Override
            public void onXScaleChanged(float newScale) {
                onResult("main_x_axis_scale", newScale, false);
            }
        });
        // Both axes default to scale 1 when nothing is stored.
        paperView.setXScale(preferences.getFloat("main_x_axis_scale", 1));
        paperView.setYScale(preferences.getFloat("main_y_axis_scale", 1));
    }

    protected abstract void onDiagramTypeChanged();

    @Override
    void updateViews() {
        loadData();
        // loadData runs even when getView() returns null; only the control updates below depend on it.
        final View view = getView();
        if (view != null) {
            // Each control follows canEdit, so without it the diagram type and scales are locked
            // and the upgrade view is shown.
            diagramTypeSpinner.setEnabled(canEdit());
            paperView.setScalingEnabled(canEdit());
            view.findViewById(R.id.get_pro_upgrade).setVisibility(canEdit() ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.time_axis).setEnabled(canEdit());
            view.findViewById(R.id.data_axis).setEnabled(canEdit());
        }
    }

    protected abstract void loadData();

    void hideIntegrationTime() {
        integrationTimeSpinner.setVisibility(View.GONE);
    }

    final void updateDirectionButton() {
        if (getView() != null) {
            // A stored 0, or no value, means horizontal; any other value means vertical, with the
            // matching arrow icon.
            boolean horizontal = preferences.getInt("main_diagram_direction", 0) == 0;
            paperView.setHorizontal(horizontal);
            directionButton.setImageResource(horizontal ? R.drawable.ic_keyboard_arrow_right_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp);
        }
    }

    void attachScrollListener() {
        if (getView() != null) {
            // Without a view no listener is set.
            paperView.setXScrollListener(new ScrollingPaperView.ScrollListener() {
                @Override
                public void onViewportChanged(long xMin, long xMax) {
                    // Midpoint of the visible range, e.g. xMin 1000 and xMax 3000 give (2000 / 2)
                    // + 1000 = 2000.
                    final long middle = ((xMax - xMin) / 2) + xMin;
                    float beatError = beatErrorAt(middle);
                    float abfallfehler = abfallfehlerAt(middle);
                    int amplitude = amplitudeAt(middle);
                    beatErrorView.setText(beatErrorFormat.format(beatError));
                    // Abfallfehler is shown only when editing is allowed; -1 from abfallfehlerAt
                    // means no value and clears the text.
                    if (canEdit()) {
                        abfallfehlerView.setText(abfallfehler != -1 ? abfallfehlerFormat.format(abfallfehler) : "");

                    }
                    // Beat error is always shown, but amplitude needs isActivityReady; -1 shows as
                    // a dash.
                    if (isActivityReady()) {
                        balanceAmplitudeView.setText(amplitude != -1 ? amplitudeFormat.format(amplitude) : "-");

                    }
                }

                @Override
                public boolean isAutoScrollEnabled() {
                    // Auto-scroll is always off for this listener.
                    return false;
                }
            });
        }
    }

    /**
     * The scroll listener calls these lookups with the midpoint time; -1 from amplitudeAt and
     * abfallfehlerAt marks a missing value.
     */
    public abstract int amplitudeAt(long time);

    public abstract float beatErrorAt(long time);

    public abstract float abfallfehlerAt(long time);
}
