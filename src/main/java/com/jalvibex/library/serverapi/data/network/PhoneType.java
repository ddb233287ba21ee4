/*
 * Maps each TelephonyManager phone type constant to the string used in the "phone_type" JSON key,
 * with lookups in both directions that return null when no constant matches.
 */
package com.jalvibex.library.serverapi.data.network;

import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

import com.jalvibex.library.util.ObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum PhoneType {
    None("none", TelephonyManager.PHONE_TYPE_NONE),
    Cdma("cdma", TelephonyManager.PHONE_TYPE_CDMA),
    Gsm("gsm", TelephonyManager.PHONE_TYPE_GSM),
    Sip("sip", TelephonyManager.PHONE_TYPE_SIP);

    /**
     * Cached because values() allocates a new array on each call; both lookups scan it in
     * declaration order.
     */
    private static final List<PhoneType> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

    private final String mStringValue;
    private final int mIntValue;

    PhoneType(String stringValue, int intValue) {
        mStringValue = stringValue;
        mIntValue = intValue;
    }

    @Nullable
    public static PhoneType get(String strValue) {
        for (PhoneType item : VALUES) {
            if (ObjectUtils.equals(item.toString(), strValue)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Matches against TelephonyManager constants; for example, PHONE_TYPE_GSM gives Gsm, and any
     * value not listed here gives null.
     */
    @Nullable
    public static PhoneType get(int intValue) {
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

    @Override
    public String toString() {
        return mStringValue;
    }
}
