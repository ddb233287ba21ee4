/*
 * Callback for a send attempt; failure also receives the bundle info and the cause.
 */
package com.jalvibex.library.send;

import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;

public interface SendListener {
    void onSendSucceeded(GenerationInfo generationInfo);
    void onSendFailed(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable fail);
}
