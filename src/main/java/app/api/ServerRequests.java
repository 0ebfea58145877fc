package app.api;

import java.util.List;

import app.ble.util.AppUtil;
import app.database.EventLog;
import app.database.ResourceAuth;
import app.database.ResourceDetails;
import app.database.ResourceQuery;
import app.database.UserProfile;

/**
 * Builds one request task per call and runs it against a URL from ServerUrls. Methods that end in
 * getResult() return that string to the caller. The void methods pass the outcome only through the
 * supplied ValueCallback.
 */
abstract class ServerRequests {


	public String editPersonalInfo(UserProfile personalInfo) {
		// The completion handler does nothing, so the caller sees the outcome only through the
		// returned string.
		return new EditPersonalInfoTask(ServerRequests::ignoreEditResponse, personalInfo).execute2(ServerUrls.myProfileUrl).getResult();
	}

	/**
	 * The outcome reaches the caller only through valueCallback. The string is also returned
	 * because ReservationsCallback.onComplete must return a String.
	 */
	public void fetchWithCallback(final ValueCallback valueCallback) {
		new CurrentReservationsTask(AppUtil.getContext(), new CurrentReservationsTask.ReservationsCallback() {
			@Override
			public String onComplete(String st) {
				valueCallback.onValue(st);
				return st;
			}
		}).execute2(ServerUrls.currentReservationUrl);
	}

	public String fetchStatus() {
		return new PersonalInfoTask(ServerRequests::ignoreStatusResponse).execute2(ServerUrls.myProfileUrl).getResult();
	}

	public String fetchByLocation(long resourceId, String address) {
		// resourceId goes in as an encoded path segment appended to the configuration update URL.
		return new GetResourceUpdateConfigTask(ServerRequests::ignoreLocationResponse, resourceId, address).execute2(ServerUrls.appendEncodedPath(ServerUrls.resourceConfigurationUpdateUrl, String.valueOf(resourceId))).getResult();
	}

	public String fetchByLocationId(int locationId) {
		// The query string is passed to appendPath as literal text. For example, locationId 12
		// adds "?locationId=12".
		return new GetResourceUpdateListTask(ServerRequests::ignoreLocationIdResponse).execute2(ServerUrls.appendPath(ServerUrls.resourceUpdateListUrl, "?locationId=" + locationId)).getResult();
	}

	public String fetchAll() {
		return new GetResourceUpdateLocationTask(ServerRequests::ignoreScheduleResponse).execute2(ServerUrls.resourceUpdateLocationUrl).getResult();
	}

	public String fetchConfig() {
		return new GetMyAccountsTask(ServerRequests::ignoreConfigResponse).execute2(ServerUrls.myAccountsUrl).getResult();
	}

	public String postPair(String username, String password) {
		return new LoginTask(ServerRequests::ignorePairResponse, username, password).execute2(ServerUrls.loginUrl).getResult();
	}

	public String updateAccount(String clientId, String redirectUri, String grantType, String refreshToken, String deviceId) {
		return new UpdateAccountTask(ServerRequests::ignoreAccountResponse, clientId, redirectUri, grantType, refreshToken, deviceId).execute2(ServerUrls.oauthLoginUrl).getResult();
	}

	public String updateAccountAsync(String clientId, String redirectUri, String grantType, String refreshToken, String deviceId) {
		// This calls the task's runInBackground directly on the calling thread instead of going
		// through execute2.
		return new UpdateAccountTask(ServerRequests::ignoreAccountAsyncResponse, clientId, redirectUri, grantType, refreshToken, deviceId).runInBackground(ServerUrls.oauthLoginUrl);
	}

	public void sendPinNotification(ResourceAuth resourceAuth, String serverPairingEndpoint, final ValueCallback valueCallback) {
		// Only these two endpoint names send a request. Any other value returns without calling
		// valueCallback. A null endpoint throws here.
		if (serverPairingEndpoint.equals("PIN_DELIVERED_ENDPOINT")) {
			// The access token becomes the encoded last path segment of the URL.
			new PinNotificationTask(valueCallback::onValue, resourceAuth).execute2(ServerUrls.appendEncodedPath(ServerUrls.pinDeliveredUrl, resourceAuth.getAccessToken()));
		}
		else if (serverPairingEndpoint.equals("PIN_DELIVERY_FAILED_ENDPOINT")) {
			new PinNotificationTask(valueCallback::onValue, resourceAuth).execute2(ServerUrls.appendEncodedPath(ServerUrls.pinFailedUrl, resourceAuth.getAccessToken()));
		}
	}

	public String registerDevice(String username, String password, String fcmToken, String language, String country, String clientId, String redirectUri, String grantType) {
		return new RegisterDeviceTask(ServerRequests::ignoreDeviceResponse, username, password, fcmToken, language, country, clientId, redirectUri, grantType).execute2(ServerUrls.registerDeviceUrl).getResult();
	}

	public String deleteResource(String username) {
		return new DeleteResourceTask(ServerRequests::ignoreDeleteResponse, username).execute2(ServerUrls.bookedReleasingUrl).getResult();
	}

	public String reserveResource(String username, long resourceId, long organizationId) {
		return new ReserveResourceTask(ServerRequests::ignoreReserveResponse, username, resourceId, organizationId).execute2(ServerUrls.reserveUrl).getResult();
	}

	public String updateSetting(String username, String rootPrivateKey) {
		return new ChangePasswordTask(ServerRequests::ignoreVoidResponse, username, rootPrivateKey).execute2(ServerUrls.changePasswordUrl).getResult();
	}

	public void synchronizeAccesses(ValueCallback valueCallback) {
		// The sync outcome goes to valueCallback and is also returned, because AccessesCallback
		// must return a String.
		new SynchronizeAccessesTask(st -> forwardResponse(valueCallback, st)).execute2(ServerUrls.synchronizeUrl);
	}

	public String confirmReservation(String username, boolean confirmed) {
		return new ConfirmResourceReservationTask(ServerRequests::ignoreConfirmResponse, username, confirmed).execute2(ServerUrls.confirmReservationUrl).getResult();
	}

	public String changeMode(String username, String serverAddr, String bookingTime) {
		return new UpdateReservationStatusTask(ServerRequests::ignoreSyncResponse, username, serverAddr, bookingTime).execute2(ServerUrls.updateResourceStatusUrl).getResult();
	}

	public String continueResource(String username) {
		return new ContinueResourceReservationTask(ServerRequests::ignoreContinueResponse, username).execute2(ServerUrls.continueReservationUrl).getResult();
	}

	/**
	 * The ignore* handlers are deliberately empty. Their callers read the outcome from getResult()
	 * instead.
	 */
	private static void ignoreVoidResponse(String st) {

	}

	private static void ignoreConfirmResponse(String st) {

	}

	private static void ignoreContinueResponse(String st) {

	}

	private static void ignoreEditResponse(String st) {

	}

	/**
	 * Returns null for any input. Used as the discard callback in fetchAccessesAsync.
	 */
	private static String emptyStringResult(String st) {
		return null;
	}

	private static void ignoreStatusResponse(String st) {

	}

	/**
	 * Returns null for any input. Used as the discard callback in fetchResourceNames.
	 */
	private static String nullStringResult(String st) {
		return null;
	}

	private static void ignoreLocationResponse(String st) {

	}

	private static void ignoreLocationIdResponse(String st) {

	}

	private static void ignoreScheduleResponse(String st) {

	}

	private static void ignoreConfigResponse(String st) {

	}

	private static void ignorePairResponse(String st) {

	}

	private static void ignoreAccountResponse(String st) {

	}

	private static void ignoreAccountAsyncResponse(String st) {

	}

	private static void ignoreDeviceResponse(String st) {

	}

	private static void ignoreDeleteResponse(String st) {

	}

	private static void ignoreReserveResponse(String st) {

	}

	/**
	 * Hands the result to the callback, then returns it unchanged to satisfy AccessesCallback.
	 */
	private static String forwardResponse(ValueCallback valueCallback, String result) {
		valueCallback.onValue(result); return result;
	}

	/**
	 * Returns null for any input. Used as the discard callback in fetchSetTime.
	 */
	private static String nullStringResult2(String st) {
		return null;
	}

	private static void ignoreSyncResponse(String st) {

	}

	public String fetchAccessesAsync() {
		// The context-taking constructor is used here, and the callback discards the string, so
		// only getResult() carries it.
		return new CurrentReservationsTask(AppUtil.getContext(), s -> ServerRequests.emptyStringResult(s)).execute2(ServerUrls.currentReservationUrl).getResult();
	}

	public String fetchProfile() {
		return new InstallationListTask().execute2(ServerUrls.installationListUrl).getResult();
	}

	public String fetchLocationCategories(int type) {
		return new ReservationLocationsTask(type).execute2(ServerUrls.listReservationLocationsUrl).getResult();
	}

	public String fetchFloorsByCategory(long locationId, int roleId, long categorySetId) {
		return new ReservationResourcesTask(roleId).execute2(ServerUrls.appendPath(ServerUrls.findResourcesUrl, "?locationId="+locationId+"&categorySetId="+categorySetId)).getResult();
	}

	public String fetchFloorsByLocation(long locationId, int roleId, long floorId) {
		return new ReservationResourcesTask(roleId).execute2(ServerUrls.appendPath(ServerUrls.findResourcesUrl, "?locationId="+locationId+"&floorId="+floorId)).getResult();
	}

	public String submitLogs(List<String[]> logs) {
		return new AccountListTask(logs).execute2(ServerUrls.nfcUrl).getResult();
	}

	public String fetchResourceNames() {
		return new ResourceScheduleTask(AppUtil.getContext(), s -> ServerRequests.nullStringResult(s)).execute2(ServerUrls.currentUserScheduleUrl).getResult();
	}

	public String fetchUserInfo() {
		return new ResourceTypesTask().execute2(ServerUrls.resourceTypeUrl).getResult();
	}

	public void uploadList(List<EventLog> eventLogs, ValueCallback valueCallback) {
		new MaintenanceTask(valueCallback::onValue, eventLogs).execute2(ServerUrls.maintenanceUrl);
	}

	public void uploadFirmware(byte[] zipped, byte[] md5sum, ValueCallback valueCallback) {
		new ResourceDeliveryStatusTask(valueCallback::onValue, zipped, md5sum).execute2(ServerUrls.receiptUrl);
	}

	public String sendUpdate(int categorySetId, String pin, boolean preferred, String comment) {
		return new InstallationResultTask(categorySetId, pin, preferred, comment).execute2(ServerUrls.resourceCompleteUrl).getResult();
	}

	public String sendTimestamp(long installationId, String serialNumber) {
		return new ResourceUpdateResultTask(installationId, serialNumber).execute2(ServerUrls.resourceUpdateCompleteUrl).getResult();
	}


	public String sendDevice(int categorySetId, ResourceDetails resourceDetails) {
		return new AddNewResourceTask(categorySetId, resourceDetails).execute2(ServerUrls.newResourceUrl).getResult();
	}

	public String fetchFromResource(String value, ValueCallback valueCallback) {
		// value becomes an encoded path segment. The result is returned, and SetTimeTask's
		// onResult also passes it to valueCallback.
		return new SetTimeTask(valueCallback::onValue).execute2(ServerUrls.appendEncodedPath(ServerUrls.setTimeUrl, value)).getResult();
	}

	public void sendDeviceInfo(ResourceQuery blackList, ValueCallback valueCallback) {
		new BlackListDeliveryTask(valueCallback::onValue, blackList).execute2(ServerUrls.blackListDeliveredUrl);
	}

	public String fetchSetTime() {
		// Uses the Context constructor with a discarding callback, so the outcome is only the
		// returned string.
		return new SynchronizeAccessesTask(AppUtil.getContext(), s -> ServerRequests.nullStringResult2(s)).execute2(ServerUrls.synchronizeUrl).getResult();
	}

	public void sendDeviceRecord(ResourceDetails resourceDetails, ValueCallback valueCallback) {
		new DeviceInfoTask(valueCallback::onValue, resourceDetails).execute2(ServerUrls.deviceInfoUrl);
	}
}
