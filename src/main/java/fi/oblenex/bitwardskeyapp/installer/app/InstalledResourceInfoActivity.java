/*
 * Shows the door id and request id of one installation request. It finds the request in the shared
 * map with the same extra key as the details screen. Tapping the info area opens
 * InstallationRequestDetailsActivity, highlights the summary, and blocks further taps for four
 * seconds.
 */
package fi.oblenex.bitwardskeyapp.installer.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.oblenex.InstallationRequest;

import app.ble.util.AppUtil;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

public class InstalledResourceInfoActivity extends NFCServicePreferredActivity {
    
    TextView nameText;
    TextView idText;
    /**
     * Set on each resume and null when no request matches; a tap then does nothing.
     */
    InstallationRequest installationRequest;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installed_resource_info);
        nameText = findViewById(R.id.installation_request_name);
        idText = findViewById(R.id.installation_request_id);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        String intentName = getIntent().getStringExtra("INSTALLATION_REQUEST_DETAILS");
        installationRequest = InstallationRequestActivity.installationRequestsByName != null ?
                InstallationRequestActivity.installationRequestsByName.get(intentName) : null;
        if (installationRequest != null) {
            nameText.setText(installationRequest.getDoorId());
            idText.setText(String.valueOf(installationRequest.getRequestId()));
        }
    }
    
    public void onClickBackButton(View view) {
        onBackPressed();
    }
    
    public void onClickInstalledResourceInfo(View view) {
        if (installationRequest == null) {
            return;
        }
        final RelativeLayout installedResourceInfoLayout = findViewById(R.id.installed_resource_info_layout);
        RelativeLayout installedResourceSummary = findViewById(R.id.installed_resource_summary);
        // Disabled before launching and re-enabled 4000 ms later on the main handler, so quick
        // repeated taps do not start several detail screens.
        installedResourceInfoLayout.setClickable(false);
        Intent intent = new Intent(InstalledResourceInfoActivity.this, InstallationRequestDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The key is re-encoded from the resource id rather than copied from the incoming extra.
        // It only finds the request if the encoding matches the map's keys.
        intent.putExtra("INSTALLATION_REQUEST_DETAILS", OblenexUtil.encodeToBase64(installationRequest.getResourceId()));
        startActivity(intent);
        OblenexUtil.animateHighlight(installedResourceSummary, null);
        AppUtil.getMainHandler().postDelayed(() -> {
            installedResourceInfoLayout.setClickable(true);
        }, 4000);
    }
}
