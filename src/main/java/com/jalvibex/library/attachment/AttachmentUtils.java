/*
 * Writes custom attachments to disk and makes zip entries for them. createEntries walks the list,
 * builds a default name from the number of entries made so far, and calls writeAttachment.
 * writeAttachment takes the first source that is set: text, then bytes, then a file path. A
 * failure or an empty attachment skips only that one, so the loop always goes on.
 */
package com.jalvibex.library.attachment;

import com.jalvibex.library.util.StringUtils;

import app.support.AppLogger;
import util.ZipWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Puts custom attachments into a report bundle: each one is written to a file on disk, and a zip
 * entry for that file is made.
 */
public class AttachmentUtils {

    private static final String TAG = AttachmentUtils.class.getSimpleName();

    /**
     * An attachment and the zip entry of the file it was written to.
     */
    public static class AttachmentEntry {
        public final CustomAttachment attachment;
        public final ZipWriter.Entry zipEntry;

        AttachmentEntry(CustomAttachment attachment, ZipWriter.Entry zipEntry) {
            this.attachment = attachment;
            this.zipEntry = zipEntry;
        }
    }

    private AttachmentUtils() {
    }

    /**
     * Writes each attachment into diskDir as getFileName("attachment_" + index), where index is its
     * position among the returned entries (the name the manifest gives it), and returns one entry
     * per written file, placed in the zip folder zipDir. Text is written as UTF-8, bytes as they
     * are, and a file source is copied. An attachment with no data, or one that cannot be written,
     * is logged and left out.
     */
    public static ArrayList<AttachmentEntry> createEntries(ArrayList<CustomAttachment> attachments, String diskDir,
                                                           String zipDir) {
        ArrayList<AttachmentEntry> entries = new ArrayList<>();
        // A null list gives an empty list rather than null.
        if (attachments == null) {
            return entries;
        }

        File directory = new File(diskDir);

        for (CustomAttachment attachment : attachments) {
            // Null elements are skipped without a log line and without taking an index.
            if (attachment == null) {
                continue;
            }

            // Example: if attachment 0 is written and attachment 1 has no data, attachment 2 gets
            // the default name attachment_1. The default names therefore have no gaps.
            String fileName = attachment.getFileName(
                StringUtils.formatWithDefaultLocale("attachment_{0}", String.valueOf(entries.size())));
            File target = new File(directory, fileName);

            try {
                if (!writeAttachment(attachment, target)) {
                    AppLogger.logWarning(TAG, "Attachment " + attachment.getName() + " has no data");
                    continue;
                }
            } catch (IOException | RuntimeException e) {
                AppLogger.logError(TAG, "Failed to write attachment " + attachment.getName(), e);
                continue;
            }

            // The entry holds the file's path on disk and the folder it goes into inside the zip.
            entries.add(new AttachmentEntry(attachment, new ZipWriter.Entry(target.getPath(), zipDir)));
        }

        return entries;
    }

    /**
     * Returns false when the attachment carries nothing to write.
     */
    private static boolean writeAttachment(CustomAttachment attachment, File target) throws IOException {
        // Only one source is written. Text wins over bytes, and bytes win over a path, even when
        // more than one is set.
        if (attachment.getDataString() != null) {
            FileUtils.writeStringToFile(target, attachment.getDataString(), StandardCharsets.UTF_8);
            return true;
        }

        if (attachment.getDataBytes() != null) {
            FileUtils.writeByteArrayToFile(target, attachment.getDataBytes());
            return true;
        }

        // An empty path counts as no path.
        if (!StringUtils.isNullOrEmpty(attachment.getDataFilePath())) {
            File source = new File(attachment.getDataFilePath());
            // a provider may already have written the file into the attachments folder
            if (!source.getCanonicalFile().equals(target.getCanonicalFile())) {
                FileUtils.copyFile(source, target);
            }
            return true;
        }

        return false;
    }
}
