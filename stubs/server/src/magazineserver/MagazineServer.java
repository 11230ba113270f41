// A stand-in for the publisher's magazine server, used by the app's tests and its start command.
// It speaks the app's server protocol over HTTPS with the JDK's HttpsServer
// and computes every answer from the request, the session and the data folder (see MagazineData).
// Sessions, verified purchases, posted verify forms and push tokens live in memory only.
package magazineserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;

public final class MagazineServer {
    private static final String ROOT = "/MagazineServer/", COOKIE = "MSID", SEPARATOR = "#$#$#";
    private static final Pattern PRODUCT_ID = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"");
    private static final Set<String> SESSION_ROUTES = Set.of("GET Android/Issue/List",
            "POST Android/User/Authorize", "POST Android/User/Deauthorize", "GET Android/Purchase/Check",
            "POST Android/Purchase/Verify", "GET Android/Purchase/Products", "POST Android/Push/Register");

    private static final class Session {
        volatile String udid = "", email;                         // email: the logged-in account
        final Set<String> tokens = ConcurrentHashMap.newKeySet(); // handed out by Check, one use each
    }

    private record Reply(int status, String type, byte[] body) {}

    private final MagazineData data;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> bought = new ConcurrentHashMap<>(); // udid -> product ids
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();  // udid -> token
    private final Map<String, List<Map<String, String>>> verifies = new ConcurrentHashMap<>(); // udid -> forms
    private volatile boolean verbose;

    private MagazineServer(File dataDir, SSLContext ssl, int port) throws IOException {
        data = new MagazineData(dataDir);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (the app uses 443) with the key in a PKCS12 keystore. */
    public static MagazineServer start(File dataDir, File keyStore, String storePassword, int port)
            throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, storePassword.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return new MagazineServer(dataDir, ssl, port);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Forgets all sessions: the next request that needs one answers "disconnected". */
    public void dropSessions() {
        sessions.clear();
    }

    /** The push token last registered for a device, or null. */
    public String pushToken(String udid) {
        return pushTokens.get(udid);
    }

    /** The product ids a device has bought (verified purchases). */
    public Set<String> purchases(String udid) {
        return Set.copyOf(bought.getOrDefault(udid, Set.of()));
    }

    /** The verify forms (receipt, signature, seqtok) a device posted, in order. */
    public List<Map<String, String>> verifies(String udid) {
        return List.copyOf(verifies.getOrDefault(udid, List.of()));
    }

    /** Manual run: [dataDir keyStore storePassword port], or -Dmagazineserver.data/.keystore/.password/.port. */
    public static void main(String[] args) throws Exception {
        String[] a = args.length == 4 ? args : new String[] {
                System.getProperty("magazineserver.data", "stubs/server/data"),
                System.getProperty("magazineserver.keystore", "target/server.p12"),
                System.getProperty("magazineserver.password", "changeit"),
                System.getProperty("magazineserver.port", "443")};
        MagazineServer s = start(new File(a[0]), new File(a[1]), a[2], Integer.parseInt(a[3]));
        s.verbose = true;
        System.out.println("Magazine server on https://127.0.0.1:" + a[3] + ROOT + " with data " + a[0]);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex);
        } catch (Exception e) {
            r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status());
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body()); } finally { ex.close(); }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        if (!path.startsWith(ROOT)) return notFound();
        String rest = path.substring(ROOT.length()), route = method + " " + rest;
        String[] p = rest.split("/");
        String base = "http://" + Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"),
                "app.publisher.example") + ROOT;
        Map<String, String> q = params(ex);

        if (method.equals("GET") && p.length == 3 && p[0].equals("Files")) return issueFile(p[1], p[2]);
        if (method.equals("GET") && p.length == 2 && p[0].equals("Banner")) return bannerFile(p[1]);
        if (route.equals("POST Android/User/Connect")) return connect(ex, q, base);

        boolean ic = method.equals("GET") && p.length == 4 && rest.startsWith("Android/Issue/") && p[3].equals("ic.xml");
        if (!ic && !SESSION_ROUTES.contains(route)) return notFound();
        Session s = session(ex);
        if (s == null) return new Reply(200, "text/plain; charset=utf-8", "disconnected".getBytes(StandardCharsets.US_ASCII));
        if (ic) return issueContent(p[2], base);
        return switch (route) {
            case "GET Android/Issue/List" -> issueList(s, base);
            case "POST Android/User/Authorize" -> authorize(s, q);
            case "POST Android/User/Deauthorize" -> {
                s.email = null;
                yield xml("auth", "lg", "0", "i", "Wylogowano.");
            }
            case "GET Android/Purchase/Check" -> check(s, q);
            case "POST Android/Purchase/Verify" -> verify(s, q);
            case "GET Android/Purchase/Products" -> products();
            default -> pushRegister(s, q); // POST Android/Push/Register
        };
    }

    private Reply connect(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Properties cfg = data.props("server.properties");
        String app = q.getOrDefault("application", ""), known = cfg.getProperty("application", "");
        if (!app.equals(known))
            return xml("connect", "lg", "0", "i", "Nieznana aplikacja: „" + app + "”. Połączenie odrzucone.");
        Session s = session(ex);
        if (s == null) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            String id = HexFormat.of().formatHex(b);
            sessions.put(id, s = new Session());
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
        }
        s.udid = q.getOrDefault("udid", "");
        String a = base + "Android/";
        return xml("connect", "lg", "1", "i", "",
                "bil", a + "Issue/List", "au", a + "User/Authorize", "dau", a + "User/Deauthorize",
                "cpcm", a + "Purchase/Check", "vp", a + "Purchase/Verify", "pl", a + "Purchase/Products",
                "nut", a + "Push/Register",
                "sp", String.valueOf(productIds().size()), "lic", data.text("licence.txt"),
                "bah", bannerUrl(base, cfg, "banner.horizontal"), "bav", bannerUrl(base, cfg, "banner.vertical"),
                "bau", bannerUrl(base, cfg, "banner.page"),
                "al", cfg.getProperty("share.url", ""), "sm", cfg.getProperty("share.text", ""));
    }

    private String bannerUrl(String base, Properties cfg, String key) {
        String name = cfg.getProperty(key, "");
        return data.bannerFile(name) != null ? base + "Banner/" + enc(name) : "";
    }

    private Reply issueList(Session s, String base) throws IOException {
        Properties accounts = data.props("accounts.properties");
        String reads = s.email == null ? "" : accounts.getProperty(s.email + ".reads", "");
        Set<String> own = bought.getOrDefault(s.udid, Set.of());
        boolean subscribed = reads.trim().equals("*") || productIds().stream().anyMatch(own::contains);
        List<String> readable = Arrays.asList(reads.split("\\s*,\\s*"));
        SimpleDateFormat modFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        modFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<issues>\n");
        for (MagazineData.Issue i : data.issues()) {
            boolean mine = subscribed || readable.contains(i.get("guid")) || own.contains(i.get("productId"));
            String files = base + "Files/" + enc(i.folder()) + "/";
            sb.append(elements("i", "g", i.get("guid"), "d", i.get("date"), "ds", i.get("dateShown"),
                    "n", i.get("name"), "de", i.get("description"),
                    "ic", base + "Android/Issue/" + enc(i.folder()) + "/ic.xml", "s", mine ? "1" : "0",
                    "pr", files + "cover.png", "spi", i.get("productId"),
                    "mod", modFormat.format(new Date(data.contentModified(i)))));
        }
        return xmlReply(sb.append("</issues>\n").toString());
    }

    private Reply issueContent(String folder, String base) throws IOException {
        MagazineData.Issue i = data.issue(folder);
        byte[] content = i == null ? null : data.content(i);
        if (content == null) return notFound();
        String url = base + "Files/" + enc(folder) + "/" + i.contentName(), size = String.valueOf(content.length);
        return i.isEpub() ? xml("ic", "eu", url, "es", size) : xml("ic", "pdu", url, "pds", size);
    }

    private Reply issueFile(String folder, String name) throws IOException {
        MagazineData.Issue i = data.issue(folder);
        if (i == null) return notFound();
        if (name.equals("cover.png")) return file(new File(i.dir(), name), "image/png");
        byte[] content = name.equals(i.contentName()) ? data.content(i) : null;
        if (content == null) return notFound();
        return new Reply(200, i.isEpub() ? "application/epub+zip" : "application/pdf", content);
    }

    private Reply bannerFile(String name) throws IOException {
        File f = data.bannerFile(name);
        if (f == null) return notFound();
        return file(f, name.endsWith(".html") ? "text/html; charset=utf-8" : "image/png");
    }

    private Reply authorize(Session s, Map<String, String> q) throws IOException {
        String email = q.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        String password = data.props("accounts.properties").getProperty(email + ".password");
        if (email.isEmpty() || password == null || !password.equals(q.getOrDefault("password", "")))
            return xml("auth", "lg", "0", "i", "Nieprawidłowy adres e-mail lub hasło.");
        s.email = email;
        return xml("auth", "lg", "1", "i", "Zalogowano jako " + email + ".");
    }

    private Reply check(Session s, Map<String, String> q) throws IOException {
        String id = q.getOrDefault("productId", "");
        if (id.isEmpty()) return xml("check", "res", "2", "msg", "Brak identyfikatora produktu.", "tok", "");
        byte[] b = new byte[12];
        random.nextBytes(b);
        String tok = HexFormat.of().formatHex(b);
        s.tokens.add(tok);
        String what = productName(id);
        return xml("check", "res", "0", "msg", what == null ? "Sprawdzono zakupy." : what + ": zakup możliwy.", "tok", tok);
    }

    private Reply verify(Session s, Map<String, String> q) {
        verifies.computeIfAbsent(s.udid, k -> new CopyOnWriteArrayList<>()).add(Map.copyOf(q));
        if (!s.tokens.remove(q.getOrDefault("seqtok", "")))
            return xml("verify", "res", "1", "msg", "Nieważny token: najpierw sprawdź zakup.");
        List<String> found = new ArrayList<>();
        for (String receipt : q.getOrDefault("receipt", "").split(Pattern.quote(SEPARATOR))) {
            Matcher m = PRODUCT_ID.matcher(receipt);
            if (m.find()) found.add(m.group(1));
        }
        bought.computeIfAbsent(s.udid, k -> ConcurrentHashMap.newKeySet()).addAll(found);
        return xml("verify", "res", "0", "msg", found.isEmpty() ? "Brak zakupów do zapisania."
                : "Zapisano zakupy: " + String.join(", ", found) + ".");
    }

    private Reply products() throws IOException {
        Properties p = data.props("products.properties");
        StringBuilder sb = new StringBuilder("<products>\n");
        for (String id : productIds())
            sb.append(elements("sp", "id", id, "t", p.getProperty(id + ".title", id),
                    "p", p.getProperty(id + ".price", ""), "s", p.getProperty(id + ".sort", "0")));
        return xmlReply(sb.append("</products>\n").toString());
    }

    private Reply pushRegister(Session s, Map<String, String> q) throws IOException {
        String app = data.props("server.properties").getProperty("application", "");
        String udid = q.getOrDefault("udid", s.udid), token = q.getOrDefault("token", "");
        if (!app.equals(q.get("application"))) return xml("notify", "res", "1", "msg", "Nieznana aplikacja.");
        if (token.isEmpty()) return xml("notify", "res", "2", "msg", "Brak tokenu.");
        pushTokens.put(udid, token);
        return xml("notify", "res", "0", "msg", "Zapisano token powiadomień (" + q.getOrDefault("platform", "") + ").");
    }

    /** Subscription product ids in the order of products.properties' ids. */
    private List<String> productIds() throws IOException {
        String ids = data.props("products.properties").getProperty("ids", "").trim();
        return ids.isEmpty() ? List.of() : List.of(ids.split("\\s*,\\s*"));
    }

    /** A product's name for messages: a subscription's title or an issue's name, or null. */
    private String productName(String id) throws IOException {
        if (productIds().contains(id)) return data.props("products.properties").getProperty(id + ".title", id);
        for (MagazineData.Issue i : data.issues())
            if (i.get("productId").equals(id)) return i.get("name");
        return null;
    }

    private Session session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        return null;
    }

    /** Query and form parameters together (form wins); the form's charset comes from its Content-Type. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        decodeInto(m, ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            Matcher cs = Pattern.compile("charset=([\\w.-]+)").matcher(type);
            Charset charset = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8;
            decodeInto(m, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset);
        }
        return m;
    }

    private static void decodeInto(Map<String, String> m, String s, Charset charset) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
        }
    }

    private static Reply file(File f, String type) throws IOException {
        return f.isFile() ? new Reply(200, type, java.nio.file.Files.readAllBytes(f.toPath())) : notFound();
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "Nie znaleziono".getBytes(StandardCharsets.UTF_8));
    }

    /** An XML answer: a root element with children given as name, value pairs. */
    private static Reply xml(String root, String... nameValue) {
        return xmlReply(elements(root, nameValue));
    }

    private static Reply xmlReply(String body) {
        return new Reply(200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static String elements(String parent, String... nameValue) {
        StringBuilder sb = new StringBuilder("<" + parent + ">\n");
        for (int i = 0; i < nameValue.length; i += 2)
            sb.append("  <").append(nameValue[i]).append('>').append(esc(nameValue[i + 1]))
              .append("</").append(nameValue[i]).append(">\n");
        return sb.append("</").append(parent).append(">\n").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
