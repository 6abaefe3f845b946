/*
 * Maps a measurement id, box position and type index to a file in the app's beat error directory,
 * named id_position plus the suffix for that type, and opens it as a stream. Type 1 is read and
 * written raw. Every other type goes through zlib deflate at best compression on write and through
 * inflate on read.
 */
package app.measure;

import com.brinolio.TPApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public abstract class MeasurementFiles {

	private static final String[] fileSuffixes = { ".csv", ".dat", ".sd" };

	public static String baseName(long measurementId, int boxPosition) {
		// For example, id 42 and position 3 give "42_3".
		return Long.toString(measurementId) + '_' + boxPosition;
	}

	public static File fileFor(long measurementId, int boxPosition, int type) {
		final String baseName = baseName(measurementId, boxPosition);
		// Type 0, 1 or 2 picks .csv, .dat or .sd; any other index throws
		// ArrayIndexOutOfBoundsException.
		return fileInAppDir(baseName + fileSuffixes[type]);
	}

	private static File fileInAppDir(String fileName) {
		TPApp appInstance = TPApp.getInstance();
		File dir = appInstance.getBeatErrorDir();
		return new File(dir, fileName);
	}

	public static InputStream openInput(long measurementId, int boxPosition, int type) throws FileNotFoundException {
		InputStream fis = new FileInputStream(fileFor(measurementId, boxPosition, type));
		// Must match openOutput, where type 1 is the only type written uncompressed.
		if (type != 1) {
			fis = new InflaterInputStream(fis);
		}

		return fis;
	}

	/**
	 * Takes a stored file name instead of building one from the id and position.
	 */
	static InputStream openInputNamed(String filename, int type) throws FileNotFoundException {
		InputStream fis = new FileInputStream(fileInAppDir(filename));
		if (type != 1) {
			fis = new InflaterInputStream(fis);
		}

		return fis;
	}

	public static OutputStream openOutput(long measurementId, int boxPosition, int type)
			throws FileNotFoundException {
		OutputStream fos = new FileOutputStream(fileFor(measurementId, boxPosition, type));
		if (type != 1) {
			fos = new DeflaterOutputStream(fos, new Deflater(Deflater.BEST_COMPRESSION));
		}

		return fos;
	}

}
