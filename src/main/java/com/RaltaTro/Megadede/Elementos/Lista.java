/*
 * Parses one list entry out of an HTML fragment by walking forward with indexOf between fixed
 * markers. It reads, in order, the data id, link, title, follow status, follower count and the
 * optional series and movie counts. A fragment without a data-id attribute gives null, and so does
 * any exception on the way, such as a bad substring range or a count that is not numeric.
 */
package com.RaltaTro.Megadede.Elementos;

import android.text.Html;

public class Lista {
    private long id = 0;
    private int status, follows = 0, series = 0, movies = 0;
    private String title = "", url = "";

    public static Lista parse(String html) {
        Lista result = new Lista();
        try {
            int initial_index, end_index;
            initial_index = html.indexOf("data-id=\"");
            if (initial_index == -1)
                return null;
            end_index = html.indexOf("\">", initial_index);
            // The id is the text between data-id=" and the next quote followed by a bracket, so
            // data-id="42"> yields 42.
            result.setId(Long.parseLong(html.substring(initial_index + "data-id=\"".length(), end_index)));
            // The link search starts after the id. The title is the text between the link's
            // closing quote and bracket and the next </a>, and both pass through Html.fromHtml so
            // that HTML entities become plain characters.
            initial_index = html.indexOf("<a href=\"", end_index) + "<a href=\"".length();
            end_index = html.indexOf("\">", initial_index);
            result.setUrl(Html.fromHtml(html.substring(initial_index, end_index)).toString());
            initial_index = end_index + "\">".length();
            end_index = html.indexOf("</a>", initial_index);
            result.setTitle(Html.fromHtml(html.substring(initial_index, end_index)).toString());
            // When the add-follow button is present, status is 1 if the selected button block also
            // appears and 0 otherwise. Both tests use > 1, so a marker found at index 0 or 1
            // counts as absent.
            if (html.indexOf("<button class=\"btn-follow btn btn-white add\">") > 1) {
                if (html.indexOf("<div class=\"pull-right media-lista-buttons selected \">") > 1)
                    result.setStatus(1);
                else
                    result.setStatus(0);
            } else {
                initial_index = html.indexOf("<div class=\"follow-lista-buttons ", end_index);
                // Without the button or a follow block, status is 2 if a list-creation link
                // appears anywhere in the fragment, otherwise 1.
                if (initial_index == -1)
                    if (html.indexOf("/listas/create/") != -1)
                        result.setStatus(2);
                    else
                        result.setStatus(1);
                else {
                    initial_index += "<div class=\"follow-lista-buttons ".length();
                    end_index = html.indexOf("\">", initial_index);
                    // When the follow block exists, status becomes 1 only if its class list
                    // contains "following"; otherwise status keeps the int default of 0.
                    if (html.substring(initial_index, end_index).contains("following"))
                        result.setStatus(1);
                }
            }
            initial_index = html.indexOf("<div class=\"lista-stat badge\">Follow: <span class=\"number\">", end_index) + "<div class=\"lista-stat badge\">Follow: <span class=\"number\">".length();
            end_index = html.indexOf("</span>", initial_index);
            result.setFollows(Integer.parseInt(html.substring(initial_index, end_index)));
            int follows_end = end_index;
            initial_index = html.indexOf("<div class=\"lista-stat badge\">Series: ", follows_end) + "<div class=\"lista-stat badge\">Series: ".length();
            end_index = html.indexOf("</div>", initial_index);
            // The series and movie counts are optional. A missing marker turns -1 plus the marker
            // length into a small index at or before follows_end, so the check skips it and the
            // count stays 0.
            if (initial_index < end_index && initial_index > follows_end)
                result.setSeries(Integer.parseInt(html.substring(initial_index, end_index)));
            initial_index = html.indexOf("<div class=\"lista-stat badge\">Pelis: ", follows_end) + "<div class=\"lista-stat badge\">Pelis: ".length();
            end_index = html.indexOf("</div>", initial_index);
            if (initial_index < end_index && initial_index > follows_end)
                result.setMovies(Integer.parseInt(html.substring(initial_index, end_index)));
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public int getFollows() {
        return follows;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFollows(int follows) {
        this.follows = follows;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMovies(int movies) {
        this.movies = movies;
    }

    public int getMovies() {
        return movies;
    }

    public void setSeries(int series) {
        this.series = series;
    }

    public int getSeries() {
        return series;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
