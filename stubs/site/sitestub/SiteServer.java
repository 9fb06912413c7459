package sitestub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the catalogue website and the servers the app calls, on 127.0.0.1. The app sends a
 * request for http(s)://HOST/PATH?Q to BASE/HOST/PATH?Q, so the first path segment names the
 * original host: www.megadede.com is the site (pages computed here from data.json and the session),
 * every other host goes to {@link Hosts}. What the app sends is kept until the server stops.
 * <p>
 * Start it on its own with {@code main(port)} (default 8123), or in a test with {@link #start(int)}
 * and {@code System.setProperty("megadede.site", server.baseUrl())}.
 */
public class SiteServer {
    static final String SITE = "https://www.megadede.com";
    private static final String COOKIE = "megadede_session";
    private static final String ALNUM = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String TITLE_PAD = ">\n\n" + "\t".repeat(13) + " ";
    private static final String TITLE_END = " \n" + "\t".repeat(11) + "</div>";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    final Data data;
    private final Hosts hosts;
    private final Random random = new Random();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private String lastCaptchaKey;
    private final List<String> fileRanges = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private CompletableFuture<Boolean> heldFiles;
    private boolean configFails, maintenance;

    private static final class Session {
        String id, token, captchaKey;
        int user;
    }

    private SiteServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        data = Data.load();
        hosts = new Hosts(data);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with fresh state from data.json; port 0 takes any free port. */
    public static SiteServer start(int port) throws IOException {
        return new SiteServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The answer of a captcha by the query of its image address, for tests that don't read it. */
    public synchronized String captchaAnswer(String key) {
        return captchas.get(key);
    }

    public synchronized String lastCaptchaAnswer() {
        return lastCaptchaKey == null ? null : captchas.get(lastCaptchaKey);
    }

    /** Makes the remote config announce the next version (data.json app.next). */
    public synchronized void publishUpdate(boolean publish) {
        data.app.publishNext = publish;
    }

    /** Makes the announced next version a forced update. */
    public synchronized void forceUpdate(boolean force) {
        data.app.next.forceUpdate = force;
    }

    /** Makes the remote config's first address (app/config) fail, so only its mirror answers. */
    public synchronized void failConfig(boolean fail) {
        configFails = fail;
    }

    /** Makes the site's pages answer with a maintenance notice (200, without form or data). */
    public synchronized void maintenance(boolean on) {
        maintenance = on;
    }

    /** A site setting of a user (e.g. "setting_4"), as the settings page keeps it. */
    public synchronized int setting(String login, String setting) {
        return data.userByLogin(login).settings.getOrDefault(setting, 0);
    }

    /** Whether the user follows the list. */
    public synchronized boolean follows(String login, long list) {
        return data.list(list).followers.contains(data.userByLogin(login).id);
    }

    /** Whether some session is signed in as the user. */
    public synchronized boolean signedIn(String login) {
        for (Session s : sessions.values()) if (s.user == data.userByLogin(login).id) return true;
        return false;
    }

    /**
     * Makes the files (video/mp4) served from now on stop after half their bytes until
     * releaseFiles; a one-byte answer (a size probe) is never held.
     */
    public synchronized void holdFiles() {
        heldFiles = new CompletableFuture<>();
    }

    /** Lets the held files send the rest, or with cut closes their connections instead. */
    public synchronized void releaseFiles(boolean cut) {
        if (heldFiles != null) heldFiles.complete(cut);
        heldFiles = null;
    }

    /** Makes the files served from now on this many bytes long (data.json site.videoBytes). */
    public synchronized void videoBytes(int bytes) {
        data.site.videoBytes = bytes;
    }

    /** The Range headers of the file requests so far, in order ("null" for none). */
    public synchronized List<String> fileRanges() {
        return new ArrayList<>(fileRanges);
    }

    /** The addresses requested so far (host, path and query, as the app sent them), in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The user's mark on a title: pending, following, seen, favorite or nothing. */
    public synchronized String mark(String login, boolean series, int title) {
        return data.mark(data.userByLogin(login).id, data.title(series, title));
    }

    /** Whether the user has marked the episode seen. */
    public synchronized boolean seen(String login, long episode) {
        return data.seen(data.userByLogin(login).id, episode);
    }

    /** How many times the link has been reported broken. */
    public synchronized int reports(long link) {
        return data.link(link).reports;
    }

    /** Whether the list of that name holds the title. */
    public synchronized boolean listHolds(String list, boolean series, int title) {
        for (Data.UList l : data.lists)
            if (l.title.equals(list)) return (series ? l.series : l.films).contains(title);
        return false;
    }

    /** Where the comment with that text hangs ("series:ID", "film:ID", "episode:ID" or "reply:ID"), or null. */
    public synchronized String commentPlace(String text) {
        for (Data.Comment c : data.comments) if (c.text.equals(text)) return c.parent != 0 ? "reply:" + c.parent : c.on;
        return null;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        SiteServer server = start(port);
        System.out.println("Site stand-in at " + server.baseUrl() + "  (set -Dmegadede.site=" + server.baseUrl() + ")");
        for (Data.User u : server.data.users)
            System.out.println("  account " + u.email + " / " + u.password + (u.guest ? "  (guest)" : ""));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- plumbing

    static final class Req {
        String method, host, path, rawQuery, body = "";
        Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        com.sun.net.httpserver.Headers headers;

        String header(String name) {
            return headers.getFirst(name);
        }

        String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        String cookie(String name) {
            List<String> all = headers.get("Cookie");
            if (all == null) return null;
            for (String line : all)
                for (String part : line.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
                }
            return null;
        }

        /** Where on the original host, e.g. "/embed-abc.html?x=1". */
        String where() {
            return path + (rawQuery == null ? "" : "?" + rawQuery);
        }
    }

    static final class Res {
        int status = 200;
        String type = "text/html; charset=UTF-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Res html(String s) {
            Res r = new Res();
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Res text(String s) {
            Res r = html(s);
            r.type = "text/plain; charset=UTF-8";
            return r;
        }

        static Res json(Object o) {
            Res r = html(o instanceof String ? (String) o : GSON.toJson(o));
            r.type = "application/json";
            return r;
        }

        static Res bytes(byte[] b, String type) {
            Res r = new Res();
            r.body = b;
            r.type = type;
            return r;
        }

        static Res redirect(String location) {
            Res r = new Res();
            r.status = 302;
            r.headers.put("Location", location);
            return r;
        }

        static Res status(int status, String html) {
            Res r = html(html);
            r.status = status;
            return r;
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = read(ex);
            Res res;
            CompletableFuture<Boolean> hold = null;
            synchronized (this) {
                requests.add(r.host + r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery));
                res = route(r);
                if (res.type.equals("video/mp4")) {
                    fileRanges.add(String.valueOf(r.header("Range")));
                    if (res.body.length > 1) hold = heldFiles;
                }
            }
            if (hold != null) sendHeld(ex, res, hold);
            else send(ex, r, res);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.headers = ex.getRequestHeaders();
        // A device percent-encodes a path's UTF-8 bytes; under Robolectric they come raw, read as Latin-1.
        String raw = new String(ex.getRequestURI().getRawPath().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        String path = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
        int slash = path.indexOf('/', 1);
        r.host = (slash < 0 ? path.substring(1) : path.substring(1, slash)).toLowerCase(Locale.ROOT);
        r.path = slash < 0 ? "/" : path.substring(slash);
        r.rawQuery = ex.getRequestURI().getRawQuery();
        parseForm(r.rawQuery, r.query);
        r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!r.body.trim().startsWith("{")) parseForm(r.body, r.form);
        return r;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                into.put(k, v);
            }
        }
    }

    private static void send(HttpExchange ex, Req r, Res res) throws IOException {
        ex.getResponseHeaders().set("Content-Type", res.type);
        for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        if (r.method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(res.body.length));
            ex.sendResponseHeaders(res.status, -1);
        } else if (res.body.length == 0) {
            ex.sendResponseHeaders(res.status, -1);
        } else {
            ex.sendResponseHeaders(res.status, res.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res.body);
            }
        }
    }

    /** Sends half the body, waits for releaseFiles, then the rest or (cut) closes the connection. */
    private static void sendHeld(HttpExchange ex, Res res, CompletableFuture<Boolean> hold) throws Exception {
        ex.getResponseHeaders().set("Content-Type", res.type);
        for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.sendResponseHeaders(res.status, res.body.length);
        OutputStream out = ex.getResponseBody();
        int half = res.body.length / 2;
        out.write(res.body, 0, half);
        out.flush();
        // Cut: the exchange is closed with bytes missing, which closes the connection.
        if (hold.get(60, java.util.concurrent.TimeUnit.SECONDS)) return;
        out.write(res.body, half, res.body.length - half);
        out.close();
    }

    /** A body served whole or, with a Range header, in part (206 with Content-Range). */
    static Res ranged(Req r, byte[] body, String type) {
        Res res = Res.bytes(body, type);
        res.headers.put("Accept-Ranges", "bytes");
        String range = r.header("Range");
        if (range == null || !range.startsWith("bytes=")) return res;
        String spec = range.substring(6).split(",")[0].trim();
        long n = body.length, start, end;
        try {
            int dash = spec.indexOf('-');
            if (dash == 0) {
                start = Math.max(0, n - Long.parseLong(spec.substring(1)));
                end = n - 1;
            } else {
                start = Long.parseLong(spec.substring(0, dash));
                end = dash == spec.length() - 1 ? n - 1 : Math.min(n - 1, Long.parseLong(spec.substring(dash + 1)));
            }
        } catch (RuntimeException e) {
            return res;
        }
        if (start >= n || start > end) {
            res.status = 416;
            res.body = new byte[0];
            res.headers.put("Content-Range", "bytes */" + n);
            return res;
        }
        res.status = 206;
        res.body = Arrays.copyOfRange(body, (int) start, (int) end + 1);
        res.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + n);
        return res;
    }

    private Res route(Req r) {
        if (r.host.equals("www.megadede.com") || r.host.equals("megadede.com")) return site(r);
        return hosts.handle(r);
    }

    // ---------------------------------------------------------------- the site

    private static String[] segments(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return p.isEmpty() ? new String[0] : p.split("/+");
    }

    private static String seg(String[] p, int i) {
        return i < p.length ? p[i] : "";
    }

    private static boolean isNum(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    private Res site(Req r) {
        String[] p = segments(r.path);
        String first = seg(p, 0);
        if (first.equals("cdn") || first.equals("images")) return Res.bytes(Pictures.picture(r.path), "image/png");
        if (first.equals("app") && seg(p, 1).equals("config") && configFails)
            return Res.status(503, errorPage("Servicio no disponible"));
        if (first.equals("app") && (seg(p, 1).equals("config") || seg(p, 1).equals("config-mirror")))
            return Res.json(remoteConfig());
        if (first.equals("api") && seg(p, 1).equals("descriptors")) return hosts.descriptors(r, seg(p, 2));
        if (first.equals("captcha")) {
            String answer = captchas.get(r.rawQuery == null ? "" : r.rawQuery);
            return answer == null ? notFound() : Res.bytes(Pictures.captcha(answer, r.rawQuery.hashCode()), "image/png");
        }
        if (maintenance) return Res.html(errorPage("Volvemos en unos minutos"));

        String cookie = r.cookie(COOKIE);
        Session s = cookie == null ? null : sessions.get(cookie);
        boolean setCookie = s == null;
        if (s == null) {
            s = new Session();
            s.id = randomString(40);
            s.token = randomString(40);
            sessions.put(s.id, s);
        }
        Res res = page(r, s, p);
        if (setCookie) res.headers.put("Set-Cookie", COOKIE + "=" + s.id + "; Path=/; HttpOnly");
        return res;
    }

    private Res page(Req r, Session s, String[] p) {
        String first = seg(p, 0);
        boolean post = r.method.equals("POST");
        if (first.equals("login")) {
            if (post) return login(r, s);
            return s.user != 0 ? redirectPage(SITE) : Res.html(loginPage(s));
        }
        if (first.equals("logout")) {
            s.user = 0;
            return redirectPage(SITE + "/login");
        }
        if (s.user == 0) return redirectPage(SITE + "/login");
        Data.User me = data.user(s.user);

        boolean action = first.equals("set") || first.equals("create") || (first.equals("listas") && seg(p, 1).equals("create"))
                || (first.equals("config") && seg(p, 1).equals("setsettings")) || (first.equals("reports") && post);
        if (action) {
            if (!post) return Res.status(405, errorPage("Método no permitido"));
            String t = r.header("X-CSRF-TOKEN");
            if (t == null || t.isEmpty()) t = r.param("_token");
            if (!s.token.equals(t)) return Res.status(419, errorPage("La página ha caducado"));
        }

        switch (first) {
            case "":
                return Res.html(home(s, me));
            case "config":
                if (seg(p, 1).equals("hosts")) return Res.html(configHosts(s, me));
                if (seg(p, 1).equals("setsettings")) {
                    for (Map.Entry<String, String> e : r.form.entrySet())
                        if (e.getKey().startsWith("setting_") && isNum(e.getValue()))
                            me.settings.put(e.getKey(), Integer.parseInt(e.getValue()));
                    return Res.json(Map.of("success", true));
                }
                break;
            case "series":
            case "pelis":
                return listing(r, s, p);
            case "search":
                return search(s, seg(p, 1), isNum(seg(p, 2)) ? Integer.parseInt(seg(p, 2)) : 0);
            case "serie":
            case "peli": {
                Data.Title t = data.titleBySlug(first.equals("serie"), seg(p, 1));
                return t == null ? notFound() : Res.html(contentPage(s, t));
            }
            case "aportes":
                return aportes(s, p);
            case "comments":
                if (seg(p, 1).equals("get") && isNum(seg(p, 3)))
                    return comments(s, seg(p, 2), Long.parseLong(seg(p, 3)), isNum(seg(p, 4)) ? Long.parseLong(seg(p, 4)) : 0);
                break;
            case "create":
                if (seg(p, 1).equals("comment") && isNum(seg(p, 3))) return createComment(r, s, seg(p, 2), Long.parseLong(seg(p, 3)));
                break;
            case "set":
                return set(s, p);
            case "listas":
                return listas(r, s, p);
            case "list": {
                Data.UList l = isNum(seg(p, 1)) ? data.list(Long.parseLong(seg(p, 1))) : null;
                if (l == null) return notFound();
                List<Data.Title> items = new ArrayList<>();
                for (int id : l.series) items.add(data.title(true, id));
                for (int id : l.films) items.add(data.title(false, id));
                return Res.html(listingPage(s, l.title, items, pageNumber(p, 2), data.site.pageSize, SITE + "/list/" + l.id));
            }
            case "user": {
                Data.User u = data.userBySlug(seg(p, 1));
                return u == null ? notFound() : Res.html(profile(s, u));
            }
            case "reports":
                if (seg(p, 1).equals("create") && isNum(seg(p, 3))) {
                    Data.Link l = data.link(Long.parseLong(seg(p, 3)));
                    if (l == null) return notFound();
                    if (!post)
                        return Res.html(document(s, "Reportar enlace", "<form method=\"POST\" action=\"" + SITE + "/reports/create/" + seg(p, 2) + "/" + l.id + "\">\n"
                                + "<input name=\"_token\" type=\"hidden\" value=\"" + s.token + "\">\n"
                                + "<input name=\"motivo\" type=\"hidden\" value=\"" + h(seg(p, 2)) + "\">\n<textarea name=\"info\"></textarea>\n</form>"));
                    l.reports++;
                    return Res.json(Map.of("success", true, "reports", l.reports));
                }
                break;
            default:
        }
        return notFound();
    }

    private String randomString(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        return sb.toString();
    }

    static String h(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Res notFound() {
        return Res.status(404, "<!DOCTYPE html>\n<html>\n<head>\n    <title>Página no encontrada</title>\n</head>\n<body>\n<h1>404</h1>\n</body>\n</html>\n");
    }

    private static String errorPage(String message) {
        return "<!DOCTYPE html>\n<html>\n<head>\n    <title>" + h(message) + "</title>\n</head>\n<body>\n<h1>" + h(message) + "</h1>\n</body>\n</html>\n";
    }

    /** The redirect the site answers with (302, Location, and the usual "Redirecting to" page). */
    private static Res redirectPage(String to) {
        Res r = Res.status(302, redirectBody(to));
        r.headers.put("Location", to);
        return r;
    }

    private static String redirectBody(String to) {
        return "<!DOCTYPE html>\n<html>\n    <head>\n        <meta charset=\"UTF-8\" />\n"
                + "        <meta http-equiv=\"refresh\" content=\"0;url=" + to + "\" />\n\n"
                + "        <title>Redirecting to " + to + "</title>\n    </head>\n    <body>\n"
                + "        Redirecting to <a href=\"" + to + "\">" + to + "</a>.\n    </body>\n</html>";
    }

    /** A whole site page: head with the CSRF token, the top bar, then body. */
    private String document(Session s, String title, String body) {
        Data.User me = data.user(s.user);
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html lang=\"es\">\n<head>\n    <meta charset=\"utf-8\">\n")
                .append("    <meta name=\"_token\" content=\"").append(s.token).append("\"/>\n")
                .append("    <title>").append(h(title)).append("</title>\n</head>\n<body>\n");
        if (me != null) {
            sb.append("<nav class=\"navbar\">\n    <a class=\"navbar-brand\" href=\"").append(SITE).append("/\">megadede</a>\n")
                    .append("    <div class=\"user-menu\">\n")
                    .append("        <img class=\"avatar\" onerror=\"this.src='/images/logo-transp.png';\" src=\"").append(me.avatar).append("?v=1\" alt=\"\">\n")
                    .append("        <span class=\"username\">").append(h(me.username)).append("<i class=\"fa fa-caret-down\"></i></span>\n")
                    .append("        <ul class=\"dropdown-menu\">\n")
                    .append("            <li><a href=\"").append(SITE).append("/user/").append(h(me.username)).append("\">Mi perfil</a></li>\n")
                    .append("            <li><a href=\"").append(SITE).append("/config/hosts\">Ajustes</a></li>\n")
                    .append("            <li><a href=\"").append(SITE).append("/logout\">Salir</a></li>\n")
                    .append("        </ul>\n    </div>\n</nav>\n");
        }
        sb.append(body).append("\n</body>\n</html>\n");
        return sb.toString();
    }

    // ---- login, home, settings

    /** The login form with a new captcha, and the site's alerts for the last attempt. */
    private String loginPage(Session s, String... errors) {
        s.captchaKey = randomString(20);
        StringBuilder alerts = new StringBuilder();
        for (String e : errors) alerts.append("    <div class=\"alert alert-danger\">").append(e).append("</div>\n");
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 5; i++) digits.append(random.nextInt(10));
        captchas.put(s.captchaKey, digits.toString());
        lastCaptchaKey = s.captchaKey;
        return "<!DOCTYPE html>\n<html lang=\"es\">\n<head>\n    <meta charset=\"utf-8\">\n"
                + "    <meta name=\"_token\" content=\"" + s.token + "\"/>\n    <title>Login</title>\n</head>\n<body>\n"
                + "<form method=\"POST\" action=\"" + SITE + "/login\" accept-charset=\"UTF-8\" class=\"login-form\">\n"
                + "    <input name=\"_token\" type=\"hidden\" value=\"" + s.token + "\">\n"
                + alerts
                + "    <input name=\"email\" type=\"text\" placeholder=\"Email\">\n"
                + "    <input name=\"password\" type=\"password\" placeholder=\"Contraseña\">\n"
                + "    <div class=\"captcha\"><img src=\"" + SITE + "/captcha/flat?" + s.captchaKey + "\" alt=\"captcha\"></div>\n"
                + "    <input name=\"captcha\" type=\"text\" placeholder=\"Escribe los números\">\n"
                + "    <button type=\"submit\" class=\"btn btn-primary\">Entrar</button>\n"
                + "</form>\n<a href=\"" + SITE + "/register\">Crear una cuenta</a>\n</body>\n</html>\n";
    }

    private Res login(Req r, Session s) {
        if (!s.token.equals(r.param("_token")) && !s.token.equals(r.header("X-CSRF-TOKEN")))
            return Res.status(419, errorPage("La página ha caducado"));
        String expected = s.captchaKey == null ? null : captchas.remove(s.captchaKey);
        s.captchaKey = null;
        String answer = r.param("captcha");
        // The form's rules are checked together: both fields are required, and the captcha.
        List<String> errors = new ArrayList<>();
        if (r.param("email") == null || r.param("email").trim().isEmpty()) errors.add("El campo email es obligatorio.");
        if (r.param("password") == null || r.param("password").isEmpty()) errors.add("El campo contraseña es obligatorio.");
        if (expected == null || answer == null || !expected.equalsIgnoreCase(answer.trim()))
            errors.add("números incorrectos");
        if (!errors.isEmpty()) return Res.html(loginPage(s, errors.toArray(new String[0])));
        Data.User u = data.userByLogin(r.param("email") == null ? "" : r.param("email").trim());
        if (u == null || !u.password.equals(r.param("password")))
            return Res.html(loginPage(s, "Usuario y/o contraseña incorrectos"));
        s.user = u.id;
        // The site answers 302 to the home page; the app follows redirects here, and a followed
        // absolute Location would leave the stand-in, so the redirect page comes with 200.
        return Res.html(redirectBody(SITE));
    }

    private String home(Session s, Data.User me) {
        StringBuilder sb = new StringBuilder("<div id=\"main-container\" class=\"container\">\n")
                .append("<div class=\"main-comment content new-model\" data-model=\"2\" data-id=\"").append(me.id).append("\">\n")
                .append("    <textarea name=\"content\" placeholder=\"¿Qué estás viendo, ").append(h(me.name)).append("?\"></textarea>\n</div>\n")
                .append("<h2>Capítulos pendientes</h2>\n<ul class=\"pending\">\n");
        for (Data.Title t : data.pendingSeries(me.id))
            sb.append("    <li><a href=\"").append(t.url()).append("\">").append(h(t.title)).append("</a></li>\n");
        return document(s, "megadede", sb.append("</ul>\n</div>").toString());
    }

    private String configHosts(Session s, Data.User me) {
        int v = me.settings.getOrDefault("setting_4", 0);
        String pad = "\n" + " ".repeat(31) + "checked";
        return document(s, "Ajustes", "<form method=\"POST\" action=\"" + SITE + "/config/setsettings\" class=\"settings\">\n"
                + "<input name=\"_token\" type=\"hidden\" value=\"" + s.token + "\">\n"
                + "<div class=\"setting\">\n    <label>Mostrar enlaces de descarga directa</label>\n"
                + "    <input type=\"radio\" name=\"setting_4\" value=\"0\" id=\"id_4_0\"" + (v == 0 ? pad : "") + ">\n"
                + "    <input type=\"radio\" name=\"setting_4\" value=\"1\" id=\"id_4_1\"" + (v == 1 ? pad : "") + ">\n"
                + "</div>\n</form>");
    }

    private String profile(Session s, Data.User u) {
        StringBuilder sb = new StringBuilder("<div class=\"profile\">\n<h1>").append(h(u.name)).append("</h1>\n<p>@").append(h(u.username)).append("</p>\n<ul class=\"lists\">\n");
        for (Data.UList l : data.lists)
            if (l.owner == u.id) sb.append("    <li><a href=\"").append(SITE).append("/list/").append(l.id).append("\">").append(h(l.title)).append("</a></li>\n");
        return document(s, u.name, sb.append("</ul>\n</div>").toString());
    }

    // ---- listings

    private static int pageNumber(String[] p, int i) {
        if (seg(p, i).equals("index") && isNum(seg(p, i + 1))) return Integer.parseInt(seg(p, i + 1));
        return isNum(seg(p, i)) ? Integer.parseInt(seg(p, i)) : 0;
    }

    private Res listing(Req r, Session s, String[] p) {
        boolean series = seg(p, 0).equals("series");
        String second = seg(p, 1);
        if (series && second.equals("calendar")) return calendar(r);
        if (series && second.equals("mypending")) return myPending(s, isNum(seg(p, 2)) ? Long.parseLong(seg(p, 2)) : 0);
        List<Data.Title> all = new ArrayList<>(series ? data.series : data.films);
        List<String> named = series ? List.of("following", "pending", "favorites", "seen", "recommended")
                : List.of("pending", "favorites", "seen", "recommended");
        List<Data.Title> items = new ArrayList<>();
        String title;
        int next = 1;
        if (named.contains(second)) {
            next = 2;
            title = second;
            String status = second.equals("favorites") ? "favorite" : second;
            for (Data.Title t : all) {
                String m = data.mark(s.user, t);
                if (second.equals("recommended") ? m.equals("nothing") && t.rating >= 6.5 : m.equals(status)) items.add(t);
            }
            if (second.equals("recommended")) items.sort(Comparator.comparingDouble((Data.Title t) -> -t.rating));
        } else {
            // Catalogue: /series[/SORT][/index/N | /N]?quality=1&year=A;B&genre_id=G
            String sort = "";
            if (!second.isEmpty() && !second.equals("index") && !isNum(second)) {
                sort = second;
                next = 2;
            }
            title = series ? "Series" : "Películas";
            int from = Integer.MIN_VALUE, to = Integer.MAX_VALUE, genre = 0;
            String year = r.query.get("year");
            if (year != null && year.matches("\\d+;\\d+")) {
                from = Integer.parseInt(year.split(";")[0]);
                to = Integer.parseInt(year.split(";")[1]);
            }
            if (r.query.containsKey("genre_id") && isNum(r.query.get("genre_id"))) genre = Integer.parseInt(r.query.get("genre_id"));
            for (Data.Title t : all)
                if (t.year >= from && t.year <= to && (genre == 0 || t.genres.contains(genre))) items.add(t);
            String k = sort.toLowerCase(Locale.ROOT);
            Comparator<Data.Title> order = Comparator.comparingInt((Data.Title t) -> -t.id);
            if (k.contains("valor") || k.contains("valued") || k.contains("rating") || k.contains("top") || k.contains("mejor"))
                order = Comparator.comparingDouble((Data.Title t) -> -t.rating);
            else if (k.contains("year") || k.contains("ano") || k.contains("estreno") || k.contains("release") || k.contains("recent") || k.contains("new"))
                order = Comparator.comparingInt((Data.Title t) -> -t.year);
            else if (k.contains("title") || k.contains("titulo") || k.contains("alfa") || k.contains("alpha") || k.contains("name"))
                order = Comparator.comparing((Data.Title t) -> Data.fold(t.title));
            items.sort(order);
        }
        return Res.html(listingPage(s, title, items, pageNumber(p, next), data.site.pageSize, SITE + "/" + seg(p, 0) + (next == 2 ? "/" + second : "")));
    }

    private String mediaItem(Session s, Data.Title t) {
        return "<div class=\"media-container\">\n"
                + "    <div class=\"media-dropdown mini dropdown model\" data-value=\"" + data.mark(s.user, t) + "\" data-model=\"" + (t.series ? 5 : 4) + "\" data-id=\"" + t.id + "\">\n"
                + "        <a href=\"" + t.url() + "\" title=\"" + h(t.title) + "\" class=\"media-link\">\n"
                + "            <img src=\"" + (t.noCover ? "" : t.image("medium")) + "?v=1\" alt=\"" + h(t.title) + "\" class=\"media-cover\">\n"
                + "        </a>\n"
                + "        <div class=\"media-title\">" + h(t.title) + "</div>\n"
                + "        <div class=\"year\">" + (t.year > 0 ? Integer.toString(t.year) : "?") + "</div>\n"
                + "        <div class=\"value\"><i class=\"fa fa-star\"></i>" + t.rating + "</div>\n"
                + "    </div>\n</div>\n";
    }

    /** Items from index start; the load-more marker, inside the last item's block, when more follow. */
    private String mediaItems(Session s, List<Data.Title> items, int start, int size, String moreUrl) {
        StringBuilder sb = new StringBuilder("<div class=\"media-list\">\n");
        int end = Math.min(items.size(), start + size);
        for (int i = Math.max(0, start); i < end; i++) sb.append(mediaItem(s, items.get(i)));
        if (end < items.size())
            sb.append(" <div class=\"onclick load-more-icon no-json\" data-url=\"").append(h(moreUrl)).append("\"></div>\n");
        return sb.append("</div>").toString();
    }

    private String listingPage(Session s, String title, List<Data.Title> items, int page, int size, String base) {
        return document(s, title, "<h1>" + h(title) + "</h1>\n" + mediaItems(s, items, page * size, size, base + "/index/" + (page + 1)));
    }

    /** A fragment answered as JSON {"content": html}, with the token inside the html. */
    private Res fragment(Session s, String html) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("content", "<meta name=\"_token\" content=\"" + s.token + "\"/>\n" + html);
        return Res.json(m);
    }

    private Res search(Session s, String query, int offset) {
        List<String> words = new ArrayList<>();
        for (String w : Data.fold(query).split("[-\\s+]+")) if (!w.isEmpty()) words.add(w);
        List<Data.Title> found = new ArrayList<>();
        List<Data.Title> all = new ArrayList<>(data.series);
        all.addAll(data.films);
        for (Data.Title t : all) {
            String name = Data.fold(t.title);
            if (words.stream().allMatch(name::contains)) found.add(t);
        }
        int size = data.site.searchPageSize;
        return fragment(s, mediaItems(s, found, offset, size, SITE + "/search/" + query + "/" + (offset + size)));
    }

    private Res myPending(Session s, long after) {
        List<Data.Title> items = data.pendingSeries(s.user);
        int start = 0;
        if (after != 0) {
            start = items.size();
            for (int i = 0; i < items.size(); i++) if (items.get(i).id == after) start = i + 1;
        }
        int end = Math.min(items.size(), start + data.site.pendingPageSize);
        long last = end > start ? items.get(end - 1).id : after;
        return fragment(s, mediaItems(s, items, start, data.site.pendingPageSize, SITE + "/series/mypending/" + last));
    }

    private Res calendar(Req r) {
        long from = isNum(String.valueOf(r.query.get("from"))) ? Long.parseLong(r.query.get("from")) : 0;
        long to = isNum(String.valueOf(r.query.get("to"))) ? Long.parseLong(r.query.get("to")) : Long.MAX_VALUE;
        List<Map<String, Object>> result = new ArrayList<>();
        ZoneId zone = ZoneId.systemDefault();
        for (Data.CalEntry c : data.calendar) {
            Data.Title t = data.title(true, c.series);
            if (t == null) continue;
            LocalDate today = LocalDate.now(zone), day = c.lastDayOfMonth ? today.withDayOfMonth(today.lengthOfMonth()) : today.plusDays(c.daysFromToday);
            long start = LocalDateTime.of(day, LocalTime.parse(c.time)).atZone(zone).toInstant().toEpochMilli();
            if (start < from - 86400000L || start > to) continue;
            String id = c.series + "-" + c.season + "x" + c.episode, url = t.url();
            for (Data.Season season : t.seasons)
                if (season.number == c.season)
                    for (Data.Episode e : season.episodes)
                        if (e.number == c.episode) {
                            id = Long.toString(e.id);
                            url = SITE + "/aportes/8/" + e.id;
                        }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            // The app keys each series' colour on the title before its last " SxEE"; an entry
            // without an episode is titled by its series alone.
            m.put("title", c.episode == 0 ? t.title : t.title + " " + String.format("%dx%02d", c.season, c.episode));
            m.put("episode", String.format("%dx%02d", c.season, c.episode));
            m.put("start", start);
            m.put("end", start + t.minutes * 60000L);
            m.put("url", url);
            result.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", 1);
        m.put("result", result);
        return Res.json(m);
    }

    // ---- a title's page, links, comments

    private String contentPage(Session s, Data.Title t) {
        String years = !t.series ? Integer.toString(t.year)
                : t.ongoing ? t.year + " - actualidad" : t.year + " - " + (t.endYear > 0 ? t.endYear : t.year) + " (finalizada)";
        String length = t.minutes >= 60 ? (t.minutes / 60) + (t.minutes >= 120 ? " horas" : " hora") + (t.minutes % 60 > 0 ? " y " + t.minutes % 60 + " minutos" : "")
                : t.minutes + " minutos";
        StringBuilder sb = new StringBuilder("<div class=\"media-header\">\n")
                .append("    <img src=\"").append(t.image("medium")).append("?v=1\" class=\"cover\" alt=\"\">\n")
                .append("    <h1 class=\"big-title\">").append(h(t.title)).append("</h1>\n</div>\n")
                .append("<div class=\"media-info model\" data-model=\"").append(t.series ? 5 : 4).append("\" data-id=\"").append(t.id).append("\">\n")
                .append("    <div class=\"rating\"><span class=\"value\">").append(t.rating).append("</span></div>\n")
                .append("    <div class=\"info-block\"><div class=\"title\">Año</div><div class=\"mini-content\">\n\t\t\t\t\t\t").append(years).append("\n\t\t\t\t\t</div></div>\n")
                .append("    <div class=\"info-block\"><div class=\"title\">Duración</div><div class=\"mini-content\">\n\t\t\t\t\t\t").append(length).append("\n\t\t\t\t\t</div></div>\n")
                .append("    <div class=\"external-links-container\"><a href=\"").append(t.imdb).append("\" target=\"_blank\">IMDB</a></div>\n")
                .append("    <div class=\"plot expandable\">\n").append(" ".repeat(28)).append("\t".repeat(7)).append(h(t.plot))
                .append("<div class=\"view-more\">Ver más</div></div>\n")
                .append("    <div class=\"usermedia-buttons\" data-value=\"").append(data.mark(s.user, t)).append("\"></div>\n")
                .append("    <div class=\"genres\">");
        for (int g : t.genres)
            for (Data.Genre genre : data.genres)
                if (genre.id == g) sb.append("<span class=\"genre\">").append(h(genre.name)).append("</span>");
        sb.append("</div>\n</div>\n");
        if (t.series) {
            List<Data.Season> seasons = new ArrayList<>(t.seasons);
            seasons.sort(Comparator.comparingInt(x -> x.number));
            sb.append("<ul class=\"nav nav-pills nav-stacked season-links\">\n");
            for (Data.Season season : seasons)
                sb.append("    <li><a href=\"#\" data-season=\"").append(season.number).append("\">").append(seasonName(season))
                        .append("<span class=\"badge\">").append(season.episodes.size()).append("</span></a></li>\n");
            sb.append("</ul>\n<div class=\"episodes\">\n<ul class=\"season-list\">\n");
            for (Data.Season season : seasons) {
                sb.append("<li class=\"season-header\" >").append(seasonName(season)).append(" <span class=\"count\">")
                        .append(season.episodes.size()).append(" capítulos</span></li>\n");
                for (Data.Episode e : season.episodes)
                    sb.append("    <li><a href=\"#\" data-id=\"").append(e.id).append("\" class=\"episode model").append(data.seen(s.user, e.id) ? " seen" : "")
                            .append("\" data-season=\"").append(season.number).append("\">\n")
                            .append("        <div class=\"info\"><span class=\"num\">").append(e.number).append("</span><div class=\"name\"")
                            .append(TITLE_PAD).append(h(e.title)).append(TITLE_END).append("</div>\n")
                            .append("        <div class=\"comments\"><i class=\"fa fa-comment\" aria-hidden=\"true\"></i> ")
                            .append(data.commentCount("episode:" + e.id)).append("</div>\n    </a></li>\n");
            }
            sb.append("</ul>\n</div>\n");
        } else {
            sb.append("<a class=\"btn show-links\" href=\"").append(SITE).append("/aportes/4/").append(t.id).append("\">Ver enlaces</a>\n");
        }
        return document(s, t.title, sb.toString());
    }

    private static String seasonName(Data.Season season) {
        return season.number == 0 ? "Extras" : "Temporada " + season.number;
    }

    private Res aportes(Session s, String[] p) {
        String kind = seg(p, 1);
        if (!isNum(seg(p, 2))) return notFound();
        long id = Long.parseLong(seg(p, 2));
        if (kind.equals("link") || kind.equals("visit")) {
            Data.Link l = data.link(id);
            if (l == null) return notFound();
            if (kind.equals("visit")) return Res.redirect(Hosts.hostUrl(l));
            return fragment(s, "<div class=\"aporte-view\">\n    <img src=\"" + SITE + "/images/hosts/" + l.host + ".png\" alt=\"" + l.host + "\">\n"
                    + "    <div class=\"visit-buttons\">\n" + " ".repeat(52) + "<a href=\"/aportes/visit/" + l.id + "\" target=\"_blank\" class=\"btn btn-primary\">Ir al enlace</a>\n"
                    + "    </div>\n</div>");
        }
        if (kind.equals("4")) {
            Data.Title t = data.title(false, (int) id);
            if (t == null) return notFound();
            return Res.html(linksPage(s, t.title, "", data.linksFor(true, id)));
        }
        if (kind.equals("8")) {
            Data.Title t = data.seriesOf(id);
            if (t == null) return notFound();
            Data.Episode e = data.episode(id);
            Data.Season season = data.seasonOf(t, id);
            Data.Episode next = data.nextEpisode(id);
            String seen = "<div class=\"episode-seen-container\">\n    <a class=\"btn episode-seen model" + (data.seen(s.user, id) ? " seen" : "") + "\" data-id=\"" + id + "\">Visto</a>\n"
                    + (next == null ? "" : "    <a class=\"btn next-episode\" data-href=\"/aportes/8/" + next.id + "\">Siguiente</a>\n") + "</div>\n";
            return Res.html(linksPage(s, String.format("%s %dx%02d - %s", t.title, season.number, e.number, e.title), seen, data.linksFor(false, id)));
        }
        return notFound();
    }

    private String linksPage(Session s, String title, String head, List<Data.Link> links) {
        StringBuilder sb = new StringBuilder("<h1>").append(h(title)).append("</h1>\n").append(head).append("<div class=\"aportes\">\n");
        for (Data.Link l : links) {
            Data.User up = data.user(l.uploader);
            sb.append("<div class=\"aporte\">\n<a  data-v=\"").append(l.id).append("\" href=\"").append(SITE).append("/aportes/link/").append(l.id)
                    .append("\" class=\"aporte-link\" data-id=\"").append(l.id).append("\">\n")
                    .append("    <div class=\"host\"><img src=\"").append(SITE).append("/images/hosts/").append(l.host).append(".png\"></div>\n")
                    .append("    <div class=\"language\"><img src=\"").append(SITE).append("/images/flags/").append(l.lang).append(".png\">");
            if (l.sub != null)
                sb.append("<span class=\"sub\">SUB</span><img src=\"").append(SITE).append("/images/flags/").append(l.sub).append(".png\">");
            sb.append("</div>\n")
                    .append("    <div class=\"quality\"><span class=\"fa fa-video-camera\"></span>\n").append(" ".repeat(20)).append(h(l.video)).append("\n").append(" ".repeat(12)).append("</div>\n")
                    .append("    <div class=\"quality\"><span class=\"fa fa-headphones\"></span>\n").append(" ".repeat(20)).append(h(l.audio)).append("\n").append(" ".repeat(12)).append("</div>\n")
                    .append("    <div class=\"avatar fake-link\" href=\"").append(SITE).append("/user/").append(up == null ? "deleted" : h(up.username)).append("\"></div>\n")
                    .append("    <div class=\"reports\"><span class=\"number\" data-num=\"").append(l.reports).append("\">").append(l.reports).append("</span></div>\n")
                    .append("</a>\n</div>\n");
        }
        return document(s, title, sb.append("</div>").toString());
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private String commentHtml(Data.Comment c, boolean sub) {
        Data.User u = data.user(c.user);
        String who = u == null ? "deleted" : u.username;
        StringBuilder sb = new StringBuilder(sub ? "    <div class=\"subcomment model\"" : "<div class=\"comment model\"")
                .append(" data-model=\"3\" data-id=\"").append(c.id).append("\">\n")
                .append(sub ? "    " : "").append("<div class=\"comment-body\"><a href=\"/user/").append(h(who)).append("\">").append(h(who)).append("</a>:\n")
                .append(h(c.text)).append("</div>\n")
                .append(sub ? "    " : "").append("<span class=\"date\" title=\"").append(c.date).append("\">")
                .append(LocalDateTime.parse(c.date).format(DATE)).append("</span>\n");
        if (!sub) {
            sb.append("<div class=\"subcomments\">\n");
            for (Data.Comment r : data.comments) if (r.parent == c.id) sb.append(commentHtml(r, true));
            sb.append("</div>\n");
        }
        return sb.append(sub ? "    </div>\n" : "</div>\n").toString();
    }

    private static String commentTarget(String type, long id) {
        switch (type) {
            case "5": return "series:" + id;
            case "4": return "film:" + id;
            case "8": return "episode:" + id;
            default: return null;
        }
    }

    private Res comments(Session s, String type, long id, long before) {
        String on = commentTarget(type, id);
        if (on == null) return notFound();
        List<Data.Comment> top = new ArrayList<>();
        for (Data.Comment c : data.comments) if (on.equals(c.on) && (before == 0 || c.id < before)) top.add(c);
        top.sort(Comparator.comparingLong((Data.Comment c) -> -c.id));
        StringBuilder sb = new StringBuilder("<div id=\"main-container\" class=\"container\">\n<div class=\"comments\">\n");
        for (Data.Comment c : top.subList(0, Math.min(top.size(), data.site.commentsPageSize))) sb.append(commentHtml(c, false));
        return Res.html(document(s, "Comentarios", sb.append("</div>\n</div>").toString()));
    }

    private Res createComment(Req r, Session s, String type, long id) {
        String text = r.param("content");
        if (text == null || text.trim().isEmpty()) return Res.status(422, errorPage("El comentario está vacío"));
        Data.Comment c = new Data.Comment();
        if (type.equals("3")) {
            Data.Comment parent = data.comment(id);
            if (parent == null) return notFound();
            c.parent = parent.parent != 0 ? parent.parent : parent.id;
        } else {
            c.on = commentTarget(type, id);
            boolean known = c.on != null && (type.equals("8") ? data.episode(id) != null : data.title(type.equals("5"), (int) id) != null);
            if (!known) return notFound();
        }
        c.id = data.nextCommentId();
        c.user = s.user;
        c.text = text;
        c.date = LocalDateTime.now().withNano(0).toString();
        if (c.date.length() == 16) c.date += ":00";
        data.comments.add(c);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("id", c.id);
        m.put("content", commentHtml(c, c.parent != 0));
        return Res.json(m);
    }

    private Res set(Session s, String[] p) {
        switch (seg(p, 1)) {
            case "episode": {
                if (!isNum(seg(p, 2)) || data.episode(Long.parseLong(seg(p, 2))) == null) return notFound();
                String v = seg(p, 3);
                if (!v.equals("seen") && !v.equals("unseen")) return notFound();
                data.setSeen(s.user, Long.parseLong(seg(p, 2)), v.equals("seen"));
                return Res.json(Map.of("success", true));
            }
            case "usermedia": {
                Data.Title t = isNum(seg(p, 3)) ? data.title(seg(p, 2).equals("5"), Integer.parseInt(seg(p, 3))) : null;
                String status = seg(p, 4);
                if (t == null || status.isEmpty()) return notFound();
                data.setMark(s.user, t, status);
                return Res.json(Map.of("success", true, "value", status));
            }
            case "listamedia": {
                Data.UList l = isNum(seg(p, 2)) ? data.list(Long.parseLong(seg(p, 2))) : null;
                String op = seg(p, 3);
                boolean isSeries = seg(p, 4).equals("5");
                Data.Title t = isNum(seg(p, 5)) ? data.title(isSeries, Integer.parseInt(seg(p, 5))) : null;
                if (l == null || t == null || !(op.equals("add") || op.equals("remove"))) return notFound();
                if (l.owner != s.user) return Res.status(403, errorPage("No puedes editar esta lista"));
                List<Integer> ids = isSeries ? l.series : l.films;
                ids.remove((Integer) t.id);
                if (op.equals("add")) ids.add(t.id);
                return Res.json(Map.of("success", true));
            }
            case "lista": {
                Data.UList l = isNum(seg(p, 2)) ? data.list(Long.parseLong(seg(p, 2))) : null;
                String op = seg(p, 3);
                if (l == null || !(op.equals("follow") || op.equals("unfollow"))) return notFound();
                if (op.equals("follow") && l.owner != s.user) l.followers.add(s.user);
                else l.followers.remove(s.user);
                return Res.json(Map.of("success", true, "followers", l.followers.size()));
            }
            default:
                return notFound();
        }
    }

    // ---- lists

    /** One list block as Lista.parse reads it; inMedia non-null for the add-to-list popup. */
    private String listBlock(Session s, Data.UList l, Boolean inMedia) {
        StringBuilder sb = new StringBuilder("<div class=\"lista model\" data-model=\"10\" data-id=\"").append(l.id).append("\">\n")
                .append("    <div class=\"lista-title\"><a href=\"/list/").append(l.id).append("\">").append(h(l.title)).append("</a></div>\n");
        if (inMedia != null) {
            sb.append("    <div class=\"pull-right media-lista-buttons").append(inMedia ? " selected " : " ").append("\">\n")
                    .append("        <button class=\"btn-follow btn btn-white add\">Añadir</button>\n")
                    .append("        <button class=\"btn-follow btn btn-white remove\">Quitar</button>\n    </div>\n");
        } else if (l.owner == s.user) {
            sb.append("    <a class=\"edit\" href=\"").append(SITE).append("/listas/create/").append(l.id).append("\">Editar</a>\n");
        } else {
            sb.append("    <div class=\"follow-lista-buttons ").append(l.followers.contains(s.user) ? "following" : "").append("\">\n")
                    .append("        <button class=\"btn-follow\">Seguir</button>\n    </div>\n");
        }
        Data.User owner = data.user(l.owner);
        return sb.append("    <div class=\"lista-owner\">").append(owner == null ? "" : h(owner.username)).append("</div>\n")
                .append("    <div class=\"lista-stat badge\">Follow: <span class=\"number\">").append(l.followers.size()).append("</span></div>\n")
                .append("    <div class=\"lista-stat badge\">Series: ").append(l.series.size()).append("</div>\n")
                .append("    <div class=\"lista-stat badge\">Pelis: ").append(l.films.size()).append("</div>\n</div>\n").toString();
    }

    private Res listas(Req r, Session s, String[] p) {
        String which = seg(p, 1);
        if (which.equals("create")) {
            String name = r.param("nombre");
            if (name == null || name.trim().isEmpty()) return Res.json(Map.of("error", "El nombre es obligatorio"));
            Data.UList l = new Data.UList();
            l.id = data.nextListId();
            l.owner = s.user;
            l.title = name.trim();
            l.description = r.param("descripcion") == null ? "" : r.param("descripcion");
            data.lists.add(l);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", true);
            m.put("after", Map.of("content", listBlock(s, l, null)));
            m.put("message", "Lista creada");
            return Res.json(m);
        }
        if (which.equals("addmediapopup")) {
            boolean isSeries = seg(p, 2).equals("5");
            Data.Title t = isNum(seg(p, 3)) ? data.title(isSeries, Integer.parseInt(seg(p, 3))) : null;
            if (t == null) return notFound();
            StringBuilder sb = new StringBuilder("<div class=\"add-media-popup\">\n");
            for (Data.UList l : data.lists)
                if (l.owner == s.user) sb.append(listBlock(s, l, (isSeries ? l.series : l.films).contains(t.id)));
            return Res.html(document(s, "Guardar en la lista", sb.append("</div>").toString()));
        }
        List<Data.UList> shown = new ArrayList<>();
        int size = 5;
        if (which.isEmpty() || which.equals("yours")) {
            for (Data.UList l : data.lists) if (l.owner == s.user) shown.add(l);
        } else if (which.equals("following")) {
            for (Data.UList l : data.lists) if (l.followers.contains(s.user)) shown.add(l);
        } else if (which.equals("top")) {
            shown.addAll(data.lists);
            shown.sort(Comparator.comparingInt((Data.UList l) -> -l.followers.size()));
            size = 15;
        } else {
            return notFound();
        }
        int offset = isNum(seg(p, 2)) ? Integer.parseInt(seg(p, 2)) : 0;
        StringBuilder sb = new StringBuilder("<div class=\"listas\">\n");
        int end = Math.min(shown.size(), offset + size);
        for (int i = offset; i < end; i++) sb.append(listBlock(s, shown.get(i), null));
        if (end < shown.size())
            sb.append(" <div class=\"onclick load-more-icon no-json\" data-url=\"").append(SITE).append("/listas/").append(which).append("/").append(end).append("\"></div>\n");
        return Res.html(document(s, "Listas", sb.append("</div>").toString()));
    }

    // ---- remote config

    private Map<String, Object> remoteConfig() {
        Data.App a = data.app;
        boolean next = a.publishNext && a.next != null;
        String version = next ? a.next.version : a.version;
        int code = next ? a.next.versionCode : a.versionCode;
        String type = next ? a.next.updateType : "mediafire";
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("updateUrl", type.contains("direct") ? Hosts.apkUrl(version) : Hosts.mediafirePage(version));
        update.put("updateType", type);
        update.put("forceUpdate", next && a.next.forceUpdate);
        Data.User guest = data.userByLogin(a.guestUsername);
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("canReport", a.canReport);
        config.put("secret", a.secret);
        config.put("guestUsername", a.guestUsername);
        config.put("guestPassword", Base64.getEncoder().encodeToString((guest == null ? "" : guest.password).getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> changelog = new LinkedHashMap<>();
        if (a.next != null) changelog.put("version_" + a.next.versionCode, a.next.changelog);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", version);
        m.put("versionCode", code);
        m.put("update", Map.of("update_" + a.versionCode, update, "default", update));
        m.put("changelog", changelog);
        m.put("config", Map.of("version_" + a.versionCode, config, "default", config));
        return m;
    }
}
