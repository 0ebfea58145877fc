/*
 * Lists the pending resource update requests of one location. onResume finds the location matching
 * the intent's LOCATION_ID and asks it for request infos, forcing a refresh when nothing is loaded
 * yet or needsReload is set. The answer arrives in onUpdateRequestsLoaded. On code 1 it rebuilds
 * the static updateRequests, updateRequestsByResource and pendingItems, which the test and details
 * screens also read, then refreshList swaps in a new adapter while keeping the scroll position.
 * The refresh button and the progress wheel are always toggled as a pair.
 */
package fi.oblenex.bitwardskeyapp.update.resource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.oblenex.ResourceUpdateManager;
import app.items.ListItem;
import app.items.NestedItem;
import app.items.ResourceListAdapter;
import locations.UpdateLocations;

import com.wang.avi.AVLoadingIndicatorView;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.common.BaseActivity;
import fi.securitas.securitasapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In this class user receives the details of the pending update
 *
 * corresponding with a specific location
 */
public class UpdateRequestActivity extends BaseActivity implements DrawerLayout.DrawerListener {

    /**
     * An unmodifiable view of the last successful load. It is null until the first success, which
     * forces a refresh on resume.
     */
    public static List<ResourceUpdateManager.ResourceInfo> updateRequests;

    /**
     * Groups requests by the Base64 of ResourceInfo.getResourceId(). Within each list, entries keep the
     * order they were loaded in.
     */
    public static Map<String, List<ResourceUpdateManager.ResourceInfo>> updateRequestsByResource;
    /**
     * Rebuilt on each success and holding only the first PENDING or TESTING request per resource;
     * it feeds the list adapter.
     */
    public static List<ListItem> pendingItems;
    /**
     * Set in onCreate. While it is null, loadUpdateRequests sends no request and only restores the
     * refresh button.
     */
    public static ResourceUpdateManager updateRepository;
    /**
     * Set in onCreate and by TestUpdatedResourceActivity after finalizing, and cleared only by a
     * successful load. A failed load therefore leaves it set, and the next resume forces a refresh
     * again.
     */
    public static boolean needsReload;
    /**
     * Reset on each resume and updated in refreshList when the list is scrolled to its very top.
     */
    private static int listScrollOffset = 0;
    public static ResourceUpdateManager.ResourceGroup selectedLocation; // location matching the intent's LOCATION_ID

    ListView updateRequestList;
    ResourceListAdapter adapter;
    TextView errorMessageText;
    /**
     * Defaults to 0 when the intent has no LOCATION_ID.
     */
    int locationId;
    Button refreshButton;
    AVLoadingIndicatorView progressIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View activityView = inflater.inflate(R.layout.activity_update_request, null, false);
        // Set on every creation so the first resume forces a refresh, even if static data from an
        // earlier instance exists.
        needsReload = true;

        // The content is inserted at index 0, because DrawerLayout takes its first child as the
        // main content under the drawer.
        drawerLayout.addView(activityView, 0);
        drawerLayout.addDrawerListener(this);

        refreshButton = findViewById(R.id.refresh_update_req_list_button);
        progressIndicator = findViewById(R.id.progress_wheel_update_req);
        progressIndicator.setIndicatorColor(getResources().getColor(R.color.progress_wheel_color));

        updateRequestList = findViewById(R.id.update_request_list_view);
        errorMessageText = findViewById(R.id.error_message_update_request);

        updateRepository = ResourceUpdateManager.getInstance(HomeActivity.apiClient);
    }

    @Override
    protected void onResume() {
        super.onResume();

        listScrollOffset = 0;
        Intent intent = getIntent();
        locationId = intent.getIntExtra("LOCATION_ID", 0);

        // The last matching location wins. If none matches, selectedLocation keeps its previous
        // static value, which may be null.
        for(ResourceUpdateManager.ResourceGroup location : UpdateLocations.locations){
            if(location.getLocationId() == locationId){
                selectedLocation = location;
            }
        }

        // For example, returning after a finalize finds needsReload true and forces a refresh; a
        // plain return passes false and lets the location decide whether to fetch.
        if(updateRequests == null || needsReload){
            loadUpdateRequests(true, selectedLocation);
        }else{
            loadUpdateRequests(false, selectedLocation);
        }

    }

    private void onUpdateRequestsLoaded(ResourceUpdateManager.ResultCode resultCode, List<ResourceUpdateManager.ResourceInfo> resourceUpdates) {
        // Code 1 rebuilds everything and code 2 only restores the refresh button. Any other code
        // changes nothing, so the progress wheel stays up if it was visible.
        switch (resultCode.getCode()) {
            case 1: {
                needsReload = false;
                pendingItems = new ArrayList<ListItem>();
                updateRequests = new ArrayList<ResourceUpdateManager.ResourceInfo>();
                updateRequests = Collections.unmodifiableList(resourceUpdates);
                Map<String, List<ResourceUpdateManager.ResourceInfo>> itemsMap = new HashMap<>();

                for (ResourceUpdateManager.ResourceInfo eachNestedItem : resourceUpdates) {
                    // Only the first request for a key can enter pendingItems, and only if its
                    // getStatus() is "PENDING" or "TESTING" (updated, to be tested and finalized).
                    // Later ones join the group but are never listed.
                    // Example: A1, A2, B1 give groups A:[A1, A2] and B:[B1], and at most A1 and B1
                    // are listed.
                    if (itemsMap.containsKey(OblenexUtil.encodeToBase64(eachNestedItem.getResourceId()))) {
                        itemsMap.get(OblenexUtil.encodeToBase64(eachNestedItem.getResourceId())).add(eachNestedItem);
                    } else {
                        if (eachNestedItem.getStatus().equals("PENDING") || eachNestedItem.getStatus().equals("TESTING")) {
                            pendingItems.add(new NestedItem(eachNestedItem, eachNestedItem.getStatus()));
                        }

                        List<ResourceUpdateManager.ResourceInfo> list = new ArrayList<>();
                        list.add(eachNestedItem);

                        itemsMap.put(OblenexUtil.encodeToBase64(eachNestedItem.getResourceId()), list);
                    }
                }

                // The map is published only once it is complete, so readers never see a
                // half-filled grouping.
                updateRequestsByResource = Collections.unmodifiableMap(itemsMap);
                refreshList();

                refreshButton.setVisibility(View.VISIBLE);
                progressIndicator.setVisibility(View.GONE);
                break;
            }
            case 2:
                refreshButton.setVisibility(View.VISIBLE);
                progressIndicator.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The load is asynchronous; the result reaches onUpdateRequestsLoaded through the callback,
     * and this method returns at once.
     */
    private void loadUpdateRequests(boolean forceRefresh, ResourceUpdateManager.ResourceGroup location){
        if(updateRepository != null){
            location.requestInfos(forceRefresh, (resultCode, resourceUpdates) -> {
                onUpdateRequestsLoaded(resultCode, resourceUpdates);
            });
        }else{
            refreshButton.setVisibility(View.VISIBLE);
            progressIndicator.setVisibility(View.GONE);
        }
    }

    public void refreshList() {
        // An empty list and an ongoing resource communication both show the no-pending message
        // with no adapter set.
        if (pendingItems == null || pendingItems.size() == 0 || ResourceListAdapter.communicationOngoing) {
            updateRequestList.setAdapter(null);
            errorMessageText.setText(R.string.you_have_no_update_request_pending);
            errorMessageText.setVisibility(View.VISIBLE);
            return;
        }

        errorMessageText.setVisibility(View.GONE);

        Parcelable state = updateRequestList.onSaveInstanceState();
        adapter = new ResourceListAdapter(this, pendingItems);

        // keep the scroll position when the adapter is replaced
        int index = updateRequestList.getFirstVisiblePosition();
        View v = updateRequestList.getChildAt(0);

        // With no visible child the value 5000 is used, which makes hasGottenTop false, so the
        // saved offset is kept.
        int top = (v == null) ? 5000 : v.getTop() - updateRequestList.getPaddingTop();

        // For example, with index 0 and a first child top of -10, the offset is read again from
        // that child; a top of 3 keeps the old offset.
        boolean isFirst = index == 0, hasGottenTop = top <= 0;

        if (isFirst && hasGottenTop) {
            View firstList = HomeActivity.getChildViewAt(0, updateRequestList);

            if (firstList != null) {
                listScrollOffset = firstList.getTop();
            }
        }

        // setSelectionFromTop is applied first, then the state saved before the swap is restored,
        // so the restored state is applied last.
        updateRequestList.setAdapter(adapter);
        updateRequestList.setSelectionFromTop(index, listScrollOffset);
        updateRequestList.onRestoreInstanceState(state);

    }

    public void onClickBackButton(View v) {
        onBackPressed();
    }

    public void onClickNavigationButton(View v) {
        if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void onClickRefreshUpdateReqList(View view){
        refreshButton.setVisibility(View.GONE);
        progressIndicator.setVisibility(View.VISIBLE);

        OblenexUtil oblenexUtil = new OblenexUtil();
        // The load starts only when the network check passes; otherwise a dialog offers to try
        // anyway.
        if(oblenexUtil.isNetworkConnected(this)){
            loadUpdateRequests(true, selectedLocation);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setMessage(getString(R.string.internet_not_available));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing OK still forces a load, even without a connection.
                    loadUpdateRequests(true, selectedLocation);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alert_dialog_button_color));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alert_dialog_button_color));

            // This runs on every dismissal, including after OK, so the refresh button comes back
            // while that load is still running.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    refreshButton.setVisibility(View.VISIBLE);
                    progressIndicator.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDrawerOpened(View view) {}

    @Override
    public void onDrawerClosed(View view) {}

    @Override
    public void onDrawerSlide(View view, float v) {}

    @Override
    public void onDrawerStateChanged(int i) {
        // The drawer state is set to idle whatever value of i is reported.
        HomeActivity.drawerState = DrawerLayout.STATE_IDLE;
    }
}
