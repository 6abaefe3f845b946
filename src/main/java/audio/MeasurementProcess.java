package audio;

import com.brinolio.process.QueuedProcess;

/**
 * Source stage of a pipeline: the process that Pipeline.stop ends. A subclass either reads in its
 * own loop until stopRequested is set, or waits in runMessages for the stop marker.
 */
public abstract class MeasurementProcess extends QueuedProcess
{
    public MeasurementProcess()
    {
        super();
    }

    /** Asks the source to stop; the stop marker then reaches every later stage. */
    public void stop()
    {
        requestStop();
    }
}
