/*
 * A null argument means no data was produced.
 */
package com.jalvibex.library.data;

import androidx.annotation.Nullable;

/**
 * Receives the data an {@link AdditionalDataCapture} produced, or null when it has none.
 */
public interface AdditionalDataCaptureCallback {
    void onAdditionalDataCaptured(@Nullable String json);
}
