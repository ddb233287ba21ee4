package app.webview;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import app.support.RangeUtils;

enum EditKind {
    None,
    GeneralEdit,
    PasswordEdit,
    EditContainer;

    /**
     * containsEdit takes precedence over the view's own type. An EditText counts as a password
     * field if any of the three password variations is set.
     */
    static EditKind classify(View view, boolean containsEdit) {
        if (containsEdit) return EditContainer;
        if (!(view instanceof EditText edit)) return None;
        int t = edit.getInputType();
        boolean pw = RangeUtils.hasFlags(t, InputType.TYPE_NUMBER_VARIATION_PASSWORD) ||
                RangeUtils.hasFlags(t, InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                RangeUtils.hasFlags(t, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
        return pw ? PasswordEdit : GeneralEdit;
    }
}
