/*
 * Pairs a ScaledPath with a color and makes the pair Parcelable. Writing puts the path's own
 * parcel data first and the color int after it, and the private constructor reads them back in
 * that order through ScaledPath.CREATOR.
 */
package app.inspect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stroke drawn on the screenshot: its points and the paint color it was drawn with. It
 * travels between the report form and the screenshot editor inside intents and saved state.
 */
public class ColoredPath implements Parcelable {
    /**
     * Parcel and Intent rebuild instances through CREATOR; newArray returns an array of nulls for
     * the caller to fill.
     */
    public static final Parcelable.Creator<ColoredPath> CREATOR = new Parcelable.Creator<ColoredPath>() {
        public ColoredPath createFromParcel(Parcel parcel) {
            return new ColoredPath(parcel);
        }

        public ColoredPath[] newArray(int size) {
            return new ColoredPath[size];
        }
    };

    public final ScaledPath path;
    public final int color;

    public ColoredPath(ScaledPath path, int color) {
        this.path = path;
        this.color = color;
    }

    private ColoredPath(Parcel source) {
        // The reading order must match writeToParcel: path, then color.
        path = (ScaledPath) ScaledPath.CREATOR.createFromParcel(source);
        color = source.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The path writes its own fields, so the color int lands right after them, where the
        // reading constructor expects it.
        path.writeToParcel(dest, flags);
        dest.writeInt(color);
    }
}
