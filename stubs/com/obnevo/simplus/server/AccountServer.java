// Stand-in for the app's account server (not to be had): a small working HTTP server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver) doing the account paths the app calls through ApiTask - regemail.php, authchange.php,
// apptrylogin.php, applogin.php, applogout.php, bondremote.php, debondremote.php - with accounts, sessions and
// box bonds kept in memory. Replies are JSON {"e": "<int>", "msg": ...}; e 0 is success.
// It also stands in for the tone host (RingtonesActivity): /SIMPlus/Ringtones/MP3/ringtone.json and texttone.json
// list, as a JSON array of file URLs, the files in tones/ringtones and tones/texttones beside this file (read from
// the project root), and it serves those files.
// Start: java com.obnevo.simplus.server.AccountServer [port] (port 0 or none: a free port), or from code
// new AccountServer().start(port) / stop(). Point the app at it with the appDNSSetting (see ApiConfig.Endpoints):
// "baseUrl" and "mediaUrl" both = baseUrl().
package com.obnevo.simplus.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AccountServer {

    // error codes (BaseActivity: 12 on login clears the account and boxes, 6 on logout counts as logged out)
    static final int E_OK = 0;
    static final int E_PARAM = 1;
    static final int E_EMAIL_TAKEN = 2;
    static final int E_WRONG_PASSWORD = 3;
    static final int E_IN_USE = 5;
    static final int E_NOT_LOGGED_IN = 6;
    static final int E_BOX_TAKEN = 7;
    static final int E_BOX_NOT_BOUND = 8;
    static final int E_NO_ACCOUNT = 12;

    private static class Session {
        final String token;
        final String logdev;
        final String logtime;

        Session(String token, String logdev, String logtime) {
            this.token = token;
            this.logdev = logdev;
            this.logtime = logtime;
        }
    }

    private final Map<String, String> passwords = new HashMap<>();      // uid -> up
    private final Map<String, Session> sessions = new HashMap<>();      // uid -> session
    private final Map<String, String> bonds = new LinkedHashMap<>();    // imei -> uid

    public static final File TONES = new File("stubs/com/obnevo/simplus/server/tones");
    public static final String TONE_PATH = "/SIMPlus/Ringtones/MP3/";

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        AccountServer accountServer = new AccountServer();
        accountServer.start(port);
        System.out.println("AccountServer listening on " + accountServer.baseUrl());
    }

    /** Starts on 127.0.0.1:port (0 takes a free port) and returns the port it listens on. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/regemail.php", wrap(this::register));
        server.createContext("/authchange.php", wrap(this::changePassword));
        server.createContext("/apptrylogin.php", wrap(this::login));
        server.createContext("/applogin.php", wrap(this::login));
        server.createContext("/applogout.php", wrap(this::logout));
        server.createContext("/bondremote.php", wrap(this::bond));
        server.createContext("/debondremote.php", wrap(this::debond));
        server.createContext(TONE_PATH, this::tones);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** What the app's "baseUrl" setting must hold to reach this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // regemail.php: email, up
    private synchronized String register(Map<String, String> p) {
        String email = p.get("email");
        String up = p.get("up");
        if (email.isEmpty() || up.isEmpty()) {
            return reply(E_PARAM, "Email and password are required");
        }
        if (!email.contains("@")) {
            return reply(E_PARAM, "Not an email address: " + email);
        }
        if (passwords.containsKey(email)) {
            return reply(E_EMAIL_TAKEN, "The email " + email + " is already registered");
        }
        passwords.put(email, up);
        return reply(E_OK, "Account " + email + " created, you can log in now");
    }

    // authchange.php: uid, old, new
    private synchronized String changePassword(Map<String, String> p) {
        String uid = p.get("uid");
        String stored = passwords.get(uid);
        if (stored == null) {
            return reply(E_NO_ACCOUNT, "No account " + uid);
        }
        if (!stored.equals(p.get("old"))) {
            return reply(E_WRONG_PASSWORD, "The current password is wrong");
        }
        if (p.get("new").isEmpty()) {
            return reply(E_PARAM, "The new password is empty");
        }
        passwords.put(uid, p.get("new"));
        return reply(E_OK, "Password changed");
    }

    // apptrylogin.php and applogin.php: uid, up, force, token, logdev, logtime, ...
    private synchronized String login(Map<String, String> p) {
        String uid = p.get("uid");
        String stored = passwords.get(uid);
        if (stored == null) {
            return reply(E_NO_ACCOUNT, "No account " + uid);
        }
        if (!stored.equals(p.get("up"))) {
            return reply(E_WRONG_PASSWORD, "Wrong password for " + uid);
        }
        String token = p.get("token");
        Session held = sessions.get(uid);
        if (held != null && !held.token.equals(token) && !"1".equals(p.get("force"))) {
            return reply(E_IN_USE, "The account " + uid + " is in use on " + held.logdev
                    + " since " + held.logtime);
        }
        sessions.put(uid, new Session(token, p.get("logdev"), p.get("logtime")));
        StringBuilder boxes = new StringBuilder("[");
        for (Map.Entry<String, String> bond : bonds.entrySet()) {
            if (bond.getValue().equals(uid)) {
                if (boxes.length() > 1) {
                    boxes.append(',');
                }
                boxes.append("{\"isvoip\":1,\"imei\":").append(quote(bond.getKey())).append('}');
            }
        }
        return "{\"e\":\"0\",\"msg\":" + boxes.append(']') + "}";
    }

    // applogout.php: uid, authtype, up, token. The session's token decides; up (an md5 of the app's stored
    // credential) is not checked, as the app keeps the old credential after a password change.
    private synchronized String logout(Map<String, String> p) {
        String uid = p.get("uid");
        Session held = sessions.get(uid);
        if (held == null || !held.token.equals(p.get("token"))) {
            return reply(E_NOT_LOGGED_IN, uid + " is not logged in on this phone");
        }
        sessions.remove(uid);
        return reply(E_OK, "Logged out");
    }

    // bondremote.php: uid, token, imei, chipid, ...; msg is the imei
    private synchronized String bond(Map<String, String> p) {
        String uid = p.get("uid");
        Session held = sessions.get(uid);
        if (held == null || !held.token.equals(p.get("token"))) {
            return reply(E_NOT_LOGGED_IN, uid + " is not logged in on this phone");
        }
        String imei = p.get("imei");
        if (imei.isEmpty()) {
            return reply(E_PARAM, "No box given");
        }
        String owner = bonds.get(imei);
        if (owner != null && !owner.equals(uid)) {
            return reply(E_BOX_TAKEN, "The box " + imei + " is bound to another account");
        }
        bonds.put(imei, uid);
        return reply(E_OK, imei);
    }

    // debondremote.php: uid, authtype, imei; msg is the imei
    private synchronized String debond(Map<String, String> p) {
        String uid = p.get("uid");
        String imei = p.get("imei");
        if (!uid.equals(bonds.get(imei))) {
            return reply(E_BOX_NOT_BOUND, "The box " + imei + " is not bound to " + uid);
        }
        bonds.remove(imei);
        return reply(E_OK, imei);
    }

    // GET ringtone.json or texttone.json: the URLs of the files in tones/ringtones or tones/texttones;
    // GET ringtones/<file> or texttones/<file>: that file. Anything else is not found.
    private void tones(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(TONE_PATH.length());
        int slash = path.indexOf('/');
        String folder = path.endsWith(".json") ? path.replace(".json", "s") : path.substring(0, Math.max(slash, 0));
        boolean known = Arrays.asList(TONES.list()).contains(folder);
        if (known && path.endsWith(".json")) {
            String[] names = new File(TONES, folder).list();
            Arrays.sort(names);
            StringBuilder urls = new StringBuilder("[");
            for (String name : names) {
                if (urls.length() > 1) {
                    urls.append(',');
                }
                urls.append(quote(baseUrl() + TONE_PATH + folder + "/" + name));
            }
            send(exchange, "application/json; charset=utf-8",
                    urls.append(']').toString().getBytes(StandardCharsets.UTF_8));
        } else if (known && Arrays.asList(new File(TONES, folder).list()).contains(path.substring(slash + 1))) {
            send(exchange, "audio/mpeg", Files.readAllBytes(new File(TONES, path).toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private interface Action {
        String run(Map<String, String> params);
    }

    private static HttpHandler wrap(final Action action) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String json = action.run(readForm(exchange));
                send(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The form's fields, decoded twice: once for the form, once for ApiTask.urlEncode. A missing field
     * reads as "".
     */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
        }
        Map<String, String> fields = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                String v = super.get(key);
                return v == null ? "" : v;
            }
        };
        for (String pair : buf.toString("UTF-8").split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(key, URLDecoder.decode(URLDecoder.decode(value, "UTF-8"), "UTF-8"));
        }
        return fields;
    }

    private static String reply(int e, String msg) {
        return "{\"e\":\"" + e + "\",\"msg\":" + quote(msg) + "}";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
