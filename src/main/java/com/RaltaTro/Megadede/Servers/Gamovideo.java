package com.RaltaTro.Megadede.Servers;

import android.util.Pair;

import com.RaltaTro.Megadede.Elementos.Enlace;
import com.evgenii.jsevaluator.JsEvaluator;

import java.util.ArrayList;

public class Gamovideo extends VideoServer
{

    public Gamovideo(String url)
    {
        this.serverNumber = Enlace.SERVER_GAMOVIDEO;
        this.errorMessage = new String[]{"File was deleted", "Not Found", "File was locked by administrator"};
        extraHeaders = new ArrayList<>(1);
        usesUnpacker = true;
        extraHeaders.add(new Pair<>("Referer", url.replace("embed-", "").replace(".html", "")));
        this.url = url;
    }

    @Override
    public void unPackFunction(JsEvaluator evaluator)
    {
        int start, end;
        start = networkUtils.getBody().indexOf("<script type=\"text/javascript\">eval(function(p,a,c,k,e,d)");
        if (start == -1)
        {
            resultFunction = "CONTINUE";
            hasResult = true;
            return;
        }
        end = networkUtils.getBody().indexOf("</script>", start);
        resultFunction = networkUtils.getBody().substring(start, end);
        resultFunction = resultFunction.substring("<script type=\"text/javascript\">eval".length(), resultFunction.length() - 1);
        hasResult = false;
        unPack(resultFunction, evaluator);
    }

    @Override
    public Object getFileUrl()
    {
        if (!resultFunction.equals("CONTINUE"))
        {
            try
            {
                int start = resultFunction.indexOf("file: \"http");
                int end = resultFunction.indexOf("v.mp4", start);
                return resultFunction.substring(start + "file: \"".length(), end + "v.mp4".length());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            String html = networkUtils.getBody();
            int start = html.indexOf("file: \"http");
            int end = html.indexOf("v.mp4", start);
            return html.substring(start + "file: \"".length(), end + "v.mp4".length());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return 15;
    }
}
