package com.miravio.beporsim.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One winner of a match: the name is its title and the email its description.
 */
public class WinnerItem implements Parcelable {

    private int id;
    private String name, email;

    public WinnerItem(int id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    protected WinnerItem(Parcel in) {
        this(in.readInt(), in.readString(), in.readString());
    }

    public static final Creator<WinnerItem> CREATOR = new Creator<WinnerItem>() {
        @Override
        public WinnerItem createFromParcel(Parcel in) {
            return new WinnerItem(in);
        }

        @Override
        public WinnerItem[] newArray(int size) {
            return new WinnerItem[size];
        }
    };

    public String getTitle() {
        return name;
    }

    public String getDescription() {
        return email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(email);
    }
}
