// Stand-in for the account service (a sign-in service, not rebuilt): a small HTTP server on this
// machine that keeps its accounts in memory and computes every reply from the requests. Start it,
// then point the app at address() through the system property "juphooncommon.address".
package accountservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Each request is handled by reading its JSON body, taking the action from the query with every
 * "a=" removed, and calling answer under the server's lock so the account, token and code maps
 * change one request at a time. Any RuntimeException becomes a result-400 refusal, still sent with
 * HTTP status 200. Register and reset need a token issued for that same account plus the code that
 * smsCode shows, and success discards both. Login compares sign with md5(account + md5(password) +
 * timeStamp + secret) and issues a fresh UUID login token. Every later call must carry that token.
 */
public class AccountServer {
    private static final class Account {
        String password, nickname, serverUid = "", loginToken = "";
    }

    private final Map<String, Account> accounts = new HashMap<>();
    /** Register and reset tokens, each with the account it was given for. */
    private final Map<String, String> tokens = new HashMap<>();
    /** The SMS code last sent for each register or reset token. */
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String secret;
    private final HttpServer server;

    /** secret: the key that the app appends to each login sign. */
    public AccountServer(String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** What stands before "a=" in each request's url. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/?";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String account, String password, String nickname) {
        Account a = new Account();
        a.password = password;
        a.nickname = nickname;
        accounts.put(account, a);
    }

    /** The code a phone would have received for a token; null before one was sent. */
    public synchronized String smsCode(String token) {
        return codes.get(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject request = JsonParser.parseReader(body).getAsJsonObject();
            String query = exchange.getRequestURI().getQuery();
            synchronized (this) {
                reply = answer(query == null ? "" : query.replace("a=", ""), request);
            }
        } catch (RuntimeException e) {
            reply = refuse(400, "bad request: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject answer(String action, JsonObject request) {
        String name = text(request, "account");
        Account a = accounts.get(name);
        String token = text(request, "token");
        switch (action) {
            case "JC_get_register_token":
                return a != null ? refuse(2, "account exists") : newToken(name);
            case "JC_get_reset_token":
                return a == null ? refuse(3, "unknown account") : newToken(name);
            case "JC_send_smscode":
                if (!name.equals(tokens.get(token))) return refuse(4, "invalid token");
                codes.put(token, String.format("%06d", random.nextInt(1000000)));
                return reply(null, "code sent");
            case "JC_register_user":
            case "JC_reset_password": {
                boolean register = action.equals("JC_register_user");
                if (!name.equals(tokens.get(token)) || !text(request, "code").equals(codes.get(token)))
                    return refuse(5, "invalid code");
                if (register == (a != null)) return refuse(register ? 2 : 3, register ? "account exists" : "unknown account");
                if (register) addAccount(name, text(request, "password"), text(request, "nickname"));
                else a.password = text(request, "password");
                tokens.remove(token);
                codes.remove(token);
                return reply(null, register ? "registered" : "password reset");
            }
            case "JC_user_login": {
                if (a == null) return refuse(3, "unknown account");
                String timeStamp = text(request, "timeStamp");
                if (!text(request, "sign").equals(md5(name + md5(a.password) + timeStamp + secret)))
                    return refuse(6, "wrong account or password");
                a.loginToken = UUID.randomUUID().toString();
                return reply(a, "login ok");
            }
            default:
                break;
        }
        // The calls below need the account's login token.
        if (a == null || a.loginToken.isEmpty() || !a.loginToken.equals(text(request, "loginToken")))
            return refuse(7, "not logged in");
        switch (action) {
            case "JC_is_user_login":
                return reply(a, "logged in");
            case "JC_change_password":
                if (!a.password.equals(text(request, "oldPassword"))) return refuse(6, "wrong password");
                a.password = text(request, "newPassword");
                return reply(a, "password changed");
            case "JC_change_nickname":
                a.nickname = text(request, "nickname");
                return reply(a, "nickname changed");
            case "JC_update_server_uid":
                a.serverUid = text(request, "serverUid");
                return reply(a, "server uid updated");
            case "JC_batch_query_server_uid": {
                JsonArray data = new JsonArray();
                JsonElement wanted = request.get("accounts");
                if (wanted != null && wanted.isJsonArray()) {
                    for (JsonElement e : wanted.getAsJsonArray()) {
                        Account c = accounts.get(e.getAsString());
                        if (c == null) continue;
                        JsonObject contact = new JsonObject();
                        contact.addProperty("serverUid", c.serverUid);
                        contact.addProperty("user_name", e.getAsString());
                        contact.addProperty("nick_name", c.nickname);
                        data.add(contact);
                    }
                }
                JsonObject r = reply(null, "ok");
                r.add("data", data);
                return r;
            }
            default:
                return refuse(404, "unknown call " + action);
        }
    }

    private JsonObject newToken(String account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        JsonObject r = reply(null, "ok");
        r.addProperty("login_token", token);
        return r;
    }

    private static JsonObject reply(Account a, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("result", 0);
        r.addProperty("message", message);
        if (a != null) {
            r.addProperty("login_token", a.loginToken);
            r.addProperty("nickname", a.nickname);
            r.addProperty("serverUid", a.serverUid);
        }
        return r;
    }

    private static JsonObject refuse(int result, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("result", result);
        r.addProperty("message", message);
        return r;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
