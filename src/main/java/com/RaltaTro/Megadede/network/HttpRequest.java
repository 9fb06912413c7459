/*
 * Sends one HTTP request per call to fetch and keeps the response body and connection for later
 * reads. Callers set redirects, CSRF token, extra headers, a POST body and JSON unwrapping through
 * setters before calling fetch. fetch rewrites the address through route, sends the request, reads
 * the whole body into html and returns a status: 0 success, 1 unknown host, 2 timeout, 3 not
 * found, 4 other failure or error page, 5 login redirect. getBody and getResponseHeader read what
 * the last fetch left behind. sendAsync runs such a request on the thread pool and ignores its
 * result.
 */
package com.RaltaTro.Megadede.network;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.RaltaTro.Megadede.ErrorMessages;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class HttpRequest
{
    private HttpURLConnection conexion;
    private String html, postmessage, token;
    private Boolean redirect, post, jsonParsing;
    private List<Pair<String, String>> extraheaders;
    private Map<String, Bitmap> cache;

    public void setFollowRedirects(boolean redirect)
    {
        this.redirect = redirect;
    }

    public void setCsrfToken(String token)
    {
        this.token = token;
    }

    public HttpRequest()
    {
        this.html = "";
        this.redirect = false;
        this.postmessage = "";
        this.post = false;
        this.jsonParsing = false;
        this.token = "";
        this.extraheaders = new ArrayList<>(0);
        // The third argument orders the map by access rather than insertion; it is cleared when
        // fetch hits OutOfMemoryError.
        this.cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
        this.conexion = null;
    }

    /**
     * Switches the request to POST; only reset turns POST off again.
     */
    public void setPostData(String pm)
    {
        this.postmessage = pm;
        post = true;
    }

    public void setHeaders(List<Pair<String, String>> headers)
    {
        this.extraheaders = headers;
    }

    /**
     * Restores every setting the constructor sets except the cache, and returns this so a reused
     * instance can be configured in one chain.
     */
    public HttpRequest reset()
    {
        this.html = "";
        redirect = false;
        post = false;
        jsonParsing = false;
        postmessage = "";
        token = "";
        extraheaders = new ArrayList<>(0);
        conexion = null;
        return this;
    }

    /**
     * With the system property megadede.site set to a base address (e.g. http://127.0.0.1:8123),
     * http(s)://HOST/PATH?Q becomes BASE/HOST/PATH?Q, so every request goes to that one server.
     * Unset, or for an address already under the base, the url is returned unchanged.
     */
    public static String route(String url)
    {
        String base = System.getProperty("megadede.site");
        if (base == null || base.isEmpty() || url == null || url.startsWith(base))
            return url;
        return url.replaceFirst("^https?://", Matcher.quoteReplacement(base.replaceFirst("/+$", "") + "/"));
    }

    public int fetch(String url)
    {
        long start = System.currentTimeMillis();
        try
        {
            // The unrouted URL is kept so the Host header and ErrorMessages.host name the original
            // site even when route sends the request to another server.
            URL obj = new URL(url);
            conexion = (HttpURLConnection) new URL(route(url)).openConnection();
            conexion.setInstanceFollowRedirects(redirect);
            conexion.setConnectTimeout(10 * 1000);
            conexion.setReadTimeout(30 * 1000);
            conexion.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:58.0) Gecko/20100101 Firefox/58.0");
            conexion.setRequestProperty("Content-Language", "es-ES");
            conexion.setRequestProperty("Host", obj.getHost());
            ErrorMessages.host = obj.getHost();
            if (!token.equals(""))
            {
                // The token goes only to hosts whose name contains "megadede".
                if (obj.getHost().contains("megadede"))
                {
                    conexion.setRequestProperty("X-CSRF-TOKEN", token);
                }
            }
            for (Pair<String, String> header : extraheaders)
            {
                conexion.setRequestProperty(header.first, header.second);
            }
            if (post)
            {
                // Length and body both use getBytes() with the default charset, so the declared
                // length matches the bytes written.
                conexion.setRequestProperty("Content-Length", Integer.toString(postmessage.getBytes().length));
                conexion.setRequestMethod("POST");
                conexion.setDoInput(true);
                conexion.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conexion.getOutputStream());
                wr.write(postmessage.getBytes());
                wr.flush();
                wr.close();
            }

            // Makes the exchange happen first; getInputStream then throws for error statuses, and
            // a 404 surfaces as FileNotFoundException, which maps to 3 below.
            conexion.getResponseCode();

            InputStream input = conexion.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            String line;
            StringBuilder respuesta = new StringBuilder();
            while ((line = reader.readLine()) != null)
            {
                // Lines are rejoined with '\n' whatever the server sent, which the "\n" in the
                // error-page check relies on.
                respuesta.append(line).append('\n');
            }
            reader.close();
            html = respuesta.toString();
        } catch (Throwable ex)
        {
            // After OutOfMemoryError no code is returned here; control goes on to the checks below
            // with whatever html holds.
            if (ex instanceof OutOfMemoryError)
            {
                try
                {
                    cache.clear();
                } catch (NullPointerException exe)
                {
                    exe.printStackTrace();
                }
            } else if (ex.toString().contains("UnknownHostException"))
            {
                return 1;
            } else if (ex.toString().contains("FileNotFoundException"))
            {
                return 3;
            } else if (ex.toString().contains("TimeoutException"))
            {
                return 2;
            } else
            {
                return 4;
            }
        } finally
        {
            if (conexion != null)
            {
                conexion.disconnect();
            }
        }
        long end = System.currentTimeMillis();
        Log.d("P-Log", "Request took " + (end - start));
        if (jsonParsing)
        {
            try
            {
                // If the body is not JSON or lacks "content", html keeps the raw body.
                html = new JSONObject(html).getString("content");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return checkMegadedeErrors(html);
    }

    public String getBody()
    {
        return this.html;
    }

    /**
     * Before any fetch, or after reset, conexion is null and the caught exception gives "".
     */
    public String getResponseHeader(String header)
    {
        try
        {
            return conexion.getHeaderField(header);
        } catch (Exception e)
        {
            return "";
        }
    }

    public void disconnect()
    {
        if (conexion != null)
            conexion.disconnect();
    }

    /**
     * params are the URL, then an optional POST body, which also turns on JSON unwrapping, then an
     * optional CSRF token.
     */
    public static void execute(String... params)
    {
        new sendAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static class sendAsync extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            HttpRequest request = new HttpRequest();
            if (params.length > 1)
                request.enableJsonParsing().setPostData(params[1]);
            if (params.length > 2)
                request.setCsrfToken(params[2]);
            request.fetch(params[0]);
            return null;
        }
    }

    /**
     * A null body gives 4, the login redirect page 5, a page titled "Error" 4, and anything else
     * 0.
     */
    public static int checkMegadedeErrors(String html)
    {
        if (html == null)
        {
            return 4;
        }
        if (html.contains("<title>Redirecting to https://www.megadede.com/login"))
        {
            return 5;
        }
        if (html.contains("<head>\n    <title>Error</title>"))
        {
            return 4;
        }
        return 0;
    }

    public HttpRequest enableJsonParsing()
    {
        jsonParsing = true;
        return this;
    }
}
