/*
 * Video host fetcher that scrapes the direct file URL from the page body held by networkUtils.
 */
package com.RaltaTro.Megadede.Servers;

import com.RaltaTro.Megadede.Elementos.Enlace;

public class Vk extends VideoServer {
    public Vk(String link) {
        super();
        serverNumber = Enlace.SERVER_VK;
        errorMessage = new String[]{};
        url = link;
    }

    @Override
    public Object getFileUrl() {
        String html = networkUtils.getBody();
        int start = html.lastIndexOf("<source src=\"") + "<source src=\"".length();
        int end = html.indexOf("\"", start);
        // The last source tag wins; without one, error code 15 is returned instead of a URL.
        if (start - "<source src=\"".length() != -1)
            return html.substring(start, end);
        else
            return 15;
    }
}
