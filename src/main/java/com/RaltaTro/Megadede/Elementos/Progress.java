package com.RaltaTro.Megadede.Elementos;

import android.os.Parcel;
import android.os.Parcelable;

public class Progress implements Parcelable {
    /**
     * Rebuilds instances from a Parcel written by writeToParcel.
     */
    public static final Creator<Progress> CREATOR = new Creator<Progress>() {
        @Override
        public Progress createFromParcel(Parcel in) {
            return new Progress(in);
        }

        @Override
        public Progress[] newArray(int size) {
            return new Progress[size];
        }
    };
    private String name = "", imgUrl = "", pageUrl = "";
    private int id = 0, year = 0;
    private String status;
    private double rating = 0.0;


    /**
     * Only this constructor sets the "nothing" status. The Parcel constructor uses the status that
     * was written.
     */
    public Progress() {
        status = "nothing";
    }

    /**
     * The read order must match the order in writeToParcel exactly: pageUrl, id, name, imgUrl,
     * rating, year, status. Any reordering shifts every field that follows.
     */
    public Progress(Parcel in) {
        pageUrl = in.readString();
        id = in.readInt();
        name = in.readString();
        imgUrl = in.readString();
        rating = in.readDouble();
        year = in.readInt();
        status = in.readString();
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getRating() {
        return rating;
    }

    @Override
    public boolean equals(Object obj) {
        // Two Progress objects are equal when their ids match; name, pageUrl and imgUrl are ignored.
        // hashCode follows the same rule.
        if (obj.getClass() != Progress.class)
            return false;
        return ((Progress) obj).getId() == this.getId();
    }

    public String getName() {
        return name;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public int getYear() {
        return year;
    }

    @Override
    public int hashCode() {
        return Long.toString(this.getId()).hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageUrl);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(imgUrl);
        dest.writeDouble(rating);
        dest.writeInt(year);
        dest.writeString(status);
    }
}
