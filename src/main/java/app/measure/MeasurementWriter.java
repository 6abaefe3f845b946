/*
 * Records one measurement part. start opens a compressed sample file and registers the part and
 * its frequency in ClockDatabase. writeSample appends one text line per sample and keeps the
 * latest values. stop closes the stream and stores those latest values as the measurement summary.
 * Calls must go start, then any number of writeSample calls, then stop; writeParameters writes a
 * key=value file for the part index that start set.
 */
package app.measure;

import com.brinolio.ClockDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class MeasurementWriter
{
	private PrintWriter writer;
	private Deflater deflater;
	private boolean recording = false;
	private int index;
	private long lastTimestamp = 0;
	private float rate = 0f, beatError = 0f;
	private int amplitude = 0;
	
	/**
	 * Holds the id returned by insertMeasurement rather than the constructor argument; every file
	 * name and database row here uses it.
	 */
	private final long measurementId;

	public MeasurementWriter(long measurementId)
	{
		this.measurementId = ClockDatabase.getInstance().insertMeasurement(measurementId);
	}

	public long getMeasurementId()
	{
		return measurementId;
	}

	public void start(int index, float frequency, String signalFile) throws FileNotFoundException
	{
		this.index = index;
		long startTime = System.currentTimeMillis();
		// file kind 0 holds the samples, file kind 2 the parameters
		File sampleFile = MeasurementFiles.fileFor(measurementId, index, 0);
		ClockDatabase database = ClockDatabase.getInstance();
		database.insertMeasurementPart(measurementId, index, startTime, signalFile, sampleFile.getName(),
				MeasurementFiles.fileFor(measurementId, index, 2).getName());
		database.setFrequency(measurementId, frequency);
		deflater = new Deflater(Deflater.BEST_COMPRESSION);
		// The PrintWriter has no auto-flush, so lines stay buffered until the close in stop, which
		// also finishes the compressed stream.
		DeflaterOutputStream df = new DeflaterOutputStream(new FileOutputStream(sampleFile), deflater);
		writer = new PrintWriter(df);
		recording = true;
	}

	public void stop()
	{
		// A stop before start, or a second stop, does nothing; only the first stop after start
		// closes the file and writes the summary.
		if (recording)
		{
			writer.close();
			writer = null;
			// The stream does not end a deflater it was given.
			deflater.end();
			// The summary comes from the last sample alone: its rate rounded to an int and as a
			// float, plus its beat error and amplitude.
			ClockDatabase.getInstance().updateMeasurementData(measurementId, lastTimestamp, Math.round(rate), rate, beatError, amplitude);
			recording = false;
		}
	}

	// Writes one sample as a semicolon-separated line; the error and precise rate are stored in thousandths.
	public void writeSample(long sampleIndex, long timestamp, int rate, int driftTenths, float error, int amplitude, int level,
			int altLevel, int amplitudeLevel, float preciseRate)
	{
		// Needs start first, since writer is null until then. Example: error 0.4567 is written as
		// 457 and preciseRate 12.3456 as 12346.
		lastTimestamp = timestamp;
		this.rate = rate;
		this.beatError = error;
		this.amplitude = amplitude;
		writer.print(timestamp);
		writer.print(';');
		writer.print(rate);
		writer.print(';');
		writer.print(driftTenths);
		writer.print(';');
		writer.print(Math.round(error * 1000));
		writer.print(';');
		writer.print(amplitude);
		writer.print(';');
		writer.print(level);
		writer.print(';');
		writer.print(altLevel);
		writer.print(';');
		writer.print(amplitudeLevel);
		writer.print(';');
		writer.print(sampleIndex);
		writer.print(';');
		writer.print(Math.round(preciseRate * 1000));
		writer.print('\n');
	}

	public void writeParameters(float sampleRate, float liftAngle, float forceFrequency)
	{
		// Uses the index from the last start; before any start it is 0.
		try (OutputStream out = MeasurementFiles.openOutput(measurementId, index, 2))
		{
			PrintWriter pw = new PrintWriter(out);
			pw.write("samplerate=");
			pw.write(Float.toString(sampleRate));
			pw.write('\n');
			pw.write("liftangle=");
			pw.write(Float.toString(liftAngle));
			pw.write('\n');
			pw.write("force_frequency=");
			pw.write(Float.toString(forceFrequency));
			pw.write('\n');
			pw.close();
		}
		catch (IOException e)
		{
		}
	}
}
