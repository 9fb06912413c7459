package com.RaltaTro.Megadede.Servers;

import com.RaltaTro.Megadede.Elementos.Enlace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Thevideome extends VideoServer {
    public Thevideome(String link) {
        serverNumber = Enlace.SERVER_THEVIDEOME;
        errorMessage = new String[]{"File Not Found"};
        countDown = 1;
        post = 1;
        if (!link.contains("embed-")) {
            String code = link.substring(link.lastIndexOf("/") + 1);
            url = "https://thevideo.website/embed-" + code;
        } else {
            url = link;
        }
    }

    @Override
    public String getPostMessage() {
        try {
            referer = networkUtils.getResponseHeader("Location");
            url = referer.replace("https://vev.io/embed/", "https://vev.io/api/serve/video/");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return " ";
    }

    @Override
    public Object getFileUrl() {
        try {
            JSONObject jsonObject = new JSONObject(networkUtils.getBody()).getJSONObject("qualities");
            JSONArray jsonArray = jsonObject.names();

            return jsonObject.getString(jsonArray.getString(jsonArray.length() - 1));
        } catch (JSONException e) {
            e.printStackTrace();
            return 15;
        }
    }
}
