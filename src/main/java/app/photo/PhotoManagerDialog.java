/*
 * Lets the user page through the parent fragment's photo folder and delete the shown photo. The
 * delete button opens a child DeleteConfirmDialog that carries the current pager position under
 * "current_item"; its OK reaches back through getParentFragment to deleteAt, which deletes the
 * file, rescans the folder and installs a fresh pager adapter. This dialog's OK calls the parent's
 * onSaved. onCreateDialog casts its parent without a check, so the dialog must be shown from a
 * WatchEditActivityFragment.
 */
package app.photo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brinolio.R;
import com.brinolio.WatchEditActivityFragment;

public final class PhotoManagerDialog extends DialogFragment implements View.OnClickListener
{
	/**
	 * Set in onCreateDialog from the parent fragment; null before that, which the delete and
	 * refresh paths check.
	 */
	private PhotoFolder photoFolder;
	private ViewPager photoPager;
	
	public static final class DeleteConfirmDialog extends DialogFragment
	{
		/**
		 * The position comes from the arguments, not the live pager, so it is the page shown when
		 * delete was tapped.
		 */
		private void confirmDelete(DialogInterface dialog, int btn)
		{
			final PhotoManagerDialog parentDialog = (PhotoManagerDialog) getParentFragment();
			PhotoManagerDialog.deleteAt(parentDialog, getArguments().getInt("current_item"));
		}
		
		@Override public Dialog onCreateDialog(Bundle state)
		{
			final FragmentActivity context = getActivity();
			final DeleteConfirmDialog dialog = this;
			return new AlertDialog.Builder(context).setTitle(R.string.delete_image).setMessage(R.string.delete_image_msg).
					setNegativeButton(android.R.string.cancel, null).
					setPositiveButton(android.R.string.ok, (DialogInterface d, int r) -> dialog.confirmDelete(d, r)).create();
		}
	}

	static void deleteAt(PhotoManagerDialog dialog, int pos)
	{
		dialog.deletePhoto(pos);
	}
	
	private void deletePhoto(int pos)
	{
		if (photoFolder != null)
		{
			photoFolder.deletePhoto(pos);
			// The rescan shifts later positions down: deleting position 2 of 5 leaves 4 photos,
			// and the old position 3 becomes 2.
			photoFolder.scanFiles();
			refreshPager();
		}
	}
	
	private void refreshPager()
	{
		if (photoFolder != null)
		{
			// A new adapter, rather than a change notification, makes the pager rebuild every page
			// from the rescanned list.
			final PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter(photoFolder);
			photoPager.setAdapter(pagerAdapter);
		}
	}
	
	private void onManagerOk(DialogInterface dialog, int btn)
	{
		final WatchEditActivityFragment parentDialog = (WatchEditActivityFragment) getParentFragment();
		if (parentDialog != null)
			parentDialog.onSaved();
	}
	
	@Override public void onClick(View view)
	{
		final int resId = view.getId();
		if (resId == R.id.delete)
		{
			final PagerAdapter pagerAdapter = photoPager.getAdapter();
			// An empty pager shows no confirmation, since there is no photo to delete.
			if (pagerAdapter != null && pagerAdapter.getCount() > 0)
			{
				final Bundle args = new Bundle(1);
				args.putInt("current_item", photoPager.getCurrentItem());
				DialogFragment dialog = new PhotoManagerDialog.DeleteConfirmDialog();
				dialog.setArguments(args);
				// The child fragment manager makes getParentFragment in the confirmation dialog
				// return this dialog, which confirmDelete depends on.
				dialog.show(getChildFragmentManager(), "delete_image");
			}
		}
	}
	
	@Override public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final FragmentActivity context = getActivity();
		final PhotoManagerDialog dialog = this;
		photoFolder = ((WatchEditActivityFragment) getParentFragment()).getPhotoFolder();
		final View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_photo_manager, null);
		photoPager = contentView.findViewById(R.id.photo_pager);
		refreshPager();
		// The delete button sits inside the inflated content and is handled by onClick, apart from
		// the builder's OK button.
		contentView.findViewById(R.id.delete).setOnClickListener(this);		
		return new AlertDialog.Builder(context).setTitle(R.string.manage_images).setView(contentView).
				setPositiveButton(android.R.string.ok, (DialogInterface d, int r) -> dialog.onManagerOk(d, r)).create();
	}
}
