/*
 * Fetches pending installation requests for the installer role and stores each one as a
 * ResourceMessage. The 200 body is parsed as a JSON object. Only when that object holds an
 * "installationRequests" array does the code call purgeTestingInstallationData and save the
 * entries. A 200 body without that key falls through to the failed code, as do a null response and
 * unknown status keys.
 */
package app.api;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
import app.database.ResourceMessage;
import app.logic.BleException;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallationListTask extends ApiTask {

    private final PreferenceStore repository;
    /**
     * Read once at construction from the stored ROLE_INSTALLER account id and sent with the
     * request.
     */
    private final int installerRoleId;

    InstallationListTask() {
        repository = PreferenceStore.getInstance(AppUtil.getContext());
        installerRoleId = repository.getAccountId("ROLE_INSTALLER");
    }

    @Override
    protected String runInBackground(URL... params) {

        try {
            ServerConnection connection = new ServerConnection();

            JSONObject responseBody = connection.send("GET", installerRoleId, null, params);

            if (responseBody != null && responseBody.has(String.valueOf(200))) {
                JSONObject installationMessages = new JSONObject(responseBody.getString(
                        String.valueOf(200)));

                if (installationMessages.has("installationRequests")) {
                    JSONArray jsonArray = installationMessages.getJSONArray("installationRequests");

                    // The purge runs before any entry is read, so an empty array still purges. A
                    // JSON error in a later entry leaves the purge done and only the earlier
                    // entries saved.
                    repository.purgeTestingInstallationData();

                    if (jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            ResourceMessage resourceMessage = new ResourceMessage();
                            String resourceId = jsonObject.getString("resourceId"); // extract resource id
                            // A "null" resource id skips the conversion and leaves the message's
                            // resource id unset.
                            if (resourceId != null && !resourceId.equals("null")) {
                                // The id is decoded from base64 and passed through hex and back
                                // before it is read as text.
                                byte[] resData = AppUtil.base64ToBytes(resourceId);
                                resData = AppUtil.hexToBytes(AppUtil.bytesToHex(resData));
                                // The decoded base64 is read as UTF-8 text and passed to
                                // hexToBase64, so the resource id depends on that text being hex.
                                resourceMessage.setResourceId(AppUtil.base64ToBytes(AppUtil.hexToBase64(new String(resData, StandardCharsets.UTF_8))));
                            }
                            // Every field from here on uses getString or getInt, so a missing key
                            // throws JSONException and ends the fetch with the failed code.
                            resourceMessage.setId(jsonObject.getInt("id"));

                            String serial = jsonObject.getString("serialNumber");
                            // A JSON null serial leaves the serial number unset.
                            if (serial != null && !"null".equalsIgnoreCase(serial)) {
                                resourceMessage.setSerialNumber(serial);
                            }
                            resourceMessage.setAdditionalInfo(jsonObject.getString("additionalInfo"));
                            resourceMessage.setFirmwareInfo(jsonObject.getString("firmware"));
                            resourceMessage.setDoorId(jsonObject.getString("doorId"));
                            resourceMessage.setDoorPositionDescription(jsonObject.getString("doorPositionDescription"));
                            resourceMessage.setMessage(jsonObject.getString("installationRequestMessage"));
                            resourceMessage.setInstallationStatus(jsonObject.getString("installationStatus"));
                            resourceMessage.setManufacturer(jsonObject.getString("manufacturer"));
                            resourceMessage.setModelInfo(jsonObject.getString("modelInfo"));
                            resourceMessage.setAccountName(jsonObject.getString("accountName"));

                            repository.saveInstallationRequest(resourceMessage);
                        }
                    }

                    return "RESULT_GET_INSTALLATION_LIST_SUCCESSFUL";
                }
            } else if (responseBody != null && responseBody.has(String.valueOf(403))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (responseBody != null && responseBody.has(String.valueOf(401))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            // The error is logged, wrapped in BleException, caught at once and logged again, and
            // the method then falls through to the failed code.
            AppUtil.logError("AsyncGetInstallationList", "ERROR_GET_INSTALLATION_LIST", e);
            try {
                throw new BleException(e);
            } catch (BleException exc) {
                AppUtil.logError("AsyncGetInstallationList", exc.getMessage(), exc);
            }
        }
        return "RESULT_GET_INSTALLATION_LIST_FAILED";
    }

    @Override
    protected void onResult(String result) {
        // Only logs the result. This task has no callback, so callers read the outcome through
        // getResult.
        AppUtil.logInfo("AsyncGetInstallationList", String.valueOf(result));
    }
}
