// Stand-in for the Cast SDK's MediaMetadata (com.google.android.gms.cast): typed values and images
// describing a media item.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;

    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";
    public static final String KEY_SERIES_TITLE = "com.google.android.gms.cast.metadata.SERIES_TITLE";
    public static final String KEY_SEASON_NUMBER = "com.google.android.gms.cast.metadata.SEASON_NUMBER";
    public static final String KEY_EPISODE_NUMBER = "com.google.android.gms.cast.metadata.EPISODE_NUMBER";
    public static final String KEY_STUDIO = "com.google.android.gms.cast.metadata.STUDIO";

    private final int mediaType;
    private final Bundle values = new Bundle();
    private final List<WebImage> images = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() { return mediaType; }
    /**
     * Takes any key, unlike the Cast SDK, which throws IllegalArgumentException when a predefined
     * key gets the wrong type, such as a string under KEY_SEASON_NUMBER.
     */
    public void putString(String key, String value) { values.putString(key, value); }
    public String getString(String key) { return values.getString(key); }
    public void putInt(String key, int value) { values.putInt(key, value); }
    public int getInt(String key) { return values.getInt(key); }
    public void addImage(WebImage image) { images.add(image); }
    public List<WebImage> getImages() { return images; }
}
