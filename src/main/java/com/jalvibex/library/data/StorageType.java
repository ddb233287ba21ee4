/*
 * Storage location enum; Internal is its only value.
 */
package com.jalvibex.library.data;

/**
 * Where a generation's files are kept.
 */
public enum StorageType {
    Internal
}
