package com.RaltaTro.Megadede.Servers;

import com.RaltaTro.Megadede.Elementos.Enlace;

public class Nowvideo extends VideoServer {
    public Nowvideo(String url)
    {
        this.serverNumber = Enlace.SERVER_NOWVIDEO;
        this.countDown = 2;
        this.errorMessage = new String[]{"<h1>File Not Found</h1>", "<h1>Archivo no encontrado</h1>"};
        this.post = 2;
        this.url = url;
    }

    @Override
    public Object getFileUrl()
    {
        String html = networkUtils.getBody();
        int start = html.indexOf("/download.php?file=");
        if (start == -1)
        {
            return 15;
        }
        int end = html.indexOf("\"", start);
        String dlink = "http://nowvideo.sx" + html.substring(start, end);
        int code = networkUtils.reset().fetch(dlink);
        if (code != 0)
        {
            return code;
        }
        return networkUtils.getResponseHeader("Location");
    }
}
