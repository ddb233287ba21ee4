/*
 * Shows a single-button information dialog built on the same standard layout as the confirmation
 * dialog, with the title and negative button hidden and a fixed positive label. The description
 * comes from a string resource. A caller's ConfirmListener is notified from the positive click
 * handler and from a dismiss listener registered while binding.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.R;
import com.jalvibex.library.util.gui.ViewUtils;

public class InfoDialog extends Dialog {
    private TextView descriptionView;
    protected TextView positiveButton;
    private ConfirmListener listener;

    public InfoDialog(Context context) {
        // Unlike ConfirmationDialog, the style is fixed, and there is no theme choice.
        super(context, R.style.JalvibexConfirmationDialog);
        setContentView(R.layout.jalvibex_standard_dialog);
        bindViews();
    }

    protected void bindViews() {
        descriptionView = findViewById(R.id.description);
        positiveButton = findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(positiveClickListener);
        positiveButton.setText(R.string.jalvibex_info_dialog_positive_button);
        // GONE hides these views and also removes the space they would take in the layout.
        findViewById(R.id.negativeButton).setVisibility(View.GONE);
        findViewById(R.id.title).setVisibility(View.GONE);
        // Any dismissal, including the one from the positive button, reports onNegativeButtonClick
        // through this listener.
        setOnDismissListener(dismissListener);
        // Only the horizontal padding is replaced, with 8 dp converted to pixels for this context,
        // while the container keeps the layout's top and bottom padding.
        View container = findViewById(R.id.contentContainer);
        int padding = ViewUtils.dipsToPixels(getContext(), 8f);
        container.setPadding(padding, container.getPaddingTop(), padding, container.getPaddingBottom());
    }

    private View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            // A positive click reports onPositiveButtonClick here and also onNegativeButtonClick
            // through the dismiss listener.
            if (listener != null) listener.onPositiveButtonClick();
        }
    };

    /**
     * This listener fires on every dismissal, whatever caused it, so closing the dialog without a
     * click still reports as negative.
     */
    private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (listener != null) listener.onNegativeButtonClick();
        }
    };

    /**
     * Only a resource id is accepted here, unlike ConfirmationDialog, whose description setter
     * takes a String.
     */
    public void setDescription(int textResId) {
        descriptionView.setText(textResId);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }
}
