/*
 * Holds a single test switch that stays false until setCommitForced is called.
 */
package com.jalvibex.library.data;

/**
 * Settings that synthetic tests give the core.
 */
public class JalvibexEnvironmentTestSettings {
    private boolean commitForced;

    /**
     * True makes every preferences write a synchronous commit, even on the main thread.
     */
    public boolean isCommitForced() {
        return commitForced;
    }

    public void setCommitForced(boolean commitForced) {
        this.commitForced = commitForced;
    }
}
