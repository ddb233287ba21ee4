/*
 * Stores a stroke as points recorded against a width and height and rebuilds it as a graphics
 * Path, either as recorded or scaled by the ratio of a target width to the recorded width. Both
 * axes use that one factor, so height plays no part in scaling. Parcelling writes a version number
 * before the fields and reading skips it, so write and read order must match.
 */
package app.inspect;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ScaledPath implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ScaledPath createFromParcel(Parcel parcel) {
            return new ScaledPath(parcel);
        }

        public ScaledPath[] newArray(int size) {
            return new ScaledPath[size];
        }
    };

    public int width;
    public int height;
    public final ArrayList<PointF> points;

    public ScaledPath() {
        points = new ArrayList<>();
    }

    private ScaledPath(Parcel source) {
        points = new ArrayList<>();

        source.readInt(); // version
        width = source.readInt();
        height = source.readInt();
        points.addAll(source.createTypedArrayList(PointF.CREATOR));
    }

    private Path buildPath(float scale) {
        Path scaledPath = new Path();

        if (points.size() > 0) {
            PointF previousPoint = scalePoint(points.get(0), scale);

            scaledPath.moveTo(previousPoint.x, previousPoint.y);

            // Each middle point is reached by a quadratic whose control point equals the previous
            // point, and the final point gets a straight line. Three points give moveTo p0, quadTo
            // to p1 and lineTo p2; one point gives only moveTo.
            for (int i = 1; i < points.size() - 1; ++i) {
                PointF nextPoint = scalePoint(points.get(i), scale);

                scaledPath.quadTo(previousPoint.x, previousPoint.y, nextPoint.x, nextPoint.y);
                previousPoint = nextPoint;
            }

            if (points.size() > 1) {
                PointF point = scalePoint(points.get(points.size() - 1), scale);
                scaledPath.lineTo(point.x, point.y);
            }
        }

        return scaledPath;
    }

    private PointF scalePoint(PointF point, float normalization) {
        if (normalization == 1) {
            // When realWidth equals width, pointAt hands back the stored PointF itself, so
            // changing the result changes the stored point.
            return point;
        }

        return new PointF(point.x * normalization, point.y * normalization);
    }

    public void setSize(int width, int height){
        this.width = width;
        this.height = height;
    }

    public float normalize(int realWidth) {
        // This is float division: realWidth 1080 over width 540 gives 2.0, and a width of 0 gives
        // Infinity or NaN rather than an exception.
        return (float) realWidth / width;
    }

    public Path toPath() {
        return buildPath(1);
    }

    public Path toScaledPath(int realWidth) {
        return buildPath(normalize(realWidth));
    }

    public PointF pointAt(int index, int realWidth) {
        return scalePoint(points.get(index), normalize(realWidth));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1); // version
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeTypedList(points);
    }
}
