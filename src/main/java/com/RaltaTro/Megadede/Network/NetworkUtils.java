package com.RaltaTro.Megadede.Network;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.RaltaTro.Megadede.EXITCODE;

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

import org.json.JSONObject;

public class NetworkUtils
{
    private HttpURLConnection conexion;
    private String html, postmessage, token;
    private Boolean redirect, post, fix;
    private List<Pair<String, String>> extraheaders;
    private Map<String, Bitmap> cache;

    public void setRedirect(boolean redirect)
    {
        this.redirect = redirect;
    }

    public void setRequestToken(String token)
    {
        this.token = token;
    }

    public NetworkUtils()
    {
        this.html = "";
        this.redirect = false;
        this.postmessage = "";
        this.post = false;
        this.fix = false;
        this.token = "";
        this.extraheaders = new ArrayList<>(0);
        this.cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
        this.conexion = null;
    }

    public void setPostMessage(String pm)
    {
        this.postmessage = pm;
        post = true;
    }

    public void setExtraHeaders(List<Pair<String, String>> headers)
    {
        this.extraheaders = headers;
    }

    public NetworkUtils clear()
    {
        this.html = "";
        redirect = false;
        post = false;
        postmessage = "";
        token = "";
        extraheaders = new ArrayList<>(0);
        conexion = null;
        return this;
    }

    public int load(String url)
    {
        long start = System.currentTimeMillis();
        try
        {
            URL obj = new URL(url);
            conexion = (HttpURLConnection) obj.openConnection();
            conexion.setInstanceFollowRedirects(redirect);
            conexion.setConnectTimeout(10 * 1000);
            conexion.setReadTimeout(30 * 1000);
            conexion.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:58.0) Gecko/20100101 Firefox/58.0");
            conexion.setRequestProperty("Content-Language", "es-ES");
            conexion.setRequestProperty("Host", obj.getHost());
            EXITCODE.host = obj.getHost();
            if (!token.equals(""))
            {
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
                conexion.setRequestProperty("Content-Length", "" + Integer.toString(postmessage.getBytes().length));
                conexion.setRequestMethod("POST");
                conexion.setDoInput(true);
                conexion.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conexion.getOutputStream());
                wr.writeBytes(postmessage);
                wr.flush();
                wr.close();
            }

            conexion.getResponseCode();

            InputStream input = conexion.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            String line;
            StringBuilder respuesta = new StringBuilder();
            while ((line = reader.readLine()) != null)
            {
                respuesta.append(line).append('\n');
            }
            reader.close();
            html = respuesta.toString();
        } catch (Throwable ex)
        {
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
        if (fix)
        {
            try
            {
                html = new JSONObject(html).getString("content");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return checkMegadedeErrors(html);
    }

    public String getHtml()
    {
        return this.html;
    }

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

    public void cancel()
    {
        if (conexion != null)
            conexion.disconnect();
    }

    public static void flush(String... params)
    {
        new sendAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static class sendAsync extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            NetworkUtils nu = new NetworkUtils();
            if (params.length > 1)
                nu.setFix().setPostMessage(params[1]);
            if (params.length > 2)
                nu.setRequestToken(params[2]);
            nu.load(params[0]);
            return null;
        }
    }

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

    public NetworkUtils setFix()
    {
        fix = true;
        return this;
    }
}
