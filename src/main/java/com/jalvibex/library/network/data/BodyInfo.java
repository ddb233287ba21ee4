/*
 * Carries a captured body or the NoBodyReason for its absence; each factory method sets one of the
 * two, leaves the other null, and sets the size.
 */
package com.jalvibex.library.network.data;

/**
 * A captured body, or the reason there is none. Exactly one of Body and NoBodyReason is set.
 * Size is the body size the capture saw, 0 when unknown.
 */
public class BodyInfo {
    public String Body;
    public com.jalvibex.library.network.data.NoBodyReason NoBodyReason;
    public long Size;

    /**
     * The size is the length of the text.
     */
    public static BodyInfo fromBody(String body) {
        // A null body gives size 0; otherwise the size counts UTF-16 chars, not bytes, so "é"
        // gives 1.
        return fromBody(body, body == null ? 0 : body.length());
    }

    public static BodyInfo fromBody(String body, long size) {
        BodyInfo result = new BodyInfo();
        result.Body = body;
        result.Size = size;
        return result;
    }

    public static BodyInfo fromNoBodyReason(com.jalvibex.library.network.data.NoBodyReason reason) {
        // Size 0 here means the size is unknown.
        return fromNoBodyReason(reason, 0);
    }

    public static BodyInfo fromNoBodyReason(com.jalvibex.library.network.data.NoBodyReason reason, long size) {
        BodyInfo result = new BodyInfo();
        result.NoBodyReason = reason;
        result.Size = size;
        return result;
    }
}
