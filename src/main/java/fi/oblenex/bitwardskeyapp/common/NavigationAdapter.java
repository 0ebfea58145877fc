/*
 * Drives the navigation drawer list: each row shows a menu string and, on tap, opens the matching
 * screen, starts a QR scan or asks to log out, then closes the drawer. Logging out disconnects the
 * service, clears the task and restarts at the login screen. Tapping the version label seven times
 * while development mode is off turns on the development and logger preferences and, after a
 * dialog, recreates the activity held in HomeActivity.createdActivity. The tap count lives in
 * HomeActivity's static drawerState, so it persists across adapters.
 */
package fi.oblenex.bitwardskeyapp.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;

import app.items.SwipeDetector;

import fi.oblenex.bitwardskeyapp.AccountSupportActivity;
import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.LoginActivity;
import fi.oblenex.bitwardskeyapp.SettingsActivity;
import fi.oblenex.bitwardskeyapp.ShortcutActivity;
import fi.oblenex.bitwardskeyapp.installer.app.InstallationRequestActivity;
import fi.securitas.securitasapp.R;

import java.util.List;

public class NavigationAdapter extends BaseAdapter {
    public static final String TAG = NavigationAdapter.class.getSimpleName();

    /**
     * Static, so each constructed adapter replaces the inflater for all instances.
     */
    private static LayoutInflater inflater = null;
    private List<String> items;
    /**
     * Set by the logout confirm button and cleared by logoutAndRedirect once dismissed.
     */
    private ProgressDialog progressDialog;
    private Context context;
    private DrawerLayout drawerLayout;
    private TextView devToggleView;

    NavigationAdapter(Context context, List<String> items, DrawerLayout drawerLayout, TextView versionLabel){
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.drawerLayout = drawerLayout;
        // The label passed as versionLabel becomes the development-mode tap target.
        this.devToggleView = versionLabel;
        this.context = context;
    }

    private void performLogout(Context context) {
        // Logout order: the service is disconnected first, then the progress dialog is closed and
        // the task replaced.
        OblenexUtil.disconnectService();
        logoutAndRedirect(context);
    }

    /**
     * Casts context to Activity, so the caller must pass an activity. The progress dialog is
     * dismissed only while that activity is alive; a failure there is logged and the redirect
     * still happens.
     */
    private void logoutAndRedirect(Context context) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                if (!((Activity) context).isDestroyed()) { progressDialog.dismiss(); progressDialog = null; }
            }
        } catch (Exception e) {
            AppUtil.logError(TAG, "Logout dialog: " + e.getLocalizedMessage(), e);
        }
        // move to login activity
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every existing activity in the task, so back cannot
        // return to signed-in screens from the login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        try {
            if (!((Activity) context).isDestroyed()) {
                ((Activity) context).finish();
            }
        } catch (Exception e) {
            AppUtil.logError(TAG, e.getMessage(), e);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView;
        // Recycled rows are reused; the touch listener below is replaced on every bind, so it
        // always reads the current position.
        if (convertView == null)
            rowView = inflater.inflate(R.layout.navigation_list_row, parent, false);
        else
            rowView = convertView;

        final TextView title = rowView.findViewById(R.id.navText);
        title.setText(items.get(position));

        rowView.setOnTouchListener(new SwipeDetector(context) {

            @Override
            public void onTap() {
                super.onTap();
                String itemName = items.get(position);

                // Matching compares the row text with localized strings, so menu items must be
                // exactly these resource strings; text with no match only closes the drawer.
                // Screens already in front, judged by the context's simple class name, are not
                // restarted.
                if (context.getString(R.string.home).equals(itemName)) {
                    if (!context.getClass().getSimpleName().equals("HomeActivity")) {
                        Intent intent = new Intent(context, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else if (context.getString(R.string.scan_qr_code).equals(itemName)) {
                    // The QR scan starts only when OblenexUtil.isUriEnabled allows it; otherwise
                    // the tap just closes the drawer.
                    if (OblenexUtil.isUriEnabled(context)) {
                        ShortcutActivity.startQrScan(context);
                    }
                } else if (context.getString(R.string.settings).equals(itemName)) {
                    if (!context.getClass().getSimpleName().equals("SettingsActivity")) {
                        Intent intent = new Intent(context, SettingsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else if (context.getString(R.string.install_resource).equals(itemName)) {
                    if (!context.getClass().getSimpleName().equals("InstallationRequestActivity")) {
                        Intent intent = new Intent(context, InstallationRequestActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else if (context.getString(R.string.contacts_and_support).equals(itemName)) {
                    if (!context.getClass().getSimpleName().equals("AccountSupportActivity")) {
                        Intent intent = new Intent(context, AccountSupportActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else if (context.getString(R.string.log_out).equals(itemName)) {
                    showLogoutDialog(context);
                }
                drawerLayout.closeDrawer(GravityCompat.START);
            }

        });

        // Set again for every bound row; each assignment installs the same handler on the one
        // shared label.
        devToggleView.setOnClickListener((view) -> {
            onVersionTapped(view);
        });

        return rowView;
    }

    /**
     * Trace with development mode off: taps 1 to 4 only count, taps 5 and 6 show a count toast,
     * and tap 7 shows "clicked 7 times", then enables both preferences, closes the drawer and
     * shows the dialog whose Close runs showLogger. Once the preference is on, taps only close the
     * drawer.
     */
    private void onVersionTapped(View view) {
        Preferences prefs = Preferences.getInstance(context);

        if (!prefs.getBoolean("show.development")) {

            HomeActivity.drawerState++;

            if (HomeActivity.drawerState > 4 && HomeActivity.drawerState < 8) {
                String toastTag = HomeActivity.drawerState+"";
                Toast.makeText(context, "clicked " + toastTag + " times", Toast.LENGTH_SHORT).show();
            }

            if (HomeActivity.drawerState > 6) {

                if (!prefs.getBoolean("show.development")) {

                    prefs.putBoolean("show.logger", true);
                    prefs.putBoolean("show.development", true);

                    drawerLayout.closeDrawer(GravityCompat.START);

                    DialogUtil.showMessageDialog(view.getContext(),
                            context.getString(R.string.enable_development_message),
                            () -> showLogger());

                }

            }

        } else {

            drawerLayout.closeDrawer(GravityCompat.START);
        }

    }

    /**
     * Confirm shows a spinner that outside taps cannot cancel, then logs out; cancel only closes
     * the dialog.
     */
    private void showLogoutDialog(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);

        // Setting Dialog Message
        alertDialogBuilder.setMessage(context.getString(R.string.logout_alert_message));

        // Setting confirm Button
        alertDialogBuilder.setPositiveButton(context.getString(R.string.confirm),
                (dialog, id) -> {

                    // Show progress dialog
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(context.getString(R.string.log_out));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    performLogout(context);
                });

        // Setting cancel Button
        alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel),
                (dialog, id) -> { });

        // Showing Alert Message
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
        // Buttons are fetched after show(), since an AlertDialog creates them only when shown.
        Button negativeBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveBtn.setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        negativeBtn.setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
    }

    private static void showLogger() {
        // Recreates the activity stored in HomeActivity.createdActivity, which must be set by the
        // time the dialog closes.
        HomeActivity.createdActivity.recreateActivity();
    }
}
