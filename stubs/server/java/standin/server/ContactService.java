/*
 * Stand-in for the support desk's contact form script, contactus2.plx at https://www.contact-service.example
 * (ContactUsActivity), which can't be had here; ApiServer serves it on the same HTTPS port. A GET (json=1, lang)
 * gives the desk's topics and a fresh form key; the multipart POST of a ticket is stored when its key was given
 * out, its topic is one of the desk's and it has a name, an e-mail address and a comment.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class ContactService {

    /** The desk's topics, by the id a ticket names as its category. */
    private static final Map<String, String> topics = new LinkedHashMap<>();
    /** Form keys given out and not yet used. */
    private static final Set<String> keys = ConcurrentHashMap.newKeySet();
    /** The tickets received, each as its form fields (the attached log left out). */
    private static final List<Map<String, String>> tickets = new CopyOnWriteArrayList<>();
    private static final SecureRandom random = new SecureRandom();

    static {
        topics.put("1", "Account and sign-in");
        topics.put("2", "Tickets and payments");
        topics.put("3", "Game play");
        topics.put("4", "Other");
    }

    private ContactService() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        Map<String, String> form = Multipart.parts(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        if (form == null) {
            String key = new BigInteger(64, random).toString(36);
            keys.add(key);
            reply.put("code", 0);
            reply.put("key", key);
            reply.put("categories", topics);
        } else if (!keys.remove(form.getOrDefault("key", ""))) {
            reply.put("code", 1);
            reply.put("message", "The form has expired. Please open it again.");
        } else if (!topics.containsKey(form.get("category")) || blank(form.get("name")) || blank(form.get("email"))
                || blank(form.get("Your_Comments"))) {
            reply.put("code", 2);
            reply.put("message", "Please fill in the whole form.");
        } else {
            form.remove("log");
            tickets.add(form);
            reply.put("code", 0);
        }
        ApiServer.reply(exchange, reply);
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
