/*
 * Carries one question with its answers, number, type, min/max bounds and media fields. It is
 * Parcelable, so it can pass through Bundles and Intents. The parcel constructor must read fields
 * in exactly the order writeToParcel writes them, since a Parcel stores values without names. id,
 * packageId and time have no setters and only take values from a parcel.
 */
package com.miravio.beporsim.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Question implements Parcelable {
    private int id;
    private int sid;
    private int packageId;
    private String question;
    private String num;
    private String time;
    private List<Answer> answerList;
    private int type;
    private int min, max;
    private String media;
    private String mediaType;

    /**
     * Starts with an empty list so addAnswer works at once.
     */
    public Question() {
        answerList = new ArrayList<>();
    }

    /**
     * Order here mirrors writeToParcel: id, sid, packageId, question, num, time, answers, type,
     * min, max, media, mediaType. Changing one side alone shifts every later value.
     */
    protected Question(Parcel in) {
        id = in.readInt();
        sid = in.readInt();
        packageId = in.readInt();
        question = in.readString();
        num = in.readString();
        time = in.readString();
        // Rebuilds each Answer through Answer.CREATOR, matching writeTypedList below.
        answerList = in.createTypedArrayList(Answer.CREATOR);
        type = in.readInt();
        min = in.readInt();
        max = in.readInt();
        media = in.readString();
        mediaType = in.readString();
    }

    /**
     * Parcelable types need this static CREATOR so the framework can rebuild instances.
     */
    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    public int getId() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void addAnswer(Answer answer) {
        answerList.add(answer);
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getQuestion() {
        return question;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNum(String num) {
        this.num = num;
    }

    /**
     * Returns the live list, so changes made through it alter this question.
     */
    public List<Answer> getAnswerList() {
        return answerList;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getNum() {
        return num;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setMax(int max) {
        this.max = max;
    }

    /**
     * 0 declares no file descriptors in the parceled content.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return type;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public String getMedia() {
        return media;
    }

    public String getMediaType() {
        return mediaType;
    }

    @Override
    public String toString() {
        return "BQuestion{" +
                "id=" + id +
                ", sid=" + sid +
                ", packageId=" + packageId +
                ", question='" + question + '\'' +
                ", num='" + num + '\'' +
                ", time='" + time + '\'' +
                ", answerList=" + answerList +
                ", type=" + type +
                ", min=" + min +
                ", max=" + max +
                ", media='" + media + '\'' +
                ", mediaType='" + mediaType + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(sid);
        parcel.writeInt(packageId);
        parcel.writeString(question);
        parcel.writeString(num);
        parcel.writeString(time);
        // Pairs with createTypedArrayList in the parcel constructor.
        parcel.writeTypedList(answerList);
        parcel.writeInt(type);
        parcel.writeInt(min);
        parcel.writeInt(max);
        parcel.writeString(media);
        parcel.writeString(mediaType);
    }
}
