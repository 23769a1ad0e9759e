/*
 * Can travel in Intents and Bundles. writeToParcel writes the three strings and then the two ints,
 * the private constructor reads them back in that order, and CREATOR rebuilds instances for
 * Android.
 */
package com.talrevel.superpage.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ringtone of ringtone.cfg. viewType 0 is a ringtone row, 1 the ad row.
 */
public class Ringtone implements Parcelable {
    public String fileName;
    public String name;
    public String fileSize;
    public int state;
    public int viewType;

    public Ringtone() {
    }

    /**
     * Strings first, then state and viewType, the same order writeToParcel uses. A mismatch would
     * shift every later field.
     */
    private Ringtone(Parcel in) {
        fileName = in.readString();
        name = in.readString();
        fileSize = in.readString();
        state = in.readInt();
        viewType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(name);
        dest.writeString(fileSize);
        dest.writeInt(state);
        dest.writeInt(viewType);
    }

    @Override
    public int describeContents() {
        // 0 because the object carries no file descriptors.
        return 0;
    }

    public static final Creator<Ringtone> CREATOR = new Creator<Ringtone>() {
        @Override
        public Ringtone createFromParcel(Parcel in) {
            return new Ringtone(in);
        }

        @Override
        public Ringtone[] newArray(int size) {
            return new Ringtone[size];
        }
    };
}
