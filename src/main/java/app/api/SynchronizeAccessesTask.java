/*
 * Downloads the user's full set of resource accesses with GET and rewrites the local store from
 * them. It acts only on HTTP 200 with a "resources" key, and first queues a resend of undelivered
 * data on the main handler. For each resource it replaces the stored record, blacklist,
 * undelivered pin codes and token list with what the server sent. It then passes to
 * deleteResourceIfVersion with version 0 every stored resource missing from the response, or every
 * stored resource when the list is empty. A parse error stops the loop, but entries already
 * written stay written.
 */
package app.api;

import android.content.Context;

import fi.oblenex.service.server.communication.SendUndeliveredMaintenanceData;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;
import app.database.ResourceAuth;
import app.database.ResourceQuery;
import app.database.TokenInfo;
import app.logic.BleException;

class SynchronizeAccessesTask extends ApiTask {

	/**
	 * Both fields are set by either constructor and are not changed afterwards.
	 */
	private AccessesCallback callback;
	private PreferenceStore store;

	SynchronizeAccessesTask(AccessesCallback handler) {
		this.callback = handler;
		this.store = PreferenceStore.getInstance(AppUtil.getContext());
	}

	private static void sendUndeliveredData() {
		// The five resend calls run in this order on a single instance.
		SendUndeliveredMaintenanceData deliverUndeliveredMaintenanceData = new SendUndeliveredMaintenanceData();
		deliverUndeliveredMaintenanceData.resendUndeliveredPinDeliveries();
		deliverUndeliveredMaintenanceData.resendUndeliveredLogs();
		deliverUndeliveredMaintenanceData.resendScheduledDeliveries();
		deliverUndeliveredMaintenanceData.resendUndeliveredReports();
		deliverUndeliveredMaintenanceData.resendUndeliveredReservations();
	}

	@Override
	protected String runInBackground(URL... urls) {
		try {
			ServerConnection connection = new ServerConnection();
			JSONObject dataJson = connection.send("GET", 0, null, urls);

			if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
				JSONObject json = new JSONObject(dataJson.getString(String.valueOf(HttpURLConnection.HTTP_OK)));
				if (json.has("resources")) {
					// The resend is queued on the main handler, so it runs apart from the store
					// updates below rather than strictly before them.
					AppUtil.getMainHandler().post(() -> {
						sendUndeliveredData();
					});
					// userId is required; getString throws if it is missing. Every resource below
					// is saved under this id.
					String userId = json.getString("userId");
					JSONArray resources = json.getJSONArray("resources");
					List<String> maintenance;
					List<String> tags;


					// idList gathers the base64 id of each resource in the response for the
					// stale-resource cleanup after the loop.
					List<String> idList = new ArrayList<>();
					if (resources.length() != 0) {
						for (int i = 0; i < resources.length(); i++) {

							JSONObject currentResource = resources.getJSONObject(i); //a single resource

							AppUtil.logInfo("AsyncSynchronizeAccesses", currentResource.optString("resourceId"));

							DbResource resource = new DbResource();

							// The server sends the id as hex, and the store keys on the base64
							// form.
							String resourceId = AppUtil.hexToBase64(currentResource.getString("resourceId"));
							resource.setResourceId(resourceId);
							idList.add(resourceId);

							// getString throws when macAddress is missing, which aborts the sync.
							// The check below leaves the MAC unset when it is empty or the text
							// "null".
							String macAddress = currentResource.getString("macAddress").toUpperCase();

							//insert a colon after every two characters
							if (macAddress != null && !"null".equalsIgnoreCase(macAddress) && !macAddress.isEmpty()) {
								// The regex matches each two characters that still have a
								// character after them, so "AABBCCDDEEFF" becomes
								// "AA:BB:CC:DD:EE:FF" with no trailing colon.
								resource.setMacAddress(macAddress.replaceAll(".{2}(?=.)", "$0:"));
							}

							resource.setDescription(currentResource.getString("description"));
							resource.setAddress(currentResource.getString("address"));

							//optional
							resource.setLocationName(currentResource.optString("locationName"));
							// The optional fields fall back to "" or 0 when missing, while the
							// getString fields around them throw and end the whole sync as failed.
							resource.setLocationId(currentResource.optInt("locationId"));

							resource.setFloor(currentResource.optString("floor"));
							resource.setDoorId(currentResource.optString("doorId"));

							resource.setKeyProvider(currentResource.getString("keyProvider"));
							resource.setAdditionalInfo(currentResource.getString("additionalInfo"));

							String operationMode = currentResource.optString("operationMode");

							resource.setReservationOperationMode(operationMode);

							resource.setLatitude(currentResource.getString("latitude"));
							resource.setLongitude(currentResource.getString("longitude"));
							resource.setAccountId(currentResource.optInt("accountId"));
							resource.setAccountName(currentResource.optString("accountName"));

							resource.setSupportEmail(currentResource.optString("supportEmail"));
							resource.setSupportNumber(currentResource.optString("supportNumber"));


							String serialNumber = currentResource.optString("serialNumber");

							// The serial number is converted from hex to base64 only when it is
							// present, not empty and not the text "null".
							if (serialNumber != null && !"null".equalsIgnoreCase(serialNumber) && !serialNumber.isEmpty()) {
								resource.setSerialNumber(AppUtil.hexToBase64(serialNumber));
							}


							if (currentResource.has("softToken")) {
								// softToken is false unless the server sends it, and then
								// getBoolean must parse it.
								resource.setSoftToken(currentResource.getBoolean("softToken"));
							} else {
								resource.setSoftToken(false);
							}

							// Every synced resource gets these fixed type and reservation status
							// values, whatever the response holds.
							resource.setResourceType(0);
							resource.setReservationStatus(5);

							// The resource record is saved before its blacklist, pin codes and
							// tokens, so a parse error after this point leaves the record saved
							// with only some of them.
							store.saveUserResource(userId, resource);

							// The old blacklist is always deleted, and a new one is saved only
							// when blackListPackage has entries. blackListVersion is still
							// required even when there is no package.
							store.deleteResourceBlackList(resourceId);

							JSONArray tagJson = currentResource.optJSONArray("blackListPackage");
							String blackListVersion = currentResource.getString("blackListVersion");

							if (tagJson != null && tagJson.length() > 0) {

								tags = new ArrayList<>();
								for (int j = 0; j < tagJson.length(); j++) {
									tags.add(tagJson.getString(j));
								}

								ResourceQuery resourceQuery = new ResourceQuery();
								resourceQuery.setResourceId(resourceId);


								resourceQuery.setTags(tags);
								resourceQuery.setVersion(blackListVersion);

								// The same blacklist is stored with both statuses, to the server
								// and to the resource, as NOT_DELIVERED.
								store.saveBlackListServerStatus(resourceQuery, "NOT_DELIVERED");
								store.saveBlackListResourceStatus(resourceQuery, "NOT_DELIVERED");
							}
							// Undelivered pin codes for this resource are removed before any new
							// maintenance entry is saved, so pins that were never sent are
							// dropped.
							List<ResourceAuth> resourcePinCodes = store.getUndeliveredPinCodes(resourceId);

							for (ResourceAuth resourceAuth : resourcePinCodes) {
								store.deleteResourcePinCode(resourceId, resourceAuth.getIssuer());
							}

							// A missing maintenanceId gives "", which is then stored as the
							// issuer.
							String deviceProvider = currentResource.optString("maintenanceId");
							JSONArray maintenanceJsonArray = currentResource.optJSONArray("maintenance");

							if (maintenanceJsonArray != null && maintenanceJsonArray.length() > 0) {

								maintenance = new ArrayList<>();

								for (int j = 0; j < maintenanceJsonArray.length(); j++) {

									// String.valueOf turns any element, numbers included, into
									// text.
									maintenance.add(String.valueOf(maintenanceJsonArray.get(j)));
								}

								ResourceAuth resourceAuth = new ResourceAuth();
								resourceAuth.setAccessToken(resourceId); //resource id
								resourceAuth.setIssuer(deviceProvider);

								resourceAuth.setScopes(maintenance);

								// The same ResourceAuth is saved through both store methods, each
								// with status NOT_DELIVERED.
								store.saveResourcePinCode(resourceAuth, "NOT_DELIVERED");

								store.savePinCodes(resourceAuth, "NOT_DELIVERED");


							}

							//update resource token list
							JSONArray tokens = currentResource.getJSONArray("tokens");
							// "tokens" is required, and the old tokens are deleted only after the
							// array has been read, so a missing key throws before anything is
							// deleted.
							store.deleteUserResourceToken(resourceId);

							if (tokens.length() >= 1) {

								for (int j = 0; j < tokens.length(); j++) {

									JSONObject tkn = tokens.getJSONObject(j);

									TokenInfo token = new TokenInfo();
									token.setResourceId(resourceId);
									// The token gets the upper-case MAC without colons, not the
									// formatted value.
									token.setMacAddress(macAddress);
									// Each token string is decoded from base64 into bytes.
									token.setData(AppUtil.base64ToBytes(tkn.getString("token")));
									token.setType(TokenInfo.TokenType.REGULAR_TOKEN);
									//token not before date, start of the validity period
									token.setValidFrom(tkn.getString("notBefore"));
									//token not after date, end of the validity period
									token.setValidUntil(tkn.getString("notAfter"));
									// optInt gives 0 when scheduleId or exceptionGroupId is
									// missing.
									token.setScheduleId(tkn.optInt("scheduleId"));
									token.setExceptionGroupId(tkn.optInt("exceptionGroupId"));

									store.saveUserResourceToken(token);
								}
							}
						}

						// Stale resources are found by set difference: if the stored ids are {A,
						// B, C} and the response has {A, C}, only B is passed to
						// deleteResourceIfVersion with version 0.
						List<DbResource> resourceList = store.getAllUserResources();
						List<String> storedIds = new ArrayList<>();

						for (DbResource resource : resourceList) {
							storedIds.add(resource.getResourceIdBase64());
						}

						storedIds.removeAll(idList);

						for (String id : storedIds) {
							store.deleteResourceIfVersion(id, 0);
						}

					} else {
						// An empty resources array counts as holding no accesses, so every stored
						// resource is passed to deleteResourceIfVersion with version 0.
						List<DbResource> resourceList = store.getAllUserResources();

						for (DbResource resource : resourceList) {
							store.deleteResourceIfVersion(resource.getResourceIdBase64(),0);
						}
					}
					return "RESULT_SYNCHRONIZATION_ACCESSES_SUCCESSFUL";
				}
			} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
				return "RESULT_ACCESS_FORBIDDEN";
			} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
				return "RESULT_AUTH_TOKEN_EXPIRED";
			}
		} catch (JSONException e) {
			// Any JSON error, whether in a required field, the user id or the body, ends the sync
			// here and falls to the failed result.
			AppUtil.logError("AsyncSynchronizeAccesses", "ERROR_SYNCHRONIZE_ACCESS", e);
			try {
				throw new BleException(e);
			} catch (BleException bleException) {
				AppUtil.logError("AsyncSynchronizeAccesses", bleException.getMessage(), bleException);
			}

		}
		// This is also reached for a null response, a 200 without "resources", or any status other
		// than 403 and 401.
		return "RESULT_SYNCHRONIZATION_ACCESSES_FAILED";
	}

	@Override
	protected void onResult(String result) {
		// The String returned by onComplete is not used here.
		callback.onComplete(result);
		AppUtil.logInfo("AsyncSynchronizeAccesses", String.valueOf(result));
	}

	/**
	 * This constructor takes the Context used for the store lookup, while the other one uses
	 * AppUtil.getContext().
	 */
	SynchronizeAccessesTask(Context context, AccessesCallback callback) {
		this.callback = callback;
		this.store = PreferenceStore.getInstance(context);
	}

	interface AccessesCallback {
		String onComplete(String result);
	}
}
