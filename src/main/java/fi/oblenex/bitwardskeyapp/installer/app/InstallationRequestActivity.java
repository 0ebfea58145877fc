/*
 * Lists the installer's installation requests under three bottom-navigation tabs: the pending tab
 * shows status "PENDING", the incomplete tab shows "ACCEPTED" and the installed tab shows
 * "TESTING". onResume loads requests through HomeActivity.apiClient. Its success callback fills
 * three static fields: the full list, the filtered displayedRequests and a base64-keyed map that
 * the detail activities read after this screen has loaded. Switching tabs filters the cached list
 * again without reloading. refreshList then either swaps in a new adapter while trying to keep the
 * scroll position, or shows empty-state text for the current tab. While a load runs, the refresh
 * button is hidden and the progress wheel shown; each outcome restores them.
 */
package fi.oblenex.bitwardskeyapp.installer.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.oblenex.CodedException;
import app.oblenex.OblenexApi;
import app.oblenex.InstallationRequest;
import app.ble.util.AppUtil;
import app.items.ListItem;
import app.items.ResourceListAdapter;
import app.items.TitledItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;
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

public class InstallationRequestActivity extends BaseActivity implements DrawerLayout.DrawerListener {
    
    /**
     * Full list from the last successful load, wrapped unmodifiable. It is null until the first
     * load, which is what makes onResume ask for network data. Being static, it outlives any
     * single instance of this activity.
     */
    public static List<InstallationRequest> installationRequests;
    /**
     * Requests of the current tab only, as TitledItem rows. A new list is built on every tab
     * switch and every successful load.
     */
    public static List<ListItem> displayedRequests;
    /**
     * Keyed by OblenexUtil.encodeToBase64(getResourceId()). Both detail activities look requests
     * up with that same string from the "INSTALLATION_REQUEST_DETAILS" extra, so the two encodings
     * must stay identical. If two requests share a resource id, the later one wins.
     */
    public static Map<String, InstallationRequest> installationRequestsByName;
    /**
     * Recreated on each non-empty refreshList rather than updated in place.
     */
    ResourceListAdapter requestAdapter;
    Button refreshButton;
    AVLoadingIndicatorView progressWheel;
    ListView requestListView;
    TextView emptyHeaderText;
    TextView emptyBodyText;
    /**
     * Top offset passed to setSelectionFromTop. It is reset to 0 on each resume and only changed
     * when the list sits at its first item with that item's top at or above the padding.
     */
    private static int listScrollOffset;
    BottomNavigationView bottomNavigationView;
    
    /**
     * Each tab case marks its menu item checked, rebuilds displayedRequests from the cached
     * installationRequests and calls refreshList. The status strings here must match the ones
     * onSuccess picks for the same tabs, or a reload and a tab switch would show different rows.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_item_pending:
                    if (bottomNavigationView != null) {
                        bottomNavigationView.getMenu().findItem(R.id.bottom_navigation_item_pending).setChecked(true);
                    }
                    // With no cached requests the new list stays empty, and refreshList then shows
                    // the empty-state text for this tab.
                    displayedRequests = new ArrayList<>();
                    if (installationRequests != null) {
                        for (InstallationRequest req : installationRequests) {
                            // equals is called on the status itself, so every request needs a
                            // non-null status here.
                            if (req.getStatus().equals("PENDING")) {
                                displayedRequests.add(new TitledItem(req, "PENDING"));
                            }
                        }
                    }
                    refreshList();
                    return true;
                case R.id.bottom_navigation_item_incomplete:
                    if (bottomNavigationView != null) {
                        bottomNavigationView.getMenu().findItem(R.id.bottom_navigation_item_incomplete).setChecked(true);
                    }
                    displayedRequests = new ArrayList<>();
                    if (installationRequests != null) {
                        for (InstallationRequest req : installationRequests) {
                            if (req.getStatus().equals("ACCEPTED")) {
                                displayedRequests.add(new TitledItem(req, "ACCEPTED"));
                            }
                        }
                    }
                    refreshList();
                    return true;
                case R.id.bottom_navigation_item_installed:
                    if (bottomNavigationView != null) {
                        bottomNavigationView.getMenu().findItem(R.id.bottom_navigation_item_installed).setChecked(true);
                    }
                    displayedRequests = new ArrayList<>();
                    if (installationRequests != null) {
                        for (InstallationRequest req : installationRequests) {
                            if (req.getStatus().equals("TESTING")) {
                                displayedRequests.add(new TitledItem(req, "TESTING"));
                            }
                        }
                    }
                    refreshList();
                    return true;
            }
            // Unknown item ids return false, so the navigation view does not select them.
            return false;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                LAYOUT_INFLATER_SERVICE);
        // The content is added at index 0 of the drawer layout from BaseActivity, because
        // DrawerLayout treats its first child as the main content and later children as drawers.
        View childView = inflater.inflate(R.layout.activity_installation_request, null, false);
        drawerLayout.addView(childView, 0);
        drawerLayout.addDrawerListener(this);
        refreshButton = findViewById(R.id.refresh_installation_req_list_button);
        progressWheel = findViewById(R.id.progress_wheel_installation_req);
        progressWheel.setIndicatorColor(getResources().getColor(R.color.progress_wheel_color));
        requestListView = findViewById(R.id.installation_request_list_view);
        emptyHeaderText = findViewById(R.id.empty_installation_req_list_header);
        emptyBodyText = findViewById(R.id.empty_installation_req_list_body);
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        if (null != bottomNavigationView) {
            bottomNavigationView.setOnNavigationItemSelectedListener(navigationListener);
            // Starting on the pending tab means the first onSuccess filters for "PENDING".
            bottomNavigationView.getMenu().findItem(R.id.bottom_navigation_item_pending).setChecked(true);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Resets the scroll offset so a new visit starts from offset 0 unless refreshList measures
        // another.
        listScrollOffset = 0;
        // Only the very first load in the process passes useNetwork=true. Later resumes pass
        // false, and a manual refresh passes true again.
        if (installationRequests == null) {
            loadInstallationRequests(true);
        } else {
            loadInstallationRequests(false);
        }
        // Fetches the resource list used by SelectResourceToInstallActivity if it has not been
        // fetched yet.
        if (SelectResourceToInstallActivity.resourceList == null) {
            SelectResourceToInstallActivity.fetchResourceList();
        }
    }
    
    /**
     * Every branch, including the CodedException catch, puts the refresh button back and hides the
     * progress wheel. Without that, onClickRefreshInstallationReqList would leave the wheel
     * spinning.
     */
    private void loadInstallationRequests(boolean useNetwork) {
        try {
            // Without an API client nothing is requested, and the UI only leaves the loading
            // state.
            if (HomeActivity.apiClient != null) {
                HomeActivity.apiClient.getInstallationList(useNetwork, new OblenexApi.InstallationListCallback() {
                    @Override
                    public void onSuccess(List<InstallationRequest> result) {
                        String selectedType;
                        displayedRequests = new ArrayList<>();
                        installationRequests = new ArrayList<>();
                        installationRequests = Collections.unmodifiableList(result);
                        // The tab is read when the response arrives, not when the request was
                        // made. Pending maps to "PENDING", incomplete to "ACCEPTED", and any other
                        // tab to "TESTING".
                        if (getActivitySelectedTab(InstallationRequestActivity.this) == R.id.bottom_navigation_item_pending) {
                            selectedType = "PENDING";
                        } else if (getActivitySelectedTab(InstallationRequestActivity.this) == R.id.bottom_navigation_item_incomplete) {
                            selectedType = "ACCEPTED";
                        } else {
                            selectedType = "TESTING";
                        }
                        for (InstallationRequest req : result) {
                            if (req.getStatus().equals(selectedType)) {
                                displayedRequests.add(new TitledItem(req, selectedType));
                            }
                        }
                        // The map is built from the whole result, not the filtered rows, so a
                        // detail screen can find a request whatever tab it sits on.
                        Map<String, InstallationRequest> requestsByName = new HashMap<>();
                        for (InstallationRequest req : result) {
                            requestsByName.put(OblenexUtil.encodeToBase64(req.getResourceId()), req);
                        }
                        // The map is replaced as a whole, so readers see either the old set or the
                        // new one.
                        installationRequestsByName = Collections.unmodifiableMap(requestsByName);
                        refreshList();
                        refreshButton.setVisibility(View.VISIBLE);
                        progressWheel.setVisibility(View.GONE);
                    }
                    
                    @Override
                    public void onError(int errorCode) {
                        refreshButton.setVisibility(View.VISIBLE);
                        progressWheel.setVisibility(View.GONE);
                        // Only error code 29 shows the expired-login toast; other codes just end
                        // the loading state silently.
                        if (errorCode == 29) {
                            Toast.makeText(InstallationRequestActivity.this, getString(R.string.auth_token_expired_login_again), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                refreshButton.setVisibility(View.VISIBLE);
                progressWheel.setVisibility(View.GONE);
            }
        } catch (CodedException e) {
            AppUtil.logError("InstallationRequestActivity", e.getMessage(), e);
            refreshButton.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.GONE);
        }
    }
    
    public void refreshList() {
        // While ResourceListAdapter.communicationOngoing is set, even a non-empty list takes the
        // empty-state branch below.
        if ((displayedRequests != null && displayedRequests.size() != 0) && !ResourceListAdapter.communicationOngoing ) {
            emptyHeaderText.setVisibility(View.GONE);
            emptyBodyText.setVisibility(View.GONE);
            // The list state is saved before the adapter is replaced and restored last. The
            // restored state is therefore applied after setSelectionFromTop.
            Parcelable state = requestListView.onSaveInstanceState();
            requestAdapter = new ResourceListAdapter(this, displayedRequests);
            // Keep the scroll position while the adapter is replaced
            int firstVisiblePosition = requestListView.getFirstVisiblePosition();
            View firstItemView = requestListView.getChildAt(0);
            // With no child views the offset becomes 5000, which is positive, so the test below
            // fails and listScrollOffset keeps its value. For example, a first row whose top is 8
            // with padding 8 gives 0, so the branch runs.
            int topOffset = firstItemView == null ? 5000 : firstItemView.getTop() - requestListView.getPaddingTop();
            if (firstVisiblePosition == 0 && topOffset <= 0) {
                // Takes the offset from the first child found by HomeActivity.getChildViewAt. If
                // none is found, the previous offset stays.
                View viewWithNoMargin = HomeActivity.getChildViewAt(0, requestListView);
                if (viewWithNoMargin != null) {
                    listScrollOffset = viewWithNoMargin.getTop();
                }
            }
            requestListView.setAdapter(requestAdapter);
            requestListView.setSelectionFromTop(
                    firstVisiblePosition, listScrollOffset);
            requestListView.onRestoreInstanceState(state);
        } else {
            // Removing the adapter clears the rows so only the empty-state text remains.
            requestListView.setAdapter(null);
            // The pending tab gets an "ask your admin" hint; the other two tabs ask the user to
            // refresh.
            if (getSelectedTab() == R.id.bottom_navigation_item_pending) {
                emptyHeaderText.setText(R.string.no_installation_request_pending);
                emptyHeaderText.setVisibility(View.VISIBLE);
                emptyBodyText.setText(R.string.contact_your_admin_to_update_installation_request_list);
                emptyBodyText.setVisibility(View.VISIBLE);
            } else if (getSelectedTab() == R.id.bottom_navigation_item_incomplete) {
                emptyHeaderText.setText(R.string.no_installation_request_incomplete);
                emptyHeaderText.setVisibility(View.VISIBLE);
                emptyBodyText.setText(R.string.please_refresh_the_list_to_update);
                emptyBodyText.setVisibility(View.VISIBLE);
            } else {
                emptyHeaderText.setText(R.string.no_installed_resource);
                emptyHeaderText.setVisibility(View.VISIBLE);
                emptyBodyText.setText(R.string.please_refresh_the_list_to_update);
                emptyBodyText.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Toggles the navigation drawer on the start edge.
     */
    public void onClickNavigationButton(View v) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }
    
    /**
     * Hides the button and shows the wheel first. Every path out of loadInstallationRequests, or
     * the offline dialog's dismiss listener, restores them.
     */
    public void onClickRefreshInstallationReqList(final View v) {
        refreshButton.setVisibility(View.GONE);
        progressWheel.setVisibility(View.VISIBLE);
        OblenexUtil oblenexUtil = new OblenexUtil();
        // Offline, a dialog is shown instead; its OK button still attempts a network load.
        if (oblenexUtil.isNetworkConnected(this)) {
            loadInstallationRequests(true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setMessage(getString(R.string.internet_not_available));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadInstallationRequests(true);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Dialog buttons only exist once the dialog is shown, so coloring must come after
            // show().
            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setTextColor(getResources().getColor(R.color.alert_dialog_button_color));
            Button c = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            c.setTextColor(getResources().getColor(R.color.alert_dialog_button_color));
            // Clicking OK also dismisses the dialog. This listener therefore brings the button
            // back and hides the wheel right after the retry starts, before its callback arrives.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    refreshButton.setVisibility(View.VISIBLE);
                    progressWheel.setVisibility(View.GONE);
                }
            });
        }
    }
    
    public void onClickBackButton(View view) {
        onBackPressed();
    }
    
    @Override
    public void onDrawerSlide(View view, float v) {
    }
    
    @Override
    public void onDrawerOpened(View view) {
    }
    
    @Override
    public void onDrawerClosed(View view) {
    }
    
    @Override
    public void onDrawerStateChanged(int state) {
        // Every drawer state change sets HomeActivity.drawerState to 0; the other drawer callbacks
        // do nothing.
        HomeActivity.drawerState = 0;
    }
    
    /**
     * Lets the anonymous success callback read the selected tab through an explicit activity
     * reference.
     */
    static int getActivitySelectedTab(InstallationRequestActivity installationRequestActivity) {
        return installationRequestActivity.getSelectedTab();
    }
    
    /**
     * Dereferences bottomNavigationView without the null check used in onCreate, so the layout
     * must contain that view.
     */
    private int getSelectedTab() {
        return bottomNavigationView.getSelectedItemId();
    }
}
