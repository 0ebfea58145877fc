/*
 * Sends the user's edited personal details with PUT to the URL the task is executed with. On HTTP
 * 200 it saves that same profile locally through saveUserPersonalData, so the local copy changes
 * only after the server has accepted it. 403 and 401 map to fixed strings, and any other outcome
 * returns the failed result without saving. onResult passes the result to the callback and then
 * logs it.
 */
package app.api;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.util.AppUtil;
import app.database.PreferenceStore;
import app.database.UserProfile;

public class EditPersonalInfoTask extends ApiTask {

	private PreferenceStore store;
	private UserProfile personalInfo;
	private EditInfoCallback callback;

	EditPersonalInfoTask(EditInfoCallback handler, UserProfile personalInfo) {
		this.store = PreferenceStore.getInstance(AppUtil.getContext());
		this.callback = handler;
		this.personalInfo = personalInfo;
	}

	/**
	 * The zip code is read through getZipcode but sent under the key "zipCode". A put failure is
	 * logged, and the partly filled body is still sent.
	 */
	private JSONObject buildRequestBody() {
		JSONObject requestData = new JSONObject();
		try {
			requestData.put("firstName", this.personalInfo.getFirstName());
			requestData.put("lastName", this.personalInfo.getLastName());
			requestData.put("streetAddress", this.personalInfo.getStreetAddress());
			requestData.put("zipCode", this.personalInfo.getZipcode());
			requestData.put("city", this.personalInfo.getCity());
			requestData.put("country", this.personalInfo.getCountry());
			requestData.put("phoneNumber", this.personalInfo.getPhoneNumber());

		} catch (JSONException e) {
			AppUtil.logError("AsyncEditPersonalInfo", e.getMessage(), e);
		}

		return requestData;
	}

	@Override
	protected String runInBackground(URL... urls) {

		ServerConnection connection = new ServerConnection();
		// This task passes 0 as the role id instead of a stored account id.
		JSONObject dataJson = connection.send("PUT", 0, buildRequestBody(), urls);

		if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
			// The profile object given to the constructor is saved, so the saved data matches the
			// body that was sent only if nothing changed it in between.
			store.saveUserPersonalData(personalInfo);
			return "RESULT_EDIT_PERSONAL_INFO_SUCCESSFUL";
		} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
			return "RESULT_ACCESS_FORBIDDEN";
		} else if (dataJson != null && dataJson.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
			return "RESULT_AUTH_TOKEN_EXPIRED";
		} else {
			return "RESULT_EDIT_PERSONAL_INFO_FAILED";
		}

	}

	@Override
	protected void onResult(String result) {
		callback.onResult(result);
		AppUtil.logInfo("AsyncEditPersonalInfo", result);
	}

	interface EditInfoCallback {
		void onResult(String result);
	}
}
