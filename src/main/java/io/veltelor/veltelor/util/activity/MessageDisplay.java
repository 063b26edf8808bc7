/*
 * Contract for showing a message as plain text or as a string resource.
 */
package io.veltelor.veltelor.util.activity;

public interface MessageDisplay {
    void showMessage(String message);

    void displayError(int resourceId);
}
