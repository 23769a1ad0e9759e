/*
 * Can travel in Intents and Bundles. The four URL and path strings are written by writeToParcel
 * and read back by the private constructor in the same order, and CREATOR rebuilds instances for
 * Android.
 */
package com.talrevel.superpage.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One wallpaper of wp.cfg. srcPath is set for a bundled image, downloadUrl for one to download.
 */
public class Wallpaper implements Parcelable {
    public String previewUrl;
    public String thumbnailUrl;
    public String srcPath;
    public String downloadUrl;

    public Wallpaper() {
    }

    /**
     * Reads in writeToParcel's order. Swapping two reads would silently exchange those two fields'
     * values.
     */
    private Wallpaper(Parcel in) {
        previewUrl = in.readString();
        thumbnailUrl = in.readString();
        srcPath = in.readString();
        downloadUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(previewUrl);
        dest.writeString(thumbnailUrl);
        dest.writeString(srcPath);
        dest.writeString(downloadUrl);
    }

    @Override
    public int describeContents() {
        // 0 because the object carries no file descriptors.
        return 0;
    }

    public static final Creator<Wallpaper> CREATOR = new Creator<Wallpaper>() {
        @Override
        public Wallpaper createFromParcel(Parcel in) {
            return new Wallpaper(in);
        }

        @Override
        public Wallpaper[] newArray(int size) {
            return new Wallpaper[size];
        }
    };
}
