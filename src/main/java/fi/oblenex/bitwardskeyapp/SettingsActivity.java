/*
 * Settings screen whose layout is inflated into the drawer inherited from BaseActivity, with
 * entries that open other screens and four switches wired through OblenexUtil. Each resume rereads
 * the show.development feature flag to show or hide the error-report and development-mode rows,
 * rebinds the switches, then sets each switch label's content description from the switch's
 * checked state. The send-error entry calls OblenexApi.ErrorReport.sendReport.
 */
package fi.oblenex.bitwardskeyapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.oblenex.OblenexApi;
import app.ble.util.Preferences;

import fi.oblenex.bitwardskeyapp.common.BaseActivity;
import fi.securitas.securitasapp.R;

public class SettingsActivity extends BaseActivity implements DrawerLayout.DrawerListener {

    TextView versionText;
    TextView sendErrorReportText;
    TextView enableDevelopmentText;
    TextView enableAutomaticSortingText;
    TextView enableVibrationText;
    SwitchCompat sendErrorReportSwitch;
    SwitchCompat enableDevelopmentSwitch;
    SwitchCompat automaticSortingSwitch;
    SwitchCompat vibrationSwitch;
    RelativeLayout sendErrorLayout;
    TextView sendErrorText;
    View sendErrorDivider;
    View enableDevelopmentMode;
    /**
     * Application context, used here only to load the content-description strings.
     */
    Context appContext;

    /**
     * Stays null until the first onResume, which reloads it on every resume.
     */
    Preferences featureFlags = null;

    public void aboutTheAppOnClick(View view){
        Intent intent = new Intent(this, AboutTheAppActivity.class);
        startActivity(intent);
    }

    public void changePasswordOnClick(View view){
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDrawerSlide(View view, float v) {

    }

    /**
     * Every drawer state change resets HomeActivity.drawerState to 0, whatever the new state i is.
     */
    @Override
    public void onDrawerStateChanged(int i) { HomeActivity.drawerState = 0; }

    @Override
    public void onDrawerOpened(View view) {}

    @Override
    public void onDrawerClosed(View view){}

    /**
     * drawerLayout comes from BaseActivity, and Gravity.START opens the drawer from the leading
     * edge of the current layout direction.
     */
    public void openSettingsNavigation(View view){
        drawerLayout.openDrawer(Gravity.START);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is attached by hand on the next line. Index 0 puts
        // it first among drawerLayout's children, so it is drawn beneath the ones already there.
        @SuppressLint("InflateParams") View contentView = inflater.inflate(R.layout.activity_settings, null, false);
        drawerLayout.addView(contentView, 0);

        // This activity receives the drawer callbacks itself, and only the state-change callback
        // does anything.
        drawerLayout.addDrawerListener(this);

        appContext = getApplicationContext();

        // The lookups run after the content is added to drawerLayout, so the ids from
        // activity_settings can be found.
        versionText = findViewById(R.id.version);
        sendErrorReportText = findViewById(R.id.send_error_report_text);
        enableDevelopmentText = findViewById(R.id.enable_development_text);
        enableAutomaticSortingText = findViewById(R.id.enable_automatic_sorting_text);
        enableVibrationText = findViewById(R.id.enable_vibration_text);

        sendErrorReportSwitch = findViewById(R.id.send_error_report_switch);
        sendErrorLayout = findViewById(R.id.send_error_layout);
        sendErrorText = findViewById(R.id.send_error);
        sendErrorDivider = findViewById(R.id.send_error_divider);

        enableDevelopmentSwitch = findViewById(R.id.enable_development_switch);
        automaticSortingSwitch = findViewById(R.id.automatic_sorting_switch);
        vibrationSwitch = findViewById(R.id.vibration_switch);
        enableDevelopmentMode = findViewById(R.id.enable_development_mode);

    }

    private void sendErrorReport() {
        OblenexApi.ErrorReport.sendReport();
    }

    @Override
    public void onResume() {
        super.onResume();

        featureFlags = Preferences.getInstance(getApplicationContext());

        // With the flag off, the rows are hidden and made non-clickable; with it on, both are
        // restored. Checking on every resume means a changed flag takes effect when the user
        // returns here.
        if (!featureFlags.isEnabled("show.development")) {
            sendErrorText.setVisibility(View.GONE);
            sendErrorLayout.setClickable(false);
            sendErrorText.setClickable(false);

            sendErrorDivider.setVisibility(View.GONE);
            sendErrorDivider.setClickable(false);

            enableDevelopmentMode.setVisibility(View.GONE);
            enableDevelopmentMode.setClickable(false);
        } else {
            sendErrorText.setVisibility(View.VISIBLE);
            sendErrorLayout.setClickable(true);
            sendErrorText.setClickable(true);

            sendErrorDivider.setVisibility(View.VISIBLE);
            sendErrorDivider.setClickable(true);

            enableDevelopmentMode.setVisibility(View.VISIBLE);
            enableDevelopmentMode.setClickable(true);
        }

        // Binding runs before the content-description checks below, which read each switch's
        // checked state.
        OblenexUtil.bindDiagnosticSwitch(this,sendErrorReportSwitch);
        OblenexUtil.bindLoggerSwitch(this, enableDevelopmentSwitch);
        OblenexUtil.bindAutoSortingSwitch(this, automaticSortingSwitch);
        OblenexUtil.bindVibrationSwitch(this, vibrationSwitch);

        // Each label's description is chosen from its switch's state at this point: a checked
        // switch gets the disable text and an unchecked one gets the enable text.
        if(sendErrorReportSwitch != null){
            if(sendErrorReportSwitch.isChecked()){
                sendErrorReportText.setContentDescription(appContext.getString(R.string.disable_diagnostics_content_description));
            }else{
                sendErrorReportText.setContentDescription(appContext.getString(R.string.enable_diagnostics_content_description));
            }
        }

        if(enableDevelopmentSwitch != null){
            if(enableDevelopmentSwitch.isChecked()){
                enableDevelopmentText.setContentDescription(appContext.getString(R.string.disable_development_content_description));
            }else{
                enableDevelopmentText.setContentDescription(appContext.getString(R.string.enable_development_content_description));
            }
        }

        if(automaticSortingSwitch != null){
            if(automaticSortingSwitch.isChecked()){
                enableAutomaticSortingText.setContentDescription(appContext.getString(R.string.disable_automatic_sorting_content_description));
            }else{
                enableAutomaticSortingText.setContentDescription(appContext.getString(R.string.enable_automatic_sorting_content_description));
            }
        }

        if(vibrationSwitch != null){
            if(vibrationSwitch.isChecked()){
                enableVibrationText.setContentDescription(appContext.getString(R.string.disable_vibration_content_description));
            }else{
                enableVibrationText.setContentDescription(appContext.getString(R.string.enable_vibration_content_description));
            }
        }

    }

    /**
     * Behaves the same as the system back action.
     */
    public void onClickBackButton(View view){
        onBackPressed();
    }

    public void personalDetailsOnClick(View view){
        Intent intent = new Intent(this, PersonalDetailsActivity.class);
        startActivity(intent);
    }

    public void privacyPolicyOnClick(View view){
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    /**
     * Triggers an error report right away, with no confirmation step.
     */
    public void sendErrorOnClick(View view){
        sendErrorReport();
    }

}
