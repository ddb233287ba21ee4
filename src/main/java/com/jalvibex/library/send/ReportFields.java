/*
 * Keeps a report's summary, description, labels and severity as plain mutable fields. Each
 * constructor that takes fewer arguments fills the missing text fields with empty strings, the
 * labels with a one-element list holding an empty string, and the severity with the configured
 * default priority. Setters replace fields directly, with no validation.
 */
package com.jalvibex.library.send;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.IssueSeverity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the editable fields of a report. Constructors without a severity read the default from
 * JalvibexCore settings, so JalvibexCore must be set up before they run.
 */
public class ReportFields {
    private String mSummary;
    private String mDescription;
    /**
     * The default list has size 1, not 0: its only element is an empty string. Arrays.asList is
     * wrapped in an ArrayList so the list can grow.
     */
    private ArrayList<String> mLabels;
    private IssueSeverity mSeverity;

    public ReportFields(){
        mSummary = "";
        mDescription = "";
        mLabels = new ArrayList<>(Arrays.asList(""));
        mSeverity = JalvibexCore.getInstance().getConfig().getDefaultBugPriority();
    }

    public ReportFields(@NonNull String summary){
        mSummary = summary;
        mDescription = "";
        mLabels = new ArrayList<>(Arrays.asList(""));
        mSeverity = JalvibexCore.getInstance().getConfig().getDefaultBugPriority();
    }

    public ReportFields(@NonNull String summary, @NonNull String description){
        mSummary = summary;
        mDescription = description;
        mLabels = new ArrayList<>(Arrays.asList(""));
        mSeverity = JalvibexCore.getInstance().getConfig().getDefaultBugPriority();
    }

    /**
     * The caller's list is stored by reference, so later changes the caller makes to it appear in
     * this report.
     */
    public ReportFields(@NonNull String summary, @NonNull String description,
                        @NonNull ArrayList<String> labels) {
        mSummary = summary;
        mDescription = description;
        mLabels = labels;
        mSeverity = JalvibexCore.getInstance().getConfig().getDefaultBugPriority();
    }

    /**
     * This is the only constructor that does not read JalvibexCore. The severity is stored exactly
     * as given, with no check.
     */
    public ReportFields(@NonNull String summary, @NonNull String description,
                        @NonNull ArrayList<String> labels, IssueSeverity severity) {
        mSummary = summary;
        mDescription = description;
        mLabels = labels;
        mSeverity = severity;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Returns the stored list itself, so changing it changes this report's labels.
     */
    public ArrayList<String> getLabels() {
        return mLabels;
    }

    public void setLabels(ArrayList<String> labels) {
        mLabels = labels;
    }

    public IssueSeverity getSeverity() {
        return mSeverity;
    }

    public void setSeverity(IssueSeverity severity) {
        mSeverity = severity;
    }
}
