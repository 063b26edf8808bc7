// Stand-in for the app's backend, which can't be had: a failed request.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

/** A failed request: HTTP status, the message the app shows, and an optional data payload. */
final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    final JsonElement data;

    ApiError(int status, String message) {
        this(status, message, JsonNull.INSTANCE);
    }

    ApiError(int status, String message, JsonElement data) {
        super(message);
        this.status = status;
        this.data = data;
    }
}
