package sitestub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sitestub.SiteServer.Req;
import sitestub.SiteServer.Res;

/**
 * The servers other than the site: the video hosts (each link's page in the form the app's class
 * for that host reads, with the host's own forms, redirects, packed scripts and encodings, and its
 * deleted-file marker for a deleted link), the playable files, the link-descriptor API, the
 * invitation (no-ads) server and the update hosting. Everything is computed from the link data.
 */
final class Hosts {
    private final Data data;

    Hosts(Data data) {
        this.data = data;
    }

    // ---------------------------------------------------------------- addresses

    /** The host page a link leads to (the Location of the site's visit redirect). */
    static String hostUrl(Data.Link l) {
        String c = l.code;
        switch (l.host) {
            case "streamcloud": return "https://streamcloud.eu/" + c + "/" + fileName(l) + ".html";
            case "streamin": return "http://streamin.to/" + c;
            case "powvideo": return "https://powvideo.net/" + c;
            case "nowvideo": return "http://www.nowvideo.sx/video/" + c;
            case "openload": return "https://openload.co/embed/" + c + "/";
            case "gamovideo": return "http://gamovideo.com/embed-" + c + "-640x360.html";
            case "thevideome": return "https://tvad.me/" + c;
            case "flashx": return "https://www.flashx.cc/" + c + ".html";
            case "streamango": return "https://streamango.com/" + c;
            case "vidoza": return "https://vidoza.net/" + c;
            case "streamplay": return "https://streamplay.to/" + c;
            case "vk.com": return "https://vk.com/video_ext.php?oid=-7311&id=" + l.id + "&hash=" + c;
            default: return "https://" + l.host + "/" + c;
        }
    }

    /** The page that holds the player (what the app's class for the host loads). */
    static String embedUrl(Data.Link l) {
        String c = l.code;
        switch (l.host) {
            case "powvideo": return "https://powvideo.net/iframe-" + c + "-954x562.html";
            case "thevideome": return "https://vev.io/embed/" + c;
            case "flashx": return "https://www.flashx.cc/embed.php?c=" + c;
            case "streamango": return "https://streamango.com/embed/" + c + "/";
            case "vidoza": return "https://vidoza.net/embed-" + c + ".html";
            case "streamplay": return "https://streamplay.to/player-" + c + ".html";
            default: return hostUrl(l);
        }
    }

    /** The playable file; every host keeps it under /files/KEY/ (openload under /stream/KEY~...). */
    static String fileUrl(Data.Link l) {
        String k = Data.fileKey(l);
        switch (l.host) {
            case "streamcloud": return "https://cdn7.streamcloud.eu/files/" + k + "/v.mp4";
            case "streamin": return "http://str5.streamin.to/files/" + k + "/v.mp4";
            case "powvideo": return "http://powvideo.net/files/" + k + "/v.mp4";
            case "nowvideo": return "http://s31.nowvideo.sx/files/" + k + "/v.mp4";
            case "openload": return "https://openload.co/stream/" + k + "~" + l.code + "?mime=true";
            case "gamovideo": return "http://gamovideo.com/files/" + k + "/v.mp4";
            case "thevideome": return "https://s3.vev.io/files/" + k + "/v.mp4";
            case "flashx": return "https://fx4.flashx.cc/files/" + k + "/v.mp4";
            case "streamango": return "https://s7.streamango.com/files/" + k + "/v.mp4";
            case "vidoza": return "https://str27.vidoza.net/files/" + k + "/v.mp4";
            case "streamplay": return "https://sp3.streamplay.to/files/" + k + "/v.mp4";
            case "vk.com": return "https://cs541.vkuservideo.net/files/" + k + "/v.mp4";
            default: return "https://" + l.host + "/files/" + k + "/v.mp4";
        }
    }

    static String mediafirePage(String version) {
        return "https://www.mediafire.com/file/" + Data.sha1(version).substring(0, 15) + "/Megadede_" + version + ".apk/file";
    }

    static String apkUrl(String version) {
        return "https://download1588.mediafire.com/" + Data.sha1(version).substring(0, 15) + "/Megadede_" + version + ".apk";
    }

    private static String fileName(Data.Link l) {
        return "video_" + l.id + ".mp4";
    }

    /** The text a host shows for a deleted file, as the app's class for that host looks for it. */
    private static String deletedMarker(String host) {
        switch (host) {
            case "streamin":
            case "gamovideo":
            case "streamplay": return "File was deleted";
            case "openload": return "We’re Sorry!";
            case "thevideome": return "File Not Found";
            case "flashx": return "<b>File Not Found (Deleted or Abused)</b><br><br>";
            case "streamango": return "Sorry!</h1>";
            case "vidoza": return "<h3 class=\"text-center\">The file was deleted by administration as it did not comply with our Terms of Use</h3>";
            case "vk.com": return "This video has been removed from public access.";
            default: return "<h1>File Not Found</h1>";
        }
    }

    private static Res deletedPage(Data.Link l) {
        if (l.host.equals("streamplay")) return Res.html("File was deleted");
        String m = deletedMarker(l.host);
        if (l.host.equals("streamango")) m = "<h1>Sorry!</h1>";
        else if (l.host.equals("openload")) m = "<h3>We’re Sorry!</h3>";
        return Res.html(page(l.host, m + "\n<p>The file you were looking for could not be found.</p>"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + title + "</title>\n</head>\n<body>\n" + body + "\n</body>\n</html>\n";
    }

    // ---------------------------------------------------------------- dispatch

    Res handle(Req r) {
        String host = r.host;
        if (host.contains("premium-server")) return premium(r);
        if (host.contains("mediafire")) return mediafire(r);
        String where = r.where();
        for (Data.Link l : data.links)
            if (where.contains(Data.fileKey(l)))
                return l.deleted ? Res.status(404, page("404", "<h1>404 Not Found</h1>")) : SiteServer.ranged(r, Pictures.video(Data.fileKey(l), data.site.videoBytes), "video/mp4");
        if (host.contains("flashx") && (r.path.startsWith("/flashx.php") || r.path.startsWith("/counter.cgi")))
            return Res.bytes("ok".getBytes(), "text/javascript");
        Data.Link l = null;
        for (Data.Link x : data.links) if (where.contains(x.code)) l = x;
        if (l == null) return Res.status(404, page("404", "<h1>404 Not Found</h1>"));
        boolean post = r.method.equals("POST");
        String p = r.path;
        switch (l.host) {
            case "thevideome":
                if (host.contains("tvad")) return Res.redirect("https://thevideo.website/embed-" + l.code);
                if (host.contains("thevideo.website")) return l.deleted ? deletedPage(l) : Res.redirect("https://vev.io/embed/" + l.code);
                if (p.startsWith("/api/serve/video/")) {
                    if (l.deleted) return Res.status(404, "{\"message\":\"File Not Found\"}");
                    Map<String, Object> q = new LinkedHashMap<>();
                    q.put("360p", fileUrl(l).replace("/v.mp4", "/v.mp4?q=360p"));
                    q.put("720p", fileUrl(l).replace("/v.mp4", "/v.mp4?q=720p"));
                    return Res.json(Map.of("qualities", q));
                }
                return l.deleted ? deletedPage(l) : Res.html(page("vev", "<div id=\"player\" data-code=\"" + l.code + "\"></div>\n<script>var serve=\"https://vev.io/api/serve/video/" + l.code + "\";</script>"));
            case "flashx":
                if (p.endsWith(".html") && !p.contains("embed")) return Res.redirect("https://www.flashx.cc/embed.php?c=" + l.code);
                if (p.startsWith("/get/")) return Res.redirect(fileUrl(l));
                break;
            case "nowvideo":
                if (p.startsWith("/download.php")) return Res.redirect(fileUrl(l));
                break;
            case "streamango":
                if (p.startsWith("/v/d/")) return Res.redirect(fileUrl(l));
                break;
            default:
        }
        if (l.deleted) return deletedPage(l);
        switch (l.host) {
            case "streamcloud":
                if (post && formOk(r, l))
                    return Res.html(page("Streamcloud", "<div id=\"player\"></div>\n<script type=\"text/javascript\">\njwplayer(\"player\").setup({\n"
                            + "    file: \"" + fileUrl(l) + "\",\n    image: \"https://cdn7.streamcloud.eu/i/" + l.code + ".jpg\",\n    width: \"100%\"\n});\n</script>"));
                return Res.html(page("Streamcloud", form(l, "Watch video now")));
            case "streamin":
                if (post && formOk(r, l))
                    return Res.html(page("Streamin.to", "<div id=\"container\"></div>\n<script type=\"text/javascript\">" + pack(
                            "jwplayer(\"container\").setup({file:\"" + fileUrl(l) + "\",image:\"http://str5.streamin.to/i/" + l.code + ".jpg\",width:\"100%\",height:\"100%\"});")
                            + "\n</script>"));
                return Res.html(page("Streamin.to", form(l, "Proceed to video")));
            case "powvideo": {
                String key = Data.fileKey(l);
                String token = new StringBuilder(key.substring(0, 4) + "x9q7z" + key.substring(4)).reverse().toString();
                return Res.html(page("Powvideo", "<div id=\"vplayer\" data-code=\"" + l.code + "\"></div>\n<script type='text/javascript'>" + pack(
                        "var player=jwplayer(\"vplayer\");player.setup({sources:[{file:\"http://powvideo.net/files/x/v.mp4\",label:\"SD\"}],image:\"http://powvideo.net/i/"
                                + l.code + ".jpg\",width:\"100%\",height:\"100%\"});var vtoken=\"" + token + "\";") + "\n</script>"));
            }
            case "nowvideo":
                if (post && stepKey(l).equals(r.param("stepkey")))
                    return Res.html(page("NowVideo", "<div class=\"download\"><a href=\"/download.php?file=" + l.code + "_" + stepKey(l).substring(0, 8) + "\">Download</a></div>"));
                return Res.html(page("NowVideo", "<form method=\"post\" action=\"\">\n<input type=\"hidden\" name=\"stepkey\" value=\"" + stepKey(l) + "\">\n"
                        + "<button type=\"submit\" name=\"submit\" value=\"submit\">Continue to the video</button>\n</form>"));
            case "openload":
                if (p.startsWith("/stream/")) return Res.status(404, page("404", "<h1>404</h1>"));
                return Res.html(page("openload", openloadBody(l)));
            case "gamovideo":
                return Res.html(page("Gamovideo", "<div id=\"vplayer\" data-code=\"" + l.code + "\"></div>\n<script type=\"text/javascript\">" + pack(
                        "jwplayer(\"vplayer\").setup({file: \"" + fileUrl(l) + "\",image: \"http://gamovideo.com/i/" + l.code + ".jpg\",width: 640,height: 360});")
                        + "\n</script>"));
            case "flashx":
                if (post && formOk(r, l))
                    return Res.html(page("FlashX", "<div id=\"vplayer\"></div>\n<script type='text/javascript'>" + pack(
                            "var trailer={src:'https://www.flashx.cc/trailers/Carnage.mp4'};") + "\n</script>\n<script type='text/javascript'>" + pack(
                            "var player=videojs('vplayer');player.src([{src:'https://www.flashx.cc/get/" + l.code + "/normal.mp4',type:'video/mp4',label:'SD',res:360}]);")
                            + "\n</script>"));
                return Res.html(page("FlashX", form(l, "Proceed to video") + "\n<img src='https://www.flashx.cc/counter.cgi?c2=" + l.code + "&fx=1'>"));
            case "streamango":
                return Res.html(page("Streamango", "<video id=\"mgvideo\" data-code=\"" + l.code + "\"></video>\n<script type=\"text/javascript\">\n"
                        + "srces.push({type:\"video/mp4\",src:d('" + streamangoEncode("//streamango.com/v/d/" + l.code + "~1526745600~127.0.0.0~" + Data.sha1(l.code).substring(0, 8) + "/720", 59)
                        + "',59),height:720,bitrate:1876});\n</script>"));
            case "vidoza":
                return Res.html(page("Vidoza", "<video id=\"player\" class=\"video-js\" controls data-code=\"" + l.code + "\">\n"
                        + "    <source src=\"" + fileUrl(l) + "\" type=\"video/mp4\" label=\"SD\">\n</video>"));
            case "streamplay": {
                String key = Data.fileKey(l);
                String token = new StringBuilder(key.substring(0, 4) + "zz" + key.substring(4)).reverse().toString();
                return Res.html(page("Streamplay", "<div id=\"vplayer\" data-code=\"" + l.code + "\"></div>\n<script type='text/javascript'>" + pack(
                        "var player=jwplayer(\"vplayer\");player.setup({sources:[{file:\"https://sp3.streamplay.to/files/x/v.mp4\"}],width:\"100%\"});var sptok=\"" + token + "\";")
                        + "\n</script>"));
            }
            case "vk.com":
                return Res.html(page("VK", "<video id=\"video_player\" data-hash=\"" + l.code + "\">\n    <source src=\"" + fileUrl(l) + "\" type=\"video/mp4\" />\n</video>\n"
                        + "<script>var playerParams = {\"url480\":\"" + fileUrl(l) + "\",\"url720\":\"" + fileUrl(l) + "\"};</script>"));
            default:
                return Res.status(404, page("404", "<h1>404 Not Found</h1>"));
        }
    }

    // ---------------------------------------------------------------- host forms

    private static String formHash(Data.Link l) {
        return Data.sha1(l.code + "-form").substring(0, 24);
    }

    private static String stepKey(Data.Link l) {
        return Data.sha1(l.code + "-step").substring(0, 32);
    }

    /** The name the file was uploaded with: its title's words, accents kept. */
    private String uploadName(Data.Link l) {
        Data.Title t = l.film != 0 ? data.title(false, l.film) : data.seriesOf(l.episode);
        return (t == null ? "video" : t.title).replaceAll("[^\\p{L}\\p{N}]+", ".") + ".mp4";
    }

    /** The hidden-input form (op, usr_login, id, fname, referer, hash, imhuman) the hosts show first. */
    private String form(Data.Link l, String button) {
        return "<form name=\"F1\" method=\"POST\" action=\"\">\n"
                + "<input type=\"hidden\" name=\"op\" value=\"download1\">\n"
                + "<input type=\"hidden\" name=\"usr_login\" value=\"\">\n"
                + "<input type=\"hidden\" name=\"id\" value=\"" + l.code + "\">\n"
                + "<input type=\"hidden\" name=\"fname\" value=\"" + uploadName(l) + "\">\n"
                + "<input type=\"hidden\" name=\"referer\" value=\"\">\n"
                + "<input type=\"hidden\" name=\"hash\" value=\"" + formHash(l) + "\">\n"
                + "<input type=\"submit\" name=\"imhuman\" id=\"btn_download\" class=\"button gray\" value=\"" + button + "\">\n"
                + "</form>";
    }

    private boolean formOk(Req r, Data.Link l) {
        return "download1".equals(r.param("op")) && l.code.equals(r.param("id")) && uploadName(l).equals(r.param("fname"))
                && formHash(l).equals(r.param("hash")) && r.param("imhuman") != null;
    }

    // ---------------------------------------------------------------- encodings

    /** Packs JavaScript as eval(function(p,a,c,k,e,d){...}(...)): words become base-62 indexes. */
    static String pack(String source) {
        List<String> words = new ArrayList<>();
        Map<String, Integer> index = new LinkedHashMap<>();
        StringBuilder payload = new StringBuilder();
        Matcher m = Pattern.compile("\\w+").matcher(source);
        int last = 0;
        while (m.find()) {
            payload.append(source, last, m.start());
            Integer i = index.get(m.group());
            if (i == null) {
                i = words.size();
                index.put(m.group(), i);
                words.add(m.group());
            }
            payload.append(base62(i));
            last = m.end();
        }
        payload.append(source.substring(last));
        String p = payload.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
        return "eval(function(p,a,c,k,e,d){e=function(c){return(c<a?'':e(parseInt(c/a)))+((c=c%a)>35?String.fromCharCode(c+29):c.toString(36))};"
                + "if(!''.replace(/^/,String)){while(c--){d[e(c)]=k[c]||e(c)}k=[function(e){return d[e]}];e=function(){return'\\\\w+'};c=1};"
                + "while(c--){if(k[c]){p=p.replace(new RegExp('\\\\b'+e(c)+'\\\\b','g'),k[c])}}return p}('" + p + "',62," + words.size()
                + ",'" + String.join("|", words) + "'.split('|'),0,{}))";
    }

    private static String base62(int c) {
        String digit = c % 62 > 35 ? String.valueOf((char) (c % 62 + 29)) : Integer.toString(c % 62, 36);
        return (c < 62 ? "" : base62(c / 62)) + digit;
    }

    /** Openload's page: the hex-encoded stream id in a paragraph and the numbers that unlock it. */
    private static String openloadBody(Data.Link l) {
        Random rnd = new Random(l.code.hashCode());
        long[] a = new long[9];
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            a[i] = rnd.nextInt() & 0xffffffffL;
            hex.append(String.format("%08x", a[i]));
        }
        long t3 = 100000 + rnd.nextInt(900000), t4 = 100000 + rnd.nextInt(900000);
        long d3 = 1 + rnd.nextInt(999), d4 = 1 + rnd.nextInt(999);
        String plain = fileUrl(l).substring("https://openload.co/stream/".length(), fileUrl(l).indexOf('?'));
        StringBuilder padded = new StringBuilder(plain);
        while (padded.length() % 4 != 0) padded.append('$');
        for (int j = 0; j < padded.length() / 4; j++) {
            long u = 0;
            for (int k = 0; k < 4; k++) u |= (long) (padded.charAt(j * 4 + k) + 1) << (8 * k);
            long enc = (u ^ a[j % 9] ^ t4 ^ t3) & 0xffffffffL;
            do {
                long c = enc & 63;
                enc >>>= 6;
                if (enc != 0) c |= 64;
                hex.append(String.format("%02x", c));
            } while (enc != 0);
        }
        return "<div id=\"mediaspace_wrapper\" data-code=\"" + l.code + "\">\n<p style=\"\" id=\"DtsBlkVFQx\">" + hex + "</p>\n</div>\n"
                + "<script type=\"text/javascript\">\nvar _0x59ce16=" + (1000 + rnd.nextInt(9000)) + "+" + rnd.nextInt(500) + ";"
                + "var _1x4bfb36=parseInt('" + Long.toOctalString(t3 + d3) + "',8)-" + d3 + ";"
                + "var _0x4f0d7c=Math.max(_0x30725e,(parseInt('" + Long.toOctalString(t4 + d4) + "',8)-" + d4 + ")),_0x1bf6e5=0;\n</script>";
    }

    /** Streamango's d(): base64 over the reversed alphabet ('A' pads), first byte of each triple XOR k. */
    private static String streamangoEncode(String plain, int k) {
        String fe = new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=").reverse().toString();
        StringBuilder in = new StringBuilder(plain);
        while (in.length() % 3 != 0) in.append('@');
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < in.length(); i += 3) {
            int b0 = in.charAt(i) ^ k, b1 = in.charAt(i + 1), b2 = in.charAt(i + 2);
            out.append(fe.charAt(b0 >> 2)).append(fe.charAt(((b0 & 3) << 4) | (b1 >> 4)))
                    .append(fe.charAt(((b1 & 15) << 2) | (b2 >> 6))).append(fe.charAt(b2 & 63));
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- descriptors API

    /**
     * POST https://www.megadede.com/api/descriptors/SERVER with {"url", "step", "data", "secret"}.
     * Step 1 asks the app to load the host's player page; hosts that post a form (or, for
     * thevideome, an API call) get one more HTTP step built from that page; the last step checks
     * what the app fetched and answers the file address as "result". A deleted file is a 405.
     */
    Res descriptors(Req r, String server) {
        JsonObject body;
        try {
            JsonElement e = JsonParser.parseString(r.body);
            body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return Res.status(400, "{\"error\":\"bad request\"}");
        }
        String url = str(body, "url"), got = str(body, "data");
        int step;
        try {
            step = Integer.parseInt(str(body, "step"));
        } catch (NumberFormatException e) {
            return Res.status(400, "{\"error\":\"bad step\"}");
        }
        Data.Link l = null;
        for (Data.Link x : data.links) if (url.contains(x.code)) l = x;
        if (l == null) return Res.status(404, "{\"error\":\"unknown video " + server + "\"}");
        boolean posts = List.of("streamcloud", "streamin", "nowvideo", "flashx", "thevideome").contains(l.host);
        if (step == 1) {
            Map<String, Object> headers = new LinkedHashMap<>();
            headers.put("Referer", "https://www.megadede.com/");
            if (l.host.equals("streamplay")) headers.put("Cookie", "lang=1;ref=megadede");
            String regex = l.host.equals("vidoza") ? "<source src=\"[^\"]+\"|<h3 class=\"text-center\">[^<]+</h3>" : "";
            return Res.json(call("GET", embedUrl(l), headers, Map.of(), regex));
        }
        if (got.contains(deletedMarker(l.host))) return Res.status(405, "{\"error\":\"file deleted\"}");
        if (step == 2 && posts) {
            Map<String, Object> params = new LinkedHashMap<>();
            String to = embedUrl(l);
            if (l.host.equals("thevideome")) {
                to = "https://vev.io/api/serve/video/" + l.code;
                params.put("quality", "all");
            } else if (l.host.equals("nowvideo")) {
                Matcher m = Pattern.compile("name=\"stepkey\" value=\"([^\"]*)\"").matcher(got);
                params.put("stepkey", m.find() ? m.group(1) : "");
                params.put("submit", "submit");
            } else {
                Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(got);
                while (m.find()) params.put(m.group(1), m.group(2));
                m = Pattern.compile("name=\"imhuman\"[^>]*value=\"([^\"]*)\"").matcher(got);
                if (m.find()) params.put("imhuman", m.group(1));
            }
            Map<String, Object> headers = new LinkedHashMap<>();
            headers.put("Referer", embedUrl(l));
            return Res.json(call("POST", to, headers, params, ""));
        }
        if (!got.contains(l.code) && !got.contains(Data.fileKey(l))) return Res.status(500, "{\"error\":\"unexpected page\"}");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("url", fileUrl(l));
        result.put("aditionalHeaders", Map.of("Referer", embedUrl(l)));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("descriptors", Map.of("newApiCall", false, "newHttpCall", false));
        m.put("result", result);
        return Res.json(m);
    }

    private static Map<String, Object> call(String method, String url, Map<String, Object> headers, Map<String, Object> params, String regex) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("newApiCall", false);
        d.put("newHttpCall", true);
        d.put("httpMethod", method);
        d.put("httpURL", url);
        d.put("encoding", "URL");
        d.put("httpAditionalHeaders", headers);
        d.put("httpParams", params);
        d.put("responseData", Map.of("content", true, "contentWithRegex", regex));
        return Map.of("descriptors", d);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---------------------------------------------------------------- invitation server, updates

    /**
     * login.php?username=U&pasis=md5hex(U)[&invited=CODE] answers {"invited", "invitations"}: the
     * user's own code is the username; a code counts once per user, never one's own or an unknown
     * one. A wrong pasis answers "errorcode = 2".
     */
    private Res premium(Req r) {
        if (!r.path.endsWith("/login.php")) return Res.status(404, page("404", "<h1>404</h1>"));
        String user = r.query.getOrDefault("username", "");
        if (user.isEmpty()) return Res.text("errorcode = 1");
        if (!Data.md5(user).equalsIgnoreCase(r.query.getOrDefault("pasis", ""))) return Res.text("errorcode = 2");
        data.invitationUsers.add(user.toLowerCase());
        String code = r.query.get("invited");
        boolean invited;
        if (code != null && !code.isEmpty())
            invited = data.redeem(user, code) || code.equalsIgnoreCase(String.valueOf(data.invitedBy(user)));
        else
            invited = data.invitedBy(user) != null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("invited", invited);
        m.put("invitations", data.invitationsOf(user));
        return Res.json(m);
    }

    /** The update's hosting page (the download link as UpdateDialogFragment reads it) and the APK. */
    private Res mediafire(Req r) {
        Data.App a = data.app;
        for (String v : a.next == null ? List.of(a.version) : List.of(a.version, a.next.version)) {
            String name = "Megadede_" + v + ".apk";
            if (r.host.startsWith("www.") && r.path.contains("/" + name))
                return Res.html(page(name + " - MediaFire", "<div class=\"dl-info\">\n<div class=\"filename\">" + name + "</div>\n</div>\n"
                        + "<div class=\"download_link\" id=\"download_link\">\n    <a class=\"input\" href=\"" + apkUrl(v) + "\">Download (" + v + ")</a>\n</div>"));
            if (r.path.endsWith("/" + name))
                return SiteServer.ranged(r, Pictures.apk(v, v.equals(a.version) ? a.versionCode : a.next.versionCode), "application/vnd.android.package-archive");
        }
        return Res.status(404, page("404", "<h1>Invalid or Deleted File.</h1>"));
    }
}
