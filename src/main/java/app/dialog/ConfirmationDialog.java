/*
 * Shows a themed two-button confirmation dialog whose views are bound once from the standard
 * dialog layout. Callers fill the title, description and button labels through setters that write
 * straight into the bound text views, and they register a ConfirmListener that the click handlers
 * call.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.R;
import com.jalvibex.library.util.StringUtils;

/**
 * Dialog with a title, a description and up to two buttons. Either button dismisses it before the
 * listener hears onPositiveButtonClick or onNegativeButtonClick.
 */
public class ConfirmationDialog extends Dialog {
    private ConfirmListener listener;
    private TextView titleView;
    private TextView descriptionView;
    protected TextView negativeButton;
    protected TextView positiveButton;

    public ConfirmationDialog(Context context, boolean isDarkTheme) {
        // isDarkTheme only picks between the dark and light dialog styles, and the style has to
        // reach the superclass constructor before any content view exists.
        super(context, isDarkTheme ? R.style.JalvibexConfirmationDialogDark : R.style.JalvibexConfirmationDialogLight);
        setContentView(R.layout.jalvibex_standard_dialog);
        // bindViews runs from the constructor, so a subclass override runs before that subclass's
        // own field initializers.
        bindViews();
    }

    protected void bindViews() {
        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);
        positiveButton = findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(positiveClickListener);
        negativeButton = findViewById(R.id.negativeButton);
        // Only the negative button is null-checked, because the layout may lack it; the positive
        // button is assumed present.
        if (negativeButton != null) {
            negativeButton.setOnClickListener(negativeClickListener);
        }
    }

    private View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            // With no listener set, the button still closes the dialog and nothing else happens.
            if (listener != null) listener.onNegativeButtonClick();
        }
    };

    private View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (listener != null) listener.onPositiveButtonClick();
        }
    };

    public void setTitle(int strResId) {
        titleView.setText(strResId);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setPositiveText(String text) {
        // Labels are upper-cased through StringUtils with the dialog's context, so the shown text
        // can differ from the string passed in.
        positiveButton.setText(StringUtils.toUpperCase(getContext(), text));
    }

    public void setNegativeText(String text) {
        negativeButton.setText(StringUtils.toUpperCase(getContext(), text));
    }

    /**
     * The listener can be set or replaced at any time, because the click handlers read the field
     * when a click happens.
     */
    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }
}
