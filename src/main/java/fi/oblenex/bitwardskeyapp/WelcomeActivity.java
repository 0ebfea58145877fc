/*
 * Decides on each resume where the user goes next. If Bluetooth permissions are missing or no
 * screen lock is set, it shows a welcome text whose continue button either requests the
 * permissions or opens the lock-screen settings. Otherwise it obtains the resource access session
 * into the static bleServicesApi and initializes the preference store. It then opens home when the
 * session is connected, or login when it is not. onCreate registers the lifecycle observer, sets
 * up error reporting and updates the shortcut state before setting the layout.
 */
package fi.oblenex.bitwardskeyapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.oblenex.OblenexApi;

import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import login.PreferenceStore;

public class WelcomeActivity extends NFCServicePreferredActivity {
    /**
     * Session for accessing resources
     */
    public static OblenexApi bleServicesApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //make sure we're registered to receive LifecycleObserver events:
        OblenexUtil.registerLifecycleObserver(this);

        OblenexApi.ErrorReport.init(this, UpdateRequest.class);

        OblenexUtil.updateShortcutEnabled(this);

        setContentView(R.layout.activity_welcome);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 120 is the request code used by requestLocationPermissions. The grant results are not
        // acted on here.
        if (requestCode == 120) {
            // permissions are checked again in onResume()
            for (int grantResult : grantResults) {
            }
        }
    }

    /**
     * From API 31, Bluetooth scanning and connecting need their own runtime permissions, so they
     * are requested together with fine location. Older versions need only location.
     */
    private void requestLocationPermissions() {
        if (Build.VERSION.SDK_INT < 31) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 120);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 120);
        }
    }

    /**
     * Check if application has all the permissions needed for scanning (and connecting to) Bluetooth devices
     *
     * @return true - has, false - has not
     */
    public boolean hasRequiredPermissions() {
        // Checks the same permission set that requestLocationPermissions asks for, and returns
        // false at the first one not granted.
        if (Build.VERSION.SDK_INT < 31) {
            boolean hasLocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasLocationPermission) {
                return false;
            }
        } else {
            boolean hasLocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasLocationPermission) {
                return false;
            }
            boolean hasScanPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            if (!hasScanPermission) {
                return false;
            }
            boolean hasConnectPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            if (!hasConnectPermission) {
                return false;
            }
        }
        return true;
    }

    /**
     * Launches home activity
     */
    public void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // Finishing removes the welcome screen, so back does not return to it.
        finish();
    }

    /**
     * Launches login activity
     */
    public void openLogin() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // check if permission to access fine location and scan bluetooth
        // devices was granted
        if (!hasRequiredPermissions() || !OblenexUtil.isScreenLockEnabled(this)) {
            // Each APP_NAME placeholder in the welcome strings is replaced with the application
            // name.
            String welcomeText = getString(R.string.welcome_text).replaceAll("APP_NAME", getString(com.wang.avi.R.string.app_name));
            String welcomeText1 = getString(R.string.welcome_text1).replaceAll("APP_NAME", getString(com.wang.avi.R.string.app_name));
            String welcomeText2 = getString(R.string.welcome_text2).replaceAll("APP_NAME", getString(com.wang.avi.R.string.app_name));
            // init header
            TextView tv = findViewById(R.id.welcome_text);
            tv.setMovementMethod(new ScrollingMovementMethod());
            // we have to request permissions from user
            final Button continueButton = findViewById(R.id.continue_button);
            // Enabled again on every resume, because both click handlers disable it until the user
            // comes back from the permission dialog or the settings screen.
            continueButton.setEnabled(true);
            // With a screen lock the text explains the permissions and the button requests them.
            // Without one the user is sent to set a lock first, and the permissions are asked for
            // on a later resume.
            if (OblenexUtil.isScreenLockEnabled(getApplicationContext())) {
                tv.setText(Html.fromHtml(welcomeText + welcomeText2));
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        continueButton.setEnabled(false);
                        requestLocationPermissions();
                    }
                });
            } else {
                // the screen lock is not enabled. Let's guide user to enable it.
                tv.setText(Html.fromHtml(welcomeText + welcomeText1));
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        continueButton.setEnabled(false);
                        // open device settings to set up lock screen
                        OblenexUtil.openSetPasswordScreen(WelcomeActivity.this);
                    }
                });
            }
            // Stays on this screen; the same checks run again the next time the activity resumes.
            return;
        }

        // init bluetooth resource access session
        bleServicesApi = OblenexUtil.obtainService(getApplicationContext());
        // initialize the preference store
        PreferenceStore.getInstance(getApplicationContext());

        // A null session, or one that is not connected, leads to the login screen.
        if (bleServicesApi != null && bleServicesApi.isConnected()) {
            openHome();
        } else {
            openLogin();
        }
    }
}
