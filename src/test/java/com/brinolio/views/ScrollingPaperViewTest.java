/*
 * Draws the chart into an off-screen bitmap and inspects the result pixel by pixel. createView
 * lays the view out at 1080 by 600 and gives every surface callback a holder whose canvas paints
 * into screen. The first test counts colours on each side of a boundary, then drives a pinch built
 * with touch and checks the reported scale and the ZoomDisplayView fade. It then drags and checks
 * the viewport passed to the scroll listener. The second test checks that the segment into the
 * final point is drawn.
 */
package com.brinolio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.brinolio.TPApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import chart.ChartDataSeries;
import colors.ColorIndexSource;

import java.time.Duration;

/** The chart: coloured drawing, pinch zoom and the viewport readout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollingPaperViewTest
{
    /**
     * Every canvas the view locks paints into this bitmap, and count reads it back.
     */
    private final Bitmap screen = Bitmap.createBitmap(1080, 600, Bitmap.Config.ARGB_8888);

    private ScrollingPaperView createView()
    {
        ScrollingPaperView view = new ScrollingPaperView(TPApp.getInstance(), null);
        view.layout(0, 0, 1080, 600);
        ShadowSurfaceView.FakeSurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder()
        {
            @Override
            public Canvas lockCanvas()
            {
                return new Canvas(screen);
            }
        };
        // Gives each callback the view has registered the fake holder at full size, so the view
        // draws into screen.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceChanged(surface, 0, 1080, 600);
        }
        return view;
    }

    private static MotionEvent touch(int action, float... xs)
    {
        // Builds one pointer per x, with ids 0 to n-1, all at y 300.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        // Besides the pointers, the event has no meta or button state, precision 1, device 0 and
        // no flags.
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Counts the pixels left and right of x within 40 of colour in each channel. */
    private int[] count(int colour, int x)
    {
        int[] counts = new int[2];
        for (int px = 0; px < screen.getWidth(); px++)
        {
            for (int py = 0; py < screen.getHeight(); py++)
            {
                int p = screen.getPixel(px, py);
                if (Math.abs(Color.red(p) - Color.red(colour)) < 40 && Math.abs(Color.green(p) - Color.green(colour)) < 40
                        && Math.abs(Color.blue(p) - Color.blue(colour)) < 40)
                {
                    // Slot 0 counts pixels left of x and slot 1 counts pixels at or right of x.
                    counts[px < x ? 0 : 1]++;
                }
            }
        }
        return counts;
    }

    @Test
    public void drawsColouredSeriesZoomsByPinchAndReportsTheViewport()
    {
        // 200 points a second apart, value = index % 50; red up to 185 s, then dark green.
        ChartDataSeries series = new ChartDataSeries(false, true, true, true, false);
        ColorIndexSource colours = new ColorIndexSource();
        for (int i = 0; i < 200; i++)
        {
            series.addPoint(i * 1000L, i % 50);
            colours.addEntry(i, i < 185 ? 0 : 4);
        }
        ScrollingPaperView view = createView();
        view.setDataWithColors(series, colours);
        // Runs the drawing posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // At density 1 the 1080 px show 67500 ms, ending at the newest point (x 1080): 184 s is
        // at x 840. Each segment has the colour of its end point.
        int[] red = count(ScrollingPaperView.colorPalette[0], 844);
        // The 4 px on each side of x 840 allow for line width, since the boundary segment ends at
        // point 185 and is green.
        int[] green = count(ScrollingPaperView.colorPalette[4], 836);
        assertTrue(red[0] > 100 && red[1] < 10);
        assertTrue(green[1] > 20 && green[0] < 10);

        final float[] scale = {0};
        view.setOnScaleListener(new ScrollingPaperView.ScaleListener()
        {
            @Override
            public void onYScaleChanged(float s)
            {
            }

            @Override
            public void onXScaleChanged(float s)
            {
                scale[0] = s;
            }
        });
        view.setScalingEnabled(true);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        // The second finger goes down at 500, 200 px from the first.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 500));
        // The first move sets a span of 240. A scale of 0.5 shows the zoom is measured from here
        // and not from the 200 at pointer down.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 540));
        // The fingers spread from 240 to 480 px: twice the zoom, half the time range.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 780));
        assertEquals(0.5f, scale[0], 0.001f);
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 780));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 300));
        shadowOf(Looper.getMainLooper()).idle();

        ZoomDisplayView zoom = new ZoomDisplayView(TPApp.getInstance(), null);
        zoom.setZoomFactor(scale[0]);
        assertEquals("0.5 x", zoom.getText().toString());
        // The readout is fully shown at once, and two seconds of looper time fade it to nothing.
        assertEquals(1, zoom.getAlpha(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, zoom.getAlpha(), 0);

        // Now 33750 ms wide around the same centre, 165250. A drag of 108 px to the right goes
        // back 3375 ms; the listener hears of each drag with the viewport before it.
        final long[] viewport = new long[2];
        view.setXScrollListener(new ScrollingPaperView.ScrollListener()
        {
            @Override
            public void onViewportChanged(long visibleStart, long visibleEnd)
            {
                viewport[0] = visibleStart;
                viewport[1] = visibleEnd;
            }

            @Override
            public boolean isAutoScrollEnabled()
            {
                return false;
            }
        });
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        // Before this drag the viewport is 165250 ± 16875, that is 148375 to 182125. At 31.25 ms
        // per px, 108 px is 3375 ms.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 408));
        assertEquals(148375, viewport[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 409));
        // Only the 108 px drag shows here, since 148375 - 3375 = 145000 and the 1 px move is not
        // yet reported.
        assertEquals(145000, viewport[0]);
        assertEquals(178750, viewport[1]);
        // The readout at the centre, 161875 ms, is the next point's value.
        assertEquals(162 % 50, series.getValue(series.indexAt((viewport[0] + viewport[1]) / 2)), 0);
    }

    @Test
    public void drawsTheSegmentIntoTheLastPoint()
    {
        // Three points 20 s apart, all shown; the segment into the last one is dark green.
        ChartDataSeries series = new ChartDataSeries(false, true, true, true, false);
        ColorIndexSource colours = new ColorIndexSource();
        for (int i = 0; i < 3; i++)
        {
            // The points are at 0, 20 and 40 s, with colours 0, 0 and 4.
            series.addPoint(i * 20000L, i);
            colours.addEntry(i, i < 2 ? 0 : 4);
        }
        createView().setDataWithColors(series, colours);
        shadowOf(Looper.getMainLooper()).idle();
        // With x 0 every pixel lands in slot 1, so this counts all dark green pixels.
        assertTrue(count(ScrollingPaperView.colorPalette[4], 0)[1] > 20);
    }
}
