/*
 * Builds the server endpoint URLs once, at class initialization, by joining a base URL with fixed
 * paths, and offers helpers that append an id to an endpoint. The base URL comes from app
 * metadata, or from a built-in default when that is absent. The first buildUrl call caches it so
 * every endpoint shares it, while the oauth2 login URL is derived separately. Any URL that fails
 * to build is null.
 */
package app.api;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import app.ble.util.AppUtil;

/**
 * Maintains the paths to Server API endpoints.
 *
 */
public class ServerUrls {
    /**
     * Static fields initialize in declaration order. Placed below the URL fields, this cache would
     * be reset to null after they were built, and the default would still be unset while they were
     * built.
     */
    private static String cachedBaseUrl = null;
    private static String defaultBaseUrl = "https://api.test.vendor.example/api";

    /**
     * The only endpoint built from the oauth2 base rather than the shared base URL.
     */
    static final URL oauthLoginUrl = buildOauthUrl("/login");
    static final URL loginUrl = buildUrl("/login");
    static final URL registerDeviceUrl = buildUrl("/registerdevice");
    static final URL synchronizeUrl = buildUrl("/synchronize");
    static final URL myProfileUrl = buildUrl("/myprofile");
    static final URL changePasswordUrl = buildUrl("/changePassword");
    /**
     * The helpers below add no separator, so only endpoints ending in "/", like this one, get a
     * separate path element when extended.
     */
    static final URL setTimeUrl = buildUrl("/V2/settime/");
    static final URL maintenanceUrl = buildUrl("/V2/maintenance");
    static final URL blackListDeliveredUrl = buildUrl("/V2/blackListDelivered");
    static final URL pinDeliveredUrl = buildUrl("/pin/delivered/");
    static final URL pinFailedUrl = buildUrl("/pin/failed/");
    static final URL deviceInfoUrl = buildUrl("/V2/deviceinfo");
    static final URL eventLogsUrl = buildUrl("/eventLogs/last/");

    static final URL installationListUrl = buildUrl("/installationlist");
    static final URL newResourceUrl = buildUrl("/newresource");
    static final URL resourceCompleteUrl = buildUrl("/resourcecomplete");

    static final URL tosUrl = buildUrl("/tos");

    static final URL errorReportUrl = buildUrl("/errorreport");

    static final URL resourceTypeUrl = buildUrl("/V2/resourceType");

    static final URL listReservationLocationsUrl = buildUrl("/r1/listReservationLocations");
    static final URL findResourcesUrl = buildUrl("/r1/findResources");
    static final URL reserveUrl = buildUrl("/r1/reserve");
    static final URL confirmReservationUrl = buildUrl("/r1/confirmReservation");
    static final URL freeReservationUrl = buildUrl("/r1/freeReservation");
    static final URL currentReservationUrl = buildUrl("/r1/currentReservation");
    static final URL continueReservationUrl = buildUrl("/r1/continueReservation");
    static final URL bookedReleasingUrl = buildUrl("/r1/bookedReleasing");
    static final URL updateResourceStatusUrl = buildUrl("/r1/updateResourceStatus");

    static final URL resourceUpdateLocationUrl = buildUrl("/resourceUpdateLocation");
    static final URL resourceUpdateListUrl = buildUrl("/resourceUpdateList");
    static final URL resourceConfigurationUpdateUrl = buildUrl("/resourceConfigurationUpdate/");
    static final URL resourceUpdateCompleteUrl = buildUrl("/resourceUpdateComplete");

    static final URL currentUserScheduleUrl = buildUrl("/schedule/currentUser");
    static final URL myAccountsUrl = buildUrl("/myAccounts");

    static final URL receiptUrl = buildUrl("/resourceSchedule/receipt");

    static final URL nfcUrl = buildUrl("/nfc-url");


    public static URL buildOauthUrl(String pathSegment) {
        try {
            String oauthUrl = AppUtil.getMetaDataString("oblenex.oauth2.url");

            // The text "null" in the metadata is treated like an absent value.
            if ("null".equals(oauthUrl)) {
                oauthUrl = null;
            }

            // use the configured URL, or derive it from the environment URL
            if (oauthUrl == null) {
                oauthUrl = AppUtil.getMetaDataString("oblenex.environment.url");
                oauthUrl = oauthUrl.replace("https://api.", "https://oauth2.") + "/oauth2";
            }

            return new URL(oauthUrl + pathSegment);
        }
        catch (Exception ex) {
            AppUtil.logInfo("Url", "Error obtaining oauth2 url: " + ex.getMessage());
        }

        return null;
    }

    private static URL buildUrl(String pathSegment) {
        try {
            // Only the first call reads the metadata; later calls reuse the cached base, so every
            // endpoint uses the value read during class initialization.
            if (cachedBaseUrl == null) {
                String doDebug = AppUtil.getMetaDataString("oblenex.environment.url");
                if (doDebug == null) {
                    // default endpoint
                    cachedBaseUrl = defaultBaseUrl;
                } else {
                    // configured endpoint
                    cachedBaseUrl = doDebug;
                }
            }

            // A malformed result yields null instead of failing class initialization, so the URL
            // fields can be null.
            return new URL(cachedBaseUrl + pathSegment);
        } catch (MalformedURLException ignore) {
            return null;
        }
    }

    /**
     * Extends the supplied URL with encoded path element.
     */
    protected static URL appendEncodedPath(URL originalUrl, String encoded) {
        String urlString;
        try {
            // Maps "+" and "/" to "-" and "_", then percent-encodes: Base64 "ab+/cd==" becomes
            // "ab-_cd%3D%3D". The result is appended directly to the URL text.
            encoded = encoded.replace("+", "-").replace("/", "_");
            encoded = URLEncoder.encode(encoded, "UTF-8");
            urlString = originalUrl + encoded;

            return new URL(urlString);
        } catch (UnsupportedEncodingException exc) {
            AppUtil.logError("Url", exc.getMessage(), exc);
        } catch (MalformedURLException ignored) {
        }

        return null;
    }

    /**
     * Extends the supplied URL with the path element, without URL-encoding it.
     */
    protected static URL appendPath(URL originalUrl, String encoded) {
        String urlString;
        // Same mapping as appendEncodedPath but without percent-encoding, so characters such as
        // "=" stay as they are in the URL.
        encoded = encoded.replace("+", "-").replace("/", "_");
        urlString = originalUrl + encoded;

        try {
            return new URL(urlString);
        } catch (MalformedURLException ignored) {
        }

        return null;
    }

    public static String getBaseUrl(){
        // Set during class initialization by the first buildUrl call, so it holds the base every
        // endpoint was built from.
        return cachedBaseUrl;
    }
}
