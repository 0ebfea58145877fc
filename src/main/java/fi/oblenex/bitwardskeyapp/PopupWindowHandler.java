/*
 * Shows a terms text in a full-screen focusable popup built from the caller's layout, and fills
 * its detail, date and version views from a JSON string with the keys content, publishedDate and
 * publishedVersion. The popup is kept in a static field, so the static dismissPopup closes the
 * last one shown.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.ble.util.AppUtil;

import fi.securitas.securitasapp.R;

import org.json.JSONObject;

class PopupWindowHandler {
    private static PopupWindow popupWindow;
    Context context;

    PopupWindowHandler(Context context) {
        this.context = context;
    }

    void showTerms(View layout, String content) {
        try {
            boolean focusable = true;
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            popupWindow = new PopupWindow(layout, width, height, focusable);
            popupWindow.setContentView(layout);
            // The popup is shown before the JSON is parsed, so a parse failure is logged and
            // leaves the popup open with unfilled text views.
            popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

            JSONObject jsonObject = new JSONObject(content);
            TextView details = layout.findViewById(R.id.tos_details_text);
            details.setText(jsonObject.getString("content"));

            TextView tosDate = layout.findViewById(R.id.tos_date);
            tosDate.setText("Date: " + jsonObject.getString("publishedDate"));
            TextView tosVersion = layout.findViewById(R.id.tos_version);
            tosVersion.setText("Version: " + jsonObject.getString("publishedVersion"));
        } catch (Exception e) {
            AppUtil.logError("PopupWindowHandler", e.getMessage(), e);
        }
    }

    /**
     * Expects showTerms to have run first, since it dismisses whatever popup that call stored.
     */
    static void dismissPopup() {
        popupWindow.dismiss();
    }
}
