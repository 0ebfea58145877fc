/*
 * Displays the bundled privacy_policy.pdf asset in a PDFView, with an on-screen back button that
 * behaves like the system back key.
 */
package fi.oblenex.bitwardskeyapp;

import android.os.Bundle;
import android.view.View;

import com.pdfview.PDFView;

import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

public class PrivacyPolicyActivity extends NFCServicePreferredActivity {

    PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        pdfView = findViewById(R.id.privacy_policy_pdf_viewer);

        // Loads from the app's assets folder, so this name must match the packaged file.
        pdfView.fromAsset("privacy_policy.pdf").show();
    }

    public void onClickPrivacyPolicyBackButton(View view) {
        // Delegates to onBackPressed, so this button and the system back key close the screen in
        // the same way.
        onBackPressed();
    }
}
