/*
 * Loads reservation locations and reservations through MainLogic, and makes, releases or extends a
 * reservation, then connects to the resource over BLE to settle the outcome. Work runs on the
 * handler named RESERVATION_SERVICE, and each callback is invoked from a task posted to the main
 * handler. The location list, and each category's and floor's reservation list, is cached in its
 * owner after the first load and reused until a reload is asked for. Reply JSON is kept whole
 * inside small wrapper classes whose getters read fields on demand. A reservation's outcome passes
 * from sendReservation through ReservationConnectionCallback, which updates MainLogic as the
 * status requires and then calls back.
 */
package app.oblenex;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.PreferenceStore;
import app.database.TokenInfo;
import app.logic.BleException;
import app.logic.MainLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationService {

    private OblenexApi service;
    private static ReservationService instance = null;
    /**
     * Null until a reply parses as a JSON array; after that, an unmodifiable list that each
     * successful load replaces.
     */
    private List<ReservationLocation> locations = null;

    private ReservationService(OblenexApi service) {
        this.service = service;
    }

    /**
     * The first call creates the instance with its service; the service passed to any later call
     * is ignored.
     */
    public static final ReservationService getInstance(OblenexApi service) {
        if (ReservationService.instance == null) {
            ReservationService.instance = new ReservationService(service);
        }

        return ReservationService.instance;
    }

    /**
     * Runs on the RESERVATION_SERVICE handler. MainLogic returns either one of the fixed result
     * strings matched below or a JSON array of locations. Each known string maps to a failure
     * subcode, and any other text is tried as JSON.
     */
    private void fetchLocations(LocationsCallback callback) {

        String reservationList = MainLogic.getDefaultReservationLocations();
        AppUtil.logInfo("Reservation Location endpoint","reservation location list "+reservationList);

        // Default result, kept when the reply is not a known string and does not parse as a JSON
        // array.
        ResultCode code = new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_UNEXPECTED_ERROR);
        switch (reservationList) {
            case "RESULT_NO_INTERNET":
                code = new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_NO_INTERNET);
                break;

            case "RESULT_AUTH_TOKEN_EXPIRED":
                code = new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_AUTH_TOKEN_EXPIRED);
                break;

            case "RESULT_GET_LOCATION_LIST_FOR_RESERVATION_FAILED":
                code = new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_GET_LOCATION_LIST_FOR_RESERVATION_FAILED);
                break;

            case "RESULT_ACCESS_FORBIDDEN":
                code = new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_ACCESS_FORBIDDEN);
                break;

            // Both strings map to the same server communication subcode.
            case "ERROR_GET_LOCATION_LIST_FOR_RESERVATION":
            case "RESULT_SERVER_COMMUNICATION_ERROR":
                code = new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_SERVER_COMMUNICATION_ERROR);
                break;

            default:
                try {
                    JSONArray locations = new JSONArray(reservationList);
                    List<ReservationLocation> locationList = new ArrayList<>();
                    // An empty array still counts as a success and caches an empty list.
                    if (locations.length() > 0) {
                        for (int index = 0; index < locations.length(); index++) {
                            ReservationLocation location = new ReservationLocation(locations.optJSONObject(index));
                            locationList.add(location);
                        }
                    }
                    this.locations = Collections.unmodifiableList(locationList);
                    code = new ResultCode(ResultCode.CODE_SUCCESS);
                } catch (JSONException e) {
                    // Unable to parse response
                    e.printStackTrace();
                    // On a parse failure the code stays at the unexpected-error default and the
                    // cache is left as it was, so the callback gets the earlier list or null.
                    break;
                }
        }
        // A lambda can capture only effectively final locals, so the reassigned code is copied
        // first.
        final ResultCode resultCode = code;
        AppUtil.getMainHandler().post(() -> {
            notifyLocations(callback, resultCode);
        });
    }

    /**
     * Runs on the RESERVATION_SERVICE handler. Status 1 asks the server for a new reservation,
     * while 3 and 6 reuse the token and times already held in the reservation. The resulting
     * string is either a failure string or JSON. On the JSON path a DbResource and its token are
     * built and the app connects to the resource, and the BLE outcome decides the callback.
     */
    private void sendReservation(int reservationStatus, Reservation reservation, ReservationResponseCallback callback) {
        // Stays empty for any status other than 1, 3 or 6.
        String fetchReservationResource = "";

        DbResource resource;
        ScanResult2 scanResult;
        TokenInfo tokenInfo;
        JSONObject details;

        try {
            // Status 1 creates a reservation from now on for 61 minutes; 3 and 6 act on an
            // existing one
            if (reservationStatus == 1) {
                Date start = new Date();
                // The end is start plus 3660000 ms, which is 61 × 60000 ms. The reply is either a
                // failure string or JSON that the code below reads for accessToken, startTime and
                // endTime.
                fetchReservationResource = MainLogic.reserveResource(reservation.getResourceIdBytes(), start, new Date(start.getTime() + 3660000L));
            } else if (reservationStatus == 3 ||
                    reservationStatus == 6) {
                // Uses the same three keys as a status 1 reply, so both branches leave a JSON
                // string of the same shape.
                details = new JSONObject();
                details.put("accessToken", reservation.getAccessToken());
                details.put("startTime", reservation.getStartTime());
                details.put("endTime", reservation.getEndTime());
                fetchReservationResource = details.toString();
            }
        } catch (JSONException error) {
            error.printStackTrace();
        }

        AppUtil.logInfo("Reservation endpoint","reservation " + fetchReservationResource);
        resource = new DbResource();
        // The same Base64 string is the resource id of both the stored resource and its token.
        String tokenData = AppUtil.toBase64String(reservation.getResourceIdBytes());
        resource.setResourceId(tokenData);
        resource.setDescription(reservation.getName());
        resource.setMacAddress(reservation.getMacAddress());
        resource.setSerialNumber(reservation.getSerialNumber());
        resource.setLocationName(reservation.getLocationName());
        resource.setLatitude(reservation.getLatitude());
        resource.setLongitude(reservation.getLongitude());
        resource.setAddress(reservation.getLocationAddress());
        resource.setSoftToken(false);
        resource.setResourceType(1);
        resource.setReservationStatus(reservationStatus);

        tokenInfo = new TokenInfo();
        tokenInfo.setResourceId(tokenData);
        tokenInfo.setMacAddress(reservation.getMacAddress());
        tokenInfo.setType(TokenInfo.TokenType.REGULAR_TOKEN);
        // For a new reservation, the token data and times come from the server reply. The times
        // are read as seconds and stored as millisecond strings in validFrom and validUntil, e.g.
        // "1600000000" becomes "1600000000000".
        if (reservationStatus == 1) {
            try {
                details = new JSONObject(fetchReservationResource);
                tokenInfo.setData(AppUtil.base64ToBytes(details.optString("accessToken")));
                String startTime = details.optString("startTime");
                tokenInfo.setValidFrom(String.valueOf(new Date(Long.parseLong(startTime)* 1000).getTime()));
                String endTime = details.optString("endTime");
                tokenInfo.setValidUntil(String.valueOf(new Date(Long.parseLong(endTime)* 1000).getTime()));
            } catch (JSONException error) {
                error.printStackTrace();
            }
        } else {
            tokenInfo.setData(AppUtil.base64ToBytes(reservation.getAccessToken()));
            tokenInfo.setValidFrom(reservation.getStartTime());
            tokenInfo.setValidUntil(reservation.getEndTime());
        }
        // The token travels on the resource as its active token. getReservations reads the times
        // back from there.
        resource.setActiveToken(tokenInfo);

        // The status checks mean failures are reported only for status 1. For 3 and 6 the string
        // is the JSON built above, so it goes to the default case.
        switch (fetchReservationResource) {
            case "RESULT_RESOURCE_RESERVATION_FAILED":
                if (reservationStatus == 1) {
                    AppUtil.getMainHandler().post(() -> notifyReservationFailed(callback));
                }
                break;

            case "RESULT_AUTH_TOKEN_EXPIRED":
                if (reservationStatus == 1) {
                    AppUtil.getMainHandler().post(() -> notifyAuthExpired(callback));
                }
                break;

            case "RESULT_NO_INTERNET":
                if (reservationStatus == 1) {
                    AppUtil.getMainHandler().post(() -> notifyNoInternet(callback));
                }
                break;

            // Both strings are reported through notifyResourceBusy with
            // SUBCODE_RESOURCE_RESERVATION_ERROR.
            case "ERROR_RESOURCE_RESERVATION":
            case "RESULT_SERVER_COMMUNICATION_ERROR":
                if (reservationStatus == 1) {
                    AppUtil.getMainHandler().post(() -> notifyResourceBusy(callback));
                }
                break;

            case "RESULT_ACCESS_FORBIDDEN":
                if (reservationStatus == 1) {
                    AppUtil.getMainHandler().post(() -> notifyAccessForbidden(callback));
                }
                break;

            default:
                // Only a new reservation is saved, under the current user's email, together with
                // its token.
                PreferenceStore preferenceStore = PreferenceStore.getInstance(AppUtil.getContext());
                if (reservationStatus == 1) {
                    preferenceStore.saveUserResource(preferenceStore.getUserEmail(), resource);
                    preferenceStore.saveUserResourceToken(tokenInfo);
                }

                // Initiate connection to the resource
                OblenexApi api = OblenexApi.getInstance();
                // The connection target is built from the DbResource filled in above.
                scanResult = new ScanResult2(resource);

                try {
                    // Keeps the status, reservation, caller callback and reply string, so each BLE
                    // outcome can update MainLogic and build a ReservationResponse from the reply.
                    ReservationConnectionCallback connectionCallback = new ReservationConnectionCallback(
                            reservationStatus, reservation, callback, fetchReservationResource
                    );
                    // If connectBle throws, the error is printed and the caller gets an error
                    // callback.
                    api.connectToResource(scanResult, connectionCallback);
                } catch (CodedException error) {
                    error.printStackTrace();
                    // fetchReservationResource is reassigned above and so cannot be captured by
                    // the lambda; a final copy is taken.
                    final String data = fetchReservationResource;
                    AppUtil.getMainHandler().post(() -> ReservationConnectionCallback.notifyError(
                            reservationStatus, reservation, callback, ResultCode.SUBCODE_UNEXPECTED_ERROR, data));
                }
                break;

        }
    }

    /**
     * Rebuilds Reservation objects from stored DbResources by writing the same JSON keys that the
     * Reservation getters read. Returns null if MainLogic throws BleException or a put fails, and
     * an empty list when nothing is stored. userEmail is passed straight to fetchReservationList.
     */
    public List<Reservation> getReservations(boolean userEmail) {

        List<Reservation> reservations = new ArrayList<>();
        try {
            List<DbResource> resources = MainLogic.fetchReservationList(userEmail);

            for (DbResource resource : resources) {

                JSONObject item = new JSONObject();
                item.put("name", resource.getDescription());
                item.put("macAddress", resource.getMacAddress());
                item.put("serialNumber", resource.getSerialNumber());
                item.put("description", resource.getDescription());
                item.put("locationName", resource.getLocationName());
                item.put("locationAddress", resource.getAddress());
                item.put("latitude", resource.getLatitude());
                item.put("longitude", resource.getLongitude());
                item.put("operationMode", resource.getReservationOperationMode());
                // Token data and times are read from the active token, where sendReservation stored
                // them.
                item.put("accessToken", AppUtil.toBase64String(resource.getActiveToken().getData()));
                item.put("startTime", resource.getActiveToken().getValidFrom());
                item.put("endTime", resource.getActiveToken().getValidUntil());
                // getResourceIdBytes later applies hexToBase64 and then base64ToBytes to this
                // value.
                item.put("resourceId", AppUtil.base64ToHex(resource.getResourceIdBase64()));
                // Stored as the string "true"; org.json's optBoolean also accepts that string, so
                // isReserved and hasReservation return true.
                item.put("reserved", String.valueOf(true));
                item.put("reservationReleaseTime", resource.getReservationReleasingTime());
                Reservation reservation = new Reservation(item);
                reservations.add(reservation);
            }
        } catch (BleException | JSONException e) {
            e.printStackTrace();
            return null;
        }

        return reservations;
    }

    /**
     * With reload false and a list already cached, the cached list is posted as a success without
     * asking MainLogic. Otherwise fetchLocations runs on the RESERVATION_SERVICE handler.
     */
    public void requestLocations(boolean reload, LocationsCallback callback) {
        if (locations != null && !reload) {
            AppUtil.getMainHandler().post(() -> notifyCachedLocations(callback));
        } else {
            AppUtil.getHandler("RESERVATION_SERVICE").post(() -> {
                fetchLocations(callback);
            });
        }
    }

    /**
     * Passes the current cache, which after a failure is the list from an earlier success, or
     * null.
     */
    private void notifyLocations(LocationsCallback callback, ResultCode resultCode) {
        callback.onLocationsLoaded(resultCode, this.locations);
    }

    private void notifyCachedLocations(LocationsCallback callback) {
        callback.onLocationsLoaded(new ResultCode(ResultCode.CODE_SUCCESS), this.locations);
    }

    /**
     * These failure notices have no reply to wrap, so the ReservationResponse argument is null.
     */
    private static void notifyReservationFailed(ReservationResponseCallback callback) {
        callback.onReservationResponse(
                new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_RESOURCE_RESERVATION_FAILED),
                null
        );
    }

    private static void notifyAccessForbidden(ReservationResponseCallback callback) {
        callback.onReservationResponse(
                new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_ACCESS_FORBIDDEN),
                null
        );
    }

    private static void notifyAuthExpired(ReservationResponseCallback callback) {
        callback.onReservationResponse(
                new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_AUTH_TOKEN_EXPIRED),
                null
        );
    }

    private static void notifyResourceBusy(ReservationResponseCallback callback) {
        callback.onReservationResponse(
                new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_RESOURCE_RESERVATION_ERROR),
                null
        );
    }

    private static void notifyNoInternet(ReservationResponseCallback callback) {
        callback.onReservationResponse(
                new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_NO_INTERNET),
                null
        );
    }


    /**
     * Same as requestLocations with reload false, so the cache is served when present.
     */
    public void loadLocations(LocationsCallback callback) {
        requestLocations(false, callback);
    }


    /**
     * Returns at once, and sendReservation runs later on the RESERVATION_SERVICE handler. A
     * callback comes from a status 1 failure string, from a BLE outcome on the JSON path, or from
     * an error thrown by connectToResource.
     */
    public void reserve(Reservation reservation, int reservationStatus, ReservationResponseCallback callback) {
        AppUtil.getHandler("RESERVATION_SERVICE").post(() -> {
            sendReservation(reservationStatus, reservation, callback);
        });
    }

    /**
     * Wraps one reservation's JSON, and each getter reads its field when called; optString gives
     * an empty string for a missing key. category or floor is set when the reservation was loaded
     * through one, and both stay null for those built by getReservations.
     */
    public static final class Reservation {
        private JSONObject json;
        private ReservationCategory category = null;
        private ReservationFloor floor = null;

        private Reservation(JSONObject json) {
            this.json = json;
        }

        private Reservation(ReservationCategory category, JSONObject json) {
            this.category = category;
            this.json = json;
        }

        private Reservation(ReservationFloor floor, JSONObject json) {
            this.floor = floor;
            this.json = json;
        }

        public ReservationCategory getCategory() {
            return category;
        }

        public String getName() {
            return json.optString("name");
        }

        public String getMacAddress() {
            return json.optString("macAddress");
        }

        public String getDescription() {
            return json.optString("description");
        }

        public String getLatitude() {
            return json.optString("latitude");
        }

        public String getLongitude() {
            return json.optString("longitude");
        }

        public String getOperationMode() {
            return json.optString("operationMode");
        }

        public boolean isReserved() {
            return json.optBoolean("reserved");
        }

        /**
         * Empty text or the literal "null" yields null. Any other value is read with
         * Long.parseLong as a millisecond count, e.g. "1600000000000" becomes a Date 1600000000000
         * ms after the epoch.
         */
        public Date getReservationTime() {
            String reservationTime = json.optString("reservationTime");
            if (reservationTime == null || reservationTime.isEmpty() || reservationTime.equals("null")) {
                return null;
            }
            return new Date(Long.parseLong(reservationTime));
        }

        public String getStartTime() {
            return json.optString("startTime");
        }

        public String getEndTime() {
            return json.optString("endTime");
        }

        /**
         * resourceId holds hex text, which is turned into Base64 and then decoded to bytes by
         * AppUtil.
         */
        public byte[] getResourceIdBytes() {
            String resourceId = json.optString("resourceId");
            if (resourceId == null) {
                return null;
            }
            return AppUtil.base64ToBytes(AppUtil.hexToBase64(resourceId));
        }

        public String getSerialNumber() {
            return json.optString("serialNumber");
        }

        public String getLocationName() {
            return json.optString("locationName");
        }

        public String getLocationAddress() {
            return json.optString("locationAddress");
        }

        public String getReservationReleaseTime() {
            return json.optString("reservationReleaseTime");
        }

        public ReservationFloor getFloor() {
            return floor;
        }

        public String getAccessToken() {
            return json.optString("accessToken");
        }

        /**
         * Reads the same "reserved" key as isReserved.
         */
        public boolean hasReservation() {
            return json.optBoolean("reserved");
        }
    }

    /**
     * A category within a location. Its reservation list is loaded by location id, account id and
     * category id, and cached here.
     */
    public static final class ReservationCategory {
        private ReservationLocation location;
        private List<Reservation> reservations = null;
        private JSONObject json;

        private ReservationCategory(ReservationLocation location, JSONObject json) {
            this.location = location;
            this.json = json;
        }

        /**
         * Runs on the RESERVATION_SERVICE handler. A null or empty result becomes an empty list,
         * and the code posted is a success in every case.
         */
        private void loadReservations(ReservationsCallback callback) {
            JSONArray results = MainLogic.getReservationResourcesByCategory(
                    this.getLocation().getLocationId(),
                    this.getLocation().getAccountId(),
                    this.getId()
            );
            List<Reservation> reservationsList = new ArrayList<>();
            if (results != null && results.length() > 0) {
                for (int index = 0; index < results.length(); index++) {
                    // Each reservation keeps this category so that getCategory can return it.
                    Reservation reservation = new Reservation(this, results.optJSONObject(index));
                    reservationsList.add(reservation);
                }
            }

            this.reservations = Collections.unmodifiableList(reservationsList);
            ResultCode result = new ResultCode(ResultCode.CODE_SUCCESS);
            AppUtil.getMainHandler().post(() -> {
                notifyReservations(callback, result);
            });
        }

        /**
         * A reload, or no list loaded yet, fetches again; otherwise the cached list is posted to
         * the main handler as a success.
         */
        public void fetchReservations(boolean reload, ReservationsCallback callback) {
            if (reload || reservations == null) {
                AppUtil.getHandler("RESERVATION_SERVICE").post(() -> {
                    loadReservations(callback);
                });
            } else {
                AppUtil.getMainHandler().post(() -> {
                    notifyCachedReservations(callback);
                });
            }
        }

        private void notifyReservations(ReservationsCallback callback, ResultCode resultCode) {
            callback.onReservationsLoaded(resultCode, this.reservations);
        }

        private void notifyCachedReservations(ReservationsCallback callback) {
            callback.onReservationsLoaded(new ResultCode(ResultCode.CODE_SUCCESS), this.reservations);
        }

        /**
         * Passes reload false, so a cached list is delivered if one exists and MainLogic is asked
         * only on the first load.
         */
        public void refreshReservations(ReservationsCallback callback) {
            this.fetchReservations(false, callback);
        }

        public int getFreeCount() {
            return json.optInt("free");
        }

        public int getId() {
            return json.optInt("id");
        }

        public ReservationLocation getLocation() {
            return location;
        }

        public String getName() {
            return json.optString("name");
        }
    }

    /**
     * Same structure and caching as ReservationCategory, but keyed by floor id and loaded through
     * getReservationResourcesByFloor.
     */
    public static final class ReservationFloor {
        private ReservationLocation location;
        private List<Reservation> reservations = null;
        private JSONObject json;

        private ReservationFloor(ReservationLocation location, JSONObject json) {
            this.location = location;
            this.json = json;
        }

        private void loadReservations(ReservationsCallback callback) {
            JSONArray results = MainLogic.getReservationResourcesByFloor(
                    this.getLocation().getLocationId(),
                    this.getLocation().getAccountId(),
                    this.getId()
            );
            List<Reservation> reservationsList = new ArrayList<>();
            if (results != null && results.length() > 0) {
                for (int index = 0; index < results.length(); index++) {
                    // Each reservation keeps this floor so that getFloor can return it.
                    Reservation reservation = new Reservation(this, results.optJSONObject(index));
                    reservationsList.add(reservation);
                }
            }
            this.reservations = Collections.unmodifiableList(reservationsList);
            ResultCode result = new ResultCode(ResultCode.CODE_SUCCESS);
            AppUtil.getMainHandler().post(() -> {
                notifyReservations(callback, result);
            });
        }

        public void fetchReservations(boolean reload, ReservationsCallback callback) {
            if (reload || reservations == null) {
                AppUtil.getHandler("RESERVATION_SERVICE").post(() -> {
                    loadReservations(callback);
                });
            } else {
                AppUtil.getMainHandler().post(() -> {
                    notifyCachedReservations(callback);
                });
            }
        }

        private void notifyReservations(ReservationsCallback callback, ResultCode resultCode) {
            callback.onReservationsLoaded(resultCode, this.reservations);
        }

        private void notifyCachedReservations(ReservationsCallback callback) {
            callback.onReservationsLoaded(new ResultCode(ResultCode.CODE_SUCCESS), this.reservations);
        }

        public void refreshReservations(ReservationsCallback callback) {
            this.fetchReservations(false, callback);
        }

        public int getFreeCount() {
            return json.optInt("free");
        }

        public int getId() {
            return json.optInt("id");
        }

        public ReservationLocation getLocation() {
            return location;
        }

        public String getName() {
            return json.optString("name");
        }
    }

    /**
     * One location from the list reply. Its categories and floors are built from the nested arrays
     * on first request and cached as unmodifiable lists. Each child holds this location, so it can
     * supply locationId and accountId when it loads reservations.
     */
    public static final class ReservationLocation {
        private JSONObject json;
        private List<ReservationFloor> floors = null;
        private List<ReservationCategory> categories = null;

        private ReservationLocation(JSONObject json) {
            this.json = json;
        }

        public List<ReservationCategory> getCategories() {
            if (categories == null) {
                // A missing or empty array gives an empty list, which is still cached, so the JSON
                // is read only once.
                JSONArray categories = json.optJSONArray("categories");
                List<ReservationCategory> categoriesList = new ArrayList<>();
                if (categories != null && categories.length() > 0) {
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject json = categories.optJSONObject(i);
                        categoriesList.add(new ReservationCategory(this, json));
                    }
                }
                this.categories = Collections.unmodifiableList(categoriesList);
            }
            return this.categories;
        }

        public List<ReservationFloor> getFloors() {
            if (floors == null) {
                JSONArray floors = json.optJSONArray("floors");
                List<ReservationFloor> floorsList = new ArrayList<>();
                if (floors != null && floors.length() > 0) {
                    for (int i = 0; i < floors.length(); i++) {
                        JSONObject json = floors.optJSONObject(i);
                        floorsList.add(new ReservationFloor(this, json));
                    }
                }
                this.floors = Collections.unmodifiableList(floorsList);
            }
            return this.floors;
        }

        /**
         * A missing or non-numeric field reads as 0 through optInt, here and in the other int
         * getters.
         */
        public int getAccountId() {
            return json.optInt("accountId");
        }

        public String getAddress() {
            return json.optString("address");
        }

        public String getCategoryTitle() {
            return json.optString("categoryTitle");
        }

        public int getFree() {
            return json.optInt("free");
        }

        public int getLocationId() {
            return json.optInt("locationId");
        }

        public String getLocationName() {
            return json.optString("locationName");
        }
    }

    public interface ReservationsCallback {
        void onReservationsLoaded(ResultCode resultCode, List<Reservation> reservations);
    }

    public interface LocationsCallback {
        void onLocationsLoaded(ResultCode resultCode, List<ReservationLocation> locations);
    }

    public interface ReservationResponseCallback {
        void onReservationResponse(ResultCode resultCode, ReservationResponse resource);
    }

    /**
     * Turns the BLE connection outcome into a reservation reply. Each outcome is logged and handed
     * to the main handler. There MainLogic is told the result where the status calls for it, and
     * the caller's callback runs with a ReservationResponse built from the reply string.
     */
    private static class ReservationConnectionCallback implements OblenexApi.BleResourceCallback {
        private final int reservationStatus;
        private final Reservation reservation;
        private final ReservationResponseCallback callback;
        private final String responseData;

        private ReservationConnectionCallback(int reservationStatus, Reservation reservation, ReservationResponseCallback callback, String responseData) {
            this.reservationStatus = reservationStatus;
            this.reservation = reservation;
            this.callback = callback;
            this.responseData = responseData;
        }

        @Override
        public void onAccessGranted(ScanResult2 resource) {
            AppUtil.logInfo("RESOURCE RESERVATION","RESERVATION STATUS : onAccessGranted");
            AppUtil.getMainHandler().post(() -> {
                notifyGranted(reservationStatus, reservation, callback, responseData);
            });
        }

        @Override
        public void onAccessDenied(ScanResult2 resource, int subCode) {
            AppUtil.logInfo("RESOURCE RESERVATION","RESERVATION STATUS : onAccessDenied");
            AppUtil.getMainHandler().post(() -> {
                notifyDenied(reservationStatus, reservation, callback, subCode, responseData);
            });
        }

        @Override
        public void onResourceNotFound(ScanResult2 resource) {
            AppUtil.logInfo("RESOURCE RESERVATION","RESERVATION STATUS : onResourceNotFound");
            AppUtil.getMainHandler().post(() -> {
                notifyNotFound(reservationStatus, reservation, callback, responseData);
            });
        }

        @Override
        public void onAccessError(ScanResult2 resource, int subCode) {
            AppUtil.logInfo("RESOURCE RESERVATION","RESERVATION STATUS : onError");
            AppUtil.getMainHandler().post(() -> {
                notifyError(reservationStatus, reservation, callback, subCode, responseData);
            });
        }

        /**
         * Only logs; for this outcome nothing is posted and the caller's callback is not invoked.
         */
        @Override
        public void onResourcesFound(List<ScanResult2> resources, OblenexApi.ResourceCallback callback) {
            AppUtil.logInfo("RESOURCE RESERVATION","RESERVATION STATUS : onSelectResource");
        }

        /**
         * For a new reservation (status 1), a denial is confirmed to MainLogic as false. The reply
         * string must parse as a JSON object; if it does not, the exception is printed and the
         * callback is not called.
         */
        private static void notifyDenied(int reservationStatus, Reservation reservation, ReservationResponseCallback callback, int subCode, String data) {
            try {
                if (reservationStatus == 1) {
                    MainLogic.confirmReservation(reservation.getResourceIdBytes(), false);
                }
                callback.onReservationResponse(
                        new ResultCode(ResultCode.CODE_FAILED, subCode),
                        new ReservationResponse(reservation, new JSONObject(data))
                );
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }

        /**
         * On access granted, status 1 confirms the new reservation, 3 releases it and 6 continues
         * it in MainLogic. Success is then reported.
         */
        private static void notifyGranted(int reservationStatus, Reservation reservation, ReservationResponseCallback callback, String data) {
            try {
                if (reservationStatus == 1) {
                    MainLogic.confirmReservation(reservation.getResourceIdBytes(), true);
                } else if (reservationStatus == 3) {
                    MainLogic.releaseReservation(reservation.getResourceIdBytes());
                } else if (reservationStatus == 6) {
                    MainLogic.continueReservation(reservation.getResourceIdBytes());
                }
                callback.onReservationResponse(
                        new ResultCode(ResultCode.CODE_SUCCESS),
                        new ReservationResponse(reservation, new JSONObject(data))
                );
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }

        /**
         * Same steps as notifyDenied. The subcode comes from the BLE error, or is
         * SUBCODE_UNEXPECTED_ERROR when connectToResource threw.
         */
        private static void notifyError(int reservationStatus, Reservation reservation, ReservationResponseCallback callback, int subCode, String data) {
            try {
                if (reservationStatus == 1) {
                    MainLogic.confirmReservation(reservation.getResourceIdBytes(), false);
                }
                callback.onReservationResponse(
                        new ResultCode(ResultCode.CODE_FAILED, subCode),
                        new ReservationResponse(reservation, new JSONObject(data))
                );
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }

        /**
         * The subcode is fixed at SUBCODE_RESOURCE_NOT_FOUND instead of coming from the BLE layer.
         */
        private static void notifyNotFound(int reservationStatus, Reservation reservation, ReservationResponseCallback callback, String data) {
            try {
                if (reservationStatus == 1) {
                    MainLogic.confirmReservation(reservation.getResourceIdBytes(), false);
                }
                callback.onReservationResponse(
                        new ResultCode(ResultCode.CODE_FAILED, ResultCode.SUBCODE_RESOURCE_NOT_FOUND),
                        new ReservationResponse(reservation, new JSONObject(data))
                        );
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Pairs a top-level code with a subcode. The constants are private, so outside this file only
     * the raw ints from getCode and getSubCode are visible.
     */
    public static final class ResultCode {
        private static final int SUBCODE_ACCESS_FORBIDDEN = 57;
        private static final int SUBCODE_AUTH_TOKEN_EXPIRED = 29;
        private static final int SUBCODE_GET_LOCATION_LIST_FOR_RESERVATION_FAILED = 46;
        private static final int SUBCODE_NO_INTERNET = 2;
        private static final int SUBCODE_RESOURCE_NOT_FOUND = -12;
        private static final int CODE_SUCCESS = 1;
        private static final int CODE_FAILED = 2;
        private static final int SUBCODE_RESOURCE_RESERVATION_FAILED = 44;
        private static final int SUBCODE_SERVER_COMMUNICATION_ERROR = 47;
        private static final int SUBCODE_RESOURCE_RESERVATION_ERROR = 45;
        private static final int SUBCODE_UNEXPECTED_ERROR = 1;

        private int code;
        private int subCode;

        /**
         * A success code gets subcode 0.
         */
        private ResultCode(int code) {
            this(code, 0);
        }

        private ResultCode(int code, int subCode) {
            this.code = code;
            this.subCode = subCode;
        }

        public int getSubCode() {
            return subCode;
        }

        public int getCode() {
            return code;
        }

    }

    /**
     * Built from the reservation and the reply string carried through the connection callback.
     */
    public static final class ReservationResponse {
        private JSONObject json;
        private Reservation reservation;

        private ReservationResponse(Reservation reservation, JSONObject json) {
            this.reservation = reservation;
            this.json = json;
        }

        /**
         * Reads endTime as a millisecond count.
         */
        public Date getEndTime() {
            String endTime = json.optString("endTime");
            if (endTime == null) {
                return null;
            }
            return new Date(Long.parseLong(endTime));
        }

    }
}
