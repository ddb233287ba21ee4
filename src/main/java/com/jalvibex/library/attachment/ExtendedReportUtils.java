/*
 * Hands code outside this package a copy of an ExtendedReport's package-private attribute map. It
 * has only static members and cannot be instantiated.
 */
package com.jalvibex.library.attachment;

import java.util.HashMap;

/**
 * Reads the parts of an {@link ExtendedReport} that are not public.
 */
public class ExtendedReportUtils {
    private ExtendedReportUtils() {
    }

    /**
     * A copy of the report's attributes, so the caller may change it freely.
     */
    public static HashMap<String, Object> getCustomAttributes(ExtendedReport report) {
        // A shallow copy: the attribute values themselves are shared.
        return new HashMap<>(report.customAttributes);
    }
}
