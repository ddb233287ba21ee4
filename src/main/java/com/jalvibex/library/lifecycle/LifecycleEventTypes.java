/*
 * Lists report and feedback steps, each with a fixed int, with Before and After pairs around
 * assembling and uploading a report.
 */
package com.jalvibex.library.lifecycle;

/**
 * Report and feedback steps announced through LifecycleEventDispatcher. The int value is sent to
 * the Unity plugin as text.
 */
public enum LifecycleEventTypes {
    // Numbered in declaration order from 0.
    BeforeReportAssembled(0),
    AfterReportAssembled(1),
    BeforeReportUploaded(2),
    AfterReportUploaded(3),
    AfterReportShown(4),
    AfterFeedbackShown(5);

    /**
     * Set in the constructor, not taken from the ordinal, so reordering constants keeps their
     * numbers.
     */
    private final int intValue;

    LifecycleEventTypes(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
