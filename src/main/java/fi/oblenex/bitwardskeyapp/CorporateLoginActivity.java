/*
 * Starts a corporate sign-in from an email address. The domain after the '@' is looked up in login
 * configurations read from PreferenceStore at creation. A match is serialized to JSON with Gson
 * and passed, together with the typed email, to Oauth2LoginActivity; no match shows an error.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.util.ArrayList;
import java.util.List;

import login.LoginDetails;
import login.PreferenceStore;

public class CorporateLoginActivity extends NFCServicePreferredActivity {
    EditText emailField;
    TextView errorMessage;
    Button loginButton;
    /**
     * Replaced in onCreate by the stored list, so lookups see only the entries present at that
     * time.
     */
    List<LoginDetails> loginDetailsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corporate_login);

        errorMessage = findViewById(R.id.corporate_login_error_message);
        loginButton = findViewById(R.id.corporate_login_button);
        emailField = findViewById(R.id.corporate_login_email);
        // Connectivity is checked once, on creation; the next login attempt hides this message
        // even if the device is still offline.
        if(!OblenexUtil.isNetworkConnected(this)) {
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(getString(R.string.internet_not_available));
        }
        loginButton.setOnClickListener(this::attemptLogin);
        loginDetailsList = PreferenceStore.getStoredLoginDetails("LOGIN_DETAILS_LIST");
    }

    private void attemptLogin(View v) {
        errorMessage.setVisibility(View.GONE);
        String email = emailField.getText().toString();
        String emailDomain = extractDomain(email);

        if (emailDomain != null && !emailDomain.isEmpty()) {
            LoginDetails loginDetails = findCorporateLogin(emailDomain);

            if (loginDetails != null && loginDetails.getEmailDomain().equals(emailDomain)) {
                Gson gson = new Gson();
                String loginDetailsJson = gson.toJson(loginDetails);
                Intent loginIntent = new Intent(CorporateLoginActivity.this, Oauth2LoginActivity.class);
                loginIntent.putExtra("LOGIN_DETAILS", loginDetailsJson);
                loginIntent.putExtra("CORPORATE_LOGIN_EMAIL", email);
                startActivity(loginIntent);
                // Finishing removes this screen from the back stack, so going back from the OAuth
                // screen does not return here.
                finish();
            } else {
                errorMessage.setVisibility(View.VISIBLE);
                errorMessage.setText(getString(R.string.email_not_recognized));
            }
        } else {
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(getString(R.string.email_not_recognized));
        }
    }

    public String extractDomain(String email) {
        int atIndex = email.indexOf('@');
        return email.substring(atIndex + 1);
    }

    /**
     * Returns the first entry whose domain equals the argument exactly (case-sensitive), or null
     * when none does or the list is empty.
     */
    public LoginDetails findCorporateLogin(String emailDomain) {
        for (LoginDetails loginDetails : loginDetailsList) {
            if (loginDetails.getEmailDomain() != null && loginDetails.getEmailDomain().equals(emailDomain)) {
                return loginDetails;
            }
        }
        return null;
    }
}
