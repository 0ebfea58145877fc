package app.ble.util;

/**
 * Receives every line that AppUtil logs.
 */
public interface LogListener {

    void onInfo(String tag, String message);

    void onError(String tag, String message, Throwable error);
}
