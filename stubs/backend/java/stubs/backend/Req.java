// Stand-in for the app's backend, which can't be had: one request of its HTTP layer.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One request: method, path, path variables, query, headers and body. */
final class Req {
    final String method, path, contentType, authorization;
    final Map<String, String> vars = new HashMap<>();
    final Map<String, String> query = new HashMap<>();
    final byte[] body;
    private final BackendServer server;
    private JsonObject json;

    Req(BackendServer server, String method, String path, String rawQuery, String contentType,
        String authorization, byte[] body) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.contentType = contentType;
        this.authorization = authorization;
        this.body = body;
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Percent-decoding only: a literal "+" stays "+", as in an e-mail address. */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** The signed-in user; 401 when the bearer token is missing, forged or names no user. */
    State.User user() {
        State.User u = server.userForAuthorization(authorization);
        if (u == null) throw new ApiError(401, "Unauthorized");
        return u;
    }

    /** The signed-in user, or null where a user is optional. */
    State.User userOrNull() {
        return server.userForAuthorization(authorization);
    }

    long id(String var) {
        try {
            return Long.parseLong(vars.get(var));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Bad id " + vars.get(var));
        }
    }

    String q(String key) {
        return query.get(key);
    }

    int qInt(String key, int dflt) {
        try {
            return query.containsKey(key) ? Integer.parseInt(query.get(key)) : dflt;
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Bad number for " + key);
        }
    }

    Long qLong(String key) {
        try {
            return Util.blank(query.get(key)) ? null : Long.valueOf(query.get(key));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Bad number for " + key);
        }
    }

    boolean qBool(String key) {
        return "true".equalsIgnoreCase(query.get(key));
    }

    JsonObject json() {
        if (json == null) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            try {
                json = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(400, "The body is not a JSON object");
            }
        }
        return json;
    }

    // ---------------------------------------------------------------- reading JSON fields

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Long lng(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return null;
        try {
            return e.getAsLong();
        } catch (RuntimeException ex) {
            throw new ApiError(400, "Bad number for " + key);
        }
    }

    static Boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsBoolean();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    /** One page of a list: PAGE items from offset. */
    static <T> List<T> page(List<T> all, int offset) {
        int from = Math.max(0, Math.min(offset, all.size()));
        return all.subList(from, Math.min(all.size(), from + BackendServer.PAGE));
    }
}
