/*
 * CloudServer: a small stand-in for the app's cloud server, for local runs and tests.
 *
 * It keeps everything in memory: it reads the seed data from an XML data file at start
 * (default stubs/cloud-data.xml; its format is documented at the top of that file) and
 * never writes anything back, so a restart reloads the data file. Only the JDK is used.
 *
 *   java stubs/src/cloudstub/CloudServer.java [port] [datafile]     (defaults: 8099, stubs/cloud-data.xml)
 *
 * Binds to 127.0.0.1 only and prints the URL to enter as the app's cloudURL (any path prefix
 * works, as long as it ends with '/').
 *
 * Transport, as the app speaks it:
 *  - every XML request is a POST to a path ending in "server_side.php"; the body is literally
 *    "xml=" + XML, not URL-encoded, one byte per char. It is read as ISO-8859-1, the "xml=" and
 *    any <?xml ...?> declaration are dropped, nothing is URL-decoded ('+' in Base64 survives);
 *  - answers are HTTP 200, UTF-8, one section per answer in exactly the shape the app's
 *    parsers read (record loops stop at the first unknown end tag, integer fields must be
 *    numbers); a refused licence or a broken request is answered with <xmlerror>;
 *  - GET or POST of a path ending in "apk/vb_einsaetze.apk" serves the update package;
 *    a path ending in "help/" serves a tiny help page.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CloudServer {

    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Base data kinds: request name, answer root, row element (also its name in the data file), children in order. */
    record Kind(String request, String root, String item, String fields) {}

    static final List<Kind> KINDS = List.of(
            new Kind("get_employees", "employees", "employee", "cnr,title,name,client,lastedit,inactive"),
            new Kind("get_users", "users", "user", "cnr,name,surname,login,password,client,uid,employeecnr,lastedit,permissions"),
            new Kind("get_contacts", "contacts", "contact", "cnr,customercnr,title,name,street,zipcode,town,tel,mobile,client,uid,lastedit,inactive"),
            new Kind("get_customers", "customers", "customer", "cnr,title,name,street,zipcode,town,tel,tel1,tel2,notes,client,inactive,lastedit"),
            new Kind("get_jobs", "jobs", "job", "groupcnr,groupname,cnr,name,mc,client,inactive,lastedit"),
            new Kind("get_hourlyrates", "hourlyrates", "hourlyrate", "number,matchcode,bez,bez1,unit,lmin,lstd,ek,vk,client,inactive,lastedit"),
            new Kind("get_equipment", "equipment", "equipmentpos", "number,matchcode,bez,bez1,unit,lmin,lstd,lek,lvk,gek,gvk,ek,vk,client,inactive,lastedit"),
            // client and cnr must come before locationlinks: the app replaces the links while reading them
            new Kind("get_locations", "locations", "location", "cnr,customercnr,title,name,street,zipcode,town,country,building,floor,room,info1,tel,mobile,client,lastedit,inactive,locationlinks"),
            // no lastedit here: the company parser would stop at an element it does not read
            new Kind("get_company_info", "companies", "company", "name,street,postalcode,town,country,client,uidnr,logo"));

    /** getService: uid first; "employername" is filled from the uploaded "employernames"; lists follow. */
    static final String SERVICE_FIELDS = "uid,cnr,matchcode,customercnr,customer,projectcnr,project,employername,contactname,"
            + "personresponsible,creator,externalnumber,facilitycnr,facilityname,locationcnr,location,telephone,jobcnr,"
            + "jobdescr,notes,date,time1,time2,status,statuslastchange,completiondate,lastedit";
    /** voucheruid and uid before the measurements: the app files measurements under voucheruid. */
    static final String POSITION_FIELDS = "voucheruid,uid,catalogue,mark,anr,canr,name1,name2,longtext,unit,amount,ep,mek,mvk,"
            + "lmin,lek,lvk,gek,gvk,fek,fvk,postype";
    static final String MEASUREMENT_FIELDS = "uid,name,amount,lastedit";
    /** getMemo: the employers list goes before employercnr, since the app's memo parser lets a nested employer cnr overwrite it. */
    static final String MEMO_FIELDS_HEAD = "uid,creator,customercnr,customer";
    static final String MEMO_FIELDS_TAIL = "employercnr,employer,contactname,locationcnr,location,telephone,jobcnr,jobdescr,"
            + "notes,date,time1,time2,status,lastedit,externalnumber";
    static final String MEDIA_FIELDS = "uid,name,type,filename,filedata,e_date,lastedit,priority";
    /** Left out when empty, so that the app keeps its own defaults ("0000-00-00", status "0"). */
    static final Set<String> OMIT_EMPTY = Set.of("date", "time1", "time2", "status", "lastedit");
    /** Request elements whose children are records (parsed into Rec.lists, keyed by the child's name). */
    static final Set<String> WRAPPERS = Set.of("services", "memos", "employers", "positions", "measurements",
            "media_services", "servicemedia", "sendrequests", "gpslocations", "locationlinks");
    static final Set<String> RECORD_KINDS = Set.of("services", "positions", "measurements", "servicemedia",
            "memos", "media", "gps", "locks");

    /** One record: text fields plus child records keyed by element name ("employer", "position", ...). */
    static final class Rec {
        final Map<String, String> f = new LinkedHashMap<>();
        final Map<String, List<Rec>> lists = new LinkedHashMap<>();
        long expires = Long.MAX_VALUE;   // locks only

        String get(String k) { return f.getOrDefault(k, ""); }
        List<Rec> list(String k) { return lists.getOrDefault(k, List.of()); }
        void add(String k, Rec r) { lists.computeIfAbsent(k, x -> new ArrayList<>()).add(r); }
    }

    static final class Client {
        final String number, database;
        final Map<String, List<Rec>> base = new HashMap<>();          // row element name -> rows
        final Map<String, Rec> services = new LinkedHashMap<>();      // uid -> service
        final Map<String, Rec> memos = new LinkedHashMap<>();         // uid -> memo
        final Map<String, Rec> media = new LinkedHashMap<>();         // uid -> file metadata
        final Map<String, byte[]> files = new HashMap<>();            // uid -> file bytes
        final Map<String, Rec> locks = new LinkedHashMap<>();         // recordUID -> lock
        final List<Rec> messages = new ArrayList<>();
        final List<Rec> gps = new ArrayList<>();
        int nextCnr;

        Client(String number, String database) { this.number = number; this.database = database; }
    }

    static final class Account {
        final String license, password;
        final Map<String, Client> clients = new LinkedHashMap<>();

        Account(String license, String password) { this.license = license; this.password = password; }
    }

    /** A request the server refuses; answered with <xmlerror>. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;

        Refusal(String message) { super(message); }
    }

    private final Path dataFile;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private String updateVersion = "", updateReleased = "0", loadTime = "";
    private Path apkFile;
    private long lockMillis = 60 * 60_000L;
    /** Per device: which version (lastedit) of each service / memo it holds; key "S|licence|client|device". */
    private final Map<String, Map<String, String>> seen = new HashMap<>();
    /** Push messages already delivered: "licence|device|client|message id". */
    private final Set<String> pushed = new HashSet<>();
    private final boolean quiet = Boolean.getBoolean("cloudstub.quiet");
    private HttpServer http;
    private ExecutorService pool;
    private String note = "";

    private CloudServer(Path dataFile) { this.dataFile = dataFile; }

    // ------------------------------------------------------------------ public API

    /** Loads the data file and starts serving on 127.0.0.1:port (0 = a free port). */
    public static CloudServer start(int port, Path dataFile) throws IOException {
        CloudServer s = new CloudServer(dataFile);
        s.load();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloudstub");
            t.setDaemon(true);
            return t;
        });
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

    /**
     * Copies of what is stored, for tests. Kinds: services, positions, measurements, servicemedia,
     * memos, media, gps, locks. Field names as in the requests, plus client (and serviceuid/posuid
     * for child rows, employers as comma-separated cnrs, size for media).
     */
    public synchronized List<Map<String, String>> records(String kind) {
        if (!RECORD_KINDS.contains(kind)) throw new IllegalArgumentException("unknown kind " + kind + ", use one of " + RECORD_KINDS);
        List<Map<String, String>> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            for (Client c : a.clients.values()) {
                switch (kind) {
                    case "services" -> c.services.values().forEach(s -> out.add(withEmployers(s)));
                    case "memos" -> c.memos.values().forEach(m -> out.add(withEmployers(m)));
                    case "positions", "measurements", "servicemedia" -> {
                        for (Rec s : c.services.values()) {
                            String item = kind.equals("servicemedia") ? "media" : "position";
                            for (Rec p : s.list(item)) {
                                if (kind.equals("measurements")) {
                                    for (Rec m : p.list("measurement")) out.add(copy(m, c, "serviceuid", s.get("uid"), "posuid", p.get("uid")));
                                } else {
                                    out.add(copy(p, c, "serviceuid", s.get("uid")));
                                }
                            }
                        }
                    }
                    case "media" -> c.media.values().forEach(m -> out.add(copy(m, c, "size",
                            String.valueOf(c.files.getOrDefault(m.get("uid"), new byte[0]).length))));
                    case "gps" -> c.gps.forEach(g -> out.add(copy(g, c)));
                    case "locks" -> c.locks.values().stream().filter(l -> l.expires > System.currentTimeMillis())
                            .forEach(l -> out.add(copy(l, c)));
                    default -> { }
                }
            }
        }
        return out;
    }

    /** The stored bytes of a media file (any licence, any client), or null. */
    public synchronized byte[] mediaFile(String uid) {
        for (Account a : accounts.values())
            for (Client c : a.clients.values())
                if (c.files.containsKey(uid)) return c.files.get(uid).clone();
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/cloud-data.xml");
        CloudServer s = start(port, data);
        System.out.println("Cloud stand-in running with " + data.toAbsolutePath());
        System.out.println("cloudURL: http://127.0.0.1:" + s.port() + "/cloud/   (Android emulator: http://10.0.2.2:" + s.port() + "/cloud/)");
        System.out.println("Stop with Ctrl+C.");
    }

    // ------------------------------------------------------------------ data file

    private void load() throws IOException {
        Element root;
        try {
            root = newBuilder().parse(dataFile.toFile()).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot read data file " + dataFile + ": " + e.getMessage(), e);
        }
        try {
            readData(root);
        } catch (RuntimeException e) {
            throw new IOException("bad value in data file " + dataFile + ": " + e, e);
        }
        if (accounts.isEmpty()) throw new IOException("data file " + dataFile + " holds no <account>");
    }

    private void readData(Element root) {
        loadTime = LocalDateTime.now().format(TS);
        apkFile = dataFile.toAbsolutePath().getParent().resolve(attr(root, "apk", "apk/vb_einsaetze.apk"));
        lockMillis = Long.parseLong(attr(root, "lockminutes", "60")) * 60_000L;
        for (Element e : children(root)) {
            switch (e.getTagName()) {
                case "updateinfo" -> {
                    updateVersion = e.getAttribute("version");
                    updateReleased = attr(e, "released", "1");
                }
                case "account" -> {
                    Account a = new Account(e.getAttribute("license"), e.getAttribute("password"));
                    accounts.put(a.license, a);
                    for (Element ce : children(e)) {
                        if (!ce.getTagName().equals("client")) { warn("unknown element <" + ce.getTagName() + "> in <account>"); continue; }
                        Client c = new Client(ce.getAttribute("number"), ce.getAttribute("database"));
                        a.clients.put(c.number, c);
                        loadClient(c, ce);
                    }
                }
                default -> warn("unknown element <" + e.getTagName() + "> in <clouddata>");
            }
        }
    }

    private void loadClient(Client c, Element ce) {
        Set<String> baseItems = new HashSet<>();
        KINDS.forEach(k -> baseItems.add(k.item()));
        int maxCnr = 10000;
        for (Element e : children(ce)) {
            String name = e.getTagName();
            Rec r = fromData(e);
            if (baseItems.contains(name)) {
                c.base.computeIfAbsent(name, k -> new ArrayList<>()).add(r);
                continue;
            }
            r.f.put("client", c.number);
            switch (name) {
                case "service" -> {
                    c.services.put(r.get("uid"), r);
                    if (r.get("cnr").matches("\\d{1,9}")) maxCnr = Math.max(maxCnr, Integer.parseInt(r.get("cnr")));
                }
                case "memo" -> c.memos.put(r.get("uid"), r);
                case "lock" -> {                                       // held by another device, never expires
                    r.f.putIfAbsent("recordType", "Service");
                    c.locks.put(r.get("recordUID"), r);
                }
                case "message" -> {
                    if (r.get("id").isEmpty()) r.f.put("id", "m" + (c.messages.size() + 1));
                    c.messages.add(r);
                }
                case "mediafile" -> {
                    c.files.put(r.get("uid"), Base64.getDecoder().decode(e.getTextContent().replaceAll("\\s", "")));
                    c.media.put(r.get("uid"), r);
                }
                default -> warn("unknown element <" + name + "> in client " + c.number);
            }
        }
        c.nextCnr = ce.hasAttribute("nextcnr") ? Integer.parseInt(ce.getAttribute("nextcnr")) : maxCnr + 1;
    }

    /** Data file element: attributes are the fields, child elements the child records. */
    private static Rec fromData(Element e) {
        Rec r = new Rec();
        NamedNodeMap at = e.getAttributes();
        for (int i = 0; i < at.getLength(); i++) r.f.put(at.item(i).getNodeName(), at.item(i).getNodeValue());
        for (Element c : children(e)) r.add(c.getTagName(), fromData(c));
        return r;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.endsWith("server_side.php")) {
                send(ex, 200, "text/xml; charset=utf-8", answer(new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("apk/vb_einsaetze.apk")) {
                if (Files.isRegularFile(apkFile)) {
                    log(ex.getRequestMethod() + " " + path + " -> " + apkFile);
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apkFile));
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", ("no update package at " + apkFile).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.endsWith("/help/") || path.endsWith("/help")) {
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Hilfe</title></head>"
                        + "<body><h1>Hilfe</h1><p>Lokaler Cloud-Stand-in f&uuml;r Tests. Keine echte Hilfe verf&uuml;gbar.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Body "xml=<XML>" (raw, one byte per char) to the answer XML. */
    synchronized String answer(String body) {
        String xml = body.strip();
        if (xml.startsWith("xml=")) xml = xml.substring(4).strip();
        if (xml.startsWith("\uFEFF")) xml = xml.substring(1);
        if (xml.startsWith("<?xml") && xml.contains("?>")) xml = xml.substring(xml.indexOf("?>") + 2);
        if (xml.isBlank()) return logged("(empty request)", error("Leere Anfrage"));
        Element root;
        try {
            root = parse(xml);
        } catch (Exception e) {
            try {
                // header values (licence, password, user names) are not escaped by the app: repair a bare '&'
                root = parse(xml.replaceAll("&(?!#\\d+;|#x[0-9a-fA-F]+;|[A-Za-z]\\w*;)", "&amp;"));
            } catch (Exception e2) {
                return logged("(invalid XML: " + e.getMessage() + ")", error("XML-Fehler: " + e.getMessage()));
            }
        }
        Rec req = toRec(root);
        String op = root.getTagName().equals("data_get") ? req.get("dataRequest").trim() : root.getTagName();
        String out;
        try {
            out = dispatch(op, root, req);
        } catch (Refusal r) {
            note = "refused: " + r.getMessage();
            out = error(r.getMessage());
        }
        String who = req.get("deviceid").isEmpty() ? "" : " device " + req.get("deviceid");
        return logged(op + (req.get("client").isEmpty() ? "" : " client " + req.get("client")) + who, out);
    }

    private String logged(String what, String out) {
        log(what + " -> " + (note.isEmpty() ? out.length() + " chars" : note));
        note = "";
        return out;
    }

    // ------------------------------------------------------------------ requests

    private String dispatch(String op, Element root, Rec req) throws Refusal {
        Account a = accounts.get(req.get("license").trim());
        if (a == null || !a.password.equals(req.get("password"))) throw new Refusal("Lizenz oder Lizenzpasswort ungültig");
        switch (op) {
            case "get_clients": return clients(a);
            case "get_updateinfo":
                note = "version " + updateVersion;
                return new Xml().open("updateinfo").el("version", updateVersion).el("released", updateReleased).toString();
            case "GetPushMessage": return pushMessages(a, req);
            case "lockRecord": return lock(client(a, req), req);
            case "getService": return getService(a, client(a, req), req);
            case "sendServices": return sendServices(a, client(a, req), req);
            case "getServicesCnr": return servicesCnr(client(a, req), root);
            case "getMemo": return getMemo(a, client(a, req), req);
            case "sendMemos": return sendMemos(a, client(a, req), req);
            case "sendServicesMediaRequest": return mediaRequest(client(a, req), req);
            case "sendServicesMedia": return mediaUpload(client(a, req), req);
            case "getServiceMedia": return mediaDownload(client(a, req), req);
            case "sendGPSData": return gps(client(a, req), req);
            case "sendServiceDraft":
                client(a, req);
                note = "draft ignored";
                return new Xml().open("services").toString();   // parseXMLToSuccess gives 1, nothing is stored
            default:
                for (Kind k : KINDS) if (k.request().equals(op)) return baseData(a, k, req);
                throw new Refusal("Unbekannte Anfrage: " + op);
        }
    }

    /** The request's client; an empty <client> (device without a client yet) means the licence's first client. */
    private static Client client(Account a, Rec req) throws Refusal {
        String n = req.get("client").trim();
        if (n.isEmpty() && !a.clients.isEmpty()) return a.clients.values().iterator().next();
        Client c = a.clients.get(n);
        if (c == null) throw new Refusal("Mandant " + n + " ist für diese Lizenz nicht vorhanden");
        return c;
    }

    private String baseData(Account a, Kind k, Rec req) {
        String since = req.get("lastsync").trim();
        boolean users = k.item().equals("user");
        boolean all = users || since.isEmpty() || since.startsWith("0000");
        Xml x = new Xml().open(k.root());
        int n = 0;
        for (Client c : a.clients.values()) {
            for (Rec r : c.base.getOrDefault(k.item(), List.of())) {
                if (users && isTrue(r.get("inactive"))) continue;        // the app wipes its users: leave deleted ones out
                if (!all && lastedit(r).compareTo(since) <= 0) continue;
                x.open(k.item());
                for (String f : k.fields().split(",")) {
                    switch (f) {
                        case "client" -> x.el(f, c.number);
                        case "inactive" -> x.el(f, isTrue(r.get(f)) ? "1" : "0");
                        case "lastedit" -> x.el(f, lastedit(r));
                        case "locationlinks" -> {
                            x.open(f);
                            for (Rec l : r.list("locationlink"))
                                x.open("locationlink").el("id", l.get("id")).el("locationtype", l.get("locationtype")).close();
                            x.close();
                        }
                        default -> x.el(f, r.get(f));
                    }
                }
                x.close();
                n++;
            }
        }
        note = n + " " + k.item() + (all ? "" : " since " + since);
        return x.toString();
    }

    private String clients(Account a) {
        // the app adopts the LAST entry as its client when it has none, so the first client goes last
        List<Client> list = new ArrayList<>(a.clients.values());
        Collections.reverse(list);
        Xml x = new Xml().open("clients");
        for (Client c : list) x.open("client").el("number", c.number).el("database", c.database).close();
        note = list.size() + " clients";
        return x.toString();
    }

    private String pushMessages(Account a, Rec req) {
        String dev = req.get("deviceid"), cn = req.get("client").trim(), since = req.get("lastsync").trim();
        Xml x = new Xml().open("messages");
        int n = 0;
        for (Client c : a.clients.values()) {
            if (!cn.isEmpty() && !cn.equals(c.number)) continue;
            for (Rec m : c.messages) {
                String created = m.get("created");
                // a message created before the device's last delivery stays delivered, even across restarts
                if (!since.isEmpty() && !since.startsWith("0000") && !created.isEmpty() && created.compareTo(since) <= 0) continue;
                if (!pushed.add(a.license + "|" + dev + "|" + c.number + "|" + m.get("id"))) continue;
                x.open("message").el("client", c.number)
                        .el("channelid", or(m.get("channelid"), "cloud")).el("channelname", or(m.get("channelname"), "Cloud"))
                        .el("title", m.get("title")).el("text", m.get("text")).close();
                n++;
            }
        }
        note = n + " messages";
        return x.toString();
    }

    private String lock(Client c, Rec req) {
        String uid = req.get("recordUID"), dev = req.get("deviceid");
        long now = System.currentTimeMillis();
        Rec held = c.locks.get(uid);
        if (held != null && held.expires < now) {
            c.locks.remove(uid);
            held = null;
        }
        if (held != null && !held.get("deviceid").equals(dev)) {
            note = "held by " + held.get("deviceid");
            return lockAnswer(c, uid, held, "1", "2", "Datensatz wird bereits bearbeitet");
        }
        if (req.get("requestType").equals("releaseAccess")) {
            c.locks.remove(uid);
            note = "released";
            Rec r = lockRec(c, req, LocalDateTime.now().format(TS));
            return lockAnswer(c, uid, r, "0", "1", "Sperre aufgehoben");
        }
        Rec r = lockRec(c, req, held != null ? held.get("locktime") : LocalDateTime.now().format(TS));
        r.expires = now + lockMillis;
        c.locks.put(uid, r);
        note = "granted";
        return lockAnswer(c, uid, r, "1", "1", "Sperre erteilt");
    }

    private static Rec lockRec(Client c, Rec req, String time) {
        Rec r = new Rec();
        r.f.put("recordUID", req.get("recordUID"));
        r.f.put("recordType", or(req.get("recordType"), "Service"));
        r.f.put("client", c.number);
        r.f.put("deviceid", req.get("deviceid"));
        r.f.put("user", req.get("requestingUser"));
        r.f.put("locktime", time);
        return r;
    }

    private static String lockAnswer(Client c, String uid, Rec holder, String active, String type, String message) {
        return new Xml().open("lockRecordResponse").el("LockActive", active).el("recordType", holder.get("recordType"))
                .el("recordUID", uid).el("client", c.number).el("DeviceID", holder.get("deviceid"))
                .el("User", holder.get("user")).el("LockTime", holder.get("locktime")).el("Type", type)
                .el("Message", message).toString();
    }

    /** Per-device record of delivered versions (uid -> lastedit); a throwaway map for a device without id. */
    private Map<String, String> seenBy(String what, Account a, Client c, Rec req) {
        String dev = req.get("deviceid").trim();
        if (dev.isEmpty()) return new HashMap<>();
        return seen.computeIfAbsent(what + "|" + a.license + "|" + c.number + "|" + dev, k -> new HashMap<>());
    }

    /**
     * Services this device does not hold in their current version. getService carries no lastsync, and
     * the app deletes a local service when the server's copy is older, so it gets each version only once
     * (its own uploads count as held). Exported/cancelled ones (5/6) only go to devices that had them.
     */
    private String getService(Account a, Client c, Rec req) {
        Map<String, String> held = seenBy("S", a, c, req);
        Xml x = new Xml().open("services");
        int n = 0;
        for (Rec s : c.services.values()) {
            String uid = s.get("uid"), le = lastedit(s), had = held.get(uid);
            if (le.equals(had) || (had == null && Set.of("5", "6").contains(s.get("status").trim()))) continue;
            writeService(x, s);
            held.put(uid, le);
            n++;
        }
        note = n + " services";
        return x.toString();
    }

    private void writeService(Xml x, Rec s) {
        x.open("service");
        for (String f : SERVICE_FIELDS.split(",")) {
            String v = f.equals("employername") ? s.get("employernames") : f.equals("lastedit") ? lastedit(s) : s.get(f);
            if (!(v.isEmpty() && OMIT_EMPTY.contains(f))) x.el(f, v);
        }
        x.open("servicemedia");
        for (Rec m : s.list("media")) x.open("media").el("fileuid", m.get("fileuid")).el("name", m.get("name")).close();
        x.close().open("employers");
        for (Rec e : s.list("employer")) x.open("employer").el("cnr", e.get("cnr")).close();
        x.close().open("positions");
        for (Rec p : s.list("position")) {
            x.open("position");
            for (String f : POSITION_FIELDS.split(",")) x.el(f, f.equals("voucheruid") ? s.get("uid") : p.get(f));
            x.open("measurements");
            for (Rec m : p.list("measurement")) {
                x.open("measurement");
                for (String f : MEASUREMENT_FIELDS.split(",")) x.el(f, m.get(f));
                x.close();
            }
            x.close().close();
        }
        x.close().close();
    }

    private String sendServices(Account a, Client c, Rec req) {
        Map<String, String> held = seenBy("S", a, c, req);
        Xml x = new Xml().open("sendserviceresponse");
        int stored = 0, older = 0;
        for (Rec in : req.list("service")) {
            String uid = in.get("uid").trim();
            if (uid.isEmpty()) continue;
            if (in.get("lastedit").isBlank()) in.f.put("lastedit", LocalDateTime.now().format(TS));
            Rec old = c.services.get(uid);
            String desc;
            if (old != null && in.get("lastedit").compareTo(lastedit(old)) < 0) {
                held.remove(uid);      // the device gets the newer server copy with its next getService
                desc = "Server hat einen neueren Stand (" + lastedit(old) + ")";
                older++;
            } else {
                for (String k : List.of("cnr", "projectcnr", "project"))   // not part of the upload
                    in.f.put(k, old != null ? old.get(k) : "");
                in.f.put("client", c.number);
                in.f.put("deviceid", req.get("deviceid"));
                c.services.put(uid, in);
                held.put(uid, in.get("lastedit"));
                if (intOf(in.get("status")) >= 4) c.locks.remove(uid);     // finished: its lock ends
                desc = old == null ? "angelegt" : "aktualisiert";
                stored++;
            }
            x.open("service").el("uid", uid).el("value", "1").el("description", desc).close();
        }
        note = stored + " stored, " + older + " older than server";
        return x.toString();
    }

    private String servicesCnr(Client c, Element root) {
        Xml x = new Xml().open("servicescnrresponse");
        NodeList uids = root.getElementsByTagName("uid");
        int n = 0;
        for (int i = 0; i < uids.getLength(); i++) {
            Rec s = c.services.get(uids.item(i).getTextContent().trim());
            if (s == null) continue;                       // unknown (not uploaded yet): no number
            if (s.get("cnr").isBlank()) s.f.put("cnr", String.valueOf(c.nextCnr++));
            x.open("service").el("uid", s.get("uid")).el("cnr", s.get("cnr")).close();
            n++;
        }
        note = n + " of " + uids.getLength() + " numbered";
        return x.toString();
    }

    /** Open memos this device does not hold in their current version, and status 1/2 ones it held (it deletes them). */
    private String getMemo(Account a, Client c, Rec req) {
        Map<String, String> held = seenBy("M", a, c, req);
        Xml x = new Xml().open("memos");
        int n = 0;
        for (Rec m : c.memos.values()) {
            String uid = m.get("uid"), le = lastedit(m), had = held.get(uid);
            if (le.equals(had) || (had == null && Set.of("1", "2").contains(m.get("status").trim()))) continue;
            x.open("memo");
            for (String f : MEMO_FIELDS_HEAD.split(",")) x.el(f, m.get(f));
            x.open("employers");
            for (Rec e : m.list("employer")) x.open("employer").el("cnr", e.get("cnr")).close();
            x.close();
            for (String f : MEMO_FIELDS_TAIL.split(",")) {
                String v = f.equals("lastedit") ? le : m.get(f);
                if (!(v.isEmpty() && OMIT_EMPTY.contains(f))) x.el(f, v);
            }
            x.close();
            held.put(uid, le);
            n++;
        }
        note = n + " memos";
        return x.toString();
    }

    private String sendMemos(Account a, Client c, Rec req) {
        Map<String, String> held = seenBy("M", a, c, req);
        Xml x = new Xml().open("sendmemosresponse");
        int stored = 0;
        for (Rec in : req.list("memo")) {
            String uid = in.get("uid").trim();
            if (uid.isEmpty()) continue;
            if (in.get("lastedit").isBlank()) in.f.put("lastedit", LocalDateTime.now().format(TS));
            Rec old = c.memos.get(uid);
            boolean take = old == null || in.get("lastedit").compareTo(lastedit(old)) >= 0;
            if (take) {
                in.f.put("client", c.number);
                in.f.put("deviceid", req.get("deviceid"));
                c.memos.put(uid, in);
                held.put(uid, in.get("lastedit"));
                stored++;
            } else {
                held.remove(uid);
            }
            x.open("memo").el("uid", uid).el("value", take ? "1" : "0").close();
        }
        note = stored + " of " + req.list("memo").size() + " stored";
        return x.toString();
    }

    private String mediaRequest(Client c, Rec req) {
        Xml x = new Xml().open("sendservicemediarequestresponse");
        int wanted = 0;
        for (Rec r : req.list("sendrequest")) {
            Rec have = c.media.get(r.get("uid").trim());
            boolean want = have == null || have.get("lastedit").compareTo(r.get("lastedit")) < 0;
            x.open("requestresponse").el("uid", r.get("uid").trim()).el("response", want ? "1" : "0").close();
            if (want) wanted++;
        }
        note = wanted + " of " + req.list("sendrequest").size() + " wanted";
        return x.toString();
    }

    private String mediaUpload(Client c, Rec req) {
        String uid = req.get("uid").trim();
        String value = "1";
        byte[] data = null;
        try {
            data = Base64.getDecoder().decode(req.get("filedata").replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            value = "0";
            note = "bad Base64: " + e.getMessage();
        }
        Rec have = c.media.get(uid);
        if (uid.isEmpty()) {
            value = "0";
            note = "no uid";
        } else if (data != null && (have == null || have.get("lastedit").compareTo(req.get("lastedit")) <= 0)) {
            Rec m = new Rec();
            for (String f : List.of("uid", "type", "priority", "name", "filename", "e_date", "lastedit")) m.f.put(f, req.get(f).trim());
            m.f.put("client", c.number);
            c.media.put(uid, m);
            c.files.put(uid, data);
            note = "stored " + data.length + " bytes";
        } else if (data != null) {
            note = "kept newer copy";
        }
        return new Xml().open("sendmediaserviceresponse").el("uid", uid).el("value", value).toString();
    }

    private String mediaDownload(Client c, Rec req) throws Refusal {
        String uid = req.get("fileuid").trim();
        Rec m = c.media.get(uid);
        if (m == null || !c.files.containsKey(uid)) throw new Refusal("Datei " + uid + " ist nicht vorhanden");
        // the app writes the file under this name unchecked: keep it a plain file name
        String name = m.get("filename").replaceAll(".*[/\\\\]", "").replace("..", "_");
        if (name.isBlank()) name = uid + ".bin";
        Xml x = new Xml().open("servicesmedia").open("servicemedia");
        for (String f : MEDIA_FIELDS.split(",")) {
            x.el(f, switch (f) {
                case "filename" -> name;
                case "filedata" -> Base64.getEncoder().encodeToString(c.files.get(uid));
                default -> m.get(f);
            });
        }
        note = "sent " + c.files.get(uid).length + " bytes";
        return x.toString();
    }

    private String gps(Client c, Rec req) {
        Xml x = new Xml().open("sendgpsdataresponse");
        int n = 0;
        for (Rec g : req.list("gpslocation")) {
            String uid = g.get("uid").trim();
            if (uid.isEmpty()) continue;
            // a service's positions share its uid; the same row sent again replaces itself
            c.gps.removeIf(old -> old.get("uid").equals(uid) && old.get("time").equals(g.get("time")) && old.get("name1").equals(g.get("name1")));
            g.f.put("client", c.number);
            g.f.put("deviceid", req.get("deviceid"));
            c.gps.add(g);
            x.open("gpslocation").el("uid", uid).el("result", "1").close();
            n++;
        }
        note = n + " positions stored";
        return x.toString();
    }

    // ------------------------------------------------------------------ helpers

    private String lastedit(Rec r) { return r.get("lastedit").isBlank() ? loadTime : r.get("lastedit").trim(); }

    private static String error(String message) { return new Xml().el("xmlerror", message).toString(); }

    private static boolean isTrue(String v) { return Set.of("1", "true", "yes", "ja").contains(v.trim().toLowerCase()); }

    private static String or(String v, String dflt) { return v.isBlank() ? dflt : v; }

    private static int intOf(String v) {
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static String attr(Element e, String name, String dflt) { return e.hasAttribute(name) ? e.getAttribute(name) : dflt; }

    private static Map<String, String> withEmployers(Rec r) {
        Map<String, String> m = new LinkedHashMap<>(r.f);
        m.put("employers", String.join(",", r.list("employer").stream().map(e -> e.get("cnr")).toList()));
        return m;
    }

    private static Map<String, String> copy(Rec r, Client c, String... extra) {
        Map<String, String> m = new LinkedHashMap<>(r.f);
        m.put("client", c.number);
        for (int i = 0; i + 1 < extra.length; i += 2) m.put(extra[i], extra[i + 1]);
        return m;
    }

    private static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element el) out.add(el);
        return out;
    }

    /** Request element to Rec: leaf children are fields, children of a wrapper (WRAPPERS) are records. */
    private static Rec toRec(Element e) {
        Rec r = new Rec();
        for (Element c : children(e)) {
            if (WRAPPERS.contains(c.getTagName())) {
                r.lists.computeIfAbsent(c.getTagName(), k -> new ArrayList<>());   // present, maybe empty
                for (Element item : children(c)) r.add(item.getTagName(), toRec(item));
            } else {
                r.f.put(c.getTagName(), c.getTextContent());
            }
        }
        return r;
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setIgnoringComments(true);
        return f.newDocumentBuilder();
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilder b = newBuilder();
        b.setErrorHandler(null);
        return b.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private void log(String s) {
        if (!quiet) System.out.println("[cloud " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] " + s);
    }

    private static void warn(String s) { System.err.println("[cloud] data file: " + s); }

    /** Minimal XML writer: escaped values, one record per line, open elements closed by toString(). */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        private final Deque<String> open = new ArrayDeque<>();

        Xml open(String name) {
            sb.append('<').append(name).append('>');
            open.push(name);
            return this;
        }

        Xml close() {
            sb.append("</").append(open.pop()).append('>');
            if (open.size() <= 1) sb.append('\n');
            return this;
        }

        Xml el(String name, String value) {
            sb.append('<').append(name).append('>');
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                switch (ch) {
                    case '&' -> sb.append("&amp;");
                    case '<' -> sb.append("&lt;");
                    case '>' -> sb.append("&gt;");
                    case '"' -> sb.append("&quot;");
                    case '\'' -> sb.append("&apos;");
                    case '\r' -> sb.append("&#13;");   // the app reads the answer line by line
                    default -> {
                        if ((ch >= 0x20 || ch == '\n' || ch == '\t') && ch != 0xFFFE && ch != 0xFFFF) sb.append(ch);
                    }
                }
            }
            sb.append("</").append(name).append('>');
            if (open.isEmpty()) sb.append('\n');
            return this;
        }

        @Override
        public String toString() {
            while (!open.isEmpty()) close();
            return sb.toString();
        }
    }
}
