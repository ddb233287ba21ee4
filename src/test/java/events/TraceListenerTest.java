/*
 * Checks that EventStorage calls its system trace listener only when a trace's value differs from
 * the previous one under the same name. Two equal network traces and two equal app_state traces
 * give one call each, and the switch to mobile gives another, in order.
 */
package events;

import static org.junit.Assert.assertEquals;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The send queue listens to the "network" and "app_state" system traces; it must hear a value
 * only when it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class TraceListenerTest {

    @Test
    public void aTraceWhoseValueDidNotChangeFiresNoListener() {
        EventStorage storage = new EventStorage();
        List<String> heard = new ArrayList<>();
        storage.setSystemTraceListener((name, value) -> heard.add(name + "=" + value));

        storage.addSystemTrace("network", network("wifi"));
        storage.addSystemTrace("network", network("wifi"));
        storage.addSystemTrace("network", network("mobile"));
        storage.addSystemTrace("app_state", new TraceEvent().withValue("foreground"));
        storage.addSystemTrace("app_state", new TraceEvent().withValue("foreground"));

        // The listener gets the network type, not the stored network details.
        assertEquals(List.of("network=wifi", "network=mobile", "app_state=foreground"), heard);
    }

    /**
     * Network traces store JSON details as their value but set valueForListener to the bare type,
     * which is what the listener is expected to receive.
     */
    private static TraceEvent network(String type) {
        TraceEvent event = new TraceEvent().withValue("{\"type\":\"" + type + "\"}");
        event.valueForListener = type;
        return event;
    }
}
