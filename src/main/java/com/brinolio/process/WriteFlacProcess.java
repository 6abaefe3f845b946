/*
 * Encodes each incoming frame into FLAC files in one directory, starting a new file, named from
 * the base name and a rising index, after every 646 written blocks. Each frame is forwarded
 * downstream after the write attempt, whether or not the write succeeded. The lastError field
 * gates the writing: once opening a file, writing or closing returns nonzero, no later write or
 * new file is attempted. Failures are logged with free-space figures and passed to the optional
 * FlacListener's onProgress. onFinish closes the last file and destroys the encoder.
 */
package com.brinolio.process;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brinolio.TPApp;
import com.brinolio.flac.FlacFile;
import com.brinolio.flac.FlacFileUtils;

import java.io.File;

public final class WriteFlacProcess extends QueuedProcess {

    private final File directory;
    private final String baseName;
    private final FlacFile encoder;
    /**
     * Zero means no failure so far; the first nonzero code is kept, because processBuffer writes
     * only while this is zero.
     */
    private int lastError;
    /**
     * Counts blocks written to the current file and is reset at each rollover.
     */
    private int writtenBlocks = 0;
    private int fileIndex = 0;

    public WriteFlacProcess(File directory, String baseName, FlacFile.FlacListener listener) {
        super();
        this.directory = directory;
        this.baseName = baseName;
        encoder = new FlacFile() {
            @Override
            public void onFlacDataRead(long frameIndex, short[] data) {
                // do nothing
            }
        };
        // The encoder must exist before openFile creates the first file, with index 0.
        encoder.createFlacEncoder();
        if (listener != null) {
            encoder.setFlacListener(listener);
        }
        openFile(directory, baseName, fileIndex);
    }

    @Override
    protected void processBuffer(Pipeline.Frame buffer) {
        if (lastError == 0) {
            lastError = encoder.write(buffer);
            if (lastError != 0) {
                // Finishes the file so far, so that its header holds the sample count.
                encoder.closeCreated();
                // Code 5 still reaches the listener but is not sent to the crash log.
                if (lastError != 5) {
                    logFailure("write");
                    if (encoder.getFlacListener() != null) {
                        encoder.getFlacListener().onProgress(lastError);
                    }
                } else {
                    if (encoder.getFlacListener() != null) {
                        encoder.getFlacListener().onProgress(lastError);
                    }
                }
            } else {
                // max 646 blocks per file
                if (++writtenBlocks >= 646) {
                    writtenBlocks = 0;
                    // The next file opens only if this close returned zero. For example, blocks
                    // 647 to 1292 go to index 1.
                    closeFile();
                    if (lastError == 0) {
                        openFile(directory, baseName, ++fileIndex);
                    }
                }
            }
        }

        // Runs even after a failure, so the stages after this one keep receiving audio.
        forwardToChildren(buffer);
    }

     private void openFile(File directory, String baseName, int index) {
         String fn = FlacFileUtils.buildFlacName(baseName, index);
         File targetFile = new File(directory, fn);

         lastError = encoder.createFlacFile(targetFile);
         if (lastError != 0) {
             logFailure("createFlacFile");

             if (encoder.getFlacListener() != null) {
                 encoder.getFlacListener().onProgress(lastError);
             }
             // The file is also closed after a failed create, so onFinish, which skips on nonzero
             // lastError, does not close it again.
             encoder.closeCreated();
         }
    }

     private void closeFile() {
         lastError = encoder.closeCreated();
         if (lastError != 0) {
             logFailure("closeCreated");
         }
    }


    private void logFailure(String param) {
        FirebaseCrashlytics.getInstance().log("writtenBlocks, getFreeSpace, getUsableSpace, getTotalSpace " + writtenBlocks
                + "  " + TPApp.getInstance().getPreferredSoundDir().getFreeSpace() + "  " + TPApp.getInstance().getPreferredSoundDir().getUsableSpace()
                + "  " + TPApp.getInstance().getPreferredSoundDir().getTotalSpace());
       // The exception is recorded, not thrown; its message joins the step name and the error
       // code.
       FirebaseCrashlytics.getInstance().recordException(new FlacException(param + "  " + lastError));
    }

    @Override
    protected void onFinish() {
        // Skipped after any error, since the failing write, open or close path has already
        // closed the file. The encoder is destroyed either way.
        if (lastError == 0) {
            closeFile();
        }
        encoder.destroyFlacEncoder();
        super.onFinish();
    }

    public static final class FlacException extends RuntimeException {
        FlacException(String eventName) {
            super(eventName);
        }
    }
}
