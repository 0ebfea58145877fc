/*
 * Drives the home screen: it loads resources through the API client, builds grouped list rows,
 * keeps them ordered by distance and signal strength, and shows resources on a map or, when the
 * logger preference is on, a live logcat web view. Data flows from loadResources through
 * rebuildResourceList, which fills the static listItems and listKeys, to sortGroups and
 * updateListView. A Timer re-runs the rebuild every 800 ms while resumed, and each location fix
 * empties the list so the next rebuild orders groups by distance. Background scan callbacks patch
 * icons in visible rows in place, guarded by listBuilding, listSorted and listUpdating. onResume
 * checks device requirements and starts refresh, scanning and the timer; onPause stops them.
 */
package fi.oblenex.bitwardskeyapp;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.oblenex.CodedException;
import app.oblenex.OblenexApi;
import app.oblenex.ResourceWrapper;
import app.oblenex.ScanResult2;
import app.oblenex.ResourceWrapper2;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;

import diagnostics.AppConfig;
import app.diagnostics.LogcatReader;

import app.items.AdminInfoAdapter;
import app.items.DetailItem;
import app.items.ListItem;
import app.items.ResourceListAdapter;
import app.items.UserInfoItem;

import app.log.LogSharer;

import login.AccountInfo;
import login.PreferenceStore;

import resource.reservation.ResourceLocationFragment;

import update.UpdateResourceLocationFragment;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.wang.avi.AVLoadingIndicatorView;

import fi.oblenex.bitwardskeyapp.common.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/** Home screen of the app with the resource list, the map and the logger. */
public class HomeActivity extends BaseActivity
        implements com.google.android.gms.maps.OnMapReadyCallback, DrawerLayout.DrawerListener {
    /**
     * Tags given to the two bottom-navigation fragments when they are added; findFragmentByTag on
     * them tells the navigation listener whether a fragment already exists and must be popped or
     * just shown.
     */
    private static final String FRAGMENT_RL = "FRAGMENT_RESERVATION_LOCATION_LIST";
    private static final String FRAGMENT_URL = "FRAGMENT_UPDATE_RESOURCE_LOCATION_LIST";

    /**
     * Set to the instance in onCreate and not cleared anywhere in this class, unlike
     * currentActivity, which onDestroy resets to null.
     */
    public static HomeActivity createdActivity;

    /**
     * Written only by onDrawerStateChanged, and only with the value 0.
     */
    public static int drawerState = 0;

    /**
     * Logged-in user fetched by refreshUser; its role decides whether the update-resource tab is
     * shown, and onResume redraws the navigation header and tabs from it.
     */
    public static ResourceWrapper2 currentUser;
    /**
     * Obtained through obtainService in onCreate and again in onResume; every server call and scan
     * registration here goes through it, and most callers first check that it is non-null and
     * logged in.
     */
    public static OblenexApi apiClient;
    /**
     * Raw resource list from the last successful loadResources; rebuildResourceList reads it to
     * create the group headers and resource rows.
     */
    public static List<ScanResult2> resources;
    /**
     * Resources keyed by the Base64 text of their id bytes, replaced as a whole by an unmodifiable
     * map on each load.
     */
    public static Map<String, ScanResult2> resourcesByKey;
    /**
     * Rows of the list: header items (isDetail() true, titled "accountName-accountId") each
     * followed by their resource rows (isDetail() false). An empty list makes rebuildResourceList
     * build from scratch, so code that wants a full rebuild assigns a new empty list.
     */
    public static List<ListItem> listItems;
    /**
     * Group keys in the order the groups were built; sortGroups walks them one by one.
     */
    public static List<String> listKeys;
    /**
     * Cache filled by loadAdminInfos; getAdminInfos reloads it from the API whenever it is null or
     * empty.
     */
    private static List<ResourceWrapper> adminInfos;
    private static List<String> adminNames;
    /**
     * Raised while a scan callback edits row views; the refresh timer skips its rebuild during
     * that time.
     */
    public static boolean listUpdating = false;
    /**
     * Requests a server refresh on the next refreshUI or when the access-rights tab is picked;
     * both places clear it after starting the refresh.
     */
    public static boolean reloadPending = false;
    /**
     * True while rebuildResourceList fills the rows; both scan callbacks return at once while it
     * is set.
     */
    private static boolean listBuilding = false;
    /**
     * Top offset of the first row kept between adapter swaps in updateListView; onResume resets it
     * to 0.
     */
    private static int listScrollOffset = 0;

    /**
     * Points to the live instance between onCreate and onDestroy.
     */
    public static HomeActivity currentActivity = null;
    /**
     * Counts consecutive null location results that led to a retry; a delivered location resets it
     * to 0, and the retry stops once it reaches 3.
     */
    static long locationRetryCount = 0;

    /* Location */
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    /**
     * Callback of the current location request; startLocationUpdates creates a new one on each
     * call and stopLocationUpdates removes the one stored here.
     */
    private com.google.android.gms.location.LocationCallback locationCallback;

    /**
     * Time in milliseconds of the last fix from continuous updates, 0 until the first one;
     * onMapReady and onResume use it to tell whether updates have delivered yet.
     */
    public static long lastLocationTime = 0;

    /**
     * Static flag that is false after onPause and true once an onResume gets past its
     * screen-interactive check; onPause returns early while it is false, and startBackgroundScan
     * registers only while it is true.
     */
    static boolean resumed = false;
    /**
     * Latest known device location; while it is null, rebuildResourceList orders groups by admin
     * id without distances.
     */
    Location lastLocation;

    /**
     * Per group key, a one-entry map from the group's strongest row to a pass counter; sortGroups
     * reads and rewrites it to decide when to move rows.
     */
    public Map<String, Map<ListItem, Integer>> pendingPositions;

    /**
     * Recreated by each updateListView call that shows rows.
     */
    ResourceListAdapter resourceAdapter;

    /**
     * Drives the periodic rebuild; created in startScanTimer on every resume and cancelled in
     * onPause, since a cancelled java.util.Timer cannot schedule again.
     */
    Timer refreshTimer;

    ListView resourceListView;
    RecyclerView adminListView;
    TextView loggerText;
    TextView emptyListHeader;
    TextView emptyListBody;

    /**
     * Web view that loads a bundled page and receives logcat text and scroll requests through
     * JavaScript calls.
     */
    WebView logcatView;
    SupportMapFragment mapFragment;

    AVLoadingIndicatorView progressWheel;
    Button refreshButton;

    private com.google.android.gms.maps.GoogleMap googleMap;
    private SlidingUpPanelLayout slidingPanel;

    /**
     * False when the "do not autoscroll" option is set; updateLogcat scrolls after new text only
     * while it is true.
     */
    boolean logcatAutoScroll = true;

    /**
     * Default adapter whose state is read when the state-change broadcast arrives.
     */
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Pending scan restart; non-null while one is queued, which stops onError from queuing
     * another.
     */
    private Runnable restartRunnable = null;

    /**
     * Marks that sortGroups has run since the list was last reset; with automatic sorting off,
     * applySorting sorts only while it is false, and onResourceLost ignores events until it is
     * true.
     */
    private boolean listSorted = false;

    BottomNavigationView bottomNavigation;


    /**
     * Non-null only while the logger preference is on; the poller stops reposting itself once it
     * becomes null.
     */
    private LogcatReader logcatReader = null;

    /**
     * Reposts itself every 500 ms on the main handler while a reader exists; onPause removes it
     * and onCreate and onResume post it again.
     */
    private Runnable logcatPoller = new Runnable() {
        @Override
        public void run() {
            if(logcatReader != null){
                updateLogcat();
                AppUtil.getMainHandler().postDelayed(this, 500);
            }
        }
    };

    /**
     * Inverts a key-to-id map into id-to-keys lists. Example: {"A-1":7, "B-2":7, "C-3":9} gives
     * {7:[A-1, B-2], 9:[C-3]}; the order of ids and of keys within a list follows HashMap
     * iteration, not insertion.
     */
    private Map<Integer, List<String>> groupByValue(Map<String, Integer> map) {
        Map<Integer, List<String>> result = new HashMap<>();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            List<String> list = new ArrayList<>();
            if (result.containsKey(entry.getValue())) {
                list = result.get(entry.getValue());
            }
            list.add(entry.getKey());
            result.put(entry.getValue(), list);

        }
        return result;
    }



    /**
     * Hides the bar and both optional tabs first, then shows them again by role, so a role lost
     * since the last call removes its tab. ROLE_USER among the admin infos' roles enables
     * find-free; ROLE_ADMIN on the current user enables update; both can apply. The bottom padding
     * of 120 pixels keeps the sliding panel clear of the visible bar.
     */
    private void updateNavigationForRole(){

        RelativeLayout relativeLayout = findViewById(fi.securitas.securitasapp.R.id.home_sliding_panel_wrapper);

        // getAdminNames may load admin infos from the API and also stores them in PreferenceStore.
        List<String> userAuthorities = HomeActivity.getAdminNames();

        if(bottomNavigation != null){
            relativeLayout.setPadding(0, 0,0,0);
            bottomNavigation.setVisibility(View.GONE);
            bottomNavigation.getMenu().findItem(fi.securitas.securitasapp.R.id.bottom_navigation_item_update_resource).setVisible(false);
            bottomNavigation.getMenu().findItem(fi.securitas.securitasapp.R.id.bottom_navigation_item_find_free_resource).setVisible(false);
        }

        if(userAuthorities != null && userAuthorities.contains("ROLE_USER")){
            if(bottomNavigation != null){
                relativeLayout.setPadding(0, 0, 0, 120);
                bottomNavigation.setVisibility(View.VISIBLE);
                bottomNavigation.getMenu().findItem(fi.securitas.securitasapp.R.id.bottom_navigation_item_find_free_resource).setVisible(true);
            }

        }

        if(currentUser != null && currentUser.getRole().equals("ROLE_ADMIN")){
            if(bottomNavigation != null) {
                relativeLayout.setPadding(0, 0, 0, 120);
                bottomNavigation.setVisibility(View.VISIBLE);
                bottomNavigation.getMenu().findItem(fi.securitas.securitasapp.R.id.bottom_navigation_item_update_resource).setVisible(true);
            }

        }

    }

    /**
     * Sets the map type from the zoom at load time: above 15 gives type 4 (hybrid), otherwise type
     * 1 (normal). moveCamera zooms to exactly 15.0, which is not above 15, so a map loaded right
     * after it gets type 1.
     */
    private void adjustZoom() {
        if (googleMap.getCameraPosition().zoom > 15)
            googleMap.setMapType(4);
        else
            googleMap.setMapType(1);
    }


    /**
     * Calls the page's scrollLogcat JavaScript function; does nothing while the web view is
     * missing.
     */
    private void scrollLogcat() {
        if (logcatView != null)
            logcatView.loadUrl("javascript:scrollLogcat()");
    }

    /**
     * Disconnects the service before opening the login screen, and finishes this activity so it is
     * not left behind the login screen.
     */
    private void returnToLogin() {
        OblenexUtil.disconnectService();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Rewrites each group's order: items are taken in ascending key order, removed and reinserted
     * directly under their header, so each insert pushes the earlier ones down. Example: keys -90,
     * -70, -50 end up as -50, -70, -90 under the header, strongest first. Redraws the list once at
     * the end.
     */
    private void moveEntries(TreeMap<Integer, ListItem> sortedOrdersMap) {
        ListItem listItem = null;
        for (Map.Entry<Integer, ListItem> entry : sortedOrdersMap.entrySet()) {

            listItem = entry.getValue();
            listItems.remove(listItem);
            int index = -1;
            for (ListItem li : listItems) {
                // Headers are the items whose isDetail() is true; the last header whose title
                // equals the item's group key decides the insert position.
                if (li.isDetail() && !li.getTitle().equals("null")) {

                    if (li.getTitle().equals((listItem.getWrapper().getAccountName() + "-" + listItem.getWrapper().getAccountId())))
                        index = listItems.indexOf(li) + 1;

                }
            }
            if (index != -1)
                listItems.add(index, listItem);

        }
        // updateAlways false means the empty view is shown instead while the list is empty or
        // communication is ongoing.
        updateListView(false);
    }

    /**
     * Moves only the strongest item, the highest key of the sorted map, directly under its header
     * and leaves the other rows where they are, then redraws.
     */
    private void moveLastEntry(TreeMap<Integer, ListItem> sortedOrdersMap) {
        ListItem listItem = null;

        listItem = sortedOrdersMap.lastEntry().getValue();
        listItems.remove(listItem);
        int index = -1;
        for (ListItem li : listItems) {
            if (li.isDetail() && !li.getTitle().equals("null")) {
                if (li.getTitle().equals((listItem.getWrapper().getAccountName() + "-" + listItem.getWrapper().getAccountId())))
                    index = listItems.indexOf(li) + 1;
            }
        }
        if (index != -1)
            listItems.add(index, listItem);

        updateListView(false);
    }

    /**
     * Fetches resources and admin infos, resets all list state, rebuilds the rows when no
     * communication is running, then publishes the id map, asks for the map and starts scanning. A
     * CodedException from any of these calls is logged and the remaining steps are skipped.
     */
    private void loadResources() {

        try {
            resources = apiClient.getResourceList();
            loadAdminInfos();

            // Map resources by key for easy access
            Map<String, ScanResult2> localResourcesByKey = new HashMap<>();
            for (ScanResult2 scanResult: resources) {
                // Equal id bytes give the same key, so a later resource with the same id replaces
                // the earlier one.
                localResourcesByKey.put(AppUtil.bytesToBase64(scanResult.getIdBytes()), scanResult);
            }

            listItems = new ArrayList<>();
            listKeys = new ArrayList<>();

            // Resetting counters and listSorted with the emptied lists lets sortGroups start each
            // group over and sort again.
            pendingPositions = new HashMap<>();
            listSorted = false;
            // While communication is ongoing the rebuild is left to the refresh timer, which waits
            // for the same flag to clear.
            if (!ResourceListAdapter.communicationOngoing) {
                rebuildResourceList();
            }

            // With no resources the empty-state view with the admin infos is shown.
            if (resources.size() == 0)
                updateListView(false);

            resourcesByKey = Collections.unmodifiableMap(localResourcesByKey);

            if (resources != null) {
                // getMapAsync leads to onMapReady, which centres the camera, may start location
                // updates and redraws the markers.
                mapFragment.getMapAsync(this);
            }
            startBackgroundScan();
        }catch(CodedException e){
            AppUtil.logError("HomeActivity", "IGNORED: " + e.getMessage(), e);
        }
    }

    /**
     * With isDividerItem true the entry uses the row's account name and support details and is
     * marked enabled; otherwise it uses the resource's location name and support details and is
     * not enabled. The account id comes from getAccount in both cases.
     */
    private static AccountInfo toDisplayItem(ListItem listItem,boolean isDividerItem) {
        AccountInfo item = new AccountInfo();
        item.setEnabled(isDividerItem);
        item.setAccountId(listItem.getAccount().getAccountId());
        if (isDividerItem) {
            item.setAccountName(listItem.getAccount().getAccountName());
            item.setSupportEmail(listItem.getAccount().getSupportEmail());
            item.setSupportNumber(listItem.getAccount().getSupportNumber());
        } else {
            item.setAccountName(listItem.getWrapper().getLocationName());
            item.setSupportEmail(listItem.getWrapper().getSupportEmail());
            item.setSupportNumber(listItem.getWrapper().getSupportNumber());
        }
        return item;
    }



    /**
     * Centres the map on the point at zoom 15 and turns on the my-location layer and button;
     * without a map it does nothing.
     */
    private void moveCamera(LatLng latLng) {

        if (googleMap != null) {

            // The my-location layer needs one of the two location permissions, so with neither
            // granted the camera is left where it is.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AppUtil.logInfo(
                        "HomeActivity",
                        "Application no longer has permission to access phone's precise location");
                return;
            }

            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));

            com.google.android.gms.maps.CameraUpdate zoom = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15.0f);

            googleMap.moveCamera(zoom);
        }
    }

    /**
     * Hands text to the page's setLogcat function inside a single-quoted JavaScript string.
     */
    private void sendLogcat(String logcat) {
        if (logcatView != null) {
            // Backslashes are doubled before quotes are escaped; in the other order the backslash
            // added before a quote would be doubled too. Example: it's \x becomes it\'s \\x.
            String quotedLogcat = logcat.replace("\\", "\\\\").replace("'", "\\'");
            logcatView.loadUrl("javascript:setLogcat('" + quotedLogcat + "')");
        }
    }
    /**
     * Schedules the periodic rebuild of the resource rows; rebuildResourceList itself builds only
     * when the list is empty and otherwise just sorts.
     */
    private void startScanTimer() {
        refreshTimer = new Timer();


        TimerTask scanTimerTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread while the rebuild touches views, so the
                // work is posted to the UI thread.
                HomeActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Skips a tick while a resource communication runs or a scan callback is
                        // editing row views.
                        if (!ResourceListAdapter.communicationOngoing &&
                                !listUpdating) {
                            rebuildResourceList();
                        }
                    }

                });
            }

        };

        // First run after 500 ms, then every 800 ms.
        refreshTimer.schedule(scanTimerTask, 500, 800);
    }


    /**
     * Labels in the same order as optionStates and the switch cases in showOptionsDialog; the
     * index ties each label to its preference key.
     */
    final String options[] = { "Logcat: show all", "Logcat: remove prefix",
            "Logcat: do not autoscroll", "Log Bluetooth scanning",
            "Ignore resource protocol version check" };
    private boolean optionStates[] = new boolean[options.length];

    /**
     * Shows the logger options dialog.
     *
     * @param button The 'options' button.
     */
    private void showOptionsDialog(View button) {
        final Preferences prefs = Preferences.getInstance(this);

        optionStates[0] = prefs.readBoolean("logcat-showall");
        // Option 1 is stored inverted: a checked "remove prefix" box means logcat-show-prefix is
        // false.
        optionStates[1] = !prefs.readBoolean("logcat-show-prefix");
        optionStates[2] = prefs.readBoolean("logcat-do-not-follow");
        optionStates[3] = prefs.readBoolean("log.bluetooth.scanning");
        optionStates[4] = prefs.readBoolean("resource.protocol.version.check.ignore");

        AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this,fi.securitas.securitasapp.R.style.AlertDialogStyle)
                .setTitle("Options")
                .setCancelable(false)
                .setIcon(fi.securitas.securitasapp.R.mipmap.app_icon)
                .setMultiChoiceItems(options, optionStates,
                        new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Changes are written to the preferences immediately on each
                                // click; Close only dismisses the dialog.
                                optionStates[which] = isChecked;
                                switch (which) {
                                    case 0:
                                        prefs.writeBoolean("logcat-showall", isChecked);
                                        break;
                                    case 1:
                                        prefs.writeBoolean("logcat-show-prefix", !isChecked);
                                        break;
                                    case 2:
                                        prefs.writeBoolean("logcat-do-not-follow", isChecked);
                                        // Applied to the running activity at once, so updateLogcat
                                        // follows the new setting on its next change.
                                        logcatAutoScroll = isChecked == false;
                                        break;
                                    case 3:
                                        prefs.writeBoolean("log.bluetooth.scanning",
                                                isChecked);
                                        break;
                                    case 4:
                                        prefs.writeBoolean("resource.protocol.version.check.ignore",
                                                isChecked);
                                        break;
                                }
                                OblenexUtil.obtainService(getApplicationContext());
                            }

                        }).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }


    /** Index of the dash that ends the distance prefix of a key, skipping an exponent sign. */
    private static int distanceEnd(String key) {
        int dash = key.indexOf("-");
        // Double.toString writes very small or large values in exponent form, whose minus sign is
        // not the separator. For "1.0E-4-Office-12" the first dash (index 4) follows E, so the
        // next one (index 6) is used and the prefix is "1.0E-4"; for "3.5-Office-12" the result is
        // 3.
        if (dash > 0 && key.charAt(dash - 1) == 'E')
            dash = key.indexOf("-", dash + 1);
        return dash;
    }

    /**
     * Orders one group's "distance-groupKey" keys by numeric distance: each prefix is parsed, the
     * numbers are sorted, and keys are collected whose text starts with String.valueOf of each
     * number, the same formatting used when the keys were built. The contains check adds each key
     * once when distances repeat. Example: ["12.5-B-2", "3.1-A-1"] gives ["3.1-A-1", "12.5-B-2"].
     */
    private List<String> sortByDistance(List<String>groupList){
        List<String> sortedKeys = new ArrayList<String>();
        List<Double> distances = new ArrayList<Double>();
        for(String key: groupList){
            int abc = distanceEnd(key);
            String parsedDist = "";
            if (abc>0) {
                parsedDist = key.substring(0, abc);
            }

            distances.add(Double.parseDouble(parsedDist));
        }
        Collections.sort(distances);
        for(Double dist: distances){
            for(String key: groupList){
                if(key.startsWith(String.valueOf(dist)) && !sortedKeys.contains(key))
                    sortedKeys.add(key);
            }
        }
        return  sortedKeys;
    }

    /**
     * Reorders each group's resource rows by signal strength, but not on every call. Per group,
     * pendingPositions remembers the strongest row and a counter, and rows move only when the
     * counter or a change of the strongest row calls for it. moveEntries rewrites the whole group
     * and moveLastEntry lifts only the strongest row; both redraw the list.
     */
    private void sortGroups(List<String> listKeys) {

        // Sort the items of each group by the signal strength of their resources
        for (String listKey: listKeys) {

            Map<Integer, ListItem> ordersMap = new TreeMap<Integer, ListItem>();
            for (int i = 0; i < listItems.size(); i++) {
                ListItem listItem = listItems.get(i);
                if (!listItem.isDetail()
                        && listItem.getWrapper().getAccountName() != null
                        && !listItem.getWrapper().getAccountName().equals("null")
                        && (listItem.getWrapper().getAccountName() + "-" + listItem.getWrapper().getAccountId()).equals(listKey)) {

                    // TreeMap keys must be unique. RSSI 0 becomes RSSI-(i+200) and an RSSI already
                    // taken becomes RSSI-(i+100): 0 at index 3 gives -203, and a second -70 at
                    // index 5 gives -175, which places both at the low end of the order.
                    if (listItem.getWrapper().getRssi() == 0) {
                        ordersMap.put(listItem.getWrapper().getRssi() - (i + 200), listItem);
                    } else if (ordersMap.containsKey(listItem.getWrapper().getRssi())) {
                        ordersMap.put(listItem.getWrapper().getRssi() - (i + 100), listItem);
                    } else {
                        ordersMap.put(listItem.getWrapper().getRssi(), listItem);
                    }

                }

            }

            // The TreeMap key set already ascends, so the strongest row is the last element of
            // ordersList and the last entry of sortedOrdersMap.
            List<Integer> ordersList = new ArrayList<Integer>(ordersMap.keySet());
            Collections.sort(ordersList);

            // Sort the Map by values
            TreeMap<Integer, ListItem> sortedOrdersMap = new TreeMap<Integer, ListItem>();
            for (Integer key : ordersList) {
                sortedOrdersMap.put(key, ordersMap.get(key));
            }

            // A nonempty pendingPositions means earlier passes left counters; otherwise the else
            // branch below starts each group at -1 and sorts it completely.
            if (pendingPositions != null && pendingPositions.size() > 0) {

                // A group seen for the first time gets counter -1 for its current strongest row.
                if (!pendingPositions.containsKey(listKey) && ordersList.size() > 0) {
                    putPosition(listKey, ordersMap.get(ordersList.get(ordersList.size() - 1)), -1);
                }
                Map<ListItem, Integer> pendingPositionMap = pendingPositions.get(listKey);

                if (pendingPositionMap != null && pendingPositionMap.size() > 0) {
                    List<Integer> positionList = new ArrayList<Integer>(pendingPositionMap.values());
                    ListItem lastEntry = sortedOrdersMap.lastEntry().getValue();

                    List<ListItem> pendinglist = new ArrayList<ListItem>(pendingPositionMap.keySet());


                    // Check whether the last entry of the group and the pending entry still match

                    ListItem pendingLastEntry = null;
                    // pendinglist holds the single row tracked from the last pass; it is looked up
                    // again in listItems to see whether that row is still shown.
                    int pendingIndex = listItems.indexOf(pendinglist.get(0));
                    if (pendingIndex >= 0)
                        pendingLastEntry = listItems.get(pendingIndex);

                    String entrymac = null, pendinglastentrymac = null;
                    if (lastEntry != null && lastEntry.getWrapper() != null)
                        entrymac = AppUtil.formatMacAddress(lastEntry.getWrapper().getAddress());

                    // When the tracked row now has RSSI 0 and a different row leads the group, the
                    // counter restarts at 1 and the group is reordered at once.
                    if (pendingLastEntry != null && entrymac != null && pendingLastEntry.getWrapper().getRssi() == 0
                            && !entrymac.equals(AppUtil.formatMacAddress(pendingLastEntry.getWrapper().getAddress()))
                            && ordersList.size() > 0) {
                        pendingPositions.remove(listKey);
                        putPosition(listKey, ordersMap.get(ordersList.get(ordersList.size() - 1)), 1);
                        moveEntries(sortedOrdersMap);
                    }


                    // Counters -1 and 0 reorder the whole group, so a new group is fully sorted on
                    // its first two passes.
                    if (positionList.get(0) <= 0) {
                        moveEntries(sortedOrdersMap);
                    }

                    ScanResult2 rs = null;
                    if (ordersList.size() > 0 && ordersMap.size() > 0) {
                        rs = ordersMap.get(ordersList.get(ordersList.size() - 1)).getWrapper();
                    }
                    if (rs != null) {
                        pendinglastentrymac = AppUtil.formatMacAddress(rs.getAddress());
                    }

                    // While the same row still leads, the counter advances. Traced from a new
                    // group: -1 and 0 reorder fully and step up, 1 and 2 only count, 3 lifts the
                    // leader with moveLastEntry and becomes 4, 4 to 9 count, and 10 reorders fully
                    // and restarts at 1.
                    if (pendinglastentrymac != null && ordersList.size() > 0 && pendinglastentrymac.equals(AppUtil.formatMacAddress(pendinglist.get(0).getWrapper().getAddress()))) {

                        if (positionList.get(0) <= 2) {
                            pendingPositions.remove(listKey);
                            putPosition(listKey, ordersMap.get(ordersList.get(ordersList.size() - 1)), (positionList.get(0) + 1));
                        } else if (positionList.get(0) == 3) {
                            pendingPositions.remove(listKey);
                            putPosition(listKey, ordersMap.get(ordersList.get(ordersList.size() - 1)), (positionList.get(0) + 1));
                            moveLastEntry(sortedOrdersMap);
                        } else if (positionList.get(0) > 3) {
                            if (positionList.get(0) > 9) {
                                pendingPositions.remove(listKey);
                                putPosition(listKey, ordersMap.get(ordersList.get(ordersList.size() - 1)), 1);
                                moveEntries(sortedOrdersMap);
                            } else {
                                pendingPositions.remove(listKey);
                                putPosition(listKey, ordersMap.get(ordersList.get(ordersList.size() - 1)), (positionList.get(0) + 1));
                            }
                        }


                    } else {
                        // A different leader restarts the counter at 1 for the new strongest row
                        // without moving any rows.
                        pendingPositions.remove(listKey);
                        if (ordersList.size() > 0) {
                            putPosition(listKey, ordersMap.get(ordersList.get(ordersList.size() - 1)), 1);
                        }
                    }
                }
            } else {


                // First pass overall: the group starts at -1 and is sorted completely.
                if (pendingPositions == null)
                    pendingPositions = new HashMap<String, Map<ListItem, Integer>>();

                if (ordersList.size() > 0) {
                    putPosition(listKey, ordersMap.get(ordersList.get(ordersList.size() - 1)), -1);
                }

                moveEntries(sortedOrdersMap);
            }

        }

    }

    /**
     * Unregisters the scan callback registered by startBackgroundScan, then stops location
     * updates; a failing unregister is logged and does not keep location updates running.
     */
    private void stopScanning() {

        try {
            if (apiClient != null) {
                apiClient.unregisterBackgroundScanCallback(scanCallback);
            }

        } catch (CodedException e) {
            AppUtil.logInfo("HomeActivity", "error: " + e.getMessage());
            AppUtil.logError("HomeActivity", e.getMessage(), e);
        }

        stopLocationUpdates();
    }

    /**
     * A SecurityException from the location client is caught and logged, so a permission revoked
     * while running does not break pause handling.
     */
    private void stopLocationUpdates() {
        try{
            if (locationClient != null && locationCallback != null) {
                locationClient.removeLocationUpdates(locationCallback);
            }
        }
        catch  (java.lang.SecurityException se){
            AppUtil.logInfo("HomeActivity", "Stop current location update exception");
        }
    }


    /**
     * With reload true the server is asked to refresh and the list loads in the success callback;
     * otherwise the list reloads from the client's current data at once. The refresh button
     * returns and the progress wheel hides in both callbacks and when not logged in, but not when
     * a CodedException is caught.
     */
    private void refreshResources(boolean reload, boolean loadAdminsToo) {
        try {
            if (apiClient == null || !apiClient.isLoggedIn()) {
                refreshButton.setVisibility(View.VISIBLE);
                progressWheel.setVisibility(View.GONE);
                return;
            }

            if (reload) {
                apiClient.refresh(new OblenexApi.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        refreshButton.setVisibility(View.VISIBLE);
                        progressWheel.setVisibility(View.GONE);
                        loadResources();
                    }

                    @Override
                    public void onError(int reason) {
                        refreshButton.setVisibility(View.VISIBLE);
                        progressWheel.setVisibility(View.GONE);

                        // Reason 29 shows the token-expired message and sends the user to login;
                        // any other reason only restores the button.
                        if (reason == 29) {
                            Toast.makeText(HomeActivity.this, getString(fi.securitas.securitasapp.R.string.auth_token_expired_login_again), Toast.LENGTH_SHORT).show();
                            returnToLogin();
                        }
                    }
                });
            } else {
                loadResources();
            }
        } catch (CodedException e) {
            AppUtil.logError("HomeActivity", e.getMessage(), e);
        }
    }

    /**
     * Fetches the current user, redraws the navigation header when one is returned, then updates
     * the tabs for the roles; does nothing when not logged in.
     */
    private void refreshUser() {
        try {
            if (apiClient == null || !apiClient.isLoggedIn()) {
                return;
            }

            currentUser = apiClient.getCurrentUser();
            if (currentUser != null) {
                showNavHeader(currentUser);
            }
            updateNavigationForRole();


        } catch (CodedException e) {
            AppUtil.logError("HomeActivity", "IGNORED: " + e.getMessage(), e);

        }
    }
    /**
     * Replaces the group's entry with a new one-item map, so each group tracks exactly one row and
     * its counter.
     */
    private void putPosition(String listKey, ListItem listItem, Integer movecount) {
        Map<ListItem, Integer> pendingPosition = new HashMap<>();
        pendingPosition.put(listItem, movecount);
        pendingPositions.put(listKey, pendingPosition);
    }

    /**
     * Clears all markers and adds one per row whose getWrapper() returns a resource with nonzero
     * latitude and longitude, titled with the account name. The map type is chosen by adjustZoom
     * once the map has finished loading. An empty or null list leaves existing markers untouched.
     */
    private void updateMapMarkers() {
        if (listItems == null || listItems.size() <= 0)
            return;

        com.google.android.gms.maps.model.BitmapDescriptor bitMap = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(fi.securitas.securitasapp.R.drawable.resource_location);
        this.googleMap.clear();

        for (int i = 0; i < listItems.size(); i++) {
            ScanResult2 resource = listItems.get(i).getWrapper();

            if (resource != null && resource.getLatitude() != 0.0 &&
                    resource.getLongitude() != 0.0) {
                LatLng loc = new LatLng(resource.getLatitude(),
                                        resource.getLongitude());
                this.googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                                         .position(loc).title(resource.getAccountName()).icon(bitMap));
            }
        }

        this.googleMap.setOnMapLoadedCallback(() -> adjustZoom());
    }

    /**
     * With the ENABLE_AUTOMATIC_SORTING config flag on, groups are sorted on every call; when it
     * is off or the config is not loaded, only the first call after listSorted was reset sorts.
     */
    private void applySorting(List<String> keys) {
        // Sort the groups
        boolean automaticSortingAllowed = AppConfig.isLoaded() ?
                AppConfig.getBoolean("ENABLE_AUTOMATIC_SORTING", false) : false;

        if (automaticSortingAllowed)
            sortGroups(keys);
        else {
            if (listSorted == false) {
                sortGroups(keys);
                listSorted = true;
            }
        }
    }
    /**
     * Resets the cache to an empty list before fetching, so a failed fetch leaves it empty instead
     * of keeping old data.
     */
    private static void loadAdminInfos() {
        adminInfos = new ArrayList<ResourceWrapper>();
        try {
            if (apiClient != null)
                adminInfos = apiClient.getAdminInfos();

        } catch (CodedException e) {
            AppUtil.logError("HomeActivity", "IGNORED: " + e.getMessage(), e);
        }
    }
    /**
     * Builds support contacts from headers. A header that is not enabled and needs contact adds
     * its account (when present) plus the row after it; one not enabled that needs no contact adds
     * only the row after it; an enabled header with an account adds just that account.
     */
    public static List<AccountInfo> getAccountItems(){
        List<AccountInfo> accountItems = new ArrayList<AccountInfo>();
        if(listItems != null) {

            // Cleared first; rebuildResourceList stores the returned list back into this field.
            AccountSupportActivity.supportContacts = new ArrayList<>();
            for (int i = 0; i < listItems.size(); i++) {

                if (listItems.get(i) != null && listItems.get(i).isDetail() && listItems.get(i).isContactNeeded() && !listItems.get(i).isEnabled()) {
                    if (listItems.get(i).getAccount() != null)
                        accountItems.add(toDisplayItem(listItems.get(i), true));
                    accountItems.add(toDisplayItem(listItems.get(i + 1), false));

                } else if (listItems.get(i) != null && listItems.get(i).isDetail() && !listItems.get(i).isContactNeeded() && !listItems.get(i).isEnabled()) {
                    accountItems.add((toDisplayItem(listItems.get(i + 1), false)));

                } else if (listItems.get(i) != null && listItems.get(i).isDetail() && listItems.get(i).isEnabled() && listItems.get(i).getAccount() != null) {
                    accountItems.add((toDisplayItem(listItems.get(i), true)));
                }



            }
        }
        return accountItems;
    }

    /** Finds the admin info with the given id. */
     private ResourceWrapper findAdminInfo(int id) {
        // getAdminInfos may call the API when the cache is empty.
        List<ResourceWrapper> adminInfos = getAdminInfos();
        if (adminInfos == null || adminInfos.isEmpty())
            return null;

        for (ResourceWrapper info: adminInfos)
            if (info.getAccountId() == id)
                return info;

        return null;

    }

    /**
     * Returns admin infos that no header row refers to, keyed by account id. Example: admin ids 3,
     * 5 and 8 with headers for 3 and 8 give {5: info 5}. Admin infos with account id 0 are never
     * included.
     */
    private HashMap<Integer, ResourceWrapper> getUnusedAdminInfos() {

        HashMap<Integer, ResourceWrapper> unusedadminInfos = new HashMap<Integer, ResourceWrapper>();
        List<Integer> usedAdminInfoList = new ArrayList<Integer>();
        List<Integer> allAdminInfoList = new ArrayList<Integer>();

        for (ListItem item: listItems){
            if (item != null && item.isDetail() && item.getAccount() != null && !usedAdminInfoList.contains(item.getAccount().getAccountId())){
                usedAdminInfoList.add(item.getAccount().getAccountId());
            }
        }

        for (ResourceWrapper info: getAdminInfos()){
            if(info != null && info.getAccountId() != 0 )
                allAdminInfoList.add(info.getAccountId());
        }

        allAdminInfoList.removeAll(usedAdminInfoList);
        for(Integer adminInfoId: allAdminInfoList){
            unusedadminInfos.put(adminInfoId, findAdminInfo(adminInfoId));
        }

        return unusedadminInfos;

    }


    /**
     * Serves the cache, reloading when it is null or empty; while the server returns no admin
     * infos, every call goes to the API again.
     */
    public static List<ResourceWrapper> getAdminInfos(){
        if (adminInfos != null && !adminInfos.isEmpty())
            return adminInfos;

        loadAdminInfos();
        return adminInfos;
    }

    // Start the location updates
    private void startLocationUpdates() {

        // Priority 102 is balanced power accuracy; both intervals are 300000 ms, five minutes, so
        // fixes come no more often than that.
        try {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(102);
            mLocationRequest.setInterval(300000);
            mLocationRequest.setFastestInterval(300000);

            locationCallback = new com.google.android.gms.location.LocationCallback() {

                @Override
                public void onLocationResult(LocationResult locationResult) {

                    // A null result with network available retries the request after 10 s, at most
                    // three times in a row; the next real fix resets the count.
                    if (locationResult == null){
                        OblenexUtil locationUtil = new OblenexUtil();
                        if(locationUtil.isNetworkConnected(HomeActivity.this) && locationRetryCount < 3)
                        {
                            AppUtil.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run(){
                                    ++locationRetryCount;
                                    startLocationUpdates();
                                }
                            }, 10 * 1000);

                        }
                        return;
                    }
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            locationRetryCount = 0;
                            lastLocationTime = System.currentTimeMillis();
                            lastLocation = location;
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            moveCamera(latLng);
                            // Emptying the list makes the next timer tick rebuild it from scratch,
                            // now ordered by distance from this fix; listSorted false lets it be
                            // sorted again.
                            listItems = new ArrayList<>();
                            listKeys = new ArrayList<>();
                            pendingPositions = new HashMap<>();
                            listSorted = false;
                            updateMapMarkers();

                        }
                    }
                }

            };
           // Looper.myLooper() delivers callbacks on the caller's looper; the callers here run on
           // the main thread.
           if(locationClient != null)
               locationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
        }
        catch (java.lang.SecurityException se){
            AppUtil.logInfo("HomeActivity", "Current location update exception");
        }
    }

    /**
     * Asks once for the cached last location; a non-null answer centres the map and resets the
     * list as a live fix does, but leaves lastLocationTime at 0, so onResume will not start
     * updates and onMapReady does instead.
     */
    private void requestLastLocation() {
        try{
            if(locationClient != null)
               locationClient.getLastLocation().addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            lastLocation = location;
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            moveCamera(latLng);
                            listItems = new ArrayList<>();
                            listKeys = new ArrayList<>();
                            pendingPositions = new HashMap<>();
                            listSorted = false;
                            updateMapMarkers();
                        }
                    }
                });
        }
        catch (java.lang.SecurityException se){
            AppUtil.logInfo("HomeActivity", "Get last location exception");
        }
    }

    /** Returns the distinct roles of the admin infos.
     * @return list of roles
     * */
    public static List<String> getAdminNames() {
        adminNames = new ArrayList<String>();
        List<ResourceWrapper> adminInfos = getAdminInfos();
        if (adminInfos != null) {

            // Stores the admin info list under ADMIN_INFO_LIST each time the names are requested.
            PreferenceStore.putList("ADMIN_INFO_LIST", adminInfos);

            // Skip duplicate roles
            for (ResourceWrapper listItem : adminInfos) {
                if (!adminNames.contains(listItem.getRole())) {
                    adminNames.add(listItem.getRole());
                }
            }
        }
        return adminNames;
    }

    /**
     * Sends the logcat text to the web view when the log has changed.
     */
    public void updateLogcat() {
        if (logcatReader == null)
            return;

        Preferences prefs = Preferences.getInstance(this);
        // The hash of the filtered lines stands in for their content: text is sent only when it
        // differs from logcatHash, which starts at 0, so the first non-matching read is sent.
        if (logcatReader.readLines(
                (prefs.readBoolean("logcat-showall") == false))
                        .hashCode() != logcatHash) {

            logcatHash = logcatReader.readLines(
                    (prefs.readBoolean(
                            "logcat-showall") == false))
                    .hashCode();

            // The prefix flag passed is true when logcat-show-prefix is off, and the filter flag
            // is true unless logcat-showall is on, matching the hash check above.
            String text = logcatReader.getText(5000,
                    (prefs.readBoolean("logcat-show-prefix") == false),
                    (prefs.readBoolean("logcat-showall") == false));
            sendLogcat(text);
            if (logcatAutoScroll)
                scrollLogcat();
        }
    }



    /**
     * Restarts scanning, reloads resources (with a server refresh when reloadPending is set, the
     * flag being cleared right after the request starts), then refetches the user. Called from
     * onResume and by the scan restart runnable.
     */
    public void refreshUI() {
        AppUtil.logInfo("HomeActivity", "refreshUI()");
        startBackgroundScan();

        if (reloadPending) {
            refreshResources(true, false);
            reloadPending = false;
        } else {
            refreshResources(false, true);
        }

        refreshUser();
    }

    public void recreateActivity(){
        // finish runs before startActivity, so the new instance replaces this one in the task.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    /**
     * Starts background scanning of resources while the activity is resumed.
     */
    public void startBackgroundScan() {
        try {
            // Called from refreshUI, loadResources, the Bluetooth receiver and the access-rights
            // tab; the resumed check keeps scanning off while paused.
            if (isActivityResumed() && apiClient != null && apiClient.isLoggedIn()) {
                apiClient.registerBackgroundScanCallback(scanCallback);
            }
        } catch (CodedException e) {
            AppUtil.logError("HomeActivity", e.getMessage(), e);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Resource list management
    ///////////////////////////////////////////////////////////////////////

    public void rebuildResourceList() {
        // Raised first so scan callbacks stay away until the rows are complete; it is lowered at
        // the end of the resources != null branch.
        listBuilding = true;
        // distanceMap and adminIds are keyed "distance-groupKey"; sortedDistanceMap holds the
        // distanceMap pairs in ascending distance; resourceNames and txPowers are keyed by the
        // plain group key.
        Map<String, String> distanceMap = new HashMap<String, String>();
        Map<String, String> sortedDistanceMap = new LinkedHashMap<String, String>();
        Map<String, Integer> adminIds = new HashMap<String, Integer>();
        Map<String, String> resourceNames = new HashMap<String, String>();
        Map<String, String> txPowers = new HashMap<String, String>();

        if (resources != null) {
            // Map each group key to the group title and the account id
            for (ScanResult2 res : resources) {

                // Resources with no usable account name or with account id 0 get no name or id
                // entry.
                if (res.getAccountName() == null
                        || res.getAccountName().isEmpty()
                        || res.getAccountName().equals("null")
                        || res.getAccountId() == 0)
                    continue;

                // A group is identified by "accountName-accountId". The same string serves as
                // header title, list key and pendingPositions key.
                String key = res.getAccountName() + "-" + res.getAccountId();
                if (res.getLocationName() != null
                        && !res.getLocationName().isEmpty()
                        && !res.getLocationName().equals("null")) {
                    // When a group has several resources, the last one processed sets the group's
                    // label.
                    resourceNames.put(key, res.getLocationName());
                } else {
                    resourceNames.put(key, res.getAccountName());
                }

                // txPowers holds the account id as text. It is parsed back to an int below, and a
                // failed parse falls back to 0.
                txPowers.put(key, String.valueOf(res.getAccountId()));
            }

            // Without a location, groups are laid out by admin id. Rows are built only while the
            // list is empty, so later timer ticks run only the unused-admin rows and sorting
            // below.
            if(lastLocation == null){
                if(listItems.size() == 0){
                    Map<String , Integer> adminInfoId = new HashMap<String, Integer>();
                    for(ScanResult2 resource: resources){
                        String key1 = resource.getAccountName() + "-" + resource.getAccountId();
                        if(!adminInfoId.containsKey(key1)){
                            // Each group is tied to the admin account of the first resource seen
                            // with that key.
                            adminInfoId.put(key1,resource.getAccount().getAccountId());
                        }
                    }


                    Map<Integer, List<String>> hm1 = groupByValue(adminInfoId);
                    for (Map.Entry<Integer, List<String>> entry : hm1.entrySet()) {

                        // findAdminInfo returns null when no admin info has this id; the headers
                        // then carry null.
                        ResourceWrapper currentAdminInfo = findAdminInfo(entry.getKey());
                        List<String> listItems1 = entry.getValue();
                        if(listItems1 != null){
                            int level2 = 0;
                            for(String listItem: listItems1){
                                listKeys.add(listItem);
                                String name1 = resourceNames.get(listItem);
                                String txPowerStr = txPowers.get(listItem);
                                int txPower = 0;
                                if (txPowerStr != null) {
                                    try {
                                        txPower = Integer.parseInt(txPowerStr);

                                    } catch (Exception ex) {
                                        txPower = 0;
                                    }
                                }
                                // The first header of each admin id is created with the flag true,
                                // later ones with false.
                                if(level2 == 0) {
                                    listItems.add(new UserInfoItem(listItem, "", name1, txPower, true, currentAdminInfo, false));
                                    level2 = 1;
                                }
                                else{
                                    listItems.add(new UserInfoItem(listItem, "", name1, txPower, false, currentAdminInfo, false));
                                }

                            }
                        }
                    }

                    // Now go through the current list to add resources
                    for (ScanResult2 item : resources) {

                        // Each resource goes right after the last header whose title is its group
                        // key and whose order equals its account id, so the rows of one group
                        // appear in reverse order until sortGroups reorders them; with no such
                        // header the resource is appended at the end.
                        int index = -1;
                        for (ListItem rc : listItems) {
                            String key = item.getAccountName() + "-" + item.getAccountId();
                            if (rc.isDetail() && !rc.getTitle().equals("null")) {
                                if (rc.getTitle().equals(key) && rc.getOrder() == item.getAccountId())
                                    index = listItems.indexOf(rc);

                            }
                        }

                        if (index == -1) {
                            listItems.add(new DetailItem(item));
                        } else {
                            listItems.add(index + 1, new DetailItem(item));
                        }
                    }
                }
            } else if(listItems.size() == 0){

                // With a location, groups are ordered by the distance from lastLocation to the
                // coordinates of their first resource.
                List<Double> ordered = new ArrayList<>();
                for (ScanResult2 resource : resources) {
                    String key2 = resource.getAccountName() + "-" + resource.getAccountId();
                    // containsValue skips groups already measured, so each group's distance comes
                    // from its first resource.
                    if (!distanceMap.containsValue(key2)) {
                        double distanceKm = OblenexUtil.distance(resource.getLatitude(), resource.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude(), 'K');
                        // Keys start with the distance as Double.toString writes it, e.g.
                        // "2.4-Office-12"; distanceEnd and sortByDistance read it back.
                        distanceMap.put(distanceKm + "-" + key2, key2);
                        adminIds.put(distanceKm + "-" + key2, resource.getAccount().getAccountId());
                        if (!ordered.contains(distanceKm))
                            ordered.add(distanceKm);
                    }
                }
                Map<Integer, List<String>> hm1 = groupByValue(adminIds);
                // Set the orders of the lists in ascending order
                List<String> orderedKeys = new ArrayList<String>(distanceMap.keySet());
                // Sorted as text, "10.2-..." comes before "9.8-..."; the loop below walks the
                // numerically sorted distances and takes matching keys, so sortedDistanceMap
                // starts with 9.8.
                Collections.sort(orderedKeys);
                Collections.sort(ordered);

                for (Double order : ordered) {
                    for (String dist : orderedKeys) {
                        if (dist.startsWith(String.valueOf(order)))
                            sortedDistanceMap.put(dist, distanceMap.get(dist));
                    }
                }
                // Admin ids in the order their nearest group appears, so the admin with the
                // closest group comes first.
                List<Integer> ordered1 = new ArrayList<Integer>();

                for (Map.Entry<String, String> entry : sortedDistanceMap.entrySet()) {
                    if (!ordered1.contains(adminIds.get(entry.getKey())))
                        ordered1.add(adminIds.get(entry.getKey()));

                }
                for (Integer entry1 : ordered1) {
                    List<String> listItems1 = hm1.get(entry1);
                    ResourceWrapper currentAdminInfo = findAdminInfo(entry1);
                    if (listItems1 != null) {
                        // Sort all the groups based on distance
                        List<String> groupList = sortByDistance(listItems1);
                        // Each group's header shows its formatted distance; the first group of an
                        // admin gets the flag true.
                        for (int i = 0; i < groupList.size(); i++) {
                            int abc = distanceEnd(groupList.get(i));
                            String parsedDist = "";
                            if (abc > 0) {
                                parsedDist = groupList.get(i).substring(0, abc);
                            }

                            String key = distanceMap.get(groupList.get(i));
                            String name1 = resourceNames.get(key);
                            String txPowerStr = txPowers.get(key);
                            int txPower = 0;
                            if (txPowerStr != null) {
                                try {
                                    txPower = Integer.parseInt(txPowerStr);

                                } catch (Exception ex) {
                                    txPower = 0;
                                }
                            }
                            if (i == 0) {
                                listItems.add(new UserInfoItem(key, OblenexUtil.formatDistance(Double.parseDouble(parsedDist)), name1,
                                        txPower, true, currentAdminInfo, false));

                            } else {
                                listItems.add(new UserInfoItem(key, OblenexUtil.formatDistance(Double.parseDouble(parsedDist)), name1,
                                        txPower, false, currentAdminInfo, false));

                            }


                        }
                    }

                }

                // Now go through the current list to add resources
                for (ScanResult2 item : resources) {

                    // Same insertion as the branch without location, except that a resource with
                    // no matching header is not added.
                    int index = -1;
                    for (ListItem rc : listItems) {
                        String key = item.getAccountName() + "-" + item.getAccountId();
                        if (rc.isDetail() && !rc.getTitle().equals("null")) {
                            if (rc.getTitle().equals(key) && rc.getOrder() == item.getAccountId())
                                index = listItems.indexOf(rc) + 1;

                        }
                    }

                    if (index != -1) {
                        listItems.add(index, new DetailItem(item));
                    }
                }

            }

            // Admin infos that no header refers to are appended as empty headers built with the
            // last flag true.
            for (Map.Entry<Integer, ResourceWrapper> adminInfoTitleSet: getUnusedAdminInfos().entrySet()){

                listItems.add(new UserInfoItem("" , "", "", 0, false, adminInfoTitleSet.getValue(), true));

            }

            // Without a location, listKeys was filled while building headers; with a location it
            // is taken from the distance order when still empty.
            if (lastLocation != null && listKeys.size() == 0) {
                listKeys = new ArrayList<>(sortedDistanceMap.values());
            }
            applySorting(listKeys);

            // Published for AccountSupportActivity after the rows are final.
            AccountSupportActivity.supportContacts = getAccountItems();

            listBuilding = false;
        }
    }




    /**
     * Shows the rows, or the empty state with admin infos when the list is empty or communication
     * is ongoing and updateAlways is false. When showing rows it builds a new adapter and tries to
     * keep the scroll position across the swap.
     */
    public void updateListView(boolean updateAlways) {
        if ((listItems == null || listItems.size() == 0 || ResourceListAdapter.communicationOngoing)
                && !updateAlways) {


            // Empty state: the rows are removed, the map is requested again and the admin infos
            // are listed in their own view.
            resourceListView.setAdapter(null);
            mapFragment.getMapAsync(this);

            emptyListHeader.setVisibility(View.VISIBLE);
            emptyListBody.setVisibility(View.VISIBLE);
            adminListView.setVisibility(View.VISIBLE);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            adminListView.setLayoutManager(mLayoutManager);
            AdminInfoAdapter mAdapter = new AdminInfoAdapter(this, getAdminInfos());
            adminListView.setAdapter(mAdapter);

            return;
        }

        // update listview
        emptyListHeader.setVisibility(View.GONE);
        emptyListBody.setVisibility(View.GONE);
        adminListView.setVisibility(View.GONE);
        // Saved before the new adapter replaces the old one, since replacing the adapter loses the
        // scroll position.
        Parcelable state = resourceListView.onSaveInstanceState();
        resourceAdapter = new ResourceListAdapter(this, listItems);

        int firstVisiblePosition = resourceListView.getFirstVisiblePosition();
        // 5000 is used when there is no child view, which keeps the branch below from running.
        int offset = 5000;
        View topChildView = resourceListView.getChildAt(0);
        if (topChildView != null)
            offset = topChildView.getTop() -
                    resourceListView.getPaddingTop();
        // Only at the top of the list with the first row at or above the padding is the first
        // row's top stored; otherwise the previous listScrollOffset is reused. Example: padding 8
        // and row top 8 give offset 0, so 8 is stored.
        if (firstVisiblePosition == 0 && offset <= 0) {
            View view = getChildViewAt(0, resourceListView);
            if (view != null)
                listScrollOffset = view.getTop();
        }
        resourceListView.setAdapter(resourceAdapter);
        resourceListView.setSelectionFromTop(firstVisiblePosition,
                listScrollOffset);
        // Restored after setSelectionFromTop, so a position held in the saved state is applied
        // last.
        resourceListView.onRestoreInstanceState(state);
    }

    /**
     * Returns the row view for an adapter position. Example: first visible 10 and 6 children give
     * visible positions 10 to 15; position 12 returns child 2.
     */
    public static View getChildViewAt(int pos, ListView lstView) {

        int firstListItemIndex = lstView.getFirstVisiblePosition();
        int lastListItemIndex = firstListItemIndex + lstView.getChildCount() - 1;
        int wantedChild = pos - firstListItemIndex;

        // Views outside the visible range are created by the adapter
        if (pos < firstListItemIndex || pos > lastListItemIndex) {
            ListAdapter aa = lstView.getAdapter();
            if (aa == null)
                return null;
            // A view made by the adapter here is new and not attached to the list, so changes to
            // it do not appear on screen.
            return aa.getView(pos, null, lstView);
        }

        return lstView.getChildAt(wantedChild);
    }

    /**
     * Stores the map, and while no continuous fix has arrived, centres the camera and starts
     * location updates: right away when a location is known, otherwise after a one-time
     * last-location request. Redraws the markers in every case.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {

        this.googleMap = googleMap;
        if(lastLocation == null || lastLocationTime == 0)
        {
            // Without any location a fixed default point is used.
            moveCamera(lastLocation == null ? new LatLng(60.20151, 24.87733) :
                       new LatLng(lastLocation.getLatitude(),
                                  lastLocation.getLongitude()));
            if(lastLocation == null) {
                requestLastLocation();
                // Waits 2 s so the last-location request can answer before continuous updates
                // start.
                AppUtil.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run(){
                        startLocationUpdates();
                    }
                }, 2 * 1000);
            }
            else
                startLocationUpdates();
        }
        updateMapMarkers();

    }

    private int getSelectedNavItem(){

        return bottomNavigation.getSelectedItemId();

    }

    /**
     * On the two fragment tabs, Back pops the fragment back stack while it holds more than one
     * entry; otherwise it re-checks the access-rights tab, pops, runs the default handling and
     * moves the task to the background. On the main tab it first collapses an expanded or anchored
     * panel, and moves the task to the background afterwards either way.
     */
    @Override
    public void onBackPressed() {

        if(getSelectedNavItem() == fi.securitas.securitasapp.R.id.bottom_navigation_item_find_free_resource || getSelectedNavItem() == fi.securitas.securitasapp.R.id.bottom_navigation_item_update_resource){

            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 1) {
                AppUtil.logInfo("HomeActivity", "popping backstack");
                fragmentManager.popBackStack();
            } else {
                if (bottomNavigation != null)
                    bottomNavigation.getMenu().findItem(fi.securitas.securitasapp.R.id.bottom_navigation_item_access_rights).setChecked(true);



                fragmentManager.popBackStack();
                super.onBackPressed();
                moveTaskToBack(true);
                AppUtil.logInfo("HomeActivity", "nothing on backstack, calling super");
            }
        }else{

           if (slidingPanel != null
                && (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                    || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                super.onBackPressed();
            }

            moveTaskToBack(true);
        }

    }

    /**
     * Toggles the start drawer; the panel is collapsed before closing and hidden before opening,
     * the same states onDrawerClosed and onDrawerOpened set for swipes.
     */
    public void onClickNavigationButton(View v) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            if (slidingPanel != null
                    && slidingPanel.getPanelState()
                    != SlidingUpPanelLayout.PanelState.COLLAPSED)
                slidingPanel.setPanelState(
                        SlidingUpPanelLayout.PanelState.COLLAPSED);

            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if (slidingPanel != null
                    && slidingPanel.getPanelState()
                    != SlidingUpPanelLayout.PanelState.HIDDEN)
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Swaps the button for the progress wheel and refreshes from the server; without network it
     * first shows a dialog, and closing the dialog brings the button back.
     */
    public void onClickRefreshButton(View v) {

        refreshButton.setVisibility(View.GONE);
        progressWheel.setVisibility(View.VISIBLE);

       new OblenexUtil();
       if(OblenexUtil.isNetworkConnected(this)){
           refreshResources(true, false);
       }else{

           AlertDialog.Builder builder = new AlertDialog.Builder(this,fi.securitas.securitasapp.R.style.AlertDialogStyle);
           builder.setMessage(getString(fi.securitas.securitasapp.R.string.internet_not_available));
           // OK still starts the refresh after the warning.
           builder.setPositiveButton(getString(fi.securitas.securitasapp.R.string.ok), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                   refreshResources(true, false);

               }
           });

           AlertDialog alertDialog = builder.create();
           alertDialog.show();

           alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                   .setTextColor(getResources().getColor(fi.securitas.securitasapp.R.color.alert_dialog_button_color));
           alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                   .setTextColor(getResources().getColor(fi.securitas.securitasapp.R.color.alert_dialog_button_color));

           alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss(DialogInterface dialog) {
                    refreshButton.setVisibility(View.VISIBLE);
                    progressWheel.setVisibility(View.GONE);
               }
           });

       }

    }

    ///////////////////////////////////////////////////////////////////////
    // Activity life cycle
    ///////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters: the content is added to the drawer and views are found before
        // loadResources, which uses mapFragment and the list views, and apiClient is obtained
        // before the logged-in check.
        super.onCreate(savedInstanceState);
        AppUtil.logInfo("HomeActivity", "onCreate()");

        createdActivity = this;

        locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);

        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(fi.securitas.securitasapp.R.layout.activity_home,
                                            null,
                                            false);
        // drawerLayout comes from the base class; the home layout goes in as its first child, the
        // position DrawerLayout uses for main content.
        drawerLayout.addView(contentView, 0);
        drawerLayout.addDrawerListener(this);

        HomeActivity.currentActivity = this;

        /* Whenever logger is made visible, development mode is turned on */
        Preferences prefs = Preferences.getInstance(this);
        if(prefs.readBoolean("show.logger")) {
            prefs.writeBoolean("show.development", true);
        }

        mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(
                        fi.securitas.securitasapp.R.id.map);

        // The map view ignores clicks.
        if (mapFragment != null)
            mapFragment.requireView().setClickable(false);

        logcatView = findViewById(fi.securitas.securitasapp.R.id.logcat);
        logcatView.getSettings().setJavaScriptEnabled(true);
        logcatView.loadUrl("file:///android_asset/logcat/index.html");
        resourceListView = findViewById(fi.securitas.securitasapp.R.id.resourceListView);
        adminListView = findViewById(fi.securitas.securitasapp.R.id.resource_admin_list_view);
        emptyListHeader = findViewById(fi.securitas.securitasapp.R.id.empty_resource_list_header) ;
        emptyListBody = findViewById(fi.securitas.securitasapp.R.id.empty_resource_list_body) ;
        loggerText = findViewById(fi.securitas.securitasapp.R.id.loggerViewText);
        progressWheel = findViewById(fi.securitas.securitasapp.R.id.progressWheel);
        refreshButton = findViewById(fi.securitas.securitasapp.R.id.refreshButton);

        progressWheel.setIndicatorColor(getResources().getColor(fi.securitas.securitasapp.R.color.progress_wheel_color));

        apiClient = OblenexUtil.obtainService(this);

        PreferenceStore.init(getApplicationContext());

        // Resources load here only when already logged in; refreshResources does nothing
        // otherwise.
        if (apiClient.isLoggedIn()) {
            loadResources();
        }

        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(bluetoothReceiver, filter);

        slidingPanel = findViewById(fi.securitas.securitasapp.R.id.sliding_layout);
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        Button clear = findViewById(fi.securitas.securitasapp.R.id.clear_button);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                sendLogcat("");
            }
        });

        Button send = findViewById(fi.securitas.securitasapp.R.id.send_button);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogSharer.shareLogs(v.getContext(), "support@vendor.example");
            }
        });

        Button options = findViewById(fi.securitas.securitasapp.R.id.options_button);
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog(v);
            }
        });

        // The logger starts polling only when its preference is on; onResume applies the same rule
        // again.
        if(prefs.readBoolean("show.logger") == true) {
            logcatReader = LogcatReader.getInstance();
            AppUtil.getMainHandler().postDelayed(logcatPoller, 500);
        }
        else
            logcatReader = null;

        bottomNavigation = findViewById(fi.securitas.securitasapp.R.id.bottom_navigation_for_home_view);
        if (bottomNavigation != null){
            bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
            bottomNavigation.getMenu().findItem(fi.securitas.securitasapp.R.id.bottom_navigation_item_access_rights).setChecked(true);
        }

        setupScrollListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppUtil.logInfo("HomeActivity", "onDestroy()");

        // Stops the shared reader started for the logger and clears the page before unregistering
        // the receiver.
        if (logcatReader != null && logcatReader.isRunning()) {
            logcatReader.stop();
        }

        sendLogcat("");

        unregisterReceiver(bluetoothReceiver);
        HomeActivity.currentActivity = null;
    }

    @Override
    public void onDrawerStateChanged(final int id) {
        // Resets drawerState on every drawer state change.
        HomeActivity.drawerState = 0;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {

        // Brings back a panel hidden while the drawer was open.
        if (slidingPanel != null && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (slidingPanel != null
                && slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtil.logInfo("HomeActivity", "onPause()");

        // An onResume that returned early while the screen was not interactive left resumed false,
        // so this onPause has nothing to undo.
        if (HomeActivity.resumed == false) {
            AppUtil.logInfo("HomeActivity",
                    "onPause() called when previous onResume() call was done while screen is not interactive -> ignoring onPause()");
            return;
        }

        // Stops the timer, log polling, scanning and location updates started by onResume.
        HomeActivity.resumed = false;
        listSorted = false;
        delayedRunnable = null;

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        if (logcatReader != null)
            AppUtil.getMainHandler().removeCallbacks(logcatPoller);

        stopScanning();
        stopLocationUpdates();

    }


    /**
     * Called when the activity resumes. Refresh UI elements and populate the resource list.
     */
    @Override
    public void onResume() {

        // Checks device requirements, then sets up the logger or map view, refreshes data through
        // the API client, starts the scan timer and location updates, and schedules an update
        // check. Each failed hard requirement returns early and skips all of that.
        super.onResume();
        AppUtil.logInfo("HomeActivity", "onResume()");

        // The early return leaves resumed false, which makes the matching onPause return early
        // too.
        if(OblenexUtil.isScreenInteractive(this) == false){
            AppUtil.logInfo("HomeActivity",
                    "onResume() called when screen is not interactive -> ignoring onResume()");
            return;
        }

        if(!OblenexUtil.isLocationEnabled(this))
            OblenexUtil.showResultDialog(this,
                    "RESULT_LOCATION_SERVICE_DISABLED");

        // Without location permission or a screen lock the welcome screen opens and this activity
        // ends; scanning, the timer and location updates are then not started.
        if (OblenexUtil.hasLocationPermission(this) == false) {
            AppUtil.logInfo("HomeActivity",
                    "Application does not have location permission any more");
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        if (OblenexUtil.isScreenLockEnabled(this) == false) {
            AppUtil.logInfo("HomeActivity",
                    "Device lock is not enabled anymore!");
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // Disabled location services or Bluetooth only show a dialog and do not stop the resume.
        if (OblenexUtil.isBluetoothEnabled() == false) {
            OblenexUtil.showResultDialog(this, "RESULT_BLUETOOTH_DISABLED");
        }

        HomeActivity.resumed = true;
        listSorted = false;
        Preferences prefs = Preferences.getInstance(this);
        listScrollOffset = 0;
        View mapView = findViewById(fi.securitas.securitasapp.R.id.map);
        View logcatView = findViewById(fi.securitas.securitasapp.R.id.logcatview);
        // The logger preference picks which view is visible; turning it off stops the reader and
        // clears the page.
        if (prefs.readBoolean("show.logger")== true) {
            logcatAutoScroll = prefs.readBoolean("logcat-do-not-follow") == false;
            mapView.setVisibility(View.GONE);
            logcatView.setVisibility(View.VISIBLE);
            logcatReader = LogcatReader.getInstance();
            AppUtil.getMainHandler().postDelayed(logcatPoller, 500);
            String text = logcatReader.getText(5000,
                (prefs.readBoolean("logcat-show-prefix") == false),
                (prefs.readBoolean("logcat-showall") == false));
            sendLogcat(text);
        } else {
            mapView.setVisibility(View.VISIBLE);
            logcatView.setVisibility(View.GONE);
            if (logcatReader != null && logcatReader.isRunning()) {
                logcatReader.stop();
            }
            logcatReader = null;
            sendLogcat("");
        }

        // Obtained again because the service may have been disconnected, for example by
        // returnToLogin.
        apiClient = OblenexUtil.obtainService(this);
        if(apiClient != null) {
            // Register a callback to the api client that gets notified when
            // authentication token expires.
            apiClient.setAuthTokenListener(authExpiredListener);

            refreshUI();

            ResourceWrapper2 user = HomeActivity.currentUser;
            if (user != null){
                showNavHeader(user);
                updateNavigationForRole();
            }

            // The token check answers through the callback; on error the user goes back to login.
            // The duration argument 1 equals Toast.LENGTH_LONG.
            apiClient.checkAuthToken(
                    new OblenexApi.ResultCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(int reason) {
                            Toast.makeText(HomeActivity.this,
                                    fi.securitas.securitasapp.R.string.auth_token_expired_login_again,
                                    1).show();
                            returnToLogin();
                        }
                    });
        }
        startScanTimer();

        // onPause stops location updates; after the first fix onMapReady no longer starts them.
        if (lastLocation != null && lastLocationTime != 0)
            startLocationUpdates();

        // An app-update check runs 5 s after resuming.
        AppUtil.getMainHandler().postDelayed(() -> refreshAfterResume(), 5 * 1000);

    }


    private boolean isActivityResumed(){
        return HomeActivity.resumed;
    }

    private Runnable delayedRunnable = null;

    private void refreshAfterResume() {
        OblenexUtil.checkForAppUpdate(this);
     }

    /**
     * Updates the first visible row while scrolling: a header needing contact shows its account
     * name, and when a resource is selected the first visible resource row's range icon is
     * refreshed. Exceptions while naming the header are logged and ignored.
     */
    private void setupScrollListener() {
        resourceListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listItems != null && listItems.size() != 0) {
                    try {

                        final ListItem dispItem = listItems.get(firstVisibleItem);
                        if (dispItem != null && dispItem.isDetail() && dispItem.isContactNeeded()) {

                            View view1 = getChildViewAt(firstVisibleItem, resourceListView);
                            if (view1 == null)
                                return;
                            if (dispItem.getAccount() == null)
                                return;
                            final TextView groupText = view1.findViewById(fi.securitas.securitasapp.R.id.account_name);
                            groupText.setVisibility(View.VISIBLE);

                            // The text is set in a runnable posted to the label rather than inside
                            // the scroll callback.
                            groupText.post(() -> showAccountName(groupText, dispItem));

                        }

                    } catch (Exception e) {
                        AppUtil.logInfo("HomeActivity", "Failed to update account name during list scrolling " + e);
                    }
                }

                /* When listview is scrolled, the signal indicator and icon of certain resources can be wrong.
                 * So we will update the top view information during the list scroll.
                 */
                if (ResourceListAdapter.selectedResource != null) {
                    if (listItems != null && listItems.size() != 0) {
                        ScanResult2 res = listItems.get(firstVisibleItem).getWrapper();
                        // Row 0 is skipped; the icon rules match those in onResourceFound.
                        if (firstVisibleItem != 0 && res != null) {
                            View view1 = getChildViewAt(firstVisibleItem, resourceListView);
                            if (view1 == null)
                                return;
                            ImageView resouceOpen = view1.findViewById(fi.securitas.securitasapp.R.id.resource_opened_or_not);
                            if (res.getRssi() >= -100 && res.getRssi() != 0) {
                                if (res.isSoftToken()) {
                                    resouceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.mobile_id_resource_in_range);
                                } else if (res.getResourceType() == 1) {
                                    resouceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.booked_resource_icon);
                                } else {
                                    resouceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.resource_in_range);
                                }
                            } else {
                                if (res.isSoftToken()) {
                                    resouceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.mobile_id_resource_out_of_range);
                                } else if (res.getResourceType() == 1) {
                                    resouceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.booked_resource_icon_grey);
                                } else {
                                    resouceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.resource_out_of_range);
                                }
                            }
                        }
                    }
                }
            }

            private void showAccountName(TextView groupText, ListItem dispItem) {
                groupText.setText(dispItem.getAccount().getAccountName());
            }

        });

    }

    // ==========================================================================
    //
    // Local (Bluetooth) resource scanning
    //
    // ==========================================================================

    private OblenexApi.BackgroundScanCallback scanCallback =
        new OblenexApi.BackgroundScanCallback() {

        // Reports a scan failure by redrawing the list, and for errors -3 and 56 queues one
        // restart through refreshUI after 1000 ms while resumed.
        @Override
        public void onError(int err) {
            AppUtil.logInfo("HomeActivity", "background scan error, reason: " + err);

            if(!ResourceListAdapter.communicationOngoing)
                updateListView(false);

            if (HomeActivity.this.isActivityResumed() && restartRunnable == null &&
                    (err == -3 || err == 56)) {
                /* Retry after a while */
                AppUtil.logInfo("HomeActivity", "Restarting background scan in 1000ms...");

                Handler handler = AppUtil.getMainHandler();

                restartRunnable = new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.logInfo("HomeActivity", "Restarting background scan now!");
                        // Cleared before refreshUI runs, so a new error during the restart can
                        // queue another.
                        restartRunnable = null;
                        if (apiClient != null && apiClient.isLoggedIn())
                            HomeActivity.this.refreshUI();
                    }
                };

                handler.postDelayed(restartRunnable, 1000);
            }
        }

        // Background scanning has detected a resource.
        @Override
        public void onResourceFound(ScanResult2 res) {
            // Patches the visible row of the found resource in place instead of rebuilding the
            // list; events while the list is null or being built are dropped.
            if (AppUtil.isBluetoothScanLoggingEnabled())
                AppUtil.logInfo("HomeActivity", "Resource found: " + res.getName() + ", RSSI: " + res.getRssi());

            if (listItems == null || listBuilding) {
                //  If the list has not been created yet we lose this event.
                return;
            }

            listUpdating = true;

            int index = -1;
            // Matches by formatted MAC address among resource rows; the last match wins.
            for (int i = 0; i < HomeActivity.listItems.size() ; i++) {
                String mac2 = AppUtil.formatMacAddress(res.getAddress());
                ListItem listItem = HomeActivity.listItems.get(i);
                if (!listItem.isDetail()) {
                    String mac1 = AppUtil.formatMacAddress(listItem.getWrapper().getAddress());
                    if (mac2.equals(mac1)) {
                        index = i;
                    }
                }
            }

            // Views are not touched while a resource communication runs.
            if (index != -1 && !ResourceListAdapter.communicationOngoing) {
                View view = getChildViewAt(index, HomeActivity.this.resourceListView);
                if (view == null) {
                    listUpdating = false;
                    return;
                }
                ImageView resourceOpen = view.findViewById(fi.securitas.securitasapp.R.id.resource_opened_or_not);
                TextView resourceReservationStatus = view.findViewById(fi.securitas.securitasapp.R.id.resource_reservation_status);
                ImageView resourceSignalStrength = view.findViewById(fi.securitas.securitasapp.R.id.rssi_strength);
               // In range means RSSI from -100 to -1; 0 counts as out of range. Soft tokens and
               // resource type 1 have their own icons.
               if (res.getRssi() >= -100 && res.getRssi() != 0) {
                   if (res.isSoftToken()) {
                       resourceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.mobile_id_resource_in_range);
                   } else if (res.getResourceType() == 1) {
                       resourceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.booked_resource_icon);
                   } else {
                       resourceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.resource_in_range);
                   }
               } else {
                   if (res.isSoftToken()) {
                       resourceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.mobile_id_resource_out_of_range);
                   } else if (res.getResourceType() == 1) {
                       resourceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.booked_resource_icon_grey);
                   } else {
                       resourceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.resource_out_of_range);
                   }
               }

               // Signal bars: -75 gives the middle icon, -95 low, -105 no signal.
               if (res.getRssi() >= -60) {
                   resourceSignalStrength.setImageResource(fi.securitas.securitasapp.R.drawable.ble_full);
               } else if (res.getRssi() >= -80) {
                   resourceSignalStrength.setImageResource(fi.securitas.securitasapp.R.drawable.ble_middle);
               } else if (res.getRssi() >= -100) {
                   resourceSignalStrength.setImageResource(fi.securitas.securitasapp.R.drawable.ble_low);
               } else{
                   resourceSignalStrength.setImageResource(fi.securitas.securitasapp.R.drawable.ble_no_signal);
               }

               // Status 1 shows free and 3 rebook, both in the warning colour; 2 shows booked in
               // the normal colour; other values leave the text unchanged.
               if (res.getReservationStatus() == 1){
                   String reservtionStatus = getString(fi.securitas.securitasapp.R.string.free);
                   resourceReservationStatus.setTextColor(getResources().getColor(fi.securitas.securitasapp.R.color.resource_reservation_status_text_warning));
                   resourceReservationStatus.setText(reservtionStatus);
                   resourceReservationStatus.setText(fi.securitas.securitasapp.R.string.free);
               }else if (res.getReservationStatus() == 3){
                   String reservationStatus = getString(fi.securitas.securitasapp.R.string.rebook);
                   resourceReservationStatus.setTextColor(getResources().getColor(fi.securitas.securitasapp.R.color.resource_reservation_status_text_warning));
                   resourceReservationStatus.setText(reservationStatus);
               }else if (res.getReservationStatus() == 2){
                   String reservationStatus = getString(fi.securitas.securitasapp.R.string.booked);
                   resourceReservationStatus.setTextColor(getResources().getColor(fi.securitas.securitasapp.R.color.resource_reservation_status_text_normal));
                   resourceReservationStatus.setText(reservationStatus);

               }
            }
            listUpdating = false;
        }

        @Override
        public void onResourceLost(ScanResult2 res) {
            if (AppUtil.isBluetoothScanLoggingEnabled())
                AppUtil.logInfo("HomeActivity", "Resource lost: " + res.getName());

            if (listSorted == false || listItems == null || listBuilding)
                return;
            listUpdating = true;

            int index = -1;
            for (int i = 0; i< HomeActivity.listItems.size() ; i++) {
                if (!HomeActivity.listItems.get(i).isDetail() && AppUtil.formatMacAddress(res.getAddress()).equals(
                        AppUtil.formatMacAddress(HomeActivity.listItems.get(i).getWrapper().getAddress()))) {

                    index = i;
                }
            }

            if (index != -1) {
                View view = getChildViewAt(index, HomeActivity.this.resourceListView);
                if (view == null) {
                    listUpdating = false;
                    return;
                }
                ImageView resourceOpen = view.findViewById(fi.securitas.securitasapp.R.id.resource_opened_or_not);
                ImageView resourceSignalStrength = view.findViewById(fi.securitas.securitasapp.R.id.rssi_strength);
                resourceSignalStrength.setImageResource(fi.securitas.securitasapp.R.drawable.ble_no_signal);
                if (res.isSoftToken()) {
                    resourceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.mobile_id_resource_out_of_range);
                } else if (res.getResourceType() == 1) {
                    resourceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.booked_resource_icon_grey);
                } else {
                    resourceOpen.setImageResource(fi.securitas.securitasapp.R.drawable.resource_out_of_range);
                }
            }
            listUpdating = false;

        }
    };

    private OblenexApi.AuthTokenListener authExpiredListener =
            new OblenexApi.AuthTokenListener() {

        @Override
        public void onAuthenticationTokenExpired(OblenexApi apiClient) {
            AppUtil.logInfo("HomeActivity", "Authentication token expired.");

            if (HomeActivity.apiClient == null || !HomeActivity.apiClient.isLoggedIn())
                return;

            Toast.makeText(AppUtil.getContext(), fi.securitas.securitasapp.R.string.auth_token_expired_login_again,
                    Toast.LENGTH_LONG).show();
            HomeActivity.this.returnToLogin();
        }

    };


    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){

                if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
                    HomeActivity.this.startBackgroundScan();
            }
        }
    };

    private final BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener(){

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            View view1 = findViewById(fi.securitas.securitasapp.R.id.find_free_resource_fragment);
            View view2 = findViewById(fi.securitas.securitasapp.R.id.update_resource_fragment);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
            UpdateResourceLocationFragment updateResourceLocationFragment = new UpdateResourceLocationFragment();
            ResourceLocationFragment resourceLocationFragment = new ResourceLocationFragment();

            int itemId = item.getItemId();

            if (itemId == fi.securitas.securitasapp.R.id.bottom_navigation_item_access_rights) {

                if (bottomNavigation != null){
                    bottomNavigation.getMenu().findItem(fi.securitas.securitasapp.R.id.bottom_navigation_item_access_rights).setChecked(true);
                }

                // A reload requested while another tab was open is done when returning to this
                // tab.
                if(reloadPending){
                    refreshResources(true, false);
                    reloadPending = false;
                }

                view1.setVisibility(View.GONE);
                fragTransaction.remove(resourceLocationFragment);
                view2.setVisibility(View.GONE);
                fragTransaction.remove(updateResourceLocationFragment);
                if(apiClient != null){
                    startBackgroundScan();
                }

                return true;
            }

            if (itemId == fi.securitas.securitasapp.R.id.bottom_navigation_item_update_resource) {
                if (bottomNavigation != null){
                    bottomNavigation.getMenu().findItem(fi.securitas.securitasapp.R.id.bottom_navigation_item_update_resource).setChecked(true);

                    stopScanning();
                }


                view2.setVisibility(View.VISIBLE);
                if(fragmentManager.findFragmentByTag(FRAGMENT_RL) != null){
                    view1.setVisibility(View.GONE);
                    fragTransaction.remove(resourceLocationFragment);

                    fragmentManager.popBackStack();
                }
                fragTransaction.remove(updateResourceLocationFragment);


                if(fragmentManager.findFragmentByTag(FRAGMENT_URL) == null){
                    fragTransaction.replace(fi.securitas.securitasapp.R.id.update_resource_fragment, updateResourceLocationFragment, FRAGMENT_URL).addToBackStack(null).commit();
                }else{
                    fragTransaction.show(updateResourceLocationFragment);
                }
                return true;
            }

            if (itemId == fi.securitas.securitasapp.R.id.bottom_navigation_item_find_free_resource) {
                // Clears a pending reload without running it.
                reloadPending = false;
                if (bottomNavigation != null){
                    bottomNavigation.getMenu().findItem(fi.securitas.securitasapp.R.id.bottom_navigation_item_find_free_resource).setChecked(true);

                    stopScanning();
                }

                view1.setVisibility(View.VISIBLE);
                if(fragmentManager.findFragmentByTag(FRAGMENT_URL) != null){
                    view2.setVisibility(View.GONE);
                    fragTransaction.remove(updateResourceLocationFragment);

                    fragmentManager.popBackStack();
                }
                fragTransaction.remove(resourceLocationFragment);
                if(fragmentManager.findFragmentByTag(FRAGMENT_RL) == null){
                    fragTransaction.replace(fi.securitas.securitasapp.R.id.find_free_resource_fragment, resourceLocationFragment, FRAGMENT_RL).addToBackStack(null).commit();
                }else{
                    fragTransaction.show(resourceLocationFragment);
                }
                return true;
            }
            return false;
        }
    };


    /**
     * Hash of the last logcat lines sent to the page; 0 until updateLogcat first sends text.
     */
    private int logcatHash = 0;
}
