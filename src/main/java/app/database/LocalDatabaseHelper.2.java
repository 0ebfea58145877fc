package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ble.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Every reader here catches any exception, logs it and returns null (false for getLoginState), so
 * callers must treat null as a failed read and an empty list as no matching rows.
 */
abstract class LocalDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Returns blacklist entries for resourceId that are delivered to the resource but still
     * NOT_DELIVERED in the other status column, oldest version first. The version goes into the
     * name, the content becomes a one-element tag list, and the receipt goes into the description.
     */
    public List<BlackListEntry> getResourceBlackList2(String resourceId) {

        try {
            List<BlackListEntry> blackListEntries = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();

            // If the table does not exist, no query runs and an empty list is returned rather than
            // null.
            if (hasTable("TABLE_RESOURCE_BLACK_LIST")) {

                Cursor cursor = db.query(
                        "TABLE_RESOURCE_BLACK_LIST",
                        new String[]{
                                "KEY_RESOURCE_BLACK_LIST_PRIMARY_ID",
                                "KEY_RESOURCE_BLACK_LIST_VERSION",
                                "KEY_RESOURCE_BLACK_LIST_CONTENT",
                                "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE"
                        },
                        "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS=? AND " +
                                "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE =?",
                        new String[]{resourceId, "NOT_DELIVERED", "DELIVERED"},
                        null,
                        null,
                        "KEY_RESOURCE_BLACK_LIST_VERSION ASC",
                        null
                );
                // moveToFirst is false on an empty result, so the loop is skipped and the empty
                // list is returned.
                if (cursor.moveToFirst()) {
                    do {
                        // Rows with a null primary id are skipped. The same guard is used in the
                        // other readers.
                        if (cursor.getString(0) != null) {
                            BlackListEntry temp = new BlackListEntry();
                            List<String> blackListEntries1 = new ArrayList<>();
                            temp.setResourceId(resourceId);
                            blackListEntries1.add(cursor.getString(2));
                            temp.setTags(blackListEntries1);
                            temp.setName(cursor.getString(1));
                            temp.setDescription(cursor.getString(3));

                            blackListEntries.add(temp);
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return blackListEntries;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }



    /**
     * Upserts one row per scope. The access token goes in the foreign key column, the issuer in
     * the version column and the scope in the content column. If the scope list is empty, nothing
     * is written.
     */
    public void savePinCodes(ResourceAuth resourceAuth, String status) {
        try {
            // Gets the data repository in write mode
            SQLiteDatabase db = this.getWritableDatabase();
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            // When hasTable reports false, the call returns without writing and without any log
            // entry.
            if (hasTable("TABLE_RESOURCE_PIN_CODE")) {
                // The same ContentValues is reused, but every pass puts the same four keys, so no
                // value from an earlier scope carries over.
                for (String key : resourceAuth.getScopes()) {
                    values.put("FOREIGN_KEY_RESOURCE_PIN_CODE", resourceAuth.getAccessToken());
                    values.put("KEY_RESOURCE_PIN_CODE_CONTENT", key);
                    values.put("KEY_RESOURCE_PIN_CODE_VERSION", resourceAuth.getIssuer());
                    values.put("KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE", status);
                    // CONFLICT_IGNORE makes the insert return -1 instead of throwing when the row
                    // collides. The update below then rewrites the matching row, so the delivery
                    // status is stored on both paths.
                    long id = db.insertWithOnConflict("TABLE_RESOURCE_PIN_CODE", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    if ((int) id == -1) {
                        // This matches on the same three values the insert wrote, so only the row
                        // for this token, issuer and scope is changed.
                        db.update("TABLE_RESOURCE_PIN_CODE", values, "FOREIGN_KEY_RESOURCE_PIN_CODE=? AND " +
                                        "KEY_RESOURCE_PIN_CODE_VERSION=? AND KEY_RESOURCE_PIN_CODE_CONTENT=?",
                                new String[]{resourceAuth.getAccessToken(), resourceAuth.getIssuer(), key});
                    }
                }
            }
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }
    /**
     * Unlike getResourceBlackList2, there is no table check here, so a missing table ends in the
     * catch block and the method returns null.
     */
    public List<DeviceInfo> getDeviceInfos(String resourceId) {

        try {
            List<DeviceInfo> deviceInfos = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(
                    "TABLE_DEVICE_INFO",
                    new String[]{
                            "KEY_DEVICE_INFO_PRIMARY_ID",
                            "KEY_DEVICE_INFO_SERIAL_NUMBER",
                            "KEY_DEVICE_INFO_MAC_ADDRESS",
                            "KEY_DEVICE_INFO_BUILD_HASH",
                            "KEY_DEVICE_INFO_FIRMWARE_INFO",
                            "KEY_DEVICE_INFO_PROTOCOL_VERSION"
                    },
                    "FOREIGN_KEY_DEVICE_INFO=? AND " +
                            "KEY_DEVICE_INFO_DELIVERY_STATUS=?",
                    new String[]{resourceId, "NOT_DELIVERED"},
                    null,
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {

                do {
                    if (cursor.getString(0) != null) {
                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.setResourceId(resourceId);
                        deviceInfo.setSerialNumber(cursor.getString(1));
                        deviceInfo.setMacAddress(cursor.getString(2));
                        deviceInfo.setBuildHash(cursor.getString(3));
                        deviceInfo.setFirmwareInfo(cursor.getString(4));
                        deviceInfo.setFirmwareInfo(cursor.getColumnName(5));
                        deviceInfos.add(deviceInfo);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return deviceInfos;
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns every maintenance row for resourceId, whatever its delivery status, in ascending
     * primary id order. Rows with a null event log are skipped.
     */
    public List<EventLog> getMaintenanceData(String resourceId) {

        try {
            List<EventLog> maintenanceDataList = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(
                    "TABLE_RESOURCE_MAINTENANCE_DATA",
                    new String[]{
                            "KEY_RESOURCE_EVENT_LOG",
                            "KEY_RESOURCE_SERIAL_NUMBER",
                            "KEY_RESOURCE_BATTERY_LEVEL",
                            "KEY_RESOURCE_ALARM",
                            "KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS",
                            "KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE",
                            "KEY_RESOURCE_EVENT_LOG_SENDING_TIME"
                    },
                    "FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA=?",
                    new String[]{resourceId},
                    null,
                    null,
                    "KEY_RESOURCE_MAINTENANCE_DATA_PRIMARY_ID ASC",
                    null
            );
            if (cursor.moveToFirst()) {

                do {
                    if (cursor.getString(0) != null) {
                        EventLog eventLog = new EventLog();
                        eventLog.setResourceId(resourceId);
                        eventLog.setData(cursor.getString(0));
                        eventLog.setSerialNr(cursor.getString(1));
                        eventLog.setBatteryLevel(cursor.getString(2));
                        eventLog.setAlarm(cursor.getString(3));
                        eventLog.setDeliveryStatus(cursor.getString(4));
                        eventLog.setServerErrorCode(cursor.getString(5));
                        eventLog.setTimestamp(cursor.getLong(6));
                        maintenanceDataList.add(eventLog);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return maintenanceDataList;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }
    /**
     * Returns pin codes for resourceId not yet delivered to the resource. Each row becomes its own
     * ResourceAuth with a single scope, so a save of three scopes reads back as three objects. The
     * access token is set to resourceId because savePinCodes stored the token in the foreign key
     * column.
     */
    public List<ResourceAuth> getUndeliveredPinCodes(String resourceId) {

        try {
            List<ResourceAuth> pinCodes = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(
                    "TABLE_RESOURCE_PIN_CODE",
                    new String[]{
                            "KEY_RESOURCE_PIN_CODE_PRIMARY_ID",
                            "KEY_RESOURCE_PIN_CODE_VERSION",
                            "KEY_RESOURCE_PIN_CODE_CONTENT"
                    },
                    "FOREIGN_KEY_RESOURCE_PIN_CODE=? AND " +
                            "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE=?",
                    new String[]{resourceId, "NOT_DELIVERED"},
                    null,
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {

                do {
                    if (cursor.getString(0) != null) {
                        ResourceAuth pinCode = new ResourceAuth();
                        List<String> pinCodeContent = new ArrayList<>();
                        pinCodeContent.add(cursor.getString(2));
                        pinCode.setScopes(pinCodeContent);
                        pinCode.setIssuer(cursor.getString(1));
                        pinCode.setAccessToken(resourceId);
                        pinCodes.add(pinCode);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return pinCodes;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }
    /**
     * Returns pin codes already delivered to the resource whose other delivery status column is
     * still NOT_DELIVERED. savePinCodes does not set that column.
     */
    public List<ResourceAuth> getDeliveredPinCodes(String resourceId) {

        try {
            List<ResourceAuth> pinCodes = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(
                    "TABLE_RESOURCE_PIN_CODE",
                    new String[]{
                            "KEY_RESOURCE_PIN_CODE_PRIMARY_ID",
                            "KEY_RESOURCE_PIN_CODE_VERSION",
                            "KEY_RESOURCE_PIN_CODE_CONTENT"
                    },
                    "FOREIGN_KEY_RESOURCE_PIN_CODE=? AND " +
                            "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS=? AND " +
                            "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE=?",
                    new String[]{resourceId, "NOT_DELIVERED", "DELIVERED"},
                    null,
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {

                do {
                    if (cursor.getString(0) != null) {
                        ResourceAuth pinCode = new ResourceAuth();
                        List<String> pinCodeContent = new ArrayList<>();
                        pinCodeContent.add(cursor.getString(2));
                        pinCode.setScopes(pinCodeContent);
                        pinCode.setIssuer(cursor.getString(1));
                        pinCode.setAccessToken(resourceId);
                        pinCodes.add(pinCode);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return pinCodes;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }

    //GET USER RESOURCES
    public List<DbResource> getUserResources() {
        try {
            List<DbResource> userResources = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(
                    "TABLE_USER_RESOURCES",
                    new String[]{
                            "KEY_USER_RESOURCE_ID",
                            "KEY_USER_RESOURCE_MAC_ADDRESS",
                            "KEY_USER_RESOURCE_DESCRIPTION",
                            "KEY_USER_RESOURCE_REAL_ADDRESS",
                            "KEY_USER_RESOURCE_LATITUDE",
                            "KEY_USER_RESOURCE_LONGITUDE",
                            "KEY_USER_RESOURCE_SERIAL_NUMBER",
                            "KEY_USER_RESOURCE_ADDITIONAL_INFO",
                            "KEY_USER_RESOURCE_SOFT_TOKEN",
                            "KEY_USER_RESOURCE_LOCATION_NAME",
                            "KEY_USER_RESOURCE_FLOOR_INFORMATION",
                            "KEY_USER_RESOURCE_DOOR_ID",
                            "KEY_USER_RESOURCE_TYPE",
                            "KEY_USER_RESOURCE_RESERVATION_STATUS",
                            "KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME",
                            "KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE",
                            "KEY_RESOURCE_RESERVATION_OPERATION_MODE",
                            "KEY_USER_RESOURCE_ACCOUNT_ID",
                            "KEY_USER_RESOURCE_ACCOUNT_NAME",
                            "KEY_USER_RESOURCE_SUPPORT_EMAIL",
                            "KEY_USER_RESOURCE_SUPPORT_NUMBER",
                            "KEY_USER_RESOURCE_LOCATION_ID"

                    },
                    "KEY_USER_RESOURCE_TYPE=?",
                    new String[]{String.valueOf(1)

                    },
                    null,
                    null,
                    null,
                    null
            );

            // Column indexes follow the projection order above, so a column added or removed in
            // the middle of that list shifts every index after it.
            if (cursor.moveToFirst()) {
                do {
                    String resourceId = cursor.getString(0);
                    String macAddress = cursor.getString(1);
                    String description = cursor.getString(2);
                    String address = cursor.getString(3);
                    String latitude = cursor.getString(4);
                    String longitude = cursor.getString(5);
                    String serial = cursor.getString(6);
                    String addinfo = cursor.getString(7);
                    // Any non-zero stored value counts as a soft token.
                    boolean softToken = cursor.getInt(8) != 0;

                    String loc_name = cursor.getString(9);
                    String region = cursor.getString(10);
                    String zone = cursor.getString(11);
                    int resourceType = cursor.getInt(12);
                    int reservationStatus = cursor.getInt(13);
                    String reservationOwner = cursor.getString(14);
                    String reservationNote = cursor.getString(15);
                    String reservationOperationMode = cursor.getString(16);

                    int accountId = cursor.getInt(17);
                    String accountName = cursor.getString(18);
                    String accountSupportEmail = cursor.getString(19);
                    String accountSupportNumber = cursor.getString(20);

                    int locationId = cursor.getInt(21);

                    // A row is kept only when the sixteenth selected column is non-null. Every
                    // other column may be null.
                    if (reservationNote != null) {
                        DbResource dbResource = new DbResource();
                        dbResource.setMacAddress(macAddress);
                        dbResource.setResourceId(resourceId);
                        dbResource.setDescription(description);
                        dbResource.setAddress(address);
                        dbResource.setLocationName(loc_name);
                        dbResource.setRegion(region);
                        dbResource.setZone(zone);
                        dbResource.setLatitude(latitude);
                        dbResource.setLongitude(longitude);
                        dbResource.setSerialNumber(serial);
                        dbResource.setAdditionalInfo(addinfo);
                        // Each kept row runs two further token lookups, so the cost grows with the
                        // number of resources returned.
                        dbResource.setValidities(loadResourceTokens(resourceId));
                        dbResource.setOrganization(AppUtil.selectBestEntry(resourceId, getUserResourceTokens(resourceId)));
                        dbResource.setSoftToken(softToken);
                        dbResource.setResourceType(resourceType);
                        dbResource.setReservationStatus(reservationStatus);
                        dbResource.setReservationOwner(reservationOwner);
                        dbResource.setReservationNote(reservationNote);
                        dbResource.setReservationOperationMode(reservationOperationMode);

                        dbResource.setAccountId(accountId);
                        dbResource.setAccountName(accountName);
                        dbResource.setSupportEmail(accountSupportEmail);
                        dbResource.setSupportNumber(accountSupportNumber);

                        dbResource.setLocationId(locationId);

                        userResources.add(dbResource);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return userResources;
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }

    //GET LOGIN STATE
    public boolean getLoginState() {

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(
                    "TABLE_OBLENEX_USER_DATA",
                    new String[]{
                            "KEY_LOGIN_STATE"
                    },
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            boolean isLoggedIn = false;
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        isLoggedIn = Boolean.parseBoolean(cursor.getString(0));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return isLoggedIn;
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return false;
    }

    // GET NEW RESOURCE CONFIG
    public ApiRequest getNewResourceConfig(String resourceId) {
        try {
            ApiRequest newResourceConfig = new ApiRequest();
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(
                    "TABLE_NEW_RESOURCE_CONFIGURATION_DATA",
                    new String[]{
                            "KEY_NEW_RESOURCE_CONFIG_PRIMARY_ID",
                            "KEY_NEW_RESOURCE_INSTALLATION_REQ_ID",
                            "KEY_NEW_RESOURCE_TEST_TOKEN",
                            "KEY_NEW_RESOURCE_KEY_UPDATE",
                            "KEY_NEW_RESOURCE_KEY_UPDATE_STATUS",
                            "KEY_NEW_RESOURCE_SET_TIME",
                            "KEY_NEW_RESOURCE_SET_TIME_STATUS",
                            "KEY_NEW_RESOURCE_DESFIRE_CONFIG",
                            "KEY_NEW_RESOURCE_DESFIRE_CONFIG_STATUS",
                            "KEY_NEW_RESOURCE_CONFIG",
                            "KEY_NEW_RESOURCE_CONFIG_STATUS",
                            "KEY_NEW_RESOURCE_BLE_CONFIG",
                            "KEY_NEW_RESOURCE_BLE_CONFIG_STATUS",
                            "KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS"
                    },
                    "FOREIGN_KEY_NEW_RESOURCE_CONFIG=?",
                    new String[]{resourceId},
                    null,
                    null,
                    null,
                    null
            );

            if (cursor.moveToFirst()) {
                do {
                    // Integer.parseInt throws on a null or non-numeric request id, so such a row
                    // ends the whole read in the catch block, and the method returns null.
                    int requestId = Integer.parseInt(cursor.getString(1));
                    String testToken = cursor.getString(2);
                    String keyUpdate = cursor.getString(3);
                    int keyUpdateStatus = cursor.getInt(4);
                    String setTime = cursor.getString(5);
                    int setTimeStatus = cursor.getInt(6);
                    String desfireConfig = cursor.getString(7);
                    int desfireConfigStatus = cursor.getInt(8);
                    String resourceConfig = cursor.getString(9);
                    int resourceConfigStatus = cursor.getInt(10);
                    String bleConfig = cursor.getString(11);
                    int bleConfigStatus = cursor.getInt(12);
                    String label = cursor.getString(13);

                    // Only rows with a non-null key update are applied. If several rows apply,
                    // each overwrites the last, and without an ORDER BY the row order is not
                    // fixed.
                    if (keyUpdate != null) {
                        newResourceConfig.setResourceId(AppUtil.base64ToBytes(resourceId));
                        newResourceConfig.setRequestId(requestId);

                        // From here on, the test token, set-time, DESFire, resource and BLE config
                        // columns must be non-null, because isEmpty is called on them. An empty
                        // string or the literal text "null" is stored as a Java null.
                        if (!testToken.isEmpty() && !testToken.equals("null")) {
                            newResourceConfig.setTestToken(testToken);
                        } else {
                            newResourceConfig.setTestToken(null);
                        }

                        if (!keyUpdate.isEmpty() && !keyUpdate.equals("null")) {
                            newResourceConfig.setKeyUpdate(keyUpdate);
                        } else {
                            newResourceConfig.setKeyUpdate(null);
                        }

                        newResourceConfig.setKeyUpdateStatus(keyUpdateStatus);

                        if (!setTime.isEmpty() && !setTime.equals("null")) {
                            newResourceConfig.setSetTime(setTime);
                        } else {
                            newResourceConfig.setSetTime(null);
                        }

                        newResourceConfig.setSetTimeStatus(setTimeStatus);

                        if (!desfireConfig.isEmpty() && !desfireConfig.equals("null")) {
                            newResourceConfig.setDesfireConfig(desfireConfig);
                        } else {
                            newResourceConfig.setDesfireConfig(null);
                        }

                        newResourceConfig.setDesfireConfigStatus(desfireConfigStatus);

                        if (!resourceConfig.isEmpty() && !resourceConfig.equals("null")) {
                            newResourceConfig.setResourceConfig(resourceConfig);
                        } else {
                            newResourceConfig.setResourceConfig(null);
                        }

                        newResourceConfig.setResourceConfigStatus(resourceConfigStatus);

                        if (!bleConfig.isEmpty() && !bleConfig.equals("null")) {
                            newResourceConfig.setBleConfig(bleConfig);
                        } else {
                            newResourceConfig.setBleConfig(null);
                        }

                        newResourceConfig.setBleConfigStatus(bleConfigStatus);
                        newResourceConfig.setLabel(label);
                        // Acknowledged is only set once a row has been applied, which is how a
                        // filled result can be told apart from the empty default.
                        newResourceConfig.setAcknowledged(true);

                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return newResourceConfig;
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }

    /**
     * With no rows, an empty UserProfile is returned instead of null. With several rows that have
     * a first name, the last one overwrites the earlier ones field by field.
     */
    public UserProfile getUserPersonalData() {
        try {
            UserProfile userPersonalData = new UserProfile();
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(
                    "TABLE_USER_PERSONAL_DATA",
                    new String[]{
                            "KEY_USER_PERSONAL_DATA_FIRST_NAME",
                            "KEY_USER_PERSONAL_DATA_LAST_NAME",
                            "KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS",
                            "KEY_USER_PERSONAL_DATA_STREET_ADDRESS",
                            "KEY_USER_PERSONAL_DATA_CITY_NAME",
                            "KEY_USER_PERSONAL_DATA_ZIP_CODE",
                            "KEY_USER_PERSONAL_DATA_COUNTRY_NAME",
                            "KEY_USER_PERSONAL_DATA_PHONE_NUMBER",
                            "KEY_USER_PERSONAL_DATA_ROLE",
                            "KEY_USER_PERSONAL_DATA_ROLE_NAME",
                            "KEY_USER_PERSONAL_DATA_SUPPORT_EMAIL",
                            "KEY_USER_PERSONAL_DATA_SUPPORT_NUMBER"
                    },
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        userPersonalData.setFirstName(cursor.getString(0));
                        userPersonalData.setLastName(cursor.getString(1));
                        userPersonalData.setEmail(cursor.getString(2));
                        userPersonalData.setStreetAddress(cursor.getString(3));
                        userPersonalData.setCity(cursor.getString(4));
                        userPersonalData.setZipcode(cursor.getString(5));
                        userPersonalData.setCountry(cursor.getString(6));
                        userPersonalData.setPhoneNumber(cursor.getString(7));
                        userPersonalData.setFax(cursor.getString(8));
                        userPersonalData.setSecondaryEmail(cursor.getString(9));
                        userPersonalData.setJobTitle(cursor.getString(10));
                        userPersonalData.setWebsite(cursor.getString(11));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return userPersonalData;
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }
}
