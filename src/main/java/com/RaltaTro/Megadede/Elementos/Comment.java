/*
 * Mutable holder for one comment's text, date, user, numeric id and type, filled through setters
 * after the no-argument constructor.
 */
package com.RaltaTro.Megadede.Elementos;

public class Comment {
    private String comment, date, user;
    private long id;
    private int type;

    public Comment() {
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    @Override
    public boolean equals(Object obj) {
        // Two comments are equal when their ids match, whatever their text, date or user; a null
        // argument fails the instanceof test and gives false.
        return obj instanceof Comment && ((Comment) obj).id == id;
    }

    @Override
    public int hashCode() {
        // Hashing the decimal string of the id keeps hashCode consistent with equals, since equal
        // ids give equal strings.
        return Long.toString(id).hashCode();
    }
}
