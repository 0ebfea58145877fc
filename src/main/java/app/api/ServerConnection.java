/*
 * Sends JSON requests over HttpURLConnection and hands back the reply as a one-entry JSONObject
 * keyed by the HTTP status code as a string, with the raw body as its value. send turns on session
 * inspection and calls sendWithRetry. sendWithRetry logs a redacted copy of the request, then has
 * createConnection open the connection, set headers and write any body, and readResponse collect
 * the body. On a 401 it clears auth state and may repeat the request once. Its finally block may
 * send a diagnostic report, chosen by shouldReport, and always disconnects.
 */
package app.api;

import app.oblenex.OblenexApi;
import app.ble.util.AppUtil;
import app.ble.util.Preferences;
import app.database.PreferenceStore;
import app.logic.MainLogic;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection {

	/**
	 * Only urls[0] is used. Returns a connected connection, or null after logging when opening or
	 * writing throws an IOException.
	 */
	private HttpURLConnection createConnection(String method, int accountId, JSONObject postData, URL... urls) {

		try {

			String authToken = PreferenceStore.getInstance(AppUtil.getContext()).getAuthTokenJson();

			HttpURLConnection conn = (HttpURLConnection) urls[0].openConnection();
			// The Authorization header is added only when the stored token is not this marker
			// string, so requests without a token go out with no bearer header.
			if(!authToken.equals("RESULT_AUTH_TOKEN_NOT_AVAILABLE")) {
				conn.setRequestProperty("Authorization", "Bearer " + authToken);
			}
			conn.setRequestMethod(method);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Language", "en-US");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// An accountId of 0 means no accountId header is sent.
			if (accountId !=0) {
				conn.setRequestProperty("accountId", String.valueOf(accountId));
			}

			String udid = MainLogic.getUserAgent();
			conn.setRequestProperty("X-OblenexUserAgent", udid);

			if (method.equals("GET")) {
				conn.setDoInput(true);
			}

			// A body is written only for POST or PUT with non-null postData. GET and other methods
			// send headers only.
			if ((method.equals("POST") || method.equals("PUT")) && postData != null) {

				byte[] postBytes = postData.toString().getBytes(StandardCharsets.UTF_8);
				// Fixed-length mode has to be set before getOutputStream is called, so the length
				// is computed from the JSON text first.
				conn.setFixedLengthStreamingMode(postBytes.length);
				conn.setDoOutput(true);
				DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
				outputStream.writeBytes(AppUtil.utf8ToLatin1(String.valueOf(postData)));
				outputStream.flush();
				outputStream.close();

			}

			// getOutputStream already opens the connection when a body was written, so in that
			// case this call has no further effect.
			conn.connect();

			return conn;

		} catch (SocketTimeoutException ste) {
			// SocketTimeoutException is a subclass of IOException, so it must be caught first to
			// get its own message. Both branches fall through and return null.
			AppUtil.logInfo("ServerConnection", "Connection timeout exception " + urls[0] + " returned HTTP " + ste );
		} catch (IOException ioe) {
			AppUtil.logInfo("ServerConnection", "No Internet " + urls[0] + " returned HTTP " + ioe );
		}

		return null;

	}

	/**
	 * Returns the body with a newline after each line, so "{}" comes back as "{}\n". Returns null
	 * when there is no stream or reading fails.
	 */
	private String readResponse(HttpURLConnection conn) {

		String response = null;

		try {
			InputStream is = null;
			// Any status other than 200 reads the error stream, which can be null. In that case
			// the result is null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				is = conn.getErrorStream();
			} else if (conn.getInputStream() != null) {
				is = conn.getInputStream();
			}

			if (is != null) {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append("\n");
				}

				reader.close();
				response = sb.toString();

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;

	}

	/**
	 * Executes the HTTP query to the server and returns the response body
	 * wrapped in a JSONObject keyed by the HTTP status code.
	 * On 401 the request is sent once more when inspectSession is set and the session is still valid.
	 *
	 * @return JSONObject result of query, or null on connection or server error
	 */

	public JSONObject sendWithRetry(boolean inspectSession, String method, int accountId, JSONObject postData, URL... urls) {

		// The flag is read once, up front, so the finally block can decide on a report even after
		// an early return.
		boolean diagnosticEnabled = Preferences.getInstance().getBoolean("diagnostic.enabled");

		String requestContent = null;
		String responseContent = null;

		// request
		AppUtil.logInfo("ServerConnection", "Sending to server: " + urls[0] + "\n");
		try {
			if(postData != null) {
				String postDataString = postData.toString();
				// The redaction works on a re-parsed copy, so the postData actually sent is left
				// unchanged. Only top-level keys are masked.
				JSONObject postDataObj = new JSONObject(postDataString);
				if(postDataObj.has("password")) postDataObj.put("password", "<removed>");
				if(postDataObj.has("oldPassword")) postDataObj.put("oldPassword", "<removed>");
				if(postDataObj.has("newPassword")) postDataObj.put("newPassword", "<removed>");
				if(postDataObj.has("authToken")) postDataObj.put("authToken", "<removed>");
				if(postDataObj.has("refreshToken")) postDataObj.put("refreshToken", "<removed>");
				if(postDataObj.has("pushToken")) postDataObj.put("pushToken", "<removed>");
				requestContent = postDataObj.toString(2);
			} else {
				requestContent = "no payload";
			}
			AppUtil.logInfo("ServerConnection", requestContent);
		} catch(JSONException e) {
			AppUtil.logError("ServerConnection", e.getMessage(), e);
		}

		// A null connection skips everything below, including the report, and the method returns
		// null.
		HttpURLConnection conn = createConnection(method, accountId, postData, urls);

		if (conn != null) {

			// The code stays 0 if reading throws. shouldReport(0) is true, so such failures are
			// reported when diagnostics are on.
			int responseCode = 0;

			try {
				// raw body is returned to the caller, responseContent is only used for logging and reports
				String serverResponse = readResponse(conn);
				responseContent = serverResponse;
				responseCode = conn.getResponseCode();

				AppUtil.logInfo("ServerConnection", "Received from server (response code: " + responseCode + "):");
				// The response is parsed only to mask a top-level "token" for the log. If the body
				// is not JSON, the raw text is logged instead.
				try {
					JSONObject responseJson = new JSONObject(serverResponse);
					if(responseJson.has("token")) responseJson.put("token", "<removed>");
					responseContent = responseJson.toString(2);
				} catch(Exception e) {
					// NOOP
				}
				AppUtil.logInfo("ServerConnection", responseContent);

				// Statuses 200, 400, 401, 403, 404 and 410 are wrapped and returned. Any other
				// status, such as 500, throws ApiException, which is caught below, so the method
				// returns null.
				switch (responseCode) {
					case HttpURLConnection.HTTP_OK: // 200
						if(serverResponse == null) {
							JSONObject serverError = new JSONObject();
							// In org.json, putting a null value stores no key, so the caller
							// receives an empty object.
							serverError.put(String.valueOf(responseCode), null);
							return serverError;
						}
						return new JSONObject().put(String.valueOf(responseCode), serverResponse);

					// response code 400
					case HttpURLConnection.HTTP_BAD_REQUEST:
						if(serverResponse == null) {
							JSONObject serverError = new JSONObject();
							serverError.put(String.valueOf(responseCode), null);
							return serverError;
						}
						JSONObject serverError = new JSONObject().put(String.valueOf(responseCode), serverResponse);
						return serverError;

					// response code 401: Unauthorized
					case HttpURLConnection.HTTP_UNAUTHORIZED:

						// Auth state is cleared before any retry, so the repeated request builds
						// its headers from whatever the store holds afterwards.
						MainLogic.clearAuthState();

						if (inspectSession) {
							if (MainLogic.isSessionValid()) {
								// The retry passes false, so a second 401 returns normally instead
								// of recursing again. This call's finally block still runs and
								// disconnects the first connection.
								return sendWithRetry(false, method, accountId, postData, urls);
							}
						}
						if(serverResponse == null) {
							serverError = new JSONObject();
							serverError.put(String.valueOf(responseCode), null);
							return serverError;
						}
						serverError = new JSONObject();
						serverError.put(String.valueOf(responseCode), serverResponse);
						return serverError;

					// response code 403:  Forbidden
					case HttpURLConnection.HTTP_FORBIDDEN:
						if(serverResponse == null) {
							serverError = new JSONObject();
							serverError.put(String.valueOf(responseCode), null);
							return serverError;
						}
						serverError = new JSONObject();
						serverError.put(String.valueOf(responseCode), serverResponse);
						return serverError;

					// response code 404: Not Found
					case HttpURLConnection.HTTP_NOT_FOUND:
						if(serverResponse == null) {
							serverError = new JSONObject().put(String.valueOf(responseCode), null);
							return serverError;
						}
						serverError = new JSONObject();
						serverError.put(String.valueOf(responseCode), serverResponse);
						return serverError;

					// response code 410: Gone
					case HttpURLConnection.HTTP_GONE:
						if(serverResponse == null) {
							serverError = new JSONObject();
							serverError.put(String.valueOf(responseCode), null);
							return serverError;
						}
						serverError = new JSONObject();
						serverError.put(String.valueOf(responseCode), serverResponse);
						return serverError;

					// other responses
					default:
						throw new ApiException("" + urls[0] + " returned HTTP " + conn.getResponseCode());
				}
			} catch (IOException ioe) {
				AppUtil.logError("ServerConnection", "ERROR_SERVER_CONNECTION", ioe);
			} catch (ApiException e) {
				AppUtil.logError("ServerConnection", "ERROR_SERVER_CONNECTION", e);
			} catch (JSONException je) {
				AppUtil.logError("ServerConnection", je.getMessage(), je);

			} finally {

				// The finally block runs on every path, including the returns above. Reports go
				// out for 400, 404, 410, 0 and any other code except 200, 401 and 403.
				if (diagnosticEnabled && shouldReport(responseCode)) {
					AppUtil.logInfo("ServerConnection", "Server returned " + responseCode + ", sending error report...");
					Properties params = new Properties();
					params.put("OBLENEX_MESSAGE", "Server returned status failure code");
					params.put("OBLENEX_SERVER_STATUS_CODE", "" + responseCode);
					params.put("OBLENEX_SERVER_URL", "" + urls[0].toString());
					params.put("OBLENEX_SERVER_REQUEST", requestContent);
					if (responseContent != null) {
						params.put("OBLENEX_SERVER_RESPONSE", responseContent);
					} else {
						params.put("OBLENEX_SERVER_RESPONSE", "no response");
					}
					OblenexApi.ErrorReport.sendReport(params, true);
				}

				conn.disconnect();

			}

		}

		// Reached after a caught exception, or when no connection could be made.
		return null;

	}

	/**
	 * Returns true for every status except 200, 401 and 403.
	 */
	private boolean shouldReport(int httpStatusCode) {

		boolean ret = true;

		switch(httpStatusCode) {

			case 200: // ok
				ret = false;
				break;

			case 401: // unauthorized
				ret = false;
				break;

			case 403: // forbidden
				ret = false;
				break;

		}

		return ret;

	}

	/**
	 * This public entry point always lets a 401 trigger a single retry while the session is still
	 * valid.
	 */
	public JSONObject send(String method, int accountId, JSONObject postData, URL... urls) {
		return sendWithRetry(true, method, accountId, postData, urls);
	}

}
