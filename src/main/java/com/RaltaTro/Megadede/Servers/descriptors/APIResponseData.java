/*
 * Holds a boolean content flag and a contentWithRegex string for APIDescriptors' response
 * handling. Both are plain fields that default to false and null.
 */
package com.RaltaTro.Megadede.Servers.descriptors;

public class APIResponseData {
    private boolean content;
    private String contentWithRegex;

    public String getContentWithRegex() {
        return contentWithRegex;
    }

    public boolean isContent() {
        return content;
    }

    public void setContent(boolean content) {
        this.content = content;
    }

    public void setContentWithRegex(String contentWithRegex) {
        this.contentWithRegex = contentWithRegex;
    }
}
