package com.miravio.beporsim.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A question package. sid is the server's id; id is the local row id. uStatus is 1 once the user
 * has answered the package.
 */
public class PackageItem implements Parcelable {

    private int id, sid, type, point, status, questions, uStatus, mini;
    private String name, description, image, icon;

    public PackageItem() {
    }

    protected PackageItem(Parcel in) {
        id = in.readInt();
        sid = in.readInt();
        type = in.readInt();
        point = in.readInt();
        status = in.readInt();
        questions = in.readInt();
        uStatus = in.readInt();
        mini = in.readInt();
        name = in.readString();
        description = in.readString();
        image = in.readString();
        icon = in.readString();
    }

    public static final Creator<PackageItem> CREATOR = new Creator<PackageItem>() {
        @Override
        public PackageItem createFromParcel(Parcel in) {
            return new PackageItem(in);
        }

        @Override
        public PackageItem[] newArray(int size) {
            return new PackageItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getQuestions() {
        return questions;
    }

    public void setQuestions(int questions) {
        this.questions = questions;
    }

    public int getUStatus() {
        return uStatus;
    }

    public void setUStatus(int uStatus) {
        this.uStatus = uStatus;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getMini() {
        return mini;
    }

    public void setMini(int mini) {
        this.mini = mini;
    }

    @Override
    public String toString() {
        return "PackageItem{id=" + id + ", sid=" + sid + ", name='" + name + "', uStatus=" + uStatus + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(sid);
        dest.writeInt(type);
        dest.writeInt(point);
        dest.writeInt(status);
        dest.writeInt(questions);
        dest.writeInt(uStatus);
        dest.writeInt(mini);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(icon);
    }
}
