/*
 * Two-method callback that a confirmation dialog calls once its answer is known.
 */
package app.dialog;

/**
 * The answer to a dialog: the positive button, or the negative button or any other dismissal.
 */
public interface ConfirmListener {
    void onPositiveButtonClick();

    void onNegativeButtonClick();
}
