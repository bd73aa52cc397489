/*
 * Stand-in for the game's account API, api.plx at https://www.playhub.example (ApiWrapper.BG_A1_SERVER),
 * which can't be had here. The test JVM's hosts file (stubs/server/hosts) sends that name to 127.0.0.1,
 * where this serves HTTPS on port 443 with the certificate the build makes (keytool, pom.xml). It keeps
 * accounts and sessions, and answers the actions the sign-in, the main hall, the sign-up and the account
 * screen call: login (by name or by a sign-in service's token), account, tourneys, is_name_available, reg,
 * change_password, can_buy, change_login, change_face (standard icon), resend_code and setphone. Its login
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
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    private static final class Account {
        /** changed by change_login */
        volatile String name;
        volatile String password;
        final long userId;
        final String email;
        /** tickets on the account (acct_value) */
        volatile double balance;
        /** the confirmation code mailed at sign-up; null once nothing is left to confirm */
        volatile String mailCode;
        volatile boolean mailVerified = true;
        volatile String phone;
        volatile boolean phoneVerified;
        /** opened by a guest sign-in (firebasetoken + uuid) */
        volatile boolean guest;
        /** 1-based standard avatar (change_face id) */
        volatile int avatarId = 1;
        /** when change_login last renamed the account */
        volatile Instant renamed;
        /** pager messages held for the user ({Age, Message, TimeStamp}) and the bonus's end date, shown at login */
        final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
        volatile String bonus;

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
    /** Accounts opened by a sign-in service, by the service and the token (or guest uuid) it handed over. */
    private static final Map<String, Account> signIns = new ConcurrentHashMap<>();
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
        server.createContext("/cgi-bin/lostpwd.plx", LostPasswordServer::handle);
        server.start();
    }

    /** Opens an account, as the sign-up does, whose e-mail is already confirmed; false if the name is taken. */
    public static boolean register(String name, String password) {
        return register(name, password, name.toLowerCase(Locale.US) + "@mail.example") != null;
    }

    private static synchronized Account register(String name, String password, String email) {
        long userId = 1000 + accounts.size() + signIns.size() + 1;
        Account account = new Account(name, password, userId, email);
        return accounts.putIfAbsent(name.toLowerCase(Locale.US), account) == null ? account : null;
    }

    /** The confirmation code in the mail sent to the account's address at sign-up, as its user reads it. */
    public static String mailedCode(String name) {
        return accounts.get(name.toLowerCase(Locale.US)).mailCode;
    }

    /** Leaves a pager message for a user, as another user or the operator does; shown at the next login. */
    public static void page(String name, String message) {
        SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy h:mma", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        accounts.get(name.toLowerCase(Locale.US)).messages.add(
                Map.of("Age", 0, "Message", message, "TimeStamp", format.format(new Date())));
    }

    /** Gives a user the operator's ticket bonus, running until the given date. */
    public static void grantBonus(String name, String until) {
        accounts.get(name.toLowerCase(Locale.US)).bonus = until;
    }

    /** Whether a known account has this e-mail address or (digits of the) phone number. */
    static boolean hasContact(String name, String email, String phone) {
        Account account = name == null ? null : accounts.get(name.toLowerCase(Locale.US));
        if (account == null) return false;
        if (email != null) return email.equalsIgnoreCase(account.email);
        return phone != null && account.phone != null && digits(phone).equals(digits(account.phone));
    }

    private static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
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
            return login(params);
        }
        if (action.equals("is_name_available")) {
            String name = params.getOrDefault("name", "");
            return accounts.containsKey(name.toLowerCase(Locale.US)) ? error(26, "Name " + name + " is in use")
                    : error(0, "");
        }
        if (action.equals("reg")) {
            String name = params.getOrDefault("newusr", "");
            if (params.getOrDefault("password", "").length() < 4) return error(28, "bad password");
            Account opened = register(name, params.get("password"), params.get("email"));
            if (opened == null) return error(26, "Name " + name + " is in use");
            // a new account waits for the code mailed to its address (or a confirmed phone)
            opened.mailVerified = false;
            if (opened.email != null) opened.mailCode = String.valueOf(100000 + random.nextInt(900000));
            // signed in, so that the phone sign-up can send setphone for it
            String session = new BigInteger(96, random).toString(36);
            sessions.put(session, opened);
            Map<String, Object> registered = error(0, "");
            registered.put("session", session);
            registered.put("usr", opened.name);
            return registered;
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
                reply.put("avatar_id", account.avatarId);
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
            case "change_login":
                return changeLogin(account, params.getOrDefault("new_login", ""));
            case "change_face":
                // the standard-icon form: id is the 1-based icon number
                try {
                    account.avatarId = Integer.parseInt(params.getOrDefault("id", ""));
                } catch (NumberFormatException e) {
                    return error(1, "no icon");
                }
                reply.put("descr", "");
                return reply;
            case "resend_code":
                // the code the user got by mail, sent in the email field
                if (account.mailCode == null || !account.mailCode.equals(params.get("email"))) {
                    return error(18, "wrong code");
                }
                account.mailVerified = true;
                account.mailCode = null;
                return reply;
            case "setphone":
                // sent once the phone sign-in service has checked the code it texted
                if (params.getOrDefault("phone", "").isEmpty()) return error(1, "no phone");
                account.phone = params.get("phone");
                account.phoneVerified = true;
                return reply;
            default:
                return error(1, "unknown action " + action);
        }
    }

    private static synchronized Map<String, Object> changeLogin(Account account, String newName) {
        // a name given by a sign-in service (*...) is changed freely, a chosen one once a week
        if (!account.name.startsWith("*") && account.renamed != null
                && account.renamed.isAfter(Instant.now().minus(Duration.ofDays(7)))) {
            return error(4, "once per 7 days");
        }
        if (!newName.matches("[A-Za-z0-9]{3,12}")) return error(5, "naming rules");
        // guest names are the server's own
        if (newName.toLowerCase(Locale.US).startsWith("guest")) return error(6, "not available");
        if (accounts.containsKey(newName.toLowerCase(Locale.US))) return error(7, "in use");
        accounts.remove(account.name.toLowerCase(Locale.US));
        account.name = newName;
        account.renamed = Instant.now();
        accounts.put(newName.toLowerCase(Locale.US), account);
        return error(0, "");
    }

    /** The account a sign-in service's token or a guest's uuid names, opened on first sight; null without one. */
    private static synchronized Account signedInWith(Map<String, String> params) {
        String key = params.get("fbtoken") != null ? "fb " + params.get("fbtoken")
                : params.get("twittertoken") != null ? "tw " + params.get("twittertoken") + " " + params.get("twittersecret")
                : params.get("googletokenid") != null ? "g " + params.get("googletokenid")
                : params.get("firebasetoken") != null && params.get("uuid") != null ? "guest " + params.get("uuid")
                : null;
        if (key == null || key.endsWith(" ") || key.endsWith(" null")) return null;
        Account account = signIns.get(key);
        if (account == null) {
            boolean guest = key.startsWith("guest ");
            long userId = 1000 + accounts.size() + signIns.size() + 1;
            // a service's user picks a name later (ChangeLoginActivity); a guest keeps the one given
            account = new Account((guest ? "Guest" : "*player") + userId, null, userId, null);
            account.guest = guest;
            account.mailVerified = !guest;
            signIns.put(key, account);
            accounts.put(account.name.toLowerCase(Locale.US), account);
        }
        return account;
    }

    private static Map<String, Object> login(Map<String, String> params) {
        // a sign-in service's token counts first: the app may still send the user's name and session along
        Account account = signedInWith(params);
        if (account == null) {
            String name = params.get("usr");
            account = name == null ? null : accounts.get(name.toLowerCase(Locale.US));
            if (account == null || account.password == null || !account.password.equals(params.get("password"))) {
                return error(22, "wrong user name or password");
            }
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
        // -1: registration complete and e-mail (or phone) confirmed
        reply.put("tries", account.mailVerified || account.phoneVerified ? -1 : 0);
        reply.put("Mail_Verified", account.mailVerified ? "Y" : "N");
        reply.put("Phone_Verified", account.phoneVerified ? "Y" : "N");
        reply.put("isGuestPlayer", account.guest ? 1 : 0);
        reply.put("pager", Map.of("messages", account.messages, "challenges", List.of()));
        if (account.bonus != null) reply.put("bonus", account.bonus);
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
