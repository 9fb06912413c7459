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
    private String name = "", url = "", key = "";
    private int count = 0, total = 0;
    private String label;
    private double progress = 0.0;


    /**
     * Only this constructor sets the "nothing" label. The Parcel constructor uses the label that
     * was written.
     */
    public Progress() {
        label = "nothing";
    }

    /**
     * The read order must match the order in writeToParcel exactly: key, count, name, url,
     * progress, total, label. Any reordering shifts every field that follows.
     */
    public Progress(Parcel in) {
        key = in.readString();
        count = in.readInt();
        name = in.readString();
        url = in.readString();
        progress = in.readDouble();
        total = in.readInt();
        label = in.readString();
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getCount() {
        return count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getProgress() {
        return progress;
    }

    @Override
    public boolean equals(Object obj) {
        // Two Progress objects are equal when their counts match; name, key and url are ignored.
        // hashCode follows the same rule.
        if (obj.getClass() != Progress.class)
            return false;
        return ((Progress) obj).getCount() == this.getCount();
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public int hashCode() {
        return Long.toString(this.getCount()).hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(count);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeDouble(progress);
        dest.writeInt(total);
        dest.writeString(label);
    }
}
