/*
 * Lets a signed-in user change the password. Each of the three fields gets a focus listener that
 * turns its hint into a floating label above the field. The submit handler checks the inputs in a
 * fixed order before passing the old and new passwords to the OblenexApi service, whose callback
 * reports the outcome as a toast. Validation problems appear in one shared error label, which is
 * hidden again at the start of every attempt.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.oblenex.OblenexApi;

import app.oblenex.CodedException;

import app.logic.MainLogic;

import app.ble.util.AppUtil;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

public class ChangePasswordActivity extends NFCServicePreferredActivity {
    /**
     * Application context kept for reading strings inside the asynchronous API callback.
     */
    Context appContext;
    EditText oldPassword;
    /**
     * Label above the old-password field; it shows the field's caption while the field is focused
     * or holds text, and is empty otherwise. The new and confirm pairs work the same way.
     */
    TextView oldPasswordFocus;
    EditText newPassword;
    TextView newPasswordFocus;
    EditText confirmNewPassword;
    TextView confirmNewPasswordFocus;
    /**
     * Single label for all validation messages; only the message of the first failed check is
     * shown.
     */
    TextView passwordError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        appContext = getApplicationContext();
        oldPasswordFocus = findViewById(R.id.old_password_focus);
        oldPassword = findViewById(R.id.old_password);
        newPasswordFocus = findViewById(R.id.new_password_focus);
        newPassword = findViewById(R.id.new_password);
        confirmNewPasswordFocus = findViewById(R.id.confirm_new_password_focus);
        confirmNewPassword = findViewById(R.id.confirm_new_password);
        passwordError = findViewById(R.id.password_error);
        bindFocusListeners();
    }

    /**
     * Installs the same floating-label behaviour on the three password fields, each with its own
     * caption string.
     */
    private void bindFocusListeners() {
        oldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String oldPasswordText = oldPassword.getText().toString();
                // On focus, the caption moves from the hint into the label, so no hint shows
                // inside the field while typing.
                if (hasFocus) {
                    if (oldPasswordText.isEmpty()) {
                        oldPasswordFocus.setText(getString(R.string.password_hint));
                        // The slide-in runs only when the field was empty, that is, when the label
                        // is newly appearing; it starts 40 px right and 50 px down and settles in
                        // 80 ms.
                        Animation animation = new TranslateAnimation(40, 0, 50, 0);
                        animation.setDuration(80);
                        oldPasswordFocus.setAnimation(animation);
                        oldPassword.setHint("");
                    } else {
                        oldPasswordFocus.setText(getString(R.string.password_hint));
                        oldPassword.setHint("");
                    }
                } else {
                    // On losing focus, an empty field gets its hint back and an empty label; a
                    // filled field keeps the label, because a hint would not show behind its text
                    // anyway.
                    if (oldPasswordText.isEmpty()) {
                        oldPasswordFocus.setText("");
                        oldPassword.setHint(getString(R.string.password_hint));
                    } else {
                        oldPasswordFocus.setText(getString(R.string.password_hint));
                        oldPassword.setHint("");
                    }
                }
            }
        });

        // Same pattern as the old-password field, captioned with the new-password string.
        newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String newPasswordText = newPassword.getText().toString();
                if (hasFocus) {
                    if (newPasswordText.isEmpty()) {
                        newPasswordFocus.setText(getString(R.string.new_password));
                        Animation animation = new TranslateAnimation(40, 0, 50, 0);
                        animation.setDuration(80);
                        newPasswordFocus.setAnimation(animation);
                        newPassword.setHint("");
                    } else {
                        newPasswordFocus.setText(getString(R.string.new_password));
                        newPassword.setHint("");
                    }
                } else {
                    if (newPasswordText.isEmpty()) {
                        newPasswordFocus.setText("");
                        newPassword.setHint(getString(R.string.new_password));
                    } else {
                        newPasswordFocus.setText(getString(R.string.new_password));
                        newPassword.setHint("");
                    }
                }
            }
        });

        // Same pattern again, captioned with the confirm-password string.
        confirmNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String confirmNewPasswordText = confirmNewPassword.getText().toString();
                if (hasFocus) {
                    if (confirmNewPasswordText.isEmpty()) {
                        confirmNewPasswordFocus.setText(getString(R.string.confirm_password));
                        Animation animation = new TranslateAnimation(40, 0, 50, 0);
                        animation.setDuration(80);
                        confirmNewPasswordFocus.setAnimation(animation);
                        confirmNewPassword.setHint("");
                    } else {
                        confirmNewPasswordFocus.setText(getString(R.string.confirm_password));
                        confirmNewPassword.setHint("");
                    }
                } else {
                    if (confirmNewPasswordText.isEmpty()) {
                        confirmNewPasswordFocus.setText("");
                        confirmNewPassword.setHint(getString(R.string.confirm_password));
                    } else {
                        confirmNewPasswordFocus.setText(getString(R.string.confirm_password));
                        confirmNewPassword.setHint("");
                    }
                }
            }
        });
    }

    /**
     * Bound to the layout's submit button. Checks run in this order and stop at the first failure:
     * old password present, both new fields present, new fields equal, and new password accepted
     * by MainLogic.isValidPassword. Only then is the service called. Example: an empty old
     * password with mismatched new fields shows only the fill-password message.
     */
    public void sendChangedPassword(View view) {
        String oldPasswordText = oldPassword.getText().toString();
        // Hiding the error first means a message from an earlier attempt never stays after the
        // input is corrected.
        passwordError.setVisibility(View.INVISIBLE);

        if (!TextUtils.isEmpty(oldPasswordText)) {
            String newPasswordText = newPassword.getText().toString();
            String oldPasswordText2 = oldPassword.getText().toString();
            String newConfirmPasswordText = confirmNewPassword.getText().toString();

            if (!TextUtils.isEmpty(newPasswordText) & !TextUtils.isEmpty(newConfirmPasswordText)) {
                if (newPasswordText.equals(newConfirmPasswordText)) {
                    if (MainLogic.isValidPassword(newConfirmPasswordText)) {
                        try {
                            // obtainService may throw CodedException; that case is only logged
                            // below, and the user sees no message.
                            OblenexApi bitwardService = OblenexUtil.obtainService(this);
                            // The old password is passed first, then the new one; the confirmation
                            // is known to be equal by now. The result arrives through the
                            // callback, and the screen stays open on success.
                            bitwardService.changePassword(oldPasswordText2, newPasswordText, new OblenexApi.ResultCallback() {
                                @Override
                                public void onSuccess() {
                                    Toast.makeText(ChangePasswordActivity.this, "Successfully changed password.", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(int errorCode) {
                                    // 29: authentication token expired
                                    if(errorCode == 29) {
                                        Toast.makeText(ChangePasswordActivity.this, appContext.getString(R.string.auth_token_expired_login_again), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(ChangePasswordActivity.this, "Failed to change password.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (CodedException e) {
                            AppUtil.logError("ChangePasswordActivity", e.getMessage(), e);
                        }
                    } else {
                        // A strength failure goes to a result dialog keyed by this name rather
                        // than to the inline error label.
                        OblenexUtil.showResultDialog(this, "RESULT_CHANGE_PASSWORD_MUST_CONTAIN_8_TO_16_CHARS_AND_1_UPER_CHAR_1_LOWER_CHAR");
                    }
                } else {
                    passwordError.setText(getString(R.string.password_do_not_match));
                    passwordError.setVisibility(View.VISIBLE);
                }
            } else {
                // Reached when at least one new field is empty; an empty new-password field is
                // reported before an empty confirmation.
                if (newPasswordText.isEmpty()) {
                    passwordError.setText(getString(R.string.fill_new_password));
                    passwordError.setVisibility(View.VISIBLE);
                } else {
                    passwordError.setText(getString(R.string.fill_confirm_password));
                    passwordError.setVisibility(View.VISIBLE);
                }
            }
        } else {
            passwordError.setText(getString(R.string.fill_password));
            passwordError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes this screen and returns to the previous one in the back stack.
     */
    public void backToSettingPage(View view) {
        finish();
    }
}
