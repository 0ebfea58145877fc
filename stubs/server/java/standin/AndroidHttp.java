// Stand-in (test side): Android's HTTP handling of a 401 reply on the JVM; see the class comment.
package standin;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.robolectric.RuntimeEnvironment;

/**
 * STAND-IN for Android's HTTP stack when the app runs on the JVM (tests). Android's
 * HttpURLConnection hands back a 401 reply and its body also for a POST sent in fixed-length
 * streaming mode; the JDK's throws HttpRetryException there instead, so the app's 401 paths
 * (e.g. a wrong password at login) could not be reached. Installed once per JVM, it wraps the
 * JDK's http connection and leaves out only the streaming mode; the bytes sent are the same.
 * While the device has no network (ConnectivityManager), a connection fails as on Android.
 */
public final class AndroidHttp {

    private static final URL JDK = jdkContext();

    private static URL jdkContext() {
        try {
            return new URL("http://127.0.0.1/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    NetworkInfo network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
                    if (network == null || !network.isConnected()) throw new ConnectException("Network is unreachable");
                    return new Connection(u, (HttpURLConnection) new URL(JDK, u.toString()).openConnection());
                }
            });
        } catch (Error alreadyInstalled) {
            // a JVM takes one factory; an earlier install stays
        }
    }

    private static final class Connection extends HttpURLConnection {
        private final HttpURLConnection c;

        Connection(URL u, HttpURLConnection c) { super(u); this.c = c; }

        @Override public void setFixedLengthStreamingMode(int length) { }
        @Override public void setRequestMethod(String m) throws java.net.ProtocolException { c.setRequestMethod(m); }
        @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
        @Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
        @Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
        @Override public void setDoInput(boolean b) { c.setDoInput(b); }
        @Override public void setDoOutput(boolean b) { c.setDoOutput(b); }
        @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return c.usingProxy(); }
    }
}
