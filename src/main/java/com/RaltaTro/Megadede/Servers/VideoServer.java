package com.RaltaTro.Megadede.Servers;

import android.os.CountDownTimer;
import android.util.Log;
import android.util.Pair;

import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.evgenii.jsevaluator.JsEvaluator;
import com.evgenii.jsevaluator.interfaces.JsCallback;

import java.util.ArrayList;

public abstract class VideoServer {
    protected int serverNumber;
    protected int countDown;
    public String referer;
    protected String url;
    protected String[] errorMessage;
    protected ArrayList<Pair<String, String>> extraHeaders;
    protected int post;
    public String resultFunction;
    protected boolean usesUnpacker;
    public boolean hasResult;
    public HttpRequest networkUtils;

    VideoServer() {
        serverNumber = 0;
        countDown = 0;
        url = "";
        extraHeaders = null;
        post = 0;
        usesUnpacker = false;
        networkUtils = new HttpRequest();
    }

    public static VideoServer createVideoFetcherInstance(String link) {
        //Get The server based on the link
        if (link.contains("streamcloud"))
            return new Streamcloud(link);
        else if (link.contains("streamin"))
            return new Streaminto(link);
        else if (link.contains("powvideo") || link.contains("powv1deo"))
            return new Powvideo(link);
        else if (link.contains("nowvideo"))
            return new Nowvideo(link);
        else if (link.contains("openload"))
            return new Openload(link);
        else if (link.contains("gamovideo"))
            return new Gamovideo(link);
        else if (link.contains("tvad") || link.contains("thevideome"))
            return new Thevideome(link);
        else if (link.contains("flashx"))
            return new Flashx(link);
        else if (link.contains("streamango"))
            return new Streamango(link);
        else if (link.contains("vidoza"))
            return new Vidoza(link);
        else if (link.contains("streamplay"))
            return new Streamplay(link);
        else if (link.contains("vk.com/"))
            return new Vk(link);
        return null;
    }

    public static int getServerNumber(String link) {
        //Get a number with the server based on the link
        if (link.contains("streamcloud"))
            return Enlace.SERVER_STREAMCLOUD;
        else if (link.contains("streamin"))
            return Enlace.SERVER_STREAMINTO;
        else if (link.contains("powvideo") || link.contains("powv1deo"))
            return Enlace.SERVER_POWVIDEO;
        else if (link.contains("nowvideo"))
            return Enlace.SERVER_NOWVIDEO;
        else if (link.contains("openload"))
            return Enlace.SERVER_OPENLOAD;
        else if (link.contains("gamovideo"))
            return Enlace.SERVER_GAMOVIDEO;
        else if (link.contains("tvad") || link.contains("thevideome"))
            return Enlace.SERVER_THEVIDEOME;
        else if (link.contains("flashx"))
            return Enlace.SERVER_FLASHX;
        else if (link.contains("streamango"))
            return Enlace.SERVER_STREAMANGO;
        else if (link.contains("vidoza"))
            return Enlace.SERVER_VIDOZA;
        else if (link.contains("streamplay"))
            return Enlace.SERVER_STREAMPLAY;
        else if (link.contains("vk.com"))
            return Enlace.SERVER_VK;

        return 0;
    }

    public int getServerNumber() {
        return serverNumber;
    }

    public int getCountDown() {
        return countDown;
    }

    public String getUrl() {
        return url;
    }

    public String[] getErrorMessage() {
        return errorMessage;
    }

    public boolean shouldPost() {
        return post > 0;
    }

    public boolean doesUseUnpacker() {
        return usesUnpacker;
    }

    public int loadHTML() {
        //Load the page HTML and return if we have an error
        if (!url.equals("")) {
            if (extraHeaders != null) {
                networkUtils.setHeaders(extraHeaders);
                networkUtils.setFollowRedirects(true);
            }
            return networkUtils.fetch(url);
        } else {
            return 4;
        }
    }

    //Check if the file was deleted by the server
    public boolean fileDeleted() {
        for (String msg: errorMessage){
            if (networkUtils.getBody().contains(msg))
                return true;
        }
        return false;
    }

    public abstract Object getFileUrl(); //Return the file url if there's no error returns the error number

    public int sendPostMessage() {
        String postMessage = getPostMessage();
        if (postMessage.equals(""))
            return 11;

        networkUtils.reset().setPostData(postMessage);
        return networkUtils.fetch(url);
    }

    public String getPostMessage() {
        String postMessage = "";
        String html = networkUtils.getBody();
        int start;
        switch (post) {
            case 1: {
                String[] postData = {"op", "usr_login", "id", "fname", "referer", "hash"};
                int end = 0;
                for (int i = 0; i < postData.length; i++) {
                    String toFind = "<input type=\"hidden\" name=\"" + postData[i] + "\" value=\"";

                    start = html.indexOf(toFind, end);
                    if (start == -1)
                        break;
                    start += toFind.length();
                    end = html.indexOf("\">", start);
                    if (end == -1)
                        break;
                    if (i != 0) {
                        postMessage += "&" + postData[i] + "=" + html.substring(start, end);
                    } else {
                        postMessage += postData[i] + "=" + html.substring(start, end);
                    }
                }
                String toFind = "value=\"";
                start = html.indexOf(toFind, html.indexOf("<input type=\"submit\" name=\"imhuman", end)) + toFind.length();
                end = html.indexOf("\"", start);
                postMessage += "&imhuman=" + html.substring(start, end).replace(" ", "+");
                break;
            }
            case 2: {
                String toFind = "<input type=\"hidden\" name=\"stepkey\" value=\"";
                start = html.indexOf(toFind);
                if (start == -1)
                    break;
                int end = html.indexOf("\">", start);
                postMessage = "stepkey=" + html.substring(start + toFind.length(), end) + "&submit=submit";
                break;
            }
        }
        return postMessage;
    }

    public void unPackFunction(JsEvaluator evaluator) {
        Log.d("P-Log", "Error! This should be overrided");
    }

    public void unPack(final String data, final JsEvaluator evaluator) {
        evaluator.evaluate(data, new JsCallback() {
            @Override
            public void onResult(String s) {
                hasResult = true;
                resultFunction = s;
                evaluator.destroy();
            }

            @Override
            public void onError(String s) {
                hasResult = true;
                resultFunction = "ERROR";
                evaluator.destroy();
            }
        });

        // Give up on the evaluation after five seconds
        new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (evaluator != null) {
                    if (!hasResult) {
                        hasResult = true;
                        resultFunction = "ERROR";
                    }
                    evaluator.destroy();
                }
            }
        }.start();
    }
}
