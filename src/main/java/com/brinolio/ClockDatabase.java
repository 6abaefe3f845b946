/*
 * Wraps one SQLite database of clocks, their measurements, each measurement's parts and one chosen
 * image per clock. init must run once before getInstance returns anything but null; it opens the
 * database through DatabaseHelper, which creates the schema at version 7 or upgrades older
 * versions step by step. Measurements link to clocks by clock_id and parts link to measurements by
 * measurement_id, and the delete methods walk that chain so rows, audio files, result files and
 * pictures go together. beginTransaction, markSuccessful and endTransaction expose the database
 * transaction to callers, who must pair them.
 */
package com.brinolio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import app.photo.ImageCache;
import app.report.CustomizeImagesDialog;
import com.brinolio.flac.FlacFileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public final class ClockDatabase {
    /**
     * Set once by init; null until then.
     */
    private static ClockDatabase instance;
    private SQLiteDatabase database;

    private ClockDatabase() {
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Shared by the setters below; an id with no row leaves the table unchanged.
     */
    private void updateMeasurement(long measurementId, ContentValues cv) {
        database.update("measurement", cv, "_id=?", new String[]{Long.toString(measurementId)});
    }

    /**
     * Returns an empty ContentValues, not null, when no row has that id.
     */
    public ContentValues getMeasurement(long measurementId) {
        final ContentValues result = new ContentValues();
        final Cursor cursor = database.rawQuery("select * from measurement where _id=?", new String[]{Long.toString(measurementId)});
        try {
            if (cursor.moveToFirst()) {
                android.database.DatabaseUtils.cursorRowToContentValues(cursor, result);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Null until init has been called.
     */
    public static ClockDatabase getInstance() {
        return instance;
    }

    static void init(Context context) {
        // Later calls do nothing, so the first context passed is the one the helper keeps.
        if (instance == null) {
            instance = new ClockDatabase();
            DatabaseHelper helper = new DatabaseHelper(context);
            // getWritableDatabase runs onCreate or onUpgrade as the stored version requires.
            instance.database = helper.getWritableDatabase();
        }
    }

    /**
     * Null columns select all columns, which getParts relies on.
     */
    private Cursor queryParts(long measurementId, String[] columns) {
        final String where = "measurement_id=?";
        return database.query("measurement_part", columns, where, new String[]{Long.toString(measurementId)}, null, null, null);
    }

    private Cursor queryPartFiles(long measurementId) {
        return queryParts(measurementId, new String[]{"beat_error_file", "algorithms_file"});
    }

    public void setComment(long measurementId, String text) {
        final ContentValues cv = new ContentValues();
        cv.put("comment", text);
        updateMeasurement(measurementId, cv);
    }

    /**
     * Associates a measurement with a clock.
     */
    void setMeasurementClock(long measurementId, long clockId) {
        final ContentValues cv = new ContentValues();
        cv.put("clock_id", clockId);
        updateMeasurement(measurementId, cv);
    }

    /**
     * Only has effect between beginTransaction and endTransaction; endTransaction then commits
     * instead of rolling back.
     */
    public void markSuccessful() {
        database.setTransactionSuccessful();
    }

    public boolean hasMeasurement(long clockId, long measurementId) {
        try {
            // count(1) always yields one row, so a clock and measurement pair that does not exist
            // gives 0 and false.
            final long rows = DatabaseUtils.longForQuery(database, "select count(1) from measurement where clock_id=? and _id=?", new String[]{Long.toString(clockId), Long.toString(measurementId)});
            return rows > 0;
        } catch (SQLiteDoneException e) {
            return false;
        }
    }

    public int getHebewinkel(long clockId) {
        // no row for this clock
        try {
            return (int) DatabaseUtils.longForQuery(database, "select hebewinkel from clocks where _id=?", new String[]{Long.toString(clockId)});
        } catch (SQLiteDoneException e) {
            return 0;
        }
    }

    public void setFrequency(long measurementId, float frequency) {
        final ContentValues cv = new ContentValues();
        cv.put("frequency", frequency);
        updateMeasurement(measurementId, cv);
    }

    public void deleteSignalFiles(long measurementId) {
        // Each part's signal_file name is looked up in the preferred sound directory, and one name
        // can match several FLAC files.
        final Cursor cursor = queryParts(measurementId, new String[]{"signal_file"});
        if (cursor.moveToFirst()) {
            final File fileDir = TPApp.getInstance().getPreferredSoundDir();
            final int index = cursor.getColumnIndex("signal_file");
            do {
                final String fileName = cursor.getString(index);
                // Null or empty names are skipped, so a second call for the same measurement
                // touches no files.
                if (fileName != null && fileName.length() > 0) {
                    List<File> snd = FlacFileUtils.listFlacFiles(fileDir, fileName);
                    for (File file : snd) {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            } while (cursor.moveToNext());
            // After the loop every part of the measurement gets an empty signal_file, whether or
            // not any file existed.
            final ContentValues cv = new ContentValues(1);
            cv.put("signal_file", "");
            database.update("measurement_part", cv, "measurement_id=?", new String[]{Long.toString(measurementId)});
        }
        cursor.close();
    }

    /**
     * Null when the part does not exist or belongs to another measurement, unlike getMeasurement,
     * which returns empty values.
     */
    public ContentValues getMeasurementPart(long measurementId, long partId) {
        final String where = "measurement_id=? and _id=?";
        final Cursor cursor = database.query("measurement_part", null, where, new String[]{Long.toString(measurementId), Long.toString(partId)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                return cv;
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    public void deleteMeasurement(long measurementId) {
        // Errors during file cleanup are swallowed so the rows below are still deleted.
        try {
            Cursor cursor = queryPartFiles(measurementId);
            if (cursor != null) {
                final TPApp app = TPApp.getInstance();
                while (cursor.moveToNext()) {
                    final String beatErrorFile = cursor.getString(cursor.getColumnIndex("beat_error_file"));
                    final String algorithmsFile = cursor.getString(cursor.getColumnIndex("algorithms_file"));
                    // Both result files go through the same deletion method.
                    app.deleteBeatErrorFile(beatErrorFile);
                    app.deleteBeatErrorFile(algorithmsFile);
                }
                cursor.close();
            }
            deleteSignalFiles(measurementId);
        } catch (Exception e) {
            // ignored
        }
        final String[] selectionArgs = {Long.toString(measurementId)};
        // The measurement and its parts are removed in one transaction, so both deletes commit or
        // neither does.
        database.beginTransaction();
        try {
            database.delete("measurement", "_id=?", selectionArgs);
            database.delete("measurement_part", "measurement_id=?", selectionArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    void deleteClock(long clockId) {
        // Its measurements go first, each with its parts and files.
        final Cursor measurements = database.rawQuery("select _id from measurement where clock_id=?", new String[]{Long.toString(clockId)});
        // Each deleteMeasurement call runs its own transaction while this cursor stays open.
        while (measurements.moveToNext()) {
            deleteMeasurement(measurements.getLong(0));
        }
        measurements.close();
        database.delete("clocks", "_id=?", new String[]{Long.toString(clockId)});
        database.delete("watch_images", "clock_id=?", new String[]{Long.toString(clockId)});
        // The watch's photos go with it.
        final File pictures = TPApp.getInstance().getPictureFile(clockId);
        // listFiles gives null when the directory is absent, which skips the loop; the directory
        // delete afterwards only succeeds once it is empty.
        final File[] images = pictures.listFiles();
        if (images != null) {
            for (File image : images) {
                image.delete();
            }
        }
        pictures.delete();
        // Also drops the stored image settings for this clock.
        CustomizeImagesDialog.clearImageSettings(clockId);
    }

    public void insertPartValues(ContentValues cv) {
        database.insert("measurement_part", null, cv);
    }

    public long saveClock(long clockId, ContentValues clock) {
        // -1 means a new clock and the insert's row id is returned; otherwise the given id is
        // returned even if no row matched.
        if (clockId == -1) {
            return database.insert("clocks", null, clock);
        } else {
            database.update("clocks", clock, "_id=?", new String[]{Long.toString(clockId)});
            return clockId;
        }
    }

    /**
     * Only clock_id is set; the numeric columns take their table defaults of 0 and comment stays
     * null until set.
     */
    public long insertMeasurement(long clockId) {
        final ContentValues cv = new ContentValues();
        cv.put("clock_id", clockId);
        return database.insert("measurement", null, cv);
    }

    public Cursor getParts(long measurementId) {
        return queryParts(measurementId, null);
    }

    /**
     * Returns the new part's row id, or -1 if the insert fails.
     */
    public long insertMeasurementPart(long measurementId, int lage, long time, String signalFile, String beatErrorFile, String algorithmsFile) {
        final ContentValues cv = new ContentValues();
        cv.put("measurement_id", measurementId);
        cv.put("lage", lage);
        cv.put("time", time);
        cv.put("beat_error_file", beatErrorFile);
        cv.put("signal_file", signalFile);
        cv.put("algorithms_file", algorithmsFile);
        return database.insert("measurement_part", null, cv);
    }

    public void updateMeasurementData(long measurementId, long millis, int beatError, float beatErrorFloat, float repere, int amplitude) {
        final ContentValues cv = new ContentValues();
        cv.put("millis", millis);
        cv.put("beat_error", beatError);
        cv.put("beat_error_float", beatErrorFloat);
        cv.put("repere", repere);
        cv.put("amplitude", amplitude);
        updateMeasurement(measurementId, cv);
    }

    /**
     * Picks the first valid image in the clock's picture directory other than imageFile. The
     * clock's old image rows are removed first, so that image is then its only row.
     */
    public void updateWatchImage(long clockId, File imageFile) {
        final TPApp app = TPApp.getInstance();
        final File storage = app.getPictureFile(clockId);
        ContentValues image = null;
        // If the directory is missing or listing fails, image stays null and the clock is left
        // with no image row.
        if (storage.exists() && storage.isDirectory()) {
            try {
                File[] files = storage.listFiles();
                if (files != null) {
                    ImageCache cache = app.getCache();
                    for (File file : files) {
                        // imageFile itself is never chosen, so only a different valid image can
                        // take its place.
                        if (!imageFile.equals(file) && cache.isValidImage(file)) {
                            image = new ContentValues();
                            image.put("clock_id", clockId);
                            image.put("file_name", file.getName());
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }
        database.delete("watch_images", "clock_id=?", new String[]{Long.toString(clockId)});
        if (image != null) {
            database.insert("watch_images", null, image);
        }
    }

    /**
     * Replaces the clock's image row without checking the file, unlike updateWatchImage.
     */
    void saveWatchImage(long clockId, File imageFile) {
        database.delete("watch_images", "clock_id=?", new String[]{Long.toString(clockId)});
        final ContentValues image = new ContentValues();
        image.put("clock_id", clockId);
        image.put("file_name", imageFile.getName());
        database.insert("watch_images", null, image);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Holds the measurement cursor and one open parts cursor per measurement id; whoever receives
     * it owns every cursor inside and must close them.
     */
    public static final class ClockHistory {
        private final Cursor measurementsCursor;
        /**
         * Raw map from Long measurement id to Cursor.
         */
        private final HashMap partCursors;

        ClockHistory(Cursor measurementsCursor, HashMap partCursors) {
            this.measurementsCursor = measurementsCursor;
            this.partCursors = partCursors;
        }

        public Cursor getMeasurements() {
            return measurementsCursor;
        }

        public Cursor getParts(long measurementId) {
            // The id is autoboxed to Long, matching the keys that getClockHistory puts; an id not
            // in the history gives null.
            return (Cursor) partCursors.get(measurementId);
        }
    }

    public ClockHistory getClockHistory(long clockId) {
        // time is each measurement's earliest part time; measurements with no parts get a null
        // time and are left out, and the rest come newest first.
        final Cursor measurementsCursor = database.rawQuery("select _id,comment,frequency,millis,beat_error,beat_error_float,repere,amplitude,(select min(time) from measurement_part where measurement._id=measurement_id) as time from measurement where clock_id=? and time is not null order by time desc", new String[]{Long.toString(clockId)});
        // The row count is only the initial capacity.
        final HashMap partCursors = new HashMap(measurementsCursor.getCount());
        if (measurementsCursor.moveToFirst()) {
            final int idColumn = measurementsCursor.getColumnIndex("_id");
            do {
                final long id = measurementsCursor.getLong(idColumn);
                // One parts query per measurement, all open at the same time.
                final Cursor cursor = getParts(id);
                partCursors.put(id, cursor);
            } while (measurementsCursor.moveToNext());
        }
        return new ClockHistory(measurementsCursor, partCursors);
    }

    /**
     * Retrieves clock values for id.
     *
     * @param clockId id of clock or -1 for default values
     * @return values of clock or defaults for -1
     */
    ContentValues getClockValues(long clockId) {
        final Cursor cursor = database.rawQuery("select * from clocks where _id=?", new String[]{Long.toString(clockId)});
        try {
            final ContentValues result = new ContentValues(cursor.getColumnCount());
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, result);
                // _id is dropped and the id is returned under clock_id instead.
                result.remove("_id");
            } else {
                result.put("hersteller", "");
                result.put("modell", "");
                result.put("gehaeuserev", "");
            }
            result.put("clock_id", clockId);
            return result;
        } finally {
            cursor.close();
        }
    }

    public long findClockId(ContentValues selection, long excludeId) {
        final String[] args = new String[]{selection.getAsString("hersteller"), selection.getAsString("modell"), selection.getAsString("gehaeuserev")};
        final Cursor cursor = database.rawQuery("select _id from clocks where hersteller=? and modell=? and gehaeuserev=?", args);
        if (cursor != null) {
            long result = -1;
            // Example: matches 4, 7 and 9 with excludeId 7 give 7; with excludeId 5 they give 4.
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_id");
                do {
                    long clockId = cursor.getLong(index);
                    // prefer excludeId, otherwise take the first match
                    if (result == -1 || clockId == excludeId) {
                        result = clockId;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
        return -1;
    }

    public ContentValues getClockForMeasurement(long measurementId) {
        // Stays -1 when no measurement has this id, so getClockValues returns the default empty
        // names.
        long clockId = -1;
        try {
            clockId = DatabaseUtils.longForQuery(database, "select clock_id from measurement where _id=?", new String[]{Long.toString(measurementId)});
        } catch (SQLiteDoneException e) {
            // no such measurement
        }
        return getClockValues(clockId);
    }

    public Cursor getAllClocks() {
        return database.rawQuery("select * from clocks", null);
    }

    File getWatchImage(long clockId) {
        // Null when there is no row or the named file is no longer a regular file in the clock's
        // picture directory.
        final Cursor cursor = database.rawQuery("select file_name from watch_images where clock_id=?", new String[]{Long.toString(clockId)});
        try {
            if (cursor.moveToFirst()) {
                final String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                final File dir = TPApp.getInstance().getPictureFile(clockId);
                File imageCandidate = new File(dir, fileName);
                if (imageCandidate.exists() && imageCandidate.isFile()) {
                    return imageCandidate;
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    Cursor getClocksWithLatest() {
        // Each latest value comes from the measurement with the largest millis for that clock,
        // chosen separately in each subquery; clocks without measurements get nulls.
        return database.rawQuery("select *,(select frequency from measurement where clock_id=clocks._id order by millis desc limit 1) as frequency,(select beat_error from measurement where clock_id=clocks._id order by millis desc limit 1) as beat_error,(select beat_error_float from measurement where clock_id=clocks._id order by millis desc limit 1) as beat_error_float from clocks", null);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Version 7 matches the last step in onUpgrade; a new version needs a new step there
            // and the same change in onCreate.
            super(context, "brinolio_db", null, 7);
        }

        /**
         * Fills watch_images on a background thread with the first valid image of each clock; the
         * upgrade returns without waiting for it.
         */
        private void indexWatchImages(SQLiteDatabase db) {
            new AsyncTask<SQLiteDatabase, Void, Void>() {
                @Override
                protected Void doInBackground(SQLiteDatabase... args) {
                    final SQLiteDatabase db = args[0];
                    Cursor clocks = db.rawQuery("select _id from clocks", null);
                    if (clocks.moveToFirst()) {
                        final TPApp app = TPApp.getInstance();
                        final ImageCache cache = app.getCache();
                        // One ContentValues is reused; both keys are overwritten before each
                        // insert.
                        final ContentValues values = new ContentValues();
                        final int idColumn = clocks.getColumnIndex("_id");
                        do {
                            final long clockId = clocks.getLong(idColumn);
                            final File storage = app.getPictureFile(clockId);
                            if (storage.exists() && storage.isDirectory()) {
                                try {
                                    File[] files = storage.listFiles();
                                    if (files != null) {
                                        for (File file : files) {
                                            if (cache.isValidImage(file)) {
                                                values.put("clock_id", clockId);
                                                values.put("file_name", file.getName());
                                                db.insert("watch_images", null, values);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // ignored
                                }
                            }
                        } while (clocks.moveToNext());
                    }
                    clocks.close();
                    return null;
                }
            }.execute(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database gets the full version 7 schema at once and no upgrade steps.
            db.execSQL("create table clocks (_id integer primary key autoincrement," +
                    "hersteller text," +
                    "modell text," +
                    "gehaeuserev text," +
                    "gehaeusematerial integer," +
                    "seriennr text," +
                    "kaliber text," +
                    "modelldatum integer," +
                    "preis integer," +
                    "waehrung text," +
                    "boxed integer," +
                    "papiere integer," +
                    "revisions_datum integer," +
                    "revisions_belege integer," +
                    "hebewinkel int," +
                    "beschreibung text" +
                    ")");
            db.execSQL("create table measurement (_id integer primary key autoincrement,clock_id integer,comment text," +
                    "frequency float default 0,millis int default 0,beat_error int default 0," +
                    "repere float default 0,amplitude int default 0,beat_error_float float default 0)");
            db.execSQL("create table measurement_part (_id integer primary key autoincrement,measurement_id integer,lage integer,time integer," +
                    "signal_file text," + // flac audio file
                    "beat_error_file text," +
                    "algorithms_file text" +
                    ")");
            db.execSQL("create table watch_images (_id integer primary key autoincrement,clock_id integer,file_name text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each step applies to every version below its threshold, so an older database
            // receives all later steps in order; tables created in the first step are already
            // complete.
            if (oldVersion < 2) {
                // If any of these creates fails, control falls through to the version 3 and later
                // steps.
                try {
                    db.execSQL("create table clocks (_id integer primary key autoincrement,hersteller text,modell text,gehaeuserev text,gehaeusematerial integer,seriennr text,kaliber text,modelldatum integer,preis integer,waehrung text,boxed integer,papiere integer,revisions_datum integer,revisions_belege integer,hebewinkel int,beschreibung text)");
                    db.execSQL("create table measurement (_id integer primary key autoincrement,clock_id integer,comment text,frequency float default 0,millis int default 0,beat_error int default 0,repere float default 0,amplitude int default 0,beat_error_float float default 0)");
                    db.execSQL("create table measurement_part (_id integer primary key autoincrement,measurement_id integer,lage integer,time integer,signal_file text,beat_error_file text,algorithms_file text)");
                    // These tables already have every later column, so only watch_images is left.
                    db.execSQL("create table watch_images (_id integer primary key autoincrement,clock_id integer,file_name text)");
                    return;
                } catch (SQLiteException e) {
                    // tables may already exist
                }
            }
            if (oldVersion < 3) {
                // new column hebewinkel
                db.execSQL("alter table clocks add hebewinkel int default 0");
            }
            if (oldVersion < 4) {
                // new column comment
                db.execSQL("alter table measurement add comment text");
            }
            if (oldVersion < 5) {
                // new table watch_images
                db.execSQL("create table watch_images (_id integer primary key autoincrement,clock_id integer,file_name text)");
                // watch_images is created just above, before the background indexing inserts into
                // it.
                indexWatchImages(db);
            }
            if (oldVersion < 6) {
                db.execSQL("alter table measurement add frequency float default 0");
                db.execSQL("alter table measurement add millis int default 0");
                db.execSQL("alter table measurement add beat_error int default 0");
                db.execSQL("alter table measurement add repere float default 0");
                db.execSQL("alter table measurement add amplitude int default 0");
            }
            if (oldVersion < 7) {
                db.execSQL("alter table measurement add beat_error_float float default 0");
            }
        }
    }
}
