/*
 * Lists support contacts in a vertical RecyclerView. The list lives in a static field shared by
 * every instance and is filled from HomeActivity on the first resume if nothing set it before. The
 * adapter is rebuilt on each resume, so the screen shows the list's current contents.
 */
package fi.oblenex.bitwardskeyapp;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.items.SupportInfoAdapter;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.util.List;

import login.AccountInfo;

public class AccountSupportActivity extends NFCServicePreferredActivity {
    /**
     * Static, so it outlives this activity; once non-null it is never reloaded here, and any class
     * may assign it before the screen opens.
     */
    public static List<AccountInfo> supportContacts;
    RecyclerView supportList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_support);
        supportList = findViewById(R.id.account_support_list_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (supportContacts == null) {
            supportContacts = HomeActivity.getAccountItems();
        }
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        supportList.setLayoutManager(mLayoutManager);
        SupportInfoAdapter mAdapter = new SupportInfoAdapter(this, supportContacts);
        supportList.setAdapter(mAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onClickAccountSupportBackButton(View view) {
        onBackPressed();
    }
}
