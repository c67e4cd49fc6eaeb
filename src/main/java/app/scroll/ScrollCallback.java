/*
 * Single-method callback that ScrollEndListener calls, passing null, when a list is scrolled to
 * its end.
 */
package app.scroll;

public interface ScrollCallback {
    void callback(Object obj);
}
