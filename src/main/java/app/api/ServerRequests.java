/*
 * Gathers one method per server endpoint. Each method builds the matching task with its arguments
 * and executes it against a URL from ServerUrls, sometimes with a path segment or query string
 * added. Methods that return String call execute2(...).getResult() and mostly pass a static
 * handler that does nothing, because the caller gets the result as the return value.
 * fetchSetTimeCommand also passes the caller's ValueCallback. The void methods pass the caller's
 * ValueCallback and return nothing, so their result arrives only through that callback.
 * oauth2LoginOnCallingThread skips execute2 and calls runInBackground itself.
 */
package app.api;

import java.util.List;

import app.ble.util.AppUtil;
import app.database.EventLog;
import app.database.ResourceAuth;
import app.database.ResourceDetails;
import app.database.ResourceQuery;
import app.database.UserProfile;

abstract class ServerRequests {


	public String editPersonalInfo(UserProfile personalInfo) {
		// The result comes from getResult, and the task's callback is the no-op
		// ignoreEditResponse.
		return new EditPersonalInfoTask(ServerRequests::ignoreEditResponse, personalInfo).execute2(ServerUrls.myProfileUrl).getResult();
	}

	public void fetchCurrentReservations(final ValueCallback valueCallback) {
		// The anonymous callback forwards the result string to valueCallback and also returns it,
		// because ReservationsCallback.onComplete returns a String.
		new CurrentReservationsTask(AppUtil.getContext(), new CurrentReservationsTask.ReservationsCallback() {
			@Override
			public String onComplete(String st) {
				valueCallback.onValue(st);
				return st;
			}
		}).execute2(ServerUrls.currentReservationUrl);
	}

	public String fetchPersonalInfo() {
		return new PersonalInfoTask(ServerRequests::ignorePersonalInfoResponse).execute2(ServerUrls.myProfileUrl).getResult();
	}

	public String fetchResourceUpdateConfig(long ticketId, String resourceId) {
		// ticketId goes in as an encoded path segment appended to the configuration update URL.
		return new GetResourceUpdateConfigTask(ServerRequests::ignoreResourceUpdateConfigResponse, ticketId, resourceId).execute2(ServerUrls.appendEncodedPath(ServerUrls.resourceConfigurationUpdateUrl, String.valueOf(ticketId))).getResult();
	}

	public String fetchResourceUpdateList(int locationId) {
		// The query string is built by concatenation and passed to appendPath, not
		// appendEncodedPath; locationId 7 gives "?locationId=7".
		return new GetResourceUpdateListTask(ServerRequests::ignoreResourceUpdateListResponse).execute2(ServerUrls.appendPath(ServerUrls.resourceUpdateListUrl, "?locationId=" + locationId)).getResult();
	}

	public String fetchResourceUpdateLocations() {
		return new GetResourceUpdateLocationTask(ServerRequests::ignoreResourceUpdateLocationsResponse).execute2(ServerUrls.resourceUpdateLocationUrl).getResult();
	}

	public String fetchMyAccounts() {
		return new GetMyAccountsTask(ServerRequests::ignoreMyAccountsResponse).execute2(ServerUrls.myAccountsUrl).getResult();
	}

	public String login(String email, String password) {
		return new LoginTask(ServerRequests::ignoreLoginResponse, email, password).execute2(ServerUrls.loginUrl).getResult();
	}

	public String oauth2Login(String authDomain, String authToken, String refreshToken, String grantType, String redirectUri) {
		return new UpdateAccountTask(ServerRequests::ignoreOAuth2LoginResponse, authDomain, authToken, refreshToken, grantType, redirectUri).execute2(ServerUrls.oauthLoginUrl).getResult();
	}

	public String oauth2LoginOnCallingThread(String authDomain, String authToken, String refreshToken, String grantType, String redirectUri) {
		// runInBackground is called directly instead of execute2, so the request runs on the
		// calling thread and its return value is the result string itself.
		return new UpdateAccountTask(ServerRequests::ignoreOAuth2LoginOnCallingThreadResponse, authDomain, authToken, refreshToken, grantType, redirectUri).runInBackground(ServerUrls.oauthLoginUrl);
	}

	public void sendPinNotification(ResourceAuth resourceAuth, String serverPairingEndpoint, final ValueCallback valueCallback) {
		// Only the two endpoint names shown are handled. Any other value sends nothing and never
		// calls valueCallback, and a null endpoint throws on equals.
		if (serverPairingEndpoint.equals("PIN_DELIVERED_ENDPOINT")) {
			// Both branches append the access token of resourceAuth as an encoded path segment,
			// and only the base URL differs.
			new PinNotificationTask(valueCallback::onValue, resourceAuth).execute2(ServerUrls.appendEncodedPath(ServerUrls.pinDeliveredUrl, resourceAuth.getAccessToken()));
		}
		else if (serverPairingEndpoint.equals("PIN_DELIVERY_FAILED_ENDPOINT")) {
			new PinNotificationTask(valueCallback::onValue, resourceAuth).execute2(ServerUrls.appendEncodedPath(ServerUrls.pinFailedUrl, resourceAuth.getAccessToken()));
		}
	}

	public String registerDevice(String certificate, String attestation, String imei, String manufacturer, String model, String sdkVersion, String platform, String pushToken) {
		return new RegisterDeviceTask(ServerRequests::ignoreDeviceResponse, certificate, attestation, imei, manufacturer, model, sdkVersion, platform, pushToken).execute2(ServerUrls.registerDeviceUrl).getResult();
	}

	public String releaseReservation(String resourceId) {
		// Releasing a reservation goes through DeleteResourceTask against bookedReleasingUrl.
		return new DeleteResourceTask(ServerRequests::ignoreReleaseResponse, resourceId).execute2(ServerUrls.bookedReleasingUrl).getResult();
	}

	public String reserveResource(String resourceId, long startTime, long endTime) {
		return new ReserveResourceTask(ServerRequests::ignoreReserveResponse, resourceId, startTime, endTime).execute2(ServerUrls.reserveUrl).getResult();
	}

	public String changePassword(String oldPassword, String newPassword) {
		return new ChangePasswordTask(ServerRequests::ignoreChangePasswordResponse, oldPassword, newPassword).execute2(ServerUrls.changePasswordUrl).getResult();
	}

	public void synchronizeAccesses(ValueCallback valueCallback) {
		// forwardResponse gives the result to valueCallback and returns it, which satisfies
		// AccessesCallback's String return type.
		new SynchronizeAccessesTask(st -> forwardResponse(valueCallback, st)).execute2(ServerUrls.synchronizeUrl);
	}

	public String confirmReservation(String resourceId, boolean success) {
		return new ConfirmResourceReservationTask(ServerRequests::ignoreConfirmResponse, resourceId, success).execute2(ServerUrls.confirmReservationUrl).getResult();
	}

	public String updateReservationStatus(String resourceId, String status, String scanRecordHex) {
		// The status string and the scan record hex are handed to the task unchanged.
		return new UpdateReservationStatusTask(ServerRequests::ignoreReservationStatusResponse, resourceId, status, scanRecordHex).execute2(ServerUrls.updateResourceStatusUrl).getResult();
	}

	public String continueReservation(String resourceId) {
		return new ContinueResourceReservationTask(ServerRequests::ignoreContinueResponse, resourceId).execute2(ServerUrls.continueReservationUrl).getResult();
	}

	/**
	 * Empty handlers like this one fit each task's void callback type, so the String-returning
	 * methods can take their result from getResult instead.
	 */
	private static void ignoreChangePasswordResponse(String st) {

	}

	private static void ignoreConfirmResponse(String st) {

	}

	private static void ignoreContinueResponse(String st) {

	}

	private static void ignoreEditResponse(String st) {

	}

	/**
	 * Returns null for any input. Used as the discard callback in fetchCurrentReservationsNow.
	 */
	private static String emptyStringResult(String st) {
		return null;
	}

	private static void ignorePersonalInfoResponse(String st) {

	}

	/**
	 * Returns null for any input. Used as the discard callback in fetchCurrentUserSchedule and
	 * synchronizeAccessesNow.
	 */
	private static String nullStringResult(String st) {
		return null;
	}

	private static void ignoreResourceUpdateConfigResponse(String st) {

	}

	private static void ignoreResourceUpdateListResponse(String st) {

	}

	private static void ignoreResourceUpdateLocationsResponse(String st) {

	}

	private static void ignoreMyAccountsResponse(String st) {

	}

	private static void ignoreLoginResponse(String st) {

	}

	private static void ignoreOAuth2LoginResponse(String st) {

	}

	private static void ignoreOAuth2LoginOnCallingThreadResponse(String st) {

	}

	private static void ignoreDeviceResponse(String st) {

	}

	private static void ignoreReleaseResponse(String st) {

	}

	private static void ignoreReserveResponse(String st) {

	}

	private static String forwardResponse(ValueCallback valueCallback, String result) {
		// The callback runs before the value is returned to the task.
		valueCallback.onValue(result); return result;
	}

	private static void ignoreReservationStatusResponse(String st) {

	}

	public String fetchCurrentReservationsNow() {
		// The lambda returns null and discards the callback value, and the caller gets the result
		// from getResult.
		return new CurrentReservationsTask(AppUtil.getContext(), s -> ServerRequests.emptyStringResult(s)).execute2(ServerUrls.currentReservationUrl).getResult();
	}

	public String fetchInstallationList() {
		// Tasks built without a callback here are used only through getResult.
		return new InstallationListTask().execute2(ServerUrls.installationListUrl).getResult();
	}

	public String fetchReservationLocations(int locationId) {
		return new ReservationLocationsTask(locationId).execute2(ServerUrls.listReservationLocationsUrl).getResult();
	}

	public String fetchReservationResourcesByCategory(long locationId, int accountId, long categorySetId) {
		// Only locationId and categorySetId go into the URL; locationId 3 and categorySetId 9 give
		// "?locationId=3&categorySetId=9". accountId goes to the task instead.
		return new ReservationResourcesTask(accountId).execute2(ServerUrls.appendPath(ServerUrls.findResourcesUrl, "?locationId="+locationId+"&categorySetId="+categorySetId)).getResult();
	}

	public String fetchReservationResourcesByFloor(long locationId, int accountId, long floorId) {
		// This is the same as the method above, with floorId taking the place of categorySetId in
		// the query string.
		return new ReservationResourcesTask(accountId).execute2(ServerUrls.appendPath(ServerUrls.findResourcesUrl, "?locationId="+locationId+"&floorId="+floorId)).getResult();
	}

	public String fetchNfcUrls(List<String[]> nfcUrls) {
		// The list of string arrays is passed to AccountListTask as it is.
		return new AccountListTask(nfcUrls).execute2(ServerUrls.nfcUrl).getResult();
	}

	public String fetchCurrentUserSchedule() {
		return new ResourceScheduleTask(AppUtil.getContext(), s -> ServerRequests.nullStringResult(s)).execute2(ServerUrls.currentUserScheduleUrl).getResult();
	}

	public String fetchResourceTypes() {
		return new ResourceTypesTask().execute2(ServerUrls.resourceTypeUrl).getResult();
	}

	public void sendMaintenance(List<EventLog> eventLogs, ValueCallback valueCallback) {
		// The event logs go to the task, and the result reaches only valueCallback.
		new MaintenanceTask(valueCallback::onValue, eventLogs).execute2(ServerUrls.maintenanceUrl);
	}

	public void sendDeliveryReceipt(byte[] resourceId, byte[] receipt, ValueCallback valueCallback) {
		// The resource id and receipt are passed as raw bytes, and the result reaches only
		// valueCallback.
		new ResourceDeliveryStatusTask(valueCallback::onValue, resourceId, receipt).execute2(ServerUrls.receiptUrl);
	}

	public String sendInstallationResult(int installationRequestId, String serialNumber, boolean success, String resultMessage) {
		// All four arguments go to the task, and the result comes back through getResult.
		return new InstallationResultTask(installationRequestId, serialNumber, success, resultMessage).execute2(ServerUrls.resourceCompleteUrl).getResult();
	}

	public String sendResourceUpdateResult(long ticketId, String status) {
		// ticketId goes to the task here, while fetchResourceUpdateConfig puts it in the URL path.
		return new ResourceUpdateResultTask(ticketId, status).execute2(ServerUrls.resourceUpdateCompleteUrl).getResult();
	}


	public String addNewResource(int installationRequestId, ResourceDetails resourceDetails) {
		// The installation request id and resource details are passed to AddNewResourceTask.
		return new AddNewResourceTask(installationRequestId, resourceDetails).execute2(ServerUrls.newResourceUrl).getResult();
	}

	public String fetchSetTimeCommand(String resourceId, ValueCallback valueCallback) {
		// resourceId becomes an encoded path segment. The result is returned, and SetTimeTask's
		// onResult also passes it to valueCallback.
		return new SetTimeTask(valueCallback::onValue).execute2(ServerUrls.appendEncodedPath(ServerUrls.setTimeUrl, resourceId)).getResult();
	}

	public void sendBlackListDelivered(ResourceQuery blackList, ValueCallback valueCallback) {
		// The result of the blacklist delivery reaches only valueCallback.
		new BlackListDeliveryTask(valueCallback::onValue, blackList).execute2(ServerUrls.blackListDeliveredUrl);
	}

	public String synchronizeAccessesNow() {
		// This uses the constructor that takes a Context, and its result comes from getResult
		// after the null-returning callback.
		return new SynchronizeAccessesTask(AppUtil.getContext(), s -> ServerRequests.nullStringResult(s)).execute2(ServerUrls.synchronizeUrl).getResult();
	}

	public void sendDeviceInfo(ResourceDetails resourceDetails, ValueCallback valueCallback) {
		// The DeviceInfoTask constructor runs here on the calling thread, so its lookup of the
		// stored resource happens before execution starts.
		new DeviceInfoTask(valueCallback::onValue, resourceDetails).execute2(ServerUrls.deviceInfoUrl);
	}
}
