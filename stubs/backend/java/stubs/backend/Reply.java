// Stand-in for the app's backend, which can't be had: an answer of its HTTP layer.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/** An answer: JSON in the ServerResponse shape {success, message, data}, or raw bytes. */
final class Reply {
    final int status;
    final byte[] body;
    final String contentType;

    private Reply(int status, byte[] body, String contentType) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
    }

    static Reply ok(JsonElement data, String message) {
        return json(200, true, message, data);
    }

    static Reply ok(JsonElement data) {
        return ok(data, "OK");
    }

    /** A refusal the app reads from the body: HTTP 200 with success false. */
    static Reply refuse(String message) {
        return json(200, false, message, JsonNull.INSTANCE);
    }

    static Reply json(int status, boolean success, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return new Reply(status, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static Reply bytes(byte[] body, String contentType) {
        return new Reply(200, body, contentType);
    }
}
