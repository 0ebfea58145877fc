/*
 * Runs a browser-based OAuth2 sign-in in a WebView and turns the final redirect into a service
 * connection. A LoginDetails entry arrives as JSON from the launching activity and supplies the
 * login URL, redirect URL and domain; without a network the screen shows a dialog and closes. The
 * BaseWebViewClient subclass watches for the redirect URL, reads id_token or code from its query,
 * builds Credentials and calls connect. Success opens HomeActivity; failure shows an error dialog
 * and sends an error report. onKeyDown makes back step through the WebView history before closing.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.oblenex.Credentials;
import app.oblenex.CodedException;
import app.oblenex.OblenexApi;

import app.ble.util.AppUtil;

import com.google.gson.Gson;

import fi.oblenex.bitwardskeyapp.common.DialogUtil;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import login.LoginDetails;

import org.json.JSONObject;

import java.util.Set;

public class Oauth2LoginActivity extends NFCServicePreferredActivity {

    /**
     * Parsed from the LOGIN_DETAILS extra; Gson returns null for a null string, and the null
     * checks further down in onCreate handle that case.
     */
    LoginDetails loginDetails;
    private WebView webView = null;
    private String loginUrl = null;
    /**
     * Email to auto-fill into the login page; a null or empty value turns off the auto-fill in
     * onPageFinished.
     */
    private String corporateEmail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth2_login);

        // Get login details passed from previous activity
        Intent intent = getIntent();
        Gson gson = new Gson();
        String loginDetailsString = intent.getStringExtra("LOGIN_DETAILS");
        loginDetails = gson.fromJson(loginDetailsString, LoginDetails.class);
        corporateEmail = intent.getStringExtra("CORPORATE_LOGIN_EMAIL");

        if(!OblenexUtil.isNetworkConnected(this)) {
            // The dialog's close callback finishes the activity, and the return below skips all
            // WebView setup.
            DialogUtil.showDialogWithCallback(this, getString(R.string.error), getString(R.string.internet_not_available), new DialogUtil.DialogCallback() {
                @Override
                public void onClosed() {
                    finish();
                }
            });
            return;
        }

        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the login page and for the auto-fill script. Cache and saved
        // form data are turned off and cookies are cleared below, so each sign-in starts without a
        // previous web session.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSaveFormData(false);

        webView.clearCache(true);

        // clear WEB cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies works asynchronously when given a null callback; flush then writes the
        // cookie store to storage.
        cookieManager.removeAllCookies(null);
        CookieManager.getInstance().flush();

        String redirectUrl = null;
        String domainName = null;
        // Only an entry with a login URL supplies the three values; otherwise they stay null and
        // no page is loaded.
        if (loginDetails != null && loginDetails.getLoginUrl() != null) {
            loginUrl = loginDetails.getLoginUrl();
            redirectUrl = loginDetails.getRedirectUrl();
            domainName = loginDetails.getDomain();
        }

        // Both the redirect URL and the domain are needed to install the client and load the page;
        // if either is null, the screen stays empty.
        if(redirectUrl != null && domainName != null) {
            // Copied into a local variable because domainName is reassigned above, so it is not
            // effectively final and cannot be captured by the anonymous client.
            String domain = domainName;
            webView.setWebViewClient(new BaseWebViewClient(redirectUrl) {
                @Override
                void onUrlIntercepted(Uri loginUri) {
                    // query parameters carry tokens, keep them out of the log
                    AppUtil.logInfo(TAG, "onRedirectUrlHit(): "+loginUri.buildUpon().clearQuery().build().toString());

                    // A redirect carrying neither id_token nor code is only logged and reported;
                    // no dialog is shown and no connection is attempted.
                    Set<String> params = loginUri.getQueryParameterNames();
                    if(!params.contains("id_token") && !params.contains("code")) {
                        AppUtil.logInfo(TAG, "Redirect URL did not contain 'id_token' parameter: "+loginUri.buildUpon().clearQuery().build().toString());
                        OblenexApi.ErrorReport.sendMessage(domain + " OAuth2 error: Redirect URL did not contain 'id_token' parameter: "+loginUri.buildUpon().clearQuery().build().toString(), true);
                    } else {

                        String idToken = loginUri.getQueryParameter("id_token");
                        String accessToken = loginUri.getQueryParameter("access_token");
                        String tokenType = loginUri.getQueryParameter("token_type");
                        String expiresIn = loginUri.getQueryParameter("expires_in");
                        String code = loginUri.getQueryParameter("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(Oauth2LoginActivity.this, R.style.AlertDialogStyle)
                                .setIcon(R.mipmap.app_icon)
                                .setTitle(getString(com.wang.avi.R.string.app_name))
                                .setMessage(getString(R.string.logging_in))
                                .setCancelable(true);
                        final AlertDialog dialog = builder.create();
                        dialog.show();

                        try {
                            Credentials creds;
                            // code takes precedence: when both parameters are present, the code
                            // branch is built, and id_token is sent as the token only when code is
                            // absent.
                            if(code == null) {
                                creds = new Credentials.Builder(2)
                                        .setToken(idToken)
                                        .setDomain(domain)
                                        .build();
                            } else {
                                creds = new Credentials.Builder(2)
                                        .setToken(code)
                                        .setDomain(domain)
                                        .setClientSecret("authorization_code")
                                        .setScope(baseUrl)
                                        .build();
                            }
                            // Obtains the service handle from the application context here, rather
                            // than reusing one created by LoginActivity.
                            OblenexApi client = OblenexUtil.obtainService(getApplicationContext());
                            client.connect(creds, new OblenexApi.ResultCallback() {
                                @Override
                                public void onError(int errorCode) {
                                    AppUtil.logInfo(TAG, "onError(): "+OblenexUtil.getErrorMessage(errorCode));

                                    // hide login progress
                                    dialog.dismiss();

                                    String errorMsg;
                                    // Error 404 maps to user_does_not_exists when the entry had a
                                    // login URL; any other code shows failed_to_login plus the
                                    // text from getErrorMessage.
                                    if(loginDetails != null && loginDetails.getLoginUrl() != null &&  errorCode == 404)
                                        errorMsg = getString(R.string.user_does_not_exists);
                                    else
                                        errorMsg = getString(R.string.failed_to_login) + "\n" + OblenexUtil.getErrorMessage(errorCode);

                                    // The activity finishes when this error dialog is closed,
                                    // returning to the previous screen.
                                    DialogUtil.showDialogWithCallback(Oauth2LoginActivity.this, "Error", errorMsg, new DialogUtil.DialogCallback() {
                                        @Override
                                        public void onClosed() {
                                            finish();
                                        }
                                    });

                                    OblenexApi.ErrorReport.sendMessage(domain + " OAuth2 error: "+OblenexApi.ErrorReport.getErrorName(errorCode), true);
                                }

                                @Override
                                public void onSuccess() {
                                    // hide login progress
                                    dialog.dismiss();

                                    // goto HOME page
                                    Intent intent = new Intent(Oauth2LoginActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }  catch (CodedException e) {
                            AppUtil.logError(TAG, e.getMessage(), e);

                            // hide login progress
                            dialog.dismiss();

                            // Reports the exception's own code under the domain name, in the same
                            // way onError reports callback codes.
                            OblenexApi.ErrorReport.sendMessage(domain + " OAuth2 error: "+OblenexApi.ErrorReport.getErrorName(e.getCode()), true);
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after every page load. JSONObject.quote escapes the email into a
                    // JavaScript string literal before the script assigns it to the value of the
                    // element with id i0116.
                    if(corporateEmail != null && !corporateEmail.isEmpty()) {
                        // Auto fill the email if user click Corporate Login
                        webView.loadUrl("javascript:var uselessvar =document.getElementById('i0116').value=" + JSONObject.quote(corporateEmail) + ";", null);
                    }
                }

                @Override
                boolean shouldIntercept(Uri interceptUri) {
                    // Returns true only for https URLs; every other scheme is reported as not to
                    // be intercepted.
                    if("https".equals(interceptUri.getScheme()))
                        return true;
                    else
                        return false;
                }

                @Override
                void onFailure() {
                    AppUtil.logInfo(TAG, "An error occurred");
                }
            });

            webView.loadUrl(loginUrl);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back walks the WebView history first and closes the activity only when there is no
            // history left; returning true consumes the key event.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
}
