/*
 * Sends a batch of event logs for one resource to the server as a maintenance report and records
 * each log's delivery state in the preference store. The constructor takes the resource id and
 * serial number from the first log and loads the resource's latest access status and account id.
 * buildPayload merges the logs' latch values into one JSON body. runInBackground posts it and
 * saves each log as DELIVERED or NOT_DELIVERED depending on the status, and onResult forwards the
 * result to the ResultListener and logs it.
 */
package app.api;

import app.oblenex.OblenexApi;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;
import app.database.DbResource;
import app.database.EventLog;
import app.database.PreferenceStore;
import app.database.ResourceStatus;

/**
 * AsyncMaintenance
 */

public class MaintenanceTask extends ApiTask {
    private final PreferenceStore store;
    private final ResultListener listener;
    private final String serialNumber;
    private final String resourceId;
    private final List<EventLog> logEntries;
    private final ResourceStatus resource;
    private DbResource deviceRecord;
    private int tokenId;

    /**
     * The list must be non-empty, since its first element is read; every log is reported under the
     * first log's resource id and serial number.
     */
    MaintenanceTask(ResultListener listener, List<EventLog> deviceLogs) {
        this.store = PreferenceStore.getInstance(AppUtil.getContext());
        this.resourceId = deviceLogs.get(0).getResourceId();
        this.listener = listener;
        this.serialNumber = deviceLogs.get(0).getSerialNr();
        this.logEntries = deviceLogs;
        // Latest access log of the resource; its priority supplies the status name in the payload.
        this.resource = store.getLatestAccessLog(resourceId);
        deviceRecord = store.getUserResourceById(resourceId);
        tokenId = deviceRecord.getAccountId();
    }

    private JSONObject buildPayload() {
        JSONObject payload = new JSONObject();
        JSONArray logLatches = new JSONArray();
        // Latch values already added, so each value enters the logs array once across all entries.
        ArrayList<String> seenLatches = new ArrayList<>();

        try {
            String status = AppUtil.getPermissionResultName(resource.getPriority());


           for (int i = 0; i < logEntries.size(); i++) {
               AppUtil.logInfo("AsyncMaintenance", "Processing log " + String.valueOf(logEntries.get(i)));

               // Each log's data is bracketed, comma-separated text. Brackets are stripped and the
               // rest is split, so "[a,b]" then "[b,null,c]" give logs a, b, c, with "null" items
               // dropped.
               String[] latches = logEntries.get(i).getData().replaceAll("[\\[\\]]","").split(",");
                for (String latch : latches) {

                    if (latch.equals("null") || seenLatches.contains(latch)) {
                        continue;
                    }
                    logLatches.put(latch);
                    seenLatches.add(latch);
                }
                // "logs" is rewritten on every pass, so the final body holds the array built from
                // all entries. The other fields are written only for the last entry.
                if (logLatches.length() == 0) {
                    payload.put("logs", new JSONArray());
                    if (i == logEntries.size()-1) {
                        payload.put("serialNumber", serialNumber);
                        // With no latches, a missing battery level is sent as the number 0, and
                        // alarm is sent as true only when the last log has an alarm value;
                        // otherwise alarm is left out.
                        if (logEntries.get(i).getBatteryLevel() == null)
                            payload.put("batteryLevel", 0);
                        else
                            payload.put("batteryLevel", logEntries.get(i).getBatteryLevel() + "");
                        if (logEntries.get(i).getAlarm() != null)
                            payload.put("alarm", true);
                        payload.put("resourceId", AppUtil.base64ToHex(resourceId).toUpperCase());
                        payload.put("status", status);
                    }
                } else {
                    payload.put("logs", logLatches);
                    if (i == logEntries.size()-1) {
                        payload.put("serialNumber", serialNumber);
                        // With latches present, battery level and alarm are sent as the text of
                        // the last log's values, which becomes "null" when a value is missing.
                        payload.put("batteryLevel", logEntries.get(i).getBatteryLevel() + "");
                        payload.put("alarm", logEntries.get(i).getAlarm() + "");
                        payload.put("resourceId", AppUtil.base64ToHex(resourceId).toUpperCase());
                        payload.put("status", status);
                    }
                }
            }
        }   catch (JSONException e) {
            AppUtil.logError("AsyncMaintenance", e.getMessage(), e);
        }

        return payload;
    }

    @Override
    protected String runInBackground(URL... urls) {
        ServerConnection sc = new ServerConnection();
        // The payload is built here, inside the background call, and posted with the resource's
        // account id.
        JSONObject response = sc.send("POST", tokenId, buildPayload(), urls);

        if ((response != null) && (response.has(String.valueOf(HttpsURLConnection.HTTP_OK)))) {
            for (EventLog log : logEntries) {
                store.saveResourceMaintenanceData(log,"DELIVERED", String.valueOf(HttpsURLConnection.HTTP_OK), new Date().getTime());
            }
            // Every log is first saved as DELIVERED with code 200, then delivered data for this
            // resource is deleted; the raw response JSON text is the result.
            store.deleteDeliveredMaintenanceData(resourceId);
            return String.valueOf(response);

        } else if ((response != null) && ((response.has(String.valueOf(HttpsURLConnection.HTTP_GONE)) || response.has(String.valueOf(HttpsURLConnection.HTTP_NOT_FOUND))))) {
            // When the diagnostic preference is on, an error report is also sent.
            if (Preferences.getInstance().getBoolean("diagnostic.enabled")) {
                OblenexApi.ErrorReport.sendMessage("MAINTENANCE_ERROR_" + 1 + "_INVALID_SERIAL_NUMBER", true);
            }
            // On 410 or 404, logs that already carried 404 or 410 are counted; once the count
            // reaches 4, stored data with server error 404 for this resource is deleted. Each log
            // is then saved as NOT_DELIVERED with code 404.
            int count = 0;
            int clean_up_threshold = 4;
            for (EventLog log : logEntries) {

                String errorCode = log.getServerErrorCode();
                if (errorCode.equals(String.valueOf(HttpsURLConnection.HTTP_NOT_FOUND)) || errorCode.equals(String.valueOf(HttpsURLConnection.HTTP_GONE)))
                    ++count;
                if (count == clean_up_threshold)
                    store.deleteMaintenanceDataWithServerError(resourceId, String.valueOf(HttpsURLConnection.HTTP_NOT_FOUND));
                store.saveResourceMaintenanceData(log,"NOT_DELIVERED", String.valueOf(HttpsURLConnection.HTTP_NOT_FOUND), new Date().getTime());
            }
            return String.valueOf(response);

        } else if ((response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_FORBIDDEN)))) {
            for (EventLog log : logEntries) {
                store.saveResourceMaintenanceData(log,"NOT_DELIVERED", "NO_RESPONSE_CODE", new Date().getTime());
            }
            return "RESULT_ACCESS_FORBIDDEN";
        } else if ((response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED)))) {
            for (EventLog log : logEntries) {
                store.saveResourceMaintenanceData(log,"NOT_DELIVERED", "NO_RESPONSE_CODE", new Date().getTime());
            }
            return "RESULT_AUTH_TOKEN_EXPIRED";
        } else {
            // A null reply or any other status marks every log NOT_DELIVERED with no response
            // code.
            for (EventLog log : logEntries) {
                store.saveResourceMaintenanceData(log,"NOT_DELIVERED", "NO_RESPONSE_CODE", new Date().getTime());
            }
            return "RESULT_MAINTENANCE_FAILED";
        }
    }

    @Override
    protected void onResult(String result) {
        listener.deliver(result);
        AppUtil.logInfo("AsyncMaintenance", result);
    }

    interface ResultListener {
        void deliver(String result);
    }
}
