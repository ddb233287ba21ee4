/*
 * Pairs a coverage level with its rect list; neither field changes after construction, and the
 * list is kept as passed.
 */
package app.webview;

import java.util.List;

/**
 * Result of SecureViewManager.computeSecureState. The rects are null when the whole screen is
 * covered, and may be empty with Rects.
 */
public final class SecureResult {
    private final CoverageResult coverage;
    private final List<RectInfo> rects;

    public SecureResult(CoverageResult coverage, List<RectInfo> rects) {
        this.coverage = coverage;
        this.rects = rects;
    }

    public CoverageResult getCoverage() {
        return coverage;
    }

    public List<RectInfo> getRects() {
        return rects;
    }
}
