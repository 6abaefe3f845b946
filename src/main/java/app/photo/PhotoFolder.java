/*
 * Holds up to MAX_FILES image files from one directory, with each file's orientation, and serves
 * bitmaps of three sizes through the app's shared ImageCache. scanFiles, run from the constructor
 * and again after a deletion, rebuilds the files and portrait lists together, so one position
 * indexes both. Thumbnail and preview requests look in a per-position map before going to the
 * cache; full images always go to the cache. deletePhoto removes only the file, so callers must
 * rescan before positions match the directory again.
 */
package app.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.brinolio.ClockDatabase;
import com.brinolio.TPApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Image files of a folder, at most MAX_FILES of them.
 */
public final class PhotoFolder implements Serializable, PhotoSource
{
	/**
	 * Maximum number of image files.
	 */
	static final int MAX_FILES = 12;
	
	/**
	 * Files whose header decoded to a positive width and height, in listFiles order; parallel to
	 * portrait.
	 */
	private final ArrayList files = new ArrayList();
	/**
	 * One Boolean per file, true when width < height: 1080x1920 gives true, while a square image
	 * gives false.
	 */
	private final ArrayList portrait = new ArrayList();
	// maps index to a thumbnail bitmap.
	private final SparseArray thumbnails = new SparseArray(MAX_FILES);
	// maps index to a preview bitmap.
	private final SparseArray previews = new SparseArray(MAX_FILES);
	private boolean scanned = true;
	private final File directory;
	private final long clockId;

	public PhotoFolder(File directory, long clockId)
	{
		this.directory = directory;
		this.clockId = clockId;
		scanFiles();		
	}

	/**
	 * Returns null for an out-of-range position or when the cache cannot load the file; a null map
	 * skips the per-position lookup.
	 */
	private Bitmap loadBitmap(int pos, int sizeIndex, SparseArray map)
	{
		Bitmap bitmap=null;
		if (pos >= 0 && pos < files.size())
		{
			bitmap= map != null ? (Bitmap) map.get(pos) : null;
			if (bitmap == null)
			{
				File f = (File) files.get(pos);
				// The cache decodes with inSampleSize = longest side / target, using targets 256,
				// 512 and 2048 for indexes 0, 1 and 2; a 4000 px image at index 1 gives 4000 / 512
				// = 7.
				bitmap = TPApp.getInstance().getCache().loadBitmap(f, sizeIndex);
			}
		}
		return bitmap;
	}

	@Override public Bitmap getThumbnail(int pos)
	{
		return loadBitmap(pos, 1, thumbnails);
	}

	@Override public Bitmap getPreview(int pos)
	{
		return loadBitmap(pos, 0, previews);
	}

	public void clear()
	{
		scanned = true;
		files.clear();
		portrait.clear();
		thumbnails.clear();
		previews.clear();
	}

	void deletePhoto(int pos)
	{
		if (pos >= 0 && pos < files.size())
		{
			File file = (File) files.get(pos);
			if (file.exists())
			{
				// Cached bitmaps of this file at every size are evicted first, so no bitmap of the
				// deleted file stays in the cache.
				TPApp.getInstance().getCache().removeFile(file);
				ClockDatabase.getInstance().updateWatchImage(clockId, file);
				// The delete result is ignored, and the file stays in the list until scanFiles
				// runs.
				file.delete();
			}
		}
	}

	/**
	 * No range check here, unlike the loading methods: a bad position throws
	 * IndexOutOfBoundsException.
	 */
	public File getFile(int pos)
	{
		return (File) files.get(pos);
	}

	public FileOutputStream openOutputStream(int pos) throws FileNotFoundException
	{
		return new FileOutputStream((File) files.get(pos));
	}

	public FileInputStream openInputStream(int pos) throws FileNotFoundException
	{
		return new FileInputStream((File) files.get(pos));
	}

	public Bitmap getFullImage(int pos)
	{
		return loadBitmap(pos, 2, null);
	}
	
	public int indexOfName(String name)
	{
		for (int i = 0; i < files.size(); i++)
			if (((File) files.get(i)).getName().equals(name))
				return i;
		return -1;
	}

	public String getName(int pos)
	{
		return ((File)files.get(pos)).getName();
	}

	public boolean isPortrait(int pos)
	{
		return pos>=0 && pos<portrait.size() && ((Boolean)portrait.get(pos)).booleanValue();	
	}

	/**
	 * Scan the directory for images.
	 */
	void scanFiles()
	{
		clear();
		scanned = false;
		if (directory.exists() && directory.isDirectory())
		{
			File[] fileArray = directory.listFiles();
			// listFiles returns null on an I/O error, hence the check.
			if (fileArray != null && fileArray.length > 0)
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// inJustDecodeBounds reads only the header dimensions without allocating pixels;
				// the same options object is reused for every file.
				opts.inJustDecodeBounds = true;
				for (File file : fileArray)
				{
					// Stops after 12 accepted images; files that fail to decode do not count
					// towards the limit.
					if (files.size() >= MAX_FILES)
						break;
					// only files that decode to a valid size are kept
					if (file.isFile())
					{
						FileInputStream fis = null;
						try
						{
							fis = new FileInputStream(file);
							BitmapFactory.decodeStream(fis, null, opts);
							int width = opts.outWidth;
							int height = opts.outHeight;
							if (width > 0 && height > 0)
							{
								files.add(file);
								portrait.add(width < height);
							}
						}
						catch (OutOfMemoryError oom)
						{
						}
						catch (FileNotFoundException e)
						{
						}
						finally
						{
							if (fis != null)
								try
								{
									fis.close();
								}
								catch (IOException e)
								{
								}
						}
					}
				}
			}
		}
	}
	
	@Override public int size()
	{
		return files.size();
	}
}
