/*
 * Holds one process-wide connectivity flag, starting true, that any code can set and read through
 * static methods; each change is logged.
 */
package io.veltelor.veltelor.api;

import android.util.Log;

public class ConnectionState {

    private static boolean connected = true;

    public static void setConnected(final boolean connected) {

        Log.i("GLIMMO_LOG", "Setting connected: " + connected);

        ConnectionState.connected = connected;
    }

    public static boolean isConnected() {

        return ConnectionState.connected;
    }
}
