package app.measure;

import android.content.ContentValues;
import android.database.Cursor;

import com.brinolio.ClockDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Source for accessing the test data.
 *
 */
public final class MeasurementData {

	private final ContentValues extraValues;

	private final long measurementId;

	private final long[] times;

	private final int[] positions;

	private final String[] signalFiles, beatErrorFiles;

	private final ContentValues measurementValues;

	private ArrayList readings;

	private int readingsStep;

	public MeasurementData(long measurementId, boolean hasUserValues) {
		this.measurementId = measurementId;

		final ClockDatabase data = ClockDatabase.getInstance();

		// Read the test data and the user clock data
		measurementValues = data.getMeasurement(measurementId);
		// Null unless hasUserValues is set.
		extraValues = hasUserValues ? data.getClockForMeasurement(measurementId) : null;

		// Read the individual steps with their positions, times and data files
		final Cursor curs = data.getParts(measurementId);
		// The arrays are sized by row count and filled in cursor order.
		final int count = curs.getCount();
		positions = new int[count];
		times = new long[count];
		signalFiles = new String[count];
		beatErrorFiles = new String[count];
		try {
			final int lageColumn = curs.getColumnIndex("lage");
			final int timeColumn = curs.getColumnIndex("time");
			final int signalFileColumn = curs.getColumnIndex("signal_file");
			final int beatErrorFileColumn = curs.getColumnIndex("beat_error_file");

			int row = 0;
			while (curs.moveToNext()) {
				positions[row] = curs.getInt(lageColumn);
				times[row] = curs.getLong(timeColumn);
				signalFiles[row] = curs.getString(signalFileColumn);
				beatErrorFiles[row] = curs.getString(beatErrorFileColumn);
				++row;
			}
			curs.close();
		} catch (Throwable e) {
			// On an error the cursor is still closed, and the rows not yet read stay 0 or null.
			curs.close();
		}
	}


	/**
	 * The container for one row of signal data
	 */
	public static final class Reading {

		public final float beatError;

		public final int altLevel;

		public final int drift;

		public final float preciseRate;

		public final int amplitudeLevel;

		public final long time;

		public final int rate;

		public final int level;

		public final int amplitude;

		Reading(long time, int rate, float preciseRate, int drift, float beatError, int amplitude, int level, int altLevel, int amplitudeLevel) {
			this.time = time;
			this.rate = rate;
			this.preciseRate = preciseRate;
			this.drift = drift;
			this.beatError = beatError;
			this.amplitude = amplitude;
			this.level = level;
			this.altLevel = altLevel;
			this.amplitudeLevel = amplitudeLevel;
		}

	}

	/**
	 * Return the readings for a given measurement step
	 * @param stepIndex the step
	 * @return the readings
	 * @throws IOException if the beat error file cannot be read
	 */
	public ArrayList readSamples(int stepIndex) throws IOException {
		if (readings == null || readingsStep != stepIndex) {
			final ArrayList rows = new ArrayList();
			// Type 0 reads the file through an inflater.
			InputStream input = MeasurementFiles.openInputNamed(beatErrorFiles[stepIndex], 0);
			InputStreamReader reader = new InputStreamReader(input);
			LineNumberReader lineReader = new LineNumberReader(reader, 8096);

			try {
				String line;
				do {
					line = lineReader.readLine();
					if (line != null) {
						// Semicolon-separated values. Lines with fewer than three fields are skipped,
						// and a non-numeric field throws NumberFormatException.
						final String[] fields = line.split(";");
						if (fields.length >= 3) {
							long time = Long.parseLong(fields[0]);
							int rate = Integer.parseInt(fields[1]);
							int drift = Integer.parseInt(fields[2]);

							int amplitude, level, altLevel, amplitudeLevel;
							float preciseRate, beatError;
							if (fields.length >= 8) {
								// Scaled by 1/1000, so 1250 becomes 1.25f.
								beatError = Integer.parseInt(fields[3]) / 1000.0f;
								amplitude = Integer.parseInt(fields[4]);
								level = Integer.parseInt(fields[5]);
								altLevel = Integer.parseInt(fields[6]);
								amplitudeLevel = Integer.parseInt(fields[7]);
								if (fields.length >= 10) {
									preciseRate = Integer.parseInt(fields[9]) / 1000.0f;
								} else {
									// Without a tenth field, the precise rate falls back to the rate.
									preciseRate = rate;
								}
							} else {
								// Lines with three to seven fields use -1 to mark the missing values.
								beatError = -1.0f;
								amplitude = -1;
								level = -1;
								altLevel = -1;
								amplitudeLevel = -1;
								preciseRate = rate;
							}

							Reading row = new Reading(time, rate, preciseRate, drift, beatError, amplitude, level, altLevel, amplitudeLevel);
							rows.add(row);
						}
					}
				} while (line != null);
			} finally {
				lineReader.close();
			}
			readings = rows;
			readingsStep = stepIndex;
		}
		return readings;
	}

	/**
	 * Return the timestamps for the test steps
	 * @return an array of timestamps, one for each step
	 */
	public long[] getTimes() {
		// Returns a copy so callers cannot change the stored times.
		return Arrays.copyOf(times, times.length);
	}

	/**
	 * Get the extra measurement data for the test
	 * @return the extra values, or null if they were not requested
	 */
	public ContentValues getExtraValues() {
		return extraValues;
	}


	public float getFrequency() {
		// Returns 0 when the measurement row or its frequency is missing.
		Float freq = measurementValues != null ? measurementValues.getAsFloat("frequency") : null;
		return freq != null ? freq.floatValue() : 0.0f;
	}

	public String getSignalFile(int stepIndex) {
		return signalFiles[stepIndex];
	}

}
