/*
 * Java side of a native FLAC library, used to encode audio frames into a file and to decode files
 * back into samples. The static initializer loads the library. Each entry point checks sLibLoaded
 * and returns LIB_UNINITIALIZED, null or false, or does nothing, when loading failed. write needs
 * createFlacFile to run first, because that call allocates the int conversion buffer and sets a
 * byte allowance from free disk space, which write then counts down. closeCreated finishes the
 * file. Decoded samples and errors come back through flacDataRead, flacReadError and the metadata
 * status methods, none of which has a Java caller here.
 */
package com.brinolio.flac;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brinolio.process.Pipeline;

import storage.FileSystemStats;

import java.io.File;
import java.util.List;

public abstract class FlacFile {

    // samples per cached block
    static final int BLOCK_SIZE = 4096;

    /**
     * 5,000,000 bytes kept free on the target file system; createFlacFile subtracts this from the
     * available space to get the write allowance.
     */
    private static final long MIN_AVAILABLE_FS_BYTES = 5 * 1000 * 1000;

    /**
     * Returned as a status when the library is not loaded; Integer.MAX_VALUE differs from
     * MY_ENCODER_OK and MY_ENCODER_WRITE_ALLOWANCE_EXCEEDED.
     */
    private static final int LIB_UNINITIALIZED = Integer.MAX_VALUE;

    static boolean sLibLoaded;

    public static final int MY_ENCODER_OK = 0;
    public static final int MY_ENCODER_WRITE_ALLOWANCE_EXCEEDED = 5;

    static {
        try {
            System.loadLibrary("flac");
            sLibLoaded = true;
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
            // The link failure is reported to Crashlytics instead of failing class initialization,
            // and sLibLoaded stays false.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Converts the files to absolute paths for the native call. Returns null when the library is
     * missing, and FlacSampleCache.loadFileSpans then treats that as a failure and reports it
     * through the three status getters.
     */
    long[] accessFlacForMetadata(List<File> files) {
        if (sLibLoaded) {
            int size = files.size();
            String[] filepath = new String[size];
            for (int i = 0; i < size; i++) {
                filepath[i] = files.get(i).getAbsolutePath();
            }
            return accessFlacForMetadata(filepath);
        }
        return null;
    }

    /**
     * Set by the init-status and error methods below and read back after accessFlacForMetadata
     * returns null; nothing here resets them, so they can hold values from an earlier call.
     */
    private int mAccessFlacForMetadataDecoderInitStatus = 0;
    private int mAccessFlacForMetadataDecoderInitStatusIndex = 0;
    private int mAccessFlacForMetadataDecoderErrorCode = 0;

    @SuppressWarnings("unused")
    void accessFlacForMetadataError(int errorCode) {
        mAccessFlacForMetadataDecoderErrorCode = errorCode;
    }

    @SuppressWarnings("unused")
    void accessFlacForMetadataInitStatus(int decoderIndex, int initStatus) {
        mAccessFlacForMetadataDecoderInitStatusIndex = decoderIndex;
        mAccessFlacForMetadataDecoderInitStatus = initStatus;
    }

    @SuppressWarnings("unused")
    void flacMetadata(long totalSizeSamples, int lastErrorCode) {
    }

    public int closeCreated() {
        mIntBuffer = null;
        // The buffer is released even when the library is not loaded; the result is the native
        // finish status.
        return sLibLoaded ? finishEncoder() : LIB_UNINITIALIZED;
    }

    public boolean closeOpenedForCalcF() {
        return sLibLoaded && closeFlacForCalcF();
    }

    public void createFlacEncoder() {
        if (sLibLoaded) {
            createEncoder();
        }
    }

    public int createFlacFile(File flacFile) {
        int createFlacStatus = LIB_UNINITIALIZED;
        if (sLibLoaded) {
            FileSystemStats fsStats
                    = FileSystemStats.forPath(flacFile.getParent());
            long availableBytes = fsStats.getAvailableBytes();
            // Example: 12,000,000 bytes free gives an allowance of 7,000,000. With under 5,000,000
            // bytes free, the allowance is zero or negative and write refuses from the first
            // frame.
            mWriteBytesAllowance = availableBytes - MIN_AVAILABLE_FS_BYTES;
            // Sized once to the pipeline frame size; write copies that many samples from each
            // frame.
            mIntBuffer = new int[Pipeline.Frame.getBufferSize()];
            createFlacStatus = createFlac(flacFile.getAbsolutePath());
        }
        return createFlacStatus;
    }

    public void destroyFlacEncoder() {
        if (sLibLoaded) {
            destroyEncoder();
        }
    }

    @SuppressWarnings("unused")
    final void flacDataRead(long startSample, short[] samples) {
        onFlacDataRead(startSample, samples);
    }

    @SuppressWarnings("unused")
    void flacReadError(int errorCode) {
        if (mFlacListener != null) {
            mFlacListener.onReadError(errorCode);
        }
    }

    int getAccessFlacForMetadataDecoderInitStatus() {
        return mAccessFlacForMetadataDecoderInitStatus;
    }

    int getAccessFlacForMetadataDecoderInitStatusIndex() {
        return mAccessFlacForMetadataDecoderInitStatusIndex;
    }

    int getAccessFlacForMetadataErrorCode() {
        return mAccessFlacForMetadataDecoderErrorCode;
    }

    public FlacListener getFlacListener() {
        return mFlacListener;
    }

    public int openFlacFileForCalcF(File flac) {
        return sLibLoaded
                ? openFlacForCalcF(flac.getAbsolutePath())
                : LIB_UNINITIALIZED;
    }

    public abstract void onFlacDataRead(long startSample, short[] samples);

    public void setFlacListener(FlacListener flacListener) {
        mFlacListener = flacListener;
    }

    /**
     * The allowance is charged at the raw 16-bit size, 2 bytes per sample, not the compressed
     * size. Example: a 1024-sample buffer costs 2048 bytes per call. With 5,000,000 allowed, call
     * 2441 leaves 832 and returns the encoder status. Call 2442 drops the allowance to -1216 and
     * returns WRITE_ALLOWANCE_EXCEEDED even though its data was written. Later calls write
     * nothing.
     */
    public int write(Pipeline.Frame frame) {
        if (sLibLoaded) {
            if (mWriteBytesAllowance > 0) {
                short[] audio = frame.samples;
                // Widened to int because the native writeData takes an int[].
                for (int i = 0; i < mIntBuffer.length; i++) {
                    mIntBuffer[i] = audio[i];
                }
                mWriteBytesAllowance -= (mIntBuffer.length * 2 // bytes in a short
                );
                int myEncoderStatus = writeData(mIntBuffer);
                if (myEncoderStatus == MY_ENCODER_OK && mWriteBytesAllowance <= 0) {
                    return MY_ENCODER_WRITE_ALLOWANCE_EXCEEDED;
                }
                return myEncoderStatus;
            }
            return MY_ENCODER_WRITE_ALLOWANCE_EXCEEDED;
        }
        return LIB_UNINITIALIZED;
    }

    private long mWriteBytesAllowance;
    FlacListener mFlacListener;

    private int[] mIntBuffer; // reusable

    private native void destroyEncoder();

    private native long[] accessFlacForMetadata(String[] path);

    private static native void nativeInit();

    private native boolean closeFlacForCalcF();

    private native int createEncoder();

    private native int createFlac(String path);

    private native int finishEncoder();

    /**
     * Package-visible so the read task in FlacSampleCache can call it.
     */
    native int readFramesFromFile(String path,
                                  long flacStartSample,
                                  long targetStartSample,
                                  int toFill);

    protected native boolean readNextFrame();

    private native int openFlacForCalcF(String path);

    private native int writeData(int[] buffer);

    /**
     * onReadError is fed by flacReadError, and onReadFinished by FlacSampleCache once a read task
     * ends.
     */
    public interface FlacListener {

        void onReadError(int errorCode);

        void onProgress(int progress);

        void onReadFinished();
    }
}
