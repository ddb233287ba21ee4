/*
 * Copies each existing source file into a ZipOutputStream through one shared 8192-byte buffer,
 * naming each entry with Entry.getEntryName. The finally blocks close each source file and the
 * archive even when a copy fails partway.
 */
package util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive, each under its base name, inside an optional folder.
 */
public final class ZipWriter {

    private static final int BUFFER_SIZE = 8192;

    /**
     * A file to put into the archive.
     */
    public static class Entry {
        /** Path of the file on disk. */
        public final String source;
        /** Folder inside the archive; null puts the file at the root. */
        public final String path;

        public Entry(String source) {
            this(source, null);
        }

        public Entry(String source, String path) {
            this.source = source;
            this.path = path;
        }

        String getEntryName() {
            String name = new File(source).getName();
            if (path == null || path.isEmpty()) {
                return name;
            }

            // For example, source "/data/log.txt" with path "logs" or "logs/" gives
            // "logs/log.txt", and a null or empty path gives "log.txt".
            return path.endsWith("/") ? path + name : path + "/" + name;
        }
    }

    private ZipWriter() {
    }

    /**
     * Writes the entries, in order, to a new archive at zipPath, replacing any file there. Entries
     * whose source is null or does not exist are skipped.
     */
    public static void writeZip(Entry[] entries, String zipPath) throws IOException {
        // If the file cannot be opened, the IOException is thrown before the try, so there is
        // nothing to close.
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];

            for (Entry entry : entries) {
                // Null array elements are skipped as well as entries with a null source.
                if (entry == null || entry.source == null) {
                    continue;
                }

                File file = new File(entry.source);
                // isFile also rejects directories, so a folder given as a source is skipped.
                if (!file.isFile()) {
                    continue;
                }

                // Two entries that resolve to the same name make putNextEntry throw ZipException,
                // which stops the whole archive.
                ZipEntry zipEntry = new ZipEntry(entry.getEntryName());
                // Stores the file's own modification time instead of the time of zipping.
                zipEntry.setTime(file.lastModified());
                zip.putNextEntry(zipEntry);

                // Each source is closed before the next entry starts, so only one input file is
                // open at a time.
                InputStream input = new FileInputStream(file);
                try {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        zip.write(buffer, 0, read);
                    }
                } finally {
                    input.close();
                }

                zip.closeEntry();
            }
        } finally {
            // Closing writes the archive's central directory; after an exception thrown earlier,
            // the file at zipPath is still closed but may be incomplete.
            zip.close();
        }
    }
}
