/*
 * A mutable holder that the host fills in through setters, which store references as given. Any
 * field left unset stays null. Attributes can only be written through setAttribute;
 * ExtendedReportUtils reads them because the map is package-private.
 */
package com.jalvibex.library.attachment;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A report the host fills in and uploads without the report form. Its attributes are added to the
 * user attributes of this report only.
 */
public class ExtendedReport {
    private String summary;
    private String description;
    private IssueSeverity severity;
    private IssueType type;
    private ArrayList<String> labels;
    private ArrayList<CustomAttachment> attachments;
    /**
     * Package-private rather than private so ExtendedReportUtils in this package can read it. As a
     * HashMap it accepts null keys and null values.
     */
    final HashMap<String, Object> customAttributes = new HashMap<>();

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public IssueSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(IssueSeverity severity) {
        this.severity = severity;
    }

    public IssueType getType() {
        return type;
    }

    public void setType(IssueType type) {
        this.type = type;
    }

    public ArrayList<String> getLabels() {
        return labels;
    }

    /**
     * The list is kept by reference, so the caller's later changes to it show here.
     */
    public void setLabels(ArrayList<String> labels) {
        this.labels = labels;
    }

    public ArrayList<CustomAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<CustomAttachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * A later value for the same key replaces the earlier one.
     */
    public void setAttribute(String key, Object value) {
        customAttributes.put(key, value);
    }
}
