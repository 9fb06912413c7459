package com.RaltaTro.Megadede.Servers;

import com.RaltaTro.Megadede.Elementos.Enlace;

public class Streamango extends VideoServer {
    public Streamango(String url) {
        serverNumber = Enlace.SERVER_STREAMANGO;
        errorMessage = new String[]{"Sorry!</h1>"};
        usesUnpacker = false;
        if (!url.contains("/embed/")) {
            url = url.replace("streamango.com/", "streamango.com/embed/");
            if (!url.endsWith("/"))
                url += "/";
            this.url = url;
        } else {
            this.url = url;
        }
    }

    @Override
    public Object getFileUrl() {
        if (resultFunction == null) {
            try {
                int start = networkUtils.getBody().indexOf("{type:\"");
                int end = networkUtils.getBody().indexOf("}", start);
                final String script = networkUtils.getBody().substring(start, end);
                final int srcStart = script.lastIndexOf("src:d") + 6;
                String resul[] = script.substring(srcStart).replace("'", "").replace(")", "").replace("height:", "").split(",");
                String decoded = decode(resul[0], Integer.parseInt(resul[1])).replace("@", "");
                if (!decoded.startsWith("http:"))
                    decoded = "http:" + decoded;
                resultFunction = decoded;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (resultFunction != null) {
            int state = networkUtils.reset().fetch(resultFunction);
            if (state != 0)
                return state;
            else
                return networkUtils.getResponseHeader("Location");
        } else {
            return 15;
        }
    }

    private String decode(String fg, int k) {
        StringBuilder res = new StringBuilder();
        String fe = new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=").reverse().toString();
        int counter = 0;
        int c, c1, c2, c3, c4;
        while (counter < fg.length() - 1) {
            while (counter <= fg.length() - 1) {
                c = fe.indexOf(fg.charAt(counter++));
                c1 = fe.indexOf(fg.charAt(counter++));
                c2 = fe.indexOf(fg.charAt(counter++));
                c3 = fe.indexOf(fg.charAt(counter++));
                c4 = c1 >> 4;
                c1 = ((c1 & 15) << 4) | (c2 >> 2);
                int c5 = ((c2 & 3) << 6) | c3;
                c = (c << 2) | c4;
                c ^= k;
                res.append((char) c);
                if (c2 != 64) {
                    res.append((char) c1);
                }
                if (c3 != 64) {
                    res.append((char) c5);
                }
            }
        }

        return res.toString();
    }
}
