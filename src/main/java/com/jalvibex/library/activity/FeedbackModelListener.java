/*
 * Forwards feedback model events to ContentFragment's MessagesAdapter, each inside a Runnable
 * passed to BackgroundExecutor.execute. Live messages are appended, loaded pages go in as previous
 * pages and reset the read-tracking window, replacements swap an unsent message for its received
 * copy, and state changes rebind the rows.
 */
package com.jalvibex.library.activity;

import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;

import feedback.FeedbackModel;

import java.util.ArrayList;

import app.support.BackgroundExecutor;

class FeedbackModelListener implements FeedbackModel.Listener {

    /**
     * Each task reads mMessagesAdapter only when it runs; ContentFragment assigns the adapter in
     * onViewCreated before registering this listener.
     */
    final FeedbackActivity.ContentFragment contentFragment;

    FeedbackModelListener(FeedbackActivity.ContentFragment fragment) {
        contentFragment = fragment;
    }

    @Override
    public void onInitialMessageAdded(final InitialMessage message) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                contentFragment.mMessagesAdapter.addInitialMessage(message);
            }
        });
    }

    @Override
    public void onMessagesAdded(final ArrayList<ReceivedMessage> messages) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                contentFragment.mMessagesAdapter.addReceivedMessages(messages, false);
            }
        });
    }

    @Override
    public void onMessageReplaced(final InitialMessage oldMessage, final ReceivedMessage newMessage) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                contentFragment.mMessagesAdapter.replaceMessage(oldMessage, newMessage);
            }
        });
    }

    /**
     * Older pages shift row positions, so the read window is reset and the next scroll rechecks
     * every visible row.
     */
    @Override
    public void onMessagesLoaded(final ArrayList<ReceivedMessage> messages) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                contentFragment.mMessagesAdapter.addReceivedMessages(messages, true);
                contentFragment.resetMarkMessagesAsReadState();
            }
        });
    }

    @Override
    public void onStateChanged() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                contentFragment.mMessagesAdapter.notifyDataSetChanged();
            }
        });
    }
}
