package audio;

/** Message in a QueuedProcess queue: a frame of samples or the stop marker. */
public interface ProcessMessage
{
}
