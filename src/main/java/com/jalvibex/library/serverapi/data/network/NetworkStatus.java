/*
 * Maps each connection kind to the string used in JSON and to a ConnectivityManager type constant,
 * with lookups in both directions. NotReachable carries -1 rather than a ConnectivityManager
 * constant.
 */
package com.jalvibex.library.serverapi.data.network;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;

import androidx.annotation.Nullable;

import com.jalvibex.library.util.ObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Suppresses the lint warning about inlining ConnectivityManager constants that are newer than the
 * minimum API level.
 */
@SuppressLint("InlinedApi")
public enum NetworkStatus {
    Wifi("wifi", ConnectivityManager.TYPE_WIFI),
    Mobile("mobile", ConnectivityManager.TYPE_MOBILE),
    MobileDun("mobile_dun", ConnectivityManager.TYPE_MOBILE_DUN),
    BlueTooth("bluetooth", ConnectivityManager.TYPE_BLUETOOTH),
    Ethernet("ethernet", ConnectivityManager.TYPE_ETHERNET),
    Vpn("vpn", ConnectivityManager.TYPE_VPN),
    Wimax("wimax", ConnectivityManager.TYPE_WIMAX),
    NotReachable("not_reachable", -1);

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final List<NetworkStatus> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

    private final String mStringValue;
    private final int mIntValue;

    NetworkStatus(String stringValue, int intValue) {
        mStringValue = stringValue;
        mIntValue = intValue;
    }

    /**
     * Linear scan comparing against each constant's string value, returning null when nothing
     * matches; "mobile_dun" gives MobileDun, "cellular" gives null.
     */
    @Nullable
    public static NetworkStatus get(String strValue) {
        for (NetworkStatus item : VALUES) {
            if (ObjectUtils.equals(item.toString(), strValue)) {
                return item;
            }
        }

        return null;
    }

    @Nullable
    public static NetworkStatus get(int intValue) {
        for (int i = 0; i < values().length; ++i) {
            if (VALUES.get(i).getIntValue() == intValue) {
                return VALUES.get(i);
            }
        }

        return null;
    }

    public int getIntValue() {
        return mIntValue;
    }

    /**
     * Both Mobile and MobileDun count as mobile, which routes them to CellularNetworkInfo when
     * parsing.
     */
    public boolean isMobile() {
        return (this == Mobile || this == MobileDun);
    }

    @Override
    public String toString() {
        return mStringValue;
    }
}
