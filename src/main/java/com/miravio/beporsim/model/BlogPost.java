package com.miravio.beporsim.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

/**
 * A Model class which defines the news of the app
 */
public class BlogPost implements Parcelable {

    /**
     * image backs getImage, getCoverUrl and getImageUrl; link backs getLink and getUrl; avatar
     * backs getAvatar and getAvatarUrl. One setter changes every getter of its field.
     */
    private int id;
    private String title, description;
    private String shortDescription;
    private String link, time, image, avatar, author, date;
    private int commentCount, viewCount;
    private String text;

    /**
     * A new BlogPost has every string null, and getShortDescription stays null until
     * setShortDescription is called.
     */
    public BlogPost() {
    }

    /**
     * To clean and truncate The HTML Texts
     *
     * @param html   PlainText Generated @Html.fromHtml
     * @param maxLen Length of the Texts
     * @return The Truncate String
     */
    private String truncate(String html, int maxLen) {
        // Strings longer than maxLen are cut at maxLen characters and get " (...) " appended, so
        // the result can be up to maxLen + 7 characters. For example, 200 characters with a limit
        // of 150 give 150 + 7 = 157.
        if (html.length() > maxLen) {
            // substring counts UTF-16 units, so a surrogate pair that straddles position maxLen is
            // cut in half.
            html = html.substring(0, maxLen) + " (...) ";
        }
        return html;
    }

    /**
     * Getter for Id of this News
     */
    public int getId() {
        return id;
    }

    /**
     * Setter for Id of this News
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Setter for Title of this News
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Getter for Title of this News
     */
    public String getTitle() {
        return title;
    }

    /**
     * Setter for comment count of this News
     */
    public void setCommentCount(int count) {
        this.commentCount = count;
    }

    /**
     * Setter for Description of this News
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Getter for Description of this News
     */
    public String getDescription() {
        return description;
    }

    /**
     * Setter for ViewCount of this News
     */
    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * Setter for ShortDescription of this News
     */
    public void setShortDescription(String description) {
        // Tags are first replaced with spaces. The next line handles a tag that is cut off at a
        // newline, and the one after removes any text before a leftover closing '>'. After that,
        // two entities become spaces, the rest are decoded by Html.fromHtml, and the result is
        // truncated to 150 characters. A null description throws at this line.
        description = description.replaceAll("<(.*?)\\>", " ");
        description = description.replaceAll("<(.*?)\\\n", " ");
        // replaceFirst removes everything up to the first remaining '>', including ordinary text,
        // for example the remains of a tag opened before the string begins.
        description = description.replaceFirst("(.*?)\\>", " ");
        // These two must run before Html.fromHtml, which would otherwise already have turned the
        // entities into characters and left nothing here to replace.
        description = description.replaceAll("&nbsp;", " ");
        description = description.replaceAll("&amp;", " ");
        description = Html.fromHtml(description).toString();
        description = truncate(description, 150);

        // Only shortDescription changes. The description field keeps what setDescription stored,
        // because the steps above rewrite the parameter, not the field.
        this.shortDescription = description;
    }

    /**
     * Getter for ShortDescription of this News
     */
    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * Setter for Link Of this News
     */
    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Getter for Link Of this News
     */
    public String getLink() {
        return link;
    }

    /**
     * Setter for DateTime Of this News
     */
    public void setTime(String time) {
        // time has no getter here and is kept only for toString and the Parcel.
        this.time = time;
    }

    /**
     * Getter for Image Of this News
     */
    public String getImage() {
        return image;
    }

    /**
     * Setter for Image Of this News
     */
    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Getter for Avatar Of this News
     */
    public String getAvatar() {
        return avatar;
    }

    /**
     * Setter for Avatar Of this News
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Getter for Author Of this News
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Setter for Author Of this News
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Getter for publish date of this News
     */
    public String getDate() {
        return date;
    }

    /**
     * Setter for publish date of this News
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Getter for comment Count of this News
     */
    public int getCommentCount() {
        return commentCount;
    }

    /**
     * Getter for view Count of this News
     */
    public int getViewCount() {
        return viewCount;
    }

    /**
     * Setter for the full text (HTML) of this News
     */
    public void setText(String text) {
        // The HTML is stored as given; unlike setShortDescription, nothing is stripped or
        // truncated.
        this.text = text;
    }

    /**
     * Getter for the full text (HTML) of this News, shown on the post page
     */
    public String getContent() {
        return text;
    }

    /**
     * Getter for the cover image URL of this News (the image)
     */
    public String getCoverUrl() {
        return image;
    }

    /**
     * Getter for the list image URL of this News (the image)
     */
    public String getImageUrl() {
        return image;
    }

    /**
     * Getter for the author's avatar URL of this News
     */
    public String getAvatarUrl() {
        return avatar;
    }

    /**
     * Getter for the web page URL of this News (the link)
     */
    public String getUrl() {
        return link;
    }

    /**
     * The read order must match writeToParcel exactly: id and the nine strings first, then
     * commentCount and viewCount.
     * The text comes last.
     */
    protected BlogPost(Parcel in) {
        id = in.readInt();
        title = in.readString();
        // shortDescription is read back directly, so a restored post keeps both texts without
        // running the cleanup again.
        description = in.readString();
        shortDescription = in.readString();
        link = in.readString();
        time = in.readString();
        image = in.readString();
        avatar = in.readString();
        author = in.readString();
        date = in.readString();
        commentCount = in.readInt();
        viewCount = in.readInt();
        text = in.readString();
    }

    /**
     * This is a raw Creator, as in Answer, so createFromParcel results reach callers as Object and
     * need a cast.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public BlogPost createFromParcel(Parcel in) {
            return new BlogPost(in);
        }

        @Override
        public BlogPost[] newArray(int size) {
            return new BlogPost[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // text is left out, so the full HTML never appears in the printed string.
        return "BBlog{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", shortDescription='" + shortDescription + '\'' +
                ", link='" + link + '\'' +
                ", time='" + time + '\'' +
                ", image='" + image + '\'' +
                ", avater='" + avatar + '\'' +
                ", author='" + author + '\'' +
                ", date='" + date + '\'' +
                ", commentCount=" + commentCount +
                ", viewCount=" + viewCount +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(shortDescription);
        dest.writeString(link);
        dest.writeString(time);
        dest.writeString(image);
        dest.writeString(avatar);
        dest.writeString(author);
        dest.writeString(date);
        dest.writeInt(commentCount);
        dest.writeInt(viewCount);
        dest.writeString(text);
    }
}
