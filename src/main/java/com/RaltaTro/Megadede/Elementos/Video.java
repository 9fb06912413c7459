/*
 * Mutable description of one playable video: titles, images, container and next links, season and
 * episode numbers, request headers and the Enlace it plays from. Most setters return this for
 * chaining. An empty subtitle marks a movie and any other subtitle a series, and that choice
 * decides whether the display title carries season and episode.
 */
package com.RaltaTro.Megadede.Elementos;

import java.io.Serializable;
import java.util.HashMap;

public class Video implements Serializable {

    public static int TYPE_SERIES = 0;
    public static int TYPE_MOVIE = 1;
    /**
     * May be null. getEnlace creates an empty Enlace on demand, while getEnlaceId and
     * getCapituloId read the field directly.
     */
    private Enlace enlace;
    private String title = "",
            subtitle = "",
            img_url = "",
            big_img_url = "",
            container_url = "",
            nexturl = "",
            serverUrl = "", fileUrl = "";
    private int temporada = 0, capitulo = 0;
    private HashMap<String, String> headers;


    public Video setCapitulo(int capitulo) {
        this.capitulo = capitulo;
        return this;
    }

    public Video setCapituloId(long _id) {
        // Goes through getEnlace, so calling it before setEnlace creates an empty Enlace, and a
        // later setEnlace replaces it along with this id.
        getEnlace().setCapituloId(_id);
        return this;
    }

    public Video setEnlace(Enlace enlace) {
        this.enlace = enlace;
        return this;
    }

    public Video setBigImgUrl(String big_img_url) {
        this.big_img_url = big_img_url;
        return this;
    }

    public String getBigImgUrl() {
        return big_img_url;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public int getCapitulo() {
        return capitulo;
    }

    public Video setTemporada(int temporada) {
        this.temporada = temporada;
        return this;
    }

    public Video setContainerUrl(String container_url) {
        this.container_url = container_url;
        return this;
    }

    public Video setFileUrl(String url) {
        this.fileUrl = url;
        return this;
    }

    public String getContainerUrl() {
        return container_url;
    }

    public Enlace getEnlace() {
        if (enlace == null)
            enlace = new Enlace();
        return enlace;
    }

    public Video setImgUrl(String url) {
        img_url = url;
        return this;
    }

    public long getEnlaceId() {
        return enlace.getId();
    }

    public Video setNextUrl(String nexturl) {
        this.nexturl = nexturl;
        return this;
    }

    public Video setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public String getDisplayTitle() {
        String title = getTrimmedTitle();
        if (getType() == TYPE_SERIES)
            title += " " + getTemporada() + "x" + String.format("%02d", getCapitulo());
        return title;
    }

    public Video setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public Video setTitle(String title) {
        this.title = title;
        return this;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public long getCapituloId() {
        return enlace.getCapituloId();
    }

    public String getImgUrl() {
        return img_url;
    }

    public String getNexturl() {
        return nexturl;
    }

    public String getPlayUrl() {
        if (enlace != null) {
            // Once setEnlace or getEnlace has produced an Enlace, its link is used and serverUrl
            // is ignored.
            return enlace.getEmbedUrl().replace("embed-", "");
        } else {
            return serverUrl;
        }
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getTemporada() {
        return temporada;
    }

    public int getType() {
        // Only the exact empty string means movie; any other value, even a single space, means
        // series.
        if (getSubtitle().equals("")) {
            return TYPE_MOVIE;
        } else {
            return TYPE_SERIES;
        }
    }

    public String getTrimmedTitle() {
        String title = this.title;
        // Strips trailing spaces one at a time but keeps at least one character, so "   " becomes
        // " " rather than "".
        while (title.endsWith(" ") && title.length() > 1) {
            title = title.substring(0, title.length() - 1);
        }
        return title;
    }

    public String getPddUrl() {
        // Returns "" when there is no Enlace; otherwise Enlace.getPddUrl decides, giving either
        // the full link or "error".
        return enlace != null ? enlace.getPddUrl() : "";
    }
}
