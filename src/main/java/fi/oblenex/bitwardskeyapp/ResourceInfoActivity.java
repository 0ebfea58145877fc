/*
 * Shows the details of one resource chosen by the RESOURCE_ID intent extra: its name, address,
 * validity window and status, support contacts, and its access log grouped by day. onResume does
 * all the work by looking the id up in the shared HomeActivity.resourcesByKey map. When that map
 * is null or empty, onResume calls reloadResources, which refreshes the API client, rebuilds the
 * shared list and map, and restarts this activity so onResume runs again with data. For users who
 * hold ROLE_ADMIN on the resource's account, it also fetches admin companies through AdminService,
 * fills the company spinner, and keeps the chosen URI for the NFC tag-writing shortcut.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.oblenex.AdminService;
import app.oblenex.CodedException;
import app.oblenex.OblenexApi;
import app.oblenex.ResourceWrapper;
import app.oblenex.Schedule;
import app.oblenex.ScanResult2;
import app.ble.util.AppUtil;
import app.items.AccountItem;
import app.items.ListItem;
import app.items.UserInfoItem;
import login.PreferenceStore;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.oblenex.bitwardskeyapp.resource.schedule.ResourceScheduleActivity;
import fi.securitas.securitasapp.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * View fields are bound once in onCreate, while the resource, schedule and account fields are
 * reassigned on each onResume that finds the id.
 */
public class ResourceInfoActivity extends NFCServicePreferredActivity {
    private static final String TAG = "ResourceInfoActivity";

    TextView resourceDetailsText;
    TextView resourceAddressText;
    TextView additionalInfoText;
    TextView validFromText;
    TextView validTillText;
    TextView emptyListText;
    TextView headerText;
    TextView errorMessageText;
    TextView supportEmailText;
    TextView supportNumberText;

    ImageView validityStatusImage;
    ImageView nfcSignalImage;

    NonScrollableList resourceInfoList;

    FloatingActionButton scheduleFloatingButton;
    /**
     * Stays null until a resume finds RESOURCE_ID in the shared map. While it is null, the NFC
     * shortcut click does nothing.
     */
    ScanResult2 selectedResource;
    Schedule resourceSchedule;
    ResourceWrapper account;
    Button writeNfcTagButton;
    RelativeLayout writeNfcLayout;

    /**
     * Accounts stored under the ADMIN_INFO_LIST preference key. They are reloaded on every resume
     * and scanned by hasAdminRole.
     */
    List<ResourceWrapper> adminInfoList;
    LinearLayout maintenanceFailedLayout;

    Spinner companiesSpinner;

    /**
     * Parallel to the spinner's labels: the entry at a spinner position is the URI copied into
     * selectedUri when that position is picked.
     */
    String[] spinnerUris;
    /**
     * Passed to the NFC shortcut. It is null until setupCompanySpinner runs, which then defaults
     * it to entry 0, the base URI.
     */
    String selectedUri;

    /**
     * Set from the AdminService reply just before setupCompanySpinner reads it.
     */
    List<AdminService.Admin> companyList;
    /**
     * Returns true when any non-null entry with the given account id has the exact role string
     * ROLE_ADMIN. Other roles, including ROLE_SERVICEADMIN, do not count, and repeated entries for
     * one account do not change the result. The list itself must be non-null because it is
     * iterated directly.
     */
    private boolean hasAdminRole(final List<ResourceWrapper> adminRoles, int containerId){
        boolean admin = false;
        for (final ResourceWrapper role : adminRoles) {
            if (role!=null && role.getAccountId()==containerId) {
                if (role.getRole() != null &&
                        role.getRole().equals("ROLE_ADMIN")) {
                    admin= true;
                }
            }
        }

        return admin;
    }

    /**
     * Called from onResume only when the shared resource map is null or empty. On a successful
     * refresh it replaces HomeActivity.resources and resourcesByKey with unmodifiable views. The
     * map is keyed by the Base64 form of each container's id bytes, so RESOURCE_ID must use that
     * same form to be found.
     */
    private void reloadResources() {
        try {
            if (HomeActivity.apiClient != null) {
                HomeActivity.apiClient.refresh(new OblenexApi.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        try {
                            List<ScanResult2> allContainers = HomeActivity.apiClient.getResourceList();
                            HomeActivity.resources = Collections.unmodifiableList(allContainers);

                            Map<String, ScanResult2> map  = new HashMap<>();
                            for(ScanResult2 container: allContainers) {
                                // Two containers with equal id bytes collapse into one entry, and
                                // the later one in the list wins.
                                map.put(AppUtil.bytesToBase64(container.getIdBytes()), container);
                            }
                            HomeActivity.resourcesByKey = Collections.unmodifiableMap(map);

                            // The restart happens only when the rebuilt map has entries. With no
                            // resources, the new instance would reach onResume with an empty map,
                            // call this method again and restart endlessly.
                            if (HomeActivity.resourcesByKey != null && HomeActivity.resourcesByKey.size() >0) {
                                // finish followed by startActivity(getIntent()) recreates the
                                // screen with the same RESOURCE_ID extra, and the zero transitions
                                // make the swap invisible.
                                finish();
                                overridePendingTransition(0, 0);
                                startActivity(getIntent());
                                overridePendingTransition(0, 0);
                            }

                        } catch (CodedException e) {
                            // A failure while reading the refreshed list is only logged, and the
                            // screen stays as it is.
                            AppUtil.logError(TAG, "IGNORED: "+e.getMessage(), e);
                        }
                    }

                    // Refresh errors are ignored, leaving the screen without resource data.
                    @Override
                    public void onError(int code) {
                    }
                });
            } else {
                // Without an API client nothing is reloaded and the detail fields stay unfilled.
                AppUtil.logInfo(TAG, "keyService is null");
            }
        } catch (CodedException ce) {
            ce.printStackTrace();
        }
    }

    /**
     * Builds the rows for resourceInfoList: one UserInfoItem header per distinct short-date
     * string, newest day first, each followed by that day's samples as AccountItems. Days come
     * from OblenexUtil.shortDateFormat, so two timestamps share a group exactly when that
     * formatter gives the same string for both.
     */
    private List<ListItem> groupAccessByDate(List<ScanResult2.Sample> list){
        List<ListItem> listData = new ArrayList<>();
        List<Date> dates=new ArrayList<>();
        List<String> shortDates = new ArrayList<>();
        for (ScanResult2.Sample access : list){
            dates.add(access.getTimestamp());
        }

        // Sorting ascending makes shortDates and the headers chronological, and the reverse below
        // puts the newest day on top. Example: days D1 before D2 give headers [D1, D2], reversed
        // to [D2, D1].
        Collections.sort(dates);
        for (Date date : dates) {
            String format = OblenexUtil.shortDateFormat.format(date);
            if (!shortDates.contains(format)) {
                shortDates.add(format);
                listData.add(new UserInfoItem(format, null, null, 0, false, null, false));
            }
        }
        Collections.reverse(listData);

        // shortDates stays oldest first, so older days are filled first. The header index is
        // searched afresh for every day, so rows inserted for earlier days never leave it stale.
        for (String date : shortDates) {
            List<ScanResult2.Sample> perDayAccess = new ArrayList<>();
            for (ScanResult2.Sample access : list) {
                if (date.equals(OblenexUtil.shortDateFormat.format(access.getTimestamp()))) {
                    perDayAccess.add(access);
                }
            }

            // Finds the position just after this day's header. The search only considers items
            // whose isDetail() is true and whose title is not the string "null".
            int first = -1;
            for (ListItem item : listData) {
                if (item.isDetail() && !item.getTitle().equals("null")) {
                    if (item.getTitle().equals(date)) {
                        first = listData.indexOf(item) + 1;
                    }
                }
            }

            int last = first + perDayAccess.size();
            // Every sample is inserted at the same index, so each one pushes the previous ones
            // down. A day's rows therefore appear in reverse of the log order: samples A, B, C end
            // up as C, B, A under the header.
            for (int i = first; i < last; i++) {
                listData.add(first, new AccountItem(perDayAccess.get(i - first)));
            }
        }

        return listData;
    }

    /**
     * Builds the spinner with the app's own label first, mapped to the oblenex.uri.base metadata
     * value, followed by each admin company's name mapped to its getEmail() value. A company whose
     * getEmail() equals the base URI, ignoring case, is dropped so the base appears only once.
     * Example: companies [X, Y, Z] with Y matching give labels [app, X, Z]; with no match they
     * give [app, X, Y, Z]. A null or empty list hides the spinner.
     */
    public void setupCompanySpinner(){
        if(companyList != null && companyList.size()!=0){

            // This value must be non-null whenever companies exist, because equalsIgnoreCase is
            // called on it below.
            String baseUri = OblenexUtil.getMetaString(AppUtil.getContext(), "oblenex.uri.base");
            int myIndex = -1;

            boolean found = false;
            for (int j=0; j<companyList.size(); j++) {
                if (baseUri.equalsIgnoreCase(companyList.get(j).getEmail())) {
                    myIndex=j;
                    found = true;
                    break;
                }
            }

            String[] spinnerArray;
            String appLabel = getAppLabel(AppUtil.getContext());

            if (found) {
                // The matched company is dropped, so n slots hold the app entry plus the n-1 other
                // companies. j tracks the next free slot.
                spinnerArray = new String[companyList.size()];
                spinnerUris = new String[companyList.size()];

                spinnerArray[0] = appLabel;
                spinnerUris[0] = baseUri;
                int j = 1;
                for (int i = 0; i < companyList.size(); i++) {
                    if (i != myIndex) {
                        spinnerArray[j] = companyList.get(i).getName();
                        spinnerUris[j] = companyList.get(i).getEmail();
                        j++;
                    }
                }
            } else {
                // No company is dropped here, so one extra slot is needed for the app entry.
                spinnerArray = new String[companyList.size()+1];
                spinnerUris = new String[companyList.size()+1];
                int j = 1;
                spinnerArray[0] = appLabel;
                spinnerUris[0] = baseUri;
                for (int i = 0; i < companyList.size(); i++) {
                    spinnerArray[j] = companyList.get(i).getName();
                    spinnerUris[j] = companyList.get(i).getEmail();
                    j++;
                }
            }


            // Starts on the app entry, matching the spinner's initial position 0.
            selectedUri = spinnerUris[0];

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            this, android.R.layout.simple_spinner_item, spinnerArray);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            companiesSpinner.setAdapter(adapter);
            companiesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    AppUtil.logInfo(TAG,"Spinner1: position=" + position + " id=" + id);

                    selectedUri = spinnerUris[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    AppUtil.logInfo(TAG, "Spinner1: unselected");
                    // With nothing selected, the choice falls back to the base URI.
                    selectedUri = spinnerUris[0];
                }
            });

            companiesSpinner.setVisibility(View.VISIBLE);
        } else {
            companiesSpinner.setVisibility(View.GONE);
        }


    }

    /**
     * Opens the tag-writing shortcut for the current resource and selected URI, but only for
     * ROLE_ADMIN users. For anyone else, including ROLE_SERVICEADMIN, the tap does nothing.
     */
    public void onClickOpenNFCTagWritingView(View view){
        if(selectedResource != null && HomeActivity.currentUser != null && HomeActivity.currentUser.getRole().equals("ROLE_ADMIN")) {
            OblenexUtil.openShortcutForDevice(this, selectedResource, selectedUri);
        }

    }
    /**
     * Only binds views and starts the animation. All resource data is filled in onResume, so it is
     * refreshed whenever the screen returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_info);
        resourceDetailsText = findViewById(R.id.resource_details);
        resourceAddressText = findViewById(R.id.resource_address);
        additionalInfoText = findViewById(R.id.additional_info);
        validFromText = findViewById(R.id.resource_valid_from_date);
        validTillText = findViewById(R.id.resource_valid_till_date);
        emptyListText = findViewById(R.id.access_empty_list);
        errorMessageText = findViewById(R.id.resource_error_message);
        supportEmailText = findViewById(R.id.resource_support_email);
        supportNumberText = findViewById(R.id.resource_support_number);

        validityStatusImage = findViewById(R.id.resource_validity_status_image);
        resourceInfoList = findViewById(R.id.resourceInfoListView);
        headerText = findViewById(R.id.resource_info_header);
        scheduleFloatingButton = findViewById(R.id.resource_schedule_floating_button);

        nfcSignalImage = findViewById(R.id.nfc_signal_animation);
        writeNfcTagButton = findViewById(R.id.write_nfc_tag);
        writeNfcLayout = findViewById(R.id.write_nfc_resource_details_layout);
        companiesSpinner = findViewById(R.id.companies_spinner);
        maintenanceFailedLayout = findViewById(R.id.resource_maintenance_failed_notification);

        // The cast requires the image's drawable to be an AnimationDrawable. Stopping and
        // selecting frame 0 before start makes the animation begin from its first frame each time.
        AnimationDrawable frameAnimation = (AnimationDrawable)nfcSignalImage.getDrawable();
        frameAnimation.stop();
        frameAnimation.selectDrawable(0);
        frameAnimation.start();

    }

    /**
     * Runs on every return to the screen. The resource is looked up twice, once for roles and
     * schedule and once for the displayed details, and both parts are skipped when the id is
     * absent from a non-empty map.
     */
    @Override
    public void onResume(){
        super.onResume();
        // Final so the schedule click listener can capture it and pass the same id on.
        final String resourceId = getIntent().getStringExtra("RESOURCE_ID");
        adminInfoList = PreferenceStore.getStoredAccounts("ADMIN_INFO_LIST");

        // ROLE_ADMIN and ROLE_SERVICEADMIN both make the write button visible, and a null current
        // user hides it.
        if(HomeActivity.currentUser != null && HomeActivity.currentUser.getRole().equals("ROLE_ADMIN")) {
            writeNfcTagButton.setVisibility(View.VISIBLE);
        } else if(HomeActivity.currentUser != null && HomeActivity.currentUser.getRole().equals("ROLE_SERVICEADMIN")) {
            writeNfcTagButton.setVisibility(View.VISIBLE);
        }else{
            writeNfcTagButton.setVisibility(View.GONE);
        }


        if (HomeActivity.resourcesByKey != null && HomeActivity.resourcesByKey.size() > 0) {
            selectedResource = HomeActivity.resourcesByKey.get(resourceId);
            if(selectedResource != null) {

                // Per-resource admin rights come from the stored account list, not from the user's
                // global role. Only those accounts get the NFC section and the company spinner.
                if(hasAdminRole(adminInfoList, selectedResource.getAccountId())) {
                    nfcSignalImage.setVisibility(View.VISIBLE);
                    writeNfcLayout.setVisibility(View.VISIBLE);

                    // The spinner is filled asynchronously, so until the reply arrives selectedUri
                    // keeps its earlier value. An error is only logged, leaving the spinner as the
                    // layout defines it.
                    AdminService.getInstance(HomeActivity.apiClient).requestAdmins(new AdminService.AdminsCallback(){

                        @Override
                        public void onSuccess(Object adminsReply) {
                            // Unchecked cast: the reply must be a list of Admin objects.
                            List<AdminService.Admin> admins = (List<AdminService.Admin>)adminsReply;
                            companyList = admins;
                            setupCompanySpinner();
                        }

                        @Override
                        public void onError(CodedException e) {
                            AppUtil.logError(TAG, e.getMessage(), e);
                        }
                    });

                } else {
                    nfcSignalImage.setVisibility(View.GONE);
                    writeNfcLayout.setVisibility(View.GONE);
                }

                resourceSchedule = selectedResource.getSchedule();
                // With no schedule, the button's visibility is left as it was. With an empty hours
                // list, the button is hidden.
                if(resourceSchedule != null){
                    List<Schedule.Hours> hoursList = resourceSchedule.getHours();
                    if(hoursList != null && hoursList.size() > 0){
                        scheduleFloatingButton.setVisibility(View.VISIBLE);
                    } else{
                        scheduleFloatingButton.setVisibility(View.GONE);
                    }
                }
                account = selectedResource.getAccount();


                // Support and error texts start hidden, and the non-current branch below shows
                // them again.
                supportEmailText.setVisibility(View.GONE);
                supportNumberText.setVisibility(View.GONE);
                errorMessageText.setVisibility(View.GONE);
            }
        }

        scheduleFloatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ResourceInfoActivity.this, ResourceScheduleActivity.class);
                // setFlags replaces rather than adds, so only FLAG_ACTIVITY_SINGLE_TOP remains on
                // the intent after the next line.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("RESOURCE_ID",resourceId);
                startActivity(intent);
            }
        });


        if (HomeActivity.resourcesByKey != null && HomeActivity.resourcesByKey.size() > 0) {

            ScanResult2 container = HomeActivity.resourcesByKey.get(resourceId);
            if(container != null) {

                // Set display name (or empty)
                if ((container.getDisplayName() != null) && !container.getDisplayName().equals("null")) {
                    // The literal string "null" is treated like a missing value, both here and in
                    // the address, info and header checks below.
                    resourceDetailsText.setText(container.getDisplayName());
                } else {
                    resourceDetailsText.setText("");
                }

                // Set street address (or empty).
                if ((container.getStreetAddress() != null) && !container.getStreetAddress().equals("null")) {
                    resourceAddressText.setText(container.getStreetAddress());
                } else {
                    resourceAddressText.setText("");
                }

                // Set additional info (or empty).
                if ((container.getAdditionalInfo() != null) && !container.getAdditionalInfo().equals("null")) {
                    additionalInfoText.setText(container.getAdditionalInfo());
                } else {
                    additionalInfoText.setText("");
                }

                // Set header text
                if ((container.getDisplayName() != null) && !container.getDisplayName().equals("null")) {
                    // The content description appends the resource_details string directly after
                    // the name, with no separator.
                    headerText.setText(container.getDisplayName());
                    headerText.setContentDescription(container.getDisplayName()+getString(R.string.resource_details));

                } else {
                    headerText.setText(R.string.resource_details);
                }

                // Only the single range chosen by selectCurrentSchedule is shown. When it returns
                // none, both dates read n/a.
                ScanResult2.TimeRange currentRange = OblenexUtil.selectCurrentSchedule(container.getValidityRanges());
                if (currentRange != null) {
                    // "Valid from"
                    AppUtil.logInfo(TAG, "NOTE: We are showing only one validity period in resource info view");
                    // Formats with medium-length date and time in the device's default locale.
                    DateFormat dfDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
                    Date start = currentRange.getStart();
                    Date end = currentRange.getEnd();
                    validFromText.setText(dfDate.format(start));

                    // "Valid till"
                    validTillText.setText(dfDate.format(end));

                } else {

                    /* No information so default to "n/a" */
                    validFromText.setText("n/a");
                    validTillText.setText("n/a");
                }

                // The status colour follows isCurrent(), independently of the range chosen above.
                if (container.isCurrent()) {
                    /* resource is valid */
                    validityStatusImage.setImageResource(R.drawable.circle_shape_blue);

                } else {

                    /* resource is already expired or not yet valid. */
                    validityStatusImage.setImageResource(R.drawable.circle_shape_red);

                    /* Check future before current date */

                    Calendar cal = Calendar.getInstance();
                    Date currentDate = cal.getTime();
                    String errorMessageStr = "";

                    // A null range falls to the contact-support message, the same as an expired
                    // one.
                    if(currentRange != null && currentRange.getStart().after(currentDate)) {
                        /* resource not valid yet */
                        errorMessageStr += getString(R.string.access_right_valid_future);
                    }else{
                        /* resource expired */
                        errorMessageStr += getString(R.string.please_contact_location_support);
                    }

                    errorMessageText.setText(errorMessageStr);
                    errorMessageText.setVisibility(View.VISIBLE);


                    // A support line appears only when the resource is not current and that
                    // contact value is set.
                    if (container.getSupportEmail() != null) {
                        supportEmailText.setVisibility(View.VISIBLE);
                        String emailText =  getString(R.string.email_hint) + ": " + container.getSupportEmail();
                        supportEmailText.setText(emailText);
                    }
                    if (container.getSupportNumber() != null) {
                        supportNumberText.setVisibility(View.VISIBLE);
                        String serviceNo = getString(R.string.phone_number) + ": " + container.getSupportNumber();
                        supportNumberText.setText(serviceNo);
                    }
                }

                // This class never hides the notification, so once shown it stays for the life of
                // this screen instance.
                if(container.isMaintenanceFailed()){
                    // A failed maintenance shows the maintenance failed notification
                    maintenanceFailedLayout.setVisibility(View.VISIBLE);
                }

                // The log list must be non-null. Its last element is the one checked for
                // revocation below.
                List<ScanResult2.Sample> samples = container.getAccessLogs();

                if (samples.size() == 0) {
                    emptyListText.setVisibility(View.VISIBLE);
                    emptyListText.setText(R.string.access_empty_list);

                } else {
                    int lastIndex = samples.size() - 1;
                    // Codes 262 and 263 on the last entry replace any validity message with the
                    // revoked text. Otherwise, a current resource hides the error text and a
                    // non-current one keeps its validity message.
                    if(samples.get(lastIndex).getErrorReason() == 262 || samples.get(lastIndex).getErrorReason() == 263){
                        /* Last entry revoked the access */
                        errorMessageText.setVisibility(View.VISIBLE);
                        errorMessageText.setText(getString(R.string.access_revoked));
                    }
                    else if (container.isCurrent())
                    {
                        errorMessageText.setVisibility(View.GONE);
                    }

                    // INVISIBLE, unlike GONE, keeps the empty-list text's space in the layout.
                    emptyListText.setVisibility(View.INVISIBLE);
                    List<ListItem> groupedAccess = groupAccessByDate(samples);
                    ResourceListAdapter listAdapter = new ResourceListAdapter(this, groupedAccess);
                    resourceInfoList.setAdapter(listAdapter);
                }
                resourceInfoList.setFocusable(false);
                // Scrolls back to the top, where groupAccessByDate puts the newest day.
                resourceInfoList.smoothScrollToPosition(0);
            }
        } else {
            // Reached only when the shared map is null or empty. A missing id in a non-empty map
            // leaves the details unfilled and triggers no reload.
            reloadResources();

        }

    }

    /**
     * Supplies the first spinner entry, read from the application's label.
     */
    public static String getAppLabel(Context c) {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }

    public void closeResourceInfoActivity(View view){
        finish();
    }
}
