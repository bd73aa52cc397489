/*
 * Stand-in for the game's account API, api.plx at https://www.playhub.example (ApiWrapper.BG_A1_SERVER),
 * which can't be had here. The test JVM's hosts file (stubs/server/hosts) sends that name to 127.0.0.1,
 * where this serves HTTPS on port 443 with the certificate the build makes (keytool, pom.xml). It keeps
 * accounts and sessions, and answers the actions the sign-in, the main hall, the sign-up and the account
 * screen call: login (by name, with the password or a live session of that user, or by a sign-in service's
 * token), account, tourneys, is_name_available, reg, change_password and can_buy; and the tournaments' sign-up, withdrawal and brackets (tourney_signup, tourney_withdraw, and tourney_brackets, which
 * the app asks of www.server.example). Its login reply names the stand-in game server (GameServer) as the TCP
 * host and port, and each tournament its room there. forumapi.plx is ForumApi's. It also completes a registration
 * (vip_reg, checkzip: the VIP bit in the login status), changes the real name, e-mail and face (change_face: a stock
 * id, or a multipart avafile upload, whose picture get_avatar.plx serves by uid at www.avatars.example, avatars.example
 * and www.playhub.example), keeps each account's statement (account_statement), and answers the game
 * config (do=conf) that the app asks of https://www.boardgames.example on the same path. The support desk's contact
 * form is ContactService's. It also serves change_login, resend_code and setphone, and gives each login reply
 * its pager messages (each once), the open ladder challenges issued to the user (LadderServer) and its bonus.
 * The sign-in service's profile pictures are ProfilePhotos'. A banned user's login reply carries the stop flag, and
 * every other action refuses the user's session.
 * A tournament room's tables get the tournament's rules (timecontrol), and the game server gives each player the
 * country the registration (vip_reg) kept.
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
        volatile String email;
        /** tickets on the account (acct_value) */
        volatile double balance;
        volatile String firstName = "", lastName = "";
        volatile boolean vip;
        /**
         * the avatar screen's index + 1 (2..31 a stock avatar, 1..30 as the client counts them; every account starts
         * with the first); 0 the picture uploaded last (picture, the JPEG's bytes as ISO-8859-1 text)
         */
        volatile int avatarId = 2;
        /** the country the registration gave (vip_reg: an ISO code, or what the form sent); "" before it */
        volatile String country = "";
        volatile String picture;
        /** what moved tickets on the account, oldest first: the account statement's rows */
        final List<Map<String, Object>> statement = new CopyOnWriteArrayList<>();
        /** the confirmation code mailed at sign-up; null once nothing is left to confirm */
        volatile String mailCode;
        volatile boolean mailVerified = true;
        volatile String phone;
        volatile boolean phoneVerified;
        /** opened by a guest sign-in (firebasetoken + uuid) */
        volatile boolean guest;
        /** when change_login last renamed the account */
        volatile Instant renamed;
        /** banned by the operator: each login reply carries stop=1 */
        volatile boolean banned;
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
        for (String script : LadderServer.SCRIPTS) server.createContext("/cgi-bin/" + script, LadderServer::handle);
        server.createContext("/cgi-bin/forumapi.plx", ForumApi::handle);
        server.createContext("/cgi-bin/contactus2.plx", ContactService::handle);
        server.createContext("/cgi-bin/lostpwd.plx", LostPasswordServer::handle);
        server.createContext("/photos/", ProfilePhotos::handle);
        server.createContext("/cgi-bin/get_avatar.plx", ApiServer::avatar);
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
        Account account = accounts.get(name.toLowerCase(Locale.US));
        account.balance += tickets;
        record(account, "D", "Tickets purchased", tickets);
    }

    /** Bans a user, as the operator does: the user's next logins carry stop=1. */
    public static void ban(String name) {
        accounts.get(name.toLowerCase(Locale.US)).banned = true;
    }

    /** Whether the operator has banned the user of that name. */
    static boolean isBanned(String name) {
        Account account = accounts.get(name.toLowerCase(Locale.US));
        return account != null && account.banned;
    }

    /** Completes an account's registration, as vip_reg does, with the given real name. */
    public static void completeRegistration(String name, String firstName, String lastName) {
        Account account = accounts.get(name.toLowerCase(Locale.US));
        account.firstName = firstName;
        account.lastName = lastName;
        account.vip = true;
    }

    /** Completes an account's registration, as vip_reg does, with the given real name and country (ISO code). */
    public static void completeRegistration(String name, String firstName, String lastName, String country) {
        completeRegistration(name, firstName, lastName);
        accounts.get(name.toLowerCase(Locale.US)).country = country;
    }

    /** The country an account registered, "" for none or an unknown name, for the game server's FINGER. */
    static String countryOf(String name) {
        Account account = accounts.get(name.toLowerCase(Locale.US));
        return account == null ? "" : account.country;
    }

    /** Adds a row to the account's statement: a type as the client knows it (M table fee, V goods), and the amount. */
    private static synchronized void record(Account account, String type, String description, double amount) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("type", type);
        row.put("event_id", account.statement.size() + 1);
        row.put("description", description);
        row.put("when", LocalDateTime.now());
        row.put("amount", amount);
        row.put("acct_stamp", account.balance);
        account.statement.add(row);
    }

    /** Moves tickets on or off an account for a game at a table with a cost (a statement row, M); returns the new balance. */
    static synchronized double pay(String name, double tickets, String description) {
        Account account = accounts.get(name.toLowerCase(Locale.US));
        account.balance += tickets;
        record(account, "M", description, tickets);
        return account.balance;
    }

    /** The tickets on an account, for the game server's MONEY message. */
    static double balanceOf(String name) {
        return accounts.get(name.toLowerCase(Locale.US)).balance;
    }

    /**
     * Opens a tournament for sign-up (PENDING), starting at the given unix time, with the given entry fee
     * in tickets, the seconds a move of its tables and a registered account as its director; returns its id. Its
     * room is a room of its own on the game server, whose tables take its time control (timecontrol).
     */
    public static synchronized long openTournament(String director, String name, String description,
            long startUnixTime, int entryFee, int secondsPerMove) {
        long id = 500 + tournaments.size() + 1;
        Account td = accounts.get(director.toLowerCase(Locale.US));
        Map<String, Object> tournament = new LinkedHashMap<>();
        tournament.put("TourneyID", id);
        tournament.put("Name", name);
        tournament.put("Status", "PENDING");
        tournament.put("StartTime", Instant.ofEpochSecond(startUnixTime).toString());
        tournament.put("utime", startUnixTime);
        tournament.put("Description", description);
        tournament.put("EntryFee", entryFee);
        tournament.put("Director", td.userId);
        tournament.put("DirectorName", td.name);
        tournament.put("Participants", new CopyOnWriteArrayList<Map<String, Object>>());
        tournament.put("RoomHost", GameServer.host());
        tournament.put("RoomPort", GameServer.openRoom());
        // its tables' rules: points, seconds a move, game type
        tournament.put("TimeControl", secondsPerMove + " s a move, Hong Kong mahjong");
        tournament.put("Rules", List.of("1", String.valueOf(secondsPerMove), "hong_kong_mahjong"));
        tournaments.add(tournament);
        return id;
    }

    /** Signs a registered account up for a tournament, as its sign-up button does. */
    public static void signUp(String name, long tournamentId) {
        signUp(accounts.get(name.toLowerCase(Locale.US)), String.valueOf(tournamentId));
    }

    /** Starts a tournament: sign-up and withdrawal end, and its bracket is drawn from the participants. */
    public static void startTournament(long tournamentId) {
        tournament(String.valueOf(tournamentId)).put("Status", "RUNNING");
    }

    /** Signs in as the login form does; returns the session, or null for a wrong name or password. */
    public static String signIn(String name, String password) {
        return (String) login(Map.of("usr", name, "password", password)).get("session");
    }

    /** The name of the account a session was given to, or null for an unknown session. */
    static String userOf(String session) {
        Account account = session == null ? null : sessions.get(session);
        return account == null ? null : account.name;
    }

    /** The user id of the account of that name, or 0 for an unknown name. */
    static long userIdOf(String name) {
        Account account = accounts.get(name.toLowerCase(Locale.US));
        return account == null ? 0 : account.userId;
    }

    /** The name of the account with that user id, or "" for an unknown id. */
    static String nameOf(long userId) {
        Account account = accountOf(String.valueOf(userId));
        return account == null ? "" : account.name;
    }

    /** The account with that user id (as a request gives it), or null. */
    private static Account accountOf(String userId) {
        for (Account account : accounts.values()) {
            if (String.valueOf(account.userId).equals(userId)) return account;
        }
        return null;
    }

    /** The tournaments kept here, for the ladder's list and its tourney results. */
    static List<Map<String, Object>> tournaments() {
        return tournaments;
    }

    /** The account's status flags, as its login reply gives them: 0x40 registration complete (VIP). */
    static int statusOf(String name) {
        Account account = accounts.get(name.toLowerCase(Locale.US));
        return account != null && account.vip ? 0x40 : 0;
    }

    /** The account's avatar as the client counts it (avatar_id − 1): 1..30 a stock avatar, −1 the uploaded picture. */
    static int avatarOf(String name) {
        Account account = accounts.get(name.toLowerCase(Locale.US));
        return account == null ? 1 : account.avatarId - 1;
    }

    /** get_avatar.plx (uid, size): the picture the account uploaded, whatever the size; not found without one. */
    private static void avatar(HttpExchange exchange) throws IOException {
        Account account = accountOf(params(exchange).get("uid"));
        String picture = account == null ? null : account.picture;
        send(exchange, picture == null ? 404 : 200, "image/jpeg",
                picture == null ? new byte[0] : picture.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        reply(exchange, act(params(exchange)));
    }

    /** A request's parameters, for every host served here: a GET's query and a POST's form or multipart parts. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        // a GET carries its parameters in the query, a POST in its form body
        String query = exchange.getRequestURI().getRawQuery();
        byte[] posted = exchange.getRequestBody().readAllBytes();
        // a multipart POST (the avatar upload) carries its fields as parts
        Map<String, String> parts = Multipart.parts(exchange.getRequestHeaders().getFirst("Content-Type"), posted);
        if (parts != null) params.putAll(parts);
        String form = (query == null ? "" : query + "&")
                + (parts != null ? "" : new String(posted, StandardCharsets.UTF_8));
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // a name sent twice (ApiWrapper adds the caller's usr/sid after its own) keeps its first value
                params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Answers a request with the reply as JSON. */
    static void reply(HttpExchange exchange, Object reply) throws IOException {
        send(exchange, 200, "application/json", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a reply's status and body, of the given content type (an empty body is none). */
    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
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
            Map<String, Object> refused = nameRefused(name);
            if (refused != null) return refused;
            return accounts.containsKey(name.toLowerCase(Locale.US)) ? error(26, "Name " + name + " is in use")
                    : error(0, "");
        }
        if (action.equals("reg")) {
            String name = params.getOrDefault("newusr", "");
            Map<String, Object> refused = nameRefused(name);
            if (refused != null) return refused;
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
        if (action.equals("conf")) {
            // the game config: this stand-in asks no app for its logs
            Map<String, Object> conf = error(0, "");
            conf.put("should_send_logs", 0);
            return conf;
        }
        Account account = sessions.get(params.getOrDefault("sid", ""));
        // a banned user's session is refused as an expired one
        if (account == null || !account.name.equals(params.get("usr")) || account.banned) {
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
                reply.put("email_verified", account.mailVerified ? "Y" : "N");
                reply.put("real_name", Map.of("first_name", account.firstName, "last_name", account.lastName));
                // the avatar screen's index + 1 (every account starts with 2, the first stock avatar), 0 an uploaded picture
                reply.put("avatar_id", account.avatarId);
                // an account opened by a sign-in service's token or as a guest has no password yet
                reply.put("nopass", account.password == null ? "1" : "0");
                return reply;
            case "change_password":
                // the first password of an account that has none is set without an old one
                if (account.password != null && !account.password.equals(params.get("oldPassword"))) {
                    return error(28, "wrong password");
                }
                if (params.getOrDefault("newPassword", "").length() < 4
                        || !params.get("newPassword").equals(params.get("newPassword2"))) {
                    return error(28, "bad new password");
                }
                account.password = params.get("newPassword");
                return reply;
            case "can_buy":
                // a guest, or an account with neither its e-mail nor its phone confirmed, may not buy
                boolean allowed = !account.guest && (account.mailVerified || account.phoneVerified);
                reply.put("allowed", allowed ? 1 : 0);
                reply.put("reason", allowed ? "" : account.guest ? "Guests can't buy tickets. Please sign up first."
                        : "Please confirm your e-mail address or phone number before buying tickets.");
                return reply;
            case "tourneys":
                reply.put("P", tournaments);
                // one tournament, asked by id (a ladder statement's T row)
                if (params.containsKey("tid")) reply.put("tourney", tournament(params.get("tid")));
                return reply;
            case "calcdata":
                return LadderServer.calcData(account.name, reply);
            case "timecontrol":
                // the rules of the tables made in a tournament's room; no tournament here is a (cribbage) ACC one
                Map<String, Object> ruled = tournament(params.get("tid"));
                if (ruled == null) return error(62, "no such tournament");
                reply.put("tc", ruled.get("Rules"));
                reply.put("acc", false);
                return reply;
            case "tourney_signup":
                return signUp(account, params.get("tid"));
            case "tourney_withdraw":
                return withdraw(account, params.get("tid"));
            case "tourney_brackets":
                Map<String, Object> tournament = tournament(params.get("tid"));
                if (tournament == null) return error(62, "no such tournament");
                reply.put("tourney", tournament);
                reply.put("Participants", tournament.get("Participants"));
                if (!"PENDING".equals(tournament.get("Status"))) {
                    reply.put("matches", matches(participants(tournament)));
                }
                return reply;
            case "checkzip":
                return zipMatches(params.get("zip"), params.get("state")) ? reply : error(38, "bad ZIP code");
            case "vip_reg":
                if (!"1".equals(params.get("terms")) || blank(params.get("first_name")) || blank(params.get("last_name"))
                        || blank(params.get("yob"))) {
                    return error(30, "incomplete registration");
                }
                // a phone-only account has no e-mail to check
                if (account.email != null && !account.email.matches(".+@.+\\..+")) return error(33, "bad e-mail address");
                if ("US".equals(params.get("country")) && !zipMatches(params.get("zip"), params.get("state"))) {
                    return error(38, "bad ZIP code");
                }
                completeRegistration(account.name, params.get("first_name"), params.get("last_name"),
                        params.getOrDefault("country", ""));
                return reply;
            case "change_name":
                if (blank(params.get("first_name")) || blank(params.get("last_name"))) return error(30, "Enter both names");
                account.firstName = params.get("first_name");
                account.lastName = params.get("last_name");
                return reply;
            case "change_email":
                if (!params.getOrDefault("email", "").matches(".+@.+\\..+")) return error(33, "The e-mail address is not valid");
                // a new address is unconfirmed until its code comes back
                account.email = params.get("email");
                account.mailVerified = false;
                account.mailCode = String.valueOf(100000 + random.nextInt(900000));
                return reply;
            case "change_face":
                if (params.containsKey("avafile")) {
                    // an empty upload (a sign-in service that gave no photo) leaves the avatar as it was
                    if (params.get("avafile").isEmpty()) return reply;
                    account.picture = params.get("avafile");
                    account.avatarId = 0;
                    return reply;
                }
                int face = Integer.parseInt(params.getOrDefault("id", "0"));
                if (face < 1 || face > 31) return error(30, "No such avatar");
                account.avatarId = face;
                return reply;
            case "account_statement":
                LocalDate from = LocalDate.of(Integer.parseInt(params.get("fy")), Integer.parseInt(params.get("fm")),
                        Integer.parseInt(params.get("fd")));
                LocalDate to = LocalDate.of(Integer.parseInt(params.get("ty")), Integer.parseInt(params.get("tm")),
                        Integer.parseInt(params.get("td")));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> recorded : account.statement) {
                    LocalDateTime when = (LocalDateTime) recorded.get("when");
                    if (when.toLocalDate().isBefore(from) || when.toLocalDate().isAfter(to)) continue;
                    Map<String, Object> row = new LinkedHashMap<>(recorded);
                    row.remove("when");
                    row.put("date", when.format(DateTimeFormatter.ofPattern("MMM dd yyyy", Locale.US)));
                    row.put("time", when.format(DateTimeFormatter.ofPattern("h:mma", Locale.US)));
                    rows.add(row);
                }
                reply.put("rows", rows);
                return reply;
            case "change_login":
                return changeLogin(account, params.getOrDefault("new_login", ""));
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
                if (!phoneSignedIn(params.get("phone"), params.get("token"))) return error(11, "phone not verified");
                account.phone = params.get("phone");
                account.phoneVerified = true;
                return reply;
            default:
                return error(1, "unknown action " + action);
        }
    }

    /** The tournament with the given id (as sent), or null. */
    static Map<String, Object> tournament(String id) {
        for (Map<String, Object> tournament : tournaments) {
            if (String.valueOf(tournament.get("TourneyID")).equals(id)) return tournament;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> participants(Map<String, Object> tournament) {
        return (List<Map<String, Object>>) tournament.get("Participants");
    }

    /** The account's entry among the participants, or null. */
    private static Map<String, Object> entry(List<Map<String, Object>> participants, Account account) {
        for (Map<String, Object> participant : participants) {
            if (participant.get("UserID").equals(account.userId)) return participant;
        }
        return null;
    }

    /** Sign-up takes the entry fee from the tickets on the account (60: they don't cover it). */
    private static synchronized Map<String, Object> signUp(Account account, String id) {
        Map<String, Object> tournament = tournament(id);
        if (tournament == null) return error(62, "no such tournament");
        if (!"PENDING".equals(tournament.get("Status"))) return error(63, "the tournament is not pending");
        if (entry(participants(tournament), account) != null) return error(64, "already signed up");
        int fee = (Integer) tournament.get("EntryFee");
        if (account.balance < fee) return error(60, "not enough tickets");
        account.balance -= fee;
        record(account, "T", "Entry fee: " + tournament.get("Name"), -fee);
        participants(tournament).add(Map.of("UserID", account.userId, "Name", account.name));
        return error(0, "");
    }

    /** Withdrawal before the start gives the entry fee back. */
    private static synchronized Map<String, Object> withdraw(Account account, String id) {
        Map<String, Object> tournament = tournament(id);
        if (tournament == null) return error(70, "no such tournament");
        if (!"PENDING".equals(tournament.get("Status"))) return error(71, "the tournament is not pending");
        Map<String, Object> entry = entry(participants(tournament), account);
        if (entry == null) return error(72, "not signed up");
        participants(tournament).remove(entry);
        account.balance += (Integer) tournament.get("EntryFee");
        record(account, "T", "Entry fee returned: " + tournament.get("Name"), (Integer) tournament.get("EntryFee"));
        return error(0, "");
    }

    /**
     * A single-elimination bracket, levels of matches of two user ids: the first round pairs the i-th
     * participant with the (i + half)-th, so byes fall in different matches; a bye's player is through
     * to the second round, every other winner is unknown (null) until played.
     */
    private static List<List<List<Object>>> matches(List<Map<String, Object>> participants) {
        List<Object> players = new ArrayList<>();
        for (Map<String, Object> participant : participants) players.add(participant.get("UserID"));
        int half = 1;
        while (half * 2 < players.size()) half *= 2;
        while (players.size() < half * 2) players.add(null);
        List<List<List<Object>>> levels = new ArrayList<>();
        List<List<Object>> round = new ArrayList<>();
        List<Object> winners = new ArrayList<>();
        for (int i = 0; i < half; i++) {
            round.add(Arrays.asList(players.get(i), players.get(i + half)));
            winners.add(players.get(i + half) == null ? players.get(i) : null);
        }
        levels.add(round);
        while (winners.size() > 1) {
            round = new ArrayList<>();
            for (int i = 0; i < winners.size(); i += 2) round.add(Arrays.asList(winners.get(i), winners.get(i + 1)));
            levels.add(round);
            winners = new ArrayList<>(Collections.nCopies(round.size(), null));
        }
        return levels;
    }

    private static synchronized Map<String, Object> changeLogin(Account account, String newName) {
        // a name given by a sign-in service (*...) is changed freely, a chosen one once a week
        if (!account.name.startsWith("*") && account.renamed != null
                && account.renamed.isAfter(Instant.now().minus(Duration.ofDays(7)))) {
            return error(4, "once per 7 days");
        }
        Map<String, Object> refused = nameRefused(newName);
        if (refused != null) return refused;
        if (accounts.containsKey(newName.toLowerCase(Locale.US))) return error(7, "in use");
        accounts.remove(account.name.toLowerCase(Locale.US));
        account.name = newName;
        account.renamed = Instant.now();
        accounts.put(newName.toLowerCase(Locale.US), account);
        return error(0, "");
    }

    /** Why a new name may not be taken (5: the naming rules, 6: a guest name, the server's own), or null. */
    private static Map<String, Object> nameRefused(String name) {
        if (!name.matches("[A-Za-z0-9]{3,12}")) return error(5, "Use 3 to 12 letters and digits");
        if (name.toLowerCase(Locale.US).startsWith("guest")) return error(6, "Guest names are taken by the server");
        return null;
    }

    /** Whether the Phone Auth stand-in (FirebaseAuth) has signed in the user of this uid with this number. */
    private static boolean phoneSignedIn(String phone, String uid) {
        String signedIn = uid == null ? null : System.getProperty("standin.phoneauth." + uid);
        return signedIn != null && digits(signedIn).equals(digits(phone));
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
            // without a password, a live session of that user (the re-login after vip_reg)
            boolean bySession = account != null && params.get("password") == null
                    && account == sessions.get(params.getOrDefault("sid", ""));
            if (!bySession && (account == null || account.password == null || !account.password.equals(params.get("password")))) {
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
        reply.put("status", statusOf(account.name));
        reply.put("acct_value", account.balance);
        // -1: registration complete and e-mail (or phone) confirmed
        reply.put("tries", account.mailVerified || account.phoneVerified ? -1 : 0);
        reply.put("Mail_Verified", account.mailVerified ? "Y" : "N");
        reply.put("Phone_Verified", account.phoneVerified ? "Y" : "N");
        reply.put("isGuestPlayer", account.guest ? 1 : 0);
        // a message is paged once; a challenge stays in the pager while it is open
        List<Map<String, Object>> paged = new ArrayList<>(account.messages);
        account.messages.removeAll(paged);
        reply.put("pager", Map.of("messages", paged, "challenges", LadderServer.received(account.userId)));
        if (account.banned) reply.put("stop", 1);
        if (account.bonus != null) reply.put("bonus", account.bonus);
        reply.put("sign_needed", 0);
        reply.put("host", GameServer.host());
        reply.put("port", GameServer.port());
        return reply;
    }

    /** A US ZIP code (five digits, or ZIP+4) given with a state. */
    private static boolean zipMatches(String zip, String state) {
        return zip != null && zip.matches("\\d{5}(-\\d{4})?") && !blank(state);
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Map<String, Object> error(int code, String description) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("descr", description);
        return reply;
    }
}
