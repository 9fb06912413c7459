/*
 * Turns a video page into a playable URL plus request headers by stepping through a remote
 * descriptor API. Each step posts the step number, the data from the previous step and a hashed
 * secret; the answer either describes one HTTP call to make or carries the final result. The body
 * of that call, optionally cut down by a regex, becomes the data for the next step, and
 * requestStep calls itself with the step number raised by one. fetchDescriptors starts the chain
 * at step 1, and the apiService cookie store and the userAgent field carry state from one step to
 * the next. Results go to ResponseCallback: onSuccess with the URL and headers, onError with 12
 * for an HTTP 405 and 15 for the other failures.
 */
package com.RaltaTro.Megadede.Servers.descriptors;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.network.UserAgent;
import com.github.javiersantos.piracychecker.utils.LibraryUtilsKt;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class DescriptorsResolver {

    private Context context;
    /**
     * Shared client from RetrofitApiClient.getInstance(); its cookie store is cleared at step 1
     * and then filled by later steps until the final Cookie header is built.
     */
    private ApiService apiService;
    /**
     * Set by fetchDescriptors and read only for the timing log, so two chains running at once on
     * one instance share it.
     */
    private long startTime;

    //Store the userAgent
    private String userAgent = null;


    /**
     * Keeps the Context so the constructor can build the secret and read the API base string
     * resource later.
     */
    public DescriptorsResolver(Context context) {
        this.context = context;
        apiService = RetrofitApiClient.getInstance();
    }

    //convert a String to sha256
    private String sha256(String str) {
        // Hashes the text and Base64-encodes the 32-byte digest with the URL-safe alphabet;
        // without NO_WRAP, Android adds a trailing newline, so the result is 44 characters (one
        // '=' pad) plus that newline.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If SHA-256 is not available, the secret sent becomes the empty string instead of the
            // call failing.
            return "";
        }
        // getBytes() uses the platform default charset, so non-ASCII input hashes according to
        // that charset.
        digest.update(str.getBytes(), 0, str.getBytes().length);
        return Base64.encodeToString(digest.digest(), Base64.URL_SAFE);
    }

    //Check if a String have a match in a regex
    private String extractRegex(String regex, String str) {
        // find() looks for the first match anywhere in str, and group() returns the whole match
        // rather than a capture group; with no match the caller gets null and passes it on as the
        // next step's data.
        Matcher matcher = Pattern.compile(regex).matcher(str);
        if (matcher.find())
            return matcher.group();
        return null;
    }

    //Decode base64
    private static String decodeBase64(byte[] bytes) {
        // The bytes are read as URL-safe Base64 text and the decoded bytes are turned back into a
        // String with the default charset.
        return new String(Base64.decode(new String(bytes), Base64.URL_SAFE));
    }

    /**
     * Runs one step and, on success, recurses for the next one on the same thread; url is the API
     * endpoint, server goes into the request body, step is a decimal string such as "1", and
     * requestData is the previous step's content (empty at step 1).
     */
    private void requestStep(String url, String server, String step, String requestData, ResponseCallback responseCallback) {
        try {
            Log.d("DESCRIPTORS", "STEP " + step);
            if (step.equals("1")) {
                // A new chain must not reuse cookies or the user agent left over from an earlier
                // resolution, so both are reset only when the step is "1".
                apiService.clearCookies();
                userAgent = null;
            }

            // Reads the static MyAPP.lastPlayedUrl when the call is made; if it is null, string
            // concatenation puts the text "null" into the hashed secret.
            String lastPlayedUrl = MyAPP.lastPlayedUrl;
            APIRequest apiRequest = new APIRequest();
            apiRequest.setUrl(server);
            apiRequest.setStep(step);
            apiRequest.setData(requestData);

            // The secret is the hash of the LibraryUtilsKt.a(context) value followed by the last
            // played URL, recomputed at every step.
            apiRequest.setSecret(sha256(LibraryUtilsKt.a(context) + lastPlayedUrl));


            // HttpUrl.parse returns null for a malformed URL, which is then handed as-is to
            // postJson.
            final HttpUrl requestUrl = HttpUrl.parse(url);

            // These headers go to the descriptor API only; the calls the descriptors describe get
            // their own header map below. execute() on the next call is synchronous, so this
            // method must not run on Android's main thread.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            headers.put("Accept-Encoding", "application/json");

            //Send the descriptor call to the api
            Response<ResponseBody> response = apiService.postJson(requestUrl, apiRequest, headers).execute();


            //Exit with 15 error if the api response fail
            if (response != null && response.code() == 200 && response.body() != null) {

                //Get the result string
                String strResult = response.body().string();

                // An empty or null body counts as a failed descriptor fetch and ends the chain
                // with 15.
                if (strResult != null && !strResult.isEmpty()) {
                    APIResponse apiResponse = new APIResponse();
                    // Malformed JSON, or a missing "descriptors", "newApiCall" or "newHttpCall",
                    // throws JSONException, which the outer catch turns into error 15.
                    JSONObject jsonObject = new JSONObject(strResult);

                    //Create descriptors object
                    JSONObject descriptorsJson = jsonObject.getJSONObject("descriptors");
                    APIDescriptors apiDescriptors = new APIDescriptors();
                    apiDescriptors.setNewApiCall(descriptorsJson.getBoolean("newApiCall"));
                    apiDescriptors.setNewHttpCall(descriptorsJson.getBoolean("newHttpCall"));

                    //Check if is a new api call
                    if (apiDescriptors.isNewApiCall() || apiDescriptors.isNewHttpCall()) {


                        //Check if al the required descriptor exist
                        if (!descriptorsJson.has("httpMethod") || !descriptorsJson.has("httpURL") ||
                                !descriptorsJson.has("encoding") || !descriptorsJson.has("httpAditionalHeaders") ||
                                !descriptorsJson.has("httpParams")) {
                            // All five fields are required whenever either flag is true;
                            // "responseData" is not checked here, but getJSONObject throws if it
                            // is missing, so it is required too.
                            responseCallback.onError(15);
                            return;
                        }

                        descriptorsJson.getString("httpParams");
                        apiDescriptors.setHttpMethod(descriptorsJson.getString("httpMethod"));
                        apiDescriptors.setHttpURL(descriptorsJson.getString("httpURL"));
                        apiDescriptors.setEncoding(descriptorsJson.getString("encoding"));


                        //Get the headers object from descriptors json object
                        final JSONObject headersJson = descriptorsJson.getJSONObject("httpAditionalHeaders");
                        Map<String, String> callHeaders = new HashMap<String, String>();
                        final Iterator<String> iterator = headersJson.keys();
                        List<String> cookies = null;

                        //Iterate the headers object to create the headers hashmap
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // String.valueOf turns non-string JSON values into text, so a header
                            // given as the number 1 is sent as "1".
                            String value = String.valueOf(headersJson.get(key));

                            //Get all the cookies from the cookie header
                            if (key.toLowerCase().equals("cookie")) {
                                cookies = Arrays.asList(value.split(";"));
                            } else
                                callHeaders.put(key, value);
                        }

                        //Add default headers and the headers hashmap to descriptors object
                        callHeaders.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                        // These fixed values overwrite any descriptor header with exactly the same
                        // key, because HashMap keys are case-sensitive; a key such as "accept"
                        // would stay and be sent alongside "Accept".
                        callHeaders.put("Accept-Language", "es-ES,es;q=0.8,en-US;q=0.5,en;q=0.3");
                        callHeaders.put("Cache-Control", "max-age=0");
                        callHeaders.put("Connection", "keep-alive");
                        callHeaders.put("Upgrade-Insecure-Requests", "1");

                        apiDescriptors.setHttpAditionalHeaders(callHeaders);

                        //Get the params object from descriptors json object
                        final JSONObject paramsJson = descriptorsJson.getJSONObject("httpParams");
                        // Params are flattened to strings the same way as headers, e.g. true
                        // becomes "true".
                        Map<String, String> params = new HashMap<String, String>();

                        //Iterate the params object to create the params hashmap
                        final Iterator<String> paramsIterator = paramsJson.keys();
                        while (paramsIterator.hasNext()) {
                            String key = paramsIterator.next();
                            String value = String.valueOf(paramsJson.get(key));
                            params.put(key, value);
                        }

                        //Add the params hashmap to descriptors object
                        apiDescriptors.setHttpParams(params);

                        //Get the responseData object from descriptors json object
                        JSONObject responseDataJson = descriptorsJson.getJSONObject("responseData");
                        // "content" is read as a boolean only when "contentWithRegex" is present,
                        // and then it must exist or a JSONException ends the chain with 15.
                        if (responseDataJson.has("contentWithRegex")) {
                            responseDataJson.getString("contentWithRegex");

                            //Create the responseData object
                            APIResponseData apiResponseData = new APIResponseData();
                            apiResponseData.setContent(responseDataJson.getBoolean("content"));
                            apiResponseData.setContentWithRegex(responseDataJson.getString("contentWithRegex"));
                            apiDescriptors.setResponseData(apiResponseData);
                        }


                        if (apiDescriptors.isNewApiCall() || apiDescriptors.isNewHttpCall()) {

                            // Null if the descriptor URL is malformed; in that case no Host header
                            // is set below.
                            HttpUrl httpCallUrl = HttpUrl.parse(apiDescriptors.getHttpURL());

                            // A User-Agent from the descriptors wins and is remembered for later
                            // steps; otherwise the one remembered from an earlier step is kept,
                            // and a new one is generated only when none exists. For example, step
                            // 1 without one generates G, step 2 supplies X, and step 3 without one
                            // reuses X.
                            if (!apiDescriptors.getHttpAditionalHeaders().containsKey("User-Agent") && userAgent == null) {
                                userAgent = UserAgent.generate();
                            } else if (apiDescriptors.getHttpAditionalHeaders().containsKey("User-Agent")) {
                                userAgent = apiDescriptors.getHttpAditionalHeaders().get("User-Agent");
                            }
                            apiDescriptors.getHttpAditionalHeaders().put("User-Agent", userAgent);

                            // Host is taken from the parsed call URL, replacing any Host value
                            // from the descriptors.
                            if (httpCallUrl != null)
                                apiDescriptors.getHttpAditionalHeaders().put("Host", httpCallUrl.host());

                            // Cookies from the descriptor Cookie header go into the shared store
                            // for the call URL instead of being sent as a header. They stay there
                            // for later steps and for the final Cookie header.
                            if (cookies != null) {
                                for (String cookie : cookies) {
                                    apiService.addCookie(httpCallUrl, cookie);
                                }
                            }

                            Call<ResponseBody> httpCallrequest;
                            // Unknown methods fall back to GET. For every other listed method,
                            // encoding "URL" selects a form body and any other value selects JSON,
                            // replacing any Content-Type from the descriptors. HEAD sends its
                            // params in the query, and its answer has no body to go on with.
                            switch (apiDescriptors.getHttpMethod()) {
                                case "GET":
                                    httpCallrequest = apiService.getRequest(httpCallUrl, apiDescriptors.getHttpParams(), apiDescriptors.getHttpAditionalHeaders());
                                    httpCallrequest.request();
                                    break;
                                case "POST":
                                    if (apiDescriptors.getEncoding().equals("URL")) {
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/x-www-form-urlencoded");
                                    } else
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/json");
                                    httpCallrequest = apiService.postForm(httpCallUrl, apiDescriptors.getHttpParams(), apiDescriptors.getHttpAditionalHeaders());
                                    break;
                                case "PUT":
                                    if (apiDescriptors.getEncoding().equals("URL")) {
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/x-www-form-urlencoded");
                                    } else
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/json");
                                    httpCallrequest = apiService.putRequest(httpCallUrl, apiDescriptors.getHttpParams(), apiDescriptors.getHttpAditionalHeaders());
                                    break;
                                case "DELETE":
                                    if (apiDescriptors.getEncoding().equals("URL")) {
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/x-www-form-urlencoded");
                                    } else
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/json");
                                    httpCallrequest = apiService.deleteRequest(httpCallUrl, apiDescriptors.getHttpParams(), apiDescriptors.getHttpAditionalHeaders());
                                    break;
                                case "HEAD":
                                    if (apiDescriptors.getEncoding().equals("URL")) {
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/x-www-form-urlencoded");
                                    } else
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/json");
                                    httpCallrequest = (Call) apiService.headRequest(httpCallUrl, apiDescriptors.getHttpParams(), apiDescriptors.getHttpAditionalHeaders());
                                    break;
                                case "PATCH":
                                    if (apiDescriptors.getEncoding().equals("URL")) {
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/x-www-form-urlencoded");
                                    } else
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/json");
                                    httpCallrequest = apiService.patchRequest(httpCallUrl, apiDescriptors.getHttpParams(), apiDescriptors.getHttpAditionalHeaders());
                                    break;
                                case "OPTIONS":
                                    if (apiDescriptors.getEncoding().equals("URL")) {
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/x-www-form-urlencoded");
                                    } else
                                        apiDescriptors.getHttpAditionalHeaders().put("Content-Type", "application/json");
                                    httpCallrequest = apiService.optionsRequest(httpCallUrl, apiDescriptors.getHttpParams(), apiDescriptors.getHttpAditionalHeaders());
                                    break;
                                default:
                                    httpCallrequest = apiService.getRequest(httpCallUrl, apiDescriptors.getHttpParams(), apiDescriptors.getHttpAditionalHeaders());
                            }

                            // Blocking call; an IOException here, or from reading the body, is
                            // caught below and ends the chain with 15.
                            Response<ResponseBody> responseCall = httpCallrequest.execute();
                            if (responseCall != null) {
                                // A step goes on when the call returns 200 with a body, or for any
                                // status when the API url contains one fixed host name and the
                                // step is 3 or lower.
                                if ((responseCall.code() == 200 && responseCall.body() != null) || (url.contains("gamovideo") && Integer.parseInt(step) <= 3)) {
                                    //Get the result string
                                    String resultString = responseCall.body().string();
                                    String finalContent = resultString;
                                    // With a non-empty contentWithRegex, only the first match is
                                    // passed on. For example, a pattern for ".mp4" links keeps
                                    // just the first such link in the page.
                                    if (apiDescriptors.getResponseData() != null && apiDescriptors.getResponseData().getContentWithRegex() != null && !apiDescriptors.getResponseData().getContentWithRegex().isEmpty())
                                        finalContent = extractRegex(apiDescriptors.getResponseData().getContentWithRegex(), resultString);
                                    // The step number is parsed and raised by one, e.g. "2"
                                    // becomes "3"; that value is also what the final log reports.
                                    step = String.valueOf(Integer.parseInt(step) + 1);

                                    // Each step is a nested call on the same thread, so the
                                    // chain's depth equals the number of steps the API asks for.
                                    requestStep(url, server, step, finalContent, responseCallback);
                                } else {
                                    // A 405 from the described call is reported as 12, and every
                                    // other failure as 15.
                                    if (responseCall.code() == 405)
                                        responseCallback.onError(12);
                                    else
                                        responseCallback.onError(15); //Error getting descriptors
                                    return;
                                }
                            } else {
                                responseCallback.onError(15); //Error getting descriptors
                                return;
                            }
                        }
                    }


                    //Check if is the API return the last step
                    if (jsonObject.has("result")) {

                        //Get the result object from apiResponse
                        JSONObject result = jsonObject.getJSONObject("result");
                        // Both "url" and "aditionalHeaders" are required in the result object; if
                        // either is missing, a JSONException gives error 15.
                        APIResult apiResult = new APIResult();
                        apiResult.setUrl(result.getString("url"));


                        //Get the aditionalHeaders object from the result object of apiResponse
                        JSONObject aditionalHeadersJson = result.getJSONObject("aditionalHeaders");
                        HashMap<String, String> aditionalHeaders = new HashMap<String, String>();

                        //Iterate the aditionalHeaders object to create the aditionalHeaders hashmap
                        final Iterator<String> iterator = aditionalHeadersJson.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = String.valueOf(aditionalHeadersJson.get(key));
                            aditionalHeaders.put(key, value);
                        }

                        apiResult.setAditionalHeaders(aditionalHeaders);
                        apiResponse.setResult(apiResult);

                        //Collect all cookies stored in the apiService for the result url
                        StringBuilder strBuilderCookies = new StringBuilder();
                        // Any exception while parsing the URL or reading the store is swallowed,
                        // so a cookie problem only leaves those cookies out instead of failing the
                        // chain.
                        try {
                            HttpUrl urlCookie = HttpUrl.parse(apiResult.getUrl());
                            for (Cookie cookie : apiService.getCookies(urlCookie)) {
                                // Each stored cookie is written as name=value followed by ";", so
                                // two cookies give "a=1;b=2;".
                                strBuilderCookies.append(cookie.name()).append("=").append(cookie.value()).append(";");
                            }
                        } catch (Exception e) {
                            //Ignore cookie errors
                        }

                        //Add the cookie header if this one exist
                        if (apiResult.getAditionalHeaders().containsKey("Cookie")) {
                            // The result's own "Cookie" value (exact key match) is added after the
                            // stored cookies, e.g. "a=1;b=2;" plus "c=3" gives "a=1;b=2;c=3". When
                            // both parts are empty, the Cookie header is still put with an empty
                            // value.
                            strBuilderCookies.append(apiResult.getAditionalHeaders().get("Cookie"));
                        }

                        //Create the entire cookie header
                        apiResult.getAditionalHeaders().put("Cookie", strBuilderCookies.toString());

                        // The success callback gets the result URL and the merged header map,
                        // including the Cookie header built above.
                        responseCallback.onSuccess(apiResult.getUrl(), apiResult.getAditionalHeaders()); //Success getting descriptors
                        // Elapsed time since fetchDescriptors set startTime, covering every step
                        // of the chain.
                        long usedTime = System.currentTimeMillis() - startTime;
                        Log.d("DESCRIPTORS", "Descriptors finished on " + usedTime + "ms (" + step + " steps)");
                        return; //Last step, return
                    }
                } else {
                    // Same outcome as an empty body from the API: the chain ends with 15.
                    responseCallback.onError(15); //Error getting descriptors
                    return;
                }
            } else {
                // Failed API calls are reported the same way as failed described calls: 405 gives
                // 12, and any other status, a null response or a missing body gives 15.
                if (response != null && response.code() == 405)
                    responseCallback.onError(12);
                else
                    responseCallback.onError(15); //Error getting descriptors
            }
        } catch (JSONException | IOException e) {
            // Malformed or incomplete JSON and network or read errors at any step end the chain
            // with 15; other runtime exceptions are not caught here.
            responseCallback.onError(15); //Error getting descriptors
            e.printStackTrace();
        }
    }

    /**
     * Fetch all descriptors for a video.
     *
     * @param server   The launcher server
     * @param url      The url that the server has
     * @param callback Result callback
     */
    public void fetchDescriptors(String server, String url, ResponseCallback callback) {
        // Timing starts before the first step so the final log covers the whole chain.
        this.startTime = System.currentTimeMillis();
        Log.d("DESCRIPTORS", "Descriptors started!");
        // The decoded R.string.key resource with server appended becomes the endpoint every step
        // posts to, while the url argument is sent as the request's url field; the chain always
        // starts at step "1" with empty data.
        requestStep(decodeBase64(context.getString(R.string.key).getBytes()) +
                server, url, "1", "", callback);
    }
}
