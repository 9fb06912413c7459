/*
 * Holds a URL and a HashMap of additional headers. The getter hands back the stored map itself,
 * and the HashMap type matches the headers parameter of ResponseCallback.onSuccess.
 */
package com.RaltaTro.Megadede.Servers.descriptors;

import java.util.HashMap;

public class APIResult {
    private HashMap<String, String> aditionalHeaders;
    private String url;

    public HashMap<String, String> getAditionalHeaders() {
        return aditionalHeaders;
    }

    public String getUrl() {
        return url;
    }

    public void setAditionalHeaders(HashMap<String, String> aditionalHeaders) {
        this.aditionalHeaders = aditionalHeaders;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
