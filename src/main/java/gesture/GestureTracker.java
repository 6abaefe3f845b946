package gesture;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Pinch detector that tells apart a mostly vertical pinch (reported by onVerticalScale) from a
 * mostly horizontal one (reported by onHorizontalScale). getScaleFactor is the span ratio of the
 * last step along that axis, above 1 when the fingers spread.
 */
public final class GestureTracker extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
    /** Receives each step of a pinch. */
    public interface GestureListener
    {
        /** A vertical pinch step around centerX, centerY (view coordinates). */
        void onVerticalScale(GestureTracker detector, float centerX, float centerY);

        /** A horizontal pinch step around focusX, focusY (view coordinates). */
        void onHorizontalScale(GestureTracker detector, float focusX, float focusY);
    }

    private final GestureListener listener;
    private final ScaleGestureDetector detector;
    private float scaleFactor = 1;

    private GestureTracker(View view)
    {
        listener = (GestureListener) view;
        detector = new ScaleGestureDetector(view.getContext(), this);
    }

    /** Tracker for a view that is its own GestureListener. */
    public static GestureTracker create(View view)
    {
        return new GestureTracker(view);
    }

    public boolean handleTouch(MotionEvent event)
    {
        return detector.onTouchEvent(event);
    }

    public float getScaleFactor()
    {
        return scaleFactor;
    }

    @Override
    public boolean onScale(ScaleGestureDetector d)
    {
        float spanX = d.getCurrentSpanX();
        float spanY = d.getCurrentSpanY();
        if (spanY > spanX)
        {
            if (d.getPreviousSpanY() <= 0)
            {
                return false;
            }
            scaleFactor = spanY / d.getPreviousSpanY();
            listener.onVerticalScale(this, d.getFocusX(), d.getFocusY());
        }
        else
        {
            if (d.getPreviousSpanX() <= 0)
            {
                return false;
            }
            scaleFactor = spanX / d.getPreviousSpanX();
            listener.onHorizontalScale(this, d.getFocusX(), d.getFocusY());
        }
        return true;
    }
}
