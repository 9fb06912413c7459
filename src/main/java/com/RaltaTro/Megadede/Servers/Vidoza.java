package com.RaltaTro.Megadede.Servers;

import com.RaltaTro.Megadede.Elementos.Enlace;

public class Vidoza extends VideoServer {
    public Vidoza(String link) {
        super();
        serverNumber = Enlace.SERVER_VIDOZA;
        errorMessage = new String[]{"<h3 class=\"text-center\">The file was deleted by administration as it did not comply with our Terms of Use</h3>"};
        if (!link.contains("embed-")) {
            final String code = link.substring(link.lastIndexOf("/") + 1);
            url = "https://vidoza.net/embed-" + code + ".html";
        } else {
            url = link;
        }
    }

    @Override
    public Object getFileUrl() {
        String html = networkUtils.getBody();
        int start = html.lastIndexOf("<source src=\"") + "<source src=\"".length();
        int end = html.indexOf("\" ", start);
        if (start - "<source src=\"".length() != -1)
            return html.substring(start, end);
        else
            return 15;
    }
}
