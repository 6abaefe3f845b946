/*
 * Holds the image state of the watch being edited as LiveData for the UI: thumbnails, whether
 * images can be managed, import success and errors. Loading and importing run one at a time on a
 * single-thread executor and report through postValue, so observers receive the results on the
 * main thread. loadImages replaces the cached PhotoFolder and clearImages drops it; getPhotoFolder
 * rebuilds it on demand for the current watchId. onCleared shuts the executor down.
 */
package com.brinolio;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.photo.PhotoFolder;

/**
 * The images of the watch open in the editor: thumbnails loaded and images imported off the UI
 * thread.
 */
public final class WatchViewModel extends AndroidViewModel
{
    /**
     * One thread runs loads and imports one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final MutableLiveData<Boolean> saveSucceeded = new MutableLiveData<>();
    private final MutableLiveData<Exception> error = new MutableLiveData<>();
    private final MutableLiveData<Boolean> manageImagesEnabled = new MutableLiveData<>(false);
    private final MutableLiveData<ArrayList<Bitmap>> images = new MutableLiveData<>(new ArrayList<>());
    /**
     * -1 until a watch is set; volatile because it is written and read on different threads.
     */
    private volatile long watchId = -1;
    private volatile PhotoFolder photoFolder;

    public WatchViewModel(Application application)
    {
        super(application);
    }

    public void setWatchId(long watchId)
    {
        this.watchId = watchId;
    }

    public LiveData<Boolean> getSaveSucceeded()
    {
        return saveSucceeded;
    }

    public LiveData<Exception> getError()
    {
        return error;
    }

    public LiveData<Boolean> getManageImagesEnabled()
    {
        return manageImagesEnabled;
    }

    public LiveData<ArrayList<Bitmap>> getImages()
    {
        return images;
    }

    /** The image folder of the current watch. */
    public PhotoFolder getPhotoFolder()
    {
        PhotoFolder folder = photoFolder;
        // Built on first use for the current watchId; after clearImages sets it to null, the next
        // call builds it again.
        if (folder == null)
        {
            folder = new PhotoFolder(TPApp.getInstance().getPictureFile(watchId), watchId);
            photoFolder = folder;
        }
        return folder;
    }

    /** Rescans the watch's folder and posts its thumbnails. */
    public void loadImages(long watchId)
    {
        this.watchId = watchId;
        executor.execute(() ->
        {
            // Uses the method's watchId argument, not the field, so a later setWatchId does not
            // change which folder this task scans.
            PhotoFolder folder = new PhotoFolder(TPApp.getInstance().getPictureFile(watchId), watchId);
            photoFolder = folder;
            ArrayList<Bitmap> thumbnails = new ArrayList<>();
            for (int i = 0; i < folder.size(); i++)
            {
                Bitmap b = folder.getThumbnail(i);
                // Images without a thumbnail are left out, so list positions can differ from
                // folder indexes.
                if (b != null)
                {
                    thumbnails.add(b);
                }
            }
            images.postValue(thumbnails);
            // Enabled when the folder holds any image, even if none of their thumbnails loaded.
            manageImagesEnabled.postValue(folder.size() > 0);
        });
    }

    public void clearImages()
    {
        photoFolder = null;
        images.postValue(new ArrayList<>());
        manageImagesEnabled.postValue(false);
    }

    /** Copies the image at src to dest; a watch without a list image gets this one. */
    public void importImage(Uri src, File dest)
    {
        // The id is captured at call time, so the database entry goes to that watch even if
        // watchId changes before the task runs.
        final long id = watchId;
        executor.execute(() ->
        {
            try (InputStream in = getApplication().getContentResolver().openInputStream(src);
                 OutputStream out = new FileOutputStream(dest))
            {
                if (in == null)
                {
                    throw new IOException("Cannot read " + src);
                }
                byte[] buffer = new byte[8192];
                int n;
                // Copies in chunks of up to 8192 bytes until read returns no more data.
                while ((n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                }
            }
            catch (IOException e)
            {
                // The partial file is deleted and the error posted; the database is left unchanged
                // and no success is posted.
                dest.delete();
                error.postValue(e);
                return;
            }
            ClockDatabase db = ClockDatabase.getInstance();
            // Only a watch without a list image gets this one; later imports keep the existing
            // image.
            if (db.getWatchImage(id) == null)
            {
                db.saveWatchImage(id, dest);
            }
            saveSucceeded.postValue(true);
        });
    }

    @Override
    protected void onCleared()
    {
        // Tasks already queued still run, but the executor accepts no new work.
        executor.shutdown();
    }
}
