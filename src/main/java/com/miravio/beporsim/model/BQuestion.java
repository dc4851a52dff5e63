package com.miravio.beporsim.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A Model class which defines the Question of packages
 */
public class BQuestion implements Parcelable {

    /**
     * Nothing in this class sets id, packageId or time; they change only when restored from a
     * Parcel.
     */
    private int id, sid, packageId;
    private String question, num, time;
    private List answers;

    /**
     * The question type and its {min} and {max} values
     */
    private int type, min, max;

    public BQuestion() {
        // The answer list is created here so that addAnswer never meets a null list.
        answers = new ArrayList<>();
    }

    /*
     ** Getter for question sid
     */
    public int getSid() {
        return sid;
    }

    /*
        ** Setter for question sid
        */
    public void setSid(int sid) {
        this.sid = sid;
    }


    /*
    ** Add a new Answer to this Question
     */
    public void addAnswer(Answer answer) {
        this.answers.add(answer);
    }


    /*
    ** Setter for the question text
     */
    public void setQuestion(String question) {
        this.question = question;
    }


    /*
    ** Getter for the question text
     */
    public String getQuestion() {
        return question;
    }


    /*
    ** Setter for this question type
     */
    public void setType(int type) {
        this.type = type;
    }

    /*
    ** Setter for this number of current question
     */
    public void setNum(String num) {
        this.num = num;
    }


    /*
    ** Getter for this question's answers
    ** @return List of Answer
    ** which has been added with {addAnswer} method
     */
    public List getAnswers() {
        // The live list is returned, so changes made by callers alter this question's answers.
        return answers;
    }

    /*
    ** Setter for {min}
     */
    public void setMin(int min) {
        this.min = min;
    }


    /*
    ** Getter for the number of current question
     */
    public String getNum() {
        return num;
    }


    /*
    ** Setter for {max}
     */
    public void setMax(int max) {
        this.max = max;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match BQuestion(Parcel): the three ints and three strings, then the
        // answers list, then type, min and max.
        dest.writeInt(id);
        dest.writeInt(sid);
        dest.writeInt(packageId);
        dest.writeString(question);
        dest.writeString(num);
        dest.writeString(time);
        dest.writeTypedList(answers); // TypeAnswer
        dest.writeInt(type);
        dest.writeInt(min);
        dest.writeInt(max);
    }

    BQuestion(Parcel in) {
        id = in.readInt();
        sid = in.readInt();
        packageId = in.readInt();
        question = in.readString();
        num = in.readString();
        time = in.readString();
        answers = new ArrayList<>();
        // Each answer is read back through Answer.CREATOR, so every element of answers must be an
        // Answer when it is written.
        in.readTypedList(answers, Answer.CREATOR); // TypeAnswer
        type = in.readInt();
        min = in.readInt();
        max = in.readInt();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public BQuestion createFromParcel(Parcel in) {
            return new BQuestion(in);
        }

        @Override
        public BQuestion[] newArray(int size) {
            return new BQuestion[size];
        }
    };

    /*
    ** Getter for question's type
     */
    public int getType() {
        return this.type;
    }

    /*
    ** Getter for {min}
     */
    public int getMin() {
        return this.min;
    }

    /*
    ** Getter for {max}
     */
    public int getMax() {
        return this.max;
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
                ", answerList=" + answers +
                ", type=" + type +
                ", min=" + min +
                ", max=" + max +
                '}';
    }

}
