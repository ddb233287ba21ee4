/*
 * Names lifecycle and system notifications, and builds general events titled with the constant's
 * name. Callers pick a constant and a builder: one puts the given name under "name", the other
 * puts the old and new orientation codes under "prev" and "current".
 */
package app.lifecycle;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.util.HashMap;

public enum LifecycleEvent {
    ActivityCreated,
    ActivityStarted,
    ActivityResumed,
    ActivityPaused,
    ActivityStopped,
    ActivityDestroyed,
    ActivitySaveInstanceState,
    UIApplicationDidEnterBackgroundNotification,
    UIApplicationDidBecomeActiveNotification,
    UIApplicationStatusBarOrientationUserInfoKey,
    UIApplicationDidReceiveMemoryWarningNotification,
    UIApplicationSignificantTimeChangeNotification,
    ;

    public GeneralEvent createNamedEvent(String name, long timestamp) {
        GeneralEvent e = new GeneralEvent(timestamp).withName(toString());
        e.params = new HashMap<>();
        e.params.put("name", name);

        return e;
    }

    /**
     * Both orientations must be non-null, since each one's getValue is read.
     */
    public GeneralEvent createOrientationEvent(DeviceOrientation oldOrientation, DeviceOrientation newOrientation, long timestamp) {
        GeneralEvent e = new GeneralEvent(timestamp).withName(toString());
        e.params = new HashMap<>(2);

        e.params.put("prev", oldOrientation.getValue());
        e.params.put("current", newOrientation.getValue());

        return e;
    }
}
