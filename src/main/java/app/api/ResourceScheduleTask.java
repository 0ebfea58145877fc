/*
 * Downloads schedule and exception-day data and rewrites the stored copies. On a 200 response the
 * stored schedules and exceptions are cleared first. Each array element then gives one saved
 * KeyBundle per rule and one saved KeyEntry per exception day. Fields go into generically named
 * setters, so reading the stored data means following the mapping below. onResult passes the code
 * to the callback, whose return value is ignored.
 */
package app.api;

import android.content.Context;

import app.ble.util.AppUtil;
import app.database.KeyBundle;
import app.database.KeyEntry;
import app.database.PreferenceStore;
import app.logic.BleException;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ResourceScheduleTask extends ApiTask {

    private final PreferenceStore repository;
    private final ScheduleCallback listener;

    interface ScheduleCallback {
        String onComplete(String result);
    }

    ResourceScheduleTask(Context context, ScheduleCallback listener) {

        this.listener = listener;
        repository = PreferenceStore.getInstance(context);
    }

    @Override
    protected String runInBackground(URL... params) {

        try {

            ServerConnection connection = new ServerConnection();

            JSONObject responseBody = connection.send("GET", 0, null, params);

            if (responseBody != null && responseBody.has(String.valueOf(200))) {
                JSONArray arrayResponse = new JSONArray(responseBody.getString(String.valueOf(200)));
                AppUtil.logInfo("AsyncGetResourceSchedule", " Resource schedule and exception day data received: " + arrayResponse);
                // The clear runs before any element is read. An empty array therefore leaves the
                // store cleared, and a JSON error in a later element leaves only what was saved
                // before it.
                repository.clearResourceExceptionsAndSchedules();

                if (arrayResponse.length() > 0) {
                    for (int i = 0; i < arrayResponse.length(); i++) {
                        JSONObject obj = arrayResponse.getJSONObject(i);

                        // map schedule
                        KeyBundle schedule = new KeyBundle();
                        // One KeyBundle per element is reused for every rule. The scheduleId stays
                        // in minLength, while each rule overwrites the other fields before its
                        // save.
                        schedule.setMinLength(obj.optInt("scheduleId"));
                        JSONArray rulesArray = obj.optJSONArray("rules");
                        // An element with no rules saves no schedule, so its scheduleId is not
                        // stored.
                        if (rulesArray != null && rulesArray.length() > 0) {
                            for (int l = 0; l < rulesArray.length(); l++) {
                                JSONObject rule = rulesArray.optJSONObject(l);
                                schedule.setMaxLength(rule.optInt("id"));    // rule id
                                schedule.setPrefix(rule.optString("name"));
                                schedule.setSuffix(rule.optString("fromDay"));
                                schedule.setFormat(rule.optString("toDay"));
                                schedule.setPattern(rule.optString("fromTime"));
                                schedule.setHint(rule.optString("toTime"));

                                repository.saveResourceSchedule(schedule);
                            }
                        }

                        // map exception days
                        KeyEntry exception = new KeyEntry();
                        // Exception days follow the same pattern. exceptionGroupId stays in
                        // version, while each day overwrites the other fields before its save; the
                        // day's accountId goes into length.
                        exception.setVersion(obj.optInt("exceptionGroupId"));
                        JSONArray exceptionArray = obj.optJSONArray("exceptionDays");
                        // An element with no exception days saves no KeyEntry for its group.
                        if (exceptionArray != null && exceptionArray.length() > 0) {
                            for (int k = 0; k < exceptionArray.length(); k++) {
                                JSONObject exceptionDay = exceptionArray.optJSONObject(k);
                                exception.setIndex(exceptionDay.optInt("id"));               // exceptionDay id
                                exception.setLength(exceptionDay.optInt("accountId"));
                                exception.setLabel(exceptionDay.optString("name"));
                                exception.setAlias(exceptionDay.optString("exceptionDate"));
                                exception.setDescription(exceptionDay.optString("fromTime"));
                                exception.setAlgorithm(exceptionDay.optString("toTime"));
                                repository.saveResourceException(exception);
                            }
                        }
                    }
                }
                return "RESULT_GET_RESOURCE_SCHEDULE_SUCCESSFUL";

            } else if (responseBody != null && responseBody.has(String.valueOf(403))) {
                return "RESULT_ACCESS_FORBIDDEN";

            } else if (responseBody != null && responseBody.has(String.valueOf(401))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            // The error is logged, wrapped in BleException, caught at once and logged again, and
            // the method then returns the failed code.
            AppUtil.logError("AsyncGetResourceSchedule", "ERROR_GET_RESOURCE_SCHEDULE", e);
            try {
                throw new BleException(e);
            } catch (BleException exc) {
                AppUtil.logError("AsyncGetResourceSchedule", exc.getMessage(), exc);
            }
        }
        return "RESULT_GET_RESOURCE_SCHEDULE_FAILED";
    }

    @Override
    protected void onResult(String result) {

        // Runs after runInBackground on the handler thread. The String the callback returns is
        // discarded.
        listener.onComplete(result);
        AppUtil.logInfo("AsyncGetResourceSchedule", String.valueOf(result));
    }
}
