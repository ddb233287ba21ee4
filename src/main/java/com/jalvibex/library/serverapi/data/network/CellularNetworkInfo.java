/*
 * Holds the cellular part of a network snapshot and converts it to and from org.json objects, on
 * top of the shared fields of GeneralNetworkInfo. Parsing creates an empty instance, lets the base
 * class fill type, subtype, state and bandwidth, then reads the cellular keys. Serializing starts
 * from the base object and adds the cellular keys. Both directions use the same key names, so an
 * object written by toJsonObject can be read back by fromJsonObject.
 */
package com.jalvibex.library.serverapi.data.network;

import androidx.annotation.VisibleForTesting;

import app.support.AppLogger;

import org.json.JSONObject;

public class CellularNetworkInfo extends GeneralNetworkInfo {
    private static final String sLogTag = "CellularNetworkInfo";

    //region String constants for network status

    public static final String STATUS_NO_SIM = "no_sim";
    public static final String STATUS_NO_INTERNET = "no_internet";
    public static final String STATUS_CONNECTED = "connected";

    //endregion

    public String Status;
    public Boolean IsRoaming;
    public String MobileCountryCode;
    public String MobileNetworkCode;
    public String NetworkOperatorName;
    public String NetworkCountryCode;
    public String SimCountryCode;
    public PhoneType PhoneType_2;

    /**
     * For testing purposes only
     */
    @VisibleForTesting
    public CellularNetworkInfo() {
    }

    public CellularNetworkInfo(NetworkStatus type, String status) {
        super(type);

        Status = status;
    }

    /**
     * Returns null for a null argument or when reading any cellular key throws; an absent key just
     * leaves its field null. Failures while filling the base fields are caught and logged inside
     * fillFieldsFromJsonObject, so they do not make this return null.
     */
    public static CellularNetworkInfo fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            CellularNetworkInfo networkInfo = new CellularNetworkInfo();

            fillFieldsFromJsonObject(json, networkInfo);

            if (json.has("status")) {
                networkInfo.Status = json.getString("status");
            }

            if (json.has("is_roaming")) {
                networkInfo.IsRoaming = json.getBoolean("is_roaming");
            }

            if (json.has("mcc")) {
                networkInfo.MobileCountryCode = json.getString("mcc");
            }

            if (json.has("mnc")) {
                networkInfo.MobileNetworkCode = json.getString("mnc");
            }

            if (json.has("name")) {
                networkInfo.NetworkOperatorName = json.getString("name");
            }

            if (json.has("network_country_code")) {
                networkInfo.NetworkCountryCode = json.getString("network_country_code");
            }

            if (json.has("sim_country_code")) {
                networkInfo.SimCountryCode = json.getString("sim_country_code");
            }

            // An unknown phone type string makes PhoneType.get return null, so the field stays
            // null rather than failing the parse.
            if (json.has("phone_type")) {
                networkInfo.PhoneType_2 = PhoneType.get(json.getString("phone_type"));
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
            // putOpt skips null values, so an unset field produces no key at all instead of a JSON
            // null.
            result.putOpt("status", Status);
            result.putOpt("is_roaming", IsRoaming);
            result.putOpt("mcc", MobileCountryCode);
            result.putOpt("mnc", MobileNetworkCode);
            result.putOpt("name", NetworkOperatorName);
            result.putOpt("network_country_code", NetworkCountryCode);
            result.putOpt("sim_country_code", SimCountryCode);

            // Written as the enum's string value, for example Gsm becomes "gsm", which
            // PhoneType.get maps back.
            if (PhoneType_2 != null) {
                result.put("phone_type", PhoneType_2.toString());
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }
}
