/*
 * Delegates every lookup to an in-memory java.net cookie store and mirrors additions and removals
 * into the preferences. The constructor reloads each saved entry into memory, so reads never touch
 * the preferences.
 */
package com.RaltaTro.Megadede;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A cookie store kept across restarts: the cookies live in memory and, each one written through
 * CookieSaver, in the "Cookies" preferences as "uri|base64".
 */
public class PersistentCookieStore implements CookieStore {
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("Cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String value = (String) entry.getValue();
            // The last '|' is used because Base64 text never contains '|', while the URI part may;
            // a value with no '|' is decoded whole with a null URI.
            int separator = value.lastIndexOf('|');
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
                        Base64.decode(value.substring(separator + 1), Base64.NO_WRAP)));
                HttpCookie cookie = ((CookieSaver) in.readObject()).getHttpCookie();
                // An empty URI prefix, written for a cookie added with a null URI, puts separator
                // at 0 and restores the cookie with a null URI.
                store.add(separator > 0 ? URI.create(value.substring(0, separator)) : null, cookie);
            } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
                // An entry that no longer decodes is dropped from the preferences instead of
                // failing the whole load.
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    /**
     * One key per cookie, as HttpCookie.equals tells them apart: name, domain and path.
     */
    private static String key(URI uri, HttpCookie cookie) {
        // Example: cookie sid with no domain, added for host h with path /, gets key sid|h|/; a
        // null path appears as the text null.
        String domain = cookie.getDomain() != null ? cookie.getDomain() : (uri != null ? uri.getHost() : "");
        return cookie.getName() + "|" + domain + "|" + cookie.getPath();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // An expired cookie still reaches the memory store, but its saved entry is deleted so it
        // does not come back after a restart.
        if (cookie.hasExpired()) {
            prefs.edit().remove(key(uri, cookie)).apply();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // HttpCookie is not Serializable, so it is wrapped in CookieSaver before being
            // written.
            out.writeObject(new CookieSaver(cookie));
            out.close();
            prefs.edit().putString(key(uri, cookie), (uri != null ? uri.toString() : "") + "|"
                    + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            // If writing fails, the cookie lives only in memory until the next restart.
            e.printStackTrace();
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(key(uri, cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // Clears every entry of the Cookies preferences before emptying memory.
        prefs.edit().clear().apply();
        return store.removeAll();
    }
}
