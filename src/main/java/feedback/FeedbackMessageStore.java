/*
 * Keeps the feedback conversation state: messages received from the server, held in memory and
 * written as a JSON array to a file, plus pending initial messages and ids waiting to be marked
 * read, both kept in the library preferences. setFilePath must run before load, which rebuilds all
 * three lists, and each later change writes out the list it touched. Received messages go through
 * addUnique and then normalize, which trims, sorts by received time, flags app version changes and
 * rewrites the file.
 */
package feedback;

import androidx.annotation.CheckResult;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import json.JsonUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import app.support.AppLogger;
import app.support.CollectionUtils;

class FeedbackMessageStore
{
    /**
     * Upper bound on stored received messages, enforced by normalize through takeLast.
     */
    static final int MAX_MESSAGE_COUNT = 500;

    /**
     * Skips a message whose id matches one already stored, so a message delivered twice is kept
     * once; the first copy wins and is not updated.
     */
    private void addUnique(ReceivedMessage message) {
        boolean isUnique = CollectionUtils.indexOf(
            mReceivedMessages, message, FeedbackMessageUtils.MESSAGE_ID_EQUALS) < 0;

        if (isUnique) {
            mReceivedMessages.add(message);
        }
    }

    /**
     * Keeps the last maxSize items by list position; for example 503 items with maxSize 500 give
     * startIndex 3 and a new list holding indices 3 to 502. When no trimming is needed the same
     * list instance is returned, not a copy.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @CheckResult
    public static <T> ArrayList<T> takeLast(ArrayList<T> array, int maxSize) {
        ArrayList<T> result;
        if (array.size() > maxSize) {
            int startIndex = array.size() - maxSize;
            result = new ArrayList<T>(maxSize);

            for (int i = startIndex; i < array.size(); i++) {
                result.add(array.get(i));
            }
        } else {
            result = array;
        }

        return result;
    }

    private void normalize() {
        // Trimming happens before sorting, so it drops items at the front of the previous order,
        // while newly added messages sit at the end.
        mReceivedMessages = takeLast(mReceivedMessages, MAX_MESSAGE_COUNT);

        Collections.sort(mReceivedMessages, FeedbackMessageUtils.RECEIVED_ON_COMPARATOR);
        // Must follow the sort, since each message is compared with earlier messages in received
        // order.
        markVersionChanges(mReceivedMessages);

        saveToFile();
    }


    /**
     * For each User message after index 0 whose flag is still null, finds the nearest earlier User
     * message that has a version, and sets the flag to true with versionChangedFrom when the
     * versions differ, otherwise false. For example User 1.0, Developer, User 1.1 marks the third
     * message as changed from 1.0. Once set, a flag is never recomputed, and the message at index
     * 0 is left untouched.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static void markVersionChanges(ArrayList<ReceivedMessage> messages) {
        for (int i = 1; i < messages.size(); i++) {
            ReceivedMessage message = messages.get(i);
            if (message.type != MessageType.User || message.isVersionChanged != null) {
                continue;
            }

            message.isVersionChanged = Boolean.FALSE;
            for (int j = i - 1; j >= 0; j--) {
                ReceivedMessage previousMessage = messages.get(j);
                if (previousMessage.type != MessageType.User) {
                    continue;
                }

                // Earlier User messages without a version are passed over so the search goes
                // further back; the first one with a version ends it.
                if (FeedbackMessageUtils.hasVersion(previousMessage)) {
                    if (FeedbackMessageUtils.hasDifferentVersion(previousMessage, message)) {
                        message.isVersionChanged = true;
                        message.versionChangedFrom = previousMessage.environment.app.version;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Overwrites the whole file with the current list; a write failure is only logged, so memory
     * and file may then differ.
     */
    private void saveToFile() {
        JSONArray receivedMessagesJson = JsonUtils.toJsonArray(mReceivedMessages);

        if (receivedMessagesJson != null) {
            String json = receivedMessagesJson.toString();
            try {
                FileUtils.write(new File(mFilePath), json, Charset.defaultCharset(), false);
            } catch (IOException e) {
                AppLogger.logError(TAG, "Failed to save mReceivedMessages to file", e);
            }
        }
    }

    private void syncInitialMessages() {
        Collections.sort(mInitialMessages, FeedbackMessageUtils.CREATED_ON_COMPARATOR);
        // Sorted by creation time before being stored, so the stored order and the in-memory order
        // match.
        JalvibexCore.getInstance().getPreferences().setFeedbackInitialMessages(mInitialMessages);
    }

    private void syncReadIds() {
        JalvibexCore.getInstance().getPreferences().setFeedbackMessageIdsToMarkRead(mReadMessageIds);
    }

    //region Initialization

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    /**
     * Call after setFilePath. A missing file leaves the list empty, and a read or parse failure is
     * logged while loading continues with the preferences.
     */
    void load() {
        mReceivedMessages.clear();

        try {
            File file = new File(mFilePath);
            if (file.exists()) {
                String json = FileUtils.readFileToString(file, Charset.defaultCharset());
                ArrayList<ReceivedMessage> messages = JsonUtils.listFromJson(json, ReceivedMessage.FROM_JSON_CREATOR);
                if (messages != null) {
                    mReceivedMessages.addAll(messages);
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "Initialization of mReceivedMessages failed.", e);
        }

        JalvibexPreferences sessionPreferences = JalvibexCore.getInstance().getPreferences();
        // The user id is read from the greeting preference, the same key setUserId writes.
        mUserId = sessionPreferences.getFeedbackGreeting();

        mInitialMessages.clear();
        ArrayList<InitialMessage> initialMessages = sessionPreferences.getFeedbackInitialMessages();
        if (initialMessages != null) {
            mInitialMessages.addAll(initialMessages);
        }

        mReadMessageIds.clear();
        ArrayList<String> readMessageIds = sessionPreferences.getFeedbackMessageIdsToMarkRead();
        if (readMessageIds != null) {
            mReadMessageIds.addAll(readMessageIds);
        }
    }
    //endregion

    boolean hasMessages() {
        // A lone synthetic received message does not count; for example one synthetic message and
        // no initial messages gives false.
        return (mReceivedMessages.size() > 0 &&
            (mReceivedMessages.size() != 1 || !mReceivedMessages.get(0).isSynthetic)) ||
            mInitialMessages.size() > 0;
    }


    /**
     * Getters return the live lists, so changes made by callers alter the store without being
     * written out.
     */
    ArrayList<ReceivedMessage> getReceivedMessages() {
        return mReceivedMessages;
    }

    ArrayList<InitialMessage> getInitialMessages() {
        return mInitialMessages;
    }

    ArrayList<String> getReadMessageIds() {
        return mReadMessageIds;
    }

    public void setUserId(String userId) {
        mUserId = userId;
        JalvibexCore.getInstance().getPreferences().setFeedbackGreeting(mUserId);
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Appends each id not yet present, keeping order and avoiding duplicates; only the in-memory
     * list changes here.
     */
    void addMessageIds(List<? extends Message> messages) {
        for (Message m : messages) {
            if (!mReadMessageIds.contains(m.getId())) {
                mReadMessageIds.add(m.getId());
            }
        }
    }

    void addMessage(ReceivedMessage message) {
        addUnique(message);
        normalize();
    }

    /**
     * Deduplicates the whole batch and then normalizes once, so the file is written a single time.
     */
    void addMessages(List<ReceivedMessage> messages) {
        for (ReceivedMessage m : messages) {
            addUnique(m);
        }
        normalize();
    }

    void addInitialMessage(InitialMessage message) {
        // Fills a missing local_id so every stored initial message carries one after this call.
        if (message.local_id == null) {
            message.local_id = UUID.randomUUID().toString();
        }

        mInitialMessages.add(message);
        syncInitialMessages();
    }


    /**
     * The lookup compares getId of the two messages; the received message is still added and
     * normalized when no initial message matched.
     */
    void replaceInitialMessage(InitialMessage toBeReplaced, ReceivedMessage receivedMessage) {
        int indexUuid = CollectionUtils.indexOf(
            mInitialMessages, toBeReplaced, FeedbackMessageUtils.MESSAGE_ID_EQUALS);
        if (indexUuid >= 0) {
            mInitialMessages.remove(indexUuid);
        }

        addUnique(receivedMessage);
        normalize();

        // Runs after normalize, which has already written the received-messages file.
        syncInitialMessages();
    }

    /**
     * Marks matching received messages as Read and saves them, then removes those ids from the
     * pending list and stores that list.
     */
    void markAsRead(ArrayList<String> readIds) {
        for (ReceivedMessage m : mReceivedMessages) {
            if (readIds.contains(m.getId())) {
                m.status = ReceivedMessage.Status.Read;
            }
        }
        saveToFile();

        // When the caller passes the store's own list, it is cleared outright, since removing from
        // a list while iterating over it would skip elements or throw
        // ConcurrentModificationException.
        if (readIds == mReadMessageIds) {
            mReadMessageIds.clear();
        } else {
            for (String id : readIds) {
                mReadMessageIds.remove(id);
            }
        }
        syncReadIds();
    }


    private static final String TAG = "b";

    /**
     * Volatile so a path set on one thread is visible to the thread that loads or saves.
     */
    private volatile String mFilePath;
    private String mUserId;

    /**
     * Not final because normalize may replace it with the trimmed copy from takeLast.
     */
    private ArrayList<ReceivedMessage> mReceivedMessages = new ArrayList<>();
    private final ArrayList<InitialMessage> mInitialMessages = new ArrayList<>();
    private final ArrayList<String> mReadMessageIds = new ArrayList<>();
}
