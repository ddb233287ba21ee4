/*
 * Adds Wi-Fi details (signal strength, network name and access point identifier) to the shared
 * network fields and converts them to and from JSON. Parsing fills the base fields through
 * GeneralNetworkInfo.fillFieldsFromJsonObject first, then the Wi-Fi keys. Serializing extends the
 * base object, and putOpt drops any null field.
 */
package com.jalvibex.library.serverapi.data.network;

import androidx.annotation.VisibleForTesting;

import app.support.AppLogger;

import org.json.JSONObject;

public class WifiNetworkInfo extends GeneralNetworkInfo {
    private static final String sLogTag = "WifiNetworkInfo";

    public static final int MAX_RSSI = 10;

    public Integer Rssi;
    public String Ssid;
    public String Bssid;

    public WifiNetworkInfo(NetworkStatus type) {
        super(type);
    }

    /**
     * For testing purposes only
     */
    @VisibleForTesting
    public WifiNetworkInfo() {
    }


    /**
     * Returns null for null input or if any Wi-Fi key cannot be read, discarding the base fields
     * already filled; a missing key just leaves its field null.
     */
    public static WifiNetworkInfo fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            WifiNetworkInfo networkInfo = new WifiNetworkInfo();

            fillFieldsFromJsonObject(json, networkInfo);

            if (json.has("rssi")) {
                networkInfo.Rssi = json.getInt("rssi");
            }

            if (json.has("ssid")) {
                networkInfo.Ssid = json.getString("ssid");
            }

            if (json.has("bssid")) {
                networkInfo.Bssid = json.getString("bssid");
            }

            return networkInfo;

        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = super.toJsonObject();

        try {
            result.putOpt("rssi", Rssi);
            result.putOpt("ssid", Ssid);
            result.putOpt("bssid", Bssid);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }

}
