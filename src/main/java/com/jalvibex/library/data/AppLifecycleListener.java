/*
 * Takes the saved state passed to that first activity.
 */
package com.jalvibex.library.data;

import android.os.Bundle;

/**
 * Told when the first activity of the process is created.
 */
public interface AppLifecycleListener {
    void onFirstActivityCreated(Bundle savedInstanceState);
}
