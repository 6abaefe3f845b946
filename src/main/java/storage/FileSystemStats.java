package storage;

import java.io.File;

/** Space figures of the file system that holds a path. */
public final class FileSystemStats
{
    private final File path;

    private FileSystemStats(File path)
    {
        this.path = path;
    }

    public static FileSystemStats forPath(String path)
    {
        return new FileSystemStats(new File(path));
    }

    /** Bytes this app may still write there. */
    public long getAvailableBytes()
    {
        return path.getUsableSpace();
    }
}
