package com.brinolio.views;

import colors.ColorIndexSource;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.brinolio.DebugLog;
import com.brinolio.R;
import com.brinolio.TPApp;

import gesture.GestureTracker;

import androidx.core.math.MathUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Scrollable chart view, drawn into a bitmap which is posted to a SurfaceView.
 */
public final class ScrollingPaperView extends SurfaceView implements GestureTracker.GestureListener {

    final static int colorDarkGreen = Color.rgb(102, 153, 0);
    final static int colorLightGreen = Color.rgb(146, 197, 0);
    final static int colorWarningOrange = Color.rgb(255, 138, 0);
    final static int colorRed = Color.rgb(204, 0, 0);
    final static int colorYellow = Color.rgb(255, 189, 33);

    /** Static array of colors (as int values) for usage in conjunction with color indexes on x axis. */
    public static final int[] colorPalette = { colorRed, colorWarningOrange, colorYellow, colorLightGreen,
                                                 colorDarkGreen  };

    private static String noWatchMessage;

    /** Interface for data sources of a ScrollingPaperView graph. */
    public interface DataSource {

        /** Returns true, if the data source provides peak data. */
        boolean isPeakData();

        /** Returns true, if the graph should be mirrored (values wrap around the drawing height). */
        boolean isMirrored();

        /** Returns true, if the graph should be drawn as connected line segments instead of single points. */
        boolean isStepped();

        /** Returns true, if the time axis goes from right to left. */
        boolean isReversed();

        /** Returns true, if the graph will be drawn with a value grid and its axis line. */
        boolean hasGrid();

        /** Returns true, if the graph will be drawn with a central center line. */
        boolean hasCenterMarker();

        /** Returns true, if graph contains a chart title. */
        boolean hasTitle();

        /** Returns the chart title if available, or null. */
        String getTitle();

        /** Returns true, if the graph will be drawn with a time axis line visible. */
        boolean hasAxisLine();

        /** Returns true, if the whole time range of the data source is shown at once. */
        boolean isTimeBased();

        /** Returns minimum time. */
        long getMinTime();

        /** Returns maximum time. */
        long getMaxTime();

        /** Returns the number of items stored in this timeline. */
        int size();

        /**
         * Returns the time value as stored in the {@code index}-th element of the timeline.
         *
         * @param index of the element
         * @return time of the element
         */
        long getTime(int index);

        /**
         * Returns the value as stored in the {@code index}-th element of the timeline.
         *
         * @param index of the element
         * @return value of the element
         */
        float getValue(int index);

        /**
         * Returns the index of the element belonging to a given {@code time} stamp.
         *
         * @param time for which the index should be returned
         * @return the index of the element
         */
        int findIndex(long time);

        /**
         * Returns the index of the element shown at a given {@code time} stamp.
         *
         * @param time for which the index should be returned
         * @return the index of the element
         */
        int indexAt(long time);

    }

    /** Empty data source for a bootstrap initialization. */
    public static final DataSource emptyDataSource = new DataSource() {

        public boolean isPeakData() { return false; }
        public boolean isMirrored() { return false; }
        public boolean isStepped() { return false; }
        public boolean hasGrid() { return false; }
        public boolean hasTitle() { return false; }
        public boolean isTimeBased() { return false; }
        public String getTitle() { return null; }
        public long getMinTime() { return 0; }
        public long getMaxTime() { return 0; }
        public int size() { return 0; }
        public long getTime(int index) { return 0; }
        public float getValue(int index) { return 0; }
        public int findIndex(long time) { return 0; }
        @Override public boolean isReversed() { return false; }
        @Override public boolean hasCenterMarker() { return false; }
        // The axis line still appears for the empty source; size 0 makes every range and drawing
        // step skip.
        @Override
        public boolean hasAxisLine() { return true; }
        @Override
        public int indexAt(long time) { return 0; }
    };

    /** Data source with peak values. */
    public interface PeakDataSource {

        /**
         * Called whenever a redraw needs to be done. Returns the peak values between the
         * start and end index, computed for the given number of steps.
         *
         * @param start The start index of the peak values to be drawn
         * @param end The end index of the peak values to be drawn
         * @param steps The number of steps for the resulting peak values to be drawn
         * @return An array of peaks, or null
         */
        short[] getPeaks(int start, int end, int steps);

        /** Returns the peak scale value. */
        short getScale();
    }

    /** Listener for viewport changes on the chart. */
    public interface ScrollListener {

        /** Called when the viewport has changed by scrolling. */
        void onViewportChanged(long visibleStart, long visibleEnd);

        /** Returns true, if auto scrolling is enabled and required. */
        boolean isAutoScrollEnabled();
    }

    /** Event of a value on the chart; BeatErrorActivity's handler for it ignores it. */
    public static final class ValueEvent {
    }

    /** Listener for scale changes on the chart. */
    public interface ScaleListener {

        /** Called, when the Y scale is changed by the user. */
        void onYScaleChanged(float scale);

        /** Called, when the X scale is changed by the user. */
        void onXScaleChanged(float scale);
    }

    /**
     * Renderer handling the drawing messages and the surface callbacks.
     */
    final static class Renderer extends Handler implements Runnable, SurfaceHolder.Callback {

        /** Handler message for shutdown purposes. */
        private final static int MESSAGE_SHUTDOWN = 3;
        /** Handler message to notify about orientation changes. */
        private final static int MESSAGE_UPDATE_ORIENTATION = 4;
        /** Handler message to notify about watch model changes. */
        private final static int MESSAGE_WATCH_INFO = 5;
        /** Handler message to set the X scale. */
        private final static int MESSAGE_VALIDATE_CANVAS_X = 6;
        /** Handler message to set the Y scale. */
        private final static int MESSAGE_VALIDATE_CANVAS_Y = 7;
        /** Handler message to scroll by a pixel delta. */
        private final static int MESSAGE_VALIDATE_CANVAS_SCROLLX = 8;
        /** Handler message for scaling (zooming) the X axis using touch controls. */
        private final static int MESSAGE_VALIDATE_CANVAS_SCALE_X = 9;
        /** Handler message for scaling (zooming) the Y axis using touch controls. */
        private final static int MESSAGE_VALIDATE_CANVAS_SCALE_Y = 10;
        /** Handler message to recompute the range and redraw the graphs. */
        private final static int MESSAGE_REQUEST_REDRAW = 11;

        /** Minimum milliseconds between two scroll listener notifications. */
        private final static long SCROLL_REFRESH_DELAY = 50;

        /** Paint for the grid labels. */
        private final Paint textPaint;
        /** Paint for the time axis labels. */
        private final Paint centerTextPaint;
        private final Paint labelPaint;
        private final Paint warningPaint;
        private final Paint linePaint;
        /** Paint for peak drawing. */
        private final Paint peakPaint;
        /** Paint for single points. */
        private final Paint pointPaint;
        /** Paint for drawing the segments between points. */
        private final Paint segmentPaint;
        /** Paint for center marker. */
        private Paint markerPaint;

        /** DecimalFormat for 1 digit after the point. */
        private final DecimalFormat decimalFormat;
        /** DecimalFormat for integers. */
        private final DecimalFormat integerFormat;

        /** Canvas drawing onto the bitmap. */
        private Canvas canvas;
        /** Display metrics for the current screen. */
        private final DisplayMetrics displayMetrics = new DisplayMetrics();
        /** Stroke width of the lines. */
        private float strokeWidth;
        /** Text size of the grid and axis labels. */
        private float textSize;
        /** Surface holder object, or null if no surface is available. */
        private SurfaceHolder surfaceHolder;
        /** Canvas bitmap object onto which this view is drawn. */
        private Bitmap bitmap;
        /** Looper of the thread executing run(). */
        private Looper looper;

        /** Data source for this chart. */
        private DataSource dataSource;
        /** Color source for x axis values. */
        private ColorIndexSource colorIndexSource;

        /** chart area width at last onSurfaceChanged event. */
        private int canvasWidth;
        /** chart area height at last onSurfaceChanged event. */
        private int canvasHeight;

        /** Visible time range. */
        private long viewStart, viewEnd;
        /** Drawn time range. */
        private long rangeStart, rangeEnd;
        /** X and Y scale factors. */
        private final AtomicReference xScale = new AtomicReference(1.0f), yScale = new AtomicReference(1.0f);
        /** Visible range on the time axis. */
        private int visibleRange;
        /** Maximum absolute value. */
        private int valueScale;
        /** First data index to be visible. */
        private int firstIndex;
        /** Last data index to be visible. */
        private int lastIndex;
        /** Whether the view does not end at the maximum time of the data source. */
        private boolean awayFromEnd;
        /** List of the grid labels. */
        private final ArrayList gridLabels = new ArrayList();
        /** List of the grid positions at gridLabels. */
        private final ArrayList gridPositions = new ArrayList();
        private boolean horizontal = true;
        /** top label string. */
        private String topLine;
        /** middle label string. */
        private String middleLine;
        /** bottom label string. */
        private String bottomLine;

        /**
         * The handler is bound to the main looper, so handleMessage and everything it calls run on
         * the UI thread. The looper prepared in run() is a separate one and is only quit by
         * MESSAGE_SHUTDOWN.
         */
        Renderer() {
            super(Looper.getMainLooper());
            Context context = TPApp.getInstance();
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextAlign(Paint.Align.LEFT);
            centerTextPaint = new Paint();
            centerTextPaint.setAntiAlias(true);
            centerTextPaint.setColor(Color.DKGRAY);
            centerTextPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint = new Paint();
            labelPaint.setAntiAlias(true);
            labelPaint.setColor(Color.LTGRAY);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            warningPaint = new Paint();
            warningPaint.setAntiAlias(true);
            warningPaint.setColor(context.getResources().getColor(R.color.warning_orange));
            warningPaint.setTextAlign(Paint.Align.CENTER);
            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setColor(Color.DKGRAY);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStyle(Paint.Style.STROKE);
            // These paints copy linePaint's antialias, round cap and stroke style. Their widths
            // are set in surfaceChanged.
            peakPaint = new Paint(linePaint);
            peakPaint.setColor(colorDarkGreen);
            pointPaint = new Paint(linePaint);
            segmentPaint = new Paint(linePaint);
            integerFormat = new DecimalFormat("0");
            decimalFormat = new DecimalFormat("0.0");
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            }
        }

        /** Scroll delta values in pixels - does only scrolling. */
        private void scrollByPixels(int scrollDeltaPixels) {
            // Zero deltas and empty sources leave the viewport unchanged.
            if (dataSource != null && dataSource.size() > 0 && scrollDeltaPixels != 0) {
                // convert pixel delta to time delta
                float scrollDeltaTime = scrollDeltaPixels / (canvasWidth / (float) visibleRange);
                // The compound assignment converts back to long and drops the fraction. At 22500
                // units over 1080 px (about 20.8 per pixel), a +10 px drag moves the view about
                // 208 units earlier.
                viewStart -= scrollDeltaTime;
                viewEnd -= scrollDeltaTime;
                clampViewport();
                recomputeRange();
            }
        }

        /** Returns 10 to the power of n. */
        private int powerOfTen(int n) {
            // n of 0 or less gives 1; n of 10 or more overflows int.
            int result = 1;
            for (int i = 0; i < n; i++)
                result *= 10;
            return result;
        }

        /** Clamps the view time range to the time range of the data source. */
        private void clampViewport() {
            if (dataSource != null && dataSource.size() > 0) {
                long minTime = dataSource.getMinTime();
                long maxTime = dataSource.getMaxTime();
                // Only one side is corrected per call, and the width stays visibleRange. If the
                // data span is shorter than visibleRange, the start wins and the view extends past
                // the max time.
                if (viewStart < minTime) {
                    viewStart = minTime;
                    viewEnd = minTime + visibleRange;
                } else if (viewEnd > maxTime) {
                    viewStart = maxTime - visibleRange;
                    viewEnd = maxTime;
                }
                // This is true whenever the view does not end at the max time. The flag both stops
                // the follow-the-end behaviour in recomputeRange and triggers the delayed return
                // in onScrollChanged.
                awayFromEnd = maxTime != viewEnd;
            }
        }

        /**
         * Helper method to correct the viewport data structures after a chart
         * zoom.
         *
         * @param newRange the new visible range
         * @param oldRange the visible range before scaling
         * @param touchTime relative touch position on screen
         */
        private void rescaleAround(int newRange, int oldRange, float touchTime) {
            // Scaling performed around touch position; we have to adjust start
            // and end time values so the time object the user touched stays the same
            viewStart = Math.round(viewEnd - oldRange * (1 - touchTime) - touchTime * newRange);
            // With viewStart 0, viewEnd 10000, new range 5000 and touch fraction 0.5, the line
            // above gives viewStart 10000 - 5000 - 2500 = 2500 and viewEnd 7500, so time 5000
            // stays in the middle. A fraction of 0 keeps the start; a fraction of 1 keeps the end.
            viewEnd = viewStart + newRange;
            visibleRange = newRange;
            clampViewport();
            recomputeRange();
        }

        /**
         * Computes the labels and positions of the value grid, using round step sizes
         * such as 1, 2, 5, 10, 20, 50 etc.
         */
        private void computeGridLines() {
            DataSource dataSource = this.dataSource;
            if (dataSource == null || dataSource.size() <= 0)
                return;
            // v is the grid range in value units. When it is zero or negative, the method returns
            // before clearing, so the previous labels stay.
            final int v = Math.round(((Float) yScale.get()).floatValue() * valueScale);
            if (v <= 0)
                return;
            // The step is derived from the order of magnitude of v. For v = 37: o = 2, f = 0, step
            // 1 * 10 = 10, giving lines at ±10, ±20 and ±30. For v = 250: o = 2, f = 2, step 5 *
            // 10 = 50, giving lines at ±50 up to ±200.
            int o, f, d, r;
            // step factors by leading digit
            final int[] values = { 1, 2, 5, 5, 1, 1, 2, 2, 2, 2 };

            // get the order of magnitude
            o = (int) Math.round(Math.log10(v));

            // get the leading digit
            f = v / powerOfTen(o);

            // Because o = round(log10 v), v stays below 10^(o + 0.5), about 3.16 * 10^o, so f is
            // at most 3 here. A value outside 0..9 would index past the step table.
            if (f < 0 || f > 9) {
                DebugLog.log("V " + v + "  O " + o + "  FD " + f);
            }

            d = values[f];

            // A leading digit of 0 to 3 lowers the order by one, so the step is one magnitude
            // below v.
            if (f <= 3)
                o--;

            // Below 7 the step is forced to 1, so v = 5 gives lines at ±1 to ±4.
            if (v < 7)
                d = 1;
            else
                d *= powerOfTen(o);

            gridLabels.clear();
            gridPositions.clear();

            // In vertical mode the value axis runs across the width.
            int drawingSize = horizontal ? canvasHeight : canvasWidth;

            r = d;
            final float halfHeight = drawingSize * 0.5F;
            final float heightPerMeasurement = halfHeight / v;
            // Labels and positions are appended in pairs (+r, then -r), so index i of gridLabels
            // always belongs to index i of gridPositions. The positive label sits above the
            // centre. A step equal to v is not drawn.
            while (r < v) {
                gridLabels.add(Integer.toString(r));
                gridLabels.add(Integer.toString(-r));
                gridPositions.add(halfHeight - r * heightPerMeasurement);
                gridPositions.add(r * heightPerMeasurement + halfHeight);
                r += d;
            }
        }

        /** Pinch-to-zoom handling. */
        private void applyPinch(final float scaleFactor, final float focusX,   final int left, final int right) {
            int oldRange = visibleRange;
            float newXScale = clampXScale(scaleFactor);
            // getAndSet returns the previous scale. Rescaling only happens when the clamped value
            // actually differs, so pinching at a limit causes no recompute.
            if (((Float) xScale.getAndSet(newXScale)).floatValue() != newXScale) {
                visibleRange = computeVisibleRange();
                // The touch position becomes a fraction of the view width, using the left and
                // right coordinates that onHorizontalScale passes as arg1 and arg2.
                rescaleAround(visibleRange, oldRange, (focusX - left) / (right - left));
            }
        }

        /** Touch vertical amount handling. */
        private void applyYScaleTouch(float scaleFactor) {
            float newYScale = clampYScale(scaleFactor);
            if (((Float) yScale.getAndSet(newYScale)).floatValue() != newYScale) {
                recomputeRange();
            }
        }

        /**
         * Unlike applyXScale, the value is applied without clamping.
         */
        private void applyYScale(float newScale) {
            float oldScale = ((Float) yScale.get()).floatValue();
            if (newScale != oldScale) {
                yScale.set(newScale);
                recomputeRange();
            }
        }

        /** Clamps x or y touch events for scaling. returns adjusted amount. */
        float clampXScale(float scaleFactor) {
            // Dividing by the pinch factor means a factor of 2 at scale 1 gives 0.5, which halves
            // the visible range (zoom in). The result is kept within 0.1..10.
            return MathUtils.clamp(((Float) xScale.get()).floatValue() / scaleFactor, 0.1F, 10F);
        }

        /** clamps x or y touch events for scaling. returns adjusted amount */
        float clampYScale(float scaleFactor) {
            float a = ((Float) yScale.get()).floatValue() / scaleFactor;
            if (a < 0.1F)
                a = 0.1F;
            else if (a > 10F)
                a = 10F;
            return a;
        }

        /** (synchronized) Getter for viewStart value. */
        synchronized long getViewStart() {
            return viewStart;
        }

        /** (synchronized) Getter for viewEnd value. */
        synchronized long getViewEnd() {
            return viewEnd;
        }

        /** Returns the visible range for the current canvas width and X scale. */
        int computeVisibleRange() {
            // This is the canvas width in inches (160 dp per inch), times 10000, times xScale. For
            // 1080 px at density 3: 1080 / 480 = 2.25, giving 22500 at xScale 1 and 11250 at
            // xScale 0.5.
            float range = canvasWidth / (displayMetrics.density * 160) * 10000;
            range *= ((Float) xScale.get()).floatValue();
            return Math.round(range);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case MESSAGE_REQUEST_REDRAW:
                recomputeRange();
                break;
            case MESSAGE_WATCH_INFO: {
                String manufacturer = null;
                String model = null;
                String techrev = null;
                ContentValues values = (ContentValues) message.obj;
                // An absent or empty manufacturer is replaced by noWatchMessage.
                if (values != null) {
                    manufacturer = values.getAsString("hersteller");
                    model = values.getAsString("modell");
                    techrev = values.getAsString("gehaeuserev");
                }
                if (manufacturer == null || manufacturer.length() <= 0)
                    manufacturer = noWatchMessage;
                setWatchInfo(manufacturer, model, techrev);
            }
                break;
            case MESSAGE_SHUTDOWN:
                // Nulling the looper makes a repeated shutdown message do nothing.
                if (looper != null) {
                    looper.quit();
                    looper = null;
                }
                break;
            case MESSAGE_VALIDATE_CANVAS_SCROLLX:
                scrollByPixels(message.arg1);
                break;
            case MESSAGE_VALIDATE_CANVAS_X:
                applyXScale(((Float) message.obj).floatValue());
                break;
            case MESSAGE_VALIDATE_CANVAS_SCALE_X:
                // obj holds {scale factor, focus x}; arg1 and arg2 hold the view's left and right.
                applyPinch(((float[]) message.obj)[0], ((float[]) message.obj)[1], message.arg1, message.arg2);
                break;
            case MESSAGE_VALIDATE_CANVAS_SCALE_Y:
                applyYScaleTouch(((Float) message.obj).floatValue());
                break;
            case MESSAGE_VALIDATE_CANVAS_Y:
                applyYScale(((Float) message.obj).floatValue());
                break;
            case MESSAGE_UPDATE_ORIENTATION:
                applyHorizontal(message.arg1 == 1);
                break;
            case MESSAGE_REFRESH:
                redraw();
                // Removing after the redraw drops any refreshes still queued, so a burst of
                // refresh requests produces a single frame.
                removeMessages(MESSAGE_REFRESH);
                break;
            default:
                break;
            }
        }

        /**
         * Moves the viewport to the end of the data source's time range, or to its
         * start if that range is not longer than the viewport.
         */
        void resetViewport() {
            if (dataSource != null && dataSource.size() > 0) {
                long minTime = dataSource.getMinTime();
                long maxTime = dataSource.getMaxTime();
                if (maxTime - minTime > visibleRange) {
                    viewEnd = maxTime;
                    viewStart = maxTime - visibleRange;
                } else {
                    viewStart = minTime;
                    viewEnd = minTime + visibleRange;
                }
            }
        }

        boolean isHorizontal() {
            return horizontal;
        }

        /**
         * Returns false when there is no data; a refresh is queued in both cases.
         */
        boolean recomputeRange() {
            if (dataSource == null || dataSource.size() <= 0) {
                rangeStart = 0;
                sendEmptyMessage(MESSAGE_REFRESH);
                return false;
            }
            if (!dataSource.isTimeBased()) {
                // While the view ends exactly at the data's max time, every recompute moves it to
                // the newest data, so the chart follows appended values. Once the user has
                // scrolled away, it stays where it is.
                if (!awayFromEnd)
                    resetViewport();
                firstIndex = dataSource.indexAt(viewStart);
                lastIndex = dataSource.indexAt(viewEnd);
                rangeStart = viewStart;
                rangeEnd = viewEnd;
            } else {
                rangeStart = dataSource.getMinTime();
                rangeEnd = dataSource.getMaxTime();
                firstIndex = 0;
                lastIndex = dataSource.size() - 1;
                // The padding is a fifth of the span on each side: 0..1000 becomes -200..1200.
                // Integer division means spans below 5 get no margin.
                long margin = (rangeEnd - rangeStart) / 5;
                rangeStart -= margin;
                rangeEnd += margin;
            }
            if (dataSource.isMirrored()) {
                // mirrored graphs: scale derived from the drawing size
                int drawingSize = horizontal ? canvasHeight : canvasWidth;
                // The mirrored scale is the drawing size in inches times 50. 1920 px at density 3
                // is 4 inches, so valueScale is 200.
                float mirroredScale = (drawingSize / (displayMetrics.density * 160) * 100 / 2);
                valueScale = Math.round(mirroredScale);
            } else if (dataSource.isPeakData()) {
                float cropFactor = ((Float) yScale.get()).floatValue();
                valueScale = Math.round(cropFactor * ((PeakDataSource) dataSource).getScale());
            } else {
                // get maximum value from current data range
                float lastValue = 2;
                for (int i = firstIndex; i <= lastIndex; i++)
                    lastValue = Math.max(lastValue, Math.abs(dataSource.getValue(i)));
                // The maximum is at least 2, with 1.5 times headroom. A largest absolute value of
                // 10 gives valueScale 15, so that value reaches two thirds of the half height.
                valueScale = Math.round(1.5F * lastValue);
            }
            computeGridLines();
            sendEmptyMessage(MESSAGE_REFRESH);
            return true;
        }

        /**
         * (synchronized) Sets the data source and the color source of the chart.
         *
         * @param dataSource data to be shown
         * @param colorIndexSource color indexes of the data, or null
         */
        synchronized void setData(DataSource dataSource, ColorIndexSource colorIndexSource) {
            this.dataSource = dataSource;
            this.colorIndexSource = colorIndexSource;
            // Only non-time-based sources with data are repositioned. Time-based sources get their
            // whole range in recomputeRange.
            if (dataSource != null && !dataSource.isTimeBased() && dataSource.size() > 0) {
                if (dataSource.size() > 0)
                    resetViewport();
                else {
                    viewStart = 0;
                    viewEnd = visibleRange;
                }
            }
            recomputeRange();
        }

        @Override
        public void run() {
            Looper.prepare();
            looper = Looper.myLooper();
            Looper.loop();
        }

        /**
         * Grid labels are left-aligned beside the axis in horizontal mode and centred along the
         * top edge in vertical mode.
         */
        void applyHorizontal(boolean newHorizontal) {
            horizontal = newHorizontal;
            textPaint.setTextAlign(horizontal ? Paint.Align.LEFT : Paint.Align.CENTER);
            computeGridLines();
            redraw();
        }

        @Override
        public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceHolder = holder;
            // Bitmap.createBitmap rejects zero sizes, so each dimension is at least 1.
            int newWidth = Math.max(width, 1);
            int newHeight = Math.max(height, 1);
            // The old bitmap is recycled first, so its pixel memory can be freed before the new
            // allocation.
            if (bitmap != null)
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                    System.gc();
                }
            // RGB_565 has no alpha and uses 2 bytes per pixel; every frame starts by painting an
            // opaque background.
            bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
            canvas = new Canvas(bitmap);
            canvasWidth = bitmap.getWidth();
            canvasHeight = bitmap.getHeight();
            // visibleRange depends on canvasWidth, so it must follow the size assignment.
            visibleRange = computeVisibleRange();
            canvas.drawColor(Color.WHITE);
            // This field holds the stroke width of 1.5 dp.
            strokeWidth = displayMetrics.density * 1.5F;
            linePaint.setStrokeWidth(strokeWidth);
            peakPaint.setStrokeWidth(strokeWidth);
            pointPaint.setStrokeWidth(3.5F * displayMetrics.density);
            segmentPaint.setStrokeWidth(2 * displayMetrics.density);
            textSize = displayMetrics.density * 12;
            textPaint.setTextSize(textSize);
            centerTextPaint.setTextSize(textSize);
            labelPaint.setTextSize(displayMetrics.density * 20);
            warningPaint.setTextSize(displayMetrics.density * 20);
            resetViewport();
            // false means there is no data. recomputeRange then only queued a refresh, so the grid
            // and frame are drawn directly.
            if (!recomputeRange()) {
                computeGridLines();
                redraw();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
        }

        @Override
        public synchronized void surfaceDestroyed(SurfaceHolder holder) {
            // A null canvas makes redraw return early. Both methods are synchronized, so the
            // bitmap is not dropped in the middle of a draw.
            surfaceHolder = null;
            canvas = null;
            bitmap = null;
            sendEmptyMessage(MESSAGE_SHUTDOWN);
            System.gc();
        }

        void setWatchInfo(String manufacturer, String model, String techrev) {
            topLine = manufacturer == null ? "" : manufacturer;
            middleLine = model == null ? "" : model;
            bottomLine = techrev == null ? "" : techrev;
            redraw();
        }

        /**
         * The value is clamped to 0.1..10, then the range is rescaled around the centre.
         */
        synchronized void applyXScale(float newScale) {
            newScale = MathUtils.clamp(newScale, 0.1F, 10F);
            float oldScale = ((Float) xScale.getAndSet(newScale)).floatValue();

            if (oldScale != newScale) {
                int oldRange = visibleRange;
                visibleRange = computeVisibleRange();
                rescaleAround(visibleRange, oldRange, 0.5f); // center scale
            }
        }

        /** Draws the chart into the bitmap and posts it to the surface. */
        synchronized void redraw() {
            DataSource dataSource = this.dataSource;
            if (surfaceHolder == null || dataSource == null || canvas == null)
                return;

            // get view port dimensions
            int paperWidth = horizontal ? canvasWidth : canvasHeight;
            int paperHeight = horizontal ? canvasHeight : canvasWidth;
            float vp_halfPaperHeight = paperHeight * 0.5F;
            float vp_heightPerMeasurement = vp_halfPaperHeight / valueScale;
            // This is pixels per time unit; time-based sources use the padded range.
            float vp_widthPerOffset = paperWidth / (dataSource.isTimeBased() ? (rangeEnd - rangeStart) : (float) visibleRange);

            canvas.drawColor(Color.WHITE);

            // topLine stays null until the first setWatchInfo, which sets all three lines
            // together.
            if (topLine != null) {
                // watch info; lines end at 1/4 of the height
                float labelTextSize = labelPaint.getTextSize();
                float labelLineHeight = labelTextSize * 1.1F;
                // The top line sits one line above a quarter of the height, the middle line at
                // exactly a quarter, and the bottom line one line below.
                float labelOffset = canvasHeight / 4F - labelLineHeight;
                canvas.drawText(topLine, canvasWidth / 2F, labelOffset, labelPaint);
                labelOffset += labelLineHeight;
                canvas.drawText(middleLine, canvasWidth / 2F, labelOffset, labelPaint);
                if (bottomLine != null) {
                    labelOffset += labelLineHeight;
                    canvas.drawText(bottomLine, canvasWidth / 2F, labelOffset, labelPaint);
                }
            }

            // chart title, if available
            if (dataSource.hasTitle()) {
                // The title baseline sits one line above three quarters of the height.
                float titleOffset = canvasHeight * 3 / 4F - (warningPaint.getTextSize() * 1.1F);
                canvas.drawText(dataSource.getTitle(), canvasWidth / 2F, titleOffset, warningPaint);
            }

            // grid axis and time axis lines
            float dl = strokeWidth / 2F;
            if (dataSource.hasAxisLine() || dataSource.hasGrid()) {
                if (dataSource.hasGrid()) {
                    // The line is offset by half the stroke width, so the whole line lies inside
                    // the bitmap.
                    if (horizontal)
                        canvas.drawLine(0 + dl, 0, 0 + dl, paperHeight, linePaint);
                    else
                        canvas.drawLine(canvasWidth, 0 + dl, canvasWidth - paperHeight, 0 + dl, linePaint);
                }
                if (dataSource.hasAxisLine()) {
                    float yAxisDrawLocation = vp_halfPaperHeight;
                    // Mirrored graphs put the axis at the bottom edge (2 * half = paperHeight).
                    if (dataSource.isMirrored())
                        yAxisDrawLocation = 2 * vp_halfPaperHeight;
                    if (horizontal)
                        canvas.drawLine(0, yAxisDrawLocation, 0 + canvasWidth, yAxisDrawLocation, linePaint);
                    else {
                        // mirror X axis
                        canvas.drawLine(canvasWidth - yAxisDrawLocation, 0, canvasWidth - yAxisDrawLocation, 0 + canvasHeight,
                                linePaint);
                    }
                }
            }

            if (dataSource.size() > 0) {
                if (dataSource.hasCenterMarker()) {
                    if (markerPaint == null) {
                        markerPaint = new Paint(linePaint);
                        markerPaint.setColor(colorWarningOrange);
                    }
                    if (horizontal)
                        canvas.drawLine(canvasWidth / 2F, 0, canvasWidth / 2F, canvasHeight, markerPaint);
                    else
                        canvas.drawLine(0, canvasHeight / 2F, canvasWidth, canvasHeight / 2F, markerPaint);
                }
                // Starting one index before firstIndex lets the first segment enter from the left
                // edge.
                int s_index = Math.max(0, firstIndex - 1);
                if (!dataSource.isPeakData()) {
                    // line segments or single points of the values
                    float lastX = 0, lastY = 0;
                    float xOffset = 0;
                    int xDir = 1;
                    if (dataSource.isReversed()) {
                        // reverse x axis, right to left
                        xOffset = paperWidth;
                        xDir = -1;
                    }
                    boolean isStepped = dataSource.isStepped();
                    // Values are divided by yScale, while computeGridLines multiplies valueScale
                    // by yScale. A point therefore lines up with the grid label of its own value;
                    // at yScale 2, a value of 10 sits where 5 would.
                    final float magnifyFactor = 1.0F / ((Float) yScale.get()).floatValue();
                    for (int i = s_index, e = Math.min(lastIndex + 1, dataSource.size()); i < e; i++) {
                        long time = dataSource.getTime(i);
                        float value = (dataSource.getValue(i) * magnifyFactor);
                        float pos_x = xOffset + xDir * (time - rangeStart) * vp_widthPerOffset;
                        float pos_y;
                        if (dataSource.isMirrored()) {
                            // wrap-around
                            int vpi_heightPerDivision = valueScale * 2;
                            float yPos = (value / 10.0f + valueScale);
                            // yPos is shifted up by whole periods of 2 * valueScale until it is
                            // positive, because Java's % keeps the sign of the dividend. The
                            // remainder then maps one period onto the full paper height. With
                            // valueScale 200 and value 1000, yPos = 100 + 200 = 300; adding 400
                            // gives 700, and 700 % 400 = 300, drawn three quarters of the height
                            // above the bottom.
                            pos_y = paperHeight - (yPos + vpi_heightPerDivision * ((int) Math.abs(yPos / vpi_heightPerDivision) + 1))
                                    % vpi_heightPerDivision * vp_heightPerMeasurement;
                        } else
                            pos_y = vp_halfPaperHeight - (value * vp_heightPerMeasurement);
                        int colorIndex;
                        // color offered for this object in color palette
                        int foreColor = 0;
                        // Color indexes 0..4 select colorPalette, from red to dark green; a
                        // negative index means no color. Paints keep their last color, so a point
                        // without an index is drawn in the color of the previous colored point.
                        if (colorIndexSource != null && (colorIndex = colorIndexSource.getColorIndex(i)) >= 0)
                            foreColor = colorPalette[colorIndex];
                        if (isStepped) {
                            // The first point only records lastX and lastY.
                            if (i > s_index) {
                                if (foreColor != 0)
                                    segmentPaint.setColor(foreColor);
                                if (horizontal)
                                    canvas.drawLine(lastX, lastY, pos_x, pos_y, segmentPaint);
                                else
                                    canvas.drawLine(canvasWidth - lastY, lastX, canvasWidth - pos_y, pos_x, segmentPaint);
                            }
                            lastX = pos_x;
                            lastY = pos_y;
                        } else {
                            if (foreColor != 0)
                                pointPaint.setColor(foreColor);
                            if (horizontal)
                                canvas.drawPoint(pos_x, pos_y, pointPaint);
                            else
                                canvas.drawPoint(canvasWidth - pos_y, pos_x, pointPaint);
                        }
                    }
                } else {
                    // ask the peak data source for the peaks in this range
                    final short[] data = ((PeakDataSource) dataSource).getPeaks(s_index, lastIndex, paperWidth);
                    // getPeaks may return null, in which case no peaks are drawn.
                    if (data != null) {
                        int dataLength = data.length;
                        float divisor = paperWidth / (float) dataLength;
                        int[] leftSide = new int[dataLength];
                        int[] rightSide = new int[dataLength];

                        // collect the maximum and minimum peak value per position

                        float columnPos = 0f;
                        int out = 0;
                        // prepare and initialize leftSide and rightSide data
                        for (int i = 0, n = dataLength; i < n && out == 0; i++) {
                            // Each sample goes to column round(i * divisor). Both extremes start
                            // at 0 per column, so each column's line always includes the baseline.
                            // The loop ends at the first column past the arrays.
                            final int value = data[i];
                            int px = Math.round(columnPos);
                            out = px >= dataLength ? 1 : 0;
                            if (out == 0) {
                                leftSide[px] = Math.max(leftSide[px], value);
                                rightSide[px] = Math.min(rightSide[px], value);
                            }
                            columnPos += divisor;
                        }
                        float tempLineHeight = vp_halfPaperHeight / valueScale;

                        // draw result as line graph
                        for (int i = 0; i < dataLength; i++) {
                            // The line runs from the column's minimum to its maximum.
                            float y1 = vp_halfPaperHeight - leftSide[i] * tempLineHeight;
                            float y2 = vp_halfPaperHeight - rightSide[i] * tempLineHeight;
                            if (horizontal)
                                canvas.drawLine(i, y2, i, y1, peakPaint);
                            else
                                canvas.drawLine(canvasWidth - y2, i, canvasWidth - y1, i, peakPaint);
                        }
                    }
                }
            }

            if (dataSource.hasGrid()) {
                // Ticks are 5 dp long and labels sit 8 dp from the axis. Adding half the text size
                // roughly centres the baseline on the tick.
                float tickLength = 5 * displayMetrics.density;
                float offset = 8 * displayMetrics.density;
                float halfTextSize = textSize / 2;
                for (int i = 0, n = gridLabels.size(); i < n; i++) {
                    float d = ((Float) gridPositions.get(i)).floatValue();
                    if (horizontal) {
                        canvas.drawLine(0, d, 0 + tickLength, d, linePaint);
                        canvas.drawText((String) gridLabels.get(i), 0 + offset, d + halfTextSize, textPaint);
                    } else {
                        canvas.drawLine(canvasWidth - d, 0, canvasWidth - d, 0 + tickLength, linePaint);
                        canvas.drawText((String) gridLabels.get(i), canvasWidth - d, 0 + offset * 2F, textPaint);
                    }
                }
            }

            // horizontal time axis
            if (dataSource.hasAxisLine()) {
                // This uses the same step rule as computeGridLines, applied to visibleRange. With
                // visibleRange 22500: o = 4, f = 2, d = 5 * 1000 = 5000.
                int r = visibleRange;
                int o = (int) Math.round(Math.log10(r));
                final int f = r / powerOfTen(o);
                final int[] values = { 1, 2, 5, 5, 1, 1, 2, 2, 2, 2 };
                final int d = values[f] * powerOfTen(f <= 3 ? o - 1 : o);
                // For non-negative times, integer division rounds rangeStart down to a multiple of
                // d, so ticks fall on round values. With rangeStart 12300 and d 5000, the first
                // tick is at 10000, left of the visible edge.
                long tickTime = rangeStart / d * d;

                float baseY = vp_halfPaperHeight;
                if (dataSource.isMirrored())
                    baseY *= 2;
                // Labels are divided by 1000. Steps of 1000 or more use the integer format ("5",
                // "10"), smaller steps use one decimal ("0.5"). Ticks run up to rangeStart +
                // visibleRange.
                for (NumberFormat df = d >= 1000 ? integerFormat : decimalFormat; tickTime < r + rangeStart; tickTime += d) {
                    float tickPos = (tickTime - rangeStart) * vp_widthPerOffset;
                    String label = df.format(tickTime / 1000f);
                    if (horizontal) {
                        canvas.drawLine(tickPos, baseY - 5F, tickPos, baseY + 5F, linePaint);
                        canvas.drawText(label, tickPos, baseY - textSize, centerTextPaint);
                    } else {
                        canvas.drawLine(canvasWidth - baseY - 5F, tickPos, canvasWidth - baseY + 5F, tickPos, linePaint);
                        float offsetTextLength = centerTextPaint.measureText(label);
                        canvas.drawText(label, canvasWidth - baseY - offsetTextLength / 2F - 10F, tickPos + textSize / 2.5F,
                                centerTextPaint);
                    }
                }
            }
            // lockCanvas can return null. The frame is then skipped, while the bitmap keeps its
            // content.
            Canvas screenCanvas = surfaceHolder.lockCanvas();
            if (screenCanvas != null) {
                screenCanvas.drawBitmap(bitmap, 0, 0, null);
                surfaceHolder.unlockCanvasAndPost(screenCanvas);
            }
        }
    };

    /** Message code for redrawing in the renderer and for scrolling back to the end in the view. */
    private static final int MESSAGE_REFRESH = 1;

    /** Time of the last scroll listener notification. */
    private long lastScrollTime;
    /** Listener object to be notified on a new scroll position. */
    private ScrollListener scrollListener;
    /** Listener object to be notified on a new scale position. */
    private ScaleListener scaleListener;
    /** Position of the last touch movement. */
    private float touchPosition;
    /** Renderer of the chart. */
    private final Renderer renderer = new Renderer();
    /** Handler scrolling the chart back to the end after a delay. */
    private final Handler handler;
    private long lastRedrawTime;

    /** Tells whether scaling (resizing) is enabled. */
    private boolean scalingEnabled = false;
    /** Touch detector based on onTouchEvent() to detect squeezing movements and pinch-to-zoom actions. */
    private GestureTracker gestureTracker;

    /**
     * The renderer is a field initializer, so it exists before this body runs. noWatchMessage is
     * static, so the most recently constructed view's context supplies it.
     */
    public ScrollingPaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(renderer);
        setDataSource(emptyDataSource);
        noWatchMessage = context.getString(R.string.no_watch_selected);
        // Code 1 (MESSAGE_REFRESH) posts a task that moves the viewport back to the newest data.
        // Other codes are not handled here.
        handler = new Handler(new Handler.Callback() {

            final Runnable redrawTask = new Runnable() {
                public void run() {
                    renderer.resetViewport();
                    renderer.clampViewport();
                    renderer.recomputeRange();
                }
            };

            public boolean handleMessage(Message message) {
                if (message.what == MESSAGE_REFRESH) {
                    post(redrawTask);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onVerticalScale(GestureTracker detector, float centerX, float centerY) {
        if (renderer != null) {
            float touchScaleFactor = detector.getScaleFactor();
            // The reported scale uses the same clamp on the current scale, before the queued
            // message is handled.
            renderer.sendMessage(Message.obtain(renderer, Renderer.MESSAGE_VALIDATE_CANVAS_SCALE_Y, touchScaleFactor));
            if (scaleListener != null) {
                float newScale = renderer.clampYScale(touchScaleFactor);
                scaleListener.onYScaleChanged(newScale);
            }
        }
    }

    @Override
    public void onHorizontalScale(GestureTracker detector, float focusX, float focusY) {
        if (renderer != null) {
            float touchScaleFactor = detector.getScaleFactor();
            // Left and right go as arg1 and arg2, and the factor and focus x in a float[].
            renderer.sendMessage(Message.obtain(renderer, Renderer.MESSAGE_VALIDATE_CANVAS_SCALE_X, getLeft(), getRight(), new float[] { touchScaleFactor, focusX }));
            if (scaleListener != null) {
                float newScale = renderer.clampXScale(touchScaleFactor);
                scaleListener.onXScaleChanged(newScale);
            }
        }
    }

    /** Requests a recomputation and redraw of the current view.  */
    public void requestRedraw() {
        if (renderer != null) {
            long currentTime = SystemClock.uptimeMillis();
            // limit redraw interval to 50ms
            if (currentTime - lastRedrawTime > 50) {
                // Requests within 50 ms of the last accepted one are dropped, not deferred.
                renderer.sendEmptyMessage(Renderer.MESSAGE_REQUEST_REDRAW);
                lastRedrawTime = currentTime;
            }
        }
    }

    /**
     * Sets the data source and the color source to be shown, and removes the scroll listener.
     */
    public void setDataWithColors(DataSource dataSource, ColorIndexSource colorIndexSource) {
        // The scroll listener is cleared, so setXScrollListener must be called again after each
        // data change.
        scrollListener = null;
        if (renderer != null)
            renderer.setData(dataSource, colorIndexSource);
    }

    /**
     * Internal callback triggered on scrolling movements.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (renderer != null) {
            // l - oldl is the pixel delta produced by scrollBy.
            renderer.sendMessage(Message.obtain(renderer, Renderer.MESSAGE_VALIDATE_CANVAS_SCROLLX, l - oldl, 0));
            if (scrollListener != null) {
                long currentTime = SystemClock.uptimeMillis();
                // limit notification interval to 50ms
                if (currentTime - lastScrollTime > Renderer.SCROLL_REFRESH_DELAY) {
                    lastScrollTime = currentTime;
                    long startTime = renderer.getViewStart();
                    long endTime = renderer.getViewEnd();
                    scrollListener.onViewportChanged(startTime, endTime);
                    if (renderer.awayFromEnd) {
                        if (scrollListener.isAutoScrollEnabled()) {
                            // Each scroll away from the end restarts a 5 s timer. Removing first
                            // keeps only the latest pending return.
                            handler.removeMessages(MESSAGE_REFRESH);
                            handler.sendEmptyMessageDelayed(MESSAGE_REFRESH, 5000);
                        }
                    }
                }
            }
        }
    }

    /**
     * Touch event handler. Passes events to the gesture tracker if scaling is enabled
     * and scrolls the chart on touch movements.
     *
     * @param event touch event listed in {@link MotionEvent}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture tracker is created on the first touch after scaling is enabled. Touches
        // still scroll as well.
        if (scalingEnabled) {
            if (gestureTracker == null) {
                gestureTracker = GestureTracker.create(this);
            }
            gestureTracker.handleTouch(event);
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchPosition = renderer.isHorizontal() ? event.getX() : event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            float touchAmount;
            if (renderer.isHorizontal()) {
                float x = event.getX();
                touchAmount = x - touchPosition;
                touchPosition = x;
            } else {
                float y = event.getY();
                touchAmount = y - touchPosition;
                touchPosition = y;
            }
            // Both orientations scroll along x. View.scrollBy calls onScrollChanged with the
            // delta, which the renderer converts to time.
            scrollBy(Math.round(touchAmount), 0);
            break;
        }
        return true;
    }

    /**
     * Sets the data source to be shown in the chart.
     */
    public void setDataSource(DataSource dataSource) {
        setDataWithColors(dataSource, null);
    }

    /** Sets the current orientation of the chart. */
    public void setHorizontal(boolean isHorizontal) {
        // arg1 is 1 for horizontal.
        if (renderer != null)
            renderer.sendMessage(Message.obtain(renderer, Renderer.MESSAGE_UPDATE_ORIENTATION, isHorizontal ? 1 : 0, 0));
    }

    /**
     * Sets a listener that will be notified when a user performed a scale action.
     */
    public void setOnScaleListener(ScaleListener listener) {
        scaleListener = listener;
    }

    /** Sets if the scaling feature is enabled. */
    public void setScalingEnabled(boolean enabled) {
        scalingEnabled = enabled;
    }

    /**
     * Sets the watch info shown in the chart.
     */
    public void setWatchData(ContentValues values) {
        // Null values show noWatchMessage.
        if (renderer != null)
            renderer.sendMessage(Message.obtain(renderer, Renderer.MESSAGE_WATCH_INFO, values));
    }

    /**
     * Method to set the X Scale (Zoom).
     */
    public void setXScale(float scale) {
        // The renderer clamps the value to 0.1..10.
        if (renderer != null)
            renderer.sendMessage(Message.obtain(renderer, Renderer.MESSAGE_VALIDATE_CANVAS_X, Float.valueOf(scale)));
    }

    public void setXScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Method to set the Y Scale (Zoom).
     */
    public void setYScale(float scale) {
        // This value is applied unclamped.
        if (renderer != null)
            renderer.sendMessage(Message.obtain(renderer, Renderer.MESSAGE_VALIDATE_CANVAS_Y, Float.valueOf(scale)));
    }
}
