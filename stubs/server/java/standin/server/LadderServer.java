/*
 * Stand-in for the game's ladder site, which can't be had here: ladder.plx at www.playhall.example (the ladder
 * hall) and lstandings.plx, findplayer.plx, lspot.plx, playerinfo.plx, challenge.plx and lpstatement.plx at
 * www.syvavex.com (standings, search, graphical report, player stats, challenges, points statement); api.plx
 * do=calcdata comes here through ApiServer. The test JVM's hosts file sends both names to ApiServer's HTTPS server,
 * which hands these scripts to this class. It keeps one ladder: players in rank order with rating, ladder points,
 * games, news, and challenges with their talk. A game reported by play() moves the winner up the ladder (to the
 * loser's place, or half way there), moves both ratings (Elo) and pays ladder points; an account enters the ladder
 * with its first game. It starts with 520 players who played each other 40 days ago. The challenges issued to a
 * user go in ApiServer's login reply, for the pager. The hall lists ApiServer's tournaments that have not finished;
 * a tourney's result (tourneyResult for one of those, with its games, miniTourneyResult for a mini tourney) pays ladder
 * points by place, with a T or M row on the statement, and counts in the players' tourney figures (tourneys and their
 * games, played and won). closeMonth keeps the month's leading ranks, which lastprizes lists. A mini tourney's results
 * page is show_mt.plx, asked of www.boardgames-hub.example.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.ToIntFunction;

public final class LadderServer {

    /** The scripts served here, under /cgi-bin/. */
    static final String[] SCRIPTS = {"ladder.plx", "lstandings.plx", "findplayer.plx", "lspot.plx", "playerinfo.plx",
            "challenge.plx", "lpstatement.plx", "show_mt.plx"};
    private static final long DAY = 24 * 3600 * 1000L;
    /** A new player's rating. */
    private static final int START_RATING = 1500;

    private static final class Player {
        final long id;
        final String name;
        final String country;
        final String ccode;
        int rating;
        int points;
        int won;
        int lost;
        int streak;
        int bestStreak;
        int bestRank = Integer.MAX_VALUE;
        final List<Map<String, Object>> statement = new ArrayList<>();

        Player(long id, String name, String country, String ccode, int rating) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.ccode = ccode;
            this.rating = rating;
        }
    }

    private static final class Game {
        final long time;
        final Player winner;
        final Player loser;
        final int[] ranks; // winner's and loser's rank before and after: ws, wf, ls, lf

        Game(long time, Player winner, Player loser, int[] ranks) {
            this.time = time;
            this.winner = winner;
            this.loser = loser;
            this.ranks = ranks;
        }
    }

    private static final class Challenge {
        final long id;
        final Player issuer;
        final Player recipient;
        /** the game whose ladder it is (gid) */
        final int gameId;
        long meetTime;
        String state = "Issued";
        final List<Map<String, Object>> talks = new ArrayList<>();

        Challenge(long id, Player issuer, Player recipient, int gameId, long meetTime) {
            this.id = id;
            this.issuer = issuer;
            this.recipient = recipient;
            this.gameId = gameId;
            this.meetTime = meetTime;
        }
    }

    /**
     * A tourney's result: its players in their final places, the winner first, and the games it reported (winner,
     * loser); type T a tournament, M a mini tourney.
     */
    private static final class Tourney {
        final long id;
        final String name;
        final String type;
        final long time;
        final List<Player> places;
        final List<Player[]> games = new ArrayList<>();

        Tourney(long id, String name, String type, long time, List<Player> places) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.time = time;
            this.places = places;
        }

        /** The ladder points paid for a place (0-based): 10 for the last, 10 more for each place above it. */
        int points(int place) {
            return 10 * (places.size() - place);
        }
    }

    /** The players in rank order: rank 1 first. */
    private static final List<Player> ladder = new ArrayList<>();
    private static final Map<Long, Player> byId = new HashMap<>();
    private static final List<Game> games = new ArrayList<>();
    private static final List<Map<String, Object>> news = new ArrayList<>();
    /** Who was number one, and since when. */
    private static final List<Object[]> numberOnes = new ArrayList<>();
    private static final List<Challenge> challenges = new ArrayList<>();
    private static final List<Tourney> tourneys = new ArrayList<>();
    /** The leading ranks when the last month closed (lastprizes' rows). */
    private static final List<Map<String, Object>> lastPrizes = new ArrayList<>();

    static {
        String[] first = {"Alice", "Bruno", "Chen", "Dana", "Emil", "Farah", "Gita", "Hugo", "Ines", "Jonas", "Kira",
                "Liam", "Mei", "Nora", "Omar", "Pia", "Quinn", "Rosa", "Sami", "Tara", "Umar", "Vera", "Wen", "Xena",
                "Yuki", "Zoe"};
        String[] last = {"Adams", "Brook", "Costa", "Dietz", "Evans", "Ferro", "Grant", "Hale", "Ivers", "Jung", "Kato",
                "Lund", "Moss", "Nagy", "Ortiz", "Price", "Reyes", "Stone", "Tan", "Wolfe"};
        String[][] countries = {{"Canada", "CA"}, {"Japan", "JP"}, {"Germany", "DE"}, {"Brazil", "BR"}, {"India", "IN"}};
        for (String l : last) {
            for (String f : first) {
                int i = ladder.size();
                join(new Player(2001 + i, f + " " + l, countries[i % 5][0], countries[i % 5][1], 2300 - 2 * i));
            }
        }
        long then = System.currentTimeMillis() - 40 * DAY;
        for (int i = 0; i + 1 < ladder.size(); i++) {
            record(ladder.get(i), ladder.get(i + 1), then + i * 60_000L);
        }
    }

    private LadderServer() {
    }

    /** Reports a ladder game, as the game server does when one ends; a name not on the ladder (an account) joins it. */
    public static synchronized void play(String winner, String loser) {
        record(player(winner), player(loser), System.currentTimeMillis());
    }

    /**
     * A player (or an account, which joins the ladder) challenges another to meet in a day, with a note, as the
     * hall's challenge form does.
     */
    public static synchronized void challenge(String issuer, String recipient, int gameId, String note) {
        Challenge c = new Challenge(challenges.size() + 1, player(issuer), player(recipient), gameId,
                System.currentTimeMillis() + DAY);
        challenges.add(c);
        talk(c, c.issuer, note);
    }

    /** The open challenges the user was issued, as the login reply's pager lists them. */
    static synchronized List<Map<String, Object>> received(long userId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Challenge c : challenges) {
            if (c.recipient.id == userId && c.state.equals("Issued")) {
                list.add(Map.of("ChallengeID", String.valueOf(c.id), "IssuerName", c.issuer.name, "GameID", c.gameId));
            }
        }
        return list;
    }

    /**
     * Reports the result of one of ApiServer's tournaments, as the tournament server does when it ends: its games
     * (each winner, loser) and the players in their final places, the winner first. The tournament is finished; names
     * not on the ladder join it.
     */
    public static synchronized void tourneyResult(long tourneyId, String[][] games, String... places) {
        Map<String, Object> tournament = ApiServer.tournament(String.valueOf(tourneyId));
        if (tournament == null) throw new IllegalArgumentException("no tournament " + tourneyId);
        tournament.put("Status", "FINISHED");
        Tourney tourney = new Tourney(tourneyId, (String) tournament.get("Name"), "T", System.currentTimeMillis(), players(places));
        for (String[] game : games) tourney.games.add(new Player[] {player(game[0]), player(game[1])});
        result(tourney, String.valueOf(tournament.get("EntryFee")));
    }

    /** Closes the month, as the ladder does at its end: the top 10, who receive the monthly prizes, are kept with their ranks. */
    public static synchronized void closeMonth() {
        lastPrizes.clear();
        for (Map<String, Object> row : top(0, 10)) {
            lastPrizes.add(new LinkedHashMap<>(Map.of("Name", row.get("Usr"), "UserID", row.get("UserID"), "GameID", "0",
                    "Rank", row.get("Rank"), "PrizeTime", format(System.currentTimeMillis()))));
        }
    }

    /** Reports a mini tourney's result (the players in their final places, the winner first); returns its id. */
    public static synchronized long miniTourneyResult(String name, String... places) {
        long id = 9001 + tourneys.size();
        result(new Tourney(id, name, "M", System.currentTimeMillis(), players(places)), "0");
        return id;
    }

    private static List<Player> players(String[] names) {
        List<Player> players = new ArrayList<>();
        for (String name : names) players.add(player(name));
        return players;
    }

    private static void result(Tourney tourney, String fee) {
        tourneys.add(tourney);
        int n = tourney.places.size();
        for (int i = 0; i < n; i++) {
            Map<String, Object> row = pay(tourney.places.get(i), tourney.points(i),
                    tourney.name + ": place " + (i + 1) + " of " + n, tourney.time);
            row.put("Fee", fee);
            row.put("TourneyID", String.valueOf(tourney.id));
            row.put("Type", tourney.type);
        }
        addNews(tourney.time, tourney.places.get(0).name + " won " + tourney.name);
    }

    private static Player player(String name) {
        for (Player p : ladder) {
            if (p.name.equalsIgnoreCase(name)) return p;
        }
        long id = ApiServer.userIdOf(name);
        if (id == 0) throw new IllegalArgumentException("no account " + name);
        Player p = new Player(id, name, "", "", START_RATING);
        join(p);
        addNews(System.currentTimeMillis(), name + " joined the ladder at rank " + ladder.size());
        return p;
    }

    private static void join(Player p) {
        ladder.add(p);
        byId.put(p.id, p);
        p.bestRank = ladder.size();
    }

    private static int rank(Player p) {
        return ladder.indexOf(p) + 1;
    }

    private static void record(Player winner, Player loser, long time) {
        Player top = ladder.get(0);
        int ws = rank(winner);
        int ls = rank(loser);
        if (ws > ls) {
            ladder.remove(winner);
            ladder.add((ws == ls + 1 ? ls : (ws + ls) / 2) - 1, winner);
        }
        int change = eloChange(winner.rating, loser.rating);
        winner.rating += change;
        loser.rating -= change;
        winner.won++;
        loser.lost++;
        winner.bestStreak = Math.max(winner.bestStreak, ++winner.streak);
        loser.streak = 0;
        games.add(new Game(time, winner, loser, new int[] {ws, rank(winner), ls, rank(loser)}));
        for (int i = 0; i < ladder.size(); i++) ladder.get(i).bestRank = Math.min(ladder.get(i).bestRank, i + 1);
        pay(winner, 10, "Won vs " + loser.name, time);
        pay(loser, 1, "Lost vs " + winner.name, time);
        if (numberOnes.isEmpty() || ladder.get(0) != top) {
            numberOnes.add(new Object[] {ladder.get(0), time});
            addNews(time, ladder.get(0).name + " is the new number one");
        }
    }

    /** The Elo points a winner takes from a loser, by their ratings before the game (K = 32). */
    static int eloChange(int winnerRating, int loserRating) {
        double expected = 1 / (1 + Math.pow(10, (loserRating - winnerRating) / 400.0));
        return (int) Math.round(32 * (1 - expected));
    }

    private static Map<String, Object> pay(Player p, int points, String event, long time) {
        p.points += points;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("TransTime", format(time));
        row.put("Event", event);
        row.put("Fee", "0");
        row.put("PointsStamp", p.points);
        row.put("Points", points);
        row.put("TourneyID", "");
        // G: a ladder game, which has no page of its own
        row.put("Type", "G");
        p.statement.add(0, row);
        return row;
    }

    private static void addNews(long time, String text) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("NewsID", String.valueOf(news.size() + 1));
        item.put("GameId", 0);
        item.put("NewsType", 0);
        item.put("NewsTime", format(time));
        item.put("News", text);
        news.add(0, item);
    }

    /** Server times as the ladder prints them: New York time. */
    private static String format(long time) {
        SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy h:mma", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return format.format(new Date(time));
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = ApiServer.params(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/show_mt.plx")) {
            miniTourneyPage(exchange, params.get("tid"));
            return;
        }
        Map<String, Object> reply;
        synchronized (LadderServer.class) {
            reply = act(path.substring(path.lastIndexOf('/') + 1), params);
        }
        ApiServer.reply(exchange, reply);
    }

    private static Map<String, Object> act(String script, Map<String, String> params) {
        Map<String, Object> reply = new LinkedHashMap<>();
        switch (script) {
            case "ladder.plx":
                reply.put("news", news);
                reply.put("tourneys", openTourneys());
                reply.put("top1_10", top(0, 10));
                reply.put("top11_20", top(10, 20));
                reply.put("total_players", ladder.size());
                LocalDate next = LocalDate.now().withDayOfMonth(1).plusMonths(1);
                reply.put("NextMonth", "on " + next);
                reply.put("server_time", format(System.currentTimeMillis()));
                return reply;
            case "lstandings.plx":
                return standings(params.getOrDefault("choice", "rank"), number(params.get("start"), 1), reply);
            case "findplayer.plx":
                String name = params.getOrDefault("name", "").trim().toLowerCase(Locale.US);
                List<Map<String, Object>> found = new ArrayList<>();
                for (Player p : ladder) {
                    if (!name.isEmpty() && p.name.toLowerCase(Locale.US).contains(name)) {
                        found.add(Map.of("UserID", String.valueOf(p.id), "Usr", p.name, "GameID", "0"));
                    }
                }
                reply.put("Players", found);
                return reply;
            case "lspot.plx":
                return report(params, reply);
            case "playerinfo.plx":
                return playerInfo(number(params.get("uid"), 0), reply);
            case "lpstatement.plx":
                Player p = byId.get((long) number(params.get("uid"), 0));
                reply.put("Usr", p == null ? "" : p.name);
                reply.put("points", p == null ? "0" : String.valueOf(p.points));
                reply.put("statement", p == null ? List.of() : p.statement);
                return reply;
            case "challenge.plx":
                return challenge(params, reply);
            default:
                reply.put("error", "unknown script " + script);
                return reply;
        }
    }

    /** ApiServer's tournaments that have not finished, with the fields the hall's tourney rows read. */
    private static List<Map<String, Object>> openTourneys() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> tournament : ApiServer.tournaments()) {
            if ("FINISHED".equals(tournament.get("Status"))) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            for (String key : new String[] {"TourneyID", "Name", "Status", "utime", "EntryFee", "Description", "Director",
                    "DirectorName"}) {
                row.put(key, tournament.get(key));
            }
            row.put("StartTime", format((Long) tournament.get("utime") * 1000));
            list.add(row);
        }
        return list;
    }

    /** show_mt.plx: a mini tourney's results page, its players in their places with the ladder points paid. */
    private static void miniTourneyPage(HttpExchange exchange, String id) throws IOException {
        StringBuilder html = new StringBuilder();
        synchronized (LadderServer.class) {
            for (Tourney t : tourneys) {
                if (!t.type.equals("M") || !String.valueOf(t.id).equals(id)) continue;
                html.append("<html><body><h1>").append(t.name).append("</h1><p>").append(format(t.time)).append("</p><table>");
                for (int i = 0; i < t.places.size(); i++) {
                    html.append("<tr><td>").append(i + 1).append("</td><td>").append(t.places.get(i).name)
                            .append("</td><td>").append(t.points(i)).append("</td></tr>");
                }
                html.append("</table></body></html>");
            }
        }
        boolean found = html.length() > 0;
        ApiServer.send(exchange, found ? 200 : 404, "text/html; charset=utf-8",
                (found ? html.toString() : "<html><body>No such mini tourney</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static List<Map<String, Object>> top(int from, int to) {
        List<Map<String, Object>> players = new ArrayList<>();
        for (Player p : ladder.subList(from, Math.min(to, ladder.size()))) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Rank", rank(p));
            row.put("Usr", p.name);
            row.put("UserID", String.valueOf(p.id));
            row.put("Avatar", "https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=" + p.id);
            row.put("In20", 1);
            row.put("gid", "0");
            players.add(row);
        }
        return players;
    }

    private static int games(Player p) {
        return p.won + p.lost;
    }

    private static int idleDays(Player p) {
        long last = 0;
        for (Game g : games) {
            if (g.winner == p || g.loser == p) last = g.time;
        }
        return last == 0 ? 0 : (int) ((System.currentTimeMillis() - last) / DAY);
    }

    /** One list of standings, 500 rows from `start` (1-based), and how many rows the whole list has. */
    private static Map<String, Object> standings(String choice, int start, Map<String, Object> reply) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (choice.equals("ones")) {
            for (Object[] one : numberOnes) {
                Player p = (Player) one[0];
                rows.add(0, new LinkedHashMap<>(Map.of("Name", p.name, "UserID", String.valueOf(p.id),
                        "GameID", "0", "ReportTime", format((Long) one[1]))));
            }
        } else if (choice.equals("lastprizes")) {
            for (Map<String, Object> row : lastPrizes) rows.add(new LinkedHashMap<>(row));
        } else if (choice.equals("ntrnwon") || choice.equals("nwontrngames")) {
            // most tourneys won, or most tourney games won
            int most = choice.equals("ntrnwon") ? 1 : 3;
            List<Player> players = new ArrayList<>();
            for (Player p : ladder) {
                if (tourneyFigures(p)[0] > 0) players.add(p);
            }
            players.sort(Comparator.comparingInt((Player p) -> tourneyFigures(p)[most]).reversed());
            for (Player p : players) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("Name", p.name);
                row.put("UserID", String.valueOf(p.id));
                row.put("GameID", "0");
                row.put("NTourneys", tourneyFigures(p)[0]);
                row.put("NTourneysWon", tourneyFigures(p)[1]);
                row.put("NTrnGames", tourneyFigures(p)[2]);
                row.put("NTrnGamesWon", tourneyFigures(p)[3]);
                row.put("Idle", idleDays(p));
                rows.add(row);
            }
        } else if (choice.equals("rank") || choice.equals("wins") || choice.equals("win_pc") || choice.equals("ngames")) {
            List<Player> players = new ArrayList<>(ladder);
            ToIntFunction<Player> key = choice.equals("wins") ? p -> p.won
                    : choice.equals("ngames") ? LadderServer::games
                    : choice.equals("win_pc") ? p -> games(p) == 0 ? -1 : p.won * 100 / games(p) : p -> -rank(p);
            players.sort(Comparator.comparingInt(key).reversed());
            for (Player p : players) {
                if (choice.equals("win_pc") && games(p) == 0) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("Rank", rank(p));
                row.put("Name", p.name);
                row.put("UserID", String.valueOf(p.id));
                row.put("GameID", "0");
                row.put("Avatar", "https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=" + p.id);
                row.put("NGames", games(p));
                row.put("NWon", p.won);
                row.put("WinPC", games(p) == 0 ? 0 : p.won * 100 / games(p));
                row.put("Idle", idleDays(p));
                rows.add(row);
            }
        }
        for (int i = 0; i < rows.size(); i++) rows.get(i).put("Spot", i + 1);
        reply.put("choice", choice);
        reply.put("data", rows.subList(Math.min(Math.max(start, 1) - 1, rows.size()), Math.min(start + 499, rows.size())));
        reply.put("total", rows.size());
        return reply;
    }

    /** The games of a date range (year, month 1-12, day; both days included) between players ranked rankL to rankR. */
    private static Map<String, Object> report(Map<String, String> params, Map<String, Object> reply) {
        ZoneId zone = ZoneId.systemDefault();
        long from = LocalDate.of(number(params.get("yyf"), 2000), number(params.get("mmf"), 1), number(params.get("ddf"), 1))
                .atStartOfDay(zone).toInstant().toEpochMilli();
        long to = LocalDate.of(number(params.get("yyt"), 2000), number(params.get("mmt"), 1), number(params.get("ddt"), 1))
                .plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        int rankL = number(params.get("rankL"), 1);
        int rankR = number(params.get("rankR"), 999);
        List<Map<String, Object>> table = new ArrayList<>();
        for (Game g : games) {
            boolean inRanks = (g.ranks[1] >= rankL && g.ranks[1] <= rankR) || (g.ranks[3] >= rankL && g.ranks[3] <= rankR);
            if (g.time < from || g.time >= to || !inRanks) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("date", format(g.time));
            row.put("event_type", "Ladder game");
            row.put("players", List.of(spot(g.winner, 1, g.ranks[0], g.ranks[1]), spot(g.loser, 0, g.ranks[2], g.ranks[3])));
            table.add(0, row);
        }
        reply.put("table", table);
        return reply;
    }

    private static Map<String, Object> spot(Player p, int winner, int start, int finish) {
        return Map.of("id", String.valueOf(p.id), "name", p.name, "isWinner", winner,
                "posStart", start > 999 ? "> 999" : String.valueOf(start), "posFinish", finish > 999 ? "> 999" : String.valueOf(finish));
    }

    private static Map<String, Object> playerInfo(long uid, Map<String, Object> reply) {
        Player p = byId.get(uid);
        reply.put("Ccode", p == null ? "" : p.ccode);
        // an account not on the ladder yet goes by its account name
        reply.put("Name", p == null ? ApiServer.nameOf(uid) : p.name);
        reply.put("weekgames", new ArrayList<>());
        if (p == null) return reply;
        reply.put("LadderPlayer", 1);
        reply.put("UserID", String.valueOf(p.id));
        reply.put("Country", p.country);
        reply.put("Rank", rank(p));
        reply.put("LPoints", p.points);
        reply.put("NGames", games(p));
        reply.put("NWon", p.won);
        reply.put("WinPercent", games(p) == 0 ? 0 : Math.round(p.won * 1000f / games(p)) / 10f);
        reply.put("Streak", p.streak);
        reply.put("BestStreak", p.bestStreak);
        reply.put("BestRank", p.bestRank);
        reply.put("Idle", idleDays(p));
        int[] won = new int[2];
        int[] lost = new int[2];
        long now = System.currentTimeMillis();
        List<Map<String, Object>> week = new ArrayList<>();
        for (Game g : games) {
            if (g.winner != p && g.loser != p) continue;
            boolean win = g.winner == p;
            for (int i = 0; i < 2; i++) {
                if (now - g.time < (i == 0 ? 7 : 30) * DAY) {
                    if (win) won[i]++; else lost[i]++;
                }
            }
            if (now - g.time >= 7 * DAY) continue;
            Player opponent = win ? g.loser : g.winner;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("ReportTime", format(g.time));
            row.put("Opponent", opponent.name);
            row.put("MyResult", win ? "Won" : "Lost");
            row.put("MyRank", String.valueOf(g.ranks[win ? 1 : 3]));
            row.put("TheirRank", String.valueOf(g.ranks[win ? 3 : 1]));
            row.put("OppID", String.valueOf(opponent.id));
            week.add(0, row);
        }
        reply.put("weekgames", week);
        reply.put("WeekWon", won[0]);
        reply.put("WeekLost", lost[0]);
        reply.put("MonthWon", won[1]);
        reply.put("MonthLost", lost[1]);
        int[] played = tourneyFigures(p);
        reply.put("NTourneys", played[0]);
        reply.put("NTourneysWon", played[1]);
        reply.put("NTrnGames", played[2]);
        reply.put("NTrnGamesWon", played[3]);
        return reply;
    }

    /** How many tourneys the player played, how many of them won, and how many of their games played and won. */
    private static int[] tourneyFigures(Player p) {
        int[] played = new int[4];
        for (Tourney t : tourneys) {
            if (t.places.contains(p)) played[0]++;
            if (t.places.get(0) == p) played[1]++;
            for (Player[] game : t.games) {
                if (game[0] == p || game[1] == p) played[2]++;
                if (game[0] == p) played[3]++;
            }
        }
        return played;
    }

    /** api.plx do=calcdata for the signed-in account: its rank (0 off the ladder) and its game record. */
    static synchronized Map<String, Object> calcData(String name, Map<String, Object> reply) {
        Player p = null;
        for (Player q : ladder) {
            if (q.name.equalsIgnoreCase(name)) p = q;
        }
        long opponents = 0;
        for (Game g : games) {
            if (g.winner == p) opponents += g.loser.rating;
            if (g.loser == p) opponents += g.winner.rating;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Rating", p == null ? START_RATING : p.rating);
        data.put("NGames", p == null ? 0 : games(p));
        data.put("NWon", p == null ? 0 : p.won);
        data.put("NLost", p == null ? 0 : p.lost);
        data.put("NDraw", 0);
        data.put("AvgOppRating", p == null || games(p) == 0 ? 0 : opponents / games(p));
        reply.put("rank", p == null ? 0 : rank(p));
        reply.put("data", List.of(data));
        return reply;
    }

    /** challenge.plx: whether the user may challenge rid, an issue, the user's list, or one challenge (chid) and an action on it. */
    private static Map<String, Object> challenge(Map<String, String> params, Map<String, Object> reply) {
        String name = params.getOrDefault("a_usr", params.get("usr"));
        Player me = null;
        if (name != null && name.equals(ApiServer.userOf(params.getOrDefault("a_sid", params.get("sid"))))) {
            for (Player p : ladder) {
                if (p.name.equalsIgnoreCase(name)) me = p;
            }
        }
        if (me == null) {
            reply.put("message", "Only ladder players can play challenges");
            return reply;
        }
        String action = params.getOrDefault("action", "");
        if (params.containsKey("rid")) {
            Player opponent = byId.get((long) number(params.get("rid"), 0));
            String refusal = opponent == null ? "That player is not on the ladder"
                    : opponent == me ? "You can't challenge yourself" : null;
            for (Challenge c : challenges) {
                boolean between = c.issuer == me && c.recipient == opponent || c.issuer == opponent && c.recipient == me;
                if (between && c.state.equals("Issued")) refusal = "You already have a challenge with " + opponent.name;
            }
            if (refusal != null) {
                reply.put("message", refusal);
            } else if (action.equals("issue")) {
                Challenge c = new Challenge(challenges.size() + 1, me, opponent, number(params.get("gid"), 0), meetTime(params));
                challenges.add(c);
                talk(c, me, params.getOrDefault("note", ""));
                reply.put("ChallengeID", c.id);
            } else {
                reply.put("canchallenge", 1);
            }
            return reply;
        }
        if (!params.containsKey("chid")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Challenge c : challenges) {
                if (c.issuer != me && c.recipient != me) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("ChallengeID", String.valueOf(c.id));
                row.put("Issuer", String.valueOf(c.issuer.id));
                row.put("IssuerName", c.issuer.name);
                row.put("RecipientName", c.recipient.name);
                row.put("State", c.state);
                row.put("ExpirationTime", format(c.meetTime));
                list.add(0, row);
            }
            reply.put("challenges", list);
            return reply;
        }
        Challenge chosen = null;
        for (Challenge c : challenges) {
            if (String.valueOf(c.id).equals(params.get("chid")) && (c.issuer == me || c.recipient == me)) chosen = c;
        }
        if (chosen == null) {
            reply.put("message", "No such challenge");
            return reply;
        }
        boolean open = chosen.state.equals("Issued");
        if (open && action.equals("note")) talk(chosen, me, params.getOrDefault("note", ""));
        if (open && action.equals("chng_time")) chosen.meetTime = meetTime(params);
        if (open && action.equals("withdraw") && chosen.issuer == me) chosen.state = "Withdrawn";
        open = chosen.state.equals("Issued");
        reply.put("expirationtime", format(chosen.meetTime));
        reply.put("meettime", format(chosen.meetTime));
        reply.put("canwithdraw", open && chosen.issuer == me ? "1" : "0");
        reply.put("canwrite", open ? "1" : "0");
        reply.put("statelong", open ? chosen.issuer.name + " challenged " + chosen.recipient.name : chosen.state);
        reply.put("talks", chosen.talks);
        return reply;
    }

    /** A challenge's time as the app sends it: day "yyyy MMM dd", hour 01-12, minute, ampm; in the device's zone. */
    private static long meetTime(Map<String, String> params) {
        String text = params.get("day") + " " + params.get("hour") + ":" + params.get("minute") + " " + params.get("ampm");
        try {
            return new SimpleDateFormat("yyyy MMM dd hh:mm a", Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad challenge time " + text, e);
        }
    }

    private static void talk(Challenge c, Player from, String text) {
        Map<String, Object> talk = new LinkedHashMap<>();
        talk.put("FromID", String.valueOf(from.id));
        talk.put("FromName", from.name);
        talk.put("MessageText", text);
        talk.put("MessageTime", format(System.currentTimeMillis()));
        c.talks.add(talk);
    }
}
