package app.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Responsible for loading and caching scaled bitmaps.
 */
public final class ImageCache
{
	// target dimensions for each size index of the bitmaps loaded in to the cache
	private static final int SIZES[] = new int[]{256, 512, 2048};

	/**
	 * Both collections hold the same keys. recentKeys is ordered most recently used first, so
	 * every removal must drop the key from both.
	 */
	private final HashMap bitmaps = new HashMap();
	private final ArrayList recentKeys = new ArrayList();

	/**
	 * Drops every cached size of the given file, for example before the file is deleted.
	 */
	void removeFile(File file)
	{
		Iterator it = recentKeys.iterator();
		while (it.hasNext())
		{
			CacheKey key = (CacheKey) it.next();
			if (CacheKey.getFile(key).equals(file))
			{
				bitmaps.remove(key);
				it.remove();
			}
		}
	}

	/**
	 * Reads only the header bounds, so no pixel memory is allocated. A file that cannot be opened
	 * counts as not an image.
	 */
	public boolean isValidImage(File file)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		FileInputStream fis;
		try
		{
			fis = new FileInputStream(file);
			BitmapFactory.decodeStream(fis, null, opts);
			int width = opts.outWidth;
			int height = opts.outHeight;
			fis.close();
			return (width > 0 && height > 0);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Load image from cache. If the image is not cached, then the scaled down
	 * version is loaded and put to the cache.
	 * 
	 * @param file
	 *            the image file.
	 * @param sizeIndex
	 *            an index to the SIZES array to specify the image size.
	 * @return A bitmap object, or null if it cannot be loaded
	 */
	public Bitmap loadBitmap(File file, int sizeIndex)
	{
		// Only size indexes 0 to 2 are accepted, one per SIZES entry. A missing or unreadable file
		// yields null without touching the cache.
		if (file == null || !file.isFile() || !file.canRead() || sizeIndex != 0 && sizeIndex != 1 && sizeIndex != 2)
			return null;
		CacheKey key = new CacheKey(file, sizeIndex);
		Bitmap bm = (Bitmap) bitmaps.get(key);
		if (bm == null)
		{
			FileInputStream fis = null;
			try
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				fis = new FileInputStream(file);

				BitmapFactory.decodeStream(fis, null, opts);
				int width = opts.outWidth;
				int height = opts.outHeight;
				fis.close();

				// loads image with the specified size.
				opts.inJustDecodeBounds = false;
				// Example: a 4000x3000 image at index 0 gives 4000/256 = 15, and the decoder
				// rounds that down to a power of two. An image smaller than the target gives 0,
				// which decodes at full size.
				opts.inSampleSize = Math.max(width, height) / SIZES[sizeIndex];
				fis = new FileInputStream(file);
				bm = BitmapFactory.decodeStream(fis, null, opts); // may cause OutOfMemoryError

				// Reached only when decoding did not throw; a file the decoder cannot read gives
				// null. Then, and on OutOfMemoryError or IOException, nothing is cached and null is
				// returned.
				if (bm != null)
				{
					bitmaps.put(key, bm);
					recentKeys.add(0, key);
				}
			}
			catch (OutOfMemoryError e)
			{
			}
			catch (IOException e)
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
		else
		{
			// move this key to the top of the list.
			recentKeys.remove(key);
			recentKeys.add(0, key);
		}
		return bm;
	}

	/**
	 * Remove the largest images from memory.
	 */
	public void removeLargeEntries()
	{
		Iterator it = recentKeys.iterator();
		while (it.hasNext())
		{
			CacheKey key = (CacheKey) it.next();
			// Index 2 holds the 2048-pixel images, the biggest entries.
			if (CacheKey.getSizeIndex(key) == 2)
			{
				bitmaps.remove(key);
				it.remove();
			}
		}
	}

	/**
	 * Remove all images except the 24 most recently used ones from memory.
	 */
	public void trimToSize()
	{
		// Repeatedly removing index 24 drops keys from the least recent end. Example: 30 keys take
		// 6 removals.
		while (recentKeys.size() > 24)
		{
			CacheKey key = (CacheKey) recentKeys.remove(24);
			bitmaps.remove(key);
		}
	}

	/**
	 * Remove the thumbnail and largest images from memory.
	 */
	public void removeAllButSmallest()
	{
		Iterator it = recentKeys.iterator();
		while (it.hasNext())
		{
			final CacheKey key = (CacheKey) it.next();
			// Keeps only size-index 0 entries, which PhotoFolder requests through getPreview.
			if (CacheKey.getSizeIndex(key) == 2 || CacheKey.getSizeIndex(key) == 1)
			{
				bitmaps.remove(key);
				it.remove();
			}
		}
	}

	/**
	 * Identifies one file at one size index, so a file can have up to three entries.
	 */
	private final static class CacheKey
	{
		private final File file;

		private final int sizeIndex;

		CacheKey(File file, int sizeIndex)
		{
			this.file = file;
			this.sizeIndex = sizeIndex;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			// Exact class comparison, so subclasses never compare equal.
			if (o == null || CacheKey.class != o.getClass())
				return false;

			CacheKey key = (CacheKey) o;
			return sizeIndex == key.sizeIndex && file.equals(key.file);

		}

		static File getFile(CacheKey key)
		{
			return key.file;
		}

		static int getSizeIndex(CacheKey key)
		{
			return key.sizeIndex;
		}

		@Override
		public int hashCode()
		{
			// Uses the same fields as equals, so equal keys always hash alike.
			return file.hashCode() * 31 + sizeIndex;
		}
	}
}
