package io.veltelor.veltelor.api.poko.res;

/**
 * The envelope of every backend answer: whether the call succeeded, a message, and its payload.
 */
public class ServerResponse<T> {

    private boolean success;
    private String message;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
