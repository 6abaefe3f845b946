/*
 * Supplies ViewPager pages as ImageViews, one for each position of a PhotoSource. Each page shows
 * the preview bitmap at once, then an AsyncTask loads the thumbnail off the UI thread and swaps it
 * in when done. viewsByPosition maps live positions to views so the task can find its target.
 * destroyItem drops that mapping and pushes the view onto recycledViews, and later instantiateItem
 * calls reuse it.
 */
package app.photo;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.Stack;

public final class PhotoPagerAdapter extends PagerAdapter
{
	private final Stack recycledViews = new Stack();
	private final SparseArray viewsByPosition = new SparseArray(4);
	private final PhotoSource source;

	public PhotoPagerAdapter(PhotoSource source)
	{
		this.source = source;
	}

	@Override public void destroyItem(ViewGroup container, int pos, Object view)
	{
		// With the mapping gone, a pending task for this position finds no view and drops its
		// result.
		viewsByPosition.remove(pos);
		ImageView v = (ImageView) view;
		// Clears the bitmap so a recycled view does not hold the old image.
		v.setImageBitmap(null);
		recycledViews.push(v);
		container.removeView((View) view);
	}

	@Override public int getCount()
	{
		return source.size();
	}

	@Override public Object instantiateItem(ViewGroup container, int pos)
	{
		// preview image may be null.
		final Bitmap previewBitmap = source.getPreview(pos);
		ImageView imageView = recycledViews.isEmpty() ? new ImageView(container.getContext()) : (ImageView) recycledViews.pop();
		viewsByPosition.put(pos, imageView);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setTag(pos);
		imageView.setImageBitmap(previewBitmap);
		container.addView(imageView);
		new LoadImageTask().execute(new Integer[]{pos});
		return imageView;
	}
	
	private final class LoadImageTask extends AsyncTask
	{
		private int pos;
		
		protected Bitmap loadBitmap(Integer... params)
		{
			pos = params[0];
			// Runs on a background thread, so the source must accept calls off the UI thread.
			final Bitmap bm = getSource(PhotoPagerAdapter.this).getThumbnail(pos);
			return bm;
		}
		
		protected void showBitmap(Bitmap thumbBitmap)
		{
			// Looked up at completion, so the result goes to whichever view holds this position
			// now, or nowhere if the page was destroyed.
			ImageView v = (ImageView) getViews(PhotoPagerAdapter.this).get(pos);
			if (v != null)
			{
				v.setImageBitmap(thumbBitmap);
			}
		}
		
		@Override protected Object doInBackground(Object[] params)
		{
			return loadBitmap((Integer[]) params);
		}
		
		@Override protected void onPostExecute(Object result)
		{
			showBitmap((Bitmap) result);
		}
	}

	static SparseArray getViews(PhotoPagerAdapter myAdapter)
	{
		return myAdapter.viewsByPosition;
	}
	
	static PhotoSource getSource(PhotoPagerAdapter myAdapter)
	{
		return myAdapter.source;
	}

	@Override public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
}
