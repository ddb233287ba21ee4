/*
 * Carries the type, severity and labels given at construction and exposes them only through
 * getters. The fields are final, but the labels list is the caller's own object, not a copy.
 */
package com.jalvibex.library.attachment;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;

import java.util.ArrayList;

/**
 * What an attachments provider is told about the report being formed.
 */
public class Report {
    private final IssueType type;
    private final IssueSeverity severity;
    /**
     * The reference is fixed, but the list contents can still change wherever it is shared.
     */
    private final ArrayList<String> labels;

    public Report(IssueType type, IssueSeverity severity, ArrayList<String> labels) {
        this.type = type;
        this.severity = severity;
        this.labels = labels;
    }

    public IssueType getType() {
        return type;
    }

    public IssueSeverity getSeverity() {
        return severity;
    }

    public ArrayList<String> getLabels() {
        return labels;
    }
}
