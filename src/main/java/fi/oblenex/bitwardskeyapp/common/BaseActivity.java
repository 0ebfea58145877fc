/*
 * Shared base screen that inherits the NFC preferred-service handling, shows a title-less window
 * with the common drawer layout, marks non-production builds in the navigation header and fills
 * the drawer's menu list. When HomeActivity has a static API client and a current user, the header
 * also shows that user's name and email.
 */
package fi.oblenex.bitwardskeyapp.common;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.oblenex.ResourceWrapper2;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.securitas.securitasapp.R;

import login.PreferenceStore;

public class BaseActivity extends NFCServicePreferredActivity {

    private PreferenceStore dataStore = null;

    protected DrawerLayout drawerLayout;

    protected void showNavHeader(ResourceWrapper2 currentUser) {
        TextView navHeaderUserName = findViewById(R.id.navHeaderUserName);
        TextView navHeaderEmailAddress = findViewById(R.id.navHeaderEmailAddress);
        // First and last name share the first header line; the email goes on the second.
        navHeaderUserName.setText(currentUser.getFirstName() + " " + currentUser.getLastName());
        navHeaderEmailAddress.setText(currentUser.getEmail());
        TextView loggerView = findViewById(R.id.loggerViewText);
        ListView lv = findViewById(R.id.navList);
        // A fresh adapter replaces the one set in onCreate, built against the same drawerLayout
        // and logger label.
        lv.setAdapter(new NavigationAdapter(this, OblenexUtil.getMenuItems(), drawerLayout, loggerView));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dataStore == null) {
            dataStore = PreferenceStore.getInstance(getApplicationContext());
        }

        this.setContentView(R.layout.activity_base);

        // drawerLayout is assigned before the adapter is built, because the adapter closes this
        // drawer after each tap.
        drawerLayout = findViewById(R.id.drawerLayout);

        TextView envHeaderText = findViewById(R.id.navHeaderEnvironment);
        if (!OblenexUtil.isProductionEnvironment()) {
            envHeaderText.setVisibility(View.VISIBLE);
        }

        TextView loggerView = findViewById(R.id.loggerViewText);
        ListView lv = findViewById(R.id.navList);
        lv.setAdapter(new NavigationAdapter(this, OblenexUtil.getMenuItems(), drawerLayout, loggerView));

        if (HomeActivity.apiClient != null) {
            ResourceWrapper2 currentUser = HomeActivity.currentUser;
            if (currentUser != null) {
                showNavHeader(currentUser);
            }
        }
    }
}
