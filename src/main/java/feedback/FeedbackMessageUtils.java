/*
 * Shared helpers for the feedback message store: an id-based equivalence for any Message subtype,
 * comparators that order received messages by received_on and initial messages by created_on, and
 * version checks that drive version-change marking. It also holds a matcher that selects developer
 * messages.
 */
package feedback;

import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.support.Equivalence;
import app.support.FileMatcher;
import app.support.RangeUtils;

public class FeedbackMessageUtils {
    /**
     * Compares only ids, so an InitialMessage and a ReceivedMessage can match; the store relies on
     * this when it replaces an initial message.
     */
    public static final Equivalence<Message> MESSAGE_ID_EQUALS =
        new Equivalence<Message>() {
            @Override
            public boolean areEqual(Message lhs, Message rhs) {
                return ObjectUtils.equals(lhs.getId(), rhs.getId());
            }
        };

    static final Comparator<ReceivedMessage> RECEIVED_ON_COMPARATOR =
        new Comparator<ReceivedMessage>() {
            @Override
            public int compare(ReceivedMessage lhs, ReceivedMessage rhs) {
                return RangeUtils.compare(lhs.received_on, rhs.received_on);
            }
        };

    static final Comparator<InitialMessage> CREATED_ON_COMPARATOR =
        new Comparator<InitialMessage>() {
            @Override
            public int compare(InitialMessage lhs, InitialMessage rhs) {
                return RangeUtils.compare(lhs.created_on, rhs.created_on);
            }
        };

    /**
     * False when the environment, app or version is null, or when the version is empty.
     */
    static boolean hasVersion(ReceivedMessage message) {
        Environment environment = message.environment;
        return environment != null
            && environment.app != null
            && !StringUtils.isNullOrEmpty(environment.app.version);
    }

    /**
     * Both messages must carry a version; for example 1.2 and 1.3 give true, while 1.2 and a
     * missing version give false.
     */
    static boolean hasDifferentVersion(ReceivedMessage previousMessage, ReceivedMessage message) {
        return hasVersion(previousMessage)
            && hasVersion(message)
            && !ObjectUtils.equals(previousMessage.environment.app.version, message.environment.app.version);
    }

    /**
     * Reversing first matters because Collections.sort is stable: messages with equal received_on
     * end up in the reverse of their original order, so A then B, both at 5, become B then A.
     */
    static void sortByReceivedOn(List<ReceivedMessage> messages) {
        Collections.reverse(messages);
        Collections.sort(messages, FeedbackMessageUtils.RECEIVED_ON_COMPARATOR);
    }

    /**
     * Matches only messages whose type is Developer.
     */
    static final FileMatcher<ReceivedMessage> DEVELOPER_FILTER = new FileMatcher<ReceivedMessage>() {
        @Override
        public boolean matches(ReceivedMessage message) {
            return message.type == MessageType.Developer;
        }
    };
}
