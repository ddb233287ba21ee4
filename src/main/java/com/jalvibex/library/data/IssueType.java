/*
 * Three report kinds, each sent by its constant name.
 */
package com.jalvibex.library.data;

/**
 * Kind of report. The name is sent to the server as the issue type.
 */
public enum IssueType {
    Bug,
    Crash,
    Error
}
