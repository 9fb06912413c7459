package com.RaltaTro.Megadede.Elementos;

public class Comment {
    private String title, summary, slug;
    private long id;
    private int position;

    public Comment() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public long getId() {
        return id;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public int getPosition() {
        return position;
    }

    public String getSlug() {
        return slug;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode both depend only on the id, so comments with the same id count as
        // duplicates in sets and maps.
        return obj instanceof Comment && ((Comment) obj).id == id;
    }

    @Override
    public int hashCode() {
        return Long.toString(id).hashCode();
    }
}
