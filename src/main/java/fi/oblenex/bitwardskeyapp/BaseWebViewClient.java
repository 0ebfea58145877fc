/*
 * Captures sign-in redirects and errors from a WebView for subclasses. A navigation whose URL
 * starts with baseUrl is not loaded; its fragment is rewritten into a query and passed to
 * onUrlIntercepted. Any HTTP, SSL or load error is logged and turned into an onFailure call. Both
 * subclass hooks run inside try blocks, so a throw is logged instead of reaching the WebView.
 */
package fi.oblenex.bitwardskeyapp;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ble.util.AppUtil;

abstract public class BaseWebViewClient extends WebViewClient {
    public static final String TAG = BaseWebViewClient.class.getSimpleName();

    final String baseUrl;

    public BaseWebViewClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    abstract boolean shouldIntercept(Uri uri);

    abstract void onUrlIntercepted(Uri uri);

    abstract void onFailure();

    /**
     * Catches Throwable, so even an Error thrown by onFailure is only logged; dispatchUri guards
     * onUrlIntercepted the same way.
     */
    private void reportError() {
        try {
            onFailure();
        } catch (Throwable t) {
            AppUtil.logError(TAG, t.getMessage(), t);
        }
    }

    private void dispatchUri(Uri uri) {
        try {
            onUrlIntercepted(uri);
        } catch (Throwable t) {
            AppUtil.logError(TAG, t.getMessage(), t);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // Only pre-M devices report through this overload; on M and later the request overload
        // below does it, so each failure calls onFailure once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Kept for backwards-compatibility
            AppUtil.logInfo(TAG, "onReceivedError (deprecated):" + " " + errorCode + " " + description + " " + failingUrl);
            reportError();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, final WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        AppUtil.logInfo(TAG, "onReceivedHttpError: " + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase() + " " + request.getUrl().toString());
        // No status filter here: each HTTP error response the WebView reports, for any request,
        // calls onFailure.
        reportError();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        AppUtil.logInfo(TAG, "onReceivedSslError: " + error.getPrimaryError() + " " + error.getUrl());
        reportError();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String fullUrl = request.getUrl().toString();
        // query and fragment carry the sign-in's tokens, keep them out of the log
        AppUtil.logInfo(TAG, "Loading: " + request.getUrl().buildUpon().clearQuery().fragment(null).build());

        // Process the URI if it starts with baseUrl
        if (fullUrl.startsWith(baseUrl)) {
            // Example: baseUrl + "#code=1" becomes baseUrl + "?code=1", so the value can be read
            // with Uri query methods. replace rewrites each occurrence of baseUrl + "#", not only
            // the first.
            if (fullUrl.startsWith(baseUrl + "#")) {
                fullUrl = fullUrl.replace(baseUrl + "#", baseUrl + "?");
            }
            dispatchUri(Uri.parse(fullUrl));
            // Returning true keeps the WebView from loading the captured URL.
            return true;
        }

        // Inverted result: when shouldIntercept is true the WebView loads the URL itself; when it
        // is false the load is suppressed.
        return !shouldIntercept(request.getUrl());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppUtil.logInfo(TAG, "onReceivedError: " + error.getErrorCode() + " " + error.getDescription() + " " + request.getUrl().toString());
            reportError();
        }
    }
}
