/*
 * Holds one album's folder path, photo count and cover photo path, and carries them between
 * Android components as a Parcelable. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them (string, int, string), and CREATOR rebuilds instances from that
 * stream. Changing one order without the other mixes up the fields.
 */
package com.velvara.technology.easyforall.Guard.Beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo folder: its path, how many photos it holds and the first one, shown as its cover.
 */
public class AlbumBean implements Parcelable {

    private String path;
    private int count;
    private String firstPhotoPath;

    public AlbumBean() {
    }

    /**
     * Only CREATOR calls this. A null path or cover written by writeString comes back as null.
     */
    protected AlbumBean(Parcel in) {
        path = in.readString();
        count = in.readInt();
        firstPhotoPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(count);
        dest.writeString(firstPhotoPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlbumBean> CREATOR = new Creator<AlbumBean>() {
        @Override
        public AlbumBean createFromParcel(Parcel in) {
            return new AlbumBean(in);
        }

        @Override
        public AlbumBean[] newArray(int size) {
            return new AlbumBean[size];
        }
    };

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getFirstPhotoPath() {
        return firstPhotoPath;
    }

    public void setFirstPhotoPath(String firstPhotoPath) {
        this.firstPhotoPath = firstPhotoPath;
    }
}
