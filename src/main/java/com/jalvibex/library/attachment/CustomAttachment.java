/*
 * Holds one payload, chosen by whichever static factory built the attachment; the private
 * constructor means no other way exists. Name and file name are set afterwards through setters.
 * AttachmentUtils reads the text, bytes and path but never the data object, so an attachment made
 * by fromDataObject is logged there as having no data and left out of the bundle.
 */
package com.jalvibex.library.attachment;

import com.jalvibex.library.util.StringUtils;

import java.io.Serializable;

/**
 * A file added to a report. Its content is text, bytes or the path of a file to copy; a data
 * object carries a value for the SDK itself rather than a file, such as the label list of an
 * attachment named BGS_REPORT_OVERRIDE_LABELS.
 */
public class CustomAttachment implements Serializable {
    private String name;
    private String fileName;
    private String dataString;
    /**
     * Stored as the caller passed it, with no copy, so later changes to the array show in the
     * written file.
     */
    private byte[] dataBytes;
    private String dataFilePath;
    /**
     * Kept as Serializable so the whole attachment stays serializable, though the getter returns
     * it as Object.
     */
    private Serializable dataObject;

    private CustomAttachment() {
    }

    public static CustomAttachment fromDataString(String data) {
        CustomAttachment attachment = new CustomAttachment();
        attachment.dataString = data;
        return attachment;
    }

    public static CustomAttachment fromDataBytes(byte[] data) {
        CustomAttachment attachment = new CustomAttachment();
        attachment.dataBytes = data;
        return attachment;
    }

    public static CustomAttachment fromDataFilePath(String path) {
        CustomAttachment attachment = new CustomAttachment();
        attachment.dataFilePath = path;
        return attachment;
    }

    public static CustomAttachment fromDataObject(Serializable data) {
        CustomAttachment attachment = new CustomAttachment();
        attachment.dataObject = data;
        return attachment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The file name to use in the bundle; defaultFileName when none (or an empty one) was set.
     */
    public String getFileName(String defaultFileName) {
        // Example: a file name of "" with the default attachment_0 gives attachment_0.
        return StringUtils.isNullOrEmpty(fileName) ? defaultFileName : fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDataString() {
        return dataString;
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

    public String getDataFilePath() {
        return dataFilePath;
    }

    public Object getDataObject() {
        return dataObject;
    }
}
