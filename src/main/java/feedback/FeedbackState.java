/*
 * Plain mutable holder for the three values that decide the feedback screen's top row, with a copy
 * constructor that duplicates all of them.
 */
package feedback;

/**
 * What the feedback screen's top row shows: a loading indicator while older messages may still be
 * loaded (hasMore), or an error. FeedbackModel.getState() hands out a copy.
 */
public class FeedbackState {

    /**
     * General: the server failed or answered with an error; the screen offers Retry. Network: the
     * device is offline; the model tries again by itself once it can reach the network.
     */
    public enum ErrorType {
        General,
        Network
    }

    public boolean isLoading;

    public boolean hasMore;

    /**
     * Null when there is no error.
     */
    public ErrorType error;

    public FeedbackState() {
    }

    /**
     * Package-private, so only code in this package makes copies; all three fields are primitives
     * or an enum, so a field-by-field copy shares nothing that can change.
     */
    FeedbackState(FeedbackState other) {
        isLoading = other.isLoading;
        hasMore = other.hasMore;
        error = other.error;
    }
}
