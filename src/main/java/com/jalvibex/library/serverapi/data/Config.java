/*
 * Parsed server settings; allow_anonymous stays false when it is not set.
 */
package com.jalvibex.library.serverapi.data;

/**
 * Settings the server sends with a created session.
 */
public class Config {
    public boolean allow_anonymous;
}
