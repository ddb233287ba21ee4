/*
 * Process-wide store of the latest network readings. Writers replace the general info or update
 * carrier entries, and readers get the current value or a copied list.
 */
package app.webview;

import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the latest connectivity readings of SystemInfoPoller: the general network info and one
 * carrier info per SIM (keyed by operator codes and name), for the report environment.
 */
public final class NetworkTracker {
    /**
     * volatile, so a reader on another thread sees the newest object; null until the first
     * reading.
     */
    private static volatile GeneralNetworkInfo networkInfo;
    /**
     * Insertion order is kept, and replacing an entry does not move it, so the first carrier
     * tracked stays first; the environment report takes that one.
     */
    private static final Map<String, CellularNetworkInfo> carrierInfos = new LinkedHashMap<>();

    private NetworkTracker() {
    }

    public static void trackNetwork(GeneralNetworkInfo info) {
        networkInfo = info;
    }

    public static void trackCellular(CellularNetworkInfo info) {
        if (info == null) {
            return;
        }
        // Null fields become "null" in the key, so readings that lack the same codes collapse into
        // one entry.
        String key = info.MobileCountryCode + "/" + info.MobileNetworkCode + "/" + info.NetworkOperatorName;
        synchronized (carrierInfos) {
            carrierInfos.put(key, info);
        }
    }

    public static GeneralNetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public static List<CellularNetworkInfo> getCarrierInfos() {
        synchronized (carrierInfos) {
            // The copy is taken under the lock, so callers can iterate it while trackCellular
            // keeps writing.
            return new ArrayList<>(carrierInfos.values());
        }
    }
}
