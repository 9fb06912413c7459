/*
 * Mutable bean describing an HTTP call: its URL, method, parameters, extra headers and encoding,
 * two call flags, a variable name, and an APIResponseData for the answer. APIResponse holds it
 * next to an APIResult. It has no logic, and every getter returns the stored field itself, so the
 * maps and the response-data object stay shared with whoever set them.
 */
package com.RaltaTro.Megadede.Servers.descriptors;

import java.util.Map;

public class APIDescriptors {
    private String encoding;
    private Map<String, String> httpAditionalHeaders;
    private String httpMethod;
    private Map<String, String> httpParams;
    private String httpURL;
    private boolean newApiCall;
    private boolean newHttpCall;
    private APIResponseData responseData;
    private String variable;

    public String getEncoding() {
        return encoding;
    }

    public Map<String, String> getHttpAditionalHeaders() {
        return httpAditionalHeaders;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public Map<String, String> getHttpParams() {
        return httpParams;
    }

    public String getHttpURL() {
        return httpURL;
    }

    public APIResponseData getResponseData() {
        return responseData;
    }

    public String getVariable() {
        return variable;
    }

    public boolean isNewApiCall() {
        return newApiCall;
    }

    public boolean isNewHttpCall() {
        return newHttpCall;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * The map is stored by reference, so the caller's later edits to it show through the getter.
     */
    public void setHttpAditionalHeaders(Map<String, String> httpAditionalHeaders) {
        this.httpAditionalHeaders = httpAditionalHeaders;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Stored by reference like the header map; nothing here says whether these become query or
     * form fields.
     */
    public void setHttpParams(Map<String, String> httpParams) {
        this.httpParams = httpParams;
    }

    public void setHttpURL(String httpURL) {
        this.httpURL = httpURL;
    }

    public void setNewApiCall(boolean newApiCall) {
        this.newApiCall = newApiCall;
    }

    public void setNewHttpCall(boolean newHttpCall) {
        this.newHttpCall = newHttpCall;
    }

    public void setResponseData(APIResponseData responseData) {
        this.responseData = responseData;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }
}
