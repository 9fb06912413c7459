/*
 * Plain bean of five strings. ApiService.postJson sends it as the JSON request body, serialized by
 * the Gson converter that RetrofitApiClient builds from Utils.gson(). Every field stays null until
 * set.
 */
package com.RaltaTro.Megadede.Servers.descriptors;

public class APIRequest {
    private String data;
    private String secret;
    private String step;
    private String url;
    private String variable;

    public String getData() {
        return data;
    }

    public String getSecret() {
        return secret;
    }

    public String getStep() {
        return step;
    }

    public String getUrl() {
        return url;
    }

    public String getVariable() {
        return variable;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }
}
