package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ble.util.AppUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

// This excerpt covers the start of LocalDatabaseHelper: reading and writing stored tokens,
// black lists, installation requests, pin codes and user data.
abstract class LocalDatabaseHelper extends SQLiteOpenHelper {

    private List<ValidityWindow> loadResourceTokens(String resourceId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            final Cursor cursor = db.query("TABLE_USER_RESOURCES_TOKEN",
                    new String[]{"KEY_USER_RESOURCE_TOKEN_NOT_BEFORE",
                            "KEY_USER_RESOURCE_TOKEN_NOT_AFTER",
                            "KEY_USER_RESOURCE_TOKEN"},
                    "FOREIGN_KEY_USER_RESOURCE_TOKEN=?",
                    new String[]{resourceId}, null, null, null, null);

            // an empty list means no tokens were stored; null means the query or parsing failed.
            List<ValidityWindow> tokens = new LinkedList<>();
            if (cursor.moveToFirst()) {

                do {

                    // rows with a null not-before are skipped. Columns 0 and 1 hold epoch
                    // milliseconds as text; a null or non-numeric not-after throws, and the method
                    // then returns null instead of a list.
                    if (cursor.getString(0) != null) {
                        Date notBefore = new Date(Long.parseLong(cursor.getString(0)));
                        Date notAfter = new Date(Long.parseLong(cursor.getString(1)));
                        byte[] token = AppUtil.base64ToBytes(cursor.getString(2));

                        tokens.add(new ValidityWindow(notBefore, notAfter, token));
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();
            return tokens;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        // column 1 of "PRAGMA table_info" holds the column name
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        int nameIx = 1;
        boolean found = false;
        cursor.moveToFirst();
        do {
            // found stays true once set, so a match anywhere in the table_info rows returns true.
            if (cursor.getString(nameIx).equals(columnName)) found = true;
        } while (cursor.moveToNext());
        cursor.close();
        return found;
    }

    public int getAccountId(String role) {
        // retrieve user account id for the given role
        int accountId = 0;

        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("TABLE_USER_ACCOUNT", new String[]{"KEY_USER_ACCOUNT_ID"}, "KEY_USER_ACCOUNT_ROLE=?", new String[]{role}, null, null, null, null);

            // the last row with a non-null id wins; 0 is returned both when no row matches and on
            // failure.
            if (cursor.moveToFirst()) {

                do {
                    if (cursor.getString(0) != null) {
                        accountId = cursor.getInt(0);
                    }
                } while (cursor.moveToNext());

            }
            cursor.close();

            return accountId;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return 0;
    }

    public void updateRequestStatus(long requestId, String status) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues data = new ContentValues();
            data.put("KEY_UPDATE_REQ_STATUS", status);

            // if no row has this id the update changes nothing and no error is reported.
            db.update("TABLE_UPDATE_REQ_DETAILS", data, "KEY_UPDATE_REQ_ID=?", new String[]{String.valueOf(requestId)});

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    public void saveInstallationRequest(ResourceMessage data) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues installationRequest = new ContentValues();
            // getUserEmail() yields "noUserEmail" when no email is stored and null when its query
            // fails, so requests can be keyed under either value.
            installationRequest.put("FOREIGN_KEY_INSTALLATION_REQ", getUserEmail());
            installationRequest.put("KEY_INSTALLATION_REQ_RESOURCE_ID", AppUtil.toBase64String(data.getPayload()));
            installationRequest.put("KEY_INSTALLATION_REQUEST_ID", String.valueOf(data.getPriority()));
            installationRequest.put("KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER", data.getSender());
            // KEY_INSTALLATION_REQ_MAC_ADDRESS is not written here, so an update keeps the stored
            // value and an insert leaves it unset; getInstallationRequests still reads it as the
            // recipient.
            installationRequest.put("KEY_INSTALLATION_REQ_DOOR_ID", data.getHeader());
            installationRequest.put("KEY_INSTALLATION_REQ_DOOR_POSITION_DESCRIPTION", data.getFooter());
            installationRequest.put("KEY_INSTALLATION_REQ_RESOURCE_ADDITIONAL_INFO", data.getSubject());
            installationRequest.put("KEY_INSTALLATION_REQ_RESOURCE_FIRMWARE_INFO", data.getBody());
            installationRequest.put("KEY_INSTALLATION_REQ_MESSAGE", data.getAttachment());
            installationRequest.put("KEY_INSTALLATION_REQ_STATUS", data.getTag());
            installationRequest.put("KEY_INSTALLATION_REQ_MANUFACTURER", data.getCategory());
            installationRequest.put("KEY_INSTALLATION_REQ_MODEL_INFO", data.getChannel());
            installationRequest.put("KEY_INSTALLATION_REQ_ACCOUNT_NAME", data.getOrigin());

            // upsert keyed by user email plus base64 payload: update first, insert only when no
            // row matched. The same getUserEmail() and toBase64String() calls must build both the
            // values and the where args, or the update never matches.
            int affectedRows = db.update("TABLE_INSTALLATION_REQ_DETAILS",
                    installationRequest,
                    "FOREIGN_KEY_INSTALLATION_REQ=? AND KEY_INSTALLATION_REQ_RESOURCE_ID=?",
                    new String[]{getUserEmail(), AppUtil.toBase64String(data.getPayload())});

            if (affectedRows == 0) {
                // CONFLICT_IGNORE makes a constraint clash return -1 without throwing, so the row
                // is silently not stored.
                db.insertWithOnConflict("TABLE_INSTALLATION_REQ_DETAILS",
                        null,
                        installationRequest,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    public String getAuthTokenJson() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // returned as-is when no row or only null values exist; null is returned only when the
            // query throws.
            String json = "RESULT_AUTH_TOKEN_NOT_AVAILABLE";

            final Cursor cursor = db.query("TABLE_OBLENEX_USER_DATA", new String[]{"KEY_AUTH_TOKEN_JSON"}, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {

                // the last row with a non-null value wins when the table holds several.
                do {
                    if (cursor.getString(0) != null) {
                        json = cursor.getString(0);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            return json;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    public ResourceQuery getResourceBlackList(String resourceId) {
        try {

            ResourceQuery resourceQuery = new ResourceQuery();

            List<String> tags = new ArrayList<>();
            String timestamp = null;
            String deliveryReceiptFromResource = null;

            SQLiteDatabase db = getReadableDatabase();
            // this filters on KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS; getResourceBlackLists
            // filters on the _TO_RESOURCE status instead.
            final Cursor cursor = db.query("TABLE_RESOURCE_BLACK_LIST",
                    new String[]{"KEY_RESOURCE_BLACK_LIST_CONTENT",
                            "KEY_RESOURCE_BLACK_LIST_VERSION",
                            "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE"},
                    "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS=?",
                    new String[]{resourceId, "NOT_DELIVERED"}, null, null, null, null);

            // all undelivered contents go into one tags list, while version and receipt come from
            // the last row with non-null content.
            if (cursor.moveToFirst()) {

                do {
                    if (cursor.getString(0) != null) {

                        tags.add(cursor.getString(0));
                        timestamp = cursor.getString(1);
                        deliveryReceiptFromResource = cursor.getString(2);
                    }
                } while (cursor.moveToNext());

            }

            // an object is returned even with no rows: empty tags, null name and description. The
            // name carries the version, the description the delivery receipt.
            resourceQuery.setResourceId(resourceId);
            resourceQuery.setTags(tags);
            resourceQuery.setName(timestamp);
            resourceQuery.setDescription(deliveryReceiptFromResource);

            cursor.close();
            return resourceQuery;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    public String getUserEmail() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // default returned when no row holds an email; saveInstallationRequest uses it as the
            // foreign key.
            String email = "noUserEmail";
            final Cursor cursor = db.query("TABLE_OBLENEX_USER_DATA", new String[]{"KEY_USER_EMAIL"}, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {

                do {
                    if (cursor.getString(0) != null) {
                        email = cursor.getString(0);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            return email;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    public List<ResourceMessage> getInstallationRequests() {
        try {
            List<ResourceMessage> requests = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();

            final Cursor cursor = db.query("TABLE_INSTALLATION_REQ_DETAILS",
                    new String[]{"KEY_INSTALLATION_REQ_PRIMARY_ID",
                            "KEY_INSTALLATION_REQ_RESOURCE_ID",
                            "KEY_INSTALLATION_REQUEST_ID",
                            "KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER",
                            "KEY_INSTALLATION_REQ_MAC_ADDRESS",
                            "KEY_INSTALLATION_REQ_DOOR_ID",
                            "KEY_INSTALLATION_REQ_DOOR_POSITION_DESCRIPTION",
                            "KEY_INSTALLATION_REQ_RESOURCE_ADDITIONAL_INFO",
                            "KEY_INSTALLATION_REQ_RESOURCE_FIRMWARE_INFO",
                            "KEY_INSTALLATION_REQ_MESSAGE",
                            "KEY_INSTALLATION_REQ_STATUS",
                            "KEY_INSTALLATION_REQ_MANUFACTURER",
                            "KEY_INSTALLATION_REQ_MODEL_INFO",
                            "KEY_INSTALLATION_REQ_ACCOUNT_NAME"
                    }, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {

                do {
                    // indices 1..13 follow the projection order above; adding or reordering a
                    // column means shifting every index. Rows with a null resource id are skipped.
                    String resourceId = cursor.getString(1);
                    String reqId = cursor.getString(2);
                    String serialNumber = cursor.getString(3);
                    String macAddress = cursor.getString(4);
                    String doorId = cursor.getString(5);
                    String doorPosition = cursor.getString(6);
                    String additionalInfo = cursor.getString(7);
                    String firmwareInfo = cursor.getString(8);
                    String message = cursor.getString(9);
                    String status = cursor.getString(10);
                    String manufacturer = cursor.getString(11);
                    String model = cursor.getString(12);
                    String accountName = cursor.getString(13);

                    if (resourceId != null) {
                        ResourceMessage data = new ResourceMessage();

                        data.setPayload(AppUtil.base64ToBytes(resourceId));
                        // reqId was written as String.valueOf(getPriority()); a null or
                        // non-numeric value here throws, and the whole call then returns null
                        // rather than a partial list.
                        data.setPriority(Integer.parseInt(reqId));
                        data.setSender(serialNumber);
                        data.setRecipient(macAddress);
                        data.setHeader(doorId);
                        data.setFooter(doorPosition);
                        data.setSubject(additionalInfo);
                        data.setBody(firmwareInfo);
                        data.setAttachment(message);
                        data.setTag(status);
                        data.setCategory(manufacturer);
                        data.setChannel(model);
                        data.setOrigin(accountName);

                        requests.add(data);
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();
            return requests;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;

    }

    public ResourceStatus getLatestAccessLog(String resourceId) {
        try {

            SQLiteDatabase db = getReadableDatabase();
            ResourceStatus logData = new ResourceStatus();

            // ORDER BY primary id DESC LIMIT 1 picks the most recently inserted row, so the loop
            // body runs at most once.
            String query = "SELECT KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID, KEY_RESOURCE_ACCESS_DATE_INT, KEY_RESOURCE_ACCESS_STATUS_INT, KEY_RESOURCE_ACCESS_ERROR_REASON, FOREIGN_KEY_RESOURCE_ACCESS_LOG FROM TABLE_RESOURCE_ACCESS_LOG WHERE FOREIGN_KEY_RESOURCE_ACCESS_LOG = ? ORDER BY KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID DESC  LIMIT 1 ";
            final Cursor cursor = db.rawQuery(query, new String[]{resourceId});

            if (cursor.moveToFirst()) {

                do {
                    if (cursor.getString(0) != null) {
                        // with no log row the returned ResourceStatus is left empty. Version holds
                        // the access status and priority the error reason read as an int.
                        logData.setName(resourceId);
                        logData.setTimestamp(cursor.getLong(1));
                        logData.setVersion(cursor.getInt(2));
                        logData.setPriority(cursor.getInt(3));

                    }
                } while (cursor.moveToNext());

            }

            cursor.close();
            return logData;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    public void setLoginState(boolean state) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues data = new ContentValues();
            // stored as the text "true" or "false", not as an integer.
            data.put("KEY_LOGIN_STATE", String.valueOf(state));
            // update runs only when the insert is ignored; its null where clause rewrites
            // KEY_LOGIN_STATE on every row of the table.
            long id = db.insertWithOnConflict("TABLE_OBLENEX_USER_DATA", null, data, SQLiteDatabase.CONFLICT_IGNORE);

            if (id == -1) {
                db.update("TABLE_OBLENEX_USER_DATA", data, null, null);
            }

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    public List<ResourceAuth> getPinCodes(String resourceId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            List<ResourceAuth> pinCodes = new ArrayList<>();

            // a pin code is returned only while both its general delivery status is NOT_DELIVERED
            // and its delivery to the resource is FAILED.
            final Cursor cursor = db.query("TABLE_RESOURCE_PIN_CODE",
                    new String[]{"KEY_RESOURCE_PIN_CODE_PRIMARY_ID",
                            "KEY_RESOURCE_PIN_CODE_VERSION",
                            "KEY_RESOURCE_PIN_CODE_CONTENT"},
                    "FOREIGN_KEY_RESOURCE_PIN_CODE=? AND "
                            + "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS=? AND "
                            + "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE=?",
                    new String[]{resourceId, "NOT_DELIVERED", "FAILED"},
                    null, null, null, null);

            if (cursor.moveToFirst()) {

                do {
                    if (cursor.getString(0) != null) {

                        // issuer carries the version, scopes the single content value and
                        // accessToken the resource id.
                        ResourceAuth pinCode = new ResourceAuth();
                        List<String> scopes = new ArrayList<>();

                        scopes.add(cursor.getString(2));
                        pinCode.setScopes(scopes);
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

    public void saveNewResourceConfig(ResourceConfig data) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues configData = new ContentValues();
            // resource id uses toBase64String while the byte fields use bytesToBase64.
            configData.put("FOREIGN_KEY_NEW_RESOURCE_CONFIG", AppUtil.toBase64String(data.getResourceId()));
            configData.put("KEY_NEW_RESOURCE_INSTALLATION_REQ_ID", data.getRequestId());
            configData.put("KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS", data.getLabel());
            configData.put("KEY_NEW_RESOURCE_KEY_UPDATE", AppUtil.bytesToBase64(data.getKeyUpdate()));
            configData.put("KEY_NEW_RESOURCE_SET_TIME", AppUtil.bytesToBase64(data.getSetTime()));
            configData.put("KEY_NEW_RESOURCE_TEST_TOKEN", AppUtil.bytesToBase64(data.getTestToken()));
            configData.put("KEY_NEW_RESOURCE_DESFIRE_CONFIG", AppUtil.bytesToBase64(data.getDesfireConfig()));
            configData.put("KEY_NEW_RESOURCE_CONFIG", AppUtil.bytesToBase64(data.getResourceConfig()));
            configData.put("KEY_NEW_RESOURCE_BLE_CONFIG", AppUtil.bytesToBase64(data.getBleConfig()));

            // upsert keyed by the base64 resource id; the where arg must be built with the same
            // toBase64String call as the stored foreign key.
            int affectedRows = db.update("TABLE_NEW_RESOURCE_CONFIGURATION_DATA",
                    configData,
                    "FOREIGN_KEY_NEW_RESOURCE_CONFIG=?",
                    new String[]{AppUtil.toBase64String(data.getResourceId())});

            if (affectedRows == 0) {
                db.insertWithOnConflict("TABLE_NEW_RESOURCE_CONFIGURATION_DATA",
                        null,
                        configData,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

    }

    public List<ResourceQuery> getResourceBlackLists(String resourceId) {
        try {

            SQLiteDatabase db = getReadableDatabase();
            List<ResourceQuery> blackLists = new ArrayList<>();

            // one ResourceQuery per row, ordered by version ascending; name holds the version,
            // description the receipt, tags the single content value.
            final Cursor cursor = db.query("TABLE_RESOURCE_BLACK_LIST",
                    new String[]{"KEY_RESOURCE_BLACK_LIST_PRIMARY_ID",
                            "KEY_RESOURCE_BLACK_LIST_VERSION",
                            "KEY_RESOURCE_BLACK_LIST_CONTENT",
                            "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE"},
                    "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND " +
                            "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE=?",
                    new String[]{resourceId, "NOT_DELIVERED"},
                    null, null, "KEY_RESOURCE_BLACK_LIST_VERSION ASC", null);


            if (cursor.moveToFirst()) {

                do {
                    if (cursor.getString(0) != null) {
                        ResourceQuery blackList = new ResourceQuery();
                        List<String> tags = new ArrayList<>();

                        blackList.setResourceId(resourceId);
                        tags.add(cursor.getString(2));
                        blackList.setTags(tags);
                        blackList.setName(cursor.getString(1));
                        blackList.setDescription(cursor.getString(3));

                        blackLists.add(blackList);
                    }
                } while (cursor.moveToNext());

            }
            cursor.close();

            return blackLists;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    public void savePersonalData(UserProfile data) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues userData = new ContentValues();
            userData.put("FOREIGN_KEY_USER_PERSONAL_DATA", data.getCompany());
            userData.put("KEY_USER_PERSONAL_DATA_FIRST_NAME", data.getFirstName());
            userData.put("KEY_USER_PERSONAL_DATA_LAST_NAME", data.getLastName());
            userData.put("KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS", data.getEmail());
            userData.put("KEY_USER_PERSONAL_DATA_STREET_ADDRESS", data.getStreetAddress());
            userData.put("KEY_USER_PERSONAL_DATA_CITY_NAME", data.getCity());
            userData.put("KEY_USER_PERSONAL_DATA_ZIP_CODE", data.getZipcode());
            userData.put("KEY_USER_PERSONAL_DATA_COUNTRY_NAME", data.getCountry());
            userData.put("KEY_USER_PERSONAL_DATA_PHONE_NUMBER", data.getPhoneNumber());
            userData.put("KEY_USER_PERSONAL_DATA_ROLE", data.getFax());
            userData.put("KEY_USER_PERSONAL_DATA_ROLE_NAME", data.getSecondaryEmail());
            userData.put("KEY_USER_PERSONAL_DATA_ACCOUNT_ID", data.getMiddleName());
            userData.put("KEY_USER_PERSONAL_DATA_ACCOUNT_NAME", data.getNickname());
            userData.put("KEY_USER_PERSONAL_DATA_SUPPORT_EMAIL", data.getJobTitle());
            userData.put("KEY_USER_PERSONAL_DATA_SUPPORT_NUMBER", data.getWebsite());

            // insert first, update on -1. Insert returns -1 only when a constraint rejects the
            // row, so the update runs only if FOREIGN_KEY_USER_PERSONAL_DATA (the company value)
            // clashes; otherwise every call adds a row.
            long id = db.insertWithOnConflict("TABLE_USER_PERSONAL_DATA", null, userData, SQLiteDatabase.CONFLICT_IGNORE);

            if (id == -1) {
                db.update("TABLE_USER_PERSONAL_DATA", userData,
                        "FOREIGN_KEY_USER_PERSONAL_DATA=?",
                        new String[]{data.getCompany()});
            }

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

}
