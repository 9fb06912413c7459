/*
 * Retrofit interface with one request method per HTTP verb. Each takes an absolute @Url, which
 * replaces the base URL, plus a header map and either a query map, form fields, or a JSON body.
 * The three cookie methods carry no HTTP annotation. RetrofitApiClient implements those itself and
 * forwards only the request methods to the proxy Retrofit builds from this interface.
 */
package com.RaltaTro.Megadede.Servers.descriptors;

import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiService {
    List<Cookie> getCookies(HttpUrl url);

    void clearCookies();

    void addCookie(HttpUrl url, String cookie);

    /**
     * The APIRequest body is serialized by the client's Gson converter.
     */
    @POST
    Call<ResponseBody> postJson(@Url HttpUrl url, @Body APIRequest request, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<ResponseBody> getRequest(@Url HttpUrl url, @QueryMap Map<String, String> queries, @HeaderMap Map<String, String> headerMap);

    /**
     * Fields are URL-encoded into the body and sent as a form.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> postForm(@Url HttpUrl url, @FieldMap Map<String, String> fields, @HeaderMap Map<String, String> headerMap);

    @HTTP(method = "DELETE", hasBody = true)
    @FormUrlEncoded
    Call<ResponseBody> deleteRequest(@Url HttpUrl url, @FieldMap Map<String, String> fields, @HeaderMap Map<String, String> headerMap);

    @PUT
    @FormUrlEncoded
    Call<ResponseBody> putRequest(@Url HttpUrl url, @FieldMap Map<String, String> fields, @HeaderMap Map<String, String> headerMap);

    /**
     * A HEAD request carries no body and its answer has none: fields go in the query.
     */
    @HEAD
    Call<Void> headRequest(@Url HttpUrl url, @QueryMap Map<String, String> fields, @HeaderMap Map<String, String> headerMap);

    @PATCH
    @FormUrlEncoded
    Call<ResponseBody> patchRequest(@Url HttpUrl url, @FieldMap Map<String, String> fields, @HeaderMap Map<String, String> headerMap);

    /**
     * Same as DELETE: OPTIONS must be declared with a body to carry form fields.
     */
    @HTTP(method = "OPTIONS", hasBody = true)
    @FormUrlEncoded
    Call<ResponseBody> optionsRequest(@Url HttpUrl url, @FieldMap Map<String, String> fields, @HeaderMap Map<String, String> headerMap);
}
