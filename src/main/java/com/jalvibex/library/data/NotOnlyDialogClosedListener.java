/*
 * Single callback with no arguments; JalvibexState invokes it after stamping the time.
 */
package com.jalvibex.library.data;

/**
 * Told when a dialog closed while other app windows remain open.
 */
public interface NotOnlyDialogClosedListener {
    void onNotOnlyDialogClosed();
}
