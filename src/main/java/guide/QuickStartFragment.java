/*
 * Shows the steps of one topic one at a time in an inflated panel. The topic and step come from
 * the newInstance arguments, or from saved state after recreation. onCreate finds the topic's
 * string array through the resource ids listed in R.array.quick_start_topic_steps. Whenever the
 * view exists, showStep clamps the step into range and writes the "n/total" text and the label of
 * the Next button. Next moves on through refresh until the last step, where the same button reads
 * Close and removes the fragment.
 */
package guide;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brinolio.R;

/**
 * Quick-start guide over the bottom of the screen (R.id.quick_start_frame): shows the steps of one
 * topic of R.array.quick_start_topics_description one at a time. Next and refresh() go to the
 * following step; Close and close() end the guide.
 */
public final class QuickStartFragment extends Fragment implements View.OnClickListener
{
    private static final String TOPIC = "topic";
    private static final String STEP = "step";
    private int topic;
    private int step;
    private String[] steps = new String[0];

    public static QuickStartFragment newInstance(int topic)
    {
        return newInstance(topic, 0);
    }

    public static QuickStartFragment newInstance(int topic, int step)
    {
        QuickStartFragment f = new QuickStartFragment();
        Bundle args = new Bundle(2);
        args.putInt(TOPIC, topic);
        args.putInt(STEP, step);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated fragment resumes at the step it had
        // reached rather than the one it was opened with; with neither bundle, topic and step stay
        // 0.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null)
        {
            topic = state.getInt(TOPIC);
            step = state.getInt(STEP);
        }
        TypedArray topics = getResources().obtainTypedArray(R.array.quick_start_topic_steps);
        try
        {
            // An out-of-range topic leaves steps empty, and showStep then writes nothing.
            if (topic >= 0 && topic < topics.length())
            {
                // Each entry of the typed array holds the id of a string array with one topic's
                // steps.
                steps = getResources().getStringArray(topics.getResourceId(topic, 0));
            }
        }
        finally
        {
            // The finally makes recycle run even if a lookup throws.
            topics.recycle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.quick_start, container, false);
        view.findViewById(R.id.quick_start_next).setOnClickListener(this);
        view.findViewById(R.id.quick_start_close).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        showStep();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(TOPIC, topic);
        outState.putInt(STEP, step);
    }

    @Override
    public void onClick(View v)
    {
        // On the last step the Next button reads Close, so a click on it there, like any click on
        // the close button, ends the guide.
        if (v.getId() == R.id.quick_start_next && step < steps.length - 1)
        {
            refresh();
        }
        else
        {
            close();
        }
    }

    /** The step shown is done: go to the next one. */
    public void refresh()
    {
        if (step < steps.length - 1)
        {
            step++;
        }
        showStep();
    }

    /** Ends the guide. */
    public void close()
    {
        // getParentFragmentManager needs the fragment to be added; commitAllowingStateLoss lets
        // close run even after the host has saved its state.
        if (isAdded())
        {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public int getTopic()
    {
        return topic;
    }

    public int getStep()
    {
        return step;
    }

    private void showStep()
    {
        View view = getView();
        if (view != null && steps.length > 0)
        {
            // Clamps a restored or passed-in step into range: with 5 steps, step 7 becomes 4 and
            // shows "5/5", and -2 becomes 0.
            step = Math.min(Math.max(step, 0), steps.length - 1);
            ((TextView) view.findViewById(R.id.quick_start_step)).setText(
                    (step + 1) + "/" + steps.length + "  " + steps[step]);
            ((TextView) view.findViewById(R.id.quick_start_next)).setText(
                    step < steps.length - 1 ? R.string.quick_start_next : R.string.quick_start_close);
        }
    }
}
