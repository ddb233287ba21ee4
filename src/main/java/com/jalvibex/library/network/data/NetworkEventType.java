/*
 * Event kinds; renaming a constant changes the stored type string and the value the filter's
 * getType returns.
 */
package com.jalvibex.library.network.data;

/**
 * Kind of a network event. toString() (the constant name) is the value stored in
 * NetworkEvent.type.
 */
public enum NetworkEventType {
    Before,
    Complete,
    Errors,
    Redirect,
    WebSocket
}
