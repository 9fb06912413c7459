/*
 * Describes one download: the video it comes from, where that video is served, its local file name
 * and how many bytes have arrived out of the total. It is filled from a Video, through setters, or
 * from a Parcel, and writeToParcel mirrors the Parcel constructor so the object can travel between
 * Android components. Local paths sit in the download directory from Utils: the finished file ends
 * in .mp4 and each piece ends in .PART plus a number. The number of pieces comes from splitting
 * the total size into 15 MB parts.
 */
package com.RaltaTro.Megadede.Elementos;

import android.os.Parcel;
import android.os.Parcelable;

import com.RaltaTro.Megadede.Utils;

import java.io.File;

public class Descarga implements Parcelable {

    // 15MB
    public static final long PART_SIZE = 1024 * 1024 * 15;

    private int id = 0;
    private int contenedorId = 0;
    private int capituloId = 0;
    private short tipo = (short) Video.TYPE_MOVIE;
    private short temporada = 0;
    private short capitulo = 0;
    private String title = "";
    private String subtitle = "";
    private String serverUrl = "";
    private String fileUrl = "";
    private String subtitleUrl = "";
    private long bytesDownloaded = 0;
    /**
     * Starts at 1, so before the real size is known getNumParts reports 1 part.
     */
    private long bytesTotal = 1;

    public Descarga() {

    }

    /**
     * Reads in the same order writeToParcel writes. tipo, temporada and capitulo travel as ints
     * and are narrowed back to short here.
     */
    protected Descarga(Parcel in) {
        id = in.readInt();
        contenedorId = in.readInt();
        capituloId = in.readInt();
        tipo = (short) in.readInt();
        temporada = (short) in.readInt();
        capitulo = (short) in.readInt();
        title = in.readString();
        subtitle = in.readString();
        serverUrl = in.readString();
        fileUrl = in.readString();
        subtitleUrl = in.readString();
        bytesDownloaded = in.readLong();
        bytesTotal = in.readLong();
    }

    /**
     * Copies the id, type, season, episode, titles and urls from the video. contenedorId,
     * capituloId, subtitleUrl and both byte counts keep their defaults.
     */
    public Descarga(Video video) {
        this.id = (int) video.getEnlaceId();
        this.tipo = (short) video.getType();
        this.temporada = (short) video.getTemporada();
        this.title = video.getTrimmedTitle();
        this.subtitle = video.getSubtitle();
        this.serverUrl = video.getPlayUrl();
        this.fileUrl = video.getFileUrl();
        this.capitulo = (short) video.getCapitulo();
        this.temporada = (short) video.getTemporada();
        this.subtitle = video.getSubtitle();
    }

    public static final Creator<Descarga> CREATOR = new Creator<Descarga>() {
        @Override
        public Descarga createFromParcel(Parcel in) {
            return new Descarga(in);
        }

        @Override
        public Descarga[] newArray(int size) {
            return new Descarga[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getContenedorId() {
        return contenedorId;
    }

    public void setContenedorId(int contenedorId) {
        this.contenedorId = contenedorId;
    }

    public int getCapituloId() {
        return capituloId;
    }

    public void setCapituloId(int capituloId) {
        this.capituloId = capituloId;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(short tipo) {
        this.tipo = tipo;
    }

    public int getTemporada() {
        return temporada;
    }

    public void setTemporada(short temporada) {
        this.temporada = temporada;
    }

    public int getCapitulo() {
        return capitulo;
    }

    public void setCapitulo(short capitulo) {
        this.capitulo = capitulo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public void setSubtitleUrl(String subtitleUrl) {
        this.subtitleUrl = subtitleUrl;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public File getFile() {
        return new File(Utils.getDownloadDir(), File.separator + this.getFileName() + ".mp4");
    }

    /**
     * The part number is appended as given, so part 0 and part 1 are separate files beside the
     * final .mp4.
     */
    public File getFilePart(int partNumer) {
        return new File(Utils.getDownloadDir(), File.separator + this.getFileName() + ".PART" + partNumer);
    }

    /**
     * For series, the season and a two-digit episode are appended: title Foo, season 2, episode 5
     * gives Foo 2x05. Other types use the title alone.
     */
    public String getFileName() {
        String filename = this.getTitle();

        if (this.getTipo() == Video.TYPE_SERIES)
            filename += " " + this.getTemporada() + "x" + String.format("%02d",this.getCapitulo());

        return filename;
    }

    /**
     * Checks only that the final .mp4 exists, not that its size matches bytesTotal.
     */
    public Boolean isDownloaded() {
        return getFile().exists();
    }

    /**
     * Integer division, then plus one. A total of 40 MB (41943040 bytes) divides to 2, giving 3
     * parts.
     */
    public int getNumParts() {
        return (int) Math.floor(getBytesTotal() / PART_SIZE) + 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(contenedorId);
        dest.writeInt(capituloId);
        dest.writeInt(tipo);
        dest.writeInt(temporada);
        dest.writeInt(capitulo);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(serverUrl);
        dest.writeString(fileUrl);
        dest.writeString(subtitleUrl);
        dest.writeLong(bytesDownloaded);
        dest.writeLong(bytesTotal);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
