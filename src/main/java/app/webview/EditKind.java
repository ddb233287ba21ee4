/*
 * Sorts a view into an edit kind. The container flag wins over everything else, a view that is not
 * an EditText is None, and an EditText is PasswordEdit or GeneralEdit depending on its input type.
 */
package app.webview;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

enum EditKind {
    None,
    GeneralEdit,
    PasswordEdit,
    EditContainer;

    static EditKind classify(View view, boolean containsEdit) {
        if (containsEdit) return EditContainer;
        if (!(view instanceof EditText edit)) return None;
        int t = edit.getInputType();
        // Splits the input type into its class bits and variation bits. For example, a number
        // class with the number password variation gives PasswordEdit, while the visible password
        // text variation is not matched and gives GeneralEdit.
        int c = t & InputType.TYPE_MASK_CLASS, v = t & InputType.TYPE_MASK_VARIATION;
        boolean pw = (c == InputType.TYPE_CLASS_NUMBER && v == InputType.TYPE_NUMBER_VARIATION_PASSWORD) ||
                (c == InputType.TYPE_CLASS_TEXT && (v == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                v == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD));
        return pw ? PasswordEdit : GeneralEdit;
    }
}
