/*
 * Carries the fields common to every network snapshot and serves as the entry point for parsing
 * one from JSON. fromJsonObject reads the "type" key and hands mobile types to CellularNetworkInfo
 * and Wifi to WifiNetworkInfo. Those subclasses call back into fillFieldsFromJsonObject for the
 * shared keys before reading their own. Any other or missing type yields a plain instance filled
 * with the shared keys only.
 */
package com.jalvibex.library.serverapi.data.network;

import androidx.annotation.VisibleForTesting;

import app.support.AppLogger;
import json.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

public class GeneralNetworkInfo implements JsonSerializable, Serializable {
    private static final String sLogTag = "GeneralNetworkInfo";

    public NetworkStatus Type;
    public String Subtype;
    public String DetailedState;
    public Integer LinkUpstreamBandwidthKbps;
    public Integer LinkDownstreamBandwidthKbps;

    public GeneralNetworkInfo(NetworkStatus type) {
        Type = type;
    }

    /**
     * For testing purposes only
     */
    @VisibleForTesting
    public GeneralNetworkInfo() {
    }

    /**
     * Returns a subclass result as is, including null when the subclass parser fails. Only when no
     * subclass is chosen, or reading the type throws, does it fall back to a plain instance.
     */
    public static GeneralNetworkInfo fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            NetworkStatus status = null;

            if (json.has("type")) {
                status = NetworkStatus.get(json.getString("type"));

                if (status != null) {
                    if (status.isMobile()) {
                        return CellularNetworkInfo.fromJsonObject(json);
                    } else if (status == NetworkStatus.Wifi) {
                        return WifiNetworkInfo.fromJsonObject(json);
                    }
                }
            }

        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }

        GeneralNetworkInfo result = new GeneralNetworkInfo();

        fillFieldsFromJsonObject(json, result);

        return result;
    }

    /**
     * Keys are read in order inside one try, so the first failure stops the rest: fields already
     * assigned keep their values, later ones stay untouched, and the error is only logged. An
     * unrecognized type string sets Type to null.
     */
    public static void fillFieldsFromJsonObject(JSONObject json, GeneralNetworkInfo info) {
        if (json == null) {
            return;
        }

        try {
            if (json.has("type")) {
                info.Type = NetworkStatus.get(json.getString("type"));
            }

            if (json.has("subtype")) {
                info.Subtype = json.getString("subtype");
            }

            if (json.has("detailed_state")) {
                info.DetailedState = json.getString("detailed_state");
            }

            if (json.has("link_upstream_bandwidth")) {
                info.LinkUpstreamBandwidthKbps = json.getInt("link_upstream_bandwidth");
            }

            if (json.has("link_downstream_bandwidth")) {
                info.LinkDownstreamBandwidthKbps = json.getInt("link_downstream_bandwidth");
            }

        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();

        try {
            // Type is stored as its string value, for example NetworkStatus.Mobile becomes
            // "mobile", so NetworkStatus.get can read it back; the other fields are skipped by
            // putOpt when null.
            if (Type != null) {
                result.put("type", Type.toString());
            }

            result.putOpt("subtype", Subtype);
            result.putOpt("detailed_state", DetailedState);
            result.putOpt("link_upstream_bandwidth", LinkUpstreamBandwidthKbps);
            result.putOpt("link_downstream_bandwidth", LinkDownstreamBandwidthKbps);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }
}
