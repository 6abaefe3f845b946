/*
 * Builds, finds and parses names of numbered FLAC files of the form prefix_index.flac within one
 * folder.
 */
package com.brinolio.flac;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class FlacFileUtils {

    public static String buildFlacName(String destFile, int idx) {
        // Example: ("rec", 3) gives "rec_3.flac", which parseFlacIndex turns back into 3.
        return destFile + "_" + idx + ".flac";
    }

    public static boolean isNonEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static List<File> listFlacFiles(File folder, String file) {
        // A null or empty prefix, or a null listFiles result such as for a path that is not a
        // directory, gives an empty list. Matching is by prefix only, so "rec" also matches
        // "record_1.flac".
        File[] candidates = isNonEmpty(file)
                ? folder.listFiles(new PrefixFlacFilter(file))
                : new File[0];
        return candidates != null
                ? Arrays.asList(candidates)
                : Collections.<File>emptyList();
    }

    /**
     * @return index of a {@code flacFile}, or -1 on failure
     */
    public static int parseFlacIndex(File flacFile) {
        int idx = -1;
        String fileName = flacFile.getName();
        // Takes the digits between the last "_" before ".flac" and ".flac". Example: "rec_3.flac"
        // gives 3, while "rec.flac" and "rec_x.flac" give -1.
        int filenameEndPos = fileName.lastIndexOf(".flac");
        if (filenameEndPos != -1) {
            int separatorPos = fileName.lastIndexOf("_", filenameEndPos);
            if (separatorPos != -1) {
                try {
                    idx = Integer.parseInt(fileName.substring(
                            separatorPos + 1, filenameEndPos));
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                }
            }
        }
        return idx;
    }

    public static boolean hasNonEmptyFlac(File dir, String prefix) {
        List<File> flacFiles = listFlacFiles(dir, prefix);
        for (File flacFile : flacFiles) {
            // The length check skips zero-byte files, so a folder that holds only empty parts
            // gives false.
            if (flacFile.exists() && flacFile.canRead() && flacFile.length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static class PrefixFlacFilter implements FilenameFilter {

        private final String prefix;

        PrefixFlacFilter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(prefix)
                    && filename.endsWith(".flac");
        }
    }
}
