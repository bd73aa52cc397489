/*
 * Stand-in for the password recovery script lostpwd.plx at https://boardhub.example (ResetPasswordActivity),
 * which can't be had here; ApiServer serves it on its HTTPS port. A GET with usr and email or phone answers
 * code 0 when the name is an account's and the contact is that account's own (the real script then sends the
 * password there), 101 otherwise.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

final class LostPasswordServer {

    private LostPasswordServer() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = ApiServer.params(exchange);
        int code = ApiServer.hasContact(params.get("usr"), params.get("email"), params.get("phone")) ? 0 : 101;
        ApiServer.reply(exchange, Map.of("code", code));
    }
}
