package com.miravio.beporsim.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A question package. sid is the server's id; id is the local row id. uStatus is 1 once the user
 * has answered the package. The archive screens use other names for the same fields: rowId is id,
 * answered is uStatus, image2 is image, image1 is icon, title is name, points is point and level
 * is type. The rest (business, estimate, about, media, answer limit) come with a single package.
 */
public class PackageItem implements Parcelable {

    /**
     * Each field has one value even where two names reach it, so the archive names and the plain
     * names never disagree.
     */
    private int id, sid, type, point, status, questions, uStatus, mini;
    private String name, description, image, icon;
    private int answerLimit, skipState;
    private String business, estimate, about, media, mediaType, answerLimitMsg;

    /**
     * A new package has null strings and 0 in every int, including uStatus, so it counts as not
     * answered.
     */
    public PackageItem() {
    }

    /**
     * Reads in the exact order writeToParcel writes: eight ints, four strings, two ints, then six
     * strings. Changing one side alone shifts every later field.
     */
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
        answerLimit = in.readInt();
        skipState = in.readInt();
        business = in.readString();
        estimate = in.readString();
        about = in.readString();
        media = in.readString();
        mediaType = in.readString();
        answerLimitMsg = in.readString();
    }

    /**
     * A typed Creator, unlike Answer, BlogPost and MatchItem, so createFromParcel results need no
     * cast.
     */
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

    public int getRowId() {
        return id;
    }

    /**
     * Writes id, the same field setId writes; whichever runs last wins.
     */
    public void setRowId(int rowId) {
        this.id = rowId;
    }

    public int getAnswered() {
        return uStatus;
    }

    /**
     * Writes uStatus, the same field setUStatus writes.
     */
    public void setAnswered(int answered) {
        this.uStatus = answered;
    }

    /**
     * Writes image, the same field setImage writes, so getImage returns it.
     */
    public void setImage2(String image2) {
        this.image = image2;
    }

    /**
     * Writes icon, not image: image1 pairs with getIcon and image2 with getImage.
     */
    public void setImage1(String image1) {
        this.icon = image1;
    }

    public String getTitle() {
        return name;
    }

    public int getPoints() {
        return point;
    }

    public int getLevel() {
        return type;
    }

    /**
     * 0 while the package may still be skipped. Nothing stores a skip here (a skip sets status to
     * -1), so it stays 0.
     */
    public int getSkipState() {
        return skipState;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getEstimate() {
        return estimate;
    }

    public void setEstimate(String estimate) {
        this.estimate = estimate;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public int getAnswerLimit() {
        return answerLimit;
    }

    public void setAnswerLimit(int answerLimit) {
        this.answerLimit = answerLimit;
    }

    public String getAnswerLimitMsg() {
        return answerLimitMsg;
    }

    public void setAnswerLimitMsg(String answerLimitMsg) {
        this.answerLimitMsg = answerLimitMsg;
    }

    @Override
    public String toString() {
        // Only id, sid, name and uStatus are printed; the rest are left out.
        return "PackageItem{id=" + id + ", sid=" + sid + ", name='" + name + "', uStatus=" + uStatus + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with PackageItem(Parcel).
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
        dest.writeInt(answerLimit);
        dest.writeInt(skipState);
        dest.writeString(business);
        dest.writeString(estimate);
        dest.writeString(about);
        dest.writeString(media);
        dest.writeString(mediaType);
        dest.writeString(answerLimitMsg);
    }
}
