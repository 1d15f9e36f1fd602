// Stand-in for Smule's web site, Smule's song-list API and the app's own server: one local plain-http server on standin.json.
package com.downloader.smule.standin;

import com.downloader.smule.utils.SmuleDecrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Smule's web site (profile pages, the json lists, search, media and pictures), Smule's
 * song-list API and the app's own server (R.string.server_url), all on one plain-http server on
 * 127.0.0.1, answering from standin.json. start() also sends https to *.smule.com and the app
 * server's placeholder host there, and refuses every other https host.
 * Test switches (system properties, read on each request):
 *   standin.server = refuse (getAuth answers an error) | down (every app server request: HTTP 500);
 *   standin.versionCode, standin.forceupdate: override checkUpdate's answer;
 *   standin.slowMs: pause this long after each 4 KB of a media file (to pause/cancel mid-download).
 */
public final class StandIn {
    public static final String APP_HOST = "api.xxxxxxxxxx.xxx", SITE = "https://www.smule.com/",
            MEDIA = "https://media.smule.com/", API = "https://api.smule.com/api/songs";
    static final int PAGE = 10, API_PAGE = 5;
    static JSONObject data;
    static final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    static final Map<String, byte[]> pics = new HashMap<>();

    private StandIn() {}

    /** Starts the server once per JVM and returns its port. */
    public static synchronized int start() {
        Integer port = Integer.getInteger("standin.port");
        if (port != null) return port;
        try {
            System.setProperty("java.awt.headless", "true");
            try (InputStream in = StandIn.class.getResourceAsStream("/standin.json")) {
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", StandIn::handle);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            port = server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    String h = u.getHost();
                    if (!h.equals("smule.com") && !h.endsWith(".smule.com") && !h.equals(APP_HOST))
                        throw new IOException("stand-in: no network for " + u);
                    return new URL("http", "127.0.0.1", Integer.getInteger("standin.port"), u.getFile()).openConnection();
                }
                @Override protected int getDefaultPort() { return 443; }
            } : null);
            System.setProperty("standin.port", String.valueOf(port));
            return port;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in did not start", e);
        }
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String[] s = path.substring(1).split("/");
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            if (path.equals("/smartapi")) appServer(x);
            else if (path.equals("/api/songs")) api(x);
            else if (s[0].equals("media") && s.length == 2) media(x, s[1]);
            else if (s[0].equals("pic") && s.length == 2) pic(x, s[1]);
            else site(x, s, q);
        } catch (Exception e) {
            send(x, 500, "text/plain", e.toString());
        }
    }

    // ---- the site ----

    static void site(HttpExchange x, String[] s, Map<String, String> q) throws Exception {
        int off = num(q.get("offset")), size = num(q.get("size"));
        if (s.length == 2 && s[0].equals("profile")) {
            JSONObject u = user(num(s[1]));
            if (u == null) { send(x, 404, "text/plain", "no such account"); return; }
            x.getResponseHeaders().add("Location", SITE + u.getString("handle"));
            send(x, 302, "text/plain", "");
        } else if (s.length == 2 && s[0].equals("search") && s[1].equals("by_type")) {
            String w = q.getOrDefault("q", "").toLowerCase().trim();
            List<JSONObject> hits = new ArrayList<>();
            if ("user".equals(q.get("type"))) {
                for (JSONObject u : users()) if (!w.isEmpty() && u.getString("handle").toLowerCase().contains(w)) hits.add(icon(u));
            } else hits = map(perfs(p -> !w.isEmpty() && song(p).toLowerCase().contains(w)));
            json(x, page(hits, off, size, "list", "next_offset"));
        } else if (s.length == 3 && s[0].equals("p")) {
            JSONObject p = byKey(s[1]);
            if (p == null) send(x, 404, "text/plain", "no such performance");
            else if (s[2].equals("json")) json(x, new JSONObject().put("performance", perf(p)));
            else if (s[2].equals("list_duets")) json(x, page(map(perfs(c -> s[1].equals(c.optString("parent")))), off, size, "list", "next_offset"));
            else send(x, 404, "text/plain", "not found");
        } else {
            JSONObject u = null;
            for (JSONObject c : users()) if (c.getString("handle").equalsIgnoreCase(s[0])) u = c;
            if (u == null) { send(x, 404, "text/html", "<html><body>Page not found</body></html>"); return; }
            long id = u.getLong("account_id");
            List<JSONObject> followers = new ArrayList<>(), following = new ArrayList<>();
            for (JSONObject c : users()) {
                if (follows(c, id)) followers.add(icon(c));
                if (follows(u, c.getLong("account_id"))) following.add(icon(c));
            }
            if (s.length == 1) {
                JSONObject j = icon(u).put("followees", following.size()).put("followers", followers.size())
                        .put("blurb", u.opt("blurb"));
                send(x, 200, "text/html", "<!DOCTYPE html><html><head><title>" + u.getString("handle")
                        + "</title></head><body><script>window.Page = {\"user\":" + j + ",\"followingConfig\":{\"enabled\":true}};</script></body></html>");
            } else if (s.length == 3 && s[2].equals("json") && s[1].equals("performances"))
                json(x, page(map(perfs(p -> p.optLong("owner") == id)), off, size, "list", "next_offset"));
            else if (s.length == 3 && s[2].equals("json") && (s[1].equals("followers") || s[1].equals("following")))
                json(x, page(s[1].equals("followers") ? followers : following, off, size, "list", "next_offset"));
            else send(x, 404, "text/plain", "not found");
        }
    }

    /** One performance as the site's lists give it. */
    static JSONObject perf(JSONObject p) throws Exception {
        String k = p.getString("key"), par = p.optString("parent", null);
        JSONObject o = user(p.getLong("owner"));
        List<JSONObject> kids = perfs(c -> k.equals(c.optString("parent")));
        JSONArray others = new JSONArray();
        if (par != null) others.put(icon(user(byKey(par).getLong("owner"))));
        for (JSONObject c : kids) others.put(icon(user(c.getLong("owner"))));
        int n = kids.size();
        JSONObject j = new JSONObject().put("key", k).put("arr_key", p.getString("song")).put("title", song(p, 0))
                .put("artist", song(p, 1)).put("message", p.optString("msg"))
                .put("stats", new JSONObject().put("total_loves", p.getInt("loves")).put("total_listens", p.getInt("listens")))
                .put("cover_url", MEDIA + "pic/" + k + ".png").put("created_at", p.getString("at"))
                .put("performed_by", o.getString("handle") + (n == 0 ? "" : n == 1 ? " + 1 collab" : " + " + n + " collabs"))
                .put("type", p.has("video") ? "video" : "audio").put("app_uid", p.optString("app", "sing"))
                .put("owner", icon(o)).put("other_performers", others)
                .put("media_url", mediaUrl(k + ".m4a", p.optBoolean("enc")));
        if (p.has("video")) j.put("video_media_mp4_url", mediaUrl(k + ".mp4", p.optBoolean("enc")));
        return j;
    }

    /** A media URL, plain or in SmuleDecrypt's form: "e:" + Base64(RC4(url, KEY)). */
    static String mediaUrl(String file, boolean enc) {
        String url = MEDIA + "media/" + file;
        if (!enc) return url;
        byte[] k = SmuleDecrypt.KEY.getBytes(StandardCharsets.UTF_8), d = url.getBytes(StandardCharsets.UTF_8);
        int[] S = new int[256];
        for (int i = 0; i < 256; i++) S[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + S[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = S[i]; S[i] = S[j]; S[j] = t;
        }
        for (int n = 0, i = 0, j = 0; n < d.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + S[i]) & 0xff;
            int t = S[i]; S[i] = S[j]; S[j] = t;
            d[n] ^= S[(S[i] + S[j]) & 0xff];
        }
        return "e:" + Base64.getEncoder().encodeToString(d);
    }

    // ---- the app's own server ----

    static void appServer(HttpExchange x) throws Exception {
        String mode = System.getProperty("standin.server", "");
        if (mode.equals("down")) { send(x, 500, "text/plain", "server down"); return; }
        JSONObject in = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String a = in.optString("action");
        JSONObject r = new JSONObject();
        if (a.equals("getAuth")) {
            if (mode.equals("refuse")) r.put("error", true).put("msg", "auth refused");
            else {
                String t = UUID.randomUUID().toString();
                tokens.add(t);
                r.put("sessionToken", t);
            }
        } else if (a.equals("checkUpdate")) {
            JSONObject u = data.getJSONObject("update");
            r.put("msg", u.getString("msg"))
                    .put("versionCode", Integer.getInteger("standin.versionCode", u.getInt("versionCode")))
                    .put("forceupdate", Boolean.parseBoolean(System.getProperty("standin.forceupdate", "" + u.getBoolean("forceupdate"))));
        } else if (a.equals("recentlist")) {
            JSONArray d = new JSONArray();
            for (JSONObject p : perfs(p -> !p.has("parent"))) {
                if (d.length() == 20) break;
                JSONObject j = perf(p), o = j.getJSONObject("owner");
                int n = perfs(c -> p.optString("key").equals(c.optString("parent"))).size();
                JSONObject join = new JSONObject().put("accountId", o.get("account_id")).put("title", j.get("title"))
                        .put("artist", j.get("artist")).put("message", j.get("message")).put("coverUrl", j.get("cover_url"))
                        .put("totalLoves", p.getInt("loves")).put("totalListens", p.getInt("listens"))
                        .put("createdAt", p.getString("at").replaceAll("(\\d+)-(\\d+)-(\\d+)T(.*)Z", "$3-$2-$1 $4"))
                        .put("childCount", n).put("video", p.has("video"));
                d.put(new JSONObject().put("performanceKey", j.get("key")).put("title", j.get("title"))
                        .put("artist", j.get("artist")).put("handle", o.get("handle")).put("coverArt", j.get("cover_url"))
                        .put("childCount", String.valueOf(n)).put("joindata", join.toString()));
            }
            r.put("error", false).put("data", d);
        } else if (a.equals("getSongList")) {
            String t = in.optString("sessionToken");
            if (!tokens.contains(t)) r.put("error", true).put("msg", "session expired, sign in again");
            else if (!data.getJSONObject("songs").has(in.optString("arrKey"))) r.put("error", true).put("msg", "unknown song " + in.optString("arrKey"));
            else r.put("error", false).put("apiurl", API).put("ua", "StandInSongClient/1.0")
                    .put("data", new JSONObject().put("arrKey", in.getString("arrKey")).put("offset", in.optInt("offset"))
                            .put("type", in.optString("type")).put("session", t).toString());
        } else r.put("error", true).put("msg", "unknown action " + a);
        json(x, r);
    }

    // ---- Smule's song-list API ----

    static void api(HttpExchange x) throws Exception {
        JSONObject in = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!tokens.contains(in.optString("session"))) {
            json(x, new JSONObject().put("status", new JSONObject().put("code", 51).put("message", "session not valid")));
            return;
        }
        boolean video = in.optString("type").equals("video");
        String key = in.optString("arrKey");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject p : perfs(p -> key.equals(p.optString("song")) && (!video || p.has("video")))) {
            JSONObject j = perf(p), o = j.getJSONObject("owner");
            l.add(new JSONObject().put("app", j.get("app_uid")).put("performanceKey", j.get("key"))
                    .put("accountIcon", new JSONObject().put("accountId", o.get("account_id")).put("handle", o.get("handle")))
                    .put("title", j.get("title")).put("artist", j.get("artist")).put("message", j.get("message"))
                    .put("totalLoves", p.getInt("loves")).put("totalListens", p.getInt("listens"))
                    .put("coverUrl", j.get("cover_url")).put("createdAt", java.time.Instant.parse(p.getString("at")).getEpochSecond())
                    .put("childCount", perfs(c -> p.optString("key").equals(c.optString("parent"))).size())
                    .put("video", p.has("video")));
        }
        json(x, new JSONObject().put("status", new JSONObject().put("code", 0).put("message", "ok"))
                .put("data", page(l, in.optInt("offset"), API_PAGE, "performanceIcons", "next")));
    }

    // ---- media and pictures ----

    static void media(HttpExchange x, String file) throws Exception {
        JSONObject p = byKey(file.replaceAll("\\.(m4a|mp4)$", ""));
        String kind = file.endsWith(".m4a") ? "audio" : "video";
        int status = data.getJSONObject("media_status").optInt(file, 200);
        if (p == null || !p.has(kind) || !file.matches("\\w+\\.(m4a|mp4)")) { send(x, 404, "text/plain", "no such file"); return; }
        if (status != 200) { send(x, status, "text/plain", "media error " + status); return; }
        byte[] b = new byte[p.getInt(kind)];
        // Media bodies are pseudo-random bytes of the length standin.json gives, seeded by the
        // file name so every request and resumed range sees the same bytes, not real audio or
        // video as media.smule.com serves.
        new Random(file.hashCode()).nextBytes(b);
        String range = x.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-\\d*") ? Integer.parseInt(range.replaceAll("bytes=(\\d+)-\\d*", "$1")) : 0;
        int code = 200;
        if (from > 0 && from < b.length) {
            code = 206;
            x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
        } else from = 0;
        x.getResponseHeaders().add("Content-Type", kind.equals("audio") ? "audio/mp4" : "video/mp4");
        x.getResponseHeaders().add("Accept-Ranges", "bytes");
        x.sendResponseHeaders(code, b.length == from ? -1 : b.length - from);
        long slow = Long.getLong("standin.slowMs", 0);
        try (OutputStream o = x.getResponseBody()) {
            for (int i = from; i < b.length; i += 4096) {
                o.write(b, i, Math.min(4096, b.length - i));
                o.flush();
                if (slow > 0) Thread.sleep(slow);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away (pause or cancel)
        }
    }

    /** /pic/<handle or performance key>.png: a solid square, each in its own colour. */
    static void pic(HttpExchange x, String file) throws Exception {
        String name = file.replaceAll("\\.png$", "");
        List<String> names = new ArrayList<>();
        for (JSONObject u : users()) names.add(u.getString("handle"));
        for (JSONObject p : perfs(p -> true)) names.add(p.optString("key"));
        int i = names.indexOf(name);
        if (i < 0 || !file.endsWith(".png")) { send(x, 404, "text/plain", "no such picture"); return; }
        byte[] b;
        synchronized (pics) {
            b = pics.get(name);
            if (b == null) {
                BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                int c = Color.HSBtoRGB((i * 0.618034f) % 1f, 0.65f, 0.85f);
                for (int y = 0; y < 96; y++) for (int z = 0; z < 96; z++) img.setRGB(z, y, c);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                ImageIO.write(img, "png", o);
                pics.put(name, b = o.toByteArray());
            }
        }
        x.getResponseHeaders().add("Content-Type", "image/png");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    // ---- data helpers ----

    static List<JSONObject> users() {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = data.optJSONArray("users");
        for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static JSONObject user(long id) {
        for (JSONObject u : users()) if (u.optLong("account_id") == id) return u;
        return null;
    }

    static boolean follows(JSONObject u, long id) {
        JSONArray f = u.optJSONArray("follows");
        for (int i = 0; i < f.length(); i++) if (f.optLong(i) == id) return true;
        return false;
    }

    static JSONObject icon(JSONObject u) throws Exception {
        return new JSONObject().put("account_id", u.getLong("account_id")).put("handle", u.getString("handle"))
                .put("pic_url", MEDIA + "pic/" + u.getString("handle") + ".png");
    }

    /** Performances that pass the test, newest first. */
    static List<JSONObject> perfs(Predicate<JSONObject> test) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = data.optJSONArray("performances");
        for (int i = 0; i < a.length(); i++) if (test.test(a.optJSONObject(i))) l.add(a.optJSONObject(i));
        l.sort((m, n) -> n.optString("at").compareTo(m.optString("at")));
        return l;
    }

    static JSONObject byKey(String k) {
        List<JSONObject> l = perfs(p -> p.optString("key").equals(k));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Title (0), artist (1), or -1: both. */
    static String song(JSONObject p, int i) {
        JSONArray t = data.optJSONObject("songs").optJSONArray(p.optString("song"));
        return i < 0 ? t.optString(0) + " " + t.optString(1) : t.optString(i);
    }

    static String song(JSONObject p) {
        return song(p, -1);
    }

    static List<JSONObject> map(List<JSONObject> l) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject p : l) r.add(perf(p));
        return r;
    }

    /** Items [offset, offset + size) (size 0: PAGE); next is 0 on the last page. */
    static JSONObject page(List<JSONObject> l, int offset, int size, String list, String next) throws Exception {
        int end = Math.min(l.size(), Math.max(offset, 0) + (size > 0 ? size : PAGE));
        return new JSONObject().put(list, new JSONArray(l.subList(Math.min(Math.max(offset, 0), end), end)))
                .put(next, end < l.size() ? end : 0);
    }

    static int num(String s) {
        try { return Integer.parseInt(s); } catch (RuntimeException e) { return 0; }
    }

    static void json(HttpExchange x, JSONObject j) throws Exception {
        send(x, 200, "application/json; charset=utf-8", j.toString());
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
