/*
 * Downloads the user's current reservations and mirrors them into the local PreferenceStore. Each
 * entry becomes a DbResource and a TokenInfo keyed by the same base64 resource id, and both are
 * saved under the stored user email. Every stored resource whose id was absent from the response
 * is then passed to deleteResourceIfVersion. ApiTask calls onResult on the handler thread after
 * runInBackground, and onResult hands the code to the callback.
 */
package app.api;

import android.content.Context;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;
import app.database.TokenInfo;
import app.logic.BleException;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentReservationsTask extends ApiTask {

    /**
     * The String that onComplete returns is ignored by this task.
     */
    interface ReservationsCallback {
        String onComplete(String result);
    }

    private ReservationsCallback listener;
    private PreferenceStore repository;
    /**
     * Read once at construction from the stored ROLE_USER account id, and sent with every request
     * this instance makes.
     */
    private final int userRoleId;

    CurrentReservationsTask(Context context, ReservationsCallback listener) {

        this.listener = listener;

        repository = PreferenceStore.getInstance(context);
        userRoleId = repository.getAccountId("ROLE_USER");
    }

    @Override
    protected String runInBackground(URL... params) {

        try {

            ServerConnection connection = new ServerConnection();

            JSONObject responseBody = connection.send("GET", userRoleId, null, params);

            if (responseBody != null && responseBody.has(String.valueOf(200))) {
                JSONArray responseArray = new JSONArray(responseBody.getString(String.valueOf(200)));
                String email = repository.getUserEmail();
                // Holds the id of each entry in this response. The stale pass below keeps exactly
                // these ids.
                List<String> dups = new ArrayList<>();

                if (responseArray.length() > 0) {
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject entry = responseArray.getJSONObject(i);
                        // log the entry without its access token
                        JSONObject loggedEntry = new JSONObject(entry.toString());
                        loggedEntry.remove("token");
                        AppUtil.logInfo("AsyncGetCurrentReservationList", String.valueOf(loggedEntry));

                        DbResource resource = new DbResource();
                        // The id arrives as hex and is kept as base64; that same string goes into
                        // dups and becomes the token's resource id.
                        String resIdBase64 = AppUtil.hexToBase64(entry.getString("resourceId"));

                        resource.setResourceType(1);
                        resource.setReservationStatus(2);
                        resource.setResourceId(resIdBase64);
                        dups.add(resIdBase64);

                        // The MAC is upper-cased, then a colon goes after every two characters
                        // that have more text after them, so "a1b2c3" becomes "A1:B2:C3". Empty or
                        // "null" text leaves the MAC unset.
                        String macAddress = entry.getString("macAddress").toUpperCase();
                        if (macAddress != null && !"null".equalsIgnoreCase(macAddress) && !macAddress.isEmpty()) {
                            macAddress = macAddress.replaceAll(".{2}(?=.)", "$0:");
                            resource.setMacAddress(macAddress);
                        }
                        resource.setDescription(entry.getString("description"));
                        resource.setAddress(entry.getString("streetAddress"));
                        resource.setLocationId(entry.optInt("locationId"));
                        resource.setLocationName(entry.optString("locationName"));
                        resource.setAccountId(entry.optInt("accountId"));
                        resource.setAccountName(entry.optString("accountName"));
                        resource.setFloor(entry.optString("floor"));
                        resource.setDoorId(entry.optString("doorId"));
                        resource.setLatitude(entry.getString("latitude"));
                        resource.setLongitude(entry.getString("longitude"));
                        resource.setReservationOperationMode(entry.optString("operationMode"));

                        // The pattern expects milliseconds and a zone offset. A value that does
                        // not parse raises ParseException, which ends the whole loop with the
                        // failed code. Entries saved before it stay stored, and the stale pass is
                        // skipped.
                        SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                        // A missing key or a JSON null leaves the release time null. Otherwise it
                        // is stored as epoch millisecond text.
                        if (optStringOrNull(entry, "reservationReleaseTime") == null) {
                            resource.setReservationReleasingTime(null);
                        } else {
                            resource.setReservationReleasingTime(String.valueOf(
                                isoDate.parse(entry.optString("reservationReleaseTime")).getTime()));
                        }
                        String serialNumber = entry.getString("serialNumber");
                        if (serialNumber != null && !"null".equalsIgnoreCase(serialNumber) && !serialNumber.isEmpty()) {
                            // Like the resource id, the serial arrives as hex and is stored as
                            // base64. Empty or "null" text leaves it unset.
                            serialNumber = AppUtil.hexToBase64(serialNumber);
                            resource.setSerialNumber(serialNumber);
                        }
                        resource.setSoftToken(false);

                        TokenInfo resData = new TokenInfo();
                        resData.setResourceId(resIdBase64);
                        resData.setData(AppUtil.base64ToBytes(entry.optString("token")));
                        String from = entry.optString("startTime");
                        String until = entry.optString("endTime");
                        Date from2 = isoDate.parse(from);
                        Date until2 = isoDate.parse(until);
                        // Start and end are stored as epoch millisecond text.
                        resData.setValidFrom(String.valueOf(from2.getTime()));
                        resData.setValidUntil(String.valueOf(until2.getTime()));

                        // The same TokenInfo is attached to the resource and is also saved on its
                        // own through saveUserResourceToken.
                        resource.setActiveToken(resData);
                        repository.saveUserResource(email, resource);
                        repository.saveUserResourceToken(resData);
                    }

                    // remove any (stale) reservations that are no longer active
                    List<DbResource> allRes = repository.getAllUserResources();
                    List<String> delRes = new ArrayList<>();
                    for (DbResource r : allRes) {
                        delRes.add(r.getResourceIdBase64());
                    }
                    // Removing the ids seen in the response leaves only the stored ids absent from
                    // it. For example, stored A, B, C against a response of A, C leaves B.
                    delRes.removeAll(dups);
                    for (String d : delRes) {
                        // Each leftover id goes to deleteResourceIfVersion with 1 as the version
                        // argument.
                        repository.deleteResourceIfVersion(d, 1);
                    }

                } else {
                    // remove all current reservations
                    List<DbResource> delRes = repository.getAllUserResources();
                    // An empty array means no current reservations, so every stored resource goes
                    // to the same conditional delete.
                    for (DbResource d : delRes) {
                        repository.deleteResourceIfVersion(d.getResourceIdBase64(), 1);
                    }
                }

                return "RESULT_GET_CURRENT_RESERVATION_LIST_SUCCESSFUL";

            } else if (responseBody != null && responseBody.has(String.valueOf(403))) {
                return "RESULT_ACCESS_FORBIDDEN";

            } else if (responseBody != null && responseBody.has(String.valueOf(401))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            // The error is logged, wrapped in a BleException that is caught at once and logged
            // again, and the method then falls through to the failed code.
            AppUtil.logError("AsyncGetCurrentReservationList", "ERROR_GET_CURRENT_RESERVATION_LIST", e);
            try {
                throw new BleException(e);
            } catch (BleException exc) {
                AppUtil.logError("AsyncGetCurrentReservationList", exc.getMessage(), exc);
            }
        } catch (ParseException e) {
            // A date parse failure is only printed, and it also ends in the failed code.
            e.printStackTrace();
        }

        return "RESULT_GET_CURRENT_RESERVATION_LIST_FAILED";
    }

    @Override
    protected void onResult(String result) {

        // The callback runs before the result is logged.
        listener.onComplete(result);
        AppUtil.logInfo("AsyncGetCurrentReservationList", result);
    }

    /**
     * Returns null when the key is missing or holds JSON null, and its string value otherwise. It
     * tells an absent release time apart from a present one.
     */
    private String optStringOrNull(JSONObject obj, String key) {
        return obj.isNull(key) ? null : obj.optString(key);
    }
}
