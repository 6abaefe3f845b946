package audio;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;

import com.brinolio.process.AudioRecordProcess;

/** Input device checks for the microphone source. */
public final class ProcessHelper
{
    private ProcessHelper()
    {
    }

    /**
     * Type of the device the recorder is routed to, known only once it reads; 0 when there is none.
     */
    public static int computeStartValue(AudioRecord recorder)
    {
        AudioDeviceInfo device = recorder.getRoutedDevice();
        return device == null ? 0 : device.getType();
    }

    /** True when the process records from the phone's own microphone. */
    public static boolean usesInternalMicrophone(AudioRecordProcess process)
    {
        return process.getStartValue() == AudioDeviceInfo.TYPE_BUILTIN_MIC;
    }
}
