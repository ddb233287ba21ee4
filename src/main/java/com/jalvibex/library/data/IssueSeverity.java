/*
 * Maps each severity to a fixed int for the server and back, with fromIntValue as the inverse of
 * getIntValue.
 */
package com.jalvibex.library.data;

import androidx.annotation.Nullable;

/**
 * Priority of a report, sent to the server as its int value. VeryLow comes first because it is the
 * fallback for a report without a severity.
 */
public enum IssueSeverity {
    // Numbered in declaration order from 1, from the lowest priority to the highest.
    VeryLow(1),
    Medium(2),
    High(3),
    Critical(4),
    Blocker(5);

    private final int mIntValue;

    IssueSeverity(int intValue) {
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }

    /**
     * Unknown values give null.
     */
    @Nullable
    public static IssueSeverity fromIntValue(int intValue) {
        // A linear scan over the five constants; for example 3 gives High, and 0 or 6 give null.
        for (IssueSeverity value : values()) {
            if (value.mIntValue == intValue) {
                return value;
            }
        }

        return null;
    }
}
