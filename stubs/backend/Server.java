// Stand-in for the app's REST backend, which can't be had here. It serves the apiout/* and apiin/*
// calls the app makes and the images/* files, keeping all state in memory.
// Run: java -cp target/classes backend.Server <port>
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    // signup param:profile key; setter path:param:profile key
    static final String SIGNUP = "sts:Sts age:Age gender:Gdr sex:Sex smk:Smk drk:Drk drg:Drg eth:Eth rlg:Rlg icm:Icm"
            + " city:Cty stt:Stt app:App psn:Per edu:Edu work:Wrk intr:Ist look:Lk4 other:Oth";
    static final String SETTERS = "ab:age:Age ac:status:Sts ad:gender:Gdr ae:sex:Sex af:drink:Drk ag:smoke:Smk ah:drug:Drg"
            + " dm:eth:Eth dn:rlg:Rlg dp:icm:Icm ai:state:Stt ai:city:Cty aj:appearance:App an:personality:Per"
            + " ak:education:Edu al:work:Wrk ao:look4:Lk4 ap:other:Oth am:interest:Ist";
    static final List<String> OLDER = List.of("ay", "be", "br", "bz", "cc", "ci", "ck", "cm"), NEWER = List.of("cd", "ch", "cj", "cn");
    static final Map<String, Integer> DAYS = Map.of("americanbbw.30days", 30, "americanbbw.60days", 60, "americanbbw.120days", 120);
    static final Pattern SID = Pattern.compile("(?:^|[;,\\s])sid=([^;,\\s]+)");
    static final SecureRandom RND = new SecureRandom();

    static class User {
        final String name;
        String psd, token = "";
        boolean icon;
        final Map<String, String> p = new LinkedHashMap<>();
        User(String name, String psd) { this.name = name; this.psd = psd; }
    }
    record Photo(int id, String owner, boolean pub, String name, String desc) {
        String path() { return "images/" + (pub ? "public/" : "private/") + name + ".webp"; }
    }
    record Like(int id, String user, int fid) {}
    record Fav(int id, String from, String to) {}
    record Cmt(int id, int fid, String user, String date, String text) {}
    record Order(String user, String sku, String oid, LocalDateTime odt, LocalDateTime edt) {}
    static class Msg {
        final int id;
        final String sen, rec, text, photo, date = stamp();
        boolean viewed, delS, delR;
        Msg(int id, String sen, String rec, String text, String photo) { this.id = id; this.sen = sen; this.rec = rec; this.text = text; this.photo = photo; }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Photo> photos = new ArrayList<>();
    private final List<Like> likes = new ArrayList<>();
    private final List<Fav> favs = new ArrayList<>();
    private final List<Cmt> cmts = new ArrayList<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<List<String>> reports = new ArrayList<>();
    private int photoSeq, likeSeq, favSeq, cmtSeq, msgSeq;
    private HttpServer http;
    private ExecutorService pool;

    private Server() {}

    public static void main(String[] args) {
        System.out.println("backend on 127.0.0.1:" + start(Integer.parseInt(args[0])).port());
    }

    public static Server start(int port) {
        Server s = new Server();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newFixedThreadPool(8);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized int addPhoto(String owner, boolean isPublic, byte[] webp, String description) {
        return newPhoto(lc(owner), isPublic, webp, description == null ? "" : description).id;
    }

    public synchronized void setIcon(String user, byte[] webp) {
        files.put("images/icons/" + lc(user) + ".webp", webp);
        users.get(lc(user)).icon = true;
    }

    public synchronized String token(String user) { return users.get(lc(user)).token; }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath().substring(1);
            byte[] body = x.getRequestBody().readAllBytes();
            if (path.startsWith("images/")) {
                byte[] img;
                synchronized (this) { img = files.get(path); }
                if (img == null) { x.sendResponseHeaders(404, -1); return; }
                x.getResponseHeaders().set("Content-Type", "image/webp");
                x.sendResponseHeaders(200, img.length);
                x.getResponseBody().write(img);
                return;
            }
            Map<String, String> q = new HashMap<>();
            Map<String, byte[]> up = new HashMap<>();
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) multipart(body, ct, q, up);
            else form(new String(body, UTF_8), q);
            Matcher m = SID.matcher(String.join(";", x.getRequestHeaders().getOrDefault("Cookie", List.of())));
            String out = api(path, q, up, m.find() ? m.group(1) : "", x);
            if (out == null) { x.sendResponseHeaders(404, -1); return; }
            byte[] b = out.getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", (out.startsWith("[") || out.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
        } finally {
            x.close();
        }
    }

    private synchronized String api(String path, Map<String, String> q, Map<String, byte[]> up, String sid, HttpExchange x) {
        User me = users.get(sessions.get(sid));
        if (path.startsWith("apiin/") && me == null) return "00001";
        boolean setter = false;
        for (String t : SETTERS.split(" ")) {
            String[] e = t.split(":");
            if (path.equals("apiin/" + e[0])) {
                setter = true;
                if (q.containsKey(e[1])) me.p.put(e[2], q.get(e[1]));
            }
        }
        if (setter) return "true";
        String name = lc(q.get("name")), code = path.substring(path.indexOf('/') + 1);
        User u = users.get(name);
        int id = num(q.containsKey("lid") ? q.get("lid") : q.get("id")), fid = num(q.get("fid"));
        int dir = OLDER.contains(code) ? -1 : NEWER.contains(code) ? 1 : 0;
        return switch (path) {
            case "apiout/aa" -> name.isEmpty() || s(q, "psd").isEmpty() ? "Parameter_Invalid_Or_Empty"
                    : u == null ? "Login_User_Not_Exist"
                    : !u.psd.equals(q.get("psd")) ? "Login_Invalid_Password_Username" : login(u, x, "Login_Success");
            case "apiout/ab" -> {
                if (u != null) yield "Signup_User_Exist";
                if (!name.matches("[a-z0-9_]{6,18}") || !validPsd(q.get("psd"))) yield "Parameter_Invalid_Or_Empty";
                User n = new User(name, q.get("psd"));
                for (String t : SIGNUP.split(" ")) n.p.put(t.split(":")[1], s(q, t.split(":")[0]));
                users.put(name, n);
                yield login(n, x, "true");
            }
            case "apiout/ac" -> u != null ? "Signup_User_Exist" : "true";
            case "apiout/af" -> {
                if (u == null) yield "User_Not_Existing";
                u.psd = hex(5);
                yield u.psd;
            }
            case "apiin/aa" -> json(profile(me, null));
            case "apiin/da" -> {
                if (!me.psd.equals(q.get("psd1"))) yield "Password_Unmatch";
                if (!validPsd(q.get("psd2"))) yield "false";
                me.psd = q.get("psd2");
                yield "true";
            }
            case "apiin/db" -> {
                deleteUser(me);
                yield "true";
            }
            case "apiin/cx" -> {
                me.token = s(q, "token");
                yield "true";
            }
            case "apiin/dw" -> String.valueOf(orders.stream().anyMatch(o -> o.user.equals(me.name) && o.edt.isAfter(LocalDateTime.now())));
            case "apiin/dv" -> {
                List<Object> l = new ArrayList<>();
                for (Order o : orders)
                    if (o.user.equals(me.name)) l.add(0, obj("SKU", o.sku, "OID", o.oid, "ODT", DATE.format(o.odt), "EDT", DATE.format(o.edt)));
                yield json(l);
            }
            case "apiin/du" -> {
                String o = s(q, "o"), sku = o.startsWith("{") ? field(o, "productId") : s(q, "s"), oid = o.startsWith("{") ? field(o, "orderId") : o;
                Integer days = DAYS.get(sku);
                if (days == null || oid.isEmpty()) yield "false";
                Optional<Order> old = orders.stream().filter(r -> r.oid.equals(oid)).findFirst();
                if (old.isPresent()) yield String.valueOf(old.get().user.equals(me.name));
                LocalDateTime now = LocalDateTime.now().withNano(0);
                LocalDateTime from = orders.stream().filter(r -> r.user.equals(me.name)).map(Order::edt).filter(now::isBefore).max(Comparator.naturalOrder()).orElse(now);
                orders.add(new Order(me.name, sku, oid, now, from.plusDays(days)));
                yield "true";
            }
            case "apiin/ar", "apiin/at" -> json(photos.stream().filter(p -> p.owner.equals(me.name) && p.pub == code.equals("ar")).map(this::photo).toList());
            case "apiin/co" -> json(photos.stream().filter(p -> p.owner.equals(name) && p.pub).map(this::photo).toList());
            case "apiin/cr" -> String.valueOf(photos.stream().filter(p -> p.owner.equals(name) && !p.pub).count());
            case "apiin/dc", "apiin/dd" -> up.get("avatar") == null ? "false"
                    : json(photo(newPhoto(me.name, code.equals("dc"), up.get("avatar"), s(q, "description"))));
            case "apiin/de" -> {
                if (up.get("avatar") == null) yield "false";
                files.put("images/icons/" + me.name + ".webp", up.get("avatar"));
                me.icon = true;
                yield "true";
            }
            case "apiin/cq2" -> {
                findPhoto(id).filter(p -> p.owner.equals(me.name)).ifPresent(this::dropPhoto);
                yield "true";
            }
            case "apiin/aw", "apiin/ay" -> page(photos.stream().filter(Photo::pub), Photo::id, dir, id, 10, this::photo);
            case "apiin/ba" -> json(likes.stream().filter(l -> l.user.equals(me.name)).map(l -> String.valueOf(l.fid)).toList());
            case "apiin/bb" -> {
                if (findPhoto(id).isPresent() && likes.stream().noneMatch(l -> l.user.equals(me.name) && l.fid == id))
                    likes.add(new Like(++likeSeq, me.name, id));
                yield "true";
            }
            case "apiin/bc" -> {
                likes.removeIf(l -> l.user.equals(me.name) && l.fid == id);
                yield "true";
            }
            case "apiin/bd", "apiin/be" -> page(likes.stream().filter(l -> l.fid == fid), Like::id, dir, id, 10, l -> liker(l.id, users.get(l.user)));
            case "apiin/bq", "apiin/br" -> page(cmts.stream().filter(c -> c.fid == fid), Cmt::id, dir, id, 10, this::comment);
            case "apiin/bp" -> {
                String d = s(q, "desc");
                if (findPhoto(id).isEmpty() || d.isBlank()) yield "false";
                Cmt c = new Cmt(++cmtSeq, id, me.name, stamp(), d);
                cmts.add(c);
                yield json(comment(c));
            }
            case "apiin/dt" -> {
                User t = users.get(lc(q.containsKey("_user") ? q.get("_user") : name));
                yield t == null ? "User_Not_Existing" : json(profile(t, me));
            }
            case "apiin/dj" -> json(Arrays.stream(s(q, "names").split("\\*")).map(n -> users.get(lc(n))).filter(Objects::nonNull)
                    .distinct().map(this::shortP).toList());
            case "apiin/bi" -> {
                String n = lc(q.get("username"));
                boolean part = s(q, "type").equals("2");
                yield json(users.values().stream().filter(t -> part ? t.name.contains(n) : t.name.equals(n)).map(this::shortP).toList());
            }
            case "apiin/bj" -> {
                int lo = age(q.get("from")), hi = age(q.get("to"));
                boolean icon = s(q, "photo").equals("true");
                yield json(users.values().stream().filter(t -> {
                    int a = age(t.p.get("Age"));
                    return (lo < 0 || a >= lo) && (hi < 0 || a >= 0 && a <= hi) && (!icon || t.icon) && match(q, "status", t, "Sts")
                            && match(q, "gender", t, "Gdr") && match(q, "sex", t, "Sex") && match(q, "state", t, "Stt") && match(q, "city", t, "Cty");
                }).map(this::shortP).toList());
            }
            case "apiin/bu" -> {
                if (u != null && u != me && favs.stream().noneMatch(f -> f.from.equals(me.name) && f.to.equals(name)))
                    favs.add(new Fav(++favSeq, me.name, name));
                yield "true";
            }
            case "apiin/bv" -> {
                favs.removeIf(f -> f.from.equals(me.name) && f.to.equals(name));
                yield "true";
            }
            case "apiin/dk" -> {
                favs.removeIf(f -> f.from.equals(name) && f.to.equals(me.name));
                yield "true";
            }
            case "apiin/by", "apiin/bz" -> page(favs.stream().filter(f -> f.from.equals(me.name)), Fav::id, dir, id, 20, f -> liker(f.id, users.get(f.to)));
            case "apiin/cb", "apiin/cc", "apiin/cd" -> page(favs.stream().filter(f -> f.to.equals(me.name)), Fav::id, dir, id, 20, f -> liker(f.id, users.get(f.from)));
            case "apiin/bs", "apiin/bt" -> {
                String r = lc(q.get("reported")), c = s(q, "content");
                if (c.isBlank() || code.equals("bs") && !users.containsKey(r)) yield "false";
                reports.add(List.of(me.name, r, c));
                yield "true";
            }
            case "apiin/bk" -> {
                User r = users.get(lc(q.get("receiver")));
                if (r == null || s(q, "msg").isBlank()) yield "[]";
                Msg m = new Msg(++msgSeq, me.name, r.name, s(q, "msg"), s(q, "photo"));
                msgs.add(m);
                yield json(List.of(msg(m, r.name)));
            }
            case "apiin/cf", "apiin/ci", "apiin/ch" -> page(msgs.stream().filter(m -> m.rec.equals(me.name) && !m.delR), m -> m.id, dir, id, 20, m -> msg(m, m.sen));
            case "apiin/cg", "apiin/ck", "apiin/cj" -> page(msgs.stream().filter(m -> m.sen.equals(me.name) && !m.delS), m -> m.id, dir, id, 20, m -> msg(m, m.rec));
            case "apiin/cl", "apiin/cm", "apiin/cn" -> page(msgs.stream().filter(m -> m.sen.equals(me.name) && m.rec.equals(name) && !m.delS
                    || m.rec.equals(me.name) && m.sen.equals(name) && !m.delR), m -> m.id, dir, id, 20, m -> msg(m, name));
            case "apiin/ct" -> {
                msgs.stream().filter(m -> m.id == id && m.rec.equals(me.name)).forEach(m -> m.viewed = true);
                yield "true";
            }
            case "apiin/cu" -> {
                for (Msg m : msgs)
                    if (m.id == id) {
                        m.delS |= m.sen.equals(me.name);
                        m.delR |= m.rec.equals(me.name);
                    }
                msgs.removeIf(m -> m.delS && m.delR);
                yield "true";
            }
            default -> null;
        };
    }

    private String login(User u, HttpExchange x, String answer) {
        String sid = hex(16);
        sessions.put(sid, u.name);
        x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        return answer;
    }

    private void deleteUser(User u) {
        String n = u.name;
        photos.stream().filter(p -> p.owner.equals(n)).toList().forEach(this::dropPhoto);
        likes.removeIf(l -> l.user.equals(n));
        cmts.removeIf(c -> c.user.equals(n));
        favs.removeIf(f -> f.from.equals(n) || f.to.equals(n));
        msgs.removeIf(m -> m.sen.equals(n) || m.rec.equals(n));
        orders.removeIf(o -> o.user.equals(n));
        files.remove("images/icons/" + n + ".webp");
        sessions.values().removeIf(n::equals);
        users.remove(n);
    }

    private Photo newPhoto(String owner, boolean pub, byte[] webp, String desc) {
        Photo p = new Photo(++photoSeq, owner, pub, hex(8), desc);
        photos.add(p);
        files.put(p.path(), webp);
        return p;
    }

    private Optional<Photo> findPhoto(int id) {
        return photos.stream().filter(p -> p.id == id).findFirst();
    }

    private void dropPhoto(Photo p) {
        photos.remove(p);
        files.remove(p.path());
        likes.removeIf(l -> l.fid == p.id);
        cmts.removeIf(c -> c.fid == p.id);
    }

    private Map<String, Object> photo(Photo p) {
        return obj("fID", p.id, "fNa", p.name, "fDe", p.desc, "fCr", p.owner, "lCo", likes.stream().filter(l -> l.fid == p.id).count(),
                "cCo", cmts.stream().filter(c -> c.fid == p.id).count(), "chk", true);
    }

    private Map<String, Object> profile(User u, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>(u.p);
        m.put("Icon", u.icon);
        if (viewer != null) m.put("Lkd", favs.stream().anyMatch(f -> f.from.equals(viewer.name) && f.to.equals(u.name)) ? "1" : "0");
        return m;
    }

    private Map<String, Object> shortP(User u) {
        Map<String, Object> m = obj("Nam", u.name, "Icon", u.icon);
        for (String k : "Age Gdr Sex Sts Cty".split(" ")) m.put(k, u.p.get(k));
        return m;
    }

    private Map<String, Object> liker(int lid, User u) {
        Map<String, Object> m = shortP(u);
        m.put("LID", lid);
        return m;
    }

    private Map<String, Object> comment(Cmt c) {
        return obj("ID", c.id, "User", c.user, "CDate", c.date, "Desc", c.text);
    }

    private static Map<String, Object> msg(Msg m, String user) {
        return obj("ID", m.id, "User", user, "Sen", m.sen, "Content", m.text, "Photo", m.photo, "Create", m.date, "Viewed", m.viewed);
    }

    /** Newest first; dir 0 = first page, -1 = keys below the anchor, 1 = keys above it. */
    private static <T> String page(Stream<T> s, ToIntFunction<T> key, int dir, int anchor, int size, Function<T, Object> f) {
        return json(s.filter(t -> dir == 0 || Integer.compare(key.applyAsInt(t), anchor) == dir)
                .sorted(Comparator.comparingInt(key).reversed()).limit(size).map(f).toList());
    }

    private static boolean match(Map<String, String> q, String k, User u, String key) {
        String v = s(q, k);
        return v.isEmpty() || v.equals("-1") || v.equals(u.p.get(key));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(Server::json).collect(Collectors.joining(",", "[", "]"));
        if (!(o instanceof String s)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c == 0x2028 || c == 0x2029 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static void form(String body, Map<String, String> q) {
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** multipart/form-data: parts with a filename go to files, the others to fields. */
    static void multipart(byte[] body, String ct, Map<String, String> fields, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) return;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(ISO_8859_1), b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        for (int i = indexOf(b, delim, 0); i >= 0; ) {
            int h = i + delim.length;
            if (h + 1 >= b.length || b[h] == '-' && b[h + 1] == '-') break;
            int e = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), h), next = e < 0 ? -1 : indexOf(b, delim, e + 4);
            if (next < 0) break;
            String head = new String(b, h, e - h, UTF_8);
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            if (n.find()) {
                byte[] v = Arrays.copyOfRange(b, e + 4, next);
                if (head.contains("filename=")) files.put(n.group(1), v);
                else fields.put(n.group(1), new String(v, UTF_8));
            }
            i = next;
        }
    }

    static int indexOf(byte[] a, byte[] t, int from) {
        outer:
        for (int i = from; i <= a.length - t.length; i++) {
            for (int j = 0; j < t.length; j++) if (a[i + j] != t[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static int age(String label) {
        Matcher m = Pattern.compile("\\d{1,3}").matcher(label == null ? "" : label);
        return m.find() ? Integer.parseInt(m.group()) : -1;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String s(Map<String, String> q, String k) { return q.getOrDefault(k, ""); }

    static String lc(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }

    static boolean validPsd(String p) { return p != null && p.length() >= 6 && p.length() <= 20 && !p.contains(" "); }

    static String stamp() { return DATE.format(LocalDateTime.now()); }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
