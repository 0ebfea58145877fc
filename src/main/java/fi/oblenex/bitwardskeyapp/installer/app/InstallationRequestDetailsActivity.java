/*
 * Shows every field of one installation request. onResume looks it up in
 * InstallationRequestActivity.installationRequestsByName using the "INSTALLATION_REQUEST_DETAILS"
 * extra, so nothing is filled in if the list has not been loaded or the key is absent. Optional
 * fields that are null, or the literal string "null", show "n/a". The lookup runs on each resume,
 * so the screen reflects the map as it is when the activity returns to the foreground.
 */
package fi.oblenex.bitwardskeyapp.installer.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.oblenex.InstallationRequest;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

public class InstallationRequestDetailsActivity extends NFCServicePreferredActivity {
    
    TextView nameText;
    TextView numberText;
    TextView requestIdText;
    TextView resourceStatusText;
    TextView doorIdText;
    TextView resourceIdText;
    TextView serialNumberText;
    TextView firmwareInfoText;
    TextView manufacturerText;
    TextView modelNumberText;
    TextView accountNameText;
    TextView messageText;
    TextView otherMessageText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_request_details);
        nameText = findViewById(R.id.installation_request_name);
        numberText = findViewById(R.id.installation_request_number);
        requestIdText = findViewById(R.id.installation_request_info_table_request_id);
        resourceStatusText = findViewById(R.id.installation_request_info_table_resource_status);
        doorIdText = findViewById(R.id.installation_request_info_table_door_id);
        resourceIdText = findViewById(R.id.installation_request_info_table_resource_id);
        serialNumberText = findViewById(R.id.installation_request_info_table_serial_number);
        firmwareInfoText = findViewById(R.id.installation_request_info_table_firmware_info);
        messageText = findViewById(R.id.installation_request_info_table_message);
        otherMessageText = findViewById(R.id.installation_request_info_table_other_message);
        manufacturerText = findViewById(R.id.installation_request_info_table_manufacturer);
        modelNumberText = findViewById(R.id.installation_request_info_table_model_number);
        accountNameText = findViewById(R.id.installation_request_info_table_account_name);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The extra holds the base64-encoded resource id, the same string the map is keyed by.
        String installedResourceName = getIntent().getStringExtra("INSTALLATION_REQUEST_DETAILS");
        final InstallationRequest installationRequest = InstallationRequestActivity.installationRequestsByName != null ?
                InstallationRequestActivity.installationRequestsByName.get(installedResourceName) : null;
        // When no request matches, the views keep whatever text the layout gives them.
        if (installationRequest != null) {
            nameText.setText(installationRequest.getName());
            // Joins the request id and manufacturer with a space. For example, request 17 shows as
            // "17 " followed by the manufacturer, and a null manufacturer shows as "17 null".
            String text = installationRequest.getRequestId() + " " + installationRequest.getManufacturer();
            numberText.setText(text);
            requestIdText.setText(String.valueOf(installationRequest.getRequestId()));
            resourceStatusText.setText(installationRequest.getStatus());
            doorIdText.setText(installationRequest.getDoorId());
            // The resource id is shown as uppercase hex from OblenexUtil.toHexString.
            String resourseIdHex = OblenexUtil.toHexString(installationRequest.getResourceId()).toUpperCase();
            resourceIdText.setText(resourseIdHex);
            // These three fields are set again below with the "n/a" fallback, and that later value
            // is what remains on screen.
            manufacturerText.setText(installationRequest.getManufacturer());
            modelNumberText.setText(installationRequest.getModelNumber());
            accountNameText.setText(installationRequest.getAccountName());
            
            // Both a real null and the text "null" coming from the data count as missing; either
            // one shows "n/a".
            if (installationRequest.getSerialNumber() != null && !installationRequest.getSerialNumber().equals("null")) {
                String hex = installationRequest.getSerialNumber().toUpperCase();
                serialNumberText.setText(OblenexUtil.decodeBase64ToHex(hex));
            } else {
                serialNumberText.setText("n/a");
            }
            if (installationRequest.getFirmwareInfo() != null && !installationRequest.getFirmwareInfo().equals("null")) {
                firmwareInfoText.setText(installationRequest.getFirmwareInfo());
            } else {
                firmwareInfoText.setText("n/a");
            }
            if (installationRequest.getManufacturer() != null && !installationRequest.getManufacturer().equals("null")) {
                manufacturerText.setText(installationRequest.getManufacturer());
            } else {
                manufacturerText.setText("n/a");
            }
            if (installationRequest.getModelNumber() != null && !installationRequest.getModelNumber().equals("null")) {
                modelNumberText.setText(installationRequest.getModelNumber());
            } else {
                modelNumberText.setText("n/a");
            }
            if (installationRequest.getAccountName() != null && !installationRequest.getAccountName().equals("null")) {
                accountNameText.setText(installationRequest.getAccountName());
            } else {
                accountNameText.setText("n/a");
            }
            if (installationRequest.getMessage() != null && !installationRequest.getMessage().equals("null")) {
                messageText.setText(installationRequest.getMessage());
            } else {
                messageText.setText("n/a");
            }
            if (installationRequest.getOtherMessage() != null && !installationRequest.getOtherMessage().equals("null")) {
                otherMessageText.setText(installationRequest.getOtherMessage());
            } else {
                otherMessageText.setText("n/a");
            }
        }
    }
    
    /**
     * Returns to the previous screen through the normal back handling.
     */
    public void onClickBackButton(View view) {
        onBackPressed();
    }
}
