package com.RaltaTro.Megadede.Servers;

import com.RaltaTro.Megadede.Elementos.Enlace;
import com.evgenii.jsevaluator.JsEvaluator;

public class Streaminto extends VideoServer {
    Streaminto(String url) {
        serverNumber = Enlace.SERVER_STREAMINTO;
        countDown = 6;
        errorMessage = new String[]{"File was deleted", "File Deleted"};
        post = 1;
        usesUnpacker = true;
        this.url = url;
    }

    @Override
    public void unPackFunction(JsEvaluator evaluator) {
        String html = networkUtils.getBody();
        int packStart = html.indexOf("eval(function(p,a,c,k,e,d)");
        if (packStart == -1) {
            resultFunction = "ERROR";
            hasResult = true;
        } else {
            int packEnd = html.indexOf("</script>", packStart);
            // Strip the leading "eval" so the packer function itself is evaluated
            unPack(html.substring(packStart + "eval".length(), packEnd - 1), evaluator);
        }
    }

    @Override
    public Object getFileUrl() {
        if (resultFunction.equals("ERROR")) {
            return 15;
        }
        int end = resultFunction.lastIndexOf("/v.mp4");
        if (end != -1) {
            int start = resultFunction.lastIndexOf("http://", end);
            return resultFunction.substring(start, end) + "/v.mp4";
        } else {
            end = resultFunction.lastIndexOf("/v.flv");
            int start = resultFunction.lastIndexOf("http://", end);
            if (end == -1 || start == -1) {
                return 11;
            } else {
                return resultFunction.substring(start, end) + "/v.flv";
            }
        }
    }
}
