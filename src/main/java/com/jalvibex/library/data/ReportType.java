/*
 * Three triggers for the report form, each sent by constant name.
 */
package com.jalvibex.library.data;

/**
 * What opened the report form. The name is sent as the issue source type.
 */
public enum ReportType {
    Manual,
    Shake,
    Notification
}
