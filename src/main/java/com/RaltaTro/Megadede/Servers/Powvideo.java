package com.RaltaTro.Megadede.Servers;

import android.util.Log;
import android.util.Pair;

import com.RaltaTro.Megadede.Elementos.Enlace;
import com.evgenii.jsevaluator.JsEvaluator;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Powvideo extends VideoServer {

    String videoTemp;

    public Powvideo(String url) {
        videoTemp = "";
        this.serverNumber = Enlace.SERVER_POWVIDEO;
        this.countDown = 0;
        this.errorMessage = new String[]{"<h1>File Not Found</h1>", "<h1>Archivo no encontrado</h1>"};
        this.post = 0;
        extraHeaders = new ArrayList<>(1);
        //Formamos la url de la manera que hemos encontrado la fuente del js para unpackear
        if (url.contains("/embed-")) url = url.replace("/embed-", "/iframe-");
        if (!url.contains("/iframe-"))
        {
            int start = url.indexOf("/", 10) + "/".length();
            url = url.substring(0, start) + "iframe-" + url.substring(start);
        }
        url = url.replace(".html", "");
        url += "-954x562.html";
        extraHeaders.add(new Pair<>("Referer", url.replace("iframe", "preview")));
        this.url = url;
    }

    @Override
    public Object getFileUrl()
    {
        if (resultFunction == null || resultFunction.isEmpty() || resultFunction.equals("ERROR") || resultFunction.length() < 10)
        {
            return 15;
        }
        if (usesUnpacker)
        {
            try
            {
                return decode_powvideo_url(resultFunction);
            } catch (Exception e)
            {
                e.printStackTrace();
                return 15;
            }
        }
        String dominio, nombre;
        if (!videoTemp.equals(""))
        {
            int dend = resultFunction.lastIndexOf("/v.mp4");
            if (dend == -1)
            {
                return 15;
            }
            int dstart = resultFunction.lastIndexOf("http://", dend);
            dominio = resultFunction.substring(dstart, resultFunction.indexOf("/", dstart + "http://".length()));
            int nend = videoTemp.lastIndexOf(".");
            int nstart = videoTemp.lastIndexOf("/");
            nombre = videoTemp.substring(nstart + 1, nend);
        } else
        {
            if (resultFunction.contains("v.mp4"))
                return resultFunction;
            else
                Log.d("P-Log", "Es rtmp");
            int dstart = resultFunction.indexOf("//");
            int dend = resultFunction.indexOf(":", dstart + "//".length());
            dominio = "http://" + resultFunction.substring(dstart + "//".length(), dend) + ":8777";
            nombre = resultFunction.substring(resultFunction.lastIndexOf("=") + 1);
        }
        return dominio + "/" + nombre + "/v.mp4";
    }

    @Override
    public boolean doesUseUnpacker() {
        if (resultFunction == null)
        {
            int start = networkUtils.getBody().indexOf("eval(function(p,a,c,k,e,d)");
            if (start != -1)
            {
                int end = networkUtils.getBody().indexOf("</script>", start);
                resultFunction = networkUtils.getBody().substring(start, end);
                resultFunction = resultFunction.substring("eval".length(), resultFunction.length() - 1);
                hasResult = false;
                usesUnpacker = true;
            } else
            {
                return false;
            }
            return true;
        }

        if (resultFunction.contains("http://powvideo.net/") && !resultFunction.contains("v.mp4"))
        {
            Log.d("P-Log", "Es .m3u8");
            videoTemp = resultFunction;
            int start = networkUtils.getBody().indexOf("eval(function(p,a,c,k,e,d)");
            if (start != -1)
            {
                int end = networkUtils.getBody().indexOf("</script>", start);
                resultFunction = networkUtils.getBody().substring(start, end);
                resultFunction = resultFunction.substring("eval".length(), resultFunction.length() - 1);
            } else
            {
                hasResult = false;
                usesUnpacker = true;
            }
            return true;
        }
        return false;
    }

    @Override
    public void unPackFunction(JsEvaluator evaluator) {
        unPack(resultFunction, evaluator);
    }

    private String decode_powvideo_url(String input, int slice, int start_code)
    {
        if (input == null || input.equals(""))
        {
            return "";
        }
        String url, res, chars;

        int end = input.lastIndexOf("v.mp4");
        url = input.substring(input.lastIndexOf("http:", end), end + "v.mp4".length());

        Matcher m = Pattern.compile("\\w{40,}").matcher(input);
        m.find();
        chars = m.group();
        chars = new StringBuilder(chars).reverse().toString();

        int part = url.lastIndexOf("/", url.length() - 7);

        if (slice == 0)
        {
            res = url.substring(0, part + 1) + chars.substring(start_code) + "/" + "v.mp4";
        } else
        {
            res = url.substring(0, part + 1) + chars.substring(0, slice) + chars.substring(start_code + slice) + "/" + "v.mp4";
        }
        return res;
    }

    private String decode_powvideo_url(String input)
    {
        return decode_powvideo_url(input, 4, 5);
    }
}
