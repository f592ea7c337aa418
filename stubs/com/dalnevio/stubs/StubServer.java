/*
 * StubServer: one loopback stand-in for every server dalneVio and Nebu talk to (see
 * shared/SERVERS.md): the survey server and CAPI server (results, media uploads, interviewer
 * login, questionnaire list and files), the questionnaire manager and the update server.
 * It does the real work: stores what is posted under <folder>/received/, serves the *.sqlite
 * questionnaires of <folder> with the info read from each (sqlite3 tool), checks user and
 * password, and reads the package's version code with aapt.
 *
 * By hand:  java stubs/com/dalnevio/stubs/StubServer.java PORT FOLDER USER PASSWORD [PACKAGE.apk]
 *   then set the app's clientname to 127.0.0.1:PORT and download_url to http://127.0.0.1:PORT
 * In tests: StubServer s = new StubServer(0, dir, "user", "pw", apk); s.start(); ... s.port(),
 *   s.results(), s.uploads(); s.stop();
 */
package com.dalnevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

/**
 * Routes every request through one handler bound to the loopback address: handle picks the
 * result-message, CAPI, manager or version branch by raw path, and any exception it throws becomes
 * a 500 reply before the exchange is closed. Accepted results, stored uploads and every request
 * line go into synchronized lists, which the accessors copy while holding each list's lock. CAPI
 * calls need auth and nonce headers that match createAuth, and manager calls take the password
 * from a pass= query or from the second path segment. start must run before port or url, which
 * read the bound address.
 */
public class StubServer {
    static final String CAPI = "/DubPlanner/rest/capi/v1/";
    static final String INFO_SQL = "SELECT title, code, version, state, date(startDate), date(endDate), date(modificationDate) FROM info LIMIT 1;";

    final int wantedPort;
    final File folder, received, apk;
    final String user, password;
    final List<String> results = Collections.synchronizedList(new ArrayList<>());
    final List<File> uploads = Collections.synchronizedList(new ArrayList<>());
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    HttpServer server;

    public StubServer(int port, File folder, String user, String password, File apk) {
        wantedPort = port; this.folder = folder; received = new File(folder, "received");
        this.user = user; this.password = password; this.apk = apk;
    }

    public static void main(String[] a) throws Exception {
        if (a.length < 4) { System.err.println("usage: StubServer PORT FOLDER USER PASSWORD [PACKAGE.apk]"); System.exit(2); }
        StubServer s = new StubServer(Integer.parseInt(a[0]), new File(a[1]), a[2], a[3], a.length > 4 ? new File(a[4]) : null);
        s.start();
        System.out.println("StubServer on 127.0.0.1:" + s.port() + ", storing into " + s.received);
    }

    public StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                try { reply(ex, 500, e.toString()); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() { if (server != null) server.stop(0); }
    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    /** The questionnaire folder; what is received goes into its received/ folder. */
    public File folder() { return folder; }
    /** Result messages accepted so far (also stored as received/results/N.xml). */
    public List<String> results() { synchronized (results) { return new ArrayList<>(results); } }
    /** Files uploaded so far, under received/uploads/project/interviewer/respondent[/question]/. */
    public List<File> uploads() { synchronized (uploads) { return new ArrayList<>(uploads); } }
    /** Every request so far, as "METHOD /path?query". */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath(), q = ex.getRequestURI().getRawQuery();
        String m = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        requests.add(m + " " + ex.getRequestURI());
        if (path.equals("/DubServices/do/DubInterViewer") || path.equals("/DubPlanner/do/DubInterViewerForCAPIAPP")) {
            if (!m.equals("POST")) { reply(ex, 405, ""); return; }
            String msg = new String(body, StandardCharsets.UTF_8);
            try {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new java.io.StringReader(msg)));
            } catch (Exception e) { reply(ex, 400, "not a result message: " + e.getMessage()); return; }
            synchronized (results) { write(new File(received, "results/" + (results.size() + 1) + ".xml"), body); results.add(msg); }
            ex.sendResponseHeaders(200, -1); // Content-Length: 0 = accepted
        } else if (path.startsWith(CAPI)) {
            String[] p = split(path.substring(CAPI.length()));
            if (!authOk(ex.getRequestHeaders().getFirst("auth"), ex.getRequestHeaders().getFirst("nonce"))) {
                if (p[0].equals("FileUpload")) reply(ex, 401, result("401", "Unauthorized", "wrong user or password", ""));
                else reply(ex, 401, "wrong user or password");
            } else if (p[0].equals("InterviewerData")) {
                reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><interviewerData><result><file/><code>0</code><short>OK</short><long>known interviewer</long></result><interviewer ID=\""
                    + interviewerId() + "\"/></interviewerData>");
            } else if (p[0].equals("QuestionnaireList")) {
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><projects>");
                for (String[] i : infos()) {
                    sb.append("<project ID=\"").append(x(i[2])).append("\" code=\"").append(x(i[0])).append("\" version=\"").append(x(i[3]))
                      .append("\" status=\"").append(status(i[4])).append("\"><name>").append(x(i[1])).append("</name><startdate>").append(i[5])
                      .append("</startdate><enddate>").append(i[6]).append("</enddate><lastmodificationdate>").append(i[7]).append("</lastmodificationdate></project>");
                }
                reply(ex, 200, sb.append("</projects>").toString());
            } else if (p[0].equals("QuestionnaireDataFile") && p.length >= 2) {
                sendFile(ex, questionnaire(p[1] + ".sqlite"));
            } else if (p[0].equals("FileUpload") && (p.length == 4 || p.length == 5) && m.equals("POST")) {
                upload(ex, p, body);
            } else reply(ex, 404, "");
        } else if (path.startsWith("/manager/")) {
            String[] p = split(path.substring(9));
            String pass = q != null && q.startsWith("pass=") ? dec(q.substring(5)) : p.length > 1 ? p[1] : null;
            if (!password.equals(pass)) { reply(ex, 403, "Password incorrect"); return; }
            if (p[0].equals("validate")) reply(ex, 200, "OK");
            else if (p[0].equals("sync") || p[0].equals("update")) {
                List<String> lines = new ArrayList<>();
                for (String[] i : infos())
                    lines.add(i[0] + ".sqlite|" + i[2] + "|" + i[1].replaceAll("[|\r\n]", " ") + "|" + i[3] + "|" + i[4]);
                reply(ex, 200, String.join("\r\n", lines));
            } else if (p[0].equals("get") && p.length == 3) sendFile(ex, questionnaire(p[2]));
            else reply(ex, 404, "");
        } else if (path.equals("/version.php")) {
            if (apk == null || !apk.isFile()) reply(ex, 404, "no package");
            else if (q != null && q.startsWith("get=")) sendFile(ex, dec(q.substring(4)).equals(apk.getName()) ? apk : null);
            else reply(ex, 200, versionCode(apk));
        } else reply(ex, 404, "");
    }

    /** Parses the multipart body (uploadFileName, uploadFileData) and stores the file. */
    void upload(HttpExchange ex, String[] p, byte[] body) throws IOException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!bm.find()) { reply(ex, 400, result("400", "Bad request", "not multipart", "")); return; }
        String all = new String(body, StandardCharsets.ISO_8859_1), name = null, fileName = null;
        byte[] data = null;
        for (String part : all.split("\r?\n?--" + Pattern.quote(bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            if (n.group(1).equals("uploadFileName")) name = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
            if (n.group(1).equals("uploadFileData")) {
                data = content.getBytes(StandardCharsets.ISO_8859_1);
                if (fn.find()) fileName = fn.group(1);
            }
        }
        if (name == null || name.isEmpty()) name = fileName;
        if (data == null || name == null) { reply(ex, 400, result("400", "Bad request", "uploadFileName and uploadFileData are needed", "")); return; }
        File dir = received;
        for (int i = 0; i < p.length; i++) dir = new File(dir, i == 0 ? "uploads" : safe(p[i]));
        File f = new File(dir, safe(name));
        write(f, data);
        uploads.add(f);
        reply(ex, 200, result("200", "OK", "stored " + data.length + " bytes", f.getName()));
    }

    static String result(String code, String shortText, String longText, String file) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><file>" + x(file) + "</file><code>" + code + "</code><short>" + x(shortText)
            + "</short><long>" + x(longText) + "</long></result>";
    }

    /** Checks auth as SyncLayout.createAuth builds it from user, password and nonce. */
    boolean authOk(String auth, String nonce) {
        return auth != null && nonce != null && auth.equals(createAuth(user, password, nonce));
    }

    static String createAuth(String un, String pw, String nonce) {
        Base64.Encoder b = Base64.getUrlEncoder();
        String pwMd5 = b.encodeToString(md5(pw).getBytes(StandardCharsets.UTF_8));
        String s = b.encodeToString(md5(nonce + pwMd5).getBytes(StandardCharsets.UTF_8));
        return b.encodeToString((un + ":" + s).getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String s) {
        try {
            return String.format("%032X", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** A numeric interviewer id: the user name when it is a number, else one derived from it. */
    String interviewerId() {
        return user.matches("\\d{1,9}") ? user : String.valueOf(1 + (user.hashCode() & 0x7fffffff) % 999999);
    }

    /** SyncLayout reads Test as 1, Active as 2, Closed as 9 and removes states above 4. */
    static String status(String state) {
        int s = Integer.parseInt(state.trim());
        return s > 4 ? "Closed" : s == 2 ? "Active" : "Test";
    }

    /** One row per questionnaire file: download id, title, code, version, state, start, end, modification. */
    List<String[]> infos() throws IOException, InterruptedException {
        List<String[]> list = new ArrayList<>();
        File[] files = folder.listFiles((d, n) -> n.endsWith(".sqlite"));
        if (files == null) return list;
        java.util.Arrays.sort(files);
        for (File f : files) {
            String[] r = sqlite(f, INFO_SQL);
            if (r == null || r.length < 7) continue; // not a questionnaire
            String[] i = new String[8];
            i[0] = f.getName().substring(0, f.getName().length() - 7);
            System.arraycopy(r, 0, i, 1, 7);
            list.add(i);
        }
        return list;
    }

    /** First row of a query, read with the sqlite3 tool; null when the query fails or gives no row. */
    static String[] sqlite(File db, String sql) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("sqlite3", "-batch", "-readonly", "-noheader", "-separator", "\u001f", "-newline", "\u001e",
            db.getPath(), sql).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || out.isEmpty()) return null;
        return out.split("\u001e", -1)[0].split("\u001f", -1);
    }

    static String versionCode(File apk) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Matcher v = Pattern.compile("versionCode='(\\d+)'").matcher(out);
        if (!v.find()) throw new IOException("no versionCode in " + apk + ": " + out);
        return v.group(1);
    }

    File questionnaire(String name) {
        File f = new File(folder, name);
        return name.endsWith(".sqlite") && name.equals(safe(name)) && f.isFile() ? f : null;
    }

    static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) { reply(ex, 404, "no such file"); return; }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        Files.copy(f.toPath(), ex.getResponseBody());
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        if (text.startsWith("<?xml")) ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    static void write(File f, byte[] data) throws IOException { f.getParentFile().mkdirs(); Files.write(f.toPath(), data); }

    static String[] split(String path) { return java.util.Arrays.stream(path.split("/")).map(StubServer::dec).toArray(String[]::new); }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    static String safe(String s) { return s.replaceAll("[^\\w.-]", "_").replaceAll("^\\.+", "_"); }
    static String x(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
