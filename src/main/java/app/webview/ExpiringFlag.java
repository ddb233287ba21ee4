/*
 * Tracks a boolean and records when it last changed in the directions the trigger mode selects, so
 * callers can ask whether it is on now or was on recently. setActive stores the new value and
 * stamps the time. updateState only stamps the time and leaves the stored value alone. isHeld
 * answers within the fixed duration, and isHeldSince answers against a cutoff that the caller
 * supplies.
 */
package app.webview;

public class ExpiringFlag {
    public enum TriggerMode {
        OnTrue,
        OnFalse,
        Both
    }

    private final TriggerMode mode;
    private final Long durationMillis;
    private boolean active;
    private Long lastTimestamp;

    public ExpiringFlag(long duration, TriggerMode mode) {
        durationMillis = duration;
        this.mode = mode;
    }

    public ExpiringFlag(TriggerMode mode) {
        this.mode = mode;
        durationMillis = null;
    }

    private void recordTimestamp(boolean state) {
        if (mode == TriggerMode.Both
                || (state && mode == TriggerMode.OnTrue)
                || (!state && mode == TriggerMode.OnFalse)) {
            lastTimestamp = System.currentTimeMillis();
        }
    }

    public void setActive(boolean value) {
        if (active == value) {
            return;
        }

        active = value;
        recordTimestamp(value);
    }

    public void updateState(boolean value) {
        if (active == value) {
            return;
        }

        // The value is compared with active but never stored, so repeated calls with the same
        // differing value keep moving the timestamp forward.
        recordTimestamp(value);
    }

    public boolean isHeld() {
        if (durationMillis == null) {
            // Built without a duration, the flag never reports held, even while it is active.
            return false;
        }

        if (active) {
            return true;
        }

        // With a duration of 500 ms and a stamp at 1000, a check at 1400 returns true and a check
        // at 1600 returns false.
        return lastTimestamp != null
                && System.currentTimeMillis() - lastTimestamp <= durationMillis;
    }

    public boolean isHeldSince(long threshold) {
        // Ignores the duration, so this works even when the flag was built without one.
        return active || (lastTimestamp != null && lastTimestamp >= threshold);
    }
}
