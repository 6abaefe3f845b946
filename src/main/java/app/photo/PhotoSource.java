package app.photo;

import android.graphics.Bitmap;

/**
 * 
 * Bitmap source
 */
public interface PhotoSource
{
	/**
	 * PhotoFolder returns null for a position outside 0..size()-1 or an undecodable image.
	 */
	Bitmap getThumbnail(int pos);
	Bitmap getPreview(int pos);
	
	/**
	 * 
	 * @return number of items in the source.
	 */
	int size();
}
