/*
 * Singleton ApiService that forwards each request method to a Retrofit proxy running on its own
 * OkHttpClient and implements the cookie methods over an in-memory map. Before sending, an
 * interceptor rewrites every request URL through HttpRequest.route. The client's CookieJar then
 * loads and saves cookies under key(url), which maps a routed URL back to its intended host, so
 * addCookie, getCookies and real traffic all meet in the same entry. Cookies live only in memory,
 * and clearCookies drops all of them.
 */
package com.RaltaTro.Megadede.Servers.descriptors;

import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.network.HttpRequest;

import java.io.IOException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitApiClient implements ApiService {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static RetrofitApiClient instance;
    /**
     * Only the request methods are called on this proxy.
     */
    private final ApiService api;
    /**
     * Keyed by the string key(url) returns, so requests that share that key share cookies.
     */
    private HashMap<String, ArrayList<Cookie>> cookieStore = new HashMap<>();
    private final CookieJar cookieJar = new CookieJar() {
        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // An unknown key yields a new empty list. A known key returns the stored list itself.
            return cookieStore != null && cookieStore.containsKey(key(url)) ? cookieStore.get(key(url)) : new ArrayList<>();
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // The entry is created first, so the lookup below finds a list.
            if(!cookieStore.containsKey(key(url))) {
                cookieStore.put(key(url), new ArrayList<>());
            }
            ArrayList<Cookie> urlCookies = cookieStore.get(key(url));
            ArrayList<Cookie> cookiesFiltered = null;
            if(urlCookies != null) {
                cookiesFiltered = new ArrayList<>();

                // A stored cookie is kept only if no incoming cookie has the same name,
                // compared ignoring case. All incoming cookies are then appended. Example: stored
                // [A, B] plus incoming [b2] gives [A, b2]. Two incoming cookies with the same name
                // are both kept.
                for (Cookie stored : urlCookies) {
                    boolean save = true;
                    for (Cookie incoming : cookies) {
                        if (incoming.name().equalsIgnoreCase(stored.name())) {
                            save = false;
                        }
                    }
                    if (save)
                        cookiesFiltered.add(stored);
                }

                cookiesFiltered.addAll(cookies);
            } else {
                cookiesFiltered = new ArrayList<>(cookies);
            }

            // Each save replaces the entry with a new list.
            cookieStore.put(key(url), cookiesFiltered);
        }
    };

    /**
     * The host a request is meant for. A request sent to BASE/HOST/PATH by HttpRequest.route is
     * keyed by HOST, like the same request before routing.
     */
    private static String key(HttpUrl url) {
        String base = System.getProperty("megadede.site");
        if (base != null && !base.isEmpty() && url.toString().startsWith(base))
            return url.pathSegments().get(0);
        return url.host();
    }

    public static ApiService getInstance() {
        if (instance == null) {
            instance = new RetrofitApiClient();
        }

        return instance;
    }

    private RetrofitApiClient() {
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        // OkHttp loads and stores every request's cookies through this jar.
        okHttpBuilder.cookieJar(this.cookieJar);
        // Every request leaves through HttpRequest.route.
        okHttpBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // An application interceptor runs before OkHttp attaches cookies, so the jar sees
                // the routed URL. url(String) throws IllegalArgumentException if route returns
                // something that is not an HTTP URL.
                return chain.proceed(chain.request().newBuilder().url(HttpRequest.route(chain.request().url().toString())).build());
            }
        });
        OkHttpClient okHttpClient = okHttpBuilder.build();
        // Retrofit requires a base URL. Every call here passes an absolute @Url, which takes its
        // place.
        Retrofit retrofit = new Retrofit.Builder().client(okHttpClient).addConverterFactory(GsonConverterFactory.create(Utils.gson())).baseUrl("https:\\\\www.api-host.example\\servers\\").build();
        this.api = retrofit.create(ApiService.class);
    }

    @Override
    public List<Cookie> getCookies(HttpUrl url) {
        // Goes through the jar, so the key rules apply, and an unknown key returns an empty list.
        return this.cookieJar.loadForRequest(url);
    }

    /**
     * The request methods only delegate. The returned Call has not run yet, and routing and
     * cookies apply when it does.
     */
    @Override
    public Call<ResponseBody> postJson(HttpUrl url, APIRequest request, Map<String, String> headerMap) {
        return this.api.postJson(url, request, headerMap);
    }

    @Override
    public Call<ResponseBody> getRequest(HttpUrl url, Map<String, String> queryMap, Map<String, String> headerMap) {
        return this.api.getRequest(url, queryMap, headerMap);
    }

    @Override
    public void clearCookies() {
        // Swaps in a new map instead of clearing the old one. The jar reads the field on each
        // call, so it sees the new map at once.
        this.cookieStore = new HashMap<>();
    }

    @Override
    public void addCookie(HttpUrl url, String cookie) {
        // Expects "name=value", with spaces around it allowed; the value keeps any further '=', so
        // "sid=abc=1" stores value "abc=1". Input with no '=' throws ArrayIndexOutOfBoundsException.
        String[] parts = cookie.trim().split("=", 2);
        Cookie.Builder cB = new Cookie.Builder();
        // The domain is the URL's host, but the store entry is chosen by key(url), which differs
        // for routed URLs.
        cB.domain(url.host());
        cB.name(parts[0]);
        cB.value(parts[1]);
        // Merged like a response cookie, so it replaces any stored cookie with the same name,
        // compared ignoring case.
        cookieJar.saveFromResponse(url, Collections.singletonList(cB.build()));
    }

    @Override
    public Call<ResponseBody> deleteRequest(HttpUrl url, Map<String, String> map, Map<String, String> headerMap) {
        return this.api.deleteRequest(url, map, headerMap);
    }

    @Override
    public Call<ResponseBody> putRequest(HttpUrl url, Map<String, String> map, Map<String, String> headerMap) {
        return this.api.putRequest(url, map, headerMap);
    }

    @Override
    public Call<ResponseBody> optionsRequest(HttpUrl url, Map<String, String> map, Map<String, String> headerMap) {
        return this.api.optionsRequest(url, map, headerMap);
    }

    @Override
    public Call<ResponseBody> postForm(HttpUrl url, Map<String, String> map, Map<String, String> headerMap) {
        return this.api.postForm(url, map, headerMap);
    }

    @Override
    public Call<Void> headRequest(HttpUrl url, Map<String, String> map, Map<String, String> headerMap) {
        return this.api.headRequest(url, map, headerMap);
    }

    @Override
    public Call<ResponseBody> patchRequest(HttpUrl url, Map<String, String> map, Map<String, String> headerMap) {
        return this.api.patchRequest(url, map, headerMap);
    }
}
