/*
 * Backs up the clock database and its related files into one zip in the app's storage directory,
 * and restores from that zip. Button handlers start one of three AsyncTasks. BackupZipTask writes
 * clock, measurement and part rows as JSON, together with images, CSV, algorithm and FLAC files,
 * into a temporary zip and renames it over the backup file. CopyTask copies a zip picked through
 * the system chooser over that file and then starts RestoreZipTask. RestoreZipTask groups the zip
 * entries by folder into WatchEntry, MeasurementEntry and PartEntry trees and writes them back
 * inside one database transaction. The retained BackupFragment holds the running task references
 * and the progress percentage, so a recreated activity can reattach its progress bar and keep its
 * buttons disabled while a task runs.
 */
package com.brinolio.backup;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brinolio.ClockDatabase;
import com.brinolio.R;
import com.brinolio.TPApp;
import com.brinolio.flac.FlacFileUtils;
import app.measure.MeasurementFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup / Restore
 */
public final class BackupActivity extends AppCompatActivity {

	/**
	 * Request code for the chooser started in pickBackupFile; onActivityResult acts only on
	 * results that carry this code.
	 */
	private final int importRequestCode = 1;
	
	/** Hält Task am Leben, wenn die Activity neu erstellt werden muss.
	 *  Fragment wird über FragmentManager beibehalten. */
	protected BackupFragment backupFragment;
	
	/** Shared-Preferences */
	private SharedPreferences prefs;
	
	public BackupActivity() { }
	
	
	
	/**
	 * The single backup location used by every task: backup writes this path, restore reads it,
	 * and CopyTask overwrites it with an imported zip.
	 */
	private File getBackupFile() {
		return new File(TPApp.getInstance().getBrinolioDir(), "brinolio_backup.zip");
	}
	
	/**
	 * True only if the backup file exists and is readable; this decides whether the send button is
	 * enabled and whether restore first offers the choice dialog.
	 */
	private boolean hasBackupFile() {
		File f = getBackupFile();
		return f.exists() && f.canRead();
	}
	
	
	/**
	 * The task is stored in the retained fragment before it starts, so hasRunningTask reports it
	 * even if the activity is recreated during the copy; CopyTask clears the field in
	 * onPostExecute.
	 */
	private void importBackupFrom(Uri uri) {
		CopyTask task = new CopyTask();
		backupFragment.importTask = task;
		task.execute(uri);
	}
	
	/**
	 * Reads both include flags from the preferences that onClickDoBackup has just written; the
	 * order of the two Booleans must match flags[0] and flags[1] in BackupZipTask.doInBackground.
	 */
	private void startBackup() {
		setBackupButtonsEnabled(false);
		
		BackupZipTask task = new BackupZipTask();
		backupFragment.backupTask = task;
		task.execute(prefs.getBoolean("backup_with_images", false),
				prefs.getBoolean("backup_with_waveform_data", false));
	}
	
	/**
	 * Does nothing when no readable backup file exists, so both text views keep their layout text.
	 */
	private void showBackupInfo() {
		if (hasBackupFile()) {
			File file = getBackupFile();
			TextView lastBackup = findViewById(R.id.last_backup);
			lastBackup.setText(DateUtils.formatDateTime(this, file.lastModified(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
			
			long bytes = file.length();
			NumberFormat mbFormat = new DecimalFormat("0.00");
			TextView backupSize = findViewById(R.id.backup_size);
			// Divides by 1048576 to show mebibytes; for example 3145728 bytes is shown as 3.00 MB
			// (3145728 bytes).
			backupSize.setText(mbFormat.format(bytes/1048576f) + " MB (" + bytes + " bytes)");
		}
	}
	
	/**
	 * Send is enabled only if a backup file also exists, so it stays off after re-enabling when no
	 * backup has been made yet.
	 */
	protected void setBackupButtonsEnabled(boolean enabled) {
		findViewById(R.id.backup).setEnabled(enabled);
		findViewById(R.id.send_backup).setEnabled(enabled && hasBackupFile());
		findViewById(R.id.restore_backup).setEnabled(enabled);
		findViewById(R.id.with_images).setEnabled(enabled);
		findViewById(R.id.with_waveform_data).setEnabled(enabled);
	}
	
	
	
	// RestoreFromFile
	
	void pickBackupFile() {
		// Result arrives in onActivityResult():
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("application/zip");
		Intent chooser = Intent.createChooser(intent, getString(R.string.backup_import));
		// Only content typed application/zip is offered; the picked Uri arrives in
		// onActivityResult under importRequestCode.
		startActivityForResult(chooser, importRequestCode);
	}
	
	/**
	 * File.length() returns 0 for a file that does not exist, so this check also covers a missing
	 * backup.
	 */
	void restoreFromFile() {
		File file = getBackupFile();
		if (file.length() > 0) {
			RestoreZipTask task = new RestoreZipTask();
			backupFragment.restoreTask = task;
			// Casting null to Object passes a one-element array that holds null, instead of a null
			// varargs array; doInBackground ignores its arguments.
			task.execute((Object)null);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		
		// Cancelled picks and results for other request codes are ignored, and a result without a
		// data Uri leaves the buttons enabled.
		if (requestCode == importRequestCode &&
				resultCode == RESULT_OK &&
				resultData != null) {
			Uri uri = resultData.getData();
			if (uri != null) {
				setBackupButtonsEnabled(false);
				importBackupFrom(uri);
			}
		}
	}
	
	/**
	 * Stores both checkbox states and the click time before starting; the time is recorded whether
	 * or not the backup later succeeds.
	 */
	public void onClickDoBackup( View view ) {
		CheckBox checkBox = findViewById(R.id.with_images);
		boolean withImages = checkBox.isChecked();
		
		checkBox = findViewById(R.id.with_waveform_data);
		boolean withWaveformData = checkBox.isChecked();
		
		// Speichern, damit wir den Wert beim nächsten Backup kennen:
		prefs.edit().putLong("last_backup_millis", System.currentTimeMillis())
					.putBoolean("backup_with_images", withImages)
					.putBoolean("backup_with_waveform_data", withWaveformData).apply();
		
		// apply() updates the in-memory preferences at once, so startBackup reads the values just
		// stored before they reach disk.
		startBackup();
	}
	
	/**
	 * With a local backup present, the user chooses between it and an external file; otherwise the
	 * file picker opens directly.
	 */
	public void onClickRestoreBackup( View view ) {
		if (hasBackupFile()) {
			new ImportChoiceDialog().show(getSupportFragmentManager(), "import_backup_file");
		
		} else { // direkt External auswählen:
			pickBackupFile();
		}
	}
	
	public void onClickSendBackup( View view ) {
		// The content URI is fixed text that ends in the same file name getBackupFile uses; the
		// read-permission flag lets the receiving app open it.
		final Uri uri = Uri.parse("content://com.brinolio.fileprovider/brinolio/brinolio_backup.zip");
		String desc = getString(R.string.backup_send);
		Intent intent = new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(intent, desc);
		startActivity(chooser);
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this comes first;
		// the tasks later toggle this indeterminate indicator.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_backup);
		setSupportActionBar(findViewById(R.id.toolbar));
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setTitle(R.string.backup);
		}
		
		// retrieve running Task when activity was destroyed:
		backupFragment = (BackupFragment) getSupportFragmentManager().findFragmentByTag("backup_fragment");
		// Only the first creation adds the fragment; after recreation the retained one is found by
		// its tag and still holds any running task.
		if (backupFragment == null) {
			backupFragment = new BackupFragment();
			getSupportFragmentManager().beginTransaction().add(backupFragment, "backup_fragment").commit();
		}
		
		// Reattaching shows the percentage the fragment kept, and the buttons stay disabled while
		// any task reference is set.
		backupFragment.attachProgressBar(findViewById(R.id.progress));
		setBackupButtonsEnabled( !backupFragment.hasRunningTask() );
		
		prefs = TPApp.getInstance().getPrefs();
		
		CompoundButton imagesBox = findViewById(R.id.with_images);
		CompoundButton waveformBox = findViewById(R.id.with_waveform_data);
		// The default of true applies only until onClickDoBackup has stored these keys for the
		// first time.
		imagesBox.setChecked( prefs.getBoolean("backup_with_images", true) );
		waveformBox.setChecked( prefs.getBoolean("backup_with_waveform_data", true) );
		
		showBackupInfo();
	}
	
	
	
	
	/**
	 * Headless fragment kept across configuration changes by setRetainInstance; each task field is
	 * set when its task starts and cleared in that task's onPostExecute.
	 */
	public static final class BackupFragment extends Fragment {
		
		RestoreZipTask restoreTask;
		
		CopyTask importTask;
		
		BackupZipTask backupTask;
		
		private ProgressBar progressBar;
		private int progress;
		
		
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
		
		/**
		 * True from the start of any of the three tasks until its onPostExecute has cleared the
		 * field.
		 */
		boolean hasRunningTask() {
			return backupTask != null || restoreTask != null || importTask != null;
		}
		
		/**
		 * Clamps to 0..100 so an underestimated total cannot push the bar past full, for example
		 * 130 becomes 100; the value is kept even while no bar is attached.
		 */
		void setProgress(int percent) {
			progress = Math.max(0, Math.min(100, percent));
			if (progressBar != null) {
				progressBar.setProgress(progress);
			}
		}
		
		/**
		 * Called from every onCreate with the new layout's bar, replacing the reference to the
		 * destroyed activity's view, and shows the kept value right away.
		 */
		void attachProgressBar( ProgressBar pb ) {
			this.progressBar = pb;
			pb.setProgress(this.progress);
		}
	}
	
	
	
	
	/**
	 Async task to backup clocks into the backup zip file.
	 
	 Params: flags = { withImages, withWaveformData }
	    progress[] = { fileSizeInBytes, copiedBytes }
	 */
	final class BackupZipTask extends AsyncTask<Boolean, Long, Object> {		
		
		/**
		 * Copy buffer used by copyStreamToZip, which runs only on the background thread.
		 */
		final byte[] buffer = new byte[64*1024];
		
		/**
		 * Schätzt die Grösse des Backups in Bytes vorab für die Prozentanzeige.
		 * 
		 * @param clocks - cursor with clock entries, positioned on the first row
		 * @param withImages - include images
		 * @param withWaveformData - include recorded signal files
		 */
		private long estimateBackupSize(Cursor clocks, boolean withImages, boolean withWaveformData,
										TPApp app, ClockDatabase db) {
			// Mirrors the walk in doInBackground: 500 for each clock, measurement and part row,
			// plus the lengths of the files that will be copied, so progress and total count the
			// same units. Example: one clock with one measurement of two parts and two 1000-byte
			// CSV files gives 4*500 + 2000 = 4000.
			long bytes = 0;
			do {
				bytes += 500; // pro Uhr
				
				// clock data:
				long clockId = clocks.getLong(clocks.getColumnIndex(BaseColumns._ID));
				
				if (withImages) {
					File dir = app.getPictureFile(clockId);
					if (dir.exists() && dir.canRead()) {						
						File[] images = dir.listFiles();
						if (images != null && images.length > 0) {
							for (File f : images) {
								if (f.exists() && f.canRead()) {
									bytes += f.length();
								}
							}
						}
					}
				}
				
				// clock history / measurements data:
				ClockDatabase.ClockHistory history = db.getClockHistory(clockId);
				try (Cursor measurements = history.getMeasurements()) {
					if (measurements.moveToFirst()) do {
						long msrId = measurements.getLong(measurements.getColumnIndex(BaseColumns._ID));
						
						bytes += 500; // pro Messung
						
						// part data:
						try (Cursor parts = history.getParts(msrId)) {
							if (parts.moveToFirst()) do {
								bytes += 500;
								
								// The CSV length below is added without an exists check;
								// File.length() yields 0 for a missing file.
								int lage = parts.getInt(parts.getColumnIndex("lage"));
								
								// CSV-Datei:
								bytes += MeasurementFiles.fileFor(msrId, lage, 0).length();
								
								// Algo-Datei:
								File sd = MeasurementFiles.fileFor(msrId, lage, 2);
								if (sd.exists()) {
									bytes += sd.length();
								}
								
								// Signal-Dateien:
								if (withWaveformData) {
									String baseName = parts.getString(parts.getColumnIndex("signal_file"));
									// Signal files are matched by the part's signal_file base name
									// in the preferred sound directory; empty or unreadable ones
									// are skipped here just as when they are collected for
									// writing.
									List<File> signalFiles = FlacFileUtils.listFlacFiles(app.getPreferredSoundDir(), baseName);
									for (File f : signalFiles) {
										if (hasData(f)) {
											bytes += f.length();
										}
									}
								}
								
							// next part
							} while (parts.moveToNext());
						}
						
					// next measurement				
					} while (measurements.moveToNext());
				}
				
			// next clock:
			} while (clocks.moveToNext());
		
			return bytes;
		}
		
		/**
		 * Prüft ob Datei existiert, lesbar ist und Daten darin gespeichert sind.
		 * @return true wenn Datei nicht leer.
		 */
		private boolean hasData(File f) {
			return f.exists() && f.canRead() && f.length() > 0;
		}
		
		/**
		 * Every column is read as a string, so numbers land in the JSON as strings; a null column
		 * makes put remove the key, and the restore readers then use their opt defaults.
		 */
		private String cursorToJson( Cursor cursor, String[] columnNames ) {
			JSONObject json = new JSONObject();
			try {
				for (String columnName : columnNames) {
					json.put(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
				}
			} catch (JSONException e) {
				TPApp.logException(e);
			}
			return json.toString();
		}
		
		/**
		 * Closes src in every case, even when putNextEntry fails, and returns the running count
		 * advanced by each chunk; callers must assign the result back, because the long is passed
		 * by value.
		 */
		private long copyStreamToZip(ZipOutputStream zip, String entryName,
							 InputStream src, long totalSize, long progress)
				throws IOException {
			try (src) {
				zip.putNextEntry( new ZipEntry(entryName) );
				int count;
				while ((count = src.read(buffer)) > 0) {
					zip.write(buffer, 0, count);
					progress += count;
					publishProgress(totalSize, progress);
				}
				zip.closeEntry();
			}
			return progress;
		}
		
		/**
		 * Text entries publish no progress themselves; callers add a flat 500 for each row
		 * instead.
		 */
		private void writeTextEntry(ZipOutputStream zip, String entryName, String contents)
				throws IOException {
			zip.putNextEntry( new ZipEntry(entryName) );
			zip.write( contents.getBytes("UTF-8") );
			zip.closeEntry();
		}
		
		/**
		 * Writes all clocks with their measurements and parts into the backup zip.
		 * 	 
		 * @param flags - { backupWithImages, backupWithWaveformData }
		 * @return Boolean.TRUE once the new zip has replaced the backup file, null on failure
		 */
		@Override
		protected Object doInBackground( Boolean... flags ) {
			// Publishing 0 of 1 starts the bar at 0% before the size estimate exists.
			publishProgress(1L, 0L);
			
			boolean withImages = flags[0];
			boolean withWaveformData = flags[1];
			
			TPApp app = TPApp.getInstance();
			HashMap<String, File> soundFiles = new HashMap<>();
			long progress = 0;
			
			// Written beside the backup file and renamed over it only when complete, so a failed run
			// keeps the previous backup.
			File outputFile = backupFileOf(BackupActivity.this);
			File tempFile = new File(outputFile.getPath() + ".tmp");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tempFile))) {
				zip.setMethod(ZipOutputStream.DEFLATED);
				ClockDatabase db = ClockDatabase.getInstance();
				long fileSizeInBytes = 0;
				try (Cursor clocks = db.getAllClocks()) {
					if (clocks.moveToFirst()) {
						// Geschätzte Gesamtgrösse in Bytes für die Prozentanzeige:
						fileSizeInBytes = estimateBackupSize(clocks, withImages, withWaveformData, app, db);
						
						// estimateBackupSize leaves the cursor past the last row, so it is rewound
						// before writing.
						clocks.moveToFirst();
						
						String[] clockColumns = clocks.getColumnNames();
						do {
							// Clock-Daten speichern:
							long clockId = clocks.getLong(clocks.getColumnIndex(BaseColumns._ID));
							String watchPath = "watch" + clockId + File.separator;
							writeTextEntry(zip, watchPath + "watch_data.json", cursorToJson(clocks, clockColumns));
							
							progress += 500;
							publishProgress(fileSizeInBytes, progress);
							
							// Clock-Images speichern:
							if (withImages) {
								File imgDir = app.getPictureFile(clockId);
								if (imgDir.exists() && imgDir.canRead()) {
									File[] imageFiles = imgDir.listFiles();
									if (imageFiles != null && imageFiles.length > 0) {
										String imagesPath = watchPath + "images" + File.separator;
										for (File image : imageFiles) {
											if (image.exists() && image.canRead()) {
												progress = copyStreamToZip(zip,
														imagesPath + image.getName(),
														new FileInputStream(image),
														fileSizeInBytes, progress);
											}
										}
									}
								}
							}
							
							// JSON-Measurements speichern:
							ClockDatabase.ClockHistory history = db.getClockHistory(clockId);
							try (Cursor measurements = history.getMeasurements()) {
								if (measurements.moveToFirst()) {
									String[] measurementColumns = measurements.getColumnNames();
									do {
										// Messung speichern:
										long msrId = measurements.getLong(measurements.getColumnIndex(BaseColumns._ID));
										String measurementJson = cursorToJson(measurements, measurementColumns);
										String measurementPath = watchPath + "measurement" + msrId + File.separator;
										writeTextEntry(zip, measurementPath + "measurement_data.json", measurementJson);
										
										progress += 500;
										publishProgress(fileSizeInBytes, progress);
										
										// Messungs-Parts speichern:
										try (Cursor parts = history.getParts(msrId)) {
											if (parts.moveToFirst()) {
												String[] partColumns = parts.getColumnNames();
												do {
													long partId = parts.getLong(parts.getColumnIndex(BaseColumns._ID));
													String partJson = cursorToJson(parts, partColumns);
													String partPath = measurementPath + "part" + partId + File.separator;
													writeTextEntry(zip, partPath + "part.json", partJson);
													
													progress += 500;
													publishProgress(fileSizeInBytes, progress);
													
													// Messungs-Dateien speichern:
													int lage = parts.getInt(parts.getColumnIndex("lage"));
													
													// CSV-Datei:
													String entryName = partPath + "part.csv";
													// A FileNotFoundException from the CSV input is not
													// caught here, so a missing CSV ends the whole
													// backup through the outer catch and the task
													// returns null, while a missing .sd file below is
													// skipped.
													progress = copyStreamToZip(zip, entryName,
															MeasurementFiles.openInput(msrId, lage, 0),
															fileSizeInBytes, progress);
													
													// Algo-Datei:
													try {
														entryName = partPath + "part.sd";
														progress = copyStreamToZip(zip, entryName,
																MeasurementFiles.openInput(msrId, lage, 2),
																fileSizeInBytes, progress);
													} catch (FileNotFoundException e) {
														// Algo-Datei ist optional
													}
													
													// Signal-Dateien merken, sie werden am Ende gespeichert:
													if (withWaveformData) {
														String baseName = parts.getString(parts.getColumnIndex("signal_file"));
														List<File> signalFiles = FlacFileUtils.listFlacFiles(app.getPreferredSoundDir(), baseName);
														for (File f : signalFiles) {
															if (hasData(f)) {
																// An index of -1 maps to part.flac and any other
																// index n to part.flac<n>, the suffix RestoreZipTask
																// reads from position 9.
																int lastIdx = FlacFileUtils.parseFlacIndex(f);
																String fileName = lastIdx == -1 ? (partPath + "part.flac") : (partPath + "part.flac" + lastIdx);
																// Sound files are only collected here and written
																// after all clocks, keyed by entry name, so each
																// name is written once.
																soundFiles.put(fileName, f);
															}
														}
													}
													
												// next part
												} while (parts.moveToNext());
											}
										}
										
									// next measurement
									} while (measurements.moveToNext());
								}
							}
							
						// next clock
						} while (clocks.moveToNext());
					}
				}
				
				// Signal-Dateien speichern:
				if (!soundFiles.isEmpty()) {
					// HashMap iteration order is unspecified, so the FLAC entries appear in no
					// fixed order in the zip.
					for (Map.Entry<String,File> entry : soundFiles.entrySet()) {
						progress = copyStreamToZip(zip, entry.getKey(),
								new FileInputStream(entry.getValue()),
								fileSizeInBytes, progress);
					}
				}
				
				// Closing first writes the zip's central directory, so the file that gets renamed
				// is complete.
				zip.close();
				// If the rename fails the result stays null, the toast appears, and the previous
				// backup file is left as it was.
				if (tempFile.renameTo(outputFile)) {
					return Boolean.TRUE;
				}
			} catch (IOException e) {
				TPApp.logException(e);
			} finally {
				// After a successful rename the temporary path no longer exists, so this delete
				// only removes a partial file; publishing 1 of 1 sets the bar to 100% in both
				// cases.
				tempFile.delete();
				publishProgress(1L, 1L);
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
		}
		
		protected void onProgressUpdate( Long... progress ) {
			// Long arithmetic before the cast: 250000 of 1000000 bytes gives 25; setProgress
			// clamps the result.
			final int percent = (int)(progress[1]*100/progress[0]);
			backupFragment.setProgress(percent);
		}
		
		@Override
		protected void onPostExecute( Object result ) {
			// Uses the activity that holds the fragment now, since the one that started the task
			// may have been destroyed.
			BackupActivity activity = shownActivity();
			activity.setBackupButtonsEnabled(true);
			activity.setProgressBarIndeterminateVisibility(false);
			// Clearing the field makes hasRunningTask false, so the next onCreate enables the
			// buttons.
			backupFragment.backupTask = null;
			
			activity.showBackupInfo();
			// Only a failed run shows a toast; success just refreshes date and size through
			// showBackupInfo.
			if (result == null) {
				Toast.makeText(activity, R.string.backup_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	
	/**
	 * Reads the backup zip in two passes: entry names are first grouped into WatchEntry trees,
	 * then each clock, its images, measurements and parts are written to the database and the file
	 * system.
	 */
	final class RestoreZipTask extends AsyncTask<Object, Long, Object> {
		
		final byte[] buffer = new byte[1024];
		
		/**
		 * The stream opened here is closed by copyEntryTo.
		 */
		private void extractToFile( File outputFile, ZipFile zip, ZipEntry entry, long fileSizeInBytes, long copiedInBytes )
				throws IOException {
			OutputStream out = new FileOutputStream(outputFile);
			copyEntryTo(out, zip, entry, fileSizeInBytes, copiedInBytes);
		}
		
		/**
		 * copiedInBytes is a local copy, so the progress published while copying is not returned;
		 * callers add the entry size themselves afterwards.
		 */
		private void copyEntryTo( OutputStream out, ZipFile zip, ZipEntry entry, long fileSizeInBytes, long copiedInBytes )
				throws IOException {
			try (out; InputStream in = zip.getInputStream(entry)) {
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					copiedInBytes += count;
					publishProgress(fileSizeInBytes, copiedInBytes);
				}
			}
		}
		
		/**
		 * Non-numeric folder ids, such as the text after watch in watchabc, yield -1, which the
		 * import treats as a reason to skip.
		 */
		private long parseIdOrDefault(String id) {
			try {
				return Long.parseLong(id);
			} catch (NumberFormatException e) { }
			return -1L;
		}
		
		/**
		 * Compares canonical paths, which resolve .. and symbolic links, with a trailing separator
		 * appended so that /sd/pics does not match /sd/pics2/a.jpg; names that resolve outside the
		 * directory are not written.
		 */
		private boolean isInsideDir( File dir, File file ) throws IOException {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		
		/**
		 * Every key is put, with defaults when the JSON lacks it; beat_error_float falls back to
		 * the integer beat_error, and the opt getters convert the numeric strings that the backup
		 * writes.
		 */
		private ContentValues readMeasurementValues( ZipFile zip, ZipEntry entry, long fileSizeInBytes, long copiedInBytes )
				throws IOException, JSONException {
			ContentValues values = new ContentValues();
			String jsonText = readEntryText(zip, entry, fileSizeInBytes, copiedInBytes);
			JSONObject json = new JSONObject(jsonText);
			
			values.put("comment", json.optString("comment", ""));
			values.put("frequency", (float)json.optDouble("frequency",0));
			values.put("millis", json.optLong("millis"));
			values.put("beat_error", json.optInt("beat_error"));
			values.put("beat_error_float", (float)json.optDouble("beat_error_float", json.optInt("beat_error")));
			values.put("repere", json.optDouble("repere",0));
			values.put("amplitude", json.optInt("amplitude"));
			return values;
		}
		
		private ContentValues readPartValues( ZipFile zip, ZipEntry entry, long fileSizeInBytes, long copiedInBytes )
				throws IOException, JSONException {
			ContentValues values = new ContentValues();
			String jsonText = readEntryText(zip, entry, fileSizeInBytes, copiedInBytes);
			JSONObject json = new JSONObject(jsonText);
		
			values.put("lage", json.optInt("lage",0));
			values.put("time", json.optLong("time",0));
			values.put("signal_file", json.optString("signal_file",""));
			return values;
		}
		
		/**
		 * The initial capacity is the entry size when it is known and below 64 KiB, otherwise
		 * 1024; ZipEntry.getSize returns -1 for an unknown size. Text is decoded as UTF-8,
		 * matching writeTextEntry.
		 */
		private String readEntryText( ZipFile zip, ZipEntry entry, long fileSizeInBytes, long copiedInBytes )
				throws IOException {
			ByteArrayOutputStream dst = null;
			InputStream src = null;
			try {
				src = zip.getInputStream(entry);
				int size = 1024;
				long bytes = entry.getSize();
				if (bytes != -1 && bytes < 64*1024) {
					size = (int) bytes; // begrenze max. Initial-Size
				}
				dst = new ByteArrayOutputStream(size);
				int count;
				while ((count = src.read(buffer)) > 0) {
					dst.write(buffer, 0, count);
					copiedInBytes += count;
					publishProgress(fileSizeInBytes, copiedInBytes);
				}
				return dst.toString("UTF-8");
			} finally {
				if (dst != null) dst.close();
				if (src != null) src.close();
			}
		}
		
		/**
		 * Only these named columns are taken from watch_data.json; other columns written by the
		 * backup, including _id, are ignored.
		 */
		private ContentValues readWatchValues( ZipFile zip, ZipEntry zipEntry, long fileSizeInBytes, long copiedInBytes ) 
				throws IOException, JSONException {
			ContentValues values = new ContentValues();
			String jsonText = readEntryText(zip, zipEntry, fileSizeInBytes, copiedInBytes);
			JSONObject json = new JSONObject(jsonText);

			values.put("hersteller", json.optString("hersteller",""));
			values.put("modell", json.optString("modell",""));
			values.put("gehaeuserev", json.optString("gehaeuserev",""));
			values.put("gehaeusematerial", json.optInt("gehaeusematerial",0));
			values.put("seriennr", json.optString("seriennr",""));
			values.put("kaliber", json.optString("kaliber",""));
			values.put("modelldatum", json.optLong("modelldatum",0));
			values.put("preis", json.optInt("preis",0));
			values.put("waehrung", json.optString("waehrung",""));
			values.put("boxed", json.optInt("boxed",0));
			values.put("papiere", json.optInt("papiere",0));
			values.put("revisions_datum", json.optLong("revisions_datum",0));
			values.put("revisions_belege", json.optInt("revisions_belege",0));
			values.put("hebewinkel", json.optInt("hebewinkel",0));
			values.put("beschreibung", json.optString("beschreibung",""));
			return values;
		}
		
		/**
		 * Restores clocks with their measurements and parts from the backup zip.
		 * 	 
		 * @param flags - No extra flags
		 * @return null
		 */
		@Override
		protected Object doInBackground( Object... flags ) {
			publishProgress(1L, 0L);
			
			ClockDatabase db = ClockDatabase.getInstance();
			ZipFile zip = null;
			try {
				// Everything runs in one transaction that is marked successful only after all
				// clocks are processed; an IOException skips markSuccessful, while files already
				// extracted stay on disk.
				db.beginTransaction();
					
				zip = new ZipFile(backupFileOf(BackupActivity.this));
					
				TreeMap<String, WatchEntry> watches = new TreeMap<>();
				long fileSizeInBytes = 0;
				long copiedInBytes = 0;
				
				// Gesamtgrösse für die Prozentanzeige:
				for (ZipEntry entry : Collections.list(zip.entries())) {
					// The sum of uncompressed entry sizes is the progress total.
					fileSizeInBytes += entry.getSize();
				}
				
				// Einträge nach Uhr (Ordner watch<ID>), Messung und Part gruppieren:
				for (ZipEntry entry : Collections.list(zip.entries())) {
					String entryName = entry.getName();
					if (!entryName.startsWith("watch")) {
						continue; // skip
					}
					
					// Example: watch12/measurement935/part40/part.csv splits at indices 7, 22 and
					// 29 into clock 12, measurement 935 (after the 11 letters of measurement),
					// part 40 and file part.csv.
					int firstIndex = entryName.indexOf(File.separatorChar);
					if (firstIndex == -1) {
						continue; // invalid
					}
					
					// substring(5) skips the five letters of watch; the key stays a string, so the
					// TreeMap orders 10 before 9.
					String clockID = entryName.substring(5, firstIndex);
					WatchEntry watchEntry = watches.get(clockID);
					if (watchEntry == null) {
						watchEntry = new WatchEntry(clockID);
						watches.put(clockID, watchEntry);
					}
					
					int secondIndex = entryName.indexOf(File.separatorChar, firstIndex+1);
					if (secondIndex == -1) { // "watch12/watch_data.json"
						if (entryName.endsWith("watch_data.json")) {
							watchEntry.dataEntry = entry;
						}
						continue;
					}
					
					String subDir = entryName.substring(firstIndex+1, secondIndex);
					// Matches only when the second path segment starts with measurement; anything
					// else may still be an images folder.
					if (entryName.indexOf("measurement", firstIndex+1) == firstIndex+1) {
						MeasurementEntry measurement = watchEntry.getOrCreateMeasurement(subDir.substring(11)); // Term "measurement" hat 11 Buchstaben
						
						int thirdIndex = entryName.indexOf(File.separatorChar, secondIndex+1);
						// A file directly under the measurement folder, or under a subfolder not
						// starting with part, can only set measurement_data.json.
						if (thirdIndex == -1 || entryName.indexOf("part", secondIndex+1) != secondIndex+1) {
							// measurement: ex. "watch12/measurement935/measurement_data.json":
							if (entryName.endsWith("measurement_data.json")) {
								measurement.dataEntry = entry;
							}
							continue;
						}
						
						String partNo = entryName.substring(secondIndex+5, thirdIndex); // Separator + "part"
						PartEntry part = measurement.getOrCreatePart(partNo);
						
						String fileName = entryName.substring(thirdIndex+1);
						if ("part.csv".equals(fileName)) {
							part.csvEntry = entry;
						} else if ("part.json".equals(fileName)) {
							part.jsonEntry = entry;
						} else if ("part.sd".equals(fileName)) {
							part.sdEntry = entry;
						} else if ("part.flac".equals(fileName)) {
							part.flacEntry = entry;
						} else if (fileName.startsWith("part.flac")) {
							try {
								// The text after the nine characters of part.flac is the index; a
								// non-numeric or missing suffix is ignored.
								int lastIndex = Integer.parseInt(fileName.substring(9));
								part.flacEntries.put(lastIndex, entry);
							} catch (NumberFormatException | IndexOutOfBoundsException e) {}
						}
						
					// endif measurement
					} else if (entryName.indexOf("images", firstIndex+1) == firstIndex+1) {
						int thirdIndex = entryName.indexOf(File.separatorChar, secondIndex+1);
						// Only files directly inside images are kept; deeper paths are dropped.
						if (thirdIndex == -1) {
							watchEntry.addImage(entryName.substring(secondIndex+1), entry);
						}
					}
					
				// next entry
				} // for (Zip-Entries)
										
				// OUTPUT: imports clocks data, clock related pictures and measurement + part files:
				if (!watches.isEmpty()) {
					TPApp app = TPApp.getInstance();
					File beatErrorDir = app.getBeatErrorDir();
					File soundRoot = app.getPreferredSoundDir();
					Iterator<Map.Entry<String,WatchEntry>> iterator = watches.entrySet().iterator();
					while (iterator.hasNext()) {
						try {
							Map.Entry<String, WatchEntry> entry = iterator.next();
							WatchEntry watch = entry.getValue();
							String clockNo = entry.getKey();
							// A clock is skipped, with all its images and measurements, if its
							// folder id is not numeric or it has no watch_data.json.
							long clockId = parseIdOrDefault(clockNo);
							if (watch.dataEntry != null && clockId != -1) {
								// 1. Uhr einfügen:
								ContentValues values = readWatchValues(zip, watch.dataEntry, fileSizeInBytes, copiedInBytes);
								// The id from the backup is only passed in; the id used from here
								// on is what findClockId and then saveClock return, and images and
								// measurements are stored under that id.
								clockId = db.findClockId(values, clockId);
								copiedInBytes += watch.dataEntry.getSize();
								clockId = db.saveClock(clockId, values);
								
								// 2. Bilder speichern:
								if (!watch.images.isEmpty()) {
									File picturesDir = app.getPictureFile(clockId);
									// Images are extracted only when the directory is writable and
									// the name stays inside it; the size is added to progress even
									// for skipped files.
									picturesDir.mkdirs();
									Iterator<Map.Entry<String,ZipEntry>> images = watch.images.entrySet().iterator();
									while (images.hasNext()) {
										Map.Entry<String, ZipEntry> image = images.next();
										String fileName = image.getKey();
										File outputFile = new File(picturesDir, fileName);
										if (picturesDir.canWrite() && isInsideDir(picturesDir, outputFile)) {
											extractToFile(outputFile, zip, image.getValue(), fileSizeInBytes, copiedInBytes);
										}
										copiedInBytes += image.getValue().getSize();
									}
								}
								
								// 3. Messungen speichern:
								Iterator<Map.Entry<String,MeasurementEntry>> measurementIterator = watch.measurements.entrySet().iterator();
								while (measurementIterator.hasNext()) {
									Map.Entry<String, MeasurementEntry> msrEntry = measurementIterator.next();
									MeasurementEntry msr = msrEntry.getValue();
									String msrNo = msrEntry.getKey();
									long msrId = parseIdOrDefault(msrNo);
									if (msr.dataEntry != null && msrId != -1) {
										// An existing measurement with this id under this clock is
										// updated in place; otherwise a new row is inserted and
										// its new id is used for the parts and files.
										if (!db.hasMeasurement(clockId, msrId)) {
											msrId = db.insertMeasurement(clockId);
										}
										
										// Messungsdaten laden:
										values = readMeasurementValues(zip, msr.dataEntry, fileSizeInBytes, copiedInBytes);
										copiedInBytes += msr.dataEntry.getSize();
										
										// JSON Daten speichern:
										Float beatErrorFloat;
										long time;
										int beatError, amplitude;
										float beatErrorExact, repere;
										if (values.containsKey("frequency")) {
											beatError = values.getAsInteger("beat_error");
											beatErrorFloat = values.getAsFloat("beat_error_float");
											time = values.getAsLong("millis");
											beatErrorExact = (beatErrorFloat != null) ? beatErrorFloat : beatError;
											repere = values.getAsFloat("repere");
											amplitude = values.getAsInteger("amplitude");
											db.updateMeasurementData(msrId, time, beatError, beatErrorExact, repere, amplitude);
											db.setFrequency(msrId, values.getAsFloat("frequency"));
										}
										
										// comment:
										db.setComment(msrId, values.getAsString("comment"));
										
										// Parts speichern:
										Iterator<Map.Entry<String,PartEntry>> partIterator = msr.parts.entrySet().iterator();
										while (partIterator.hasNext()) {
											Map.Entry<String, PartEntry> partEntry = partIterator.next();
											PartEntry part = partEntry.getValue();
											String partNo = partEntry.getKey();
											long partId = parseIdOrDefault(partNo);
											String pureCsvFileName = null;
											String algoFileName = null;
											if (part.jsonEntry != null && partId != -1) {
												// part data
												values = db.getMeasurementPart(msrId, partId);
												if (values == null) {
													values = readPartValues(zip, part.jsonEntry, fileSizeInBytes, copiedInBytes);
													copiedInBytes += part.jsonEntry.getSize();
													pureCsvFileName = MeasurementFiles.baseName(msrId, values.getAsInteger("lage")) + ".csv";
													algoFileName = MeasurementFiles.baseName(msrId, values.getAsInteger("lage")) + ".sd";
													values.put("measurement_id", msrId);
													values.put("beat_error_file", pureCsvFileName);
													values.put("algorithms_file", algoFileName);
													
													db.insertPartValues(values);
												}
												
												// CSV-Datei speichern, wenn nicht existierend:
												if (part.csvEntry != null) {
													if (pureCsvFileName == null) {
														pureCsvFileName = MeasurementFiles.baseName(msrId, values.getAsInteger("lage")) + ".csv";
													}
													// Files already on disk are never overwritten; the
													// CSV and .sd checks look in the beat error
													// directory under the name built from measurement id
													// and lage.
													if (!new File(beatErrorDir, pureCsvFileName).exists()) {
														OutputStream output = MeasurementFiles.openOutput(msrId, values.getAsInteger("lage"), 0);
														copyEntryTo(output, zip, part.csvEntry, fileSizeInBytes, copiedInBytes);
														copiedInBytes += part.csvEntry.getSize();
													}
												}
												
												// Algo-Datei speichern, wenn nicht existierend:
												if (part.sdEntry != null) {
													if (algoFileName == null) {
														algoFileName = MeasurementFiles.baseName(msrId, values.getAsInteger("lage")) + ".sd";
													}
													if (!new File(beatErrorDir, algoFileName).exists()) {
														copyEntryTo(MeasurementFiles.openOutput(msrId, values.getAsInteger("lage"), 2),
																zip, part.sdEntry, fileSizeInBytes, copiedInBytes);
														copiedInBytes += part.sdEntry.getSize();
													}
												}
												
												// Signal-Datei speichern, wenn nicht existierend:
												if (part.flacEntry != null) {
													String signalFileName = values.getAsString("signal_file");
													File signalFile = new File(soundRoot, signalFileName + ".flac");
													// Empty FLAC entries and existing files are skipped,
													// and the target built from signal_file must resolve
													// inside the sound directory.
													if (isInsideDir(soundRoot, signalFile) && !signalFile.exists() && part.flacEntry.getSize() > 0) {
														extractToFile(signalFile, zip, part.flacEntry, fileSizeInBytes, copiedInBytes);
														copiedInBytes += part.flacEntry.getSize();
													}
												}
												
												// nummerierte Signal-Dateien:
												if (part.flacEntries.size() > 0) {
													String signalFileName = values.getAsString("signal_file");
													// SparseArray keeps its keys sorted, so i walks the
													// entries in ascending key order; the file name is
													// built from the position i.
													for (int i = 0; i < part.flacEntries.size(); i++) {
														String flacName = FlacFileUtils.buildFlacName(signalFileName, i);
														File signalFile = new File(soundRoot, flacName);
														if (isInsideDir(soundRoot, signalFile) && !signalFile.exists()) {
															ZipEntry flacEntry = part.flacEntries.valueAt(i);
															if (flacEntry.getSize() > 0) {
																extractToFile(signalFile, zip, flacEntry, fileSizeInBytes, copiedInBytes);
																copiedInBytes += flacEntry.getSize();
															}
														}
													}
												}
											}
										} // while (next part)
									} // endif
								} // while (next measurement)
							}
						} catch (JSONException e) {
							TPApp.logException(e);
						}
					} // while iterator (next clockNo)
					
					// Reached only when at least one watch folder was grouped and no IOException
					// escaped; an empty or unrelated zip leaves the transaction unmarked.
					db.markSuccessful();
				}
				
			} catch (IOException e) {
				TPApp.logException(e);
			} finally {
				// Ends the transaction on every path, then closes the zip, ignoring a failing
				// close.
				db.endTransaction();
				publishProgress(1L, 1L);
				
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e) {
						// ignorieren
					}
				}
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			setBackupButtonsEnabled(false);
			setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Unlike backup, restore shows no failure message and does not refresh the backup
			// info.
			BackupActivity activity = shownActivity();
			activity.setBackupButtonsEnabled(true);
			activity.setProgressBarIndeterminateVisibility(false);
			backupFragment.restoreTask = null;
		}
		
		protected void onProgressUpdate( Long... progress ) {
			final int percent = (int)(progress[1]*100/progress[0]);
			backupFragment.setProgress(percent);
		}
	}
	
	
	
	/**
	 Async task to copy the import uri to the backup file,
	 then restore from it.
	 
	 Params: uri
	 */
	final class CopyTask extends AsyncTask<Uri, Long, Object> {

		/**
		 * Overwrites the local backup file with the picked content; onPostExecute() then calls
		 * restoreFromFile() on the main thread.
		 * If the ContentResolver returns a null stream, the old file is kept and nothing starts.
		 * An empty copy starts nothing either, because restoreFromFile() needs a length above 0.
		 */
		protected Object copyUriToFile( Uri... args ) { // only a single uri
			ContentResolver cr = getContentResolver();
			try (InputStream input = cr.openInputStream(args[0])) {
				if (input != null) {
					// Writes straight over the backup file, not through a temporary file, so an
					// IOException mid-copy leaves a partial file and returns null, which starts no
					// restore.
					try (FileOutputStream output = new FileOutputStream(backupFileOf(BackupActivity.this))) {
						int read;
						byte[] bytes = new byte[1024];
						while ((read = input.read(bytes)) > 0) {
							output.write(bytes, 0, read);
						}
					}
					
					return Boolean.TRUE;
				}
			} catch (IOException e) {
				TPApp.logException(e);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			setBackupButtonsEnabled(false);
			setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Object doInBackground( Uri... args ) {
			return copyUriToFile( args );
		}

		@Override
		protected void onPostExecute(Object result) {
			BackupActivity activity = shownActivity();
			activity.setBackupButtonsEnabled(true);
			activity.setProgressBarIndeterminateVisibility(false);
			backupFragment.importTask = null;
			activity.showBackupInfo();
			if (result != null) {
				activity.restoreFromFile();
			}
		}
	}
	
	
	
	public static final class ImportChoiceDialog extends DialogFragment {
		
		private static void onImportChoice( BackupActivity context,
								DialogInterface dialog, int which ) {
			// which is the clicked item index and matches the order of the two strings passed to
			// setItems; the cancel button reaches neither case.
			switch (which) {
				case 0: context.restoreFromFile(); break;
				case 1: context.pickBackupFile(); break;
			}
		}
		
		@Override
		public Dialog onCreateDialog( Bundle savedInstanceState ) {
			// The cast relies on the dialog being shown only by BackupActivity, as
			// onClickRestoreBackup does.
			BackupActivity context = (BackupActivity) getActivity();
			return new AlertDialog.Builder(context)
					.setTitle(R.string.backup_import).
						setItems(new String[] {
							context.getString(R.string.backup_from_local_file),
							context.getString(R.string.backup_from_external_file)
						},
						(dialog,which) -> onImportChoice(context, dialog, which)).
						setNegativeButton(android.R.string.cancel, null).
					create();
		}
	}
	
	
	
	/**
	 * The activity that holds the retained fragment now: after a rotation the tasks, started by the
	 * destroyed one, update the new one. Once the screen is closed it is this one.
	 */
	private BackupActivity shownActivity() {
		BackupActivity activity = (BackupActivity) backupFragment.getActivity();
		return activity != null ? activity : this;
	}
	
	static File backupFileOf(BackupActivity activity) {
		return activity.getBackupFile();
	}
	
	static void refreshBackupInfo( BackupActivity activity ) {
		activity.showBackupInfo();
	}
	
	
	/**
	 * One node per watch<id> folder: its watch_data.json entry, measurement nodes keyed by id
	 * text, and images keyed by file name, all in TreeMaps ordered as strings.
	 */
	static final class WatchEntry {
		String id; // folder-name, nummeric
		ZipEntry dataEntry;
		final TreeMap<String, MeasurementEntry> measurements = new TreeMap<>();
		final TreeMap<String, ZipEntry> images = new TreeMap<>();
	
		WatchEntry( String id ) {
			this.id = id;
		}
		
		void addImage( String fileName, ZipEntry entry ) {
			images.put(fileName, entry);
		}
		
		/**
		 * Repeated ids return the same node, so all entries of one measurement folder gather in it
		 * regardless of their order in the zip.
		 */
		MeasurementEntry getOrCreateMeasurement( String id ) {
			MeasurementEntry m = measurements.get(id);
			if (m == null) {
				m = new MeasurementEntry(id);
				measurements.put(id,m);
			}
			return m;
		}
		
		@Override
		public String toString() {
			return "watch" + this.id + "  " + measurements.toString();
		}
	}
	
	/**
	 * dataEntry stays null if the folder lacks measurement_data.json, and the import then skips
	 * this measurement and all its parts.
	 */
	static final class MeasurementEntry {
		final TreeMap<String, PartEntry> parts = new TreeMap<>();
		String id;
		ZipEntry dataEntry;
	
		MeasurementEntry( String id ) {
			this.id = id;
		}
		
		PartEntry getOrCreatePart( String id ) {
			PartEntry p = parts.get(id);
			if (p == null) {
				p = new PartEntry(id);
				parts.put(id,p);
			}
			return p;
		}
		
		@Override
		public String toString() {
			return "measurement" + this.id + "  " + parts.toString();
		}
	}
	
	/**
	 * Slots for the four fixed file names of a part folder, where a later entry with the same name
	 * replaces an earlier one; flacEntries holds the part.flac<n> entries keyed by n.
	 */
	static final class PartEntry {
		String id;
		ZipEntry csvEntry, jsonEntry, sdEntry, flacEntry;
		final SparseArray<ZipEntry> flacEntries = new SparseArray<>();
	
		PartEntry( String id ) {
			this.id = id;
		}
		
		@Override
		public String toString() {
			return "part" + this.id;
		}
	}
}
