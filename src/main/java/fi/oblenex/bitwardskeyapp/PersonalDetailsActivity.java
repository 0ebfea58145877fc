/*
 * Shows the signed-in user's profile in editable fields and sends changed values back to the
 * service. On each resume, loadProfile reads the profile through HomeActivity's static apiClient
 * and fills the fields, showing the not_available text for null values. The save button compares
 * seven fields with the loaded profile and, if any differ, updateProfile writes them into that
 * same object and calls updateUserProfile, reporting the result in a toast. The email field is
 * displayed but never compared or sent back.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.oblenex.CodedException;
import app.oblenex.OblenexApi;
import app.oblenex.ResourceWrapper2;

import app.ble.util.AppUtil;

import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

/**
 * Personal Details Page, where user can see and update his/her personal details
 */

public class PersonalDetailsActivity extends NFCServicePreferredActivity {

    EditText firstNameEdit;
    EditText lastNameEdit;
    EditText addressEdit;
    EditText zipCodeEdit;
    EditText cityEdit;
    EditText countryEdit;
    EditText emailEdit;
    EditText phoneEdit;
    Context appContext;
    /**
     * Shared between loadProfile and saveUserProfile; if the first load fails it stays null, and
     * saveUserProfile then refuses to save.
     */
    ResourceWrapper2 profile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_personal_details);

        firstNameEdit = findViewById(R.id.first_name);
        lastNameEdit = findViewById(R.id.last_name);
        addressEdit = findViewById(R.id.address);
        zipCodeEdit = findViewById(R.id.zip_code);
        cityEdit = findViewById(R.id.city);
        countryEdit = findViewById(R.id.country);
        emailEdit = findViewById(R.id.email);
        phoneEdit = findViewById(R.id.phone_number);
    }

    @Override
    public void onResume(){
        super.onResume();

        loadProfile();
    }

    /**
     * Changes the loaded profile in place before the request, so the local object keeps the new
     * values even if the server call fails. Error code 29 shows the expired-login message; any
     * other code shows the generic edit failure.
     */
    private void updateProfile(String firstName, String lastName, String address, String zipCode, String city, String country, String phone) {
        try {
            profile.setFirstName(firstName);
            profile.setLastName(lastName);
            profile.setStreetAddress(address);
            profile.setZipcode(zipCode);
            profile.setCity(city);
            profile.setCountry(country);
            profile.setPhoneNumber(phone);

            OblenexApi client = OblenexUtil.obtainService(this);
            client.updateUserProfile(profile, new OblenexApi.UserProfileCallback() {
                @Override
                public void onError(int errorCode) {
                    if(errorCode == 29) {
                        Toast.makeText(PersonalDetailsActivity.this, appContext.getString(R.string.auth_token_expired_login_again), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PersonalDetailsActivity.this, getString(R.string.failed_to_edit_personal_info), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(ResourceWrapper2 profile) {
                    Toast.makeText(PersonalDetailsActivity.this, "Successfully updated user profile.", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (CodedException e) {
            AppUtil.logError("PersonalDetailsActivity", e.getMessage(), e);
        }
    }

    private void setFieldText(EditText editText, String fieldText) {
        String defaultValue = getString(R.string.not_available);
        // A null value is shown as the not_available text rather than as an empty field.
        if(fieldText!=null) {
            editText.setText("");
            editText.append(fieldText);
        } else {
            editText.setText("");
            editText.append(defaultValue);
        }
    }

    public void loadProfile() {
        try {
            // getUserProfile is called synchronously. If it throws, the exception is logged and
            // ignored, profile keeps its previous value and the fields are left as they were.
            profile = HomeActivity.apiClient.getUserProfile();

            setFieldText(firstNameEdit, profile.getFirstName());
            setFieldText(lastNameEdit, profile.getLastName());
            setFieldText(addressEdit, profile.getStreetAddress());
            setFieldText(zipCodeEdit, profile.getZipcode());
            setFieldText(cityEdit, profile.getCity());
            setFieldText(countryEdit, profile.getCountry());
            setFieldText(emailEdit, profile.getEmail());
            setFieldText(phoneEdit, profile.getPhoneNumber());
        } catch (CodedException e) {
            AppUtil.logError("PersonalDetailsActivity", "IGNORED: " + e.getMessage(), e);
        }
    }

    /**
     * On Click listener for save button.
     */
    public void saveUserProfile(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state: it hides the keyboard if shown and shows it if
        // hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // Get the text from all fields.
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String address = addressEdit.getText().toString();
        String zipCode = zipCodeEdit.getText().toString();
        String city = cityEdit.getText().toString();
        String country = countryEdit.getText().toString();
        String phone = phoneEdit.getText().toString();

        // This check comes after the fields are read, so after a failed load the user's edits stay
        // on screen and only a toast appears.
        if(profile == null) {
            Toast.makeText(this, getString(R.string.failed_to_edit_personal_info), Toast.LENGTH_SHORT).show();
            return;
        }

        // An update is sent only if at least one of the seven fields differs from the profile as
        // an exact, case-sensitive string; email is not part of the comparison.
        if(firstName.equals(profile.getFirstName())
                && lastName.equals(profile.getLastName())
                && address.equals(profile.getStreetAddress())
                && zipCode.equals(profile.getZipcode())
                && city.equals(profile.getCity())
                && country.equals(profile.getCountry())
                && phone.equals(profile.getPhoneNumber())) {
            Toast.makeText(this,getString(R.string.please_edit_personal_information),Toast.LENGTH_SHORT).show();
        } else {
            updateProfile(firstName, lastName, address, zipCode, city, country, phone);
        }
    }

    /**
     * On Click listener for back navigation.
     */
    public void backToSettingPage(View v) {
        finish();
    }
}
