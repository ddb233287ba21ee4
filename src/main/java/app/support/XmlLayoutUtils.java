/*
 * Helpers for reading layout XML: one reads a boolean attribute, following resource references,
 * and one skips a whole element subtree during a pull parse.
 */
package app.support;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public final class XmlLayoutUtils {
    private XmlLayoutUtils() {
    }

    /**
     * Reads a boolean attribute of the current start tag by its local name (any namespace, e.g.
     * app:name). A reference such as @bool/x is resolved through the context's resources. Returns
     * defaultValue when the attribute is absent.
     */
    public static boolean getBooleanAttribute(Context context, AttributeSet attributes, String name, boolean defaultValue) {
        for (int i = 0; i < attributes.getAttributeCount(); i++) {
            // Only the first attribute with this local name counts; a later one with the same name
            // in another namespace is never read.
            if (!name.equals(attributes.getAttributeName(i))) {
                continue;
            }

            // A resource id other than ID_NULL means the attribute holds a reference, which is
            // read through the context's resources.
            int resId = attributes.getAttributeResourceValue(i, Resources.ID_NULL);
            if (resId != Resources.ID_NULL) {
                return context.getResources().getBoolean(resId);
            }
            return attributes.getAttributeBooleanValue(i, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Called on a start tag, moves the parser to that element's end tag, past all its children.
     */
    public static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Depth counting assumes the element is already open; starting elsewhere would end at the
        // wrong tag, so the call is refused.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException("Not at a start tag");
        }

        // depth counts the open elements from the start tag: each nested start adds one and each
        // end subtracts one. Example: for <a><b/></a> it goes 1, 2, 1, 0 and the loop ends on
        // </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                // A truncated document ends the skip instead of looping; the parser then rests at
                // END_DOCUMENT rather than at an end tag.
                case XmlPullParser.END_DOCUMENT:
                    return;
                default:
                    break;
            }
        }
    }
}
