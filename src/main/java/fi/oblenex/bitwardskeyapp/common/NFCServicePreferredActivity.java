/*
 * Keeps the app as the NFC preferred service only while an activity is in the foreground: set on
 * each resume, unset on each pause.
 */
package fi.oblenex.bitwardskeyapp.common;

import androidx.appcompat.app.AppCompatActivity;

import fi.oblenex.bitwardskeyapp.OblenexUtil;

public abstract class NFCServicePreferredActivity extends AppCompatActivity {

    @Override
    protected void onPause() {
        super.onPause();
        OblenexUtil.unsetNfcPreferredService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OblenexUtil.setNfcPreferredService(this);
    }
}
