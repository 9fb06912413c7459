/*
 * Holds one title entry (id, title, page url, image url, rating, year and a status string). It can
 * be built empty, from explicit values, from a JSON object, or from an Android Parcel.
 * writeToParcel and the Parcel constructor use the same field order, so the object survives being
 * passed between components, and CREATOR rebuilds it on the receiving side. Identity rests on the
 * id alone: equals and hashCode both depend only on it.
 */
package com.RaltaTro.Megadede.Elementos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Contenedor implements Parcelable{

    /**
     * These defaults apply to the no-argument constructor and to any fields left unset when JSON
     * parsing stops early.
     */
    private int id = 0;
    private double rating = 0;
    private String url = "";
    private String status = "nothing";
    private int year = 0;
    private String title = "";
    private String imgurl = "";

    public Contenedor() {}

    public Contenedor(int id, String title, String url, String imgurl, double rating, int year, String status){
        this.id = id;
        this.title = title;
        this.url = url;
        this.imgurl = imgurl;
        this.rating = rating;
        this.year = year;
        this.status  = status;
    }

    /**
     * Must read in exactly the order writeToParcel writes: url, id, title, imgurl, rating, year,
     * status. Changing the order on one side alone shifts every later value.
     */
    public Contenedor(Parcel in){
        url = in.readString();
        id = in.readInt();
        title = in.readString();
        imgurl = in.readString();
        rating = in.readDouble();
        year = in.readInt();
        status = in.readString();
    }

    /**
     * Reads containerID, titulo, url, imgurl, rating and year, and resets status to nothing. A
     * missing key stops parsing at that point, later fields keep their defaults, and the exception
     * is only printed.
     */
    public Contenedor(JSONObject json){
        try {
            id = json.getInt("containerID");
            title = json.getString("titulo");
            url = json.getString("url");
            imgurl = json.getString("imgurl");
            rating = json.getDouble("rating");
            year = json.getInt("year");
            status  = "nothing";
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<Contenedor> CREATOR = new Creator<Contenedor>(){
        public Contenedor createFromParcel(Parcel source){
            return new Contenedor(source);
        }
        public Contenedor[] newArray(int size){
            return new Contenedor[size];
        }
    };

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(imgurl);
        dest.writeDouble(rating);
        dest.writeInt(year);
        dest.writeString(status);
    }
    public long getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public String getImgurl() {
        return imgurl;
    }
    public double getRating() {
        return rating;
    }
    public int getYear() {
        return year;
    }
    public String getStatus() {
        return status;
    }
    public String getUrl() {
        return url;
    }
    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setRating(double rating) {
        this.rating = rating;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public void setYear(int year) {
        this.year = year;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int hashCode(){
        // Hashes the decimal string of the id, so two entries with the same id get the same hash,
        // which matches equals.
        return Long.toString(getId()).hashCode();
    }

    @Override
    public boolean equals(Object aThat){
        if ( aThat.getClass() != this.getClass()) return false;
        return ((Contenedor) aThat).getId() == this.getId();
    }

}
