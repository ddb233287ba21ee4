/*
 * Names the two senders of a feedback message and maps each one to the lowercase string used in
 * JSON.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.util.ObjectUtils;

public enum MessageType {

    Developer("developer"),
    User("user");

    //region constructor

    private MessageType(String strValue) {
        mStrValue = strValue;
    }

    //endregion

    //region public methods

    public static MessageType get(String strValue) {
        // Scans the constants one by one, comparing their wire strings; an unknown string gives
        // null rather than an exception.
        for (MessageType value : values()) {
            if(ObjectUtils.equals(value.toString(), strValue)) {
                return value;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return mStrValue;
    }

    //endregion

    //region private members

    private String mStrValue;

    //endregion
}
