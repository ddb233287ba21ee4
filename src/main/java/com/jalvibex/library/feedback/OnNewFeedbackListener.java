/*
 * Single callback that receives how many new feedback messages arrived.
 */
package com.jalvibex.library.feedback;

/**
 * Set by the app to be told when new feedback messages from the developer arrive.
 */
public interface OnNewFeedbackListener {
    void onNewFeedback(int newMessagesCount);
}
