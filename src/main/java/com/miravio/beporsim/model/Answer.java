package com.miravio.beporsim.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Model class which defines the answer of users given to a question
 */
public class Answer implements Parcelable {

    /**
     * id and questionId have no setters or getters, so they stay 0 unless an Answer is read back
     * from a Parcel; they are still written and printed.
     */
    private int id, sid, questionId;
    private String answer, type;
    private int exclusive, next;

    /**
     * A new Answer has null text and type and 0 in every int field, so exclusive and next mean not
     * exclusive and the next question.
     */
    public Answer() {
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

    /*
     ** 1 when choosing this answer clears every other answer of the question
     */
    public int getExclusive() {
        return exclusive;
    }

    public void setExclusive(int exclusive) {
        this.exclusive = exclusive;
    }

    /*
     ** The number of the question that follows this answer; 0 means the next one
     */
    public int getNext() {
        return next;
    }

    public void setNext(int next) {
        this.next = next;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other corrupts every field after the change.
     */
    protected Answer(Parcel in) {
        id = in.readInt();
        sid = in.readInt();
        questionId = in.readInt();
        answer = in.readString();
        type = in.readString();
        exclusive = in.readInt();
        next = in.readInt();
    }

    /**
     * The Creator's type is not declared, so callers get it as a raw Creator and must cast its
     * results.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Answer createFromParcel(Parcel in) {
            return new Answer(in);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public String toString() {
        // exclusive and next are left out, so two answers that differ only in them print the same.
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
        dest.writeInt(exclusive);
        dest.writeInt(next);
    }
}
