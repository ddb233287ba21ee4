/*
 * Pair of media type parts with no parameters; a charset, for example, is not kept.
 */
package com.jalvibex.library.network.data;

/**
 * Type and subtype of a media type, for example "application" and "json".
 */
public class ContentType {
    public final String Type;
    public final String SubType;

    public ContentType(String type, String subType) {
        Type = type;
        SubType = subType;
    }
}
