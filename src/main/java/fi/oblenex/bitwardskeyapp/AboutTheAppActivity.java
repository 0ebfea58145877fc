/*
 * Shows the about screen, filling the version label from OblenexUtil.getVersionName() when it is
 * created.
 */
package fi.oblenex.bitwardskeyapp;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

public class AboutTheAppActivity extends NFCServicePreferredActivity {
    TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_the_app);
        versionText = findViewById(R.id.version);
        versionText.setText(OblenexUtil.getVersionName());
    }
    /**
     * Bound to the layout's back button; it uses the normal back handling.
     */
    public void onClickAboutBackButton(View view) {
        onBackPressed();
    }
}
