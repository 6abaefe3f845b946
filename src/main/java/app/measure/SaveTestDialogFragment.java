/*
 * Shows a dialog for saving a finished test. The user picks a watch from a list that a loader
 * fills and writes a comment. On OK the measurement id, the comment and the chosen watch id go to
 * the parent PerformTestFragment. The chosen watch id is kept across recreation, restored as a
 * checked row after each load, and decides whether OK is enabled. Adding an entry saves default
 * watch values and reloads the list.
 */
package app.measure;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.brinolio.ClockDatabase;
import com.brinolio.PerformTestFragment;
import com.brinolio.R;
import com.brinolio.WatchEditActivityFragment;
import com.brinolio.WatchListAdapter;

public final class SaveTestDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks
{
	private ListView watchList;
	private WatchListAdapter adapter;
	/**
	 * -1 means no watch is chosen, and OK stays disabled until it changes; onSaveInstanceState
	 * keeps the value.
	 */
	private long selectedClockId;
	private AlertDialog dialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final FragmentActivity host = getActivity();
		View dialogLayout = LayoutInflater.from(host).inflate(R.layout.dialog_save_test, new LinearLayout(host), false);
		// With no saved state, the same keys are read from getArguments().
		if (savedInstanceState == null) savedInstanceState = getArguments();
		dialogLayout.findViewById(R.id.add_watch_entry).setOnClickListener(this::onAddWatchEntryClick);
		final long measurementId = savedInstanceState.getLong("measurement_id");
		selectedClockId = savedInstanceState.getLong("clock_id", -1L);
		dialog = new AlertDialog.Builder(host).setTitle(R.string.save_test).setView(dialogLayout).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, (d, w) -> onSaveConfirmed(dialogLayout, measurementId, d, w)).create();
		// AlertDialog creates its buttons only when shown, so the first enable check waits for the
		// show event instead of running here.
		dialog.setOnShowListener(this::onDialogShown);
		// Starts without a cursor; restoreSelection hands it each loaded cursor.
		adapter = new WatchListAdapter(null);
		watchList = (ListView) dialogLayout.findViewById(R.id.watch_list);
		watchList.setAdapter(adapter);
		watchList.setOnItemClickListener((par, vi, pos, id) -> onWatchItemSelected(par, vi, pos, id));
		reloadWatches();
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putLong("clock_id", selectedClockId);
		// The measurement id is always taken from getArguments(), never from the restored state.
		outState.putLong("measurement_id", getArguments().getLong("measurement_id"));
	}

	private void onDialogShown(DialogInterface dialog)
	{
		updateSaveButton();
	}

	private void onSaveConfirmed(View dialogLayout, long measurementId, DialogInterface dialog, int which)
	{
		// The comment is trimmed of surrounding whitespace. When the parent is not a
		// PerformTestFragment, nothing is saved, though the dialog still closes.
		String comment = ((EditText) dialogLayout.findViewById(R.id.comment)).getText().toString().trim();
		Fragment parent = getParentFragment();
		if (parent instanceof PerformTestFragment)
			((PerformTestFragment) parent).saveTest(measurementId, comment, selectedClockId);
	}

	private void onAddWatchEntryClick(View view)
	{
		// Saves default watch values under id -1, then reloads so the list shows the current
		// database rows.
		ClockDatabase.getInstance().saveClock(-1L, WatchEditActivityFragment.createDefaultValues());
		reloadWatches();
	}

	private void onWatchItemSelected(AdapterView<?> parent, View v, int pos, long id)
	{
		selectedClockId = id;
		updateSaveButton();
	}

	void updateSaveButton()
	{
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(selectedClockId != -1L);
	}

	void reloadWatches()
	{
		// restartLoader with id 0 drops any running load and starts a fresh query. It is skipped
		// while the fragment is not attached.
		if (isAdded()) getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		return new WatchListAdapter.WatchCursorLoader(getContext());
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		restoreSelection(loader, (Cursor) data);
	}

	public void restoreSelection(Loader loader, Cursor data)
	{
		adapter.swapCursor(data);
		// Walks the new cursor to find the row whose _id equals the kept selection and checks that
		// row. For example, selected id 7 in the third row checks position 2. With no match or an
		// empty cursor, nothing is checked.
		if (selectedClockId != -1)
		{
			if (data.moveToFirst())
			{
				int columnIdx = data.getColumnIndex("_id");
				do
				{
					if (data.getLong(columnIdx) == selectedClockId)
					{
						watchList.setItemChecked(data.getPosition(), true);
						break;
					}
				}
				while (data.moveToNext());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
	}
}
