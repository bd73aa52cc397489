/*
 * Stand-in for the game's account API, api.plx at https://www.playhub.example (ApiWrapper.BG_A1_SERVER),
 * which can't be had here. The test JVM's hosts file (stubs/server/hosts) sends that name to 127.0.0.1,
 * where this serves HTTPS on port 443 with the certificate the build makes (keytool, pom.xml). It keeps
 * accounts and sessions, and answers the actions the sign-in, the main hall, the sign-up and the account
 * screen call: login, account, tourneys, is_name_available, reg, change_password and can_buy. Its login
 * reply names the stand-in game server (GameServer) as the TCP host and port.
 */
package standin.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    private static final class Account {
        final String name;
        volatile String password;
        final long userId;
        final String email;
        /** tickets on the account (acct_value) */
        volatile double balance;

        Account(String name, String password, long userId, String email) {
            this.name = name;
            this.password = password;
            this.userId = userId;
            this.email = email;
        }
    }

    /** Accounts by lower-case name: login names are matched without regard to case. */
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    /** The tournaments on offer, as the tourneys action lists them. */
    private static final List<Map<String, Object>> tournaments = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    private ApiServer() {
    }

    /**
     * Starts this server and the game server, once per JVM (the test runner keeps this package out of
     * Robolectric's sandboxes). TLS comes from a Conscrypt provider of its own: the JDK's SunJSSE fails
     * once Robolectric has put Conscrypt first among the JVM's providers.
     */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        GameServer.start();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("standin.keystore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-api");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/cgi-bin/api.plx", ApiServer::handle);
        server.start();
    }

    /** Opens an account, as the sign-up does; false if the name is taken. */
    public static boolean register(String name, String password) {
        return register(name, password, name.toLowerCase(Locale.US) + "@mail.example");
    }

    private static synchronized boolean register(String name, String password, String email) {
        long userId = 1000 + accounts.size() + 1;
        return accounts.putIfAbsent(name.toLowerCase(Locale.US), new Account(name, password, userId, email)) == null;
    }

    /** Puts tickets on an account, as a paid purchase does. */
    public static void deposit(String name, double tickets) {
        accounts.get(name.toLowerCase(Locale.US)).balance += tickets;
    }

    /** Opens a tournament for sign-up (PENDING), starting at the given unix time; returns its id. */
    public static synchronized long openTournament(String name, String description, long startUnixTime) {
        long id = 500 + tournaments.size() + 1;
        Map<String, Object> tournament = new LinkedHashMap<>();
        tournament.put("TourneyID", id);
        tournament.put("Name", name);
        tournament.put("Status", "PENDING");
        tournament.put("StartTime", Instant.ofEpochSecond(startUnixTime).toString());
        tournament.put("utime", startUnixTime);
        tournament.put("Description", description);
        tournaments.add(tournament);
        return id;
    }

    /** Signs in as the login form does; returns the session, or null for a wrong name or password. */
    public static String signIn(String name, String password) {
        return (String) login(name, password).get("session");
    }

    /** The name of the account a session was given to, or null for an unknown session. */
    static String userOf(String session) {
        Account account = session == null ? null : sessions.get(session);
        return account == null ? null : account.name;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        // a GET carries its parameters in the query, a POST in its form body
        String query = exchange.getRequestURI().getRawQuery();
        String form = (query == null ? "" : query + "&")
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // a name sent twice (ApiWrapper adds the caller's usr/sid after its own) keeps its first value
                params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = new Gson().toJson(act(params)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> act(Map<String, String> params) {
        String action = params.getOrDefault("do", "");
        if (action.equals("login")) {
            return login(params.get("usr"), params.get("password"));
        }
        if (action.equals("is_name_available")) {
            String name = params.getOrDefault("name", "");
            return accounts.containsKey(name.toLowerCase(Locale.US)) ? error(26, "Name " + name + " is in use")
                    : error(0, "");
        }
        if (action.equals("reg")) {
            String name = params.getOrDefault("newusr", "");
            if (params.getOrDefault("password", "").length() < 4) return error(28, "bad password");
            return register(name, params.get("password"), params.get("email")) ? error(0, "")
                    : error(26, "Name " + name + " is in use");
        }
        Account account = sessions.get(params.getOrDefault("sid", ""));
        if (account == null || !account.name.equals(params.get("usr"))) {
            return error(2, "session expired");
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", 0);
        switch (action) {
            case "account":
                reply.put("user_id", account.userId);
                reply.put("login_name", account.name);
                reply.put("acct_value", account.balance);
                reply.put("AdvLevel", 0);
                reply.put("email", account.email);
                reply.put("email_verified", "Y");
                reply.put("real_name", Map.of("first_name", "", "last_name", ""));
                // the stock avatar every account starts with (1-based)
                reply.put("avatar_id", 1);
                reply.put("nopass", "0");
                return reply;
            case "change_password":
                if (!account.password.equals(params.get("oldPassword"))) return error(28, "wrong password");
                if (params.getOrDefault("newPassword", "").length() < 4
                        || !params.get("newPassword").equals(params.get("newPassword2"))) {
                    return error(28, "bad new password");
                }
                account.password = params.get("newPassword");
                return reply;
            case "can_buy":
                // every account here has a confirmed e-mail, so it may buy
                reply.put("allowed", 1);
                reply.put("reason", "");
                return reply;
            case "tourneys":
                reply.put("P", tournaments);
                return reply;
            default:
                return error(1, "unknown action " + action);
        }
    }

    private static Map<String, Object> login(String name, String password) {
        Account account = name == null ? null : accounts.get(name.toLowerCase(Locale.US));
        if (account == null || !account.password.equals(password)) {
            return error(22, "wrong user name or password");
        }
        String session = new BigInteger(96, random).toString(36);
        sessions.put(session, account);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", 0);
        reply.put("session", session);
        reply.put("usr", account.name);
        reply.put("user_id", account.userId);
        reply.put("status", 0);
        reply.put("acct_value", account.balance);
        // -1: registration complete and e-mail confirmed
        reply.put("tries", -1);
        reply.put("isGuestPlayer", 0);
        reply.put("sign_needed", 0);
        reply.put("host", GameServer.host());
        reply.put("port", GameServer.port());
        return reply;
    }

    private static Map<String, Object> error(int code, String description) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("descr", description);
        return reply;
    }
}
