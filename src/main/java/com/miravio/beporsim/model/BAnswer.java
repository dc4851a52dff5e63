package com.miravio.beporsim.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Model class which defines the answer of users given to a question
 */
public class BAnswer implements Parcelable {

    private int id, sid, questionId;
    private String answer, type;

    public BAnswer() {
    }

    /*
     ** Getter for answer sid
     */
    public int getSid() {
        return sid;
    }

    /*
     ** Setter for answer sid
     */
    public void setSid(int sid) {
        this.sid = sid;
    }

    /*
     ** Setter for this answer text
     */
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /*
     ** getter for this answer text
     */
    public String getAnswer() {
        return answer;
    }

    /*
     ** Setter for answer type
     */
    public void setType(String type) {
        this.type = type;
    }

    /*
     ** Getter for answer type
     */
    public String getType() {
        return type;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other corrupts every field after the change.
     */
    protected BAnswer(Parcel in) {
        id = in.readInt();
        sid = in.readInt();
        questionId = in.readInt();
        answer = in.readString();
        type = in.readString();
    }

    /**
     * The Creator's type is not declared, so callers get it as a raw Creator and must cast its
     * results.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public BAnswer createFromParcel(Parcel in) {
            return new BAnswer(in);
        }

        @Override
        public BAnswer[] newArray(int size) {
            return new BAnswer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BAnswer{" +
                "id=" + id +
                ", sid=" + sid +
                ", questionId=" + questionId +
                ", answer='" + answer + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor: id, sid and questionId, then answer and
        // type.
        dest.writeInt(id);
        dest.writeInt(sid);
        dest.writeInt(questionId);
        dest.writeString(answer);
        dest.writeString(type);
    }
}
