/*
 * Dialog for picking a stored measurement. A spinner lists clocks from a cursor loaded in the
 * background. Picking a clock starts a second background load for that clock's history, which
 * fills the list. Tapping a row hands the measurement id to the parent ShowTestFragment, either to
 * load it or to start a report. A long-press menu opens child confirmation dialogs that delete a
 * whole measurement or only its signal files, and then call reloadMeasurement here. The fragment
 * is retained, and the tasks write their results into whichever adapters currently exist, which
 * may not be built yet when a task finishes.
 */
package app.measure;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.brinolio.ClockDatabase;
import com.brinolio.ClockDatabase.ClockHistory;
import com.brinolio.R;
import com.brinolio.ShowTestFragment;
import com.brinolio.TPApp;
import com.brinolio.flac.FlacFileUtils;

import java.io.File;

public final class MeasurementChooserFragment extends DialogFragment implements MenuItem.OnMenuItemClickListener {

	/**
	 * Created in createContentView, so it is null until the dialog view is built.
	 */
	private MeasurementAdapter listAdapter;
	private Cursor clockCursor;
	private SimpleCursorAdapter spinnerAdapter;
	/**
	 * Last history delivered by LoadMeasurementTask; a rebuilt view starts its list from it.
	 */
	private ClockHistory selectedMeasurement;
	/**
	 * Row id reported by the spinner, used as the clock id for loading history.
	 */
	private long selectedClockId;

	private View createContentView(LayoutInflater inflater) {
		// A throwaway LinearLayout parent with attachToRoot false gives the view its layout params
		// without adding it to that parent.
		View content = inflater.inflate(R.layout.load_measurement, new LinearLayout(getActivity()), false);
		final ListView list = (ListView) content.findViewById(R.id.list);
		list.setEmptyView(content.findViewById(R.id.empty));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Bundle args = getArguments();
				// With no arguments or no flag, a tap loads the measurement instead of starting a
				// report.
				final boolean startReport = args != null && args.getBoolean("generate_report_on_select", false);
				// The cast requires the parent to be a ShowTestFragment.
				final ShowTestFragment showTest = (ShowTestFragment) getParentFragment();
				if (!startReport) {
					showTest.loadMeasurementQuietly(id);
				} else {
					showTest.startReport(id);
				}
				dismiss();
			}
		});

		// A rebuilt view shows the last loaded history at once, without reloading.
		list.setAdapter(listAdapter = new MeasurementAdapter(selectedMeasurement));
		list.setOnCreateContextMenuListener(this);

		Spinner spinner = (Spinner) content.findViewById(R.id.watch_spinner);
		// clockCursor may still be null here if LoadCursorTask has not finished;
		// onCursorLoaded swaps the cursor in later. The column names and view ids are paired by
		// index.
		spinnerAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.watch_spinner_item, clockCursor, new String[] { "hersteller", "modell", "gehaeuserev" },
				new int[] { R.id.hersteller, R.id.model, R.id.gehaeuse_ref }, 2);
		spinnerAdapter.setDropDownViewResource(R.layout.watch_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The id is the _id of the selected clock cursor row.
				selectedClockId = id;
				// Each clock selection empties the list and loads that clock's measurements.
				reloadMeasurement();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// ignore
			}

		});

		return content;
	}

	void reloadMeasurement() {
		// Empties the list first, so rows of the previous clock are not shown while the new
		// history loads.
		listAdapter.changeCursor(null);
		new LoadMeasurementTask().execute(selectedClockId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		// Starts before any view exists; if it finishes first, createContentView picks the stored
		// clockCursor up.
		new LoadCursorTask().execute(new Object[] { null });
	}

	@Override
	public void onDestroy() {
		clockCursor = null;
		// CursorAdapter.changeCursor closes the cursor it replaces, so these calls release both
		// cursors.
		spinnerAdapter.changeCursor(null);
		listAdapter.changeCursor(null);

		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Delete is always offered; audio deletion is offered only when audio exists.
		getActivity().getMenuInflater().inflate(R.menu.ctx_measurement_chooser, menu);
		MenuItem mi = menu.findItem(R.id.delete);
		mi.setOnMenuItemClickListener(this);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row id is the measurement's _id.
		final long measurementId = info.id;

		// True only when the first part's signal file exists as a non-empty FLAC file.
		final boolean hasAudio = listAdapter != null && listAdapter.hasAudioData(measurementId);
		mi = menu.findItem(R.id.delete_audio_data);
		if (hasAudio) {
			mi.setOnMenuItemClickListener(this);
		} else {
			mi.setVisible(false);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Both cases put the id into the dialog's arguments, so it survives recreation of the
		// dialog.
		switch (item.getItemId()) {
			case R.id.delete: {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				Bundle args = new Bundle(1);
				args.putLong("measurement_id", info.id);

				DeleteMeasurementDialog dlg = new DeleteMeasurementDialog();
				dlg.setArguments(args);
				// Shown through the child manager, so getParentFragment in the dialog returns this
				// fragment.
				dlg.show(getChildFragmentManager(), "delete_measurement");

				return true;
			}
			case R.id.delete_audio_data: {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				Bundle args = new Bundle(1);
				args.putLong("measurement_id", info.id);

				DeleteAudioDataDialog dlg = new DeleteAudioDataDialog();
				dlg.setArguments(args);
				dlg.show(getChildFragmentManager(), "delete_audio_data");

				return true;
			}
			default:
				return false;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = createContentView(LayoutInflater.from(getActivity()));
		// The title falls back to R.string.measurements when the argument is missing.
		final int title = getArguments().getInt("load_measurement_dialog_title", R.string.measurements);
		return new AlertDialog.Builder(getActivity())
				.setTitle(title).setView(view)
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	/**
	 * Confirmation dialog; OK deletes the whole measurement and then reloads the parent list.
	 */
	public static final class DeleteMeasurementDialog extends DialogFragment implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final Bundle args = getArguments();
			final ClockDatabase data = ClockDatabase.getInstance();
			long measurementId = args.getLong("measurement_id");

			// The delete runs before the reload, so the reloaded list no longer has the row.
			data.deleteMeasurement(measurementId);
			((MeasurementChooserFragment) getParentFragment()).reloadMeasurement();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.delete_measurement).setMessage(R.string.delete_measurement_msg)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, this).create();
		}
	}

	/**
	 * Confirmation dialog that removes only the signal files; the measurement record stays.
	 */
	public static final class DeleteAudioDataDialog extends DialogFragment implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final Bundle args = getArguments();
			final ClockDatabase data = ClockDatabase.getInstance();
			long measurementId = args.getLong("measurement_id");

			data.deleteSignalFiles(measurementId);
			((MeasurementChooserFragment) getParentFragment()).reloadMeasurement();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.delete_audio_data).setMessage(R.string.delete_audio_data_msg)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, this).create();
		}
	}

	/**
	 * Lists the measurements of one ClockHistory and marks the rows whose audio can still be
	 * found.
	 */
	private final class MeasurementAdapter extends CursorAdapter {

		private ClockHistory measurement;
		private final File signalDir;

		MeasurementAdapter(ClockHistory measurement) {
			// A null history gives an empty list; false turns automatic requery off.
			super(getActivity(), measurement != null ? measurement.getMeasurements() : null, false);
			this.measurement = measurement;
			// Looked up once, when the adapter is created.
			this.signalDir = TPApp.getInstance().getPreferredSoundDir();
		}

		@Override
		public void bindView(View view, Context context, Cursor cur) {
			TextView text1 = (TextView) view.findViewById(R.id.text1);
			text1.setText(cur.getString(cur.getColumnIndex("comment")));

			long time = cur.getLong(cur.getColumnIndex("time"));
			TextView text2 = (TextView) view.findViewById(R.id.text2);
			text2.setText(DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));

			TextView text3 = (TextView) view.findViewById(R.id.text3);
			long measurementId = cur.getLong(cur.getColumnIndex("_id"));

			// Only the first part of each measurement is checked, and its file name must be
			// non-empty.
			boolean audioFound = false;
			Cursor partsCursor = measurement.getParts(measurementId);
			if (partsCursor != null && partsCursor.moveToFirst()) {
				final int audioFileColumn = partsCursor.getColumnIndex("signal_file");
				String audioFileName = partsCursor.getString(audioFileColumn);
				if (audioFileName != null && audioFileName.length() > 0 && FlacFileUtils.hasNonEmptyFlac(signalDir, audioFileName)) {
					audioFound = true;
					text3.setText(R.string.audio_data_is_available);
				}
			}
			// GONE rather than INVISIBLE, so rows without audio do not keep space for the third
			// line.
			text3.setVisibility(audioFound ? View.VISIBLE : View.GONE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_item_three_lines, parent, false);
		}

		/**
		 * Expects a non-null history, because getMeasurements is called without a check.
		 */
		void updateMeasurement(ClockHistory measurement) {
			this.measurement = measurement;
			changeCursor(measurement.getMeasurements());
		}

		/**
		 * Same first-part test as bindView, used to decide what the context menu offers; false
		 * with no history or no parts.
		 */
		boolean hasAudioData(long measurementId) {
			if (measurement != null) {
				Cursor partsCursor = measurement.getParts(measurementId);
				if (partsCursor != null && partsCursor.moveToFirst()) {
					final int audioFileColumn = partsCursor.getColumnIndex("signal_file");
					String audioFileName = partsCursor.getString(audioFileColumn);
					return FlacFileUtils.hasNonEmptyFlac(signalDir, audioFileName);
				}
			}
			return false;
		}
	}

	/**
	 * Queries all clocks off the main thread; onPostExecute then runs on the main thread.
	 */
	private final class LoadCursorTask extends AsyncTask<Object, Object, Cursor> {

		@Override
		protected Cursor doInBackground(Object... args) {
			ClockDatabase data = ClockDatabase.getInstance();
			return data.getAllClocks();
		}

		protected void onCursorLoaded(Cursor cursor) {
			clockCursor = cursor;
			// Null before the view is built; the stored clockCursor covers that case.
			SimpleCursorAdapter a = getSpinnerAdapter(MeasurementChooserFragment.this);
			if (a != null) {
				a.changeCursor(cursor);
			}
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onCursorLoaded(result);
		}

	}

	/**
	 * Loads the history of one clock, given as the only argument, off the main thread.
	 */
	private final class LoadMeasurementTask extends AsyncTask<Long, Object, ClockHistory> {

		protected ClockHistory fetchMeasurement(Long... args) {
			final long clockId = args[0];
			ClockDatabase db = ClockDatabase.getInstance();
			return db.getClockHistory(clockId);
		}

		@Override
		protected ClockHistory doInBackground(Long... args) {
			return fetchMeasurement(args);
		}

		protected void onMeasurementLoaded(ClockHistory result) {
			// Stored first, so a view built later also starts from this history.
			setSelectedMeasurement(MeasurementChooserFragment.this, result);

			MeasurementAdapter la = getListAdapter(MeasurementChooserFragment.this);
			if (la != null) {
				la.updateMeasurement(result);
			}
		}

		@Override
		protected void onPostExecute(ClockHistory result) {
			onMeasurementLoaded(result);
		}

	}

	/**
	 * Static accessors through which the inner tasks reach the enclosing fragment's fields.
	 */
	private static void setSelectedMeasurement(MeasurementChooserFragment a, ClockHistory t) {
		a.selectedMeasurement = t;
	}

	private static MeasurementAdapter getListAdapter(MeasurementChooserFragment a) {
		return a.listAdapter;
	}

	private static SimpleCursorAdapter getSpinnerAdapter(MeasurementChooserFragment a) {
		return a.spinnerAdapter;
	}

}
