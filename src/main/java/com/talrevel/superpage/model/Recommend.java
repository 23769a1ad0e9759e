/*
 * Can travel in Intents and Bundles. The private Parcel constructor reads the three strings in the
 * same order writeToParcel writes them, and CREATOR is the hook Android uses to rebuild instances.
 */
package com.talrevel.superpage.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recommended theme of recommend.cfg.
 */
public class Recommend implements Parcelable {
    public String title;
    public String url;
    public String iconUrl;

    public Recommend() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. A change to one side needs
     * the same change to the other.
     */
    private Recommend(Parcel in) {
        title = in.readString();
        url = in.readString();
        iconUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(iconUrl);
    }

    @Override
    public int describeContents() {
        // 0 because the object carries no file descriptors.
        return 0;
    }

    public static final Creator<Recommend> CREATOR = new Creator<Recommend>() {
        @Override
        public Recommend createFromParcel(Parcel in) {
            return new Recommend(in);
        }

        @Override
        public Recommend[] newArray(int size) {
            return new Recommend[size];
        }
    };
}
