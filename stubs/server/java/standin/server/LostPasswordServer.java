/*
 * Stand-in for the password recovery script lostpwd.plx at https://boardhub.example (ResetPasswordActivity),
 * which can't be had here; ApiServer serves it on its HTTPS port. A GET with usr and email or phone answers
 * code 0 when the name is an account's and the contact is that account's own (the real script then sends the
 * password there), 101 otherwise.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class LostPasswordServer {

    private LostPasswordServer() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int code = ApiServer.hasContact(params.get("usr"), params.get("email"), params.get("phone")) ? 0 : 101;
        byte[] body = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
