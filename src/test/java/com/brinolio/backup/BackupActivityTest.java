/*
 * Exercises backing up, restoring, importing and sharing through the backup screen against a real
 * test database and real files. setUp stores two clocks, each with one measurement and one part,
 * plus CSV, algorithm and FLAC files, and a photo for the first clock. snapshot renders the three
 * tables and the three file directories as one string, so a restore can be checked by comparing
 * text from before and after a wipe. Tasks run inline on the calling thread, so each click
 * followed by idling the main looper completes a whole backup or restore; the rotation test queues
 * them instead.
 */
package com.brinolio.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.brinolio.ClockDatabase;
import com.brinolio.R;
import com.brinolio.TPApp;
import com.brinolio.TestDatabase;

import app.measure.MeasurementFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipException;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest
{
    private TPApp app;
    /**
     * The single backup archive in the app's brinolio directory; backups overwrite it and restores
     * read from it.
     */
    private File zip;

    @Before
    public void setUp() throws Exception
    {
        // The tasks run at once on the calling thread; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = TPApp.getInstance();
        zip = new File(app.getBrinolioDir(), "brinolio_backup.zip");
        ClockDatabase db = TestDatabase.reopen();
        // Two clocks, each with a measurement of one part, its CSV and algorithm files and a
        // recorded signal: one plain FLAC file, one in two numbered pieces. The first has a photo.
        for (int c = 1; c <= 2; c++)
        {
            ContentValues clock = new ContentValues();
            // Text columns get their own name plus the clock number, e.g. "modell1" for the first
            // clock.
            for (String column : new String[]{"hersteller", "modell", "gehaeuserev", "seriennr", "kaliber", "waehrung", "beschreibung"})
            {
                clock.put(column, column + c);
            }
            for (String column : new String[]{"gehaeusematerial", "modelldatum", "preis", "boxed", "papiere", "revisions_datum", "revisions_belege", "hebewinkel"})
            {
                // Number columns get clock × 10 plus the name's length, e.g. "preis" on clock 2
                // gives 20 + 5 = 25.
                clock.put(column, c * 10 + column.length());
            }
            long clockId = db.saveClock(-1, clock);
            long msrId = db.insertMeasurement(clockId);
            db.updateMeasurementData(msrId, 1000L * c, 3 + c, 3.25f + c, 0.5f * c, 280 + c);
            db.setFrequency(msrId, 5f + c);
            db.setComment(msrId, "comment " + c);
            // The part index is c - 1 and the file names come from the measurement id, e.g.
            // measurement 2, part 1 gives "2_1.csv" and "2_1.sd".
            db.insertMeasurementPart(msrId, c - 1, 5000 + c, "rec" + c, msrId + "_" + (c - 1) + ".csv", msrId + "_" + (c - 1) + ".sd");
            // Each file gets short, distinct content so that zip entries and restored files can be
            // matched to their source.
            write(MeasurementFiles.openOutput(msrId, c - 1, 0), "csv" + c);
            write(MeasurementFiles.openOutput(msrId, c - 1, 2), "sd" + c);
        }
        // Only clock 1 gets a picture, so only watch1 has an images entry in the zip.
        File pictures = app.getPictureFile(1);
        pictures.mkdirs();
        write(new FileOutputStream(new File(pictures, "front.jpg")), "jpeg");
        // rec1 is stored as one file and comes out as part.flac; rec2 is split into _0 and _1
        // pieces, which become part.flac0 and part.flac1.
        write(new FileOutputStream(new File(app.getPreferredSoundDir(), "rec1.flac")), "flac1");
        write(new FileOutputStream(new File(app.getPreferredSoundDir(), "rec2_0.flac")), "flac2a");
        write(new FileOutputStream(new File(app.getPreferredSoundDir(), "rec2_1.flac")), "flac2b");
    }

    private static void write(OutputStream out, String text) throws Exception
    {
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** The rows of the backed-up tables and the files the backup covers, as text. */
    private String snapshot() throws Exception
    {
        StringBuilder sb = new StringBuilder();
        // Reads the database file directly and read-only, so the rows are seen as stored,
        // independent of ClockDatabase.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("brinolio_db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        for (String table : new String[]{"clocks", "measurement", "measurement_part"})
        {
            // Ordering by _id makes equal contents produce equal text whatever order the rows were
            // inserted in.
            try (Cursor cursor = raw.rawQuery("select * from " + table + " order by _id", null))
            {
                while (cursor.moveToNext())
                {
                    sb.append(table);
                    for (int i = 0; i < cursor.getColumnCount(); i++)
                    {
                        sb.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
                    }
                    sb.append('\n');
                }
            }
        }
        raw.close();
        // The TreeMap sorts files by relative path, so the order in which Files.walk visits them
        // cannot change the snapshot.
        TreeMap<String, String> files = new TreeMap<>();
        for (File dir : new File[]{app.getBeatErrorDir(), app.getPicturesDir(), app.getPreferredSoundDir()})
        {
            Files.walk(dir.toPath()).filter(Files::isRegularFile).forEach(p ->
            {
                try
                {
                    files.put(dir.toPath().relativize(p).toString(), Arrays.toString(Files.readAllBytes(p)));
                }
                catch (Exception e)
                {
                    // The forEach lambda cannot throw checked exceptions, so read failures are
                    // rethrown unchecked and fail the test.
                    throw new RuntimeException(e);
                }
            });
        }
        return sb.append(files).toString();
    }

    /** An empty database and none of the files, as on a new device. */
    private void wipe() throws Exception
    {
        app.deleteDatabase("brinolio_db");
        TestDatabase.reopen();
        for (File dir : new File[]{app.getBeatErrorDir(), app.getPicturesDir(), app.getPreferredSoundDir()})
        {
            // Reverse path order visits children before their parents, so directories are already
            // empty when deleted; the root directory itself is kept.
            Files.walk(dir.toPath()).sorted(Collections.reverseOrder()).map(java.nio.file.Path::toFile)
                    .filter(f -> !f.equals(dir)).forEach(File::delete);
        }
    }

    private static BackupActivity start()
    {
        return Robolectric.buildActivity(BackupActivity.class).setup().get();
    }

    private static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        // Idling runs whatever the task posted back to the main thread, so the click's whole
        // effect is visible when this returns.
        ShadowLooper.idleMainLooper();
    }

    private static void chooseInDialog(int item)
    {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the row at the given position in the latest list dialog, as a user picking that
        // item would.
        items.performItemClick(items.getChildAt(item), item, item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backupWritesTheZipAndRestoreIntoAnEmptyDatabaseBringsEverythingBack() throws Exception
    {
        String before = snapshot();
        BackupActivity activity = start();
        // With the inline executor set in setUp, the backup has finished writing the zip when this
        // returns.
        click(activity, R.id.backup);

        TreeSet<String> entries = new TreeSet<>();
        try (ZipFile file = new ZipFile(zip))
        {
            for (ZipEntry entry : Collections.list(file.entries()))
            {
                entries.add(entry.getName());
            }
            assertEquals("csv1", new String(file.getInputStream(file.getEntry("watch1/measurement1/part1/part.csv")).readAllBytes(), "UTF-8"));
        }
        // Each clock becomes watchN and its measurement measurementN; part index 0 of clock 1
        // appears as part1 and index 1 of clock 2 as part2.
        assertEquals(new TreeSet<>(List.of("watch1/watch_data.json", "watch1/images/front.jpg",
                "watch1/measurement1/measurement_data.json", "watch1/measurement1/part1/part.json",
                "watch1/measurement1/part1/part.csv", "watch1/measurement1/part1/part.sd", "watch1/measurement1/part1/part.flac",
                "watch2/watch_data.json", "watch2/measurement2/measurement_data.json", "watch2/measurement2/part2/part.json",
                "watch2/measurement2/part2/part.csv", "watch2/measurement2/part2/part.sd",
                "watch2/measurement2/part2/part.flac0", "watch2/measurement2/part2/part.flac1")), entries);
        assertEquals(DateUtils.formatDateTime(activity, zip.lastModified(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME),
                ((TextView) activity.findViewById(R.id.last_backup)).getText().toString());
        // A zip this small is shown as 0.00 MB, followed by its exact byte count.
        assertEquals("0.00 MB (" + zip.length() + " bytes)", ((TextView) activity.findViewById(R.id.backup_size)).getText().toString());
        assertTrue(activity.findViewById(R.id.send_backup).isEnabled());

        wipe();
        // Checks that the wipe really changed something, so the final equality proves the restore.
        assertNotEquals(before, snapshot());
        click(activity, R.id.restore_backup);
        // Item 0 restores from the local zip, as the matching snapshot afterwards shows.
        chooseInDialog(0);
        assertEquals(before, snapshot());
        assertTrue(activity.findViewById(R.id.backup).isEnabled());
    }

    @Test
    public void aFailedBackupKeepsThePreviousZipAndSaysSo() throws Exception
    {
        BackupActivity activity = start();
        click(activity, R.id.backup);
        byte[] good = Files.readAllBytes(zip.toPath());
        // Removes the first file written for measurement 2, part 1, so the second backup cannot
        // complete.
        MeasurementFiles.fileFor(2, 1, 0).delete();
        click(activity, R.id.backup);
        // The failed run must leave the earlier zip byte for byte as it was.
        assertTrue(Arrays.equals(good, Files.readAllBytes(zip.toPath())));
        assertEquals(activity.getString(R.string.backup_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBackupRunningAcrossARotationEnablesTheNewScreensButtons()
    {
        List<Runnable> pending = new ArrayList<>();
        // Tasks are collected instead of run, so the backup is still pending while the activity is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class).setup();
        click(controller.get(), R.id.backup);
        controller.recreate();
        // The recreated screen starts with its buttons disabled while the old screen's task has
        // not yet reported.
        assertFalse(controller.get().findViewById(R.id.backup).isEnabled());
        // Running the queued task and idling delivers its result to the new activity instance
        // rather than the destroyed one.
        pending.get(0).run();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().findViewById(R.id.backup).isEnabled());
    }

    @Test
    public void importRestoresAPickedZipAndSendSharesTheBackup() throws Exception
    {
        String before = snapshot();
        BackupActivity activity = start();
        click(activity, R.id.backup);
        byte[] picked = Files.readAllBytes(zip.toPath());
        // Deleting the local zip as well as the data leaves restore nothing local to offer.
        zip.delete();
        wipe();

        // Without a local backup, restore goes straight to the picker.
        click(activity, R.id.restore_backup);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/zip", pick.getType());
        Uri uri = Uri.parse("content://downloads/backup.zip");
        // The fake content resolver serves the bytes of the earlier backup under the picked URI.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picked));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        assertEquals(before, snapshot());
        // A picked archive is also copied to the local zip path, byte for byte.
        assertTrue(Arrays.equals(picked, Files.readAllBytes(zip.toPath())));

        click(activity, R.id.send_backup);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        // The receiving app needs the read grant to open the FileProvider URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(FileProvider.getUriForFile(activity, "com.brinolio.fileprovider", zip), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void damagedZipIsLoggedAndRestoresNothing() throws Exception
    {
        wipe();
        String empty = snapshot();
        // Plain text under the zip's name makes the archive unreadable.
        write(new FileOutputStream(zip), "not a zip file");
        BackupActivity activity = start();
        click(activity, R.id.restore_backup);
        chooseInDialog(0);
        assertEquals(empty, snapshot());
        // The ZipException from opening the archive is the first entry logged under the
        // "Crashlytics" tag.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).throwable instanceof ZipException);
        assertTrue(activity.findViewById(R.id.restore_backup).isEnabled());
        // The progress bar still reaches 100 after a failed restore, and the restore button is
        // enabled again.
        assertEquals(100, ((android.widget.ProgressBar) activity.findViewById(R.id.progress)).getProgress());
    }
}
