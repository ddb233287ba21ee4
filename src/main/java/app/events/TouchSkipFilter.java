/*
 * Drops touch events that fall inside periods where frames were skipped. The constructor edits the
 * given skip list in place, first collapsing runs of the same type and then removing Start/End
 * pairs with equal timestamps. apply then checks each touch timestamp against the remaining
 * windows with a margin of 50 on each side.
 */
package app.events;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;

import java.util.List;

import app.support.CollectionUtils;

public class TouchSkipFilter implements EventFilter<TouchEvent> {
    private List<SkipFrameEvent> skipFrames;

    public TouchSkipFilter(List<SkipFrameEvent> skipFrames) {
        this.skipFrames = skipFrames;

        if (skipFrames != null) {
            collapseSkipFrames();
            removePairedSkips();
        }
    }

    /**
     * Keeps the first Start of each run of Starts and the last End of each run of Ends, so types
     * alternate afterwards; for example [S1, S2, E1, E2] becomes [S1, E2].
     */
    private void collapseSkipFrames() {
        int start = 0;
        SkipFrameEvent.Type value = null;
        for (int i = 0; i < skipFrames.size(); i++) {
            SkipFrameEvent evt = skipFrames.get(i);
            int numToRemove = 0;
            int offset = 0;
            if (evt.type != value && value != null) {
                // The previous run spans start to i-1 and all but one of its entries are removed;
                // i steps back once per removal so it still points at evt.
                numToRemove = i - start - 1;
                offset = i - 1;
            } else if (i == skipFrames.size() - 1) {
                numToRemove = i - start;
                offset = i;
            }

            for (int j = 0; j < numToRemove; j++) {
                // Start runs lose entries from their end backwards, keeping the first; End runs
                // lose entries at index start, keeping the last.
                if (value == SkipFrameEvent.Type.Start) {
                    skipFrames.remove(offset--);
                } else {
                    skipFrames.remove(start);
                }
                --i;
            }

            if (evt.type != value) {
                value = evt.type;
                start = i;
            }
        }
    }

    private void removePairedSkips() {
        // For example [S@100, E@100, S@200, E@300] becomes [S@200, E@300]; a pair with differing
        // times is stepped over as a unit.
        int i = 0;
        while (i < skipFrames.size()) {
            if (skipFrames.get(i).type == SkipFrameEvent.Type.Start && (i + 1) < skipFrames.size()) {
                if (skipFrames.get(i + 1).type == SkipFrameEvent.Type.End) {

                    if (skipFrames.get(i).timestamp == skipFrames.get(i + 1).timestamp) {
                        skipFrames.remove(i);
                        skipFrames.remove(i);
                        continue;
                    } else {
                        i += 2;
                        continue;
                    }
                }
            }
            ++i;
        }
    }

    @Override
    public TouchEvent apply(TouchEvent value) {
        if (CollectionUtils.isEmptyList(skipFrames) || value == null) {
            return value;
        }

        int i = 0;
        while (i < skipFrames.size()) {
            SkipFrameEvent skip = skipFrames.get(i);
            if (i == 0) {
                if (skip.type == SkipFrameEvent.Type.End) {
                    // the event happens before the first skip ends, discard it
                    if (value.timestamp < skip.timestamp - 50L) {
                        return null;
                    }
                }
            }

            // A trailing Start means skipping never ended, so any touch more than 50 after it is
            // dropped.
            if (i == skipFrames.size() - 1) {
                if (skip.type == SkipFrameEvent.Type.Start) {
                    if (value.timestamp > skip.timestamp + 50L) {
                        return null;
                    }
                }
            }

            if (i + 1 < skipFrames.size()) {
                SkipFrameEvent end = skipFrames.get(i + 1);
                if (skip.type == SkipFrameEvent.Type.Start) {
                    // With Start at 1000 and End at 2000, a touch at 1040 or 1960 is kept and one
                    // at 1500 is dropped.
                    if (value.timestamp > skip.timestamp + 50L &&
                            value.timestamp < end.timestamp - 50L) {
                        return null;
                    }
                    i += 2;
                    continue;
                }
            }

            ++i;
        }
        return value;
    }

    @Override
    public boolean isExhausted() {
        return false;
    }
}
