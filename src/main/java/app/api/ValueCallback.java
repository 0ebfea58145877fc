/*
 * Callback with one method that takes a string and returns a string.
 */
package app.api;

public interface ValueCallback {
    String onValue(String json);
}
