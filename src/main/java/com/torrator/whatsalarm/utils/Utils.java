package com.torrator.whatsalarm.utils;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class Utils {

    /** The file under base reached through the given folder and file names, in order. */
    public static File buildPath(File base, String... segments) {
        File file = base;
        for (String segment : segments) {
            file = new File(file, segment);
        }
        return file;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** Writes a Parcelable that may be null; readParcelableFromParcel reads it back. */
    public static void writeParcelableToParcel(Parcel dest, Parcelable parcelable, int flags) {
        dest.writeParcelable(parcelable, flags);
    }

    public static <T extends Parcelable> T readParcelableFromParcel(Parcel in, Class<T> clazz) {
        return in.readParcelable(clazz.getClassLoader());
    }
}
