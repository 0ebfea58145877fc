/*
 * Replaces the stored resource types with the list from a GET request. On a 200 response all
 * stored types are deleted, then each array element is mapped to a ResourceFlags and saved. Other
 * responses return RESULT_ codes and leave the stored types untouched.
 */
package app.api;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
import app.database.ResourceFlags;
import app.logic.BleException;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceTypesTask extends ApiTask {

    private PreferenceStore repository;

    ResourceTypesTask() {
        repository = PreferenceStore.getInstance(AppUtil.getContext());
    }

    @Override
    protected String runInBackground(URL... params) {

        try {
            ServerConnection connection = new ServerConnection();

            // Id 0 is passed here, where the role-scoped tasks pass a stored account id.
            JSONObject responseBody  = connection.send("GET", 0, null, params);

            if (responseBody != null && responseBody.has(String.valueOf(200))) {
                JSONArray resourceTypes = new JSONArray(responseBody.getString(String.valueOf(200)));

                // The delete runs only after the body parses as an array, so a malformed body
                // keeps the old types. An empty array leaves none. A non-object element throws
                // after the earlier elements were saved.
                repository.deleteResourceTypes();

                for (int i = 0; i < resourceTypes.length(); i++) {
                    JSONObject obj = resourceTypes.getJSONObject(i);

                    ResourceFlags typeObj = new ResourceFlags();

                    // opt getters give "" or false for missing keys, so absent fields never fail
                    // the fetch.
                    typeObj.setManufacturer(obj.optString("manufacturer"));
                    typeObj.setName(obj.optString("name"));
                    typeObj.setHasSoftToken(obj.optBoolean("softToken"));
                    typeObj.setHasSequence(obj.optBoolean("sequence"));
                    typeObj.setHasBle(obj.optBoolean("hasBle"));
                    typeObj.setHasNfc(obj.optBoolean("hasNfc"));
                    typeObj.setDescription(obj.optString("description"));
                    typeObj.setPinEnabled(obj.optBoolean("pinEnabled"));
                    typeObj.setCanHaveAnyUserMode(obj.optBoolean("canHaveAnyUserMode"));
                    typeObj.setFriendlyName(obj.optString("friendlyName"));
                    typeObj.setWifiCapable(obj.optBoolean("wifiCapable"));
                    typeObj.setImageUrl(obj.optString("resourcePictureURL"));
                    typeObj.setBatteryPowered(obj.optBoolean("batteryPowered"));

                    // Each raw entry is logged just before its save.
                    AppUtil.logInfo("AsyncGetResourceTypeList", String.valueOf(resourceTypes.get(i)));
                    repository.saveResourceType(typeObj);
                }

                return "RESULT_GET_RESOURCE_TYPE_LIST_SUCCESSFUL";

            } else if (responseBody != null && responseBody.has(String.valueOf(403))) {
                return "RESULT_ACCESS_FORBIDDEN";

            } else if (responseBody != null && responseBody.has(String.valueOf(401))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            // The error is logged, wrapped in BleException, caught at once and logged again, and
            // the method then returns the failed code.
            AppUtil.logError("AsyncGetResourceTypeList", "ERROR_GET_RESOURCE_TYPE_LIST", e);
            try {
                throw new BleException(e);
            } catch (BleException exc) {
                AppUtil.logError("AsyncGetResourceTypeList", exc.getMessage(), exc);
            }
        }
        return "RESULT_GET_RESOURCE_TYPE_LIST_FAILED";
    }

    @Override
    protected void onResult(String result) {
        // Only logs; there is no callback, so callers read the outcome through getResult.
        AppUtil.logInfo("AsyncGetResourceTypeList", String.valueOf(result));
    }
}
