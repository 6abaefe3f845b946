package measure;

import audio.ProcessMessage;

/** A queued message that carries sample data. */
public interface DataBlock extends ProcessMessage
{
}
