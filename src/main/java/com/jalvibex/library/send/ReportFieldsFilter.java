/*
 * Callback that receives the current report fields and returns the ones the report will use.
 */
package com.jalvibex.library.send;

/**
 * Set by the app to prefill or change a report's fields before the report form is shown or the
 * report is uploaded. Returns the fields to use.
 */
public interface ReportFieldsFilter {
    ReportFields filter(ReportFields fields);
}
