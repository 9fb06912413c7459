/*
 * Describes one playable link: server, qualities, language, subtitles, uploader, report count and
 * the related ids, set through chained setters that each return the same object. compareTo orders
 * links first by a rank of the audio language and then by a rank of the subtitles, adding a report
 * penalty when a preference read on every call allows it. Equality and hashing both depend only on
 * the id.
 */
package com.RaltaTro.Megadede.Elementos;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.Servers.VideoServer;

import java.io.Serializable;

public class Enlace implements Serializable, Comparable {
    public static int SERVER_STREAMCLOUD = 1;
    public static int SERVER_STREAMINTO = 2;
    public static int SERVER_POWVIDEO = 3;
    public static int SERVER_NOWVIDEO = 4;
    public static int SERVER_OPENLOAD = 5;
    public static int SERVER_GAMOVIDEO = 6;
    public static int SERVER_THEVIDEOME = 7;
    public static int SERVER_FLASHX = 8;
    public static int SERVER_STREAMANGO = 9;
    public static int SERVER_VIDOZA = 10;
    public static int SERVER_STREAMPLAY = 11;
    public static int SERVER_VK = 12;
    public boolean isOffline = false;
    /**
     * Every string starts empty rather than null, so the getters return "" until set; the setters
     * accept null, which languageRank maps to 5.
     */
    private String uploader = "", server = "", video = "", lang = "", sub = "", serverUrl = "", audio = "";
    private long id = 0, capitulo_id = 0;
    private String pddUrl = "";
    private int reports = 0;

    /**
     * Devuelve un numero segun el idioma pasado; los valores mayores se ordenan primero
     */
    private int languageRank(String lang) {
        // Example: "spanish" ranks 4, while null and "nulo" both rank 5. Any unlisted value,
        // including "", falls through the switch to 0.
        if (lang == null)
            return 5;
        switch (lang) {
            case "spanish":
                return 4;
            case "spanish LAT":
                return 1;
            case "english":
                return 3;
            case "japanese":
                return 2;
            case "latino":
                return 1;
            case "nulo":
                return 5;
            default:
                break;
        }
        return 0;
    }

    public Enlace setReports(int reports) {
        this.reports = reports;
        return this;
    }

    public Enlace setCapituloId(long capitulo_id) {
        this.capitulo_id = capitulo_id;
        return this;
    }

    public Enlace setAudio(String audio) {
        this.audio = audio;
        return this;
    }

    public String getAudioQuality() {
        return audio;
    }

    public long getCapituloId() {
        return capitulo_id;
    }

    public Enlace setId(long id) {
        this.id = id;
        return this;
    }

    public Enlace setLanguage(String lang) {
        this.lang = lang;
        return this;
    }

    public Enlace setPddUrl(String pddUrl) {
        this.pddUrl = pddUrl;
        return this;
    }

    @Override
    public int compareTo(Object y) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyAPP.getInstance().getBaseContext());
        // Read on each comparison, so sorting does one preference lookup per compared pair; the
        // value is true when the key was never written.
        boolean useReports = sharedPref.getBoolean("ordenar_enlaces_reports", true);

        if (y instanceof Enlace) {
            Enlace enlace = (Enlace) y;

            // Subtracting this rank from the other's puts higher ranks first: if this is "spanish"
            // (4) and the other is "english" (3), the result is -1 and this sorts earlier.
            int result = languageRank(enlace.getLanguage()) - languageRank(this.getLanguage());
            if (useReports) {
                // Each report weighs 100, which outweighs any rank gap since ranks span 0 to 5.
                // Example: this with rank 4 and 1 report against the other with rank 3 and 0
                // reports gives -1 + 100 = 99, so this sorts later.
                result = result - enlace.getReports() * 100 + this.getReports() * 100;
            }
            // Rank differences stay within -5..5 and the report term is a multiple of 100, so a
            // zero here means equal language ranks and, when reports count, equal report counts.
            if (result == 0) {
                result = languageRank(enlace.getSubtitles()) - languageRank(this.getSubtitles());
                if (useReports) {
                    result = result + enlace.getReports() * 100 - this.getReports() * 100;
                }
            }
            return result;
        } else
            return -1;
    }

    public long getId() {
        return id;
    }

    public Enlace setServer(String server) {
        this.server = server;
        return this;
    }

    public Enlace setUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public String getLanguage() {
        return lang;
    }

    @Override
    public boolean equals(Object obj) {
        // Matches on id alone, so two links with different servers or languages but the same id
        // are equal.
        return obj != null && (obj instanceof Enlace) && this.id == ((Enlace) obj).getId();
    }

    public Enlace setSubtitles(String sub) {
        this.sub = sub;
        return this;
    }

    public String getPddUrl() {
        if (pddUrl == null)
            return "error";
        // The site prefix is added once when missing and written back into the field, so later
        // calls return the same full link; a null field yields "error" instead.
        if (!this.pddUrl.contains("https://www.megadede.com"))
            pddUrl = "https://www.megadede.com" + pddUrl;
        return pddUrl;
    }

    public int getReports() {
        return reports;
    }

    public Enlace setUploader(String uploader) {
        this.uploader = uploader;
        return this;
    }

    public Enlace setVideo(String video) {
        this.video = video;
        return this;
    }

    public String getServer() {
        return server;
    }

    @Override
    public int hashCode() {
        // The narrowing cast keeps the low 32 bits of the id; ids that differ only above those
        // bits share a hash but still compare unequal.
        return (int) id;
    }

    public int getServerId() {
        return VideoServer.getServerNumber(server);
    }

    public String getEmbedUrl() {
        // Removes every "embed-" occurrence from the server link, so "host/embed-abc" becomes
        // "host/abc".
        return serverUrl.replace("embed-", "");
    }

    public String getSubtitles() {
        return sub;
    }

    public String getUploader() {
        return uploader;
    }

    public String getVideoQuality() {
        return video;
    }
}
