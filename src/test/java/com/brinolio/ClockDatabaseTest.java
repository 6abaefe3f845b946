/*
 * Checks ClockDatabase against the app's SQLite file brinolio_db. It covers saving and finding
 * clocks, measurements with their parts, the latest measurement per clock, watch images, deleting
 * a clock with everything that belongs to it, and upgrading older schema versions. Each test
 * starts from TestDatabase.reopen. The count helper reads the same file through its own read-only
 * connection, so deletions are checked in the tables themselves. The upgrade test builds a bare
 * old file by hand, then reopens it so the helper upgrades it.
 */
package com.brinolio;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClockDatabaseTest
{
    /**
     * Builds a clock row with fixed "hersteller", "gehaeuserev" and "hebewinkel" values and the
     * given "modell". findClockId looks a clock up by such values, so "X" and "Y" stay distinct.
     */
    private static ContentValues clock(String modell)
    {
        ContentValues cv = new ContentValues();
        cv.put("hersteller", "Acme");
        cv.put("modell", modell);
        cv.put("gehaeuserev", "R1");
        cv.put("hebewinkel", 52);
        return cv;
    }

    private static int count(String sql, long id)
    {
        // The connection is opened read-only and closed in finally, apart from the helper's own
        // connection.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("brinolio_db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = raw.rawQuery(sql, new String[]{Long.toString(id)}))
        {
            // count(*) without grouping always yields exactly one row.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
        finally
        {
            raw.close();
        }
    }

    @Test
    public void clocksMeasurementsAndDelete() throws Exception
    {
        ClockDatabase db = TestDatabase.reopen();
        // -1 inserts a new clock and returns its id.
        long id = db.saveClock(-1, clock("X"));
        long other = db.saveClock(-1, clock("Y"));
        assertEquals("X", db.getClockValues(id).getAsString("modell"));
        assertEquals(52, db.getHebewinkel(id));
        assertEquals(other, db.findClockId(clock("Y"), -1));

        // older is given millis 1000 and newer 2000 below, and this decides which one counts as
        // the latest.
        long older = db.insertMeasurement(id);
        db.updateMeasurementData(older, 1000, 4, 4.2f, 0.3f, 280);
        db.setFrequency(older, 6f);
        long newer = db.insertMeasurement(id);
        // The two parts take indexes 0 and 1 and file names built from the measurement id.
        db.insertMeasurementPart(newer, 0, 5000, "rec", newer + "_0.csv", newer + "_0.sd");
        db.insertMeasurementPart(newer, 1, 6000, "rec2", newer + "_1.csv", newer + "_1.sd");
        db.updateMeasurementData(newer, 2000, 7, 7.5f, 0.1f, 300);
        db.setFrequency(newer, 8f);
        assertTrue(db.hasMeasurement(id, newer));
        assertEquals(2, db.getParts(newer).getCount());
        assertEquals("X", db.getClockForMeasurement(newer).getAsString("modell"));

        // The newest measurement (largest millis) gives the latest rate of each clock.
        Cursor latest = db.getClocksWithLatest();
        // There is one row per clock, including "Y", which has no measurement.
        assertEquals(2, latest.getCount());
        while (latest.moveToNext())
        {
            long clockId = latest.getLong(latest.getColumnIndex("_id"));
            int column = latest.getColumnIndex("frequency");
            if (clockId == id)
            {
                assertEquals(8f, latest.getFloat(column), 0f);
                assertEquals(7.5f, latest.getFloat(latest.getColumnIndex("beat_error_float")), 0f);
            }
            else
            {
                // With no measurement, the clock's frequency is null, not 0.
                assertTrue(latest.isNull(column));
            }
        }
        latest.close();
        ClockDatabase.ClockHistory history = db.getClockHistory(id);
        assertEquals(1, history.getMeasurements().getCount());
        assertEquals(2, history.getParts(newer).getCount());

        // An image row names a file in the clock's picture folder.
        File pictures = TPApp.getInstance().getPictureFile(id);
        pictures.mkdirs();
        File image = new File(pictures, "a.jpg");
        assertTrue(image.createNewFile());
        // A watch image row stores the file, and getWatchImage returns an equal File.
        db.saveWatchImage(id, image);
        assertEquals(image, db.getWatchImage(id));
        // The beat error files of the parts go with the measurement.
        File csv = new File(TPApp.getInstance().getBeatErrorDir(), newer + "_0.csv");
        // The part's file is created so that its removal by deleteClock can be observed.
        assertTrue(csv.createNewFile());

        // Deleting "X" must remove its measurements, their parts, its image rows and the parts'
        // beat error files, and leave "Y" untouched.
        db.deleteClock(id);
        assertEquals(-1, db.findClockId(clock("X"), -1));
        assertEquals(0, count("select count(*) from measurement where clock_id=?", id));
        assertEquals(0, count("select count(*) from measurement_part where measurement_id=?", newer));
        assertEquals(0, count("select count(*) from watch_images where clock_id=?", id));
        assertNull(db.getWatchImage(id));
        assertFalse(csv.exists());
        assertEquals(other, db.findClockId(clock("Y"), -1));
    }

    /**
     * Deletes any existing brinolio_db and creates an empty file with only its user version set,
     * so the next reopen upgrades from that version.
     */
    private static SQLiteDatabase createOld(int version)
    {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("brinolio_db");
        SQLiteDatabase.deleteDatabase(file);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.setVersion(version);
        return old;
    }

    @Test
    public void upgradeAddsLaterColumnsOnce() throws Exception
    {
        // Version 3: clocks with hebewinkel, measurement without comment and rate columns.
        SQLiteDatabase old = createOld(3);
        old.execSQL("create table clocks (_id integer primary key autoincrement,hersteller text,modell text,gehaeuserev text,gehaeusematerial integer,seriennr text,kaliber text,modelldatum integer,preis integer,waehrung text,boxed integer,papiere integer,revisions_datum integer,revisions_belege integer,hebewinkel int default 0,beschreibung text)");
        old.execSQL("create table measurement (_id integer primary key autoincrement,clock_id integer)");
        old.execSQL("create table measurement_part (_id integer primary key autoincrement,measurement_id integer,lage integer,time integer,signal_file text,beat_error_file text,algorithms_file text)");
        // The new table's first row gets id 1 and belongs to clock 4, and it must survive the
        // upgrade.
        old.execSQL("insert into measurement (clock_id) values (4)");
        old.close();
        ClockDatabase db = TestDatabase.reopen();
        // These calls write columns that the table only has once the upgrade has added them.
        db.setComment(1, "kept");
        db.updateMeasurementData(1, 10, 3, 3.5f, 0.2f, 290);
        ContentValues measurement = db.getMeasurement(1);
        assertEquals("kept", measurement.getAsString("comment"));
        assertEquals(3.5f, measurement.getAsFloat("beat_error_float"), 0f);
        // The frequency column added by the upgrade holds 0 for the existing row, not null.
        assertEquals(0f, measurement.getAsFloat("frequency"), 0f);
        // The watch_images table exists after the upgrade, so reading clock 4 returns null without
        // an error.
        assertNull(db.getWatchImage(4));

        // Version 1 without tables: the first step creates the whole schema and adds nothing twice.
        createOld(1).close();
        // Reopening the bare version 1 file runs every upgrade step from the first.
        db = TestDatabase.reopen();
        long id = db.saveClock(-1, clock("Z"));
        long m = db.insertMeasurement(id);
        db.updateMeasurementData(m, 10, 3, 3.5f, 0.2f, 290);
        // Reading back 52 shows that the clocks table got its "hebewinkel" column along the way.
        assertEquals(52, db.getHebewinkel(id));
        assertEquals(3.5f, db.getMeasurement(m).getAsFloat("beat_error_float"), 0f);
        assertNull(db.getWatchImage(id));
    }
}
