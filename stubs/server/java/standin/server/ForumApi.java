/*
 * Stand-in for the game's forum, forumapi.plx at https://www.boardgames.example/cgi-bin (the forum screens'
 * NetworkClient), which can't be had here; ApiServer serves it on its HTTPS port. It keeps the topics and
 * their replies and answers the forum's GETs: do=forum (the topics, 20 a page from skip), do=thread (a topic
 * and its replies), do=thread_add (a new topic) and do=add (a reply). What a user posts is held until a
 * moderator approves it (approve), as the app tells the user; until then nobody sees it.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ForumApi {

    /** Topics, newest first, each with its "posts"; a held topic or reply has State "held". */
    private static final List<Map<String, Object>> threads = new ArrayList<>();
    private static int nextId = 1;

    private ForumApi() {
    }

    /** A topic that a moderator opens (nothing to approve), in the given game's forum; returns its id. */
    public static synchronized String openThread(String creator, String topic, String message, int gameId) {
        return add(creator, topic, message, String.valueOf(gameId), "M", "approved").get("ThreadID").toString();
    }

    /** The moderator approves every post held. */
    public static synchronized void approve() {
        for (Map<String, Object> thread : threads) {
            thread.put("State", "approved");
            for (Map<String, Object> post : posts(thread)) post.put("State", "approved");
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        ApiServer.reply(exchange, act(ApiServer.params(exchange)));
    }

    private static synchronized Map<String, Object> act(Map<String, String> params) {
        String user = params.get("usr");
        Map<String, Object> reply = new LinkedHashMap<>();
        if (user == null || !user.equals(ApiServer.userOf(params.get("sid")))) {
            reply.put("code", 2);
            reply.put("cantpost", "login");
            return reply;
        }
        reply.put("code", 0);
        reply.put("cantpost", "none");
        String id = params.getOrDefault("id", "");
        switch (params.getOrDefault("do", "")) {
            case "forum":
                List<Map<String, Object>> page = new ArrayList<>();
                int skip = Integer.parseInt(params.getOrDefault("skip", "0"));
                for (Map<String, Object> thread : threads) {
                    if (id.equals(thread.get("ForumID")) && "approved".equals(thread.get("State")) && skip-- <= 0
                            && page.size() < 20) {
                        page.add(withoutPosts(thread));
                    }
                }
                reply.put("threads", page);
                return reply;
            case "thread":
                for (Map<String, Object> thread : threads) {
                    if (id.equals(thread.get("ThreadID")) && "approved".equals(thread.get("State"))) {
                        List<Map<String, Object>> posts = new ArrayList<>();
                        for (Map<String, Object> post : posts(thread)) {
                            if ("approved".equals(post.get("State"))) posts.add(post);
                        }
                        reply.put("thread", withoutPosts(thread));
                        reply.put("posts", posts);
                    }
                }
                return reply;
            case "thread_add":
                add(user, params.get("topic"), params.get("message"), params.get("forum"), "U", "held");
                return reply;
            case "add":
                for (Map<String, Object> thread : threads) {
                    if (thread.get("ThreadID").equals(params.get("thread"))) {
                        Map<String, Object> post = new LinkedHashMap<>();
                        post.put("PostID", String.valueOf(nextId++));
                        post.put("ThreadID", thread.get("ThreadID"));
                        post.put("Subject", params.get("Subject"));
                        post.put("Message", params.get("message"));
                        post.put("Poster", user);
                        post.put("Priority", "U");
                        post.put("PostTime", now());
                        post.put("State", "held");
                        posts(thread).add(post);
                        return reply;
                    }
                }
                reply.put("code", 1);
                return reply;
            default:
                reply.put("code", 1);
                return reply;
        }
    }

    private static Map<String, Object> add(String creator, String topic, String message, String forum,
            String priority, String state) {
        Map<String, Object> thread = new LinkedHashMap<>();
        thread.put("ThreadID", String.valueOf(nextId++));
        thread.put("ForumID", forum);
        thread.put("Topic", topic);
        thread.put("Message", message);
        thread.put("Creator", creator);
        thread.put("Priority", priority);
        thread.put("CreationTime", now());
        thread.put("State", state);
        thread.put("posts", new ArrayList<Map<String, Object>>());
        threads.add(0, thread);
        return thread;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> posts(Map<String, Object> thread) {
        return (List<Map<String, Object>>) thread.get("posts");
    }

    /** A topic as listed: its approved replies counted, the last post's time. */
    private static Map<String, Object> withoutPosts(Map<String, Object> thread) {
        Map<String, Object> listed = new LinkedHashMap<>(thread);
        listed.remove("posts");
        Object last = thread.get("CreationTime");
        int replies = 0;
        for (Map<String, Object> post : posts(thread)) {
            if ("approved".equals(post.get("State"))) {
                replies++;
                last = post.get("PostTime");
            }
        }
        listed.put("RepliesCount", String.valueOf(replies));
        listed.put("LastPostTime", last);
        return listed;
    }

    private static String now() {
        return new SimpleDateFormat("MMM dd yyyy h:mma", Locale.US).format(new Date());
    }
}
