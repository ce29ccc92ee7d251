/*
 * STAND-IN, not part of the app: this replaces the app's server (the REST API under serverUrl, the static-file
 * host under staticUrl and the upload store) for runs and tests on this machine. It keeps its data in memory,
 * starts from stubs/backend/seed.json and answers from that data and from what earlier requests stored.
 * SMS codes are printed on System.out ("SMS <phone> <code>"), in the place of the SMS gateway.
 * Run: java -cp target/test-classes:<gson jar> backend.Backend [port]   (default 18080, binds 127.0.0.1)
 * Properties: backend.seed (seed file), prosody.config / env PROSODY_CONFIG (default stubs/xmpp/prosody.cfg.lua: each
 * token issued becomes the user's chat password through prosodyctl register, as the app logs in to chat with it),
 * prosody.domain (default localhost), backend.tokenTtl (ms), backend.wxOpenid (the device's WeChat user).
 */
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backend implements HttpHandler {
    static final int PAGE = 20;
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RND = new SecureRandom();
    static final Set<String> PRIVATE = new HashSet<>(Arrays.asList("password", "email", "wxOpenid", "pushId", "fundStages", "views"));

    /** An API error: HTTP status plus the {errorCode, errorDesc} body. */
    static class Err extends RuntimeException {
        final int status, code;
        Err(int status, int code, String desc) { super(desc); this.status = status; this.code = code; }
    }
    static Err notFound(String what) { return new Err(404, 20001, what + "不存在"); }
    static Err bad(String desc) { return new Err(400, 10001, desc); }

    /** Binary answer (uploads, images, files). */
    static class Blob {
        final String type; final byte[] data;
        Blob(String type, byte[] data) { this.type = type; this.data = data; }
    }

    interface H { Object h(Req r) throws Exception; }
    static class Route {
        final String method; final String[] segs; final boolean auth; final H h;
        Route(String method, String[] segs, boolean auth, H h) { this.method = method; this.segs = segs; this.auth = auth; this.h = h; }
    }

    /** One request: path captures, query params (GET/DELETE) and JSON body (POST/PUT), the caller's user id. */
    static class Req {
        String method, path, token; byte[] raw = new byte[0]; Long me;
        final Map<String, String> p = new HashMap<>();
        final Map<String, List<String>> q = new LinkedHashMap<>();
        JsonObject body = new JsonObject();
        HttpExchange ex;

        List<String> vals(String k) {
            List<String> v = new ArrayList<>(q.getOrDefault(k, Collections.emptyList()));
            JsonElement e = body.get(k);
            if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) { if (!x.isJsonNull()) v.add(x.isJsonPrimitive() ? x.getAsString() : x.toString()); }
            else if (e != null && !e.isJsonNull()) v.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
            return v;
        }
        boolean has(String k) { return !vals(k).isEmpty(); }
        String s(String k) { List<String> v = vals(k); return v.isEmpty() ? null : v.get(0); }
        /** Values of a list param: repeated keys, comma lists and [a, b] forms. */
        List<String> ls(String k) {
            List<String> out = new ArrayList<>();
            for (String v : vals(k)) for (String x : v.replace("[", "").replace("]", "").replace("\"", "").split(","))
                if (!x.trim().isEmpty()) out.add(x.trim());
            return out;
        }
        List<Long> ll(String k) { return ls(k).stream().map(x -> num(k, x)).map(Double::longValue).collect(Collectors.toList()); }
        long l(String k, long d) { String v = s(k); return v == null || v.isEmpty() ? d : num(k, v).longValue(); }
        double d(String k, double d) { String v = s(k); return v == null || v.isEmpty() ? d : num(k, v); }
        boolean b(String k) { String v = s(k); return "true".equals(v) || "1".equals(v); }
        String need(String k) { String v = s(k); if (v == null || v.trim().isEmpty()) throw bad("缺少参数 " + k); return v; }
        long id(String k) { return num(k, p.get(k).replaceAll("@!.*", "")).longValue(); }
        int page() { return (int) Math.max(1, l("page", 1)); }
        static Double num(String k, String v) {
            try { return Double.valueOf(v.trim()); } catch (NumberFormatException e) { throw bad("参数错误 " + k); }
        }
    }

    final int port;
    final String base;
    HttpServer server;
    final List<Route> routes = new ArrayList<>();
    JsonObject seed;
    final Map<Long, JsonObject> users = new LinkedHashMap<>(), startups = new LinkedHashMap<>();
    final Map<String, long[]> tokens = new HashMap<>();           // token -> {userId, expireAt}
    final Map<String, JsonObject> sms = new HashMap<>();          // trId -> {phone, code, type}
    final Map<String, JsonObject> wxPending = new HashMap<>();    // trId -> wechatUser
    final Set<String> wxCodes = new HashSet<>();
    final Map<Long, Set<String>> contactBooks = new HashMap<>();  // uploaded phone numbers per user
    final Set<String> imContacts = new HashSet<>();               // "a:b", a < b
    final Map<Long, JsonObject> prefers = new HashMap<>();
    final Map<String, Blob> files = new HashMap<>();
    final Map<String, String> uploadTypes = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final List<JsonObject> follows = new ArrayList<>(), intros = new ArrayList<>(), hellos = new ArrayList<>(),
            planApplies = new ArrayList<>(), commitments = new ArrayList<>(), leads = new ArrayList<>(),
            notifications = new ArrayList<>(), views = new ArrayList<>(), campApplications = new ArrayList<>(),
            refers = new ArrayList<>(), feedbacks = new ArrayList<>();
    long seq = 10000;

    public Backend(int port) throws IOException {
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
        load(Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json")));
        routes();
    }

    /** Starts a backend on 127.0.0.1:port and returns it. */
    public static Backend start(int port) throws IOException {
        Backend b = new Backend(port);
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        b.server.createContext("/", b);
        b.server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        b.server.start();
        return b;
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("backend listening on http://127.0.0.1:" + port);
    }

    // ------------------------------------------------------------------ seed data

    void load(Path file) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{base}", base)).getAsJsonObject();
        for (JsonElement e : arr(seed, "users")) users.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        for (JsonElement e : arr(seed, "startups")) startups.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        for (JsonElement e : arr(seed, "follows")) {
            JsonArray f = e.getAsJsonArray();
            follows.add(o("userId", f.get(0).getAsLong(), "entityType", f.get(1).getAsString(), "entityId", f.get(2).getAsLong(), "createdAt", now()));
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("contactBooks").entrySet())
            contactBooks.put(Long.valueOf(e.getKey()), arr(e.getValue()).asList().stream().map(x -> norm(x.getAsString())).collect(Collectors.toCollection(HashSet::new)));
        for (JsonElement e : arr(seed, "imContacts")) addImContact(e.getAsJsonArray().get(0).getAsLong(), e.getAsJsonArray().get(1).getAsLong());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("prefers").entrySet()) prefers.put(Long.valueOf(e.getKey()), e.getValue().getAsJsonObject());
        list(seed, "intros", intros); list(seed, "commitments", commitments); list(seed, "notifications", notifications);
        list(seed, "campApplications", campApplications);
        byte[] video = Files.readAllBytes(file.resolveSibling("placeholder.mp4"));  // one placeholder clip for every seed video link
        for (JsonObject s : startups.values()) for (JsonElement m : arr(s, "productMedia")) {
            String link = str(m.getAsJsonObject(), "link");
            if ("Video".equals(str(m.getAsJsonObject(), "type")) && link.startsWith(base + "/files/")) files.put(link.substring(link.lastIndexOf('/') + 1), new Blob("video/mp4", video));
        }
        try (ByteArrayOutputStream bo = new ByteArrayOutputStream(); ZipOutputStream z = new ZipOutputStream(bo)) {
            // the update download: a stand-in package, as no APK is built here
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write(("stand-in update package " + str(seed.getAsJsonObject("update"), "ver")).getBytes(StandardCharsets.UTF_8));
            z.closeEntry(); z.finish();
            String url = str(seed.getAsJsonObject("update"), "url");
            files.put(url.substring(url.lastIndexOf('/') + 1), new Blob("application/vnd.android.package-archive", bo.toByteArray()));
        }
    }

    void list(JsonObject src, String key, List<JsonObject> to) {
        for (JsonElement e : arr(src, key)) { JsonObject x = e.getAsJsonObject(); if (!x.has("id")) x.addProperty("id", ++seq); to.add(x); }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    void on(String spec, H h) {
        String[] mp = spec.split(" ", 2);
        boolean auth = mp[0].endsWith("!");
        routes.add(new Route(mp[0].replace("!", ""), mp[1].substring(1).split("/"), auth, h));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Req r = parse(ex);
            Object res;
            synchronized (this) { res = dispatch(r); }
            if (res instanceof Blob) { type = ((Blob) res).type; out = ((Blob) res).data; }
            else out = res == null ? new byte[0] : G.toJson(j(res)).getBytes(StandardCharsets.UTF_8);
        } catch (Err e) {
            status = e.status;
            out = G.toJson(o("errorCode", e.code, "errorDesc", e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = G.toJson(o("errorCode", 500, "errorDesc", "服务器错误: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getRawPath().trim().replaceAll("(/|%20)+$", "");
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) for (String kv : query.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
            r.q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        r.raw = ex.getRequestBody().readAllBytes();
        if (r.raw.length > 0 && r.raw[0] == '{') {
            try {
                JsonElement b = JsonParser.parseString(new String(r.raw, StandardCharsets.UTF_8));
                if (b.isJsonObject()) r.body = b.getAsJsonObject();
            } catch (JsonParseException ignored) { }
        }
        r.token = r.s("access_token");
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (r.token == null && h != null) r.token = h.replaceFirst("(?i)^(Bearer|token)\\s+", "").trim();
        return r;
    }

    Object dispatch(Req r) throws Exception {
        long[] t = r.token == null ? null : tokens.get(r.token);
        if (t != null && t[1] > System.currentTimeMillis()) r.me = t[0];
        String[] segs = r.path.isEmpty() ? new String[]{""} : r.path.substring(1).split("/");
        boolean pathKnown = false;
        for (Route rt : routes) {
            if (rt.segs.length != segs.length) continue;
            r.p.clear();
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) {
                String s = URLDecoder.decode(segs[i], "UTF-8").trim();
                if (rt.segs[i].startsWith("{")) r.p.put(rt.segs[i].substring(1, rt.segs[i].length() - 1), s);
                else ok = rt.segs[i].equals(s);
            }
            if (!ok) continue;
            pathKnown = true;
            if (!rt.method.equals(r.method)) continue;
            if (rt.auth && r.me == null) throw new Err(401, 20104, "登录已过期，请重新登录");
            return rt.h.h(r);
        }
        throw pathKnown ? new Err(405, 40500, "不支持的请求方法") : new Err(404, 40400, "接口不存在: " + r.path);
    }

    // ------------------------------------------------------------------ routes

    void routes() {
        // account, login, register, SMS
        on("POST /sms/request", this::smsRequest);
        on("POST /sms/validate", r -> { checkSms(r); return o(); });
        on("POST /register", this::register);
        on("POST /login", this::login);
        on("POST /sms/login", r -> issue(userByPhone(str(checkSms(r), "phone"))));
        on("POST /wxapp/login", this::wxLogin);
        on("POST /wxapp/register", this::wxRegister);
        on("POST! /wxapp/bind", this::wxBind);
        on("POST! /mobile/bind", this::mobileBind);
        on("POST! /push/bind", r -> { user(r.me).addProperty("pushId", r.s("pushId")); return o(); });
        on("GET! /logout", r -> { tokens.remove(r.token); return o(); });
        on("GET! /accounts", this::accounts);
        // me and preference
        on("GET! /me", r -> userView(user(r.me), r.me));
        on("PUT! /me", this::putMe);
        on("GET! /me/prefer", r -> preferView(r.me));
        on("PUT! /me/prefer", this::putPrefer);
        on("PUT! /me/prefer/hides", r -> { prefer(r.me).addProperty("hides", Optional.ofNullable(r.s("hides")).orElse("")); return o(); });
        on("GET! /op_startups", r -> page(r, startups.values().stream().filter(s -> operators(s).contains(r.me)), s -> startupView(s, r.me)));
        // startups
        on("GET /startups_list/{list}", this::startupsList);
        on("GET /succeeds", this::succeeds);
        on("GET /startups/{id}", this::startupDetail);
        on("GET /startups/{id}/followers", r -> page(r, followers("Startup", startup(r.id("id"))), u -> userView(u, r.me)));
        on("GET /startups/{id}/intros", this::startupIntros);
        on("GET /startups/{id}/views", this::startupViews);
        on("GET /startups/{id}/raisings/{rid}/records", r -> raisingView(startup(r.id("id")), true));
        on("GET /startups/{id}/raisings/{rid}", r -> raisingView(startup(r.id("id")), true));
        on("GET! /my/lastCommitment", this::lastCommitment);
        on("GET! /my/leadRaising", r -> leads.stream().filter(l -> lng(l, "userId") == r.me && lng(l, "startupId") == r.l("startupId", 0)
                && Objects.equals(str(l, "raisingId"), r.s("raisingId"))).reduce((a, b) -> b).orElse(null));
        on("POST! /commitments", this::commit);
        on("GET /search/startups", r -> page(r, startups.values().stream().filter(s -> !s.has("unlisted") && matches(r.s("keyword"), s, "name", "companyDesc", "product", "tags")), s -> startupView(s, r.me)));
        on("POST! /intros", this::intro);
        on("POST! /plans/apply", this::planApply);
        on("GET /stats/category", r -> statsCategory());
        on("GET /hots/location", r -> seed.get("locations"));
        on("GET /topics", r -> page(r, arr(seed, "topics").asList().stream().map(JsonElement::getAsJsonObject), t -> t));
        on("GET /api/data/specials", r -> seed.get("specials"));
        // investors and users
        on("GET /investors_list/{list}", this::investorsList);
        on("GET /search/users", r -> page(r, users.values().stream().filter(u -> matches(r.s("keyword"), u, "name", "intro", "description", "concept", "tags")), u -> userView(u, r.me)));
        on("GET /users/{id}", r -> userView(user(r.id("id")), r.me));
        on("GET /user/{id}", r -> userView(user(r.id("id")), r.me));
        on("GET /{kind}/{id}/roles/{type}", this::roles);
        on("POST! /refers/startup", this::refer);
        on("POST! /hellos", this::hello);
        on("GET /users/{id}/intros", this::userIntros);
        on("GET /users/{id}/followings", this::followings);
        on("GET /users/{id}/followers", r -> page(r, followers("User", user(r.id("id"))), u -> userView(u, r.me)));
        on("GET! /my/followers", r -> page(r, followers("User", user(r.me)), u -> userView(u, r.me)));
        // incubators
        on("GET /incubators", this::incubators);
        on("GET! /camps/applications", r -> page(r, campApplications.stream().filter(a -> lng(a, "userId") == r.me).sorted(newest("createdAt")),
                a -> o("id", id(a), "camp", startupView(startup(lng(a, "campId")), r.me), "status", a.get("status"), "note", a.get("note"), "createdAt", a.get("createdAt"))));
        // follows
        on("POST! /follows", this::follow);
        on("DELETE! /follows", r -> { follows.removeIf(f -> lng(f, "userId") == r.me && str(f, "entityType").equals(r.need("entityType")) && lng(f, "entityId") == r.l("entityId", 0)); return o(); });
        on("GET /relationships", r -> page(r, follows.stream().filter(f -> lng(f, "userId") == r.l("userId", r.me == null ? 0 : r.me)
                && str(f, "entityType").equals(r.s("entityType")) && r.ll("entityIds").contains(lng(f, "entityId"))), f -> f));
        // relations
        on("POST! /relation/contacts", this::uploadContacts);
        on("GET! /relation/reverse", this::relationReverse);
        on("GET! /relation/rank", this::relationRank);
        on("GET! /friends", r -> page(r, friends(r.me).stream().map(this::user), u -> userView(u, r.me)));
        on("GET! /degree2", r -> page(r, users.values().stream().filter(u -> degree(r.me, id(u)) == 2), u -> userView(u, r.me)));
        on("GET! /mutual/users/{id}", r -> page(r, mutuals(r.me, user(r.id("id"))).stream().map(this::user), u -> userView(u, r.me)));
        on("GET! /mutual/startups/{id}", this::mutualStartup);
        // notifications
        on("GET! /notifications", r -> page(r, notifications.stream().filter(n -> lng(n, "to") == r.me && lng(n, "time") > r.l("since", 0)).sorted(newest("time")), this::notificationView));
        on("POST! /notifications/{id}/audit", this::audit);
        on("POST! /notifications/{id}/contact", r -> { JsonObject n = notification(r); if (n.has("from")) addImContact(r.me, lng(n, "from")); n.addProperty("read", true); return o(); });
        // storage, files, images
        on("POST! /storage/request", this::storageRequest);
        on("PUT /storage/upload/{key}", this::upload);
        on("GET /files/{key}", r -> Optional.ofNullable(files.get(r.p.get("key").replaceAll("@!.*", ""))).orElseThrow(() -> notFound("文件")));
        on("GET /img/{name}", r -> image(r.p.get("name").replaceAll("@!.*", "")));
        on("GET /resources/startups/{id}/media/{mid}", this::media);
        // chat roster
        on("GET! /roster", r -> page(r, imContactsOf(r.me).stream().map(this::user), this::contactModel));
        // static host and update info
        on("GET /static/{name}", this::staticFile);
        on("GET /enroll/{name}", r -> html(str(seed.getAsJsonObject("pages"), "/enroll/" + r.p.get("name"))));
        on("GET /camps/apply-member", r -> html(str(seed.getAsJsonObject("pages"), "/camps/apply-member").replace("{campIds}", String.valueOf(r.s("campIds")))));
        on("GET /update", r -> seed.get("update"));
        on("POST /videos/convert/mobile", r -> {  // a mobile HTML5 player page for the link
            String url = r.need("url").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
            return o("url", r.s("url"), "html", "<!DOCTYPE html><html><body style=\"margin:0;background:#000\"><video src=\"" + url + "\" width=\"" + r.l("width", 320)
                    + "\" height=\"" + r.l("height", 240) + "\" controls" + (r.b("autoplay") ? " autoplay" : "") + "></video></body></html>");
        });
        on("POST /feedbacks", r -> add(feedbacks, o("userId", r.me, "content", r.need("content"), "contact", r.s("contact"), "createdAt", now())));
    }

    // ------------------------------------------------------------------ account

    Object smsRequest(Req r) {
        String phone = norm(r.need("phone")), type = Optional.ofNullable(r.s("type")).orElse("Register");
        if (!phone.matches("1\\d{10}")) throw bad("手机号格式错误");
        JsonObject u = findByPhone(phone);
        if ("Register".equals(type) && u != null) throw new Err(400, 20103, "该手机号已注册");
        if ("Login".equals(type) && u == null) throw new Err(400, 20105, "该手机号未注册");
        String code = String.format("%06d", RND.nextInt(1000000)), trId = hex(8);
        sms.put(trId, o("phone", phone, "code", code, "type", type));
        System.out.println("SMS " + phone + " " + code);
        return o("trId", trId);
    }

    JsonObject checkSms(Req r) {
        JsonObject s = sms.get(r.need("trId"));
        if (s == null || !str(s, "code").equals(r.s("smsCode"))) throw new Err(400, 20102, "验证码错误");
        return s;
    }

    Object register(Req r) {
        JsonObject s = checkSms(r);
        if (findByPhone(str(s, "phone")) != null) throw new Err(400, 20103, "该手机号已注册");
        JsonObject u = newUser(r.need("name"), r.s("photo"));
        u.addProperty("phone", str(s, "phone"));
        u.addProperty("password", r.need("password"));
        if (r.s("email") != null) u.addProperty("email", r.s("email"));
        sms.remove(r.s("trId"));
        return issue(u);
    }

    Object login(Req r) {
        String account = r.need("account"), pw = r.s("password");
        JsonObject u = users.values().stream().filter(x -> norm(account).equals(str(x, "phone")) || account.equalsIgnoreCase(String.valueOf(str(x, "email"))))
                .findFirst().orElse(null);
        if (u == null || pw == null || !pw.equals(str(u, "password"))) throw new Err(400, 20101, "账号或密码错误");
        return issue(u);
    }

    Object wxLogin(Req r) {
        String openid = wxOpenid(r.need("code"));
        JsonObject u = users.values().stream().filter(x -> openid.equals(str(x, "wxOpenid"))).findFirst().orElse(null);
        if (u != null) return issue(u);
        String trId = hex(8);
        // The profile is built from the openid with a fixed sex, province, city and country, and
        // its unionid is just "u" plus the openid. WeChat's user-info service returns the
        // signed-in user's own profile instead.
        JsonObject wx = o("openid", openid, "unionid", "u" + openid, "nickname", "微信用户" + openid.substring(Math.max(0, openid.length() - 4)), "sex", 1,
                "province", "北京", "city", "北京", "country", "CN", "headimgurl", base + "/img/wx-" + openid + ".png");
        wxPending.put(trId, wx);
        return o("trId", trId, "wechatUser", wx);
    }

    /** The WeChat user of the device: every auth code is single-use and belongs to it. */
    String wxOpenid(String code) {
        if (!wxCodes.add(code)) throw new Err(400, 20107, "微信授权码已失效");
        return System.getProperty("backend.wxOpenid", "wxdevice0001");
    }

    Object wxRegister(Req r) {
        JsonObject wx = wxPending.remove(r.need("trId"));
        if (wx == null) throw new Err(400, 20107, "微信授权已失效");
        JsonObject u = newUser(str(wx, "nickname"), str(wx, "headimgurl"));
        u.addProperty("wxOpenid", str(wx, "openid"));
        return issue(u);
    }

    Object wxBind(Req r) {
        String openid;
        if (r.s("trId") != null) {
            JsonObject wx = wxPending.remove(r.s("trId"));
            if (wx == null) throw new Err(400, 20107, "微信授权已失效");
            openid = str(wx, "openid");
        } else openid = wxOpenid(r.need("code"));
        if (users.values().stream().anyMatch(x -> openid.equals(str(x, "wxOpenid")) && id(x) != r.me)) throw new Err(400, 20106, "该微信已绑定其他账号");
        user(r.me).addProperty("wxOpenid", openid);
        return o();
    }

    Object mobileBind(Req r) {
        JsonObject s = checkSms(r), u = user(r.me);
        JsonObject other = findByPhone(str(s, "phone"));
        if (other != null && other != u) throw new Err(400, 20103, "该手机号已注册");
        u.addProperty("phone", str(s, "phone"));
        if (r.s("password") != null) u.addProperty("password", r.s("password"));
        if (r.s("name") != null) u.addProperty("name", r.s("name"));
        touch(u);
        return o();
    }

    Object accounts(Req r) {
        JsonObject u = user(r.me);
        JsonArray a = new JsonArray();
        if (u.has("phone")) a.add(o("account", str(u, "phone"), "countryCode", "0086", "type", "Mobile", "userId", r.me, "enabled", true, "verified", true));
        if (u.has("email")) a.add(o("account", str(u, "email"), "type", "Email", "userId", r.me, "enabled", true, "verified", false));
        if (u.has("wxOpenid")) a.add(o("account", str(u, "wxOpenid"), "type", "WxApp", "userId", r.me, "enabled", true, "verified", true));
        return o("count", a.size(), "data", a);
    }

    JsonObject newUser(String name, String photo) {
        long id = users.keySet().stream().filter(x -> x < 189).max(Long::compare).orElse(0L) + 1;
        while (users.containsKey(id)) id++;
        JsonObject u = o("id", id, "name", name, "photo", photo, "level", 0, "createdAt", now(), "updatedAt", now());
        users.put(id, u);
        return u;
    }

    /** Issues a token, provisions the user's chat account with it, and returns the login info. */
    JsonObject issue(JsonObject u) {
        String token = hex(16);
        long expireAt = System.currentTimeMillis() + Long.getLong("backend.tokenTtl", 30L * 86400000L);
        tokens.put(token, new long[]{id(u), expireAt});
        provisionChat(id(u), token);
        return o("token", token, "userId", id(u), "expireAt", expireAt, "deviceValid", true);
    }

    /** prosodyctl register <userId> <domain> <token>; skipped when there is no config file or no prosodyctl. */
    static void provisionChat(long userId, String token) {
        String cfg = System.getProperty("prosody.config", System.getenv("PROSODY_CONFIG"));
        File f = new File(cfg != null ? cfg : "stubs/xmpp/prosody.cfg.lua");
        if (!f.isFile()) return;
        try {
            new ProcessBuilder("prosodyctl", "--config", f.getAbsolutePath(), "register", String.valueOf(userId),
                    System.getProperty("prosody.domain", "localhost"), token).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (IOException | InterruptedException ignored) { }
    }

    Object putMe(Req r) {
        JsonObject u = user(r.me);
        for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
            String k = e.getKey().equals("homePage") ? "homepage" : e.getKey().equals("maxInvetAmount") ? "maxInvestAmount" : e.getKey();
            if (e.getValue().isJsonNull() || Arrays.asList("id", "access_token", "password", "phone", "level", "model").contains(k)) continue;
            if (k.equals("residence")) u.add(k, seedTag("locations", e.getValue().getAsLong()));
            else u.add(k, e.getValue());
        }
        touch(u);
        return userView(u, r.me);
    }

    JsonObject prefer(long uid) { return prefers.computeIfAbsent(uid, x -> o("minAmount", 0, "maxAmount", 0)); }

    Object preferView(long me) {
        JsonObject p = prefer(me).deepCopy();
        if (!p.has("hides")) p.addProperty("hides", "");
        p.addProperty("intros", intros.stream().filter(i -> lng(i, "userId") == me).map(i -> str(i, "startupId")).distinct().collect(Collectors.joining(",")));
        p.addProperty("followStartups", follows.stream().filter(f -> lng(f, "userId") == me && "Startup".equals(str(f, "entityType")))
                .map(f -> str(f, "entityId")).collect(Collectors.joining(",")));
        return p;
    }

    Object putPrefer(Req r) {
        JsonObject p = prefer(r.me);
        for (String k : new String[]{"minAmount", "maxAmount"}) if (r.has(k)) p.addProperty(k, r.l(k, 0));
        for (String k : new String[]{"extra", "hides"}) if (r.has(k)) p.addProperty(k, r.s(k));
        for (String k : new String[]{"locs", "cates", "stages"}) if (r.body.has(k) || r.q.containsKey(k))
            p.add(k, j(k.equals("stages") ? r.ls(k) : r.ll(k)));
        return preferView(r.me);
    }

    // ------------------------------------------------------------------ startups

    Object startupsList(Req r) {
        String list = r.p.get("list");
        Long me = r.me;
        if ((list.equals("Following") || list.equals("Created")) && me == null) throw new Err(401, 20104, "登录已过期，请重新登录");
        long since = r.l("since", 0);
        List<Long> cates = r.ll("cates"), res = r.ll("residences");
        List<String> stages = r.ls("fundStages");
        Predicate<JsonObject> f = s -> !"Incubator".equals(str(s, "type")) && (!s.has("unlisted") || list.matches("Following|Created"))  // "unlisted": test-only seed startups, in no public list
                && (cates.isEmpty() || tagIds(s).stream().anyMatch(cates::contains))
                && (stages.isEmpty() || stages.contains(str(s, "fundStage")))
                && (res.isEmpty() || res.contains(tagId(s, "residence")))
                && (since <= 0 || lng(s, "createdAt") > since)
                && (!r.b("connected") && !list.equals("Connected") || degreeOf(me, s) > 0)
                && (r.s("specials") == null || r.ll("specials").stream().anyMatch(x -> longs(s, "specials").contains(x)))
                && (r.s("colleges") == null || r.ll("colleges").stream().anyMatch(x -> longs(s, "colleges").contains(x)));
        List<JsonObject> all = startups.values().stream().filter(f).collect(Collectors.toList());
        switch (list) {
            case "Funding": all.removeIf(s -> !"Funding".equals(str(s, "fundState"))); break;
            case "Hot": all.sort(Comparator.comparingLong((JsonObject s) -> -(lng(s, "views") + 5L * followers("Startup", s).size()))); break;
            case "New": all.sort(newest("createdAt")); break;
            case "Following":
                List<Long> ids = follows.stream().filter(x -> lng(x, "userId") == me && "Startup".equals(str(x, "entityType")))
                        .sorted(newest("createdAt")).map(x -> lng(x, "entityId")).collect(Collectors.toList());
                all.removeIf(s -> !ids.contains(id(s)));
                all.sort(Comparator.comparingInt(s -> ids.indexOf(id(s))));
                break;
            case "Created": all.removeIf(s -> !operators(s).contains(me)); break;
            case "Succeed": all.removeIf(s -> arr(seed, "succeeds").asList().stream().noneMatch(x -> lng(x.getAsJsonObject(), "startupId") == id(s))); break;
            default: break;
        }
        return page(r, all.stream(), s -> startupView(s, me));
    }

    Object succeeds(Req r) {
        List<Long> cates = r.ll("cates");
        return page(r, arr(seed, "succeeds").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(x -> cates.isEmpty() || tagIds(startup(lng(x, "startupId"))).stream().anyMatch(cates::contains)).sorted(newest("createdAt")), x -> {
            JsonObject v = x.deepCopy();
            v.add("startup", startupView(startup(lng(x, "startupId")), r.me));
            return v;
        });
    }

    Object startupDetail(Req r) {
        JsonObject s = startup(r.id("id"));
        if (r.me != null && !operators(s).contains(r.me)) {
            views.removeIf(v -> lng(v, "userId") == r.me && lng(v, "startupId") == id(s));
            views.add(o("userId", r.me, "startupId", id(s), "time", now()));
        }
        JsonObject v = startupView(s, r.me);
        JsonArray rel = new JsonArray();
        startups.values().stream().filter(x -> x != s && !"Incubator".equals(str(x, "type")) && tagIds(x).stream().anyMatch(tagIds(s)::contains))
                .limit(4).forEach(x -> rel.add(brief(x)));
        v.add("relevants", rel);
        return v;
    }

    Object startupIntros(Req r) {
        long sid = id(startup(r.id("id")));
        Map<Long, List<JsonObject>> by = intros.stream().filter(i -> lng(i, "startupId") == sid)
                .collect(Collectors.groupingBy(i -> lng(i, "userId"), LinkedHashMap::new, Collectors.toList()));
        return page(r, by.values().stream().map(l -> l.get(l.size() - 1)).sorted(newest("time")), i -> o("investor", userView(user(lng(i, "userId")), r.me),
                "time", lng(i, "time"), "times", by.get(lng(i, "userId")).size(), "note", str(i, "note")));
    }

    Object startupViews(Req r) {
        long sid = id(startup(r.id("id")));
        return page(r, views.stream().filter(v -> lng(v, "startupId") == sid).sorted(newest("time")).map(v -> user(lng(v, "userId"))), u -> userView(u, r.me));
    }

    Object lastCommitment(Req r) {
        return commitments.stream().filter(c -> lng(c, "userId") == r.me && lng(c, "startupId") == r.l("startupId", 0)
                && (r.s("raisingId") == null || r.s("raisingId").equals(str(c, "raisingId")))).reduce((a, b) -> b)
                .map(this::recordView).orElseThrow(() -> new Err(404, 20002, "没有认投记录"));
    }

    Object commit(Req r) {
        JsonObject s = startup(r.l("startupId", 0));
        JsonObject raising = s.getAsJsonObject("raising");
        if (raising == null || !"Funding".equals(str(s, "fundState")) || !str(raising, "raisingId").equals(r.need("raisingId")))
            throw new Err(400, 20003, "该项目当前没有进行中的融资");
        long amount = r.l("amount", 0);
        boolean any = r.b("acceptAny");
        if (amount <= 0 && !any) throw bad("请填写认投金额");
        JsonObject c = commitments.stream().filter(x -> lng(x, "userId") == r.me && lng(x, "startupId") == id(s)
                && str(raising, "raisingId").equals(str(x, "raisingId"))).findFirst().orElse(null);
        if (c == null) c = add(commitments, o("userId", r.me, "startupId", id(s), "raisingId", str(raising, "raisingId"), "createdAt", now()));
        for (Map.Entry<String, JsonElement> e : o("status", 0, "amount", amount, "share", r.d("share", 0), "acceptAny", any, "note", r.s("note"), "updatedAt", now()).entrySet())
            c.add(e.getKey(), e.getValue());
        if (r.b("leader")) {
            leads.removeIf(l -> lng(l, "userId") == r.me && lng(l, "startupId") == id(s) && str(raising, "raisingId").equals(str(l, "raisingId")));
            add(leads, o("startupId", id(s), "raisingId", str(raising, "raisingId"), "userId", r.me, "audit", "Pending", "valid", true, "leadAmount", amount,
                    "clause", r.s("clause"), "note", r.s("note"), "createdAt", now(), "updatedAt", now()));
        }
        for (long op : operators(s)) notify(op, "InvestApply", "认投申请", user(r.me).get("name").getAsString() + " 认投了 " + str(s, "name"), r.me, id(s));
        return recordView(c);
    }

    JsonObject recordView(JsonObject c) {
        JsonObject v = c.deepCopy();
        v.add("user", brief(user(lng(c, "userId"))));
        return v;
    }

    Object intro(Req r) {
        JsonObject s = startup(r.l("startupId", 0));
        JsonObject i = add(intros, o("userId", r.me, "startupId", id(s), "note", r.s("note"), "time", now()));
        for (long op : operators(s)) notify(op, "IntroApply", "约谈请求", r.s("note"), r.me, id(s)).addProperty("relId", str(i, "id"));
        return i;
    }

    Object planApply(Req r) {
        JsonObject s = startup(r.l("startupId", 0));
        JsonObject a = add(planApplies, o("userId", r.me, "startupId", id(s), "note", r.s("note"), "time", now()));
        for (long op : operators(s)) notify(op, "PlanApply", "申请查看商业计划书", r.s("note"), r.me, id(s)).addProperty("relId", str(a, "id"));
        return a;
    }

    Object statsCategory() {
        JsonArray a = new JsonArray(), cats = new JsonArray();
        cats.add(o("id", 0, "name", "全部"));  // the "all" row (id 0) the app's filter panels show first and select by default
        cats.addAll(arr(seed, "categories"));
        for (JsonElement e : cats) {
            long c = id(e.getAsJsonObject());
            Predicate<JsonObject> in = s -> c == 0 || tagIds(s).contains(c);
            a.add(o("id", c, "name", str(e.getAsJsonObject(), "name"),
                    "startupNew", startups.values().stream().filter(in).filter(s -> lng(s, "createdAt") > System.currentTimeMillis() - 30L * 86400000L).count(),
                    "startupSucceed", arr(seed, "succeeds").asList().stream().filter(x -> in.test(startup(lng(x.getAsJsonObject(), "startupId")))).count(),
                    "startupFunding", startups.values().stream().filter(in).filter(s -> "Funding".equals(str(s, "fundState"))).count(),
                    "investorBehalf", investors().filter(u -> in.test(u) && lng(u, "level") >= 2).count(),
                    "investorPerson", investors().filter(u -> in.test(u) && lng(u, "level") < 2).count()));
        }
        return a;
    }

    // ------------------------------------------------------------------ investors and users

    Stream<JsonObject> investors() { return users.values().stream().filter(u -> lng(u, "level") > 0); }

    Object investorsList(Req r) {
        String list = r.p.get("list");
        List<Long> cates = r.ll("cates"), locs = r.ll("locations");
        List<String> stages = r.ls("fundStages");
        long level = r.l("level", 0);
        boolean connected = r.b("connected") || list.equals("Relation") || list.equals("Connected");
        Stream<JsonObject> st = investors().filter(u -> (cates.isEmpty() || tagIds(u).stream().anyMatch(cates::contains))
                && (stages.isEmpty() || arr(u, "fundStages").asList().stream().anyMatch(x -> stages.contains(x.getAsString())))
                && (locs.isEmpty() || locs.contains(tagId(u, "residence"))) && lng(u, "level") >= level
                && (!connected || degree(r.me, id(u)) > 0) && !Objects.equals(id(u), r.me));
        if (list.equals("Following"))
            st = st.filter(u -> r.me != null && follows.stream().anyMatch(f -> lng(f, "userId") == r.me && "User".equals(str(f, "entityType")) && lng(f, "entityId") == id(u)));
        st = list.equals("New") ? st.sorted(newest("createdAt")) : st.sorted(Comparator.comparingLong(u -> -lng(u, "level")));
        return page(r, st, u -> userView(u, r.me));
    }

    Object roles(Req r) {
        String kind = r.p.get("kind"), type = r.p.get("type");
        JsonArray all;
        if (kind.equals("users")) all = userRoles(user(r.id("id")));
        else if (kind.equals("startups")) all = teamRoles(startup(r.id("id")));
        else throw new Err(404, 40400, "接口不存在: " + r.path);
        return page(r, all.asList().stream().map(JsonElement::getAsJsonObject).filter(x -> type.equals(str(x, "role"))), x -> x);
    }

    Object refer(Req r) {
        JsonObject s = startup(r.l("startupId", 0)), investor = user(r.l("investor", 0));
        JsonObject x = add(refers, o("userId", r.me, "investor", id(investor), "startupId", id(s), "note", r.s("note"), "leader", r.b("leader"), "time", now()));
        notify(id(investor), "StartupRefered", "项目推荐", r.s("note"), r.me, id(s)).addProperty("relId", str(x, "id"));
        return x;
    }

    Object hello(Req r) {
        JsonObject to = user(r.l("userId", 0));
        JsonObject h = add(hellos, o("userId", r.me, "to", id(to), "message", r.s("message"), "time", now()));
        notify(id(to), "HelloApply", "打招呼", r.s("message"), r.me, null).addProperty("relId", str(h, "id"));
        return h;
    }

    Object userIntros(Req r) {
        long uid = id(user(r.id("id")));
        Map<Long, List<JsonObject>> by = intros.stream().filter(i -> lng(i, "userId") == uid)
                .collect(Collectors.groupingBy(i -> lng(i, "startupId"), LinkedHashMap::new, Collectors.toList()));
        return page(r, by.values().stream().map(l -> l.get(l.size() - 1)).sorted(newest("time")), i -> o("startup", startupView(startup(lng(i, "startupId")), r.me),
                "time", lng(i, "time"), "times", by.get(lng(i, "startupId")).size(), "note", str(i, "note")));
    }

    Object followings(Req r) {
        long uid = id(user(r.id("id")));
        String type = Optional.ofNullable(r.s("type")).orElse("Startup");
        Stream<JsonObject> f = follows.stream().filter(x -> lng(x, "userId") == uid && type.equals(str(x, "entityType"))).sorted(newest("createdAt"));
        if (type.equals("User")) return page(r, f.map(x -> user(lng(x, "entityId"))), u -> userView(u, r.me));
        return page(r, f.map(x -> startup(lng(x, "entityId"))), s -> startupView(s, r.me));
    }

    List<JsonObject> followed(long uid) {
        return follows.stream().filter(f -> lng(f, "userId") == uid && "Startup".equals(str(f, "entityType"))).map(f -> startups.get(lng(f, "entityId")))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    List<JsonObject> followers(String type, JsonObject target) {
        return follows.stream().filter(f -> type.equals(str(f, "entityType")) && lng(f, "entityId") == id(target)).sorted(newest("createdAt"))
                .map(f -> users.get(lng(f, "userId"))).filter(Objects::nonNull).collect(Collectors.toList());
    }

    Object incubators(Req r) {
        Set<String> skip = new HashSet<>(Arrays.asList("page", "access_token", "geo"));
        Set<String> keys = new HashSet<>(r.q.keySet());
        keys.addAll(r.body.keySet());
        keys.removeAll(skip);
        return page(r, startups.values().stream().filter(s -> "Incubator".equals(str(s, "type")) && !s.has("unlisted") && keys.stream().allMatch(k -> {
            List<String> want = r.ls(k);
            JsonElement v = s.has(k) ? s.get(k) : s.getAsJsonObject("camp").get(k);
            if (want.isEmpty() || v == null) return true;
            if (v.isJsonObject()) v = v.getAsJsonObject().get("id");
            if (v.isJsonArray()) return v.getAsJsonArray().asList().stream().anyMatch(x -> want.contains(x.isJsonObject() ? str(x.getAsJsonObject(), "id") : x.getAsString()));
            return want.contains(v.getAsString());
        })), s -> startupView(s, r.me));
    }

    Object follow(Req r) {
        String type = r.need("entityType");
        long eid = r.l("entityId", 0);
        if (type.equals("Startup")) startup(eid); else if (type.equals("User")) user(eid);
        JsonObject f = follows.stream().filter(x -> lng(x, "userId") == r.me && str(x, "entityType").equals(type) && lng(x, "entityId") == eid).findFirst().orElse(null);
        if (f != null) return f;
        f = o("userId", r.me, "entityType", type, "entityId", eid, "createdAt", now());
        follows.add(f);
        if (type.equals("User")) notify(eid, "FollowNotify", "新的关注", user(r.me).get("name").getAsString() + " 关注了你", r.me, null);
        return f;
    }

    // ------------------------------------------------------------------ relations (contact books)

    static String norm(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        if (d.startsWith("0086")) d = d.substring(4);
        else if (d.startsWith("86") && d.length() == 13) d = d.substring(2);
        return d;
    }

    Object uploadContacts(Req r) {
        Set<String> book = contactBooks.computeIfAbsent(r.me, x -> new HashSet<>());
        int before = book.size();
        List<String> phones = new ArrayList<>(r.ls("phones"));
        JsonElement cs = r.body.get("contacts");
        if (cs != null && cs.isJsonArray()) for (JsonElement c : cs.getAsJsonArray()) {
            if (c.isJsonPrimitive()) phones.add(c.getAsString());
            else if (c.isJsonObject()) for (String k : new String[]{"phone", "phones", "number", "mobile"})
                if (c.getAsJsonObject().has(k)) for (JsonElement p : arr(c.getAsJsonObject().get(k))) phones.add(p.getAsString());
        }
        for (String p : phones) if (!norm(p).isEmpty()) book.add(norm(p));
        return o("count", book.size(), "added", book.size() - before, "friends", friends(r.me).size());
    }

    Set<Long> friends(long u) {
        String mine = norm(str(user(u), "phone"));
        Set<String> book = contactBooks.getOrDefault(u, Collections.emptySet());
        Set<Long> f = new LinkedHashSet<>();
        for (JsonObject x : users.values()) {
            long id = id(x);
            if (id != u && (book.contains(norm(str(x, "phone"))) || !mine.isEmpty() && contactBooks.getOrDefault(id, Collections.emptySet()).contains(mine))) f.add(id);
        }
        return f;
    }

    /** -2: viewer has not uploaded contacts; 1: friend; 2: friend of a friend; 0: none. Null for guests. */
    Integer degree(Long me, long other) {
        if (me == null) return null;
        if (!contactBooks.containsKey(me)) return -2;
        if (me == other) return 0;
        Set<Long> f = friends(me);
        if (f.contains(other)) return 1;
        for (long x : f) if (friends(x).contains(other)) return 2;
        return 0;
    }

    int degreeOf(Long me, JsonObject s) {
        return team(s).stream().map(t -> degree(me, lng(t, "user"))).filter(d -> d != null && d > 0).min(Integer::compare).orElse(0);
    }

    List<Long> mutuals(long me, JsonObject other) {
        Set<Long> o = friends(id(other));
        return friends(me).stream().filter(o::contains).collect(Collectors.toList());
    }

    Object relationReverse(Req r) {
        String mine = norm(str(user(r.me), "phone"));
        List<JsonObject> who = users.values().stream().filter(u -> id(u) != r.me && !mine.isEmpty()
                && contactBooks.getOrDefault(id(u), Collections.emptySet()).contains(mine)).collect(Collectors.toList());
        JsonArray a = new JsonArray();
        who.stream().limit(4).forEach(u -> a.add(brief(u)));
        return o("relation", who.isEmpty() ? "上传通讯录，找到你人脉中的投资人和项目" : who.size() + "位朋友的通讯录里有你，开启人脉看看他们", "count", who.size(), "users", a);
    }

    Object relationRank(Req r) {
        int mine = friends(r.me).size();
        List<Long> net = users.values().stream().filter(u -> { Integer d = degree(r.me, id(u)); return d != null && d > 0; }).map(Backend::id).collect(Collectors.toList());
        long rank = 1 + users.keySet().stream().filter(u -> friends(u).size() > mine).count();
        return o("relations", mine, "investors", net.stream().filter(u -> lng(user(u), "level") > 0).count(),
                "startups", startups.values().stream().filter(s -> "Funding".equals(str(s, "fundState"))
                        && !"Incubator".equals(str(s, "type")) && !s.has("unlisted") && degreeOf(r.me, s) > 0).count(), "rank", rank, "all", users.size(), "brag", rank * 2 <= users.size());
    }

    Object mutualStartup(Req r) {
        JsonObject s = startup(r.id("id"));
        return page(r, team(s).stream().map(t -> lng(t, "user")).distinct().filter(u -> { Integer d = degree(r.me, u); return d != null && d > 0; }).map(this::user),
                u -> userView(u, r.me));
    }

    // ------------------------------------------------------------------ notifications, chat contacts

    JsonObject notify(long to, String type, String title, String message, Long from, Long startupId) {
        return add(notifications, o("to", to, "type", type, "title", title, "message", message, "from", from, "startupId", startupId, "time", now(), "read", false));
    }

    JsonObject notificationView(JsonObject n) {
        JsonObject v = o("id", id(n), "type", n.get("type"), "title", n.get("title"), "message", n.get("message"), "result", n.get("result"),
                "read", n.has("read") && n.get("read").getAsBoolean(), "time", lng(n, "time"), "relId", n.get("relId"), "props", n.get("props"));
        if (n.has("from")) v.add("user", userView(user(lng(n, "from")), lng(n, "to")));
        if (n.has("startupId")) v.add("startup", brief(startup(lng(n, "startupId"))));
        return v;
    }

    JsonObject notification(Req r) {
        return notifications.stream().filter(n -> id(n) == r.id("id") && lng(n, "to") == r.me).findFirst().orElseThrow(() -> notFound("通知"));
    }

    Object audit(Req r) {
        JsonObject n = notification(r);
        boolean ok = "Accepted".equals(r.need("audit"));
        n.addProperty("result", ok ? "已接受" : "已拒绝");
        n.addProperty("read", true);
        if (n.has("from")) {
            if (ok) addImContact(r.me, lng(n, "from"));
            String type = str(n, "type");
            Long sid = n.has("startupId") ? lng(n, "startupId") : null;
            String name = user(r.me).get("name").getAsString();
            if (type.equals("PlanApply") && ok) planApplies.stream().filter(a -> str(a, "id").equals(str(n, "relId"))).forEach(a -> a.addProperty("accepted", true));
            if (type.equals("PlanApply")) notify(lng(n, "from"), "PlanAudit", "商业计划书申请", name + (ok ? " 同意了" : " 拒绝了") + "你的申请", r.me, sid).addProperty("result", str(n, "result"));
            else if (ok) notify(lng(n, "from"), "AcceptTalk", "约谈已接受", name + " 接受了你的请求", r.me, sid);
        }
        return o("id", id(n), "result", str(n, "result"));
    }

    void addImContact(long a, long b) { if (a != b) imContacts.add(Math.min(a, b) + ":" + Math.max(a, b)); }

    List<Long> imContactsOf(long me) {
        List<Long> out = new ArrayList<>();
        for (String c : imContacts) {
            String[] ab = c.split(":");
            if (Long.parseLong(ab[0]) == me) out.add(Long.valueOf(ab[1])); else if (Long.parseLong(ab[1]) == me) out.add(Long.valueOf(ab[0]));
        }
        return out;
    }

    JsonObject contactModel(JsonObject u) {
        JsonObject role = primaryRole(u);
        return o("id", id(u), "name", u.get("name"), "intro", u.get("intro"), "gender", u.get("gender"), "photo", u.get("photo"), "dealsYr", u.get("dealsYr"),
                "minInvestAmount", u.get("minInvestAmount"), "maxInvestAmount", u.get("maxInvestAmount"), "weibo", u.get("weibo"),
                "primaryStartup", role == null ? null : role.getAsJsonObject("startup").get("id"), "primaryTitle", role == null ? null : role.get("title"),
                "primaryRole", role == null ? null : role.get("role"), "level", lng(u, "level"), "homePage", u.get("homepage"), "concept", u.get("concept"),
                "description", u.get("description"), "founder", lng(u, "founder"), "leader", u.has("leader") && u.get("leader").getAsBoolean(),
                "achievement", u.get("achievement"), "weChat", u.get("wechat"), "updatedAt", lng(u, "updatedAt"));
    }

    // ------------------------------------------------------------------ storage, files, static

    Object storageRequest(Req r) {
        String type = r.need("type").trim(), key = type.toLowerCase() + "-" + hex(8);
        uploadTypes.put(key, Optional.ofNullable(r.s("contentType")).orElse("application/octet-stream"));
        return o("uploadUrl", base + "/storage/upload/" + key, "fetchUrl", base + "/files/" + key, "key", key);
    }

    Object upload(Req r) {
        String key = r.p.get("key"), type = uploadTypes.get(key);
        if (type == null) throw notFound("上传地址");
        files.put(key, new Blob(type, r.raw));
        return null;
    }

    Object media(Req r) throws IOException {
        JsonObject s = startup(r.id("id"));
        long mid = r.id("mid");
        for (String scope : new String[]{"productMedia", "tracMedia", "planMedia"})
            for (JsonElement m : arr(s, scope)) if (id(m.getAsJsonObject()) == mid) {
                if (scope.equals("planMedia") && !planVisible(s, r.me)) throw new Err(403, 20004, "无权查看商业计划书");
                String link = str(m.getAsJsonObject(), "link").replaceAll("@!.*", "");
                if (link.startsWith(base + "/files/") && files.containsKey(link.substring(link.lastIndexOf('/') + 1))) return files.get(link.substring(link.lastIndexOf('/') + 1));
                return image(link.substring(link.lastIndexOf('/') + 1));
            }
        throw notFound("媒体");
    }

    /** Placeholder pictures for the seed's {base}/img/... links: a plain colour block, its colour drawn from the name. */
    Blob image(String name) throws IOException {
        byte[] b = images.get(name);
        if (b == null) {
            System.setProperty("java.awt.headless", "true");
            BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
            g.fillRect(0, 0, 240, 160);
            g.dispose();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", bo);
            images.put(name, b = bo.toByteArray());
        }
        return new Blob("image/png", b);
    }

    Object staticFile(Req r) {
        String name = r.p.get("name");
        if (name.equals("prefer_cates.json")) return seed.get("categories");
        if (name.equals("prefer_locs.json")) { JsonArray a = new JsonArray(); arr(seed, "locations").forEach(x -> { if (id(x.getAsJsonObject()) != 0) a.add(x); }); return a; }
        JsonElement e = seed.getAsJsonObject("static").get(name);
        if (e == null) throw notFound("文件");
        return e;
    }

    static Blob html(String html) {
        if (html == null) throw notFound("页面");
        return new Blob("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ views of users and startups

    JsonObject user(long id) { JsonObject u = users.get(id); if (u == null) throw notFound("用户"); return u; }
    JsonObject startup(long id) { JsonObject s = startups.get(id); if (s == null) throw notFound("项目"); return s; }
    JsonObject findByPhone(String phone) { return users.values().stream().filter(u -> phone.equals(str(u, "phone"))).findFirst().orElse(null); }
    JsonObject userByPhone(String phone) { JsonObject u = findByPhone(phone); if (u == null) throw new Err(400, 20105, "该手机号未注册"); return u; }
    void touch(JsonObject u) { u.addProperty("updatedAt", now()); }

    List<JsonObject> team(JsonObject s) { return arr(s, "team").asList().stream().map(JsonElement::getAsJsonObject).collect(Collectors.toList()); }

    List<Long> operators(JsonObject s) {
        return team(s).stream().filter(t -> Arrays.asList("Founder", "CoFounder", "Incubator").contains(str(t, "role"))).map(t -> lng(t, "user")).collect(Collectors.toList());
    }

    JsonObject brief(JsonObject x) {
        if (startups.get(id(x)) != x)
            return o("model", "User", "id", id(x), "name", x.get("name"), "photo", x.get("photo"), "intro", x.get("intro"), "level", lng(x, "level"), "gender", x.get("gender"));
        return o("model", "Startup", "id", id(x), "name", x.get("name"), "logo", x.get("logo"), "companyDesc", x.get("companyDesc"),
                "stage", x.get("stage"), "fundStage", x.get("fundStage"), "type", x.get("type"), "residence", x.get("residence"));
    }

    /** A startup's team as Role objects (id, role, title, member). */
    JsonArray teamRoles(JsonObject s) {
        JsonArray a = new JsonArray();
        List<JsonObject> t = team(s);
        for (int i = 0; i < t.size(); i++) {
            JsonObject u = users.get(lng(t.get(i), "user"));
            if (u != null) a.add(o("id", id(s) * 1000 + i, "role", str(t.get(i), "role"), "title", t.get(i).get("title"), "current", true, "member", brief(u)));
        }
        return a;
    }

    JsonArray userRoles(JsonObject u) {
        JsonArray a = new JsonArray();
        for (JsonObject s : startups.values()) {
            List<JsonObject> t = team(s);
            for (int i = 0; i < t.size(); i++) if (lng(t.get(i), "user") == id(u))
                a.add(o("id", id(s) * 1000 + i, "role", str(t.get(i), "role"), "title", t.get(i).get("title"), "current", !"Investor".equals(str(t.get(i), "role")), "startup", brief(s)));
        }
        return a;
    }

    JsonObject primaryRole(JsonObject u) {
        return userRoles(u).asList().stream().map(JsonElement::getAsJsonObject).filter(x -> x.get("current").getAsBoolean()).findFirst().orElse(null);
    }

    JsonObject userView(JsonObject u, Long me) {
        JsonObject v = u.deepCopy();
        long id = id(u);
        for (String k : PRIVATE) v.remove(k);
        if (me == null || me != id) v.remove("phone");
        v.addProperty("model", "User");
        long followStartup = follows.stream().filter(f -> lng(f, "userId") == id && "Startup".equals(str(f, "entityType"))).count();
        long followUser = follows.stream().filter(f -> lng(f, "userId") == id && "User".equals(str(f, "entityType"))).count();
        JsonArray roles = userRoles(u);
        v.add("statistic", o("id", id, "invest", roles.asList().stream().filter(x -> "Investor".equals(str(x.getAsJsonObject(), "role"))).count(),
                "following", followStartup + followUser, "follower", followers("User", u).size(), "followStartup", followStartup, "followUser", followUser,
                "intro", intros.stream().filter(i -> lng(i, "userId") == id).count(), "view", lng(u, "views"), "feed", 0, "backer", 0));
        v.add("roles", roles);
        v.add("followings", j(followed(id).stream().map(this::brief).collect(Collectors.toList())));  // the startups shown on a profile
        JsonObject cur = primaryRole(u);
        if (cur != null) v.add("currentRole", cur);
        Integer d = degree(me, id);
        if (d != null) {
            v.addProperty("degree", d);
            if (d > 0 && me != id) {
                List<Long> m = mutuals(me, u);
                v.addProperty("relation", d == 1 ? "你的通讯录好友" : "你们有" + m.size() + "位共同好友");
                v.addProperty("mutualCount", m.size());
                JsonArray ma = new JsonArray();
                m.stream().limit(PAGE).forEach(x -> ma.add(brief(user(x))));
                v.add("mutuals", ma);
            } else if (d == -2 && me != id) v.addProperty("relation", "开启人脉，看看你们的关系");  // the relation row on an investor's profile leads to the upload
        }
        return v;
    }

    JsonObject startupView(JsonObject s, Long me) {
        JsonObject v = s.deepCopy();
        long id = id(s);
        for (String k : new String[]{"team", "specials", "colleges", "views", "portfolio", "pattern"}) v.remove(k);
        v.addProperty("model", "Startup");
        JsonArray members = new JsonArray(), founders = new JsonArray(), investors = new JsonArray(), customers = new JsonArray(), roles = new JsonArray();
        for (JsonElement e : teamRoles(s)) {
            String role = str(e.getAsJsonObject(), "role");
            (role.matches("Founder|CoFounder") ? founders : role.matches("Investor|Incubator") ? investors : role.matches("Customer|Partner|Portfolio") ? customers : members).add(e);
            if (role.matches("Founder|CoFounder")) members.add(e);
        }
        v.add("members", members);
        v.add("founders", founders);
        v.add("investors", investors);
        v.add("customers", customers);
        for (JsonElement e : arr(s, "portfolio"))  // an incubator's own roles: the startups it invested in
            roles.add(o("id", id * 1000 + 500 + roles.size(), "role", "Investor", "title", "孵化", "current", true, "startup", brief(startup(e.getAsLong()))));
        if (roles.size() > 0) v.add("roles", roles);
        v.add("operatorIds", j(operators(s)));
        v.add("statistic", o("id", id, "view", lng(s, "views") + views.stream().filter(x -> lng(x, "startupId") == id).count(),
                "follower", followers("Startup", s).size(), "intro", intros.stream().filter(i -> lng(i, "startupId") == id).count(), "feed", 0, "thumb", 0));
        if (s.has("raising")) v.add("raising", raisingView(s, false));
        if (!planVisible(s, me)) v.remove("planMedia");
        if (me != null) {
            int d = contactBooks.containsKey(me) ? degreeOf(me, s) : -2;
            v.addProperty("degree", d);
            if (d > 0) v.addProperty("relation", (d == 1 ? "团队中有你的通讯录好友" : "团队中有你的二度人脉"));
        }
        return v;
    }

    /** A startup's plan: for viewers whose level reaches its pbp, its team, and those whose plan application it accepted. */
    boolean planVisible(JsonObject s, Long me) {
        return lng(s, "pbp") <= (me == null ? 0 : lng(user(me), "level")) || me != null && (team(s).stream().anyMatch(t -> lng(t, "user") == me)
                || planApplies.stream().anyMatch(a -> lng(a, "userId") == me && lng(a, "startupId") == id(s) && a.has("accepted")));
    }

    JsonObject raisingView(JsonObject s, boolean withRecords) {
        JsonObject ra = s.getAsJsonObject("raising");
        if (ra == null) throw notFound("融资");
        JsonObject v = ra.deepCopy();
        v.remove("leaderId");
        List<JsonObject> recs = commitments.stream().filter(c -> lng(c, "startupId") == id(s) && str(ra, "raisingId").equals(str(c, "raisingId"))).collect(Collectors.toList());
        v.addProperty("raised", lng(ra, "raised") + recs.stream().mapToLong(c -> lng(c, "amount")).sum());
        v.addProperty("investors", lng(ra, "investors") + recs.stream().map(c -> lng(c, "userId")).distinct().count());
        if (ra.has("leaderId")) v.add("leader", brief(user(lng(ra, "leaderId"))));
        if (withRecords) v.add("records", j(recs.stream().map(this::recordView).collect(Collectors.toList())));
        return v;
    }

    // ------------------------------------------------------------------ small helpers

    <T> JsonObject page(Req r, Stream<T> items, Function<T, JsonObject> view) {
        List<T> all = items.collect(Collectors.toList());
        JsonArray a = new JsonArray();
        all.stream().skip((r.page() - 1L) * PAGE).limit(PAGE).forEach(x -> a.add(view.apply(x)));
        return o("count", all.size(), "data", a);
    }

    <T> JsonObject page(Req r, List<T> items, Function<T, JsonObject> view) { return page(r, items.stream(), view); }

    JsonObject add(List<JsonObject> to, JsonObject x) { x.addProperty("id", ++seq); to.add(x); return x; }

    boolean matches(String keyword, JsonObject x, String... keys) {
        if (keyword == null || keyword.trim().isEmpty()) return false;
        String k = keyword.trim().toLowerCase();
        return Arrays.stream(keys).anyMatch(f -> arr(x, f).asList().stream().anyMatch(e -> String.valueOf(e.isJsonObject() ? str(e.getAsJsonObject(), "name") : e.getAsString()).toLowerCase().contains(k)));
    }

    JsonObject seedTag(String list, long id) {
        return arr(seed, list).asList().stream().map(JsonElement::getAsJsonObject).filter(t -> id(t) == id).findFirst().orElseThrow(() -> bad("地区不存在"));
    }

    static List<Long> tagIds(JsonObject x) { return arr(x, "tags").asList().stream().map(t -> id(t.getAsJsonObject())).collect(Collectors.toList()); }
    static List<Long> longs(JsonObject x, String k) { return arr(x, k).asList().stream().map(JsonElement::getAsLong).collect(Collectors.toList()); }
    static Long tagId(JsonObject x, String k) { return x.has(k) && x.get(k).isJsonObject() ? id(x.getAsJsonObject(k)) : null; }
    static Comparator<JsonObject> newest(String k) { return Comparator.comparingLong((JsonObject x) -> -lng(x, k)); }
    static long now() { return System.currentTimeMillis(); }
    static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format("%02x", x)); return sb.toString(); }
    static long id(JsonObject o) { return lng(o, "id"); }
    static long lng(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsLong(); }
    static String str(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString(); }
    static JsonArray arr(JsonObject o, String k) { return arr(o.get(k)); }
    static JsonArray arr(JsonElement e) {
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        if (e != null && !e.isJsonNull()) a.add(e);
        return a;
    }
    static JsonElement j(Object v) { return v instanceof JsonElement ? (JsonElement) v : G.toJsonTree(v); }

    /** A JSON object from key/value pairs; null values are left out (the app's Role reader needs that). */
    static JsonObject o(Object... kv) {
        JsonObject x = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2)
            if (kv[i + 1] != null && !(kv[i + 1] instanceof JsonNull)) x.add((String) kv[i], j(kv[i + 1]));
        return x;
    }
}
