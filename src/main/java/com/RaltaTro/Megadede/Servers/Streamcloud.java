package com.RaltaTro.Megadede.Servers;

import com.RaltaTro.Megadede.Elementos.Enlace;

public class Streamcloud extends VideoServer {
    public Streamcloud(String url) {
        serverNumber = Enlace.SERVER_STREAMCLOUD;
        countDown = 6;
        errorMessage = new String[]{"<h1>File Not Found</h1>", "<h1>Archivo no encontrado</h1>", "<h1>404 Not Found</h1>"};
        post = 0;
        this.url = url;
        referer = url;
    }

    @Override
    public boolean shouldPost() {
        if (!networkUtils.getBody().contains("file: \"")) {
            post = 1;
            countDown = 6;
            return true;
        }
        return false;
    }

    @Override
    public Object getFileUrl() {
        String html = networkUtils.getBody();
        int fileStart = html.indexOf("file: \"") + "file: \"".length();
        int fileEnd = html.indexOf("\",", fileStart);
        if (fileStart - "file: \"".length() != -1)
            return html.substring(fileStart, fileEnd);
        else
            return 15;
    }
}
