/*
 * Read-only contract shared by local and server-side chat messages.
 */
package com.jalvibex.library.serverapi.data.feedback;

/**
 * A chat message, whether written locally or received from the server.
 */
public interface Message {
    String getId();

    String getText();

    MessageType getType();

    long getTimestamp();
}
