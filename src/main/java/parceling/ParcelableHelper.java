package parceling;

import android.os.Parcel;

/**
 * A class name written ahead of a model's data, checked on reading so that a parcel is never read
 * back into the wrong class.
 */
public final class ParcelableHelper {
    private ParcelableHelper() {
    }

    public static void writeTypeMarker(Class type, Parcel dest) {
        // The full class name is written, so classes with the same simple name in other packages
        // still differ.
        dest.writeString(type.getName());
    }

    public static void readTypeMarker(Class type, Parcel in) {
        String name = in.readString();
        // A null name also fails, because equals returns false for null.
        if (!type.getName().equals(name)) {
            throw new IllegalStateException("Parcel holds " + name + ", not " + type.getName());
        }
    }
}
