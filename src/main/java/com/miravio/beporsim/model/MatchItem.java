package com.miravio.beporsim.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Model class which defines challenge of the app
 */
public class MatchItem implements Parcelable {

    private int id, sid;
    private String name, description, image;
    private String prize;
    private int point;
    /**
     * Raw List of WinnerItem. It works as a cache that getWinners clears and refills from
     * winnerListJson, so winners are set through setWinnerListJson.
     */
    private List winners;

    private String winnerListJson;

    /**
     * start and end hold epoch seconds as text, per getStartTime and getDeadline; they are not
     * parsed here.
     */
    private String start, end;

    private String dateStart, dateEnd;

    /**
     * The status of the Match
     */
    private int status;

    /**
     * The status of the Match for the current user
     */
    private int uStatus;

    private int participants;

    private String dstart, dend, ttime, tdate;

    private String video;

    /**
     * The match's news page on the blog
     */
    private String blog;

    /**
     * 1 when the current user won the match
     */
    private int win;

    public MatchItem() {
    }

    /**
     * Getter for Match id
     */
    public int getId() {
        return id;
    }

    /**
     * Setter for Match id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Setter for Match Title
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter for Match foreign id (sid)
     */
    public int getSid() {
        return sid;
    }

    /**
     * Setter for Match foreign id (sid)
     */
    public void setSid(int sid) {
        this.sid = sid;
    }

    /**
     * Setter for Match Description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Getter for Match Title
     */
    public String getName() {
        return name;
    }

    /**
     * Setter for Match Point
     */
    public void setPoint(int point) {
        this.point = point;
    }

    /**
     * Setter for Match Image
     */
    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Getter for Match Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Setter for Match Status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Setter for Match Prizes
     */
    public void setPrize(String prize) {
        this.prize = prize;
    }

    /**
     * Getter for Match Image
     */
    public String getImage() {
        return image;
    }

    /**
     * Setter for Match Status for current user
     */
    public void setUStatus(int uStatus) {
        this.uStatus = uStatus;
    }

    /**
     * Setter for JSON String that represents winners users
     */
    public void setWinnerListJson(String winnerListJSONArray) {
        // Replacing the JSON does not change the winners list until getWinners runs again.
        this.winnerListJson = winnerListJSONArray;
    }

    /**
     * Getter for Match Prizes
     */
    public String getPrize() {
        return prize;
    }

    /**
     * Setter for Match Participants
     *
     * @param participants The Participants Count
     */
    public void setParticipants(int participants) {
        this.participants = participants;
    }

    /**
     * Setter for Match Start
     */
    public void setStart(String start) {
        this.start = start;
    }

    /**
     * Getter for Match Point
     */
    public int getPoint() {
        return point;
    }

    /**
     * Setter for Match End
     */
    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * Getter for Match Winners
     */
    public List getWinners() {
        // The list is rebuilt from winnerListJson on every call, so any list returned earlier is
        // cleared and refilled because the same instance is reused.
        if (winners == null)
            winners = new ArrayList<>();

        // The list is cleared before parsing, so winners from an earlier winnerListJson never
        // survive a failed parse.
        winners.clear();
        try {
            // A null winnerListJson leads to an exception that is caught below, as does malformed
            // JSON. In both cases the list keeps whatever entries were added before the failure,
            // which may be none.
            JSONArray jsonArray = new JSONArray(winnerListJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Each winner's id arrives as a string; a value that is not numeric throws
                // NumberFormatException, which neither catch block handles.
                int id = Integer.valueOf(jsonObject.getString("id"));
                // A missing id, name or email key throws JSONException, which is caught below. The
                // list then ends at the last complete winner.
                String name = jsonObject.getString("name");
                String email = jsonObject.getString("email");
                // Only WinnerItem objects go in, which writeTypedList and readTypedList with
                // WinnerItem.CREATOR depend on.
                winners.add(new WinnerItem(id, name, email));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return winners;
    }

    /**
     * Setter for Match Date Start
     */
    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    /**
     * Returns the text as stored. Null, or text that does not parse, gives an empty list from
     * getWinners.
     */
    public String getWinnerListJson() {
        return winnerListJson;
    }

    /**
     * Setter for Match Date End
     */
    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    /**
     * Getter for Match Start
     */
    public String getStart() {
        return start;
    }

    /**
     * Setter for dstart
     */
    public void setDstart(String dstart) {
        this.dstart = dstart;
    }

    /**
     * Getter for Match End
     */
    public String getEnd() {
        return end;
    }

    /**
     * Setter for dend
     */
    public void setDend(String dend) {
        this.dend = dend;
    }

    /**
     * Getter for Match Date Start
     */
    public String getDateStart() {
        return dateStart;
    }

    /**
     * Setter for ttime
     */
    public void setTtime(String ttime) {
        this.ttime = ttime;
    }

    /**
     * Getter for Match Date End
     */
    public String getDateEnd() {
        return dateEnd;
    }

    /**
     * Setter for tdate
     */
    public void setTdate(String tdate) {
        this.tdate = tdate;
    }

    /**
     * Getter for the Match Status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Setter for Match Video
     */
    public void setVideo(String video) {
        this.video = video;
    }

    /**
     * Getter for Match Status for current user
     */
    public int getUStatus() {
        return uStatus;
    }

    /**
     * Getter for Match Participants
     */
    public int getParticipants() {
        return participants;
    }

    /**
     * Getter for dstart
     */
    public String getDstart() {
        return dstart;
    }

    /**
     * Getter for dend
     */
    public String getDend() {
        return dend;
    }

    /**
     * Getter for ttime
     */
    public String getTtime() {
        return ttime;
    }

    /**
     * Getter for tdate
     */
    public String getTdate() {
        return tdate;
    }

    /**
     * Package-private, so outside this package a MatchItem is rebuilt from a Parcel only through
     * CREATOR.
     */
    MatchItem(Parcel in) {
        id = in.readInt();
        sid = in.readInt();
        name = in.readString();
        description = in.readString();
        image = in.readString();
        prize = in.readString();
        point = in.readInt();
        // The parcelled winners list is restored as given, but the next call to getWinners
        // rebuilds it from winnerListJson.
        winners = new ArrayList<>();
        // Entries are rebuilt by WinnerItem.CREATOR, so they must have been written as WinnerItem
        // objects.
        in.readTypedList(winners, WinnerItem.CREATOR);
        winnerListJson = in.readString();
        start = in.readString();
        end = in.readString();
        dateStart = in.readString();
        dateEnd = in.readString();
        status = in.readInt();
        uStatus = in.readInt();
        participants = in.readInt();
        dstart = in.readString();
        dend = in.readString();
        ttime = in.readString();
        tdate = in.readString();
        video = in.readString();
        // blog and win are read last, as they are written last. New fields must be added after
        // them on both sides.
        blog = in.readString();
        win = in.readInt();
    }

    /**
     * This is a raw Creator, as in Answer and BlogPost, so callers cast the results.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public MatchItem createFromParcel(Parcel in) {
            return new MatchItem(in);
        }

        @Override
        public MatchItem[] newArray(int size) {
            return new MatchItem[size];
        }
    };

    @Override
    public String toString() {
        // winners, blog and win are left out; the winners show only through the winnerListJson
        // text.
        return "BMatch{" +
                "id=" + id +
                ", sid=" + sid +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", image='" + image + '\'' +
                ", prize='" + prize + '\'' +
                ", point=" + point +
                ", start='" + start + '\'' +
                ", end='" + end + '\'' +
                ", dateStart='" + dateStart + '\'' +
                ", dateEnd='" + dateEnd + '\'' +
                ", status=" + status +
                ", uStatus=" + uStatus +
                ", participants=" + participants +
                ", dstart='" + dstart + '\'' +
                ", dend='" + dend + '\'' +
                ", ttime='" + ttime + '\'' +
                ", tdate='" + tdate + '\'' +
                ", winnerListJSONArray='" + winnerListJson + '\'' +
                ", video='" + video + '\'' +
                '}';
    }

    public String getVideo() {
        return video;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the MatchItem(Parcel) constructor field by field, with the typed
        // winners list between point and winnerListJson.
        dest.writeInt(id);
        dest.writeInt(sid);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(prize);
        dest.writeInt(point);
        // writeTypedList accepts a null list, and readTypedList then leaves the fresh list empty.
        dest.writeTypedList(winners);
        dest.writeString(winnerListJson);
        dest.writeString(start);
        dest.writeString(end);
        dest.writeString(dateStart);
        dest.writeString(dateEnd);
        dest.writeInt(status);
        dest.writeInt(uStatus);
        dest.writeInt(participants);
        dest.writeString(dstart);
        dest.writeString(dend);
        dest.writeString(ttime);
        dest.writeString(tdate);
        dest.writeString(video);
        dest.writeString(blog);
        dest.writeInt(win);
    }

    /**
     * Setter for the Match's blog page
     */
    public void setBlog(String blog) {
        this.blog = blog;
    }

    /**
     * Setter for whether the current user won the Match
     */
    public void setWin(int win) {
        this.win = win;
    }

    /**
     * Getter for the Match's blog page
     */
    public String getBlogUrl() {
        return blog;
    }

    /**
     * Getter for whether the current user won the Match (1 if so)
     */
    public int getWin() {
        return win;
    }

    /**
     * The Participants, under the name the match screen uses
     */
    public int getParticipantCount() {
        return getParticipants();
    }

    /**
     * The Match Status for current user (1 when joined), under the name the match screen uses
     */
    public int getUserJoined() {
        return getUStatus();
    }

    /**
     * The Match End (epoch seconds), under the name the match screen uses
     */
    public String getDeadline() {
        return getEnd();
    }

    /**
     * The Match Date End, under the name the match screen uses
     */
    public String getDeadlineDate() {
        return getDateEnd();
    }

    /**
     * The Match Start (epoch seconds), under the name the match screen uses
     */
    public String getStartTime() {
        return getStart();
    }

    /**
     * The Match Video, under the name the match screen uses
     */
    public String getVideoUrl() {
        return getVideo();
    }
}
