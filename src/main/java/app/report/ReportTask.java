/*
 * Builds a PDF report for one item keyed by clock_id on an AsyncTask worker thread and hands the
 * resulting file to a ReportListener. doInBackground takes its inputs as a positional Object array
 * and writes to the given file the optional sections in a fixed order: photo, description, device
 * table, diagram with its summary table, then pages of selected images. It publishes a percentage
 * after each section. The private helpers turn ContentValues columns into font-selected phrases
 * for table cells, lay out image grids and load scans. onPostExecute records the file only on
 * success and notifies the listener, and setListener notifies a listener attached after that at
 * once.
 */
package app.report;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Chunk;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.brinolio.R;
import com.brinolio.ShowTestFragment;
import com.brinolio.TPApp;
import com.brinolio.views.ScrollingPaperView;
import app.photo.PhotoFolder;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Format;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements ReportHandle so a caller can read the result type and file and attach a listener; the
 * raw AsyncTask type makes parameters, progress values and result plain Objects.
 */
final class ReportTask extends AsyncTask implements ReportHandle {
	
	/**
	 * Used as all four page margins and as the inset of the plot frame and of the image grid.
	 */
	private static final float cm = 56.666664F; // 2 cm in points
	
	/**
	 * Milliseconds; the diagram always spans exactly this much time from the top of the frame to
	 * the bottom.
	 */
	private static final long ONE_MINUTE = 60000L;
	
	/**
	 * Copied from args[10] while the report is built and returned unchanged by getResultType.
	 */
	private int variant;
	
	/**
	 * Set only by onPostExecute when the build succeeded; stays null after a failure.
	 */
	private File outputFile;
	
	private ReportListener callback;
	
	/**
	 * Texts for yes/no cells, taken from args[12] and args[13] before any table is built.
	 */
	private String yesLabel, noLabel;

	public ReportTask() {
	}

	@Override
	public int getResultType() {
		return this.variant;
	}
	
	@Override
	public void setListener(ReportListener callback) {
		this.callback = callback;
		// A listener attached after a successful build is told at once, because onPostExecute has
		// already run and will not call it again.
		if (callback != null && this.outputFile != null) callback.onReportFinished();
	}
	
	@Override
	public File getResultFile() {
		return this.outputFile;
	}
		
	/**
	 * Runs on the worker thread. Returns the output File on success or the caught
	 * DocumentException or IOException, which onPostExecute tells apart by type; a
	 * RuntimeException outside the image loop is not caught here.
	 */
	@Override
	protected Object doInBackground(Object... args) {
		// args: 0: fragment, 1: boolean includeDescription, 2: boolean includeDevice, 3: boolean includeDiagram, 
		// 4: ContentValues data, 5: InputStream photo, 6: int[] chart colors, 7: String header text,
		// 8: boolean draw time scale, 9: File output
		// 10: (int) variant, 11: (String) desc, 12: yes, 13: no
		Exception error = null;
		File output = null;
		FileOutputStream stream = null;
		try {
			final ShowTestFragment fragment = (ShowTestFragment) args[0];
			final boolean includeDescription = (Boolean) args[1];
			final boolean includeDevice = (Boolean) args[2];
			final boolean includeDiagram = (Boolean) args[3];
			final ContentValues data = (ContentValues) args[4];
			final InputStream photo = (InputStream) args[5];
			final int[] chartColors = (int[]) args[6]; 
			final String headerText = (String) args[7];
			final boolean drawTimeScale = (Boolean) args[8];
			output = (File) args[9];
			this.variant = (Integer) args[10];
			final String desc = (String) args[11];
			this.yesLabel = (String) args[12];
			this.noLabel = (String) args[13];

			// data must hold clock_id; it keys both the image selection and the picture folder
			// below.
			long clockId = data.getAsLong("clock_id");
			final Set imageNames = CustomizeImagesDialog.getImageFilenames(clockId); 
			// Each enabled section counts its progress publishes: the diagram publishes twice,
			// twice more with the time scale, and each selected image once. Example: photo,
			// description, device, diagram with scale and 2 images give 1+1+1+1+4+2 = 10 steps of
			// 10 percent.
			final int steps = 1 + (photo != null ? 1 : 0) + (includeDescription ? 1 : 0) + 
			(includeDevice ? 1 : 0) + (includeDiagram ? (drawTimeScale ? 4 : 2) : 0) + imageNames.size();
			float stepSize = 100F / steps;
			// The first step is counted at once, so progress starts at stepSize; the final publish
			// of 100 covers any steps that were skipped, such as selected names missing from the
			// folder.
			float progress = stepSize;
			publishProgress(new Integer[]{Math.round(progress)}); 
			
			// Paper size is scaled by the same factor that, times 20, gives cm.
			final float width = GenerateReportDialog.paperSize[0] * 2.83333333F;
			final float height = GenerateReportDialog.paperSize[1] * 2.83333333F;
			Rectangle paper = new Rectangle(0F, 0F, width, height);
			final Document doc = new Document(paper, cm, cm, cm, cm);
			// stream is assigned inside the call so the finally block can close it even if
			// getInstance or a later step throws.
			PdfWriter writer = PdfWriter.getInstance(doc, stream = new FileOutputStream(output));
			HeaderEvent event = new HeaderEvent(headerText);
			// HeaderEvent reads this box back in onEndPage, so it must be set before the first
			// page ends.
			writer.setBoxSize("hf", new Rectangle(36, 54, 559, 788));
			writer.setPageEvent(event);
			doc.open();
			doc.addCreationDate();
			doc.addCreator("Report created by Brinolio");
			
			BaseFont timesFont = FontFactory.getFont("Times-Roman").getBaseFont();
			BaseFont simFont = BaseFont.createFont("MSung-Light", "UniCNS-UCS2-H", false);
			Font time12 = new Font(timesFont);
			time12.setSize(12F);
			// Each text is split by glyph: runs Times-Roman can show use it, the rest fall back to
			// the CJK font, so such data still renders in cells built with this selector.
			FontSelector paragraph = new FontSelector();
			paragraph.addFont(time12);
			Font sim12 = new Font(simFont);
			sim12.setSize(12F);
			paragraph.addFont(sim12);
			 
			Image pic = null;
			// The photo stream is read fully into memory, shown at 10 percent of its size and
			// pinned to the top right corner inside the margins; it is added here and again on the
			// diagram page.
			if (photo != null) {
				byte[] buffer = new byte[512];
				int len;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				while ((len = photo.read(buffer)) > 0) out.write(buffer, 0, len);
				pic = Image.getInstance(out.toByteArray());
				pic.scalePercent(10F);
				float imgWidth = pic.getScaledWidth();
				float imgHeight = pic.getScaledHeight();
				pic.setAbsolutePosition(width - cm - imgWidth, height - cm - imgHeight);
				progress += stepSize;
				publishProgress(new Integer[]{Math.round(progress)}); 
			}
			if (pic != null) doc.add(pic);
			
			if (includeDescription) {
				Paragraph list = new Paragraph();
				list.setIndentationRight(100F);
				list.add(new Chunk(desc));
				doc.add(list);
				progress += stepSize;
				publishProgress(new Integer[]{Math.round(progress)});
			}
		
			Context context = TPApp.getInstance(); 
			
			if (includeDevice) {
				PdfPTable table = new PdfPTable(2);
				table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
				table.setWidthPercentage(100F);
				// The spacing only separates the table from a description above it.
				if (includeDescription) table.setSpacingBefore(50F);
				table.setKeepTogether(true);
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.manufacturer)));
				table.addCell(textOrEmpty(paragraph, data.getAsString("hersteller")));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.model)));
				table.addCell(textOrEmpty(paragraph, data.getAsString("modell")));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.gehaeuse_revision)));
				table.addCell(textOrEmpty(paragraph, data.getAsString("gehaeuserev")));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.kaliber)));
				table.addCell(textOrEmpty(paragraph, data.getAsString("kaliber")));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.material)));
				table.addCell(materialText(paragraph, data.getAsInteger("gehaeusematerial")));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.seriennummer)));
				// The serial number is printed masked; see maskSerial.
				table.addCell(textOrEmpty(paragraph, maskSerial(data.getAsString("seriennr"))));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.modelldatum)));
				table.addCell(dateText(paragraph, data, "modelldatum"));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.letzte_revision)));
				table.addCell(dateText(paragraph, data, "revisions_datum"));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.revisions_belege)));
				table.addCell(yesNoText(paragraph, data, "revisions_belege"));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.box)));
				table.addCell(yesNoText(paragraph, data, "boxed"));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.papiere)));
				table.addCell(yesNoText(paragraph, data, "papiere"));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.comment)));
				table.addCell(textOrEmpty(paragraph, data.getAsString("beschreibung")));
				table.addCell(textOrEmpty(paragraph, context.getString(R.string.preis)));
				table.addCell(priceText(paragraph, data));
				doc.add(table);
				progress += stepSize;
				publishProgress(new Integer[]{Math.round(progress)});
			}

			if (includeDiagram) {
				// seriesForType(0) supplies the plotted dots; the three series read below feed
				// only the summary table.
				ScrollingPaperView.DataSource diagram = fragment.seriesForType(0);
								
				// the diagram starts on a new page, again with the photo
				if (includeDescription || includeDevice) {
					doc.newPage();
					if (pic != null) doc.add(pic);
				}					
				
				PdfContentByte over = writer.getDirectContent();
				// The page is white, so the plain colour of dots, ticks, labels and frame is black.
				Color colBlack = Color.BLACK;
				over.setColorStroke(colBlack); 
				over.setColorFill(colBlack);
				over.setFontAndSize(timesFont, 12F);	
				
				ScrollingPaperView.DataSource primary = fragment.getPrimarySeries(); 
				ScrollingPaperView.DataSource secondary = fragment.getSecondarySeries();
				ScrollingPaperView.DataSource center = fragment.getCenterSeries();
				// The last value of each series is shown; a null rate and -1 for the other two
				// mark an empty series and print n/a. Amplitude is rounded to whole units before
				// formatting.
				Float lastRate = null;
				float lastBeatError = -1F;
				int lastAmplitude = -1;
				if (primary.size() > 0) lastRate = primary.getValue(primary.size() - 1);
				if (secondary.size() > 0) lastBeatError = secondary.getValue(secondary.size() - 1);
				if (center.size() > 0) lastAmplitude = Math.round(center.getValue(center.size() - 1));
				PdfPTable table = new PdfPTable(3);
				table.setWidthPercentage(70F);
				table.setHorizontalAlignment(Element.ALIGN_LEFT);
				table.addCell(new Phrase(context.getString(R.string.diagram_beat_error)));
				table.addCell(new Phrase(context.getString(R.string.repere)));
				table.addCell(new Phrase(context.getString(R.string.balance_amplitude)));
				String str = lastRate != null ? TPApp.getInstance().getSecondsFormat().format(lastRate) : "n/a";  
				table.addCell(new Phrase(str));
				str = lastBeatError >= 0 ? TPApp.getInstance().getMsFormat().format(lastBeatError) : "n/a";  
				table.addCell(new Phrase(str));
				str = lastAmplitude >= 0 ? TPApp.getInstance().getDegreeFormat().format(lastAmplitude) : "n/a";
				table.addCell(new Phrase(str));
				doc.add(table);

				// draw diagram
				final float plotWidth = width - 2 * cm;
				// The 60 points below the top margin keep the summary table clear of the plot;
				// time runs down the page from the frame's top edge.
				final float plotHeight = height - 2 * cm - 60;
				long plotFrom = diagram.size() > 0 ? diagram.getMinTime() : 0;
				long plotTo = diagram.size() > 0 ? diagram.getMaxTime() : 0;
				// plot one minute, the last one if there is more
				if (plotTo - plotFrom > ONE_MINUTE) {
					plotFrom = plotTo - ONE_MINUTE;
				} else {
					// Example: data from 90000 to 240000 ms plots 180000 to 240000; data from 5000
					// to 35000 plots 5000 to 65000; an empty series plots 0 to 60000.
					plotTo = plotFrom + ONE_MINUTE;
				}
				// findIndex results are used as absolute values; the start steps one index back
				// and the loop starts one more back, so a dot just before plotFrom is still drawn,
				// and the end is clamped to the last index.
				int plotStart = diagram.size() > 0 ? Math.max(0, Math.abs(diagram.findIndex(plotFrom)) - 1) : 0;
				int plotEnd = diagram.size() > 0 ? Math.min(diagram.size() - 1, Math.abs(diagram.findIndex(plotTo))) : 0;
				// These scales map one minute to the full plot height and a range of 200 amplitude
				// units to the full plot width.
				float pixelPerMsec = plotHeight / ONE_MINUTE;
				float pixelPerPos = plotWidth / 2 / 100;
				// to indicate which color index we used, not what color
				int lastCol = -1;
				// Colors are built with alpha, so each int is read as ARGB; without chartColors
				// every dot keeps the black fill.
				Color[] paints = null; 
				if (chartColors != null) {
					paints = new Color[chartColors.length];
					for (int i = 0; i < paints.length; i++) paints[i] = 
						new Color(chartColors[i], true);
				}
				
				progress += stepSize;
				publishProgress(new Integer[]{Math.round(progress)});				
				
				// The clip confines dots to the frame; newPath ends the clip path without painting
				// it, and restoreState below drops the clip before the frame itself is stroked.
				over.saveState();
				over.rectangle(cm, cm, plotWidth, plotHeight);
				over.clip();
				over.newPath();				
				for (long i = Math.max(0L, plotStart - 1L); i < plotEnd; i++) {
					long sectime = diagram.getTime((int) i);
					float secamp = diagram.getValue((int) i);
					// y grows with time from plotFrom; a dot at plotFrom + 30000 ms sits halfway
					// down the frame.
					float y = (sectime - plotFrom) * 1F * pixelPerMsec;
					// Adding a multiple of 200 before the remainder keeps the result non-negative,
					// as Java's % keeps the sign. Example: secamp -1500 gives amp -50, plus 200
					// gives 150.
					float amp = secamp / 10F + 100F;
					// wrap the amplitude into the visible range of 200
					amp = plotWidth / 2 - (amp + ((int) Math.abs(amp / 200F) + 1) * 200) % 200F * pixelPerPos;
					// draw segment in specified color
					if (paints != null) {
						// colorIndexOf takes the same index as the series getters.
						int colind = fragment.colorIndexOf(i);
						// The fill color only changes when the color index changes. Index -1
						// draws black, and any other index must be below chartColors.length.
						if (colind != lastCol) {
							over.setColorFill(colind != -1 ? paints[colind] : Color.BLACK);
							lastCol = colind;
						}
					}
					// Net x is cm + wrapped * plotWidth / 200, so a wrapped 0 lands on the left
					// frame edge, 200 on the right and 150 three quarters across.
					over.circle(width / 2 - amp, height - y - cm - 60, 0.5F);
					// Each dot is filled at once, because a color cannot change inside a path.
					over.fill();
				}
				progress += stepSize;
				publishProgress(new Integer[]{Math.round(progress)});				

				// draw time scale
				over.setColorFill(colBlack);
				if (drawTimeScale) {
					// Equal to pixelPerMsec times 1000.
					float pixelPerSec = plotHeight / 60;
					// Ticks fall on multiples of 5 s. Example: plotFrom 62300 gives secStart 60
					// and an offset of 2300 ms in points, taken off so that each tick and label
					// stands at the dots of its second.
					long secStart = plotFrom / 1000 / 5 * 5;
					long secEnd = plotTo / 1000;
					float offsetStart = plotFrom % 5000 * pixelPerMsec; 
					// All ticks go into one path that is stroked once after the loop.
					for (long start = secStart; start < secEnd; start += 5) {
						float y = height - cm - 60 - ((start - secStart) * pixelPerSec - offsetStart); 
						over.moveTo(cm, y);
						over.lineTo(cm + 5, y);
					}
					over.stroke();
					progress += stepSize;
					publishProgress(new Integer[]{Math.round(progress)});				
	
					// Labels reuse the tick y so each sits beside its tick, rotated -90 degrees,
					// 10 points in from the frame edge.
					StringBuilder ms = new StringBuilder();
					over.beginText();
					for (long start = secStart; start < secEnd; start += 5) {
						ms.append(start).append(" s");
						float y = height - cm - 60 - ((start - secStart) * pixelPerSec - offsetStart); 
						over.showTextAligned(PdfContentByte.ALIGN_CENTER, ms.toString(), cm + 10, y, -90);
						ms.setLength(0);
					}
					over.endText();	
					over.stroke();
					progress += stepSize;
					publishProgress(new Integer[]{Math.round(progress)});				
				}
				// With the clip gone, the frame is stroked in the restored black; sanityCheck then
				// verifies that state saves and text blocks are balanced.
				over.restoreState();
				over.rectangle(cm, cm, plotWidth, plotHeight);
				over.stroke();
				over.sanityCheck();
			}
			
			// Names not found in the folder are dropped without a progress step.
			if (!imageNames.isEmpty()) {
				final File dir = 
						TPApp.getInstance().getPictureFile(clockId);
				PhotoFolder folder = new PhotoFolder(dir, clockId);
				final int fsize = folder.size();
				ArrayList index = new ArrayList(fsize);
				Iterator iter = imageNames.iterator();
				// collect the folder positions of the selected images
				while (iter.hasNext()) {
					String name = (String) iter.next();
					int pos = folder.indexOfName(name);
					if (pos != -1) index.add(pos);
				}
				if (!index.isEmpty()) {
					// pages counts images still to place, not pages; each pass puts up to ipp of
					// them onto a new page.
					int pages = index.size();
					// ipp must be 1, 3, 4, 6 or 12, the grids layoutCells knows; any other value
					// throws IllegalArgumentException.
					int ipp = CustomizeImagesDialog.getImagesPerPage(clockId);
					ipp = Math.max(1, ipp);
					while (pages > 0) {
						doc.newPage();
						int portion = Math.min(pages, ipp);
						pages -= portion;
						// The grid always has ipp cells; on a last, partial page the loop stops
						// when index runs out, leaving the remaining cells empty.
						ArrayList frames = layoutCells(ipp, portion,  
							width, height, cm);
						Iterator fe = frames.iterator();
						while (fe.hasNext()) {
							Rectangle frame = (Rectangle) fe.next();
							try {
								// remove(0) removes by position, taking images in the order they
								// were collected.
								int pos = (Integer) index.remove(0);
								// rotate according to dimensions
								Image image = loadScan(folder, pos);
								if (image != null) {
									image.setAlignment(Image.MIDDLE);
									boolean scanPort = folder.isPortrait(pos); 
									boolean virtPort = (frame.getWidth() < frame.getHeight());
									// A scan whose orientation differs from the cell's is turned
									// 90 degrees before it is fitted.
									if (virtPort != scanPort) image.setRotationDegrees(90);
									image.scaleToFit(frame.getWidth(), frame.getHeight());
									image.setAbsolutePosition(frame.getLeft(), frame.getBottom());
									doc.add(image);
								}
							} catch (FileNotFoundException e) {
								// missing images are skipped
							} catch (RuntimeException e) {
								// Other runtime failures for one image are recorded and the report
								// goes on with the next cell.
								FirebaseCrashlytics.getInstance().recordException(e);
							}
							// Progress advances per cell even when the image was skipped or
							// failed.
							progress += stepSize;
							publishProgress(new Integer[]{Math.round(progress)});
							if (index.isEmpty()) break;
						}
					}
				}
			}

			// close writes the last page, runs onEndPage for it and closes the file stream.
			doc.close();
			publishProgress(new Integer[]{100});
		} catch (DocumentException e) {
			error = e;
		} catch (IOException e) {
			error = e;
		} finally {
			// doc.close closes the stream; after a failure it is closed here.
			if (stream != null) try { stream.close(); } catch (IOException e) { }
		}
		return error != null ? (Object) error : (Object) output;
	}
	
	/**
	 * Gives a FileNotFoundException back to the caller so the cell is skipped; any other read
	 * failure triggers one re-encode and retry, and a second failure gives null.
	 */
	private Image loadScan(PhotoFolder folder, int pos) throws BadElementException, FileNotFoundException {
		Image ret = null;
		try {
			ret = readImage(folder.openInputStream(pos));
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			// re-encode the image as JPEG and read it again
			Bitmap bmp = folder.getFullImage(pos);
			try {
				// Closed before the read, so the whole re-encoded file is read back.
				try (FileOutputStream out = folder.openOutputStream(pos)) {
					bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
				}
				ret = readImage(folder.openInputStream(pos));
			} catch (IOException e1) {
				// The caller adds nothing to the cell for a null result.
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * Returns frames for a grid of total cells, row by row from the top and left to right, each
	 * inset by a gap of one percent of the shorter page side; cells only sizes the list. Example:
	 * total 4, page 600 by 800, offset cm gives cells 243.33 by 343.33, gap 6, first frame at
	 * (62.67, 406), 231.33 wide.
	 */
	private ArrayList layoutCells(int total, int cells, float width, float height, float offset) {
		ArrayList ret = new ArrayList(cells);
		int rows, columns;
		float innerWidth = width - 2 * offset;
		float innerHeight = height - 2 * offset;
		switch (total) {
			case 1:
				rows = 1;
				columns = 1;
				break;
			case 3:
				rows = 3;
				columns = 1;
				break;
			case 4:
				rows = 2;
				columns = 2;
				break;
			case 6:
				rows = 3;
				columns = 2;
				break;
			case 12:
				rows = 4;
				columns = 3;
				break;
			default:
				throw new IllegalArgumentException("Illegal number: " + total);
		}
		float gap = Math.min(width, height) / 100;
		float cellWidth = innerWidth / columns;
		float cellheight = innerHeight / rows;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				float x = offset + c * cellWidth + gap;
				float y = height - offset - (r + 1) * cellheight + gap;
				ret.add(new Rectangle(x, y, x + cellWidth - 2 * gap, 
					y + cellheight - 2 * gap));
			}
		}
		return ret;
	}
	
	/**
	 * Reads the stream fully, builds an Image and closes the stream in every case, including when
	 * Image.getInstance throws.
	 */
	private Image readImage(FileInputStream file) throws IOException, BadElementException {
		try {
			int len;
			byte[] buffer = new byte[512];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while ((len = file.read(buffer)) > 0) out.write(buffer, 0, len);
			Image image = Image.getInstance(out.toByteArray());
			image.setAlignment(Image.MIDDLE);
			return image;
		} finally {
			if (file != null) file.close();
		}
	}
		
	/**
	 * Keeps the first three characters and replaces each later one with N, so AB12345 becomes
	 * AB1NNNN; null, and serials of three or fewer characters, come back unchanged.
	 */
	private String maskSerial(String serial) {
		if (serial != null && serial.length() > 3) {
			StringBuilder s = new StringBuilder(3 + serial.length() - 3);
			s.append(serial.substring(0, 3));
			for (int i = 0; i < serial.length() - 3; i++) s.append("N");
			serial = s.toString();
		}
		return serial;
	}
	
	/**
	 * A missing column or null value gives an empty phrase; otherwise DateUtils formats the date
	 * with the year and abbreviated names.
	 */
	private Phrase dateText(FontSelector base, ContentValues data, String column) {
		if (data.containsKey(column)) {
			Long millis = data.getAsLong(column);
			if (millis != null) {
				TPApp context = TPApp.getInstance();
				int flags = DateUtils.FORMAT_SHOW_DATE | 
						DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR;
				String date = DateUtils.formatDateTime(context, millis, flags);
				return base.process(date);
			}
		}
		return base.process("");
	}
	
	/**
	 * Only the value 1 prints yesLabel; any other value, null included, prints noLabel, and a
	 * missing column prints nothing.
	 */
	private Phrase yesNoText(FontSelector base, ContentValues data, String column) {
		if (data.containsKey(column)) {
			boolean yes = Integer.valueOf(1).equals(data.getAsInteger(column));
			return base.process(yes ? this.yesLabel : this.noLabel);
		}
		return base.process("");
	}
	
	/**
	 * Needs both price and currency columns; a null or zero price leaves the cell blank, so a
	 * price of 0 is not shown.
	 */
	private Phrase priceText(FontSelector base, ContentValues data) {
		if (data.containsKey("preis") && data.containsKey("waehrung")) {
			java.util.Currency currency = TPApp.getCurrency(data.getAsString("waehrung"));
			Format df = TPApp.getInstance().getCurrencyFormat(currency);
			Float price = data.getAsFloat("preis");
			if (price != null && price.floatValue() != 0F)
				return base.process(df.format(price));
		}
		return base.process("");
	}
	
	/**
	 * material is an index into the materials string array.
	 */
	private Phrase materialText(FontSelector base, Integer material) {
		TPApp context = TPApp.getInstance();
		String[] strings = context.getResources().getStringArray(R.array.materials);
		// No material, or an index outside the materials array, gives a blank cell.
		if (strings != null && material != null && material >= 0 && material < strings.length) 
			return base.process(strings[material]);
		return base.process("");
	}	

	/**
	 * Every cell gets a phrase, so the two-column table stays paired even when a value is null.
	 */
	private Phrase textOrEmpty(FontSelector base, String text) {
		return base.process(text != null ? text : "");
	}
	
	/**
	 * Draws the same text on every page as it ends, centred over the hf box and 18 points below
	 * its bottom, on the layer under the page content; a null text draws nothing.
	 */
	private static final class HeaderEvent extends PdfPageEventHelper {
		
		private final Phrase content;
		
		public HeaderEvent(String text) {
			super();
			this.content = text != null ? new Phrase(text) : null;
		}
		
		@Override
		public void onEndPage(PdfWriter writer, Document doc) {
			if (this.content != null) {
				Rectangle pos = writer.getBoxSize("hf");
				float x = (pos.getLeft() + pos.getRight()) / 2;
				float y = pos.getBottom() - 18;
				ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_CENTER, 
					this.content, x, y, 0);
			}
		}
			
	}
		
	/**
	 * Reads only the first value; each publishProgress call in doInBackground passes a one-element
	 * array.
	 */
	protected void reportProgress(Integer... values) {
		if (this.callback != null) this.callback.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		// Only a File counts as success. An exception result leaves outputFile null, and the
		// listener is told either way.
		if (result instanceof File) {
			this.outputFile = (File) result;
		}
		if (this.callback != null) this.callback.onReportFinished();
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the worker starts, resetting the listener's progress.
		if (this.callback != null) this.callback.setProgress(0);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		// The raw AsyncTask passes the Integer[] given to publishProgress as the varargs array
		// itself, so the cast to Integer[] holds.
		reportProgress((Integer[]) values);
	}
	
}
