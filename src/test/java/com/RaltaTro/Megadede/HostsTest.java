/*
 * Resolves one link of each video host end to end against the SiteRule server, the same way the
 * app does. A link page address goes to VideoMan.getServerUrl, and the host address it reports
 * goes on to getFileUrl. The Resolve listener records each step's result and its own done() flag,
 * which the test polls until every host has finished. Each file address found is then fetched to
 * check the host serves it as video/mp4. A second test sends HEAD, OPTIONS and DELETE calls
 * through the Retrofit descriptors client and reads back the addresses the server recorded.
 */
package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Servers.descriptors.ApiService;
import com.RaltaTro.Megadede.Servers.descriptors.RetrofitApiClient;
import com.RaltaTro.Megadede.network.HttpRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/** Each video host's class, driven through VideoMan as VideoActionHandler drives it, and the descriptors API client. */
@RunWith(RobolectricTestRunner.class)
public class HostsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a new SiteRule; its server
     * keeps the requests that the descriptors test reads back.
     */
    @Rule
    public SiteRule site = new SiteRule();

    /** Link page -> host address -> file address, reported as the app's listener gets it. */
    static final class Resolve implements ResolveListener {
        /**
         * The link whose address is filled in once the host address is known; the file lookup is
         * built from it.
         */
        final Enlace link;
        /**
         * hostUrl is set in the first callback and fileUrl in the second; both stay null until
         * then.
         */
        String hostUrl, fileUrl;
        /**
         * Boxed so that null can mean no error, and a failure at either step can be told apart
         * from success.
         */
        Integer error;

        /**
         * The constructor starts resolving at once, so building a Resolve is enough to start the
         * whole chain.
         */
        Resolve(long linkId) {
            link = new Enlace().setPddUrl("/aportes/link/" + linkId);
            VideoMan.getInstance(RuntimeEnvironment.getApplication()).getServerUrl(link.getPddUrl(), this);
        }

        /**
         * A resolve ends with either a file address or an error code; a host that reports neither
         * keeps the test waiting.
         */
        boolean done() {
            return fileUrl != null || error != null;
        }

        @Override
        public void onLinkResolved(String url) {
            hostUrl = url;
            link.setUrl(url);
            VideoMan.getInstance(RuntimeEnvironment.getApplication()).getFileUrl(new Video().setEnlace(link).getPlayUrl(), this);
        }

        @Override
        public void onLinksFound(String url, HashMap<String, String> headers) {
            fileUrl = url;
        }

        @Override
        public void onError(int errorCode) {
            error = errorCode;
        }

        @Override
        public void onLoadingStarted() {
        }

        @Override
        public void onVideoSelected(Video newVideo) {
        }

        @Override
        public void setToken(String token) {
        }
    }

    /**
     * Returns the response code, negated when the content type is not video/mp4. A 200 with an
     * HTML page, for example, comes back as -200, so the assertion against 200 fails.
     */
    private static int status(String url) throws Exception {
        // The address goes through HttpRequest.route before the connection opens, the same path
        // the app's own requests take.
        HttpURLConnection c = (HttpURLConnection) new URL(HttpRequest.route(url)).openConnection();
        try {
            return "video/mp4".equals(c.getContentType()) ? c.getResponseCode() : -c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /**
     * One link of each host, resolved at the same time (some hosts make the app wait seconds
     * before posting their form); the packed pages go through JsEvaluator.
     */
    @Test
    public void everyHostClassTurnsItsPageIntoAFileTheHostServes() throws Exception {
        Session.logIn(site, false);
        Map<String, Resolve> hosts = new LinkedHashMap<>();
        // links and names are paired by index and hold 12 entries each. The LinkedHashMap keeps
        // that order, so failures are reported host by host in the same order.
        long[] links = {7001, 7102, 7103, 7106, 7003, 7104, 7107, 7108, 7004, 7002, 7007, 7008};
        String[] names = {"streamcloud", "streamin", "powvideo", "nowvideo", "openload", "gamovideo", "tvad",
                "flashx", "streamango", "vidoza", "streamplay", "vk.com"};
        // All twelve resolves start before any wait, so the hosts' delays overlap instead of
        // adding up.
        for (int i = 0; i < links.length; i++) hosts.put(names[i], new Resolve(links[i]));
        waitUntil(() -> hosts.values().stream().allMatch(Resolve::done));
        for (Map.Entry<String, Resolve> e : hosts.entrySet()) {
            Resolve r = e.getValue();
            // The host address must contain the host's name; for example, the vidoza link must
            // resolve to a vidoza address.
            assertTrue(e.getKey() + " -> " + r.hostUrl, r.hostUrl.contains(e.getKey()));
            assertEquals(e.getKey() + " -> " + r.hostUrl + " error", null, r.error);
            // 200 here means both a 200 response and a video/mp4 content type, as status()
            // returns.
            assertEquals(e.getKey() + " -> " + r.fileUrl, 200, status(r.fileUrl));
        }
    }

    /** The descriptors API may ask for a call of any method; those without a body reach the host too. */
    @Test
    public void theDescriptorsClientSendsHeadOptionsAndDeleteCalls() throws Exception {
        // One shared client; the three calls below go to the same embed page.
        ApiService api = RetrofitApiClient.getInstance();
        HttpUrl page = HttpUrl.parse("https://vidoza.net/embed-vz83jd02kq7w.html");
        // One form field and no extra headers; Map.of gives a fixed map.
        Map<String, String> fields = Map.of("op", "check"), headers = new HashMap<>();
        assertEquals(200, api.headRequest(page, fields, headers).execute().code());
        assertEquals(200, api.optionsRequest(page, fields, headers).execute().code());
        assertEquals(200, api.deleteRequest(page, fields, headers).execute().code());
        // The server records addresses without the scheme, in the order received. Only the HEAD
        // call shows the field as a query string; the OPTIONS and DELETE calls are recorded with
        // the bare path.
        assertEquals(List.of("vidoza.net/embed-vz83jd02kq7w.html?op=check", "vidoza.net/embed-vz83jd02kq7w.html",
                "vidoza.net/embed-vz83jd02kq7w.html"), site.server.requests());
    }
}
