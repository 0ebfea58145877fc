/*
 * Shows the details of one resource's pending update requests. onCreate binds the detail TextViews
 * and the RecyclerView. Each onResume reads the RESOURCE_ID intent extra, looks up that resource's
 * ResourceInfo list in UpdateRequestActivity.updateRequestsByResource and fills the views. Header
 * fields come from the first ResourceInfo only, while the links of every entry are merged into
 * updateDetails, which setupUpdateList hands to a ResourceLinkAdapter. Values that are null or the
 * literal text "null" are shown as "n/a".
 */
package fi.oblenex.bitwardskeyapp.update.resource;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.oblenex.ResourceUpdateManager;

import app.ble.util.AppUtil;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.util.ArrayList;
import java.util.List;

import adapter.ResourceLinkAdapter;

public class UpdateRequestDetailsActivity extends NFCServicePreferredActivity {

    TextView nameText;
    TextView numberText;
    TextView doorIdText;
    TextView resourceIdText;
    TextView macAddressText;
    TextView serialNumberText;
    TextView firmwareInfoText;
    TextView manufacturerText;
    TextView resourceStatusText;
    TextView modelNumberText;
    TextView messageText;
    RecyclerView resourceListView;

    /**
     * Links merged from every ResourceInfo of the selected resource. The list is null until the
     * first onResume and is rebuilt on each later one.
     */
    List<ResourceUpdateManager.ResourceInfo.ResourceLink> updateDetails;


    /**
     * Gives the RecyclerView a vertical LinearLayoutManager and a new ResourceLinkAdapter over
     * updateDetails. It runs at the end of onResume, so a fresh adapter replaces the old one on
     * every resume.
     */
    private void setupUpdateList() {

        if (updateDetails != null){
            LinearLayoutManager layoutManager = new LinearLayoutManager(AppUtil.getContext());
            resourceListView.setLayoutManager(layoutManager);
            ResourceLinkAdapter adapter = new ResourceLinkAdapter(AppUtil.getContext(),updateDetails);
            resourceListView.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_request_details);

        nameText=findViewById(R.id.update_request_name);
        numberText=findViewById(R.id.update_request_number);
        resourceStatusText = findViewById(R.id.update_request_info_table_resource_status);
        doorIdText=findViewById(R.id.update_request_info_table_door_id);
        resourceIdText=findViewById(R.id.update_request_info_table_resource_id);
        macAddressText=findViewById(R.id.update_request_info_table_mac_address);
        serialNumberText=findViewById(R.id.update_request_info_table_serial_number);
        firmwareInfoText=findViewById(R.id.update_request_info_table_firmware_info);
        messageText = findViewById(R.id.update_request_info_table_message);
        manufacturerText = findViewById(R.id.update_request_info_table_manufacturer);
        modelNumberText = findViewById(R.id.update_request_info_table_model_number);
        resourceListView = findViewById(R.id.resource_update_list_recycle_view);
    }


    @Override
    public void onResume() {
        super.onResume();

        String resourceId = getIntent().getStringExtra("RESOURCE_ID");

        // The list is reset before filling, so links from an earlier resume are not appended a
        // second time.
        updateDetails = new ArrayList<>();

        // The map is keyed by the RESOURCE_ID string, and a missing key yields null.
        List<ResourceUpdateManager.ResourceInfo> listOfResource = UpdateRequestActivity.updateRequestsByResource.get(resourceId);

        // With no entries the method returns before any view is set or setupUpdateList runs, so
        // the screen keeps whatever it showed before.
        if (listOfResource == null || listOfResource.size() == 0)
            return;

        // Entries whose getLinks() is null are skipped. Links repeated across entries are all
        // kept.
        for (int i = 0; i < listOfResource.size(); i++){
            if (listOfResource.get(i).getLinks() != null){
                updateDetails.addAll(listOfResource.get(i).getLinks());
            }
        }

        nameText.setText(listOfResource.get(0).getDoorPositionDescription());
        // numberText shows the first entry's manufacturer value, the same value that
        // manufacturerText receives.
        String idCut = listOfResource.get(0).getManufacturer();
        numberText.setText(idCut);
        resourceStatusText.setText(listOfResource.get(0).getStatus());
        doorIdText.setText(listOfResource.get(0).getDoorId());

        // The resource id is passed through OblenexUtil.toHexString and upper-cased. No "n/a"
        // fallback applies to this field.
        resourceIdText.setText(OblenexUtil.toHexString(
                listOfResource.get(0).getResourceId()).toUpperCase());
        manufacturerText.setText(listOfResource.get(0).getManufacturer());
        modelNumberText.setText(listOfResource.get(0).getModelInfo());

        // A getter may return null or the text "null". Both cases show "n/a" here and in each of
        // the blocks that follow.
        if (listOfResource.get(0).getMacAddress() == null || listOfResource.get(0).getMacAddress().equals("null"))
            macAddressText.setText("n/a");
        else
            macAddressText.setText(listOfResource.get(0).getMacAddress());

        // The serial number is decoded from Base64 to hex and upper-cased, so the screen never
        // shows the Base64 form.
        if (listOfResource.get(0).getSerialNumber() == null || listOfResource.get(0).getSerialNumber().equals("null"))
            serialNumberText.setText("n/a");
        else
            serialNumberText.setText(
                    OblenexUtil.decodeBase64ToHex(listOfResource.get(0).getSerialNumber()).toUpperCase());

        if (listOfResource.get(0).getFirmwareInfo() == null || listOfResource.get(0).getFirmwareInfo().equals("null"))
            firmwareInfoText.setText("n/a");
        else
            firmwareInfoText.setText(listOfResource.get(0).getFirmwareInfo());

        // This sets manufacturerText and modelNumberText again, replacing the values set above, so
        // an absent manufacturer or model info shows as "n/a".
        if (listOfResource.get(0).getManufacturer() == null || listOfResource.get(0).getManufacturer().equals("null"))
            manufacturerText.setText("n/a");
        else
                manufacturerText.setText(listOfResource.get(0).getManufacturer());

        if (listOfResource.get(0).getModelInfo() == null || listOfResource.get(0).getModelInfo().equals("null"))
            modelNumberText.setText("n/a");
        else
            modelNumberText.setText(listOfResource.get(0).getModelInfo());

        if (listOfResource.get(0).getMessage() == null || listOfResource.get(0).getMessage().equals("null"))
            messageText.setText("n/a");
        else
            messageText.setText(listOfResource.get(0).getMessage());

        // Runs last, once updateDetails holds the links of every entry.
        setupUpdateList();
    }

    public void onClickBackButton(View view){
        onBackPressed();
    }

}
