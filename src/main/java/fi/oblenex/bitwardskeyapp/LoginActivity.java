/*
 * Signs the user in with email and password, or offers a corporate OAuth2 route, before opening
 * HomeActivity. onCreate wires the views and obtains the OblenexApi service. onResume either jumps
 * straight to HomeActivity when that service is already connected, or fetches the login-details
 * list from the backend and resets the labels. onClickSendBtn validates both fields, shows a
 * progress dialog and calls connect; the callback re-enables the button and then opens
 * HomeActivity or shows an error. A successful login-details reply is stored in PreferenceStore,
 * and findDomainLogin then decides whether a one-tap corporate row appears that launches
 * Oauth2LoginActivity.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.oblenex.Credentials;
import app.oblenex.CodedException;
import app.oblenex.OblenexApi;

import app.ble.util.AppUtil;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import login.LoginDetails;
import login.PreferenceStore;

import api.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends NFCServicePreferredActivity {

    /**
     * Application context, used for the colour lookups on the progress dialog buttons and for the
     * meta-data read in fetchLoginDetails.
     */
    Context appContext;
    EditText emailEdit;
    /**
     * Separate label that takes over the email hint text whenever the field is focused or holds
     * text; onEmailFocusChange moves the hint between this label and the field.
     */
    TextView emailHintView;
    EditText passwordEdit;
    TextInputLayout passwordLayout;
    TextView passwordHintView;
    TextView forgetPasswordLink;
    /**
     * Single message line shared by the validation, network and login errors; both TextWatchers in
     * bindViews hide it as soon as their field holds any text.
     */
    TextView errorView;

    Button loginButton;
    TextView versionView;
    /**
     * email and password are captured on each login tap from the current field contents; termsText
     * is set in onResume and passed to the terms popup.
     */
    String email, password, termsText;

    // OAuth2
    RelativeLayout corporateLoginLayout;
    /**
     * Replaced only by the corporate row's click handler, with the list stored under
     * LOGIN_DETAILS_LIST; fetchLoginDetails works on its own local list and does not touch this
     * field.
     */
    List<LoginDetails> loginDetailsList = new ArrayList<>();
    /**
     * Obtained once in onCreate. Its isConnected state decides in onResume whether login is
     * skipped, and in onClickSendBtn whether a new connect is attempted.
     */
    OblenexApi apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        appContext = getApplicationContext();

        forgetPasswordLink = findViewById(R.id.passWebLInk);
        // LinkMovementMethod makes link spans in the text tappable; onResume applies it again
        // after replacing the text.
        forgetPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        corporateLoginLayout = findViewById(R.id.corporate_login_layout);
        // Stays hidden until fetchLoginDetails receives a non-empty list with a 200 reply.
        corporateLoginLayout.setVisibility(View.GONE);
        corporateLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the general corporate login screen; the single-entry shortcut row is wired
                // separately in showCorporateLogin.
                Intent intent = new Intent(LoginActivity.this, CorporateLoginActivity.class);
                startActivity(intent);
            }
        });

        loginButton = findViewById(R.id.login_button);
        apiClient = OblenexUtil.obtainService(this);

        // Must run after setContentView, because it looks up views and installs the listeners that
        // onResume and onClickSendBtn depend on.
        bindViews();
    }

    /**
     * Looks up the email and password views and attaches a TextWatcher and a focus listener to
     * each. Both watchers clear and hide errorView as soon as their field becomes non-empty.
     */
    private void bindViews() {
        errorView = findViewById(R.id.errorMsg);
        emailEdit = findViewById(R.id.user_e_mail);
        emailHintView = findViewById(R.id.user_e_mail_Focus);
        emailEdit.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only non-empty text clears the error; deleting back to an empty field does not
                // bring the old message back.
                if (s.length() != 0) {
                    errorView.setText("");
                    errorView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // When user click on email
        emailEdit.setOnFocusChangeListener((v, hasFocus) -> onEmailFocusChange(v, hasFocus));

        passwordEdit = findViewById(R.id.password);
        passwordLayout = findViewById(R.id.passwordEdiTextWrapper);
        passwordHintView = findViewById(R.id.passwordFocus);
        passwordEdit.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    errorView.setText("");
                    errorView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //When user click on password
        passwordLayout.setOnFocusChangeListener((v, hasFocus) -> onPasswordFocusChange(v, hasFocus));
    }

    /**
     * OnClick listener for PopUp hyperlink
     */
    public void onClickPopupBtn(View v) {
        LayoutInflater layoutInflaterObj
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflates the terms popup layout with the popup root view as its parent, then hands it to
        // PopupWindowHandler together with termsText, which onResume sets to a fixed string.
        View customView = layoutInflaterObj.inflate(R.layout.popup_window_for_tos, findViewById(R.id.popup_window_layout));
        PopupWindowHandler popupWindowHandler = new PopupWindowHandler(this);
        popupWindowHandler.showTerms(customView, termsText);
    }

    /**
     * OnClick Listener for login button
     */
    public void onClickSendBtn(View v) {
        // The checks run in order: network, empty email, empty password, then the service must
        // exist and not already be connected. The first failing check sets errorView and stops.
        // Example: with the network up, email "a@b" and an empty password, the fill_password text
        // is shown and no request is made.
        errorView = findViewById(R.id.errorMsg);
        OblenexUtil oblenexUtil = new OblenexUtil();
        if (oblenexUtil.isNetworkConnected(LoginActivity.this)) {
            email = emailEdit.getText().toString();
            // Email Check
            if (TextUtils.isEmpty(email)) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(getString(R.string.please_fill_email));
            }
            // Password Check
            else {
                password = passwordEdit.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.fill_password));
                } else {
                    // A connection is attempted only while the service is not yet connected; an
                    // already connected service is handled in onResume, which goes straight to
                    // HomeActivity.
                    if (apiClient != null && !apiClient.isConnected()) {
                        View focusView = getCurrentFocus();
                        // Hides the keyboard from whichever view holds focus; getCurrentFocus can
                        // return null, hence the check.
                        if (focusView != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                        }

                        // show progress (and disable Login button)
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                                .setIcon(R.mipmap.app_icon)
                                .setTitle(getString(com.wang.avi.R.string.app_name))
                                .setMessage(getString(R.string.logging_in))
                                .setCancelable(true);
                        final AlertDialog dialog = builder.create();
                        // The dialog is cancelable, so the user can dismiss it with back, but
                        // loginButton stays disabled until a callback or the catch block
                        // re-enables it.
                        dialog.show();
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext,R.color.alert_dialog_button_color));
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext,R.color.alert_dialog_button_color));

                        try {
                            // Disabled before connect so that repeated taps cannot start a second
                            // login; onError, onSuccess and the catch block each re-enable it.
                            loginButton.setEnabled(false);
                            // Builder argument 1 with a username and password; Oauth2LoginActivity
                            // uses argument 2 with a token and domain instead.
                            Credentials credentials = new Credentials.Builder(1)
                                    .setUsername(email)
                                    .setPassword(password)
                                    .build();

                            apiClient.connect(credentials, new OblenexApi.ResultCallback() {
                                @Override
                                public void onError(int errorCode) {
                                    // Every error path first re-enables the button and dismisses
                                    // the progress dialog, then chooses a message.
                                    loginButton.setEnabled(true);

                                    // hide login progress
                                    dialog.dismiss();

                                    // Codes 6, 17 and 27 get dedicated messages, and 17 and 27
                                    // also open a result dialog. Any other code shows
                                    // failed_to_login with the code appended, so code 42 gives the
                                    // failed_to_login text followed by " [42]".
                                    switch (errorCode) {
                                        case 6:
                                            errorView.setVisibility(View.VISIBLE);
                                            errorView.setText(getString(R.string.username_password_incorrect));
                                            break;
                                        case 17:
                                        case 27:
                                            errorView.setVisibility(View.VISIBLE);
                                            errorView.setText(getString(R.string.server_communication_error));
                                            OblenexUtil.showResultDialog(LoginActivity.this, "SERVER_COMMUNICATION_ERROR");
                                            break;
                                        default:
                                            errorView.setVisibility(View.VISIBLE);
                                            errorView.setText(getString(R.string.failed_to_login) + " [" + errorCode + "]");
                                            break;
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                    loginButton.setEnabled(true);

                                    // hide login progress
                                    dialog.dismiss();

                                    errorView.setVisibility(View.INVISIBLE);
                                    // Shared preference file initialize
                                    PreferenceStore.getInstance(getApplicationContext());

                                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    // finish removes this screen from the back stack, so pressing
                                    // back from HomeActivity does not return to the login form.
                                    finish();
                                }
                            });
                        } catch (CodedException e) {
                            // Handles a CodedException thrown while building the credentials or
                            // calling connect, with the same cleanup as onError, but the message
                            // carries no error code.
                            AppUtil.logError("LoginActivity", e.getMessage(), e);
                            loginButton.setEnabled(true);
                            dialog.dismiss();
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(getString(R.string.failed_to_login));
                        }
                    }
                }
            }
        } else {
            // Without a network nothing is read from the fields and no dialog is shown.
            errorView.setText(getString(R.string.internet_not_available));
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // if key service is already connected, just go to home page without login
        if (apiClient != null && apiClient.isConnected()) {
            PreferenceStore.getInstance(getApplicationContext());
            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            // login is required to connect to server
            fetchLoginDetails();
            // Portrait is requested on each resume that still needs login, not in onCreate.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            versionView = findViewById(R.id.version);
            versionView.setText(OblenexUtil.getVersionName());
            // The forget-password text differs between production and other environments;
            // setMovementMethod is applied again after the new text is set, so its links stay
            // tappable.
            if (!OblenexUtil.isProductionEnvironment()) {
                forgetPasswordLink.setText(R.string.forget_password);
            } else {
                forgetPasswordLink.setText(R.string.forget_password_prod);
            }
            forgetPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
            loginButton.setText(getString(R.string.login_button_text));
            emailEdit.setHint(getString(R.string.email_hint));
            passwordLayout.setHint(getString(R.string.password_hint));
            // A fixed placeholder, so the terms popup opened by onClickPopupBtn always shows this
            // string.
            termsText = "not available";
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity; with
        // false as the argument, moveTaskToBack acts only when this activity is the root of its
        // task.
        moveTaskToBack(false);
    }

    /**
     * OnClick Listener for close button of popUp
     */
    public void popupWindowCloseButtonOnClick(View v) {
        PopupWindowHandler.dismissPopup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Animation to make email text hint which is on left hand side of EditText.
     */
    private void onEmailFocusChange(View v, boolean hasFocus) {
        // Four cases decide where the hint lives. Focused and empty: the label slides in over 80
        // ms and the field hint is cleared. Focused or unfocused with text: the label shows
        // without animation. Unfocused and empty: the label is emptied and the hint returns to the
        // field. Example: leaving an empty email field restores the in-field hint.
        String emailText = emailEdit.getText().toString();
        if (hasFocus) {
            if (emailText.isEmpty()) {
                emailHintView.setText(getString(R.string.email_hint));
                Animation animate = new TranslateAnimation(
                        40, // fromXDelta
                        0,  // toXDelta
                        50, // fromYDelta
                        0); // toYDelta
                animate.setDuration(80);

                // setAnimation only attaches the animation; it runs when the view is next drawn,
                // which the text change just before it triggers.
                emailHintView.setAnimation(animate);
                emailEdit.setHint("");
            } else {
                emailHintView.setText(getString(R.string.email_hint));
                emailEdit.setHint("");
            }
        } else {
            if (emailText.isEmpty()) {
                emailHintView.setText("");
                emailEdit.setHint(getString(R.string.email_hint));
            } else {
                emailHintView.setText(getString(R.string.email_hint));
                emailEdit.setHint("");
            }
        }
    }

    /**
     * Animation to make password text hint which is on left hand side of EditText.
     */
    private void onPasswordFocusChange(View v, boolean hasFocus) {
        // Follows the same four-case logic as onEmailFocusChange, but the in-field hint is set on
        // passwordLayout, the TextInputLayout, rather than on passwordEdit.
        String passwordText = passwordEdit.getText().toString();
        if (hasFocus) {
            if (passwordText.isEmpty()) {
                passwordHintView.setText(getString(R.string.password_hint));
                //enable opening animation of password hint view
                Animation animate = new TranslateAnimation(
                        40, // fromXDelta
                        0,  // toXDelta
                        50, // fromYDelta
                        0); // toYDelta
                animate.setDuration(80);

                passwordHintView.setAnimation(animate);
                passwordLayout.setHint("");
            } else {
                passwordHintView.setText(getString(R.string.password_hint));
                passwordLayout.setHint("");
            }
        } else {
            if (passwordText.isEmpty()) {
                passwordHintView.setText("");
                passwordLayout.setHint(getString(R.string.password_hint));
            } else {
                passwordHintView.setText(getString(R.string.password_hint));
                passwordLayout.setHint("");
            }
        }
    }

    // OAuth2 - Start
    private void showCorporateLogin(List<LoginDetails> loginDetailsList) {
        // Shows the shortcut row only when findDomainLogin returns an entry, and labels the row
        // with that entry's name. Otherwise the row is hidden, so a later fetch without a matching
        // entry removes a row shown earlier.
        RelativeLayout corporateLoginWithoutEmailLayout = findViewById(R.id.login_without_email_domain_relative_layout);
        TextView corporateLoginWithoutEmailDomainCompanyTextView = findViewById(R.id.login_without_email_domain_company_name);
        LoginDetails details = findDomainLogin(loginDetailsList);

        if (details == null) {
            corporateLoginWithoutEmailLayout.setVisibility(View.GONE);
        } else {
            corporateLoginWithoutEmailLayout.setVisibility(View.VISIBLE);
            corporateLoginWithoutEmailDomainCompanyTextView.setText(details.getName());
            corporateLoginWithoutEmailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refreshes the field from the stored preferences; the entry passed on below
                    // is the captured variable details, not one taken from this list.
                    LoginActivity.this.loginDetailsList = PreferenceStore.getStoredLoginDetails("LOGIN_DETAILS_LIST");

                    Gson gson = new Gson();
                    // The entry travels as JSON under LOGIN_DETAILS and Oauth2LoginActivity parses
                    // it back with Gson; an empty CORPORATE_LOGIN_EMAIL turns off the email
                    // auto-fill there.
                    String loginDetailsString = gson.toJson(details);
                    Intent intent = new Intent(LoginActivity.this, Oauth2LoginActivity.class);
                    intent.putExtra("LOGIN_DETAILS", loginDetailsString);
                    intent.putExtra("CORPORATE_LOGIN_EMAIL", "");
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Find the oAuth2 login
     * Find login details with an empty email domain string
     */
    public LoginDetails findDomainLogin(List<LoginDetails> loginDetailsList) {
        // find the first non null and empty domain
        for (LoginDetails details : loginDetailsList) {
            // find login details without email domain string
            if (details.getEmailDomain() != null && details.getEmailDomain().isEmpty()) {
                // Entries whose email domain is null or non-empty are skipped, as are those with
                // an empty domain, and the first remaining entry in list order wins. Example: for
                // (emailDomain, domain) pairs [("x.com","a"), ("",""), ("","b")], the third entry
                // is returned; if none matches, the result is null.
                if (!details.getDomain().isEmpty()) return details;
            }
        }

        return null;
    }

    /**
     * Fetch all login details from the backend.
     */
    public void fetchLoginDetails() {
        // Called on every resume, so the corporate option follows the latest backend reply. The
        // oblenex.app.variant value is sent as the request argument.
        String appVariant = OblenexUtil.getMetaString(appContext, "oblenex.app.variant");
        // enqueue runs the request asynchronously, and on Android Retrofit delivers both callbacks
        // on the main thread, so they can update views directly.
        ApiClient.getInstance().getLoginService().getLoginDetails(appVariant).enqueue(new Callback<List<LoginDetails>>() {
            @Override
            public void onResponse(Call<List<LoginDetails>> call, Response<List<LoginDetails>> res) {
                // Only the value 200 from res.code() takes the success branch; anything else goes to
                // the toast-and-log branch.
                if (res.code() == 200) {
                    AppUtil.logInfo("LoginActivity", "Successfully fetched login details!");
                    List<LoginDetails> loginDetailsList = res.body();
                    // The fetched flag is set on every 200 reply, even when the body is null or
                    // empty.
                    PreferenceStore.putBoolean("IS_LOGIN_DETAILS_LIST_FETCHED", true);
                    if (loginDetailsList != null) {
                        // A null or empty list stores nothing and leaves the corporate layout at
                        // its current visibility.
                        if (!loginDetailsList.isEmpty()) {
                            // Stored under LOGIN_DETAILS_LIST, the same key the shortcut row's
                            // click handler reads back in showCorporateLogin.
                            PreferenceStore.putList("LOGIN_DETAILS_LIST", loginDetailsList);
                            corporateLoginLayout.setVisibility(View.VISIBLE);
                            // if login details available only show corporate login option
                            setupCorporateLogin(LoginActivity.this, (loginDetailsList));
                            AppUtil.logInfo("LoginActivity", "Login Details list " + loginDetailsList);
                        }
                    }
                } else {
                    // A non-200 reply only shows a toast and logs; unlike onFailure, it does not
                    // hide the corporate layout.
                    Toast.makeText(LoginActivity.this, "Failed to get login details: " + res.message(), Toast.LENGTH_SHORT).show();
                    AppUtil.logInfo("LoginActivity", "Failed to get login details. Url: " + call.request().url());
                    AppUtil.logInfo("LoginActivity", "Failed to get login details. Error code: " + res.code() + " Message: " + res.message());
                }
            }

            @Override
            public void onFailure(Call<List<LoginDetails>> call, Throwable t) {
                // hide corporate login option
                corporateLoginLayout.setVisibility(View.GONE);
                AppUtil.logInfo("LoginActivity", "An error has occured " + t);
                Toast.makeText(LoginActivity.this, "Failed to get login details: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Static entry point that forwards to showCorporateLogin on the given activity; the response
     * callback passes LoginActivity.this.
     */
    static void setupCorporateLogin(LoginActivity l, List<LoginDetails> loginDetailsList) {
        l.showCorporateLogin(loginDetailsList);
    }
    // OAuth2 - End
}
