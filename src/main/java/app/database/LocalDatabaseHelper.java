/*
 * Keeps the app's local state in one SQLite database: user email, token JSON and flags, resources
 * with tokens, pins, black lists, device info, access and maintenance logs, and installation and
 * update requests with their config, TLVs, schedules, exceptions, types and accounts. Public data
 * methods run one or a few queries, copy cursor columns by position onto model objects, and log
 * and swallow exceptions, returning null, false, 0 or nothing; hasTable does not catch. Many saves
 * are keyed upserts, often owned through getUserEmail(). Foreign keys, enabled in onConfigure and
 * onOpen, require parents to be saved before children and children to be deleted first.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ble.util.AppUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

// LocalDatabaseHelper keeps the app data in SQLite. It starts with reading and writing stored tokens,
// black lists, installation requests, pin codes and user data.
abstract class LocalDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Reads all token rows saved for one resource id and turns each into a ValidityWindow holding
     * a not-before date, a not-after date and the decoded token bytes. The three resource list
     * readers and getUserResourceById call it once per resource, so reading N resources costs N
     * extra queries here. The list keeps the order the cursor returns. Any parse or decode failure
     * ends the whole call with null rather than a shorter list, and the setValidities callers pass
     * that null on.
     */
    private List<ValidityWindow> loadResourceTokens(String resourceId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The projection fixes the indexes read below: 0 is not-before, 1 is not-after, 2 is
            // the base64 token. resourceId has to be the same base64 text that
            // saveUserResourceToken stored in the foreign key column, because the match is plain
            // text equality.
            final Cursor cursor = db.query("TABLE_USER_RESOURCES_TOKEN",
                    new String[]{"KEY_USER_RESOURCE_TOKEN_NOT_BEFORE",
                            "KEY_USER_RESOURCE_TOKEN_NOT_AFTER",
                            "KEY_USER_RESOURCE_TOKEN"},
                    "FOREIGN_KEY_USER_RESOURCE_TOKEN=?",
                    new String[]{resourceId}, null, null, null, null);

            List<ValidityWindow> tokens = new LinkedList<>();
            if (cursor.moveToFirst()) {

                do {

                    // Only the not-before column guards the row. The not-after and token columns
                    // are used without a check, so a row with a start but a null end throws in
                    // Long.parseLong and the method returns null for the whole resource.
                    if (cursor.getString(0) != null) {
                        // Both bounds are read as decimal epoch milliseconds, so the stored text
                        // must be a whole number such as "1700000000000". Text in another form,
                        // such as a formatted date, throws NumberFormatException and ends the
                        // call.
                        Date notBefore = new Date(Long.parseLong(cursor.getString(0)));
                        Date notAfter = new Date(Long.parseLong(cursor.getString(1)));
                        // The token column holds base64 text written by saveUserResourceToken
                        // through bytesToBase64; base64ToBytes turns it back into a byte array for
                        // the window.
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

        // Null here means the read failed. An unknown resource id gives an empty list instead, so
        // callers can tell the two cases apart.
        return null;
    }

    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        // column 1 of "PRAGMA table_info" holds the column name
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        int nameIx = 1;
        boolean found = false;
        cursor.moveToFirst();
        do {
            // equals is case-sensitive, while SQLite matches column names without regard to case,
            // so the name must be given in the case used in the CREATE statement. found is only
            // ever set to true, so later rows cannot clear a hit.
            if (cursor.getString(nameIx).equals(columnName)) found = true;
        } while (cursor.moveToNext());
        cursor.close();
        return found;
    }

    /**
     * Looks up the account id stored for a role in TABLE_USER_ACCOUNT, which saveUserAccount
     * fills. There is no owner filter, so accounts saved under any email can match. When several
     * accounts share the role, each matching row overwrites accountId, so the row the cursor
     * returns last wins.
     */
    public int getAccountId(String role) {
        // retrieve user account id for the given role
        int accountId = 0;

        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("TABLE_USER_ACCOUNT", new String[]{"KEY_USER_ACCOUNT_ID"}, "KEY_USER_ACCOUNT_ROLE=?", new String[]{role}, null, null, null, null);

            if (cursor.moveToFirst()) {

                do {
                    // The null test uses the text form of the id column, so a row with a null id
                    // is passed over instead of overwriting an earlier id.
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

        // Both no match and a failed read yield 0, so a caller cannot tell them apart from the
        // result alone.
        return 0;
    }

    /**
     * Changes only the status text of one update request in TABLE_UPDATE_REQ_DETAILS, found by
     * KEY_UPDATE_REQ_ID, the primary key that saveUpdateRequest fills from the ticket id. It never
     * inserts: if the request has not been saved yet, the update touches zero rows and the status
     * is dropped without an error.
     */
    public void setResourceUpdateStatus(long requestId, String status) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues data = new ContentValues();
            data.put("KEY_UPDATE_REQ_STATUS", status);

            // The id is bound as text; SQLite applies the INTEGER affinity of the key column to
            // it, so a requestId of 42 matches a stored 42.
            db.update("TABLE_UPDATE_REQ_DETAILS", data, "KEY_UPDATE_REQ_ID=?", new String[]{String.valueOf(requestId)});

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Stores or refreshes one installation request for the current user. The request id is written
     * as decimal text, which is why setInstallationStatus and setInstallationResource pass
     * String.valueOf(requestId) in their where arguments and getInstallationRequests parses it
     * back with Integer.parseInt; all three depend on that exact decimal form.
     */
    public void saveInstallationRequest(ResourceMessage data) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues installationRequest = new ContentValues();
            // getUserEmail() falls back to "noUserEmail" when no email is stored and returns null
            // on a failed read; whichever value comes back is written as the owner of this request
            // and queried again below for the where clause.
            installationRequest.put("FOREIGN_KEY_INSTALLATION_REQ", getUserEmail());
            // The resource id bytes are stored as base64 text; deleteTestingInstallation and the
            // foreign key of TABLE_NEW_RESOURCE_CONFIGURATION_DATA both compare against this text
            // form, so saveNewResourceConfig must encode the same bytes the same way.
            installationRequest.put("KEY_INSTALLATION_REQ_RESOURCE_ID", AppUtil.toBase64String(data.getResourceId()));
            installationRequest.put("KEY_INSTALLATION_REQUEST_ID", String.valueOf(data.getId()));
            installationRequest.put("KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER", data.getSerialNumber());
            // KEY_INSTALLATION_REQ_MAC_ADDRESS is not written here, so an update keeps the stored
            // value and an insert leaves it unset; getInstallationRequests still reads it as the
            // MAC address.
            installationRequest.put("KEY_INSTALLATION_REQ_DOOR_ID", data.getDoorId());
            installationRequest.put("KEY_INSTALLATION_REQ_DOOR_POSITION_DESCRIPTION", data.getDoorPositionDescription());
            installationRequest.put("KEY_INSTALLATION_REQ_RESOURCE_ADDITIONAL_INFO", data.getAdditionalInfo());
            installationRequest.put("KEY_INSTALLATION_REQ_RESOURCE_FIRMWARE_INFO", data.getFirmwareInfo());
            installationRequest.put("KEY_INSTALLATION_REQ_MESSAGE", data.getMessage());
            installationRequest.put("KEY_INSTALLATION_REQ_STATUS", data.getInstallationStatus());
            installationRequest.put("KEY_INSTALLATION_REQ_MANUFACTURER", data.getManufacturer());
            installationRequest.put("KEY_INSTALLATION_REQ_MODEL_INFO", data.getModelInfo());
            installationRequest.put("KEY_INSTALLATION_REQ_ACCOUNT_NAME", data.getAccountName());

            // upsert keyed by user email plus base64 resource id: update first, insert only when no
            // row matched. The same getUserEmail() and toBase64String() calls must build both the
            // values and the where args, or the update never matches.
            int affectedRows = db.update("TABLE_INSTALLATION_REQ_DETAILS",
                    installationRequest,
                    "FOREIGN_KEY_INSTALLATION_REQ=? AND KEY_INSTALLATION_REQ_RESOURCE_ID=?",
                    new String[]{getUserEmail(), AppUtil.toBase64String(data.getResourceId())});

            // The table has UNIQUE(KEY_INSTALLATION_REQ_RESOURCE_ID), so if a row for this
            // resource id exists under a different email, the update above misses it and the
            // ignored insert leaves that older row as it was.
            if (affectedRows == 0) {
                db.insertWithOnConflict("TABLE_INSTALLATION_REQ_DETAILS",
                        null,
                        installationRequest,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Returns the auth token JSON kept in the user data table, with three outcomes: the stored
     * text, the sentinel "RESULT_AUTH_TOKEN_NOT_AVAILABLE" when no row holds a token, and null
     * when the read throws. The table can hold several rows, for example ones added by
     * setLoginState or saveUserRole without an email, so the loop keeps the last non-null token it
     * meets. hasAuthTokenData answers the same question as a boolean.
     */
    public String getAuthTokenJson() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Because the fallback is a real string, a null check alone does not detect a missing
            // token; null is reserved for a failed read.
            String json = "RESULT_AUTH_TOKEN_NOT_AVAILABLE";

            // No where clause: all rows of the user data table are scanned, since this table is
            // not keyed by a current user here.
            final Cursor cursor = db.query("TABLE_OBLENEX_USER_DATA", new String[]{"KEY_AUTH_TOKEN_JSON"}, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {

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

    /**
     * Folds every black-list row of one resource whose server status column, the one
     * saveBlackListServerStatus writes, reads NOT_DELIVERED into a single ResourceQuery. Each
     * row's content becomes one tag, while version and receipt are overwritten per row. Example:
     * rows (content A, version 3) then (content B, version 4) give tags [A, B] with version 4, so
     * mixed versions collapse onto whichever row comes last. getResourceBlackLists keeps rows
     * apart instead.
     */
    public ResourceQuery getResourceBlackList(String resourceId) {
        try {

            ResourceQuery resourceQuery = new ResourceQuery();

            List<String> tags = new ArrayList<>();
            String version = null;
            String deliveryReceiptFromResource = null;

            SQLiteDatabase db = getReadableDatabase();
            final Cursor cursor = db.query("TABLE_RESOURCE_BLACK_LIST",
                    new String[]{"KEY_RESOURCE_BLACK_LIST_CONTENT",
                            "KEY_RESOURCE_BLACK_LIST_VERSION",
                            "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE"},
                    "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS=?",
                    new String[]{resourceId, "NOT_DELIVERED"}, null, null, null, null);

            if (cursor.moveToFirst()) {

                do {
                    // Rows with null content are skipped whole, so they neither add a tag nor
                    // change the version or receipt.
                    if (cursor.getString(0) != null) {

                        tags.add(cursor.getString(0));
                        version = cursor.getString(1);
                        deliveryReceiptFromResource = cursor.getString(2);
                    }
                } while (cursor.moveToNext());

            }

            // an object is returned even with no rows: empty tags, null version and receipt.
            resourceQuery.setResourceId(resourceId);
            resourceQuery.setTags(tags);
            resourceQuery.setVersion(version);
            resourceQuery.setReceipt(deliveryReceiptFromResource);

            cursor.close();
            return resourceQuery;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Returns the email that many save methods use as the owner key of their rows. It scans the
     * whole user data table and keeps the last non-null email, falls back to the text
     * "noUserEmail" when none is stored, and returns null when the query throws. Each call is a
     * fresh query, so saves that call it for both values and where arguments run it twice and rely
     * on the table not changing in between.
     */
    public String getUserEmail() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // This placeholder comes back when no row has an email, so callers receive a non-null
            // key even before saveUserCredentials has run; null only marks a failed read.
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

    /**
     * Lists every stored installation request, for all owners, because there is no where clause on
     * the owner email. Each row is rebuilt into a ResourceMessage with the base64 resource id
     * decoded back to bytes and the request id parsed back to an int. Rows without a resource id
     * are skipped.
     */
    public List<ResourceMessage> getInstallationRequests() {
        try {
            List<ResourceMessage> requests = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();

            // The position of each name in this projection is the index used in the getString
            // calls below, so adding or reordering a column means shifting every later index.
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

                    // The resource id is the only column tested; other columns may be null and are
                    // handed to the setters as null.
                    if (resourceId != null) {
                        ResourceMessage data = new ResourceMessage();

                        data.setResourceId(AppUtil.base64ToBytes(resourceId));
                        // reqId was written as String.valueOf(getId()); a null or
                        // non-numeric value here throws, and the whole call then returns null
                        // rather than a partial list.
                        data.setId(Integer.parseInt(reqId));
                        data.setSerialNumber(serialNumber);
                        data.setMacAddress(macAddress);
                        data.setDoorId(doorId);
                        data.setDoorPositionDescription(doorPosition);
                        data.setAdditionalInfo(additionalInfo);
                        data.setFirmwareInfo(firmwareInfo);
                        data.setMessage(message);
                        data.setInstallationStatus(status);
                        data.setManufacturer(manufacturer);
                        data.setModelInfo(model);
                        data.setAccountName(accountName);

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

    /**
     * Returns the newest access-log entry of a resource as a ResourceStatus. The access date,
     * status and error reason columns are mapped onto timestamp, version and priority. When the
     * resource has no log row, an empty ResourceStatus is returned, not null; null means the query
     * failed. getResourceAccessLogs returns every row and also maps the maintenance flag.
     */
    public ResourceStatus getLatestAccessLog(String resourceId) {
        try {

            SQLiteDatabase db = getReadableDatabase();
            ResourceStatus logData = new ResourceStatus();

            // ORDER BY the primary id DESC with LIMIT 1 picks the row with the largest id, which
            // SQLite normally gives to the row inserted last by saveResourceAccessLog.
            String query = "SELECT KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID, KEY_RESOURCE_ACCESS_DATE_INT, KEY_RESOURCE_ACCESS_STATUS_INT, KEY_RESOURCE_ACCESS_ERROR_REASON, FOREIGN_KEY_RESOURCE_ACCESS_LOG FROM TABLE_RESOURCE_ACCESS_LOG WHERE FOREIGN_KEY_RESOURCE_ACCESS_LOG = ? ORDER BY KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID DESC  LIMIT 1 ";
            final Cursor cursor = db.rawQuery(query, new String[]{resourceId});

            // Because of LIMIT 1 this loop runs at most once; it keeps the same shape as the other
            // readers.
            if (cursor.moveToFirst()) {

                do {
                    // The name is set to the argument only when a row exists, so an unset name
                    // marks the empty result.
                    if (cursor.getString(0) != null) {
                        logData.setName(resourceId);
                        logData.setTimestamp(cursor.getLong(1));
                        logData.setVersion(cursor.getInt(2));
                        // The mapping is date to timestamp, status to version and error reason to
                        // priority; getResourceAccessLogs uses the same mapping, so both readers
                        // give comparable objects.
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

    /**
     * Stores the login flag as the text "true" or "false", which getLoginState turns back with
     * Boolean.parseBoolean. The inserted row carries no email, and SQLite lets any number of nulls
     * sit in a UNIQUE column, so the insert does not clash on the email. When the insert is
     * ignored, the update has no where clause and writes the flag into every row.
     */
    public void setLoginState(boolean state) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues data = new ContentValues();
            data.put("KEY_LOGIN_STATE", String.valueOf(state));
            long id = db.insertWithOnConflict("TABLE_OBLENEX_USER_DATA", null, data, SQLiteDatabase.CONFLICT_IGNORE);

            if (id == -1) {
                db.update("TABLE_OBLENEX_USER_DATA", data, null, null);
            }

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Returns the pin codes of one resource whose server status is NOT_DELIVERED and whose
     * transfer to the resource is marked FAILED. The two status columns have different writers:
     * saveResourcePinCode sets the server one, savePinCodes and updateResourcePinCode the
     * to-resource one. Each row becomes its own ResourceAuth whose scopes hold the single pin
     * content, whose issuer holds the version and whose access token holds the resource id, the
     * same field layout the savers read.
     */
    public List<ResourceAuth> getPinCodes(String resourceId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            List<ResourceAuth> pinCodes = new ArrayList<>();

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
                    // Column 0 is the INTEGER PRIMARY KEY, which is never null for a stored row,
                    // so this test lets every matching row through.
                    if (cursor.getString(0) != null) {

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

    /**
     * Stores the configuration blobs of a new resource, one row per resource, keyed on the base64
     * resource id. Each byte array goes through AppUtil.bytesToBase64, and getNewResourceConfig
     * later treats an empty string or the text "null" in these columns as absent. The foreign key
     * points at KEY_INSTALLATION_REQ_RESOURCE_ID, so with foreign keys enforced the installation
     * request for this resource has to be saved first with saveInstallationRequest.
     */
    public void saveNewResourceConfig(ResourceConfig data) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues configData = new ContentValues();
            configData.put("FOREIGN_KEY_NEW_RESOURCE_CONFIG", AppUtil.toBase64String(data.getResourceId()));
            // The request id goes in as given; getNewResourceConfig reads it back with
            // Integer.parseInt, so the stored text must be a whole number.
            configData.put("KEY_NEW_RESOURCE_INSTALLATION_REQ_ID", data.getRequestId());
            // The label lands in the overall installation status column; setResourceStatus later
            // overwrites it, and purgeTestingInstallationData keeps only rows whose value is
            // TESTING.
            configData.put("KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS", data.getLabel());
            configData.put("KEY_NEW_RESOURCE_KEY_UPDATE", AppUtil.bytesToBase64(data.getKeyUpdate()));
            configData.put("KEY_NEW_RESOURCE_SET_TIME", AppUtil.bytesToBase64(data.getSetTime()));
            configData.put("KEY_NEW_RESOURCE_TEST_TOKEN", AppUtil.bytesToBase64(data.getTestToken()));
            configData.put("KEY_NEW_RESOURCE_DESFIRE_CONFIG", AppUtil.bytesToBase64(data.getDesfireConfig()));
            configData.put("KEY_NEW_RESOURCE_CONFIG", AppUtil.bytesToBase64(data.getResourceConfig()));
            configData.put("KEY_NEW_RESOURCE_BLE_CONFIG", AppUtil.bytesToBase64(data.getBleConfig()));

            // Update first, insert when nothing matched. The table has no unique constraint on
            // this key, so CONFLICT_IGNORE does not merge duplicates; the update step is what
            // keeps one row per resource.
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

    /**
     * Returns the black-list rows of a resource that still have to reach the resource, filtering
     * on the to-resource status column that saveBlackListResourceStatus and
     * updateResourceBlackList write, not on the server status used by getResourceBlackList. The
     * version column is TEXT, so the ascending sort is textual: "10" sorts before "9".
     */
    public List<ResourceQuery> getResourceBlackLists(String resourceId) {
        try {

            SQLiteDatabase db = getReadableDatabase();
            List<ResourceQuery> blackLists = new ArrayList<>();

            // one ResourceQuery per row, ordered by version ascending; tags hold the single content
            // value.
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
                    // Column 0 is the primary id, so every matching row yields an entry, even when
                    // its content is null; that null then becomes the only tag.
                    if (cursor.getString(0) != null) {
                        ResourceQuery blackList = new ResourceQuery();
                        List<String> tags = new ArrayList<>();

                        blackList.setResourceId(resourceId);
                        tags.add(cursor.getString(2));
                        blackList.setTags(tags);
                        blackList.setVersion(cursor.getString(1));
                        blackList.setReceipt(cursor.getString(3));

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

    /**
     * Writes the full profile of one user, including role, account and support contact fields,
     * into TABLE_USER_PERSONAL_DATA with the user id in the foreign key column.
     * saveUserPersonalData later edits only the name, address and phone fields, and
     * getUserPersonalData reads the profile back.
     */
    public void savePersonalData(UserProfile data) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues userData = new ContentValues();
            userData.put("FOREIGN_KEY_USER_PERSONAL_DATA", data.getUserId());
            userData.put("KEY_USER_PERSONAL_DATA_FIRST_NAME", data.getFirstName());
            userData.put("KEY_USER_PERSONAL_DATA_LAST_NAME", data.getLastName());
            userData.put("KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS", data.getEmail());
            userData.put("KEY_USER_PERSONAL_DATA_STREET_ADDRESS", data.getStreetAddress());
            userData.put("KEY_USER_PERSONAL_DATA_CITY_NAME", data.getCity());
            userData.put("KEY_USER_PERSONAL_DATA_ZIP_CODE", data.getZipcode());
            userData.put("KEY_USER_PERSONAL_DATA_COUNTRY_NAME", data.getCountry());
            userData.put("KEY_USER_PERSONAL_DATA_PHONE_NUMBER", data.getPhoneNumber());
            userData.put("KEY_USER_PERSONAL_DATA_ROLE", data.getRole());
            userData.put("KEY_USER_PERSONAL_DATA_ROLE_NAME", data.getRoleName());
            userData.put("KEY_USER_PERSONAL_DATA_ACCOUNT_ID", data.getAccountId());
            userData.put("KEY_USER_PERSONAL_DATA_ACCOUNT_NAME", data.getAccountName());
            userData.put("KEY_USER_PERSONAL_DATA_SUPPORT_EMAIL", data.getSupportEmail());
            userData.put("KEY_USER_PERSONAL_DATA_SUPPORT_NUMBER", data.getSupportNumber());

            // insert first, update on -1. Insert returns -1 only when a constraint rejects the
            // row, so the update runs only if FOREIGN_KEY_USER_PERSONAL_DATA (the user id)
            // clashes; otherwise every call adds a row.
            long id = db.insertWithOnConflict("TABLE_USER_PERSONAL_DATA", null, userData, SQLiteDatabase.CONFLICT_IGNORE);

            if (id == -1) {
                // In the schema the only UNIQUE column of this table is the email address, so the
                // insert is ignored when that email is already stored; the update that follows
                // then selects rows by user id instead.
                db.update("TABLE_USER_PERSONAL_DATA", userData,
                        "FOREIGN_KEY_USER_PERSONAL_DATA=?",
                        new String[]{data.getUserId()});
            }

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }



    /**
     * Returns blacklist entries for resourceId that are delivered to the resource but still
     * NOT_DELIVERED in the server status column, oldest version first. The content becomes a
     * one-element tag list.
     */
    public List<ResourceQuery> getBlackListsPendingServerReceipt(String resourceId) {

        try {
            List<ResourceQuery> blackListEntries = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();

            // When the table does not exist, the cursor block is skipped and an empty list comes
            // back, not null; null stays reserved for errors.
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
                if (cursor.moveToFirst()) {
                    do {
                        // Column 0 is the primary id, so every row that passes the three-part
                        // filter becomes an entry in version order.
                        if (cursor.getString(0) != null) {
                            ResourceQuery temp = new ResourceQuery();
                            List<String> blackListEntries1 = new ArrayList<>();
                            temp.setResourceId(resourceId);
                            blackListEntries1.add(cursor.getString(2));
                            temp.setTags(blackListEntries1);
                            temp.setVersion(cursor.getString(1));
                            temp.setReceipt(cursor.getString(3));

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
     * Writes one row per pin in getScopes() for the resource held in getAccessToken(), with
     * getIssuer() as the version and the given status in the to-resource status column. Unlike
     * saveResourcePinCode, which records the server status, this leaves the server status column
     * as it was on update and unset on insert. Nothing happens when the pin table does not exist
     * or the scope list is empty.
     */
    public void savePinCodes(ResourceAuth resourceAuth, String status) {
        try {
            // Gets the data repository in write mode
            SQLiteDatabase db = this.getWritableDatabase();
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            if (hasTable("TABLE_RESOURCE_PIN_CODE")) {
                // values is created once outside the loop, but each pass puts all four columns
                // again, so no value leaks from one pin to the next.
                for (String key : resourceAuth.getScopes()) {
                    values.put("FOREIGN_KEY_RESOURCE_PIN_CODE", resourceAuth.getAccessToken());
                    values.put("KEY_RESOURCE_PIN_CODE_CONTENT", key);
                    values.put("KEY_RESOURCE_PIN_CODE_VERSION", resourceAuth.getIssuer());
                    values.put("KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE", status);
                    long id = db.insertWithOnConflict("TABLE_RESOURCE_PIN_CODE", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    // An ignored insert returns -1; the update then matches the same resource,
                    // version and content triple that the insert tried to write.
                    if ((int) id == -1) {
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
     * Unlike getBlackListsPendingServerReceipt, there is no table check here, so a missing table
     * ends in the catch block and the method returns null.
     */
    public List<ResourceDetails> getDeviceInfos(String resourceId) {

        try {
            List<ResourceDetails> deviceInfos = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            // Only rows whose delivery status is NOT_DELIVERED come back; saveDeviceInfo stores
            // the status it is given, and updateDeviceInfoDeliveryStatus changes it later.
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
                    // Column 0 is the primary id, so every matching row is returned, in the order
                    // the cursor yields them.
                    if (cursor.getString(0) != null) {
                        ResourceDetails deviceInfo = new ResourceDetails();
                        deviceInfo.setResourceId(resourceId);
                        deviceInfo.setSerialNumber(cursor.getString(1));
                        deviceInfo.setMacAddress(cursor.getString(2));
                        deviceInfo.setBuildHash(cursor.getString(3));
                        deviceInfo.setFirmwareInfo(cursor.getString(4));
                        deviceInfo.setProtocolVersion(cursor.getString(5));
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
     * Lists every maintenance record of one resource regardless of delivery status, in ascending
     * primary-id order. deleteDeliveredMaintenanceData and deleteMaintenanceDataWithServerError
     * later remove rows from this set by status or by server response.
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
                    // Rows are kept only when the event log column is set; the other columns may
                    // be null and are passed on as they are.
                    if (cursor.getString(0) != null) {
                        EventLog eventLog = new EventLog();
                        eventLog.setResourceId(resourceId);
                        eventLog.setData(cursor.getString(0));
                        eventLog.setSerialNr(cursor.getString(1));
                        eventLog.setBatteryLevel(cursor.getString(2));
                        eventLog.setAlarm(cursor.getString(3));
                        eventLog.setDeliveryStatus(cursor.getString(4));
                        eventLog.setServerErrorCode(cursor.getString(5));
                        // The sending time is read as a long, matching the long that
                        // saveResourceMaintenanceData writes into this column.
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
     * Returns pins whose to-resource status is NOT_DELIVERED, without looking at the server
     * status, one ResourceAuth per row. Together with getPinCodes (to-resource FAILED) and
     * getDeliveredPinCodes (to-resource DELIVERED), both limited to server status NOT_DELIVERED,
     * these readers split the pin table by the state of each pin.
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
     * Returns pins that reached the resource (to-resource DELIVERED) while their server status
     * column still reads NOT_DELIVERED. A later saveResourcePinCode with another status moves them
     * out of this set.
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
    public List<DbResource> getReservationsPendingServerUpdate() {
        // Returns the reserved resources (type 1) that still carry a pending-server-update flag.
        // setReservationPendingServerUpdate sets that flag per resource; writing null through it
        // takes the resource out of this list. Each returned resource gets its validity windows
        // from loadResourceTokens and an active token chosen by AppUtil.selectBestEntry from
        // getUserResourceTokens, which means two extra queries per resource.
        try {
            List<DbResource> userResources = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            // The projection order is shared with getReservedResources and getAllUserResources;
            // the indexes 0 to 21 read below follow it exactly, and the where argument "1" limits
            // the rows to resource type 1.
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
                    // saveUserResource writes the soft-token boolean as 1 or 0, so any non-zero
                    // value reads back as true.
                    boolean softToken = cursor.getInt(8) != 0;

                    String locationName = cursor.getString(9);
                    String floor = cursor.getString(10);
                    String doorId = cursor.getString(11);
                    // Resource type and reservation status are integer columns; the type is also
                    // what deleteResourceIfVersion compares against its version argument.
                    int resourceType = cursor.getInt(12);
                    int reservationStatus = cursor.getInt(13);
                    String reservationReleasingTime = cursor.getString(14);
                    String pendingServerUpdate = cursor.getString(15);
                    String reservationOperationMode = cursor.getString(16);

                    int accountId = cursor.getInt(17);
                    String accountName = cursor.getString(18);
                    String accountSupportEmail = cursor.getString(19);
                    String accountSupportNumber = cursor.getString(20);

                    int locationId = cursor.getInt(21);

                    // A row is kept only when its pending server update is non-null. Every other
                    // column may be null.
                    if (pendingServerUpdate != null) {
                        DbResource dbResource = new DbResource();
                        dbResource.setMacAddress(macAddress);
                        dbResource.setResourceId(resourceId);
                        dbResource.setDescription(description);
                        dbResource.setAddress(address);
                        dbResource.setLocationName(locationName);
                        dbResource.setFloor(floor);
                        dbResource.setDoorId(doorId);
                        dbResource.setLatitude(latitude);
                        dbResource.setLongitude(longitude);
                        dbResource.setSerialNumber(serial);
                        dbResource.setAdditionalInfo(addinfo);
                        // loadResourceTokens gives the stored windows for the resource, while
                        // selectBestEntry receives the TokenInfo list from getUserResourceTokens
                        // to choose the active token, so the two calls read the same token rows in
                        // two shapes.
                        dbResource.setValidities(loadResourceTokens(resourceId));
                        dbResource.setActiveToken(AppUtil.selectBestEntry(resourceId, getUserResourceTokens(resourceId)));
                        dbResource.setSoftToken(softToken);
                        dbResource.setResourceType(resourceType);
                        dbResource.setReservationStatus(reservationStatus);
                        dbResource.setReservationReleasingTime(reservationReleasingTime);
                        dbResource.setPendingServerUpdate(pendingServerUpdate);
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

        // Returns the login flag saved by setLoginState. All rows are scanned and the last
        // non-null value is parsed; Boolean.parseBoolean gives true only for "true" in any letter
        // case, so any other text, no row at all, or a failed read all give false.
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
    public ResourceConfig getNewResourceConfig(String resourceId) {
        // Rebuilds the configuration of a new resource from TABLE_NEW_RESOURCE_CONFIGURATION_DATA,
        // the inverse of saveNewResourceConfig plus the per-step status integers that
        // updateNewResourceConfigStatus writes. On success a ResourceConfig is always returned; it
        // is filled, and marked with setAcknowledged(true), only when a row with a non-null key
        // update exists. With several rows, the last qualifying one wins. null means an exception.
        try {
            ResourceConfig newResourceConfig = new ResourceConfig();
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
                    // The request id is parsed before the key-update check, so a row with a null
                    // or non-numeric request id throws and the whole call returns null, even
                    // though that row would otherwise be skipped.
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

                    // A non-null key update marks a usable row. From here every blob column is
                    // dereferenced with isEmpty, so each of them must be non-null as well, or the
                    // call ends in the catch block.
                    if (keyUpdate != null) {
                        // resourceId is the base64 text used as the row key; it is decoded back to
                        // bytes to match the byte form saveNewResourceConfig was given.
                        newResourceConfig.setResourceId(AppUtil.base64ToBytes(resourceId));
                        newResourceConfig.setRequestId(requestId);

                        // An empty string and the literal text "null" both mean no data, so each
                        // blob is normalised to a Java null; for example a stored test token of
                        // "null" gives a null test token, while any other text is passed through
                        // unchanged.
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

                        // The step statuses are copied without checks;
                        // updateNewResourceConfigStatus is what changes them between reads, one
                        // column per TLV type.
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
                        // setAcknowledged(true) is the only sign that a qualifying row was found;
                        // a config returned without it carries none of the stored values.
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
     * Reads the profile saved by savePersonalData and edited by saveUserPersonalData. The table is
     * scanned without a filter and each row with a first name overwrites every field read, so with
     * several rows the last one returned wins; a row without a first name is skipped whole. An
     * empty profile object, not null, comes back when no row qualifies; null means an error.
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
                        userPersonalData.setRole(cursor.getString(8));
                        userPersonalData.setRoleName(cursor.getString(9));
                        userPersonalData.setSupportEmail(cursor.getString(10));
                        userPersonalData.setSupportNumber(cursor.getString(11));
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

    // Local SQLite storage for user resources and their pin codes, schedules, exceptions and tokens.
	// Table names
    private static final String TABLE_USER_RESOURCES = "TABLE_USER_RESOURCES";
    /**
     * Token rows point at their resource through FOREIGN_KEY_USER_RESOURCE_TOKEN, which the schema
     * binds to KEY_USER_RESOURCE_ID in TABLE_USER_RESOURCES.
     */
    private static final String TABLE_USER_RESOURCES_TOKEN = "TABLE_USER_RESOURCES_TOKEN";

    /**
     * Owner column of a resource row; saveUserResource fills it with its foreignUser argument and
     * uses it together with the resource id as the update key. The schema ties it to the email in
     * the user data table.
     */
    private static final String FOREIGN_KEY_USER_RESOURCE = "FOREIGN_KEY_USER_RESOURCE";

    private static final String FOREIGN_KEY_USER_RESOURCE_TOKEN = "FOREIGN_KEY_USER_RESOURCE_TOKEN";

    /**
     * Column names of TABLE_USER_RESOURCES. The readers list them in a fixed projection and read
     * values by position, so the order inside each projection matters, not the order declared
     * here.
     */
    private static final String KEY_USER_RESOURCE_ID = "KEY_USER_RESOURCE_ID";
    private static final String KEY_USER_RESOURCE_MAC_ADDRESS = "KEY_USER_RESOURCE_MAC_ADDRESS";
    private static final String KEY_USER_RESOURCE_DESCRIPTION = "KEY_USER_RESOURCE_DESCRIPTION";
    private static final String KEY_USER_RESOURCE_REAL_ADDRESS = "KEY_USER_RESOURCE_REAL_ADDRESS";
    private static final String KEY_USER_RESOURCE_LATITUDE = "KEY_USER_RESOURCE_LATITUDE";
    private static final String KEY_USER_RESOURCE_LONGITUDE = "KEY_USER_RESOURCE_LONGITUDE";
    private static final String KEY_USER_RESOURCE_SERIAL_NUMBER = "KEY_USER_RESOURCE_SERIAL_NUMBER";
    private static final String KEY_USER_RESOURCE_ADDITIONAL_INFO = "KEY_USER_RESOURCE_ADDITIONAL_INFO";
    private static final String KEY_USER_RESOURCE_SOFT_TOKEN = "KEY_USER_RESOURCE_SOFT_TOKEN";
    private static final String KEY_USER_RESOURCE_LOCATION_NAME = "KEY_USER_RESOURCE_LOCATION_NAME";
    private static final String KEY_USER_RESOURCE_FLOOR_INFORMATION = "KEY_USER_RESOURCE_FLOOR_INFORMATION";
    private static final String KEY_USER_RESOURCE_DOOR_ID = "KEY_USER_RESOURCE_DOOR_ID";
    private static final String KEY_USER_RESOURCE_TYPE = "KEY_USER_RESOURCE_TYPE";
    private static final String KEY_USER_RESOURCE_RESERVATION_STATUS = "KEY_USER_RESOURCE_RESERVATION_STATUS";
    private static final String KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME = "KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME";
    private static final String KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE = "KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE";
    private static final String KEY_RESOURCE_RESERVATION_OPERATION_MODE = "KEY_RESOURCE_RESERVATION_OPERATION_MODE";
    private static final String KEY_USER_RESOURCE_ACCOUNT_ID = "KEY_USER_RESOURCE_ACCOUNT_ID";
    private static final String KEY_USER_RESOURCE_ACCOUNT_NAME = "KEY_USER_RESOURCE_ACCOUNT_NAME";
    private static final String KEY_USER_RESOURCE_SUPPORT_EMAIL = "KEY_USER_RESOURCE_SUPPORT_EMAIL";
    private static final String KEY_USER_RESOURCE_SUPPORT_NUMBER = "KEY_USER_RESOURCE_SUPPORT_NUMBER";
    private static final String KEY_USER_RESOURCE_LOCATION_ID = "KEY_USER_RESOURCE_LOCATION_ID";
	private static final String KEY_USER_RESOURCE_KEY_PROVIDER = "KEY_USER_RESOURCE_KEY_PROVIDER";

    /**
     * Columns of TABLE_USER_RESOURCES_TOKEN. saveUserResourceToken writes them all,
     * loadResourceTokens reads three of them as dates and bytes, and getUserResourceTokens reads
     * six of them into a TokenInfo.
     */
    private static final String KEY_USER_RESOURCE_TOKEN = "KEY_USER_RESOURCE_TOKEN";
    private static final String KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS = "KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS";
    private static final String KEY_USER_RESOURCE_TOKEN_NOT_BEFORE = "KEY_USER_RESOURCE_TOKEN_NOT_BEFORE";
    private static final String KEY_USER_RESOURCE_TOKEN_NOT_AFTER = "KEY_USER_RESOURCE_TOKEN_NOT_AFTER";
    private static final String KEY_USER_RESOURCE_TOKEN_SCHEDULE_ID = "KEY_USER_RESOURCE_TOKEN_SCHEDULE_ID";
    private static final String KEY_USER_RESOURCE_TOKEN_EXCEPTION_GROUP_ID = "KEY_USER_RESOURCE_TOKEN_EXCEPTION_GROUP_ID";

    /**
     * Pin code table. It has two status columns: KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS,
     * written by saveResourcePinCode, and the _TO_RESOURCE column declared further down, written
     * by savePinCodes and updateResourcePinCode.
     */
    private static final String TABLE_RESOURCE_PIN_CODE = "TABLE_RESOURCE_PIN_CODE";
    private static final String FOREIGN_KEY_RESOURCE_PIN_CODE = "FOREIGN_KEY_RESOURCE_PIN_CODE";
    private static final String KEY_RESOURCE_PIN_CODE_CONTENT = "KEY_RESOURCE_PIN_CODE_CONTENT";
    private static final String KEY_RESOURCE_PIN_CODE_VERSION = "KEY_RESOURCE_PIN_CODE_VERSION";
    private static final String KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS = "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS";

    /**
     * Schedule table columns. saveResourceSchedule maps KeyBundle getters onto them (min length to
     * schedule id, max length to rule id, prefix to name, suffix to starting day, format to end
     * day, pattern to starting time, hint to end time), and getResourceSchedules applies the
     * reverse mapping.
     */
    private static final String TABLE_RESOURCE_SCHEDULE = "TABLE_RESOURCE_SCHEDULE";
    private static final String FOREIGN_KEY_RESOURCE_SCHEDULE = "FOREIGN_KEY_RESOURCE_SCHEDULE";
    private static final String KEY_RESOURCE_SCHEDULE_ID = "KEY_RESOURCE_SCHEDULE_ID";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_ID = "KEY_RESOURCE_SCHEDULE_RULES_ID";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_NAME = "KEY_RESOURCE_SCHEDULE_RULES_NAME";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY = "KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_END_DAY = "KEY_RESOURCE_SCHEDULE_RULES_END_DAY";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME = "KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_END_TIME = "KEY_RESOURCE_SCHEDULE_RULES_END_TIME";

    /**
     * Exception table columns. saveResourceException maps KeyEntry version to group id, index to
     * day id, length to account id, alias to date, label to day name, description to starting time
     * and algorithm to end time; getResourceExceptions reverses it.
     */
    private static final String TABLE_RESOURCE_EXCEPTION = "TABLE_RESOURCE_EXCEPTION";
    private static final String FOREIGN_KEY_RESOURCE_EXCEPTION = "FOREIGN_KEY_RESOURCE_EXCEPTION";
    private static final String KEY_RESOURCE_EXCEPTION_PRIMARY_ID = "KEY_RESOURCE_EXCEPTION_PRIMARY_ID";
    private static final String KEY_RESOURCE_EXCEPTION_GROUP_ID = "KEY_RESOURCE_EXCEPTION_GROUP_ID";
    private static final String KEY_RESOURCE_EXCEPTION_DAY_ID = "KEY_RESOURCE_EXCEPTION_DAY_ID";
    private static final String KEY_RESOURCE_EXCEPTION_ACCOUNT_ID = "KEY_RESOURCE_EXCEPTION_ACCOUNT_ID";
    private static final String KEY_RESOURCE_EXCEPTION_DATE = "KEY_RESOURCE_EXCEPTION_DATE";
    private static final String KEY_RESOURCE_EXCEPTION_DAY_NAME = "KEY_RESOURCE_EXCEPTION_DAY_NAME";
    private static final String KEY_RESOURCE_EXCEPTION_STARTING_TIME = "KEY_RESOURCE_EXCEPTION_STARTING_TIME";
    private static final String KEY_RESOURCE_EXCEPTION_END_TIME = "KEY_RESOURCE_EXCEPTION_END_TIME";

    /**
     * Collects every pin of one resource whose server status is NOT_DELIVERED into a single
     * ResourceAuth: all contents go into scopes, the version of the last row read goes into
     * issuer, and the resource id into access token. Rows of different versions are merged, so
     * with versions "1" and "2" both pending the scopes hold pins of both and the issuer names
     * whichever version came last. No match gives empty scopes and a null issuer, not null.
     */
    public ResourceAuth getResourcePinCode(String resourceId) {
        try {
            ResourceAuth pinCode = new ResourceAuth();
            List<String> pinCodes = new ArrayList<String>();
            String pinVersion = null;

            SQLiteDatabase db = this.getReadableDatabase();

            // String.valueOf on a string literal returns the same text, so the second where
            // argument is simply NOT_DELIVERED.
            Cursor cursor = db.query(TABLE_RESOURCE_PIN_CODE, new String[]{KEY_RESOURCE_PIN_CODE_CONTENT, KEY_RESOURCE_PIN_CODE_VERSION},
                FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND " + KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS + "=?", new String[]{resourceId, String.valueOf("NOT_DELIVERED")}, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        pinCodes.add(cursor.getString(0));
                        pinVersion = cursor.getString(1);
                    }
                } while (cursor.moveToNext());
            }

            pinCode.setAccessToken(resourceId);
            pinCode.setScopes(pinCodes);
            pinCode.setIssuer(pinVersion);

            cursor.close();

            return pinCode;
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Stores each pin of a ResourceAuth as its own row for the resource in getAccessToken(),
     * version getIssuer(), with the given status in the server status column. It is the
     * counterpart of savePinCodes, which writes the to-resource column; each leaves the other
     * status untouched when it updates and unset when it inserts. The update, keyed on resource,
     * version and content, runs only when the insert returns -1.
     */
    public void saveResourcePinCode(ResourceAuth pinCode, String deliveryStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (hasTable(TABLE_RESOURCE_PIN_CODE)) {
                // values is reused, but all four columns are put again on every pass, so each pin
                // row gets its own content and nothing carries over from the previous pin.
                for (String pin : pinCode.getScopes()) {
                    values.put(FOREIGN_KEY_RESOURCE_PIN_CODE, pinCode.getAccessToken());
                    values.put(KEY_RESOURCE_PIN_CODE_CONTENT, pin);
                    values.put(KEY_RESOURCE_PIN_CODE_VERSION, pinCode.getIssuer());
                    values.put(KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS, deliveryStatus);

                    long insert = db.insertWithOnConflict(TABLE_RESOURCE_PIN_CODE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    if (insert == -1) {
                        db.update(TABLE_RESOURCE_PIN_CODE, values, FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND " +
                                KEY_RESOURCE_PIN_CODE_VERSION + "=? AND " + KEY_RESOURCE_PIN_CODE_CONTENT + "=?", new String[]{pinCode.getAccessToken(), pinCode.getIssuer(), pin});
                    }
                }
            }
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Lists every resource of type 1 with its validity windows and active token, skipping rows
     * whose resource id is null. Unlike getReservationsPendingServerUpdate it ignores the pending
     * flag, and unlike getAllUserResources it filters on type. Each returned resource triggers
     * loadResourceTokens and getUserResourceTokens, two more queries per resource.
     */
    public List<DbResource> getReservedResources() {
        try {
            List<DbResource> userResources = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_USER_RESOURCES, new String[]{KEY_USER_RESOURCE_ID, KEY_USER_RESOURCE_MAC_ADDRESS, KEY_USER_RESOURCE_DESCRIPTION, KEY_USER_RESOURCE_REAL_ADDRESS, KEY_USER_RESOURCE_LATITUDE, KEY_USER_RESOURCE_LONGITUDE,
                KEY_USER_RESOURCE_SERIAL_NUMBER, KEY_USER_RESOURCE_ADDITIONAL_INFO, KEY_USER_RESOURCE_SOFT_TOKEN, KEY_USER_RESOURCE_LOCATION_NAME, KEY_USER_RESOURCE_FLOOR_INFORMATION, KEY_USER_RESOURCE_DOOR_ID, KEY_USER_RESOURCE_TYPE,
                KEY_USER_RESOURCE_RESERVATION_STATUS, KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME, KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE, KEY_RESOURCE_RESERVATION_OPERATION_MODE,
                KEY_USER_RESOURCE_ACCOUNT_ID, KEY_USER_RESOURCE_ACCOUNT_NAME, KEY_USER_RESOURCE_SUPPORT_EMAIL, KEY_USER_RESOURCE_SUPPORT_NUMBER, KEY_USER_RESOURCE_LOCATION_ID}, KEY_USER_RESOURCE_TYPE + "=?",
                new String[]{String.valueOf(1)}, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String resourceId = cursor.getString(0);
                    String macAddress = cursor.getString(1);
                    String description = cursor.getString(2);
                    String address = cursor.getString(3);
                    String latitude = cursor.getString(4);
                    String longitude = cursor.getString(5);
                    String serialNumber = cursor.getString(6);
                    String additionalInfo = cursor.getString(7);
                    // Any non-zero soft-token value counts as true; saveUserResource writes the
                    // boolean as 1 or 0.
                    boolean softToken = (cursor.getInt(8) != 0);
                    String locationName = cursor.getString(9);
                    String floorInformation = cursor.getString(10);
                    String doorId = cursor.getString(11);
                    int type = cursor.getInt(12);
                    int reservationStatus = cursor.getInt(13);
                    // The releasing time is text passed through unchanged;
                    // setReservationReleasingTime is the method that changes it after the resource
                    // is saved.
                    String expiryTime = cursor.getString(14);
                    cursor.getString(15);
                    String reservationOperationMode = cursor.getString(16);
                    int accountId = cursor.getInt(17);
                    String accountName = cursor.getString(18);
                    String supportEmail = cursor.getString(19);
                    String supportNumber = cursor.getString(20);
                    int locationId = cursor.getInt(21);

                    if (resourceId != null) {
                        DbResource resource = new DbResource();
                        resource.setMacAddress(macAddress);
                        resource.setResourceId(resourceId);
                        resource.setDescription(description);
                        resource.setAddress(address);
                        resource.setLocationName(locationName);
                        resource.setFloor(floorInformation);
                        resource.setDoorId(doorId);
                        resource.setLatitude(latitude);
                        resource.setLongitude(longitude);
                        resource.setSerialNumber(serialNumber);
                        resource.setAdditionalInfo(additionalInfo);
                        resource.setValidities(loadResourceTokens(resourceId));
                        resource.setActiveToken(AppUtil.selectBestEntry(resourceId, getUserResourceTokens(resourceId)));
                        resource.setSoftToken(softToken);
                        resource.setResourceType(type);
                        resource.setReservationStatus(reservationStatus);
                        resource.setReservationReleasingTime(expiryTime);
                        resource.setReservationOperationMode(reservationOperationMode);
                        resource.setAccountId(accountId);
                        resource.setAccountName(accountName);
                        resource.setSupportEmail(supportEmail);
                        resource.setSupportNumber(supportNumber);
                        resource.setLocationId(locationId);

                        userResources.add(resource);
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

    /**
     * Upserts one resource for the owner in foreignUser, keyed on that owner plus the base64
     * resource id from getResourceIdBase64(). The same base64 text is what tokens, pins, black
     * lists, access logs, device info and maintenance rows use as their foreign key, so with
     * foreign keys on the resource has to be stored before any of them.
     */
    public void saveUserResource(String foreignUser, DbResource resource) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(FOREIGN_KEY_USER_RESOURCE, foreignUser);
            values.put(KEY_USER_RESOURCE_ID, resource.getResourceIdBase64());
            values.put(KEY_USER_RESOURCE_SERIAL_NUMBER, resource.getSerialNumber());
            values.put(KEY_USER_RESOURCE_MAC_ADDRESS, resource.getMacAddress());
            values.put(KEY_USER_RESOURCE_DESCRIPTION, resource.getDescription());
            values.put(KEY_USER_RESOURCE_ADDITIONAL_INFO, resource.getAdditionalInfo());
            values.put(KEY_USER_RESOURCE_REAL_ADDRESS, resource.getAddress());
            values.put(KEY_USER_RESOURCE_LOCATION_NAME, resource.getLocationName());
            values.put(KEY_USER_RESOURCE_FLOOR_INFORMATION, resource.getFloor());
            values.put(KEY_USER_RESOURCE_DOOR_ID, resource.getDoorId());
            values.put(KEY_USER_RESOURCE_KEY_PROVIDER, resource.getKeyProvider());
            values.put(KEY_USER_RESOURCE_LATITUDE, resource.getLatitude());
            values.put(KEY_USER_RESOURCE_LONGITUDE, resource.getLongitude());
            // The boolean goes in as 1 or 0 and comes back through getInt != 0 in the readers.
            values.put(KEY_USER_RESOURCE_SOFT_TOKEN, resource.isSoftToken());
            values.put(KEY_USER_RESOURCE_TYPE, resource.getResourceType());
            values.put(KEY_USER_RESOURCE_RESERVATION_STATUS, resource.getReservationStatus());
            values.put(KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME, resource.getReservationReleasingTime());
            values.put(KEY_RESOURCE_RESERVATION_OPERATION_MODE, resource.getReservationOperationMode());
            values.put(KEY_USER_RESOURCE_ACCOUNT_ID, resource.getAccountId());
            values.put(KEY_USER_RESOURCE_ACCOUNT_NAME, resource.getAccountName());
            values.put(KEY_USER_RESOURCE_SUPPORT_EMAIL, resource.getSupportEmail());
            values.put(KEY_USER_RESOURCE_SUPPORT_NUMBER, resource.getSupportNumber());
            values.put(KEY_USER_RESOURCE_LOCATION_ID, resource.getLocationId());

            int update = db.update(TABLE_USER_RESOURCES, values, FOREIGN_KEY_USER_RESOURCE + "=? AND " + KEY_USER_RESOURCE_ID + "=?", new String[]{foreignUser, resource.getResourceIdBase64()});
            // KEY_USER_RESOURCE_ID is UNIQUE in the schema, so when this id is already stored
            // under another owner the update misses it and the ignored insert keeps the existing
            // row.
            if (update == 0) {
                db.insertWithOnConflict(TABLE_USER_RESOURCES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Loads a single resource by its base64 id, with its validity windows. A blank DbResource is
     * returned when the id is not stored, so absence shows as fields left unset rather than as
     * null; null only marks an error. Unlike the list readers, this method does not set an active
     * token.
     */
    public DbResource getUserResourceById(String resourceId) {
        try {
            DbResource userResource = new DbResource();
            SQLiteDatabase db = this.getReadableDatabase();

            // This projection puts description at 1 and MAC address at 6, unlike
            // getReservedResources. The getString and getInt indexes below depend on this exact
            // order.
            Cursor cursor = db.query(TABLE_USER_RESOURCES, new String[]{KEY_USER_RESOURCE_ID, KEY_USER_RESOURCE_DESCRIPTION, KEY_USER_RESOURCE_REAL_ADDRESS, KEY_USER_RESOURCE_SERIAL_NUMBER,
                KEY_USER_RESOURCE_LATITUDE, KEY_USER_RESOURCE_LONGITUDE, KEY_USER_RESOURCE_MAC_ADDRESS, KEY_USER_RESOURCE_ADDITIONAL_INFO, KEY_USER_RESOURCE_SOFT_TOKEN, KEY_USER_RESOURCE_LOCATION_NAME, KEY_USER_RESOURCE_FLOOR_INFORMATION,
                    KEY_USER_RESOURCE_DOOR_ID, KEY_USER_RESOURCE_TYPE, KEY_USER_RESOURCE_RESERVATION_STATUS, KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME, KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE,
                    KEY_RESOURCE_RESERVATION_OPERATION_MODE, KEY_USER_RESOURCE_ACCOUNT_ID, KEY_USER_RESOURCE_ACCOUNT_NAME, KEY_USER_RESOURCE_SUPPORT_EMAIL, KEY_USER_RESOURCE_SUPPORT_NUMBER, KEY_USER_RESOURCE_LOCATION_ID},
                KEY_USER_RESOURCE_ID + "=?", new String[]{resourceId}, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        userResource.setResourceId(resourceId);
                        userResource.setDescription(cursor.getString(1));
                        userResource.setAddress(cursor.getString(2));
                        userResource.setSerialNumber(cursor.getString(3));
                        userResource.setLatitude(cursor.getString(4));
                        userResource.setLongitude(cursor.getString(5));
                        userResource.setMacAddress(cursor.getString(6));
                        userResource.setResourceId(resourceId);
                        userResource.setAdditionalInfo(cursor.getString(7));
                        userResource.setValidities(loadResourceTokens(resourceId));
                        userResource.setSoftToken(cursor.getInt(8) != 0);
                        userResource.setLocationName(cursor.getString(9));
                        userResource.setFloor(cursor.getString(10));
                        userResource.setDoorId(cursor.getString(11));
                        userResource.setResourceType(cursor.getInt(12));
                        userResource.setReservationStatus(cursor.getInt(13));
                        userResource.setReservationReleasingTime(cursor.getString(14));
                        userResource.setReservationOperationMode(cursor.getString(16));
                        userResource.setAccountId(cursor.getInt(17));
                        userResource.setAccountName(cursor.getString(18));
                        userResource.setSupportEmail(cursor.getString(19));
                        userResource.setSupportNumber(cursor.getString(20));
                        userResource.setLocationId(cursor.getInt(21));
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
            return userResource;
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Upserts one schedule rule for the current user. The key is the owner email plus the values
     * of getMinLength() and getMaxLength(), which land in the schedule id and rule id columns; the
     * full mapping is listed at the schedule fields. Pattern and hint go through String.valueOf,
     * so if either getter returns null the column receives the text "null" rather than SQL NULL.
     */
    public void saveResourceSchedule(KeyBundle keyBundles) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(FOREIGN_KEY_RESOURCE_SCHEDULE, getUserEmail());
            values.put(KEY_RESOURCE_SCHEDULE_ID, keyBundles.getMinLength());
            values.put(KEY_RESOURCE_SCHEDULE_RULES_ID, keyBundles.getMaxLength());
            values.put(KEY_RESOURCE_SCHEDULE_RULES_NAME, keyBundles.getPrefix());
            values.put(KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY, keyBundles.getSuffix());
            values.put(KEY_RESOURCE_SCHEDULE_RULES_END_DAY, keyBundles.getFormat());
            values.put(KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME, String.valueOf(keyBundles.getPattern()));
            values.put(KEY_RESOURCE_SCHEDULE_RULES_END_TIME, String.valueOf(keyBundles.getHint()));

            // The where arguments repeat getUserEmail() and the two ids as text; SQLite applies
            // the INTEGER affinity of the id columns to the bound text, so 7 and "7" match.
            int update = db.update(TABLE_RESOURCE_SCHEDULE, values, FOREIGN_KEY_RESOURCE_SCHEDULE + "=? AND " +
                KEY_RESOURCE_SCHEDULE_ID + "=? AND " + KEY_RESOURCE_SCHEDULE_RULES_ID + "=?", new String[] {getUserEmail(),
                String.valueOf(keyBundles.getMinLength()), String.valueOf(keyBundles.getMaxLength())});
            if (update == 0) {
                db.insertWithOnConflict(TABLE_RESOURCE_SCHEDULE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Returns the day ids of the current user's exceptions in one group, as decimal strings such
     * as "3", one entry per row with duplicates kept. This string form is what
     * getResourceExceptions binds into its IN clause.
     */
    public List<String> getResourceExceptionIds(String groupId) {
        try {
            List<String> exceptionDays = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_RESOURCE_EXCEPTION, new String[]{KEY_RESOURCE_EXCEPTION_PRIMARY_ID, KEY_RESOURCE_EXCEPTION_DAY_ID}, FOREIGN_KEY_RESOURCE_EXCEPTION + "=? AND " +
                KEY_RESOURCE_EXCEPTION_GROUP_ID + "=?", new String[]{getUserEmail(), groupId}, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        // Column 0 is the primary id and never null, so every matching row adds
                        // its day id.
                        exceptionDays.add(String.valueOf(cursor.getInt(1)));
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
            return exceptionDays;
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Upserts one exception day for the current user, keyed on the owner email, the group id from
     * getVersion() and the day id from getIndex(); the rest of the mapping is listed at the
     * exception fields. The end time goes through String.valueOf, so a null algorithm value would
     * be stored as the text "null".
     */
    public void saveResourceException(KeyEntry keyExceptions) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(FOREIGN_KEY_RESOURCE_EXCEPTION, getUserEmail());
            values.put(KEY_RESOURCE_EXCEPTION_GROUP_ID, keyExceptions.getVersion());
            values.put(KEY_RESOURCE_EXCEPTION_DAY_ID, keyExceptions.getIndex());
            values.put(KEY_RESOURCE_EXCEPTION_ACCOUNT_ID, keyExceptions.getLength());
            values.put(KEY_RESOURCE_EXCEPTION_DATE, keyExceptions.getAlias());
            values.put(KEY_RESOURCE_EXCEPTION_DAY_NAME, keyExceptions.getLabel());
            values.put(KEY_RESOURCE_EXCEPTION_STARTING_TIME, keyExceptions.getDescription());
            values.put(KEY_RESOURCE_EXCEPTION_END_TIME, String.valueOf(keyExceptions.getAlgorithm()));

            int update = db.update(TABLE_RESOURCE_EXCEPTION, values, FOREIGN_KEY_RESOURCE_EXCEPTION + "=? AND " +
                KEY_RESOURCE_EXCEPTION_GROUP_ID + "=? AND " + KEY_RESOURCE_EXCEPTION_DAY_ID + "=?", new String[] {getUserEmail(),
                String.valueOf(keyExceptions.getVersion()), String.valueOf(keyExceptions.getIndex())});
            if (update == 0) {
                db.insertWithOnConflict(TABLE_RESOURCE_EXCEPTION, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Finds the base64 resource id stored for a MAC address. The MAC column has no unique
     * constraint, so when several resources share it the last row returned wins; no match or an
     * error gives null. The comparison is exact text, so the MAC must be given in the same letter
     * case and separator style as stored.
     */
    public String getUserResourceIdByMac(String macAddress) {
        try {
            String resourceId = null;

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_USER_RESOURCES, new String[]{KEY_USER_RESOURCE_ID}, KEY_USER_RESOURCE_MAC_ADDRESS + "=?", new String[]{macAddress}, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        resourceId = cursor.getString(0);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
            return resourceId;
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Returns the id of the resource with this serial number, or null when none is stored.
     */
    public String getResourceIdBySerial(String serialNumber) {
        // Only the first matching row is used, unlike getUserResourceIdByMac, which keeps scanning
        // to the last match.
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_USER_RESOURCES, new String[]{KEY_USER_RESOURCE_ID}, KEY_USER_RESOURCE_SERIAL_NUMBER + "=?", new String[]{serialNumber}, null, null, null, null);
            // moveToFirst is false for an empty result, which yields null without a separate
            // check.
            String resourceId = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
            return resourceId;
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Upserts one token row, keyed on the resource id plus the base64 form of the token bytes, so
     * saving the same bytes again refreshes the dates, MAC and ids instead of adding a row. With
     * foreign keys on, getResourceId() must equal a KEY_USER_RESOURCE_ID already saved by
     * saveUserResource. The validity values must be decimal epoch milliseconds, since
     * loadResourceTokens parses them with Long.parseLong.
     */
    public void saveUserResourceToken(TokenInfo bleToken) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FOREIGN_KEY_USER_RESOURCE_TOKEN, bleToken.getResourceId());
            values.put(KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS, bleToken.getMacAddress());
            values.put(KEY_USER_RESOURCE_TOKEN, AppUtil.bytesToBase64(bleToken.getData()));
            values.put(KEY_USER_RESOURCE_TOKEN_NOT_BEFORE, bleToken.getValidFrom());
            values.put(KEY_USER_RESOURCE_TOKEN_NOT_AFTER, bleToken.getValidUntil());
            values.put(KEY_USER_RESOURCE_TOKEN_SCHEDULE_ID, bleToken.getScheduleId());
            values.put(KEY_USER_RESOURCE_TOKEN_EXCEPTION_GROUP_ID, bleToken.getExceptionGroupId());

            int update = db.update(TABLE_USER_RESOURCES_TOKEN, values, FOREIGN_KEY_USER_RESOURCE_TOKEN + "=? AND " +
                KEY_USER_RESOURCE_TOKEN + "=?", new String[] {bleToken.getResourceId(), AppUtil.bytesToBase64(bleToken.getData())});
            if (update == 0) {
                db.insertWithOnConflict(TABLE_USER_RESOURCES_TOKEN, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }


    /**
     * Local database helper for user resources, resource types, schedules, exceptions and update data.
     */
    private static final String TAG = "LocalDatabaseHandler";



    /**
     * Primary id of a schedule row, projected as column 0 by getResourceSchedules.
     */
    private static final String KEY_RESOURCE_SCHEDULE_PRIMARY_ID = "KEY_RESOURCE_SCHEDULE_PRIMARY_ID";

    /**
     * Resource type table columns, written by saveResourceType and read back by getResourceTypes
     * in the same order.
     */
    private static final String TABLE_RESOURCE_TYPE = "TABLE_RESOURCE_TYPE";
    private static final String FOREIGN_KEY_RESOURCE_TYPE = "FOREIGN_KEY_RESOURCE_TYPE";
    private static final String KEY_RESOURCE_TYPE_PRIMARY_ID = "KEY_RESOURCE_TYPE_PRIMARY_ID";
    private static final String KEY_RESOURCE_TYPE_MANUFACTURER_NAME = "KEY_RESOURCE_TYPE_MANUFACTURER_NAME";
    private static final String KEY_RESOURCE_TYPE_MODEL_NAME = "KEY_RESOURCE_TYPE_MODEL_NAME";
    private static final String KEY_RESOURCE_TYPE_DESCRIPTION = "KEY_RESOURCE_TYPE_DESCRIPTION";
    private static final String KEY_RESOURCE_TYPE_HAS_NFC = "KEY_RESOURCE_TYPE_HAS_NFC";
    private static final String KEY_RESOURCE_TYPE_HAS_BLE = "KEY_RESOURCE_TYPE_HAS_BLE";
    private static final String KEY_RESOURCE_TYPE_HAS_SOFT_TOKEN = "KEY_RESOURCE_TYPE_HAS_SOFT_TOKEN";
    private static final String KEY_RESOURCE_TYPE_HAS_SEQUENCE = "KEY_RESOURCE_TYPE_HAS_SEQUENCE";
    private static final String KEY_RESOURCE_TYPE_HAS_PIN_ENABLED = "KEY_RESOURCE_TYPE_HAS_PIN_ENABLED";
    private static final String KEY_RESOURCE_TYPE_HAS_ANY_USER_MODE = "KEY_RESOURCE_TYPE_HAS_ANY_USER_MODE";
    private static final String KEY_RESOURCE_TYPE_FRIENDLY_NAME = "KEY_RESOURCE_TYPE_FRIENDLY_NAME";
    private static final String KEY_RESOURCE_TYPE_IS_WIFI_ENABLED = "KEY_RESOURCE_TYPE_IS_WIFI_ENABLED";
    private static final String KEY_RESOURCE_TYPE_IMAGE_URL = "KEY_RESOURCE_TYPE_IMAGE_URL";
    private static final String KEY_RESOURCE_TYPE_IS_BATTERY_POWERED = "KEY_RESOURCE_TYPE_IS_BATTERY_POWERED";

    /**
     * Access log columns shared by saveResourceAccessLog, trimResourceAccessLog and the access-log
     * readers.
     */
    private static final String TABLE_RESOURCE_ACCESS_LOG = "TABLE_RESOURCE_ACCESS_LOG";
    private static final String FOREIGN_KEY_RESOURCE_ACCESS_LOG = "FOREIGN_KEY_RESOURCE_ACCESS_LOG";
    private static final String KEY_RESOURCE_ACCESS_DATE_INT = "KEY_RESOURCE_ACCESS_DATE_INT";
    private static final String KEY_RESOURCE_ACCESS_STATUS_INT = "KEY_RESOURCE_ACCESS_STATUS_INT";
    private static final String KEY_RESOURCE_ACCESS_ERROR_REASON = "KEY_RESOURCE_ACCESS_ERROR_REASON";
    private static final String KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED = "KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED";

    /**
     * Update config columns written by saveResourceUpdate; the step status columns of this table
     * are declared further down.
     */
    private static final String TABLE_RESOURCE_UPDATE_CONFIG_DATA = "TABLE_RESOURCE_UPDATE_CONFIG_DATA";
    private static final String KEY_RESOURCE_OVERALL_UPDATE_STATUS = "KEY_RESOURCE_OVERALL_UPDATE_STATUS";
    private static final String KEY_RESOURCE_UPDATE_ID = "KEY_RESOURCE_UPDATE_ID";
    private static final String FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID = "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID";
    private static final String KEY_RESOURCE_UPDATE_SET_TIME = "KEY_RESOURCE_UPDATE_SET_TIME";
    private static final String KEY_RESOURCE_UPDATE_TEST_TOKEN = "KEY_RESOURCE_UPDATE_TEST_TOKEN";
    private static final String KEY_RESOURCE_UPDATE_DESFIRE_CONFIG = "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG";
    private static final String KEY_RESOURCE_UPDATE_BLE_CONFIG = "KEY_RESOURCE_UPDATE_BLE_CONFIG";

    /**
     * TLV table columns; saveResourceConfigTlv fills them from ConfigEntry getters whose names
     * differ from the column names, and getResourceConfigTlvs maps them back.
     */
    private static final String TABLE_RESOURCE_CONFIG_TLV = "TABLE_RESOURCE_CONFIG_TLV";
    private static final String KEY_RESOURCE_CONFIG_TLV_ID = "KEY_RESOURCE_CONFIG_TLV_ID";
    private static final String KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID = "KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID";
    private static final String FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID = "FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID";
    private static final String KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER = "KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER";
    private static final String KEY_RESOURCE_CONFIG_TLV = "KEY_RESOURCE_CONFIG_TLV";
    private static final String KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE = "KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE";
    private static final String KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER = "KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER";

    /**
     * Location columns, written by saveUpdateRequestLocation and read back by
     * getUpdateReqLocations.
     */
    private static final String TABLE_UPDATE_REQ_LOCATION = "TABLE_UPDATE_REQ_LOCATION";
    private static final String FOREIGN_KEY_UPDATE_REQ_LOCATION = "FOREIGN_KEY_UPDATE_REQ_LOCATION";
    private static final String KEY_UPDATE_REQ_LOCATION_ID = "KEY_UPDATE_REQ_LOCATION_ID";
    private static final String KEY_UPDATE_REQ_LOCATION_NAME = "KEY_UPDATE_REQ_LOCATION_NAME";
    private static final String KEY_UPDATE_REQ_LOCATION_ADDRESS = "KEY_UPDATE_REQ_LOCATION_ADDRESS";
    private static final String KEY_UPDATE_REQ_LOCATION_CITY = "KEY_UPDATE_REQ_LOCATION_CITY";
    private static final String KEY_UPDATE_REQ_LOCATION_COUNTRY = "KEY_UPDATE_REQ_LOCATION_COUNTRY";
    private static final String KEY_UPDATE_REQ_LOCATION_LATITUDE = "KEY_UPDATE_REQ_LOCATION_LATITUDE";
    private static final String KEY_UPDATE_REQ_LOCATION_LONGITUDE = "KEY_UPDATE_REQ_LOCATION_LONGITUDE";
    private static final String KEY_UPDATE_REQ_LOCATION_ZIP_CODE = "KEY_UPDATE_REQ_LOCATION_ZIP_CODE";
    private static final String KEY_UPDATE_REQ_LOCATION_PENDING_UPDATES = "KEY_UPDATE_REQ_LOCATION_PENDING_UPDATES";

    /**
     * Lists every stored resource regardless of type or owner, each with validity windows and an
     * active token. It shares its projection and index mapping with getReservedResources; the only
     * difference is the missing type filter. The catch returns null directly, the same result the
     * other readers reach after logging.
     */
    public List<DbResource> getAllUserResources() {
        try {
            List<DbResource> dbResourceList = new ArrayList<>();
            Cursor cursor = getReadableDatabase().query(TABLE_USER_RESOURCES, new String[]{
                            KEY_USER_RESOURCE_ID, KEY_USER_RESOURCE_MAC_ADDRESS, KEY_USER_RESOURCE_DESCRIPTION,
                            KEY_USER_RESOURCE_REAL_ADDRESS, KEY_USER_RESOURCE_LATITUDE, KEY_USER_RESOURCE_LONGITUDE,
                            KEY_USER_RESOURCE_SERIAL_NUMBER, KEY_USER_RESOURCE_ADDITIONAL_INFO, KEY_USER_RESOURCE_SOFT_TOKEN,
                            KEY_USER_RESOURCE_LOCATION_NAME, KEY_USER_RESOURCE_FLOOR_INFORMATION, KEY_USER_RESOURCE_DOOR_ID,
                            KEY_USER_RESOURCE_TYPE, KEY_USER_RESOURCE_RESERVATION_STATUS, KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME,
                            KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE, KEY_RESOURCE_RESERVATION_OPERATION_MODE,
                            KEY_USER_RESOURCE_ACCOUNT_ID, KEY_USER_RESOURCE_ACCOUNT_NAME, KEY_USER_RESOURCE_SUPPORT_EMAIL,
                            KEY_USER_RESOURCE_SUPPORT_NUMBER, KEY_USER_RESOURCE_LOCATION_ID,
                    }, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String resourceId = cursor.getString(0);
                    String macAddress = cursor.getString(1);
                    String description = cursor.getString(2);
                    String realAddress = cursor.getString(3);
                    String latitude = cursor.getString(4);
                    String longitude = cursor.getString(5);
                    String serialNumber = cursor.getString(6);
                    String additionalInfo = cursor.getString(7);
                    boolean softToken = cursor.getInt(8) != 0;
                    String locationName = cursor.getString(9);
                    String floorInformation = cursor.getString(10);
                    String doorId = cursor.getString(11);
                    int type = cursor.getInt(12);
                    int reservationStatus = cursor.getInt(13);
                    String reservationReleasingTime = cursor.getString(14);
                    cursor.getString(15);
                    String reservationOperationMode = cursor.getString(16);
                    int accountId = cursor.getInt(17);
                    String accountName = cursor.getString(18);
                    String supportEmail = cursor.getString(19);
                    String supportNumber = cursor.getString(20);
                    int locationId = cursor.getInt(21);

                    if (resourceId != null) {
                        DbResource dbResource = new DbResource();
                        dbResource.setMacAddress(macAddress);
                        dbResource.setResourceId(resourceId);
                        dbResource.setDescription(description);
                        dbResource.setAddress(realAddress);
                        dbResource.setLocationName(locationName);
                        dbResource.setFloor(floorInformation);
                        dbResource.setDoorId(doorId);
                        dbResource.setLatitude(latitude);
                        dbResource.setLongitude(longitude);
                        dbResource.setSerialNumber(serialNumber);
                        dbResource.setAdditionalInfo(additionalInfo);

                        dbResource.setValidities(loadResourceTokens(resourceId));
                        dbResource.setActiveToken(AppUtil.selectBestEntry(resourceId, getUserResourceTokens(resourceId)));

                        dbResource.setSoftToken(softToken);
                        dbResource.setResourceType(type);
                        dbResource.setReservationStatus(reservationStatus);
                        dbResource.setReservationReleasingTime(reservationReleasingTime);
                        dbResource.setReservationOperationMode(reservationOperationMode);

                        dbResource.setAccountId(accountId);
                        dbResource.setAccountName(accountName);
                        dbResource.setSupportEmail(supportEmail);
                        dbResource.setSupportNumber(supportNumber);
                        dbResource.setLocationId(locationId);

                        dbResourceList.add(dbResource);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return dbResourceList;
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
            return null;
        }
    }

    /**
     * Upserts one resource type for the current user. Each getter fills the type column of the
     * same meaning (the name goes to the model name column), in the order that getResourceTypes
     * reads them back. Any exception is logged and swallowed, so the
     * caller never learns that a save failed.
     */
    public void saveResourceType(ResourceFlags resourceFlags) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put(FOREIGN_KEY_RESOURCE_TYPE, getUserEmail());
            initialValues.put(KEY_RESOURCE_TYPE_MANUFACTURER_NAME, resourceFlags.getManufacturer());
            initialValues.put(KEY_RESOURCE_TYPE_MODEL_NAME, resourceFlags.getName());
            initialValues.put(KEY_RESOURCE_TYPE_DESCRIPTION, resourceFlags.getDescription());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_NFC, resourceFlags.hasNfc());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_BLE, resourceFlags.hasBle());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_SOFT_TOKEN, resourceFlags.hasSoftToken());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_SEQUENCE, resourceFlags.hasSequence());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_PIN_ENABLED, resourceFlags.isPinEnabled());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_ANY_USER_MODE, resourceFlags.canHaveAnyUserMode());
            initialValues.put(KEY_RESOURCE_TYPE_FRIENDLY_NAME, resourceFlags.getFriendlyName());
            initialValues.put(KEY_RESOURCE_TYPE_IS_WIFI_ENABLED, resourceFlags.isWifiCapable());
            initialValues.put(KEY_RESOURCE_TYPE_IMAGE_URL, resourceFlags.getImageUrl());
            initialValues.put(KEY_RESOURCE_TYPE_IS_BATTERY_POWERED, resourceFlags.isBatteryPowered());
            // Flags go in as 1 or 0 and come back through getInt != 0 in getResourceTypes. The
            // update key is the owner email plus the model name, so types are told apart by name
            // per user.
            int updates = sqLiteDatabase.update(TABLE_RESOURCE_TYPE, initialValues,
                    FOREIGN_KEY_RESOURCE_TYPE + "=? AND " + KEY_RESOURCE_TYPE_MODEL_NAME + "=?",
                    new String[]{getUserEmail(), resourceFlags.getName()});
            if (updates == 0) {
                sqLiteDatabase.insertWithOnConflict(TABLE_RESOURCE_TYPE, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Read resource exceptions from local database.
     *
     * @param exceptionIds day ids of the exceptions to return
     * @return the stored resource exceptions of the given days, ordered by date
     */
    public List<KeyEntry> getResourceExceptions(List<String> exceptionIds) {
        try {
            List<KeyEntry> keyEntryList = new ArrayList<>();
            StringBuilder placeholders = new StringBuilder();
            String[] selectionArgs = new String[exceptionIds.size()];
            // Builds one placeholder per id: for ["3", "5", "9"] the text is "?,?,?" and the three
            // ids become the arguments. An empty list gives IN (), which SQLite accepts and which
            // matches no row, so the result is an empty list.
            for (int index = 0; index < exceptionIds.size(); index++) {
                placeholders.append(index == 0 ? "?" : ",?");
                selectionArgs[index] = String.valueOf(exceptionIds.get(index));
            }
            // Unlike getResourceExceptionIds, this query does not filter on the owner email, so
            // day ids match rows of any owner. Dates sort as text, so the order is chronological
            // only when the stored date strings sort that way.
            String selectQuery = "SELECT " + KEY_RESOURCE_EXCEPTION_PRIMARY_ID + ", "
                    + KEY_RESOURCE_EXCEPTION_GROUP_ID + ", " + KEY_RESOURCE_EXCEPTION_DAY_ID + ", "
                    + KEY_RESOURCE_EXCEPTION_ACCOUNT_ID + ", " + KEY_RESOURCE_EXCEPTION_DATE + ", "
                    + KEY_RESOURCE_EXCEPTION_DAY_NAME + ", " + KEY_RESOURCE_EXCEPTION_STARTING_TIME
                    + ", " + KEY_RESOURCE_EXCEPTION_END_TIME + " FROM " + TABLE_RESOURCE_EXCEPTION
                    + " WHERE " + KEY_RESOURCE_EXCEPTION_DAY_ID + " IN ("
                    + placeholders + ")"
                    + " ORDER BY " + KEY_RESOURCE_EXCEPTION_DATE + " ASC";

            Cursor cursor = getReadableDatabase().rawQuery(selectQuery, selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    int resourceExceptionGroupId = cursor.getInt(1);
                    int resourceExceptionDayId = cursor.getInt(2);
                    int resourceExceptionTypeId = cursor.getInt(3);
                    String resourceExceptionDate = cursor.getString(4);
                    String resourceExceptionDayName = cursor.getString(5);
                    String resourceExceptionStartingTime = cursor.getString(6);
                    String resourceExceptionEndTime = cursor.getString(7);

                    // Rows with group id 0 are skipped, so 0 cannot serve as a real group id.
                    if (resourceExceptionGroupId != 0) {
                        KeyEntry keyEntry = new KeyEntry();
                        keyEntry.setVersion(resourceExceptionGroupId);
                        keyEntry.setIndex(resourceExceptionDayId);
                        keyEntry.setLength(resourceExceptionTypeId);
                        keyEntry.setAlias(resourceExceptionDate);
                        keyEntry.setLabel(resourceExceptionDayName);
                        keyEntry.setDescription(resourceExceptionStartingTime);
                        keyEntry.setAlgorithm(resourceExceptionEndTime);
                        keyEntryList.add(keyEntry);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return keyEntryList;
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
            return null;
        }
    }

    /**
     * Save resource update config data to local database.
     *
     * @param resourceUpdateData resource update data object to save
     */
    public void saveResourceUpdate(ResourceConfig2 resourceUpdateData) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            // The resource id goes in as base64 text; getResourceUpdateById looks rows up by this
            // same text.
            initialValues.put(KEY_RESOURCE_UPDATE_ID, AppUtil.toBase64String(resourceUpdateData.getResourceId()));
            initialValues.put(FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID, resourceUpdateData.getRequestId());
            initialValues.put(KEY_RESOURCE_OVERALL_UPDATE_STATUS, resourceUpdateData.getDescription());
            initialValues.put(KEY_RESOURCE_UPDATE_SET_TIME, AppUtil.bytesToBase64(resourceUpdateData.getSetTime()));
            initialValues.put(KEY_RESOURCE_UPDATE_TEST_TOKEN, AppUtil.bytesToBase64(resourceUpdateData.getTestToken()));
            initialValues.put(KEY_RESOURCE_UPDATE_DESFIRE_CONFIG, AppUtil.bytesToBase64(resourceUpdateData.getDesfireConfig()));
            initialValues.put(KEY_RESOURCE_UPDATE_BLE_CONFIG, AppUtil.bytesToBase64(resourceUpdateData.getBleConfig()));
            // The request id is the upsert key, giving one config row per update request. With
            // foreign keys on, the request must already exist in TABLE_UPDATE_REQ_DETAILS, which
            // saveUpdateRequest creates. The TLVs are not stored here; saveResourceConfigTlv keeps
            // them in their own table, and getResourceUpdate and getResourceUpdateById reattach
            // them by request id.
            int updates = sqLiteDatabase.update(TABLE_RESOURCE_UPDATE_CONFIG_DATA, initialValues,
                    FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID + "=?", new String[]{String.valueOf(resourceUpdateData.getRequestId())});
            if (updates == 0) {
                sqLiteDatabase.insertWithOnConflict(TABLE_RESOURCE_UPDATE_CONFIG_DATA, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Read resource schedules from local database.
     *
     * @param scheduleIds        ids of the schedules to return
     * @param resourceExceptions resource exceptions attached to every returned schedule
     * @return the stored resource schedules with the given ids
     */
    public List<KeyBundle> getResourceSchedules(List<String> scheduleIds, List<KeyEntry> resourceExceptions) {
        try {
            List<KeyBundle> keyBundles = new ArrayList<>();
            StringBuilder placeholders = new StringBuilder();
            String[] selectionArgs = new String[scheduleIds.size()];
            // Same placeholder building as getResourceExceptions: two ids give "?,?", and an empty
            // list gives IN (), which returns no rows.
            for (int index = 0; index < scheduleIds.size(); index++) {
                placeholders.append(index == 0 ? "?" : ",?");
                selectionArgs[index] = String.valueOf(scheduleIds.get(index));
            }
            String selectQuery = "SELECT " + KEY_RESOURCE_SCHEDULE_PRIMARY_ID + ", "
                    + KEY_RESOURCE_SCHEDULE_ID + ", " + KEY_RESOURCE_SCHEDULE_RULES_ID + ", "
                    + KEY_RESOURCE_SCHEDULE_RULES_NAME + ", " + KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY
                    + ", " + KEY_RESOURCE_SCHEDULE_RULES_END_DAY + ", "
                    + KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME + ", " + KEY_RESOURCE_SCHEDULE_RULES_END_TIME
                    + " FROM " + TABLE_RESOURCE_SCHEDULE + " WHERE " + KEY_RESOURCE_SCHEDULE_ID + " IN ("
                    + placeholders + ")";

            Cursor cursor = getReadableDatabase().rawQuery(selectQuery, selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    int resourceScheduleId = cursor.getInt(1);
                    int resourceScheduleRuleId = cursor.getInt(2);
                    String resourceScheduleRuleName = cursor.getString(3);
                    String resourceScheduleRuleStartingDay = cursor.getString(4);
                    String resourceScheduleRuleEndDay = cursor.getString(5);
                    String resourceScheduleRuleStartingTime = cursor.getString(6);
                    String resourceScheduleRuleEndTime = cursor.getString(7);

                    // Rows with schedule id 0 are skipped. Every bundle is handed the same
                    // resourceExceptions argument, whatever schedule it belongs to.
                    if (resourceScheduleId != 0) {
                        KeyBundle keyBundle = new KeyBundle();
                        keyBundle.setMinLength(resourceScheduleId);
                        keyBundle.setMaxLength(resourceScheduleRuleId);
                        keyBundle.setPrefix(resourceScheduleRuleName);
                        keyBundle.setSuffix(resourceScheduleRuleStartingDay);
                        keyBundle.setFormat(resourceScheduleRuleEndDay);
                        keyBundle.setPattern(resourceScheduleRuleStartingTime);
                        keyBundle.setHint(resourceScheduleRuleEndTime);
                        keyBundle.setEntries(resourceExceptions);
                        keyBundles.add(keyBundle);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return keyBundles;
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
            return null;
        }
    }

    /**
     * Save a resource config TLV to local database.
     *
     * @param resourceConfigASCII a tlv config to save
     */
    public void saveResourceConfigTlv(ResourceConfig2.ConfigEntry resourceConfigASCII) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            // Field mapping, undone by getResourceConfigTlvs: payload to the resource id column as
            // base64, valid-from to the update request id, valid-until to the TLV id, slot index
            // to the order number, key bytes to the TLV column, label to the receipt and note to
            // the server status.
            initialValues.put(KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID, AppUtil.toBase64String(resourceConfigASCII.getPayload()));
            initialValues.put(FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID,
                    resourceConfigASCII.getValidFrom());
            initialValues.put(KEY_RESOURCE_CONFIG_TLV_ID, resourceConfigASCII.getValidUntil());
            initialValues.put(KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER, resourceConfigASCII.getSlotIndex());
            initialValues.put(KEY_RESOURCE_CONFIG_TLV, AppUtil.bytesToBase64(resourceConfigASCII.getKey()));
            initialValues.put(KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE,
                    resourceConfigASCII.getLabel());
            initialValues.put(KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER, resourceConfigASCII.getNote());
            // Insert only, with no update step and no unique key beyond the primary id, so saving
            // the same TLV twice stores two rows; deleteResourceConfigTlv removes every TLV of one
            // request id. With foreign keys on, getValidFrom() must name a saved update request.
            sqLiteDatabase.insertWithOnConflict(TABLE_RESOURCE_CONFIG_TLV, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Returns the type column of the resource with this id, or 0 when the id is not stored or the
     * read fails. deleteResourceIfVersion relies on this value, so with a version of 0 an unknown
     * id still passes its check.
     */
    public int getUserResourceType(String userResourceId) {
        int userResourceType = 0;
        try {
            Cursor cursor = getReadableDatabase().query(TABLE_USER_RESOURCES, new String[]{KEY_USER_RESOURCE_ID, KEY_USER_RESOURCE_TYPE},
                    KEY_USER_RESOURCE_ID + "=?", new String[]{userResourceId}, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String resourceId = cursor.getString(0);
                    if (resourceId != null) {
                        userResourceType = cursor.getInt(1);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
        }
        return userResourceType;
    }

    /**
     * Adds one access-log row for a resource with the time, status, error code and a 1 or 0
     * maintenance flag, which getResourceAccessLogs maps to enabled. trimResourceAccessLog is the
     * method that keeps the table short; this one only appends or updates.
     */
    public void saveResourceAccessLog(String resourceId, long accessTime, int accessStatus, int errorCode, boolean maintenanceFailed) {
        try {
            SQLiteDatabase accessLogDatabase = getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put(FOREIGN_KEY_RESOURCE_ACCESS_LOG, resourceId);
            initialValues.put(KEY_RESOURCE_ACCESS_DATE_INT, accessTime);
            initialValues.put(KEY_RESOURCE_ACCESS_STATUS_INT, accessStatus);
            initialValues.put(KEY_RESOURCE_ACCESS_ERROR_REASON, errorCode);
            initialValues.put(KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED, maintenanceFailed ? 1 : 0);
            // An ignored insert returns -1; the existing row is updated instead.
            int updates = (int) accessLogDatabase.insertWithOnConflict(TABLE_RESOURCE_ACCESS_LOG, null,
                    initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            if (updates == -1) {
                accessLogDatabase.update(TABLE_RESOURCE_ACCESS_LOG, initialValues,
                        FOREIGN_KEY_RESOURCE_ACCESS_LOG + "=?", new String[]{resourceId});
            }
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Upserts one location for the current user, keyed on the owner email and the location id as
     * text. Latitude, longitude and pending updates are stored as text through String.valueOf and
     * parsed back by getUpdateReqLocations; for example 52.5 is stored as "52.5" and read back as
     * 52.5. Update request details point at the location id, so this save has to come before
     * saveUpdateRequest for that location.
     */
    public void saveUpdateRequestLocation(UpdateReqLocation updateRequestLocations) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues initialValues = new ContentValues();

            initialValues.put(FOREIGN_KEY_UPDATE_REQ_LOCATION, getUserEmail());
            initialValues.put(KEY_UPDATE_REQ_LOCATION_ID, String.valueOf(updateRequestLocations.getLocationId()));
            initialValues.put(KEY_UPDATE_REQ_LOCATION_NAME, updateRequestLocations.getName());
            initialValues.put(KEY_UPDATE_REQ_LOCATION_ADDRESS, updateRequestLocations.getStreet());
            initialValues.put(KEY_UPDATE_REQ_LOCATION_CITY, updateRequestLocations.getCity());
            initialValues.put(KEY_UPDATE_REQ_LOCATION_COUNTRY, updateRequestLocations.getCountry());
            initialValues.put(KEY_UPDATE_REQ_LOCATION_LATITUDE, String.valueOf(updateRequestLocations.getLatitude()));
            initialValues.put(KEY_UPDATE_REQ_LOCATION_LONGITUDE, String.valueOf(updateRequestLocations.getLongitude()));
            initialValues.put(KEY_UPDATE_REQ_LOCATION_ZIP_CODE, updateRequestLocations.getZipCode());
            initialValues.put(KEY_UPDATE_REQ_LOCATION_PENDING_UPDATES, String.valueOf(updateRequestLocations.getPendingUpdates()));

            int updates = sqLiteDatabase.update(TABLE_UPDATE_REQ_LOCATION, initialValues,
                    FOREIGN_KEY_UPDATE_REQ_LOCATION + "=? AND " + KEY_UPDATE_REQ_LOCATION_ID + "=?",
                    new String[]{getUserEmail(), String.valueOf(updateRequestLocations.getLocationId())});

            // KEY_UPDATE_REQ_LOCATION_ID is UNIQUE, so when the id exists under another owner the
            // update misses it and the ignored insert leaves that row as it was.
            if (updates == 0) {
                sqLiteDatabase.insertWithOnConflict(TABLE_UPDATE_REQ_LOCATION, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Reads all stored resource types, without filtering on the owner email that saveResourceType
     * writes. Each flag column becomes true for any non-zero value, and rows without a
     * manufacturer name are skipped.
     */
    public List<ResourceFlags> getResourceTypes() {
        try {
            List<ResourceFlags> resourceTypes = new ArrayList<>();
            Cursor cursor = getReadableDatabase().query(TABLE_RESOURCE_TYPE,
                    new String[]{KEY_RESOURCE_TYPE_PRIMARY_ID, KEY_RESOURCE_TYPE_MANUFACTURER_NAME,
                            KEY_RESOURCE_TYPE_MODEL_NAME, KEY_RESOURCE_TYPE_DESCRIPTION, KEY_RESOURCE_TYPE_HAS_NFC,
                            KEY_RESOURCE_TYPE_HAS_BLE, KEY_RESOURCE_TYPE_HAS_SOFT_TOKEN, KEY_RESOURCE_TYPE_HAS_SEQUENCE,
                            KEY_RESOURCE_TYPE_HAS_PIN_ENABLED, KEY_RESOURCE_TYPE_HAS_ANY_USER_MODE, KEY_RESOURCE_TYPE_FRIENDLY_NAME,
                            KEY_RESOURCE_TYPE_IS_WIFI_ENABLED, KEY_RESOURCE_TYPE_IMAGE_URL, KEY_RESOURCE_TYPE_IS_BATTERY_POWERED},
                    null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String manufacturerName = cursor.getString(1);
                    String modelName = cursor.getString(2);
                    String description = cursor.getString(3);
                    boolean hasNfc = cursor.getInt(4) != 0;
                    boolean hasBle = cursor.getInt(5) != 0;
                    boolean hasSoftToken = cursor.getInt(6) != 0;
                    boolean hasSequence = cursor.getInt(7) != 0;
                    boolean hasPin = cursor.getInt(8) != 0;
                    boolean hasAnyUserMode = cursor.getInt(9) != 0;
                    String friendlyName = cursor.getString(10);
                    boolean isWifiEnabled = cursor.getInt(11) != 0;
                    String imageUrl = cursor.getString(12);
                    boolean isBatteryPowered = cursor.getInt(13) != 0;

                    if (manufacturerName != null) {
                        ResourceFlags resourceFlags = new ResourceFlags();
                        resourceFlags.setManufacturer(manufacturerName);
                        resourceFlags.setName(modelName);
                        resourceFlags.setDescription(description);
                        resourceFlags.setHasNfc(hasNfc);
                        resourceFlags.setHasBle(hasBle);
                        resourceFlags.setHasSoftToken(hasSoftToken);
                        resourceFlags.setHasSequence(hasSequence);
                        resourceFlags.setPinEnabled(hasPin);
                        resourceFlags.setCanHaveAnyUserMode(hasAnyUserMode);
                        resourceFlags.setFriendlyName(friendlyName);
                        resourceFlags.setWifiCapable(isWifiEnabled);
                        resourceFlags.setImageUrl(imageUrl);
                        resourceFlags.setBatteryPowered(isBatteryPowered);
                        resourceTypes.add(resourceFlags);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return resourceTypes;
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
            return null;
        }
    }


    /**
     * Appends one change record for an update request; there is no update step, so saving the same
     * change twice stores it twice. getResourceUpdateChanges finds the rows by the base64 resource
     * id written here, and the ticket id goes into the request foreign key, so the update request
     * has to be saved first with saveUpdateRequest.
     */
    public void saveResourceUpdateChange(SystemInfo.ListEntry resourceUpdateChanges) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("KEY_RESOURCE_UPDATE_CHANGES_RESOURCE_ID",
                    AppUtil.toBase64String(resourceUpdateChanges.getResourceId()));
            values.put("FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID",
                    resourceUpdateChanges.getTicketId());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_TYPE", resourceUpdateChanges.getType());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_FROM", resourceUpdateChanges.getFrom());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_TO", resourceUpdateChanges.getTo());
            values.put("KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS",
                    resourceUpdateChanges.getStatus());

            db.insertWithOnConflict("TABLE_RESOURCE_UPDATE_CHANGES", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Builds one ResourceConfig2 for an update request id from
     * TABLE_RESOURCE_UPDATE_CONFIG_DATA plus its TLVs. Returns null only when an exception was
     * caught.
     */
    public ResourceConfig2 getResourceUpdate(long updateRequestId) {
        try {
            // The TLV list is loaded before the main query and attached whenever a row qualifies,
            // so both reads use the same request id.
            List<ResourceConfig2.ConfigEntry> resourceUpdateTlvs = getResourceConfigTlvs(updateRequestId);

            ResourceConfig2 resourceUpdateData = new ResourceConfig2();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_RESOURCE_UPDATE_CONFIG_DATA", new String[]{
                            // 0
                            "KEY_RESOURCE_UPDATE_CONFIG_PRIMARY_ID",
                            // 1
                            "KEY_RESOURCE_UPDATE_ID",
                            // 2 testToken
                            "KEY_RESOURCE_UPDATE_TEST_TOKEN",
                            // 3 SetTime
                            "KEY_RESOURCE_UPDATE_SET_TIME",
                            // 4 SetTime Status
                            "KEY_RESOURCE_UPDATE_SET_TIME_STATUS",
                            // 5 DesfireConfig
                            "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG",
                            // 6 DesfireConfig Status
                            "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS",
                            // 7 ResourceConfig
                            "KEY_RESOURCE_UPDATE_CONFIG",
                            // 8 ResourceConfig status
                            "KEY_RESOURCE_UPDATE_CONFIG_STATUS",
                            // 9 BleConfig
                            "KEY_RESOURCE_UPDATE_BLE_CONFIG",
                            // 10 BleConfig status
                            "KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS",
                            // 11
                            "KEY_RESOURCE_OVERALL_UPDATE_STATUS"
                    },
                    "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID=?",
                    new String[]{String.valueOf(updateRequestId)}, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {

                    // update type data
                    String resourceId = cursor.getString(1);
                    // Only the test token guards the row. Once it is non-null, the set time and
                    // both remaining config strings are dereferenced with isEmpty, so each must be
                    // non-null or the call ends with null.
                    String testToken = cursor.getString(2);
                    String setTime = cursor.getString(3);
                    int setTimeStatus = cursor.getInt(4);
                    String desfireConfig = cursor.getString(5);
                    int desfireConfigStatus = cursor.getInt(6);
                    int resourceConfigStatus = cursor.getInt(8);
                    String bleConfig = cursor.getString(9);
                    int bleConfigStatus = cursor.getInt(10);
                    String note = cursor.getString(11);
                    if (testToken != null) {
                        resourceUpdateData.setResourceId(AppUtil.base64ToBytes(
                                resourceId));
                        resourceUpdateData.setRequestId(updateRequestId);
                        // Empty text and the literal "null" are both turned into Java null, the
                        // same rule getNewResourceConfig applies to its blobs.
                        if (testToken.isEmpty() || testToken.equals("null")) {
                            testToken = null;
                        }
                        resourceUpdateData.setTestToken(testToken);
                        if (setTime.isEmpty() || setTime.equals("null")) {
                            setTime = null;
                        }
                        resourceUpdateData.setSetTime(setTime);
                        resourceUpdateData.setSetTimeStatus(setTimeStatus);
                        if (desfireConfig.isEmpty() || desfireConfig.equals("null")) {
                            desfireConfig = null;
                        }
                        resourceUpdateData.setDesfireConfig(desfireConfig);
                        resourceUpdateData.setDesfireStatus(desfireConfigStatus);
                        resourceUpdateData.setResourceConfig(resourceUpdateTlvs);
                        resourceUpdateData.setResourceConfigStatus(
                                resourceConfigStatus);
                        if (bleConfig.isEmpty() || bleConfig.equals("null")) {
                            bleConfig = null;
                        }
                        resourceUpdateData.setBleConfig(bleConfig);
                        resourceUpdateData.setBleStatus(bleConfigStatus);
                        resourceUpdateData.setDescription(note);
                        // setEnabled(true) is set only when a row with a test token was read, so
                        // callers can tell a filled result from the blank one.
                        resourceUpdateData.setEnabled(true);

                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return resourceUpdateData;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Upserts the details of one update request. The location id is written twice, as the foreign
     * key to TABLE_UPDATE_REQ_LOCATION and as KEY_UPDATE_LOCATION_ID, which getUpdateRequests
     * parses back. getDescription() is stored as the door description and
     * getDoorPositionDescription() as the resource name; getUpdateRequests maps them back the same
     * way.
     */
    public void saveUpdateRequest(SystemInfo updateRequest) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("FOREIGN_KEY_UPDATE_REQ", updateRequest.getLocationId());

            values.put("KEY_UPDATE_REQ_RESOURCE_ID", AppUtil.toBase64String(
                    updateRequest.getResourceId()));

            // The ticket id lands in KEY_UPDATE_REQ_ID, the INTEGER PRIMARY KEY of the table, so
            // it also serves as the row id that config, change and TLV rows reference.
            values.put("KEY_UPDATE_REQ_ID", updateRequest.getTicketId());

            values.put("KEY_UPDATE_LOCATION_ID", updateRequest.getLocationId());

            values.put("KEY_UPDATE_REQ_RESOURCE_SERIAL_NUMBER",
                    updateRequest.getSerialNumber());
            values.put("KEY_UPDATE_REQ_MAC_ADDRESS", updateRequest.getMacAddress());
            values.put("KEY_UPDATE_REQ_DOOR_ID", updateRequest.getDoorId());
            values.put("KEY_UPDATE_REQ_DOOR_DESCRIPTION", updateRequest.getDescription());
            values.put("KEY_UPDATE_REQ_RESOURCE_NAME", updateRequest.getDoorPositionDescription());
            values.put("KEY_UPDATE_REQ_RESOURCE_ADDITIONAL_INFO",
                    updateRequest.getAdditionalInfo());
            values.put("KEY_UPDATE_REQ_RESOURCE_FIRMWARE_INFO",
                    updateRequest.getFirmwareInfo());
            values.put("KEY_UPDATE_REQ_MESSAGE", updateRequest.getMessage());
            values.put("KEY_UPDATE_REQ_STATUS", updateRequest.getStatus());
            values.put("KEY_UPDATE_REQ_MANUFACTURER", updateRequest.getManufacturer());
            values.put("KEY_UPDATE_REQ_MODEL_INFO", updateRequest.getModelInfo());

            // Update-then-insert keyed on KEY_UPDATE_REQ_ID, which holds getTicketId(). The same
            // value goes into the where argument, so both must change together.
            int res = db.update("TABLE_UPDATE_REQ_DETAILS", values, "KEY_UPDATE_REQ_ID" +
                    "=?", new String[]
                    {String.valueOf(updateRequest.getTicketId())});

            // The number of updated rows is logged; 0 means the insert below runs.
            AppUtil.logInfo("LocalDatabaseHandler",
                    "RESINV Num upd:" + res);


            if (res == 0) {
                db.insertWithOnConflict("TABLE_UPDATE_REQ_DETAILS", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler",
                    "RESINV ERR" + e.getMessage(), e);
        }
    }

    /**
     * Looks an update config up by the base64 resource id stored in KEY_RESOURCE_UPDATE_ID rather
     * than by request id. The request id read from each qualifying row loads that request's TLVs
     * inside the loop, so with several rows each triggers a TLV query and the last one's values
     * remain. The resource id on the result is decoded from the argument.
     */
    public ResourceConfig2 getResourceUpdateById(String hardwareId) {
        try {

            ResourceConfig2 resourceUpdateData = new ResourceConfig2();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_RESOURCE_UPDATE_CONFIG_DATA", new String[]{
                            // 0
                            "KEY_RESOURCE_UPDATE_CONFIG_PRIMARY_ID",
                            // 1
                            "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID",
                            // 2 testToken
                            "KEY_RESOURCE_UPDATE_TEST_TOKEN",
                            // 3 SetTime
                            "KEY_RESOURCE_UPDATE_SET_TIME",
                            // 4 SetTime Status
                            "KEY_RESOURCE_UPDATE_SET_TIME_STATUS",
                            // 5 DesfireConfig
                            "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG",
                            // 6 DesfireConfig Status
                            "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS",
                            // 7 ResourceConfig
                            "KEY_RESOURCE_UPDATE_CONFIG",
                            // 8 ResourceConfig status
                            "KEY_RESOURCE_UPDATE_CONFIG_STATUS",
                            // 9 BleConfig
                            "KEY_RESOURCE_UPDATE_BLE_CONFIG",
                            // 10 BleConfig status
                            "KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS",
                            // 11
                            "KEY_RESOURCE_OVERALL_UPDATE_STATUS"
                    },
                    "KEY_RESOURCE_UPDATE_ID" + "=?", new String[]{hardwareId}, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {

                    // The request id read here is the value passed to getResourceConfigTlvs to
                    // fetch this request's TLVs.
                    long reqId = cursor.getLong(1);
                    String testToken = cursor.getString(2);
                    String setTime = cursor.getString(3);
                    int setTimeStatus = cursor.getInt(4);
                    String desfireConfig = cursor.getString(5);
                    int desfireConfigStatus = cursor.getInt(6);

                    int resourceConfigStatus = cursor.getInt(8);
                    String bleConfig = cursor.getString(9);
                    int bleConfigStatus = cursor.getInt(10);
                    String note = cursor.getString(11);

                    if (testToken != null) {
                        resourceUpdateData.setResourceId(AppUtil.base64ToBytes(hardwareId));
                        resourceUpdateData.setRequestId(reqId);

                        if (testToken.isEmpty() || testToken.equals("null")) {
                            testToken = null;
                        }

                        resourceUpdateData.setTestToken(testToken);

                        if (setTime.isEmpty() || setTime.equals("null")) {
                            setTime = null;
                        }

                        resourceUpdateData.setSetTime(setTime);
                        resourceUpdateData.setSetTimeStatus(setTimeStatus);

                        if (desfireConfig.isEmpty() || desfireConfig.equals("null")) {
                            desfireConfig = null;
                        }

                        resourceUpdateData.setDesfireConfig(desfireConfig);
                        resourceUpdateData.setDesfireStatus(desfireConfigStatus);

                        resourceUpdateData.setResourceConfig(getResourceConfigTlvs
                                (reqId));
                        resourceUpdateData.setResourceConfigStatus(
                                resourceConfigStatus);

                        if (bleConfig.isEmpty() || bleConfig.equals("null")) {
                            bleConfig = null;
                        }

                        resourceUpdateData.setBleConfig(bleConfig);
                        resourceUpdateData.setBleStatus(bleConfigStatus);

                        resourceUpdateData.setDescription(note);
                        resourceUpdateData.setEnabled(true);

                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return resourceUpdateData;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Upserts one account for the current user, keyed on the owner email plus the account id.
     * getAccountId looks accounts up by role, and getUserAccount and getUserAccounts by id or in
     * full, all without the owner filter used here.
     */
    public void saveUserAccount(AccountInfo userAccount) {

        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("FOREIGN_KEY_USER_ACCOUNT", getUserEmail());
            values.put("KEY_USER_ACCOUNT_STREET_ADDRESS", userAccount.getStreetAddress());
            values.put("KEY_USER_ACCOUNT_CITY", userAccount.getCity());
            values.put("KEY_USER_ACCOUNT_ZIP_CODE", userAccount.getZipcode());
            values.put("KEY_USER_ACCOUNT_COUNTRY", userAccount.getCountry());
            values.put("KEY_USER_ACCOUNT_ID", userAccount.getAccountId());
            values.put("KEY_USER_ACCOUNT_NAME", userAccount.getAccountName());
            values.put("KEY_USER_ACCOUNT_ROLE", userAccount.getRole());
            values.put("KEY_USER_ACCOUNT_SUPPORT_EMAIL", userAccount.getSupportEmail());
            values.put("KEY_USER_ACCOUNT_SUPPORT_NUMBER", userAccount.getSupportNumber());

            int res = db.update("TABLE_USER_ACCOUNT", values, "FOREIGN_KEY_USER_ACCOUNT"
                            + "=? " + "AND " +
                            "KEY_USER_ACCOUNT_ID" + " =?", new String[]
                            {
                                    getUserEmail(), String
                                    .valueOf(userAccount
                                            .getAccountId())
                            }
            );

            if (res == 0) {
                db.insertWithOnConflict("TABLE_USER_ACCOUNT", null, values, SQLiteDatabase
                        .CONFLICT_IGNORE);
            }

        } catch (Exception e) {

            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

    }

    /**
     * Get resource configuration data: retrieves all the resource cfg TLVs for a given
     * update request id, ordered by their order number.
     *
     * @param updateReqId - update request id
     * @return ResourceConfigTlv list
     */
    public List<ResourceConfig2.ConfigEntry> getResourceConfigTlvs(long updateReqId) {

        try {
            List<ResourceConfig2.ConfigEntry> resourceTlvList = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_RESOURCE_CONFIG_TLV", new String[]{
                            // 0
                            "KEY_RESOURCE_CONFIG_TLV_PRIMARY_ID",
                            // 1
                            "FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID",
                            // 2
                            "KEY_RESOURCE_CONFIG_TLV_ID",
                            // 3
                            "KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER",
                            // 4
                            "KEY_RESOURCE_CONFIG_TLV",
                            // 5
                            "KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE",
                            // 6
                            "KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER",
                            // 7
                            "KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID"
                    },
                    "FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID" + "=?",
                    new String[]{String.valueOf(updateReqId)}, null, null,
                    "KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER" + " ASC", null);

            if (cursor.moveToFirst()) {
                do {

                    // These reads map back what saveResourceConfigTlv wrote: column 1 to
                    // valid-from, 2 to valid-until, 3 to slot index, 5 to label and 6 to note; the
                    // key is passed on as the stored base64 text.
                    long validFrom = cursor.getLong(1);
                    long validTo = cursor.getLong(2);
                    int sequence = cursor.getInt(3);
                    String key = cursor.getString(4);
                    String label = cursor.getString(5);
                    String note = cursor.getString(6);
                    String reqIdBase64 = cursor.getString(7);

                    // Rows without TLV content are skipped; the rest keep the order-number order
                    // of the query.
                    if (key != null) {
                        ResourceConfig2.ConfigEntry resourceTLV = new ResourceConfig2.ConfigEntry();

                        // Column 7 holds the base64 text saveResourceConfigTlv wrote from
                        // getPayload(), so decoding it yields the payload bytes again.
                        resourceTLV.setPayload(AppUtil.base64ToBytes(reqIdBase64));
                        resourceTLV.setValidFrom(validFrom);
                        resourceTLV.setValidUntil(validTo);
                        resourceTLV.setSlotIndex(sequence);
                        resourceTLV.setKey(key);
                        resourceTLV.setLabel(label);
                        resourceTLV.setNote(note);
                        resourceTlvList.add(resourceTLV);

                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return resourceTlvList;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;

    }

    /**
     * Stores the signed-in user's email together with the auth token JSON. The email column is
     * UNIQUE, so for a known email the insert is ignored and the update replaces that row's token;
     * a new email adds a new row alongside earlier ones. getUserEmail and getAuthTokenJson later
     * take the last non-null value across all rows.
     */
    public void saveUserCredentials(String userEmail, String
            authTokenJson) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("KEY_USER_EMAIL", userEmail);
            values.put("KEY_AUTH_TOKEN_JSON", authTokenJson);

            int res = (int) db.insertWithOnConflict("TABLE_OBLENEX_USER_DATA", null,
                    values, SQLiteDatabase.CONFLICT_IGNORE);

            // insert was ignored, so the row exists already
            if (res == -1) {
                db.update("TABLE_OBLENEX_USER_DATA", values, "KEY_USER_EMAIL" +
                        "=?", new String[]{userEmail});
            }

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Stores the user's role in the user data table. The inserted row carries only the role with a
     * null email, and a UNIQUE column accepts any number of nulls, so the insert does not clash on
     * the email.
     */
    public void saveUserRole(String userRole) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_ROLE", userRole);

            int res = (int) db.insertWithOnConflict("TABLE_OBLENEX_USER_DATA", null,
                    values, SQLiteDatabase.CONFLICT_IGNORE);
            if (res == -1) {
                // The update has no where clause, so when the insert is ignored the role is
                // written into every row of TABLE_OBLENEX_USER_DATA, not just the current user's.
                db.update("TABLE_OBLENEX_USER_DATA", values, null, null);
            }

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Update request locations
     *
     * @return - Updated request location data, or null on error
     */
    public List<UpdateReqLocation> getUpdateReqLocations() {

        // Reads every stored location, for all owners, and parses the text columns back into
        // numbers: the location id and pending count with Integer.parseInt, latitude and longitude
        // with Double.parseDouble. Rows with a null location id are skipped before any parsing; a
        // row whose other numeric text is null or malformed throws, and the catch then replaces
        // the whole list with null.
        List<UpdateReqLocation> updateReqLocations = new ArrayList<>();

        try {

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_UPDATE_REQ_LOCATION", new String[]{
                            // 0
                            "KEY_UPDATE_REQ_LOCATION_PRIMARY_ID",
                            // 1
                            "KEY_UPDATE_REQ_LOCATION_ID",
                            // 2
                            "KEY_UPDATE_REQ_LOCATION_NAME",
                            // 3
                            "KEY_UPDATE_REQ_LOCATION_ADDRESS",
                            // 4
                            "KEY_UPDATE_REQ_LOCATION_CITY",
                            // 5
                            "KEY_UPDATE_REQ_LOCATION_COUNTRY",
                            // 6
                            "KEY_UPDATE_REQ_LOCATION_LATITUDE",
                            // 7
                            "KEY_UPDATE_REQ_LOCATION_LONGITUDE",
                            // 8
                            "KEY_UPDATE_REQ_LOCATION_ZIP_CODE",
                            // 9
                            "KEY_UPDATE_REQ_LOCATION_PENDING_UPDATES"
                    }, null, null, null, null, null
                    , null);

            if (cursor.moveToFirst()) {
                do {


                    String locationId = cursor.getString(1);
                    String locationName = cursor.getString(2);
                    String address = cursor.getString(3);
                    String city = cursor.getString(4);
                    String country = cursor.getString(5);
                    String latitude = cursor.getString(6);
                    String longitude = cursor.getString(7);
                    String zipCode = cursor.getString(8);
                    String numPendingUpdates = cursor.getString(9);

                    if (locationId != null) {

                        UpdateReqLocation updateReqLocation = new UpdateReqLocation();

                        updateReqLocation.setLocationId(Integer.parseInt(locationId));
                        updateReqLocation.setName(locationName);
                        updateReqLocation.setStreet(address);
                        updateReqLocation.setCity(city);
                        updateReqLocation.setCountry(country);
                        updateReqLocation.setLatitude(Double.parseDouble(latitude));
                        updateReqLocation.setLongitude(Double.parseDouble(longitude));
                        updateReqLocation.setZipCode(zipCode);
                        updateReqLocation.setPendingUpdates(Integer.parseInt
                                (numPendingUpdates));

                        updateReqLocations.add(updateReqLocation);

                    }

                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
            updateReqLocations = null;

        }

        return updateReqLocations;
    }

    /**
     * Checks whether the given device info still has to be stored, i.e. no matching entry
     * in the local DB is marked as delivered.
     *
     * @param deviceInfo device info to look up
     * @return Status (true or false)
     */

    public boolean isDeviceInfoUndelivered(ResourceDetails deviceInfo) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            boolean makeEntryInDevice = true;
            // The where clause matches resource, serial, MAC, firmware and build hash; the
            // protocol version is compared afterwards in Java, so a reading that differs only in
            // protocol counts as not yet delivered.
            Cursor cursor = db.query("TABLE_DEVICE_INFO",
                    new String[]{
                            // 0
                            "KEY_DEVICE_INFO_DELIVERY_STATUS",
                            // 1
                            "KEY_DEVICE_INFO_PROTOCOL_VERSION",
                            // 2
                            "KEY_DEVICE_INFO_FIRMWARE_INFO",
                            // 3
                            "KEY_DEVICE_INFO_BUILD_HASH"
                    },
                    "FOREIGN_KEY_DEVICE_INFO" + "=? AND " + "KEY_DEVICE_INFO_SERIAL_NUMBER" +
                            "=? AND " +
                            "KEY_DEVICE_INFO_MAC_ADDRESS" + "=? AND " +
                            "KEY_DEVICE_INFO_FIRMWARE_INFO" + "=? AND " +
                            "KEY_DEVICE_INFO_BUILD_HASH" + "=?",
                    new String[]{
                            deviceInfo.getResourceId(),
                            deviceInfo.getSerialNumber(),
                            deviceInfo.getMacAddress(),
                            deviceInfo.getFirmwareInfo(),
                            deviceInfo.getBuildHash()
                    },
                    null, null, null, null);


            if (cursor.moveToFirst()) {

                do {
                    if (cursor.getString(0) != null) {

                        String deliveryStatus = cursor.getString(0);
                        String protocol = cursor.getString(1);
                        String firmware = cursor.getString(2);
                        String buildHash = cursor.getString(3);
                        // A single matching row that is DELIVERED with the same protocol, firmware
                        // and build hash is enough to return false. A null protocol in a stored
                        // row throws, and the catch returns false as well, so an error reads the
                        // same as already delivered.
                        if (protocol.equals(deviceInfo.getProtocolVersion()) &&
                                firmware.equals(deviceInfo
                                        .getFirmwareInfo()) && buildHash.equals(deviceInfo
                                .getBuildHash()) && deliveryStatus.equals
                                ("DELIVERED")) {
                            makeEntryInDevice = false;

                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return makeEntryInDevice;

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
        return false;
    }




    /**
     * Returns an empty list when no row matches and null when the query or decoding throws. Only
     * rows with a non-null change type are added. Every change gets the same resource id, decoded
     * from the argument and not from the row.
     */
    public List<SystemInfo.ListEntry> getResourceUpdateChanges(String fkResourceId){
        List<SystemInfo.ListEntry>changeList = null;
        try {
            changeList = new ArrayList<>();
            SQLiteDatabase sdb = this.getReadableDatabase();
            String[] params = {fkResourceId};
            Cursor cursor = sdb.query("TABLE_RESOURCE_UPDATE_CHANGES", new String[]{
                            "KEY_RESOURCE_UPDATE_CHANGES_PRIMARY_ID",
                            "FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID",
                            "KEY_RESOURCE_UPDATE_CHANGE_TYPE",
                            "KEY_RESOURCE_UPDATE_CHANGE_FROM",
                            "KEY_RESOURCE_UPDATE_CHANGE_TO",
                            "KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS"}, "KEY_RESOURCE_UPDATE_CHANGES_RESOURCE_ID=?",
                    params, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    // The ticket id from the request foreign key column is copied onto each
                    // change, so getUpdateRequests receives changes with their request ids
                    // attached.
                    long ticketId = cursor.getLong(1);
                    String changeType = cursor.getString(2);
                    String changeFrom = cursor.getString(3);
                    String changeTo = cursor.getString(4);
                    String overallStatus = cursor.getString(5);
                    if(changeType != null) {
                        SystemInfo.ListEntry updateChange = new SystemInfo.ListEntry();
                        updateChange.setResourceId(AppUtil.base64ToBytes(fkResourceId));
                        updateChange.setTicketId(ticketId);
                        updateChange.setType(changeType);
                        updateChange.setFrom(changeFrom);
                        updateChange.setTo(changeTo);
                        updateChange.setStatus(overallStatus);
                        changeList.add(updateChange);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
            changeList = null;
        }
        return changeList;
    }

    /**
     * Records, per tag of a black-list entry, how delivery to the resource went, in the
     * to-resource status column. Each tag is its own row keyed on resource id, content and
     * version; the update runs first and the insert only when nothing matched. The server status
     * column is not in the values, so an update leaves it as it was and an insert leaves it unset.
     * Nothing is written when the table is missing or the tag list is empty.
     */
    public void saveBlackListResourceStatus(ResourceQuery blackListEntry, String deliveryOutcome){
        try {
            // save the black list info in DB
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();


            if(hasTable("TABLE_RESOURCE_BLACK_LIST")){
                List<String> blackListContents = blackListEntry.getTags();
                // contentValues is shared by all passes, but every column is put again each time,
                // so one tag's values never leak into the next row.
                for(String blackListContent : blackListContents) {
                    contentValues.put("FOREIGN_KEY_RESOURCE_BLACK_LIST", blackListEntry.getResourceId());
                    contentValues.put("KEY_RESOURCE_BLACK_LIST_CONTENT", blackListContent);
                    contentValues.put("KEY_RESOURCE_BLACK_LIST_VERSION", blackListEntry.getVersion());
                    contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE", blackListEntry.getReceipt());
                    contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE", deliveryOutcome);


                    int rows = db.update("TABLE_RESOURCE_BLACK_LIST", contentValues, "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND " +
                                    "KEY_RESOURCE_BLACK_LIST_CONTENT=? AND " +
                                    "KEY_RESOURCE_BLACK_LIST_VERSION=?",
                            new String[]{blackListEntry.getResourceId(), blackListContent, blackListEntry.getVersion()});
                    if (rows == 0) {
                        db.insertWithOnConflict("TABLE_RESOURCE_BLACK_LIST", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            }

        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
    }

    /**
     * Returns true when a resource row with this base64 id exists. The primary id is INTEGER
     * PRIMARY KEY and never null, so any matching row makes the answer true; an error gives false,
     * the same as absence.
     */
    public boolean hasUserResource(String resourceId){
        boolean resourceExists = false;
        try {
            SQLiteDatabase sdb = this.getReadableDatabase();
            String[] params = {resourceId};
            Cursor cursor = sdb.query("TABLE_USER_RESOURCES", new String[]{"KEY_USER_RESOURCES_PRIMARY_ID"}, "KEY_USER_RESOURCE_ID=?", params, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String primaryId = cursor.getString(0);
                    if(primaryId != null){
                        resourceExists = true;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
            resourceExists = false;
        }
        return resourceExists;
    }

    /**
     * Returns every token row of a resource as a TokenInfo with its data, validity text, MAC,
     * schedule id and exception group id, in cursor order. The list readers hand it to
     * AppUtil.selectBestEntry to pick the active token. An empty list means no tokens; null means
     * the read failed.
     */
    public List<TokenInfo> getUserResourceTokens(String resourceId) {
        List<TokenInfo>tokenList = null;
        try {
            tokenList = new ArrayList<>();
            SQLiteDatabase sdb = this.getReadableDatabase();
            String[] params = {resourceId};
            Cursor cursor = sdb.query("TABLE_USER_RESOURCES_TOKEN", new String[]{
                            "KEY_USER_RESOURCE_TOKEN", "KEY_USER_RESOURCE_TOKEN_NOT_BEFORE", "KEY_USER_RESOURCE_TOKEN_NOT_AFTER",
                            "KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS", "KEY_USER_RESOURCE_TOKEN_SCHEDULE_ID", "KEY_USER_RESOURCE_TOKEN_EXCEPTION_GROUP_ID"},
                    "FOREIGN_KEY_USER_RESOURCE_TOKEN=?", params, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String tokenValue = cursor.getString(0);

                    if(tokenValue != null){
                        TokenInfo userResourceToken = new TokenInfo();
                        // The token column goes to data below.
                        userResourceToken.setResourceId(resourceId);
                        String tokenString = cursor.getString(0);
                        // Empty text and the literal "null" both map to a null data array; any
                        // other value is decoded from base64.
                        if(tokenString == null || tokenString.isEmpty() || tokenString.equals("null")){
                            userResourceToken.setData(null);
                        }else{
                            userResourceToken.setData(AppUtil.base64ToBytes(tokenString));
                        }
                        // Each column is read by position, so these indexes follow the projection
                        // order above.
                        String noBefore = cursor.getString(1);
                        // The validity columns are passed on as stored text here, unlike
                        // loadResourceTokens, which parses them into dates.
                        userResourceToken.setValidFrom(noBefore);
                        String noAfter = cursor.getString(2);
                        userResourceToken.setValidUntil(noAfter);
                        String macAddress = cursor.getString(3);
                        userResourceToken.setMacAddress(macAddress);
                        int scheduleId = cursor.getInt(4);
                        userResourceToken.setScheduleId(scheduleId);
                        int exceptionId = cursor.getInt(5);
                        userResourceToken.setExceptionGroupId(exceptionId);

                        tokenList.add(userResourceToken);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
            tokenList = null;
        }
        return tokenList;
    }


    /**
     * Empties the resource tables child-first: tokens, maintenance, pins, access logs, device info
     * and black lists all reference TABLE_USER_RESOURCES, so they go first and the resources last;
     * with foreign keys on, deleting resources still referenced by children would fail. User,
     * account, installation and update tables are left as they are.
     */
    public void clearResourceData() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_USER_RESOURCES_TOKEN", null, null);
            db.delete("TABLE_RESOURCE_MAINTENANCE_DATA", null, null);
            db.delete("TABLE_RESOURCE_PIN_CODE", null, null);
            db.delete("TABLE_RESOURCE_ACCESS_LOG", null, null);
            db.delete("TABLE_DEVICE_INFO", null, null);
            db.delete("TABLE_RESOURCE_BLACK_LIST", null, null);
            db.delete("TABLE_USER_RESOURCES", null, null);
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
    }


    /**
     * Lists every update request with its change records attached. Each row's base64 resource id
     * is decoded for the request and also passed unchanged to getResourceUpdateChanges, which
     * matches the same text form, so every request costs one more query. The location id is parsed
     * with Integer.parseInt; a null or non-numeric value throws and the whole list becomes null.
     */
    public List<SystemInfo> getUpdateRequests() {
        List<SystemInfo> updateRequestList = null;
        try {
            updateRequestList = new ArrayList<>();
            SQLiteDatabase sdb = this.getReadableDatabase();
            Cursor cursor = sdb.query("TABLE_UPDATE_REQ_DETAILS", new String[]{
                            "KEY_UPDATE_REQ_RESOURCE_ID",// 0
                            "KEY_UPDATE_REQ_ID",// 1
                            "KEY_UPDATE_REQ_RESOURCE_SERIAL_NUMBER",//2
                            "KEY_UPDATE_REQ_MAC_ADDRESS",//3
                            "KEY_UPDATE_REQ_DOOR_ID",//4
                            "KEY_UPDATE_REQ_DOOR_DESCRIPTION",//5
                            "KEY_UPDATE_REQ_RESOURCE_ADDITIONAL_INFO",//6
                            "KEY_UPDATE_REQ_RESOURCE_FIRMWARE_INFO",//7
                            "KEY_UPDATE_REQ_MESSAGE",//8
                            "KEY_UPDATE_REQ_STATUS",//9
                            "KEY_UPDATE_REQ_MANUFACTURER",//10
                            "KEY_UPDATE_REQ_MODEL_INFO",//11
                            "KEY_UPDATE_REQ_RESOURCE_NAME",//12
                            "KEY_UPDATE_LOCATION_ID"//13
                    }, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {

                    String resourceId = cursor.getString(0);
                    // getLong reads the integer primary key that saveUpdateRequest filled from the
                    // ticket id.
                    long updateReqId = cursor.getLong(1);
                    String resourceSerialNumber = cursor.getString(2);
                    String resourceMacAddress = cursor.getString(3);
                    String resourceDoorId = cursor.getString(4);
                    String resourceDoorDesc = cursor.getString(5);
                    String resourceAddInfo = cursor.getString(6);
                    String resourceFirmwareInfo = cursor.getString(7);
                    String resourceMessage = cursor.getString(8);
                    String resourceStatus = cursor.getString(9);
                    String resourceManufacturer = cursor.getString(10);
                    String resourceModelInfo = cursor.getString(11);
                    String resourceName = cursor.getString(12);
                    String locationId = cursor.getString(13);
                    AppUtil.logInfo("LocalDatabaseHandler", "RESINV READING FROM DB entry");
                    AppUtil.logInfo("LocalDatabaseHandler", "RESINV: " + resourceName);
                    if(resourceId != null){
                        SystemInfo updateRequest = new SystemInfo();
                        updateRequest.setResourceId(AppUtil.base64ToBytes(resourceId));
                        updateRequest.setTicketId(updateReqId);
                        updateRequest.setLocationId(Integer.parseInt(locationId));
                        updateRequest.setSerialNumber(resourceSerialNumber);
                        updateRequest.setMacAddress(resourceMacAddress);
                        updateRequest.setDoorId(resourceDoorId);
                        // The mapping mirrors saveUpdateRequest: the resource name column goes
                        // back to the door position description and the door description column to
                        // description.
                        updateRequest.setDoorPositionDescription(resourceName);
                        updateRequest.setDescription(resourceDoorDesc);
                        updateRequest.setAdditionalInfo(resourceAddInfo);
                        updateRequest.setFirmwareInfo(resourceFirmwareInfo);
                        updateRequest.setMessage(resourceMessage);
                        updateRequest.setStatus(resourceStatus);
                        updateRequest.setManufacturer(resourceManufacturer);
                        updateRequest.setModelInfo(resourceModelInfo);
                        List<SystemInfo.ListEntry>changeList = getResourceUpdateChanges(resourceId);
                        updateRequest.setEntries(changeList);

                        updateRequestList.add(updateRequest);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            updateRequestList = null;
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
        return updateRequestList;
    }

    /**
     * Removes a resource and all its dependent rows, but only when its stored type equals version;
     * for example a type 1 resource is removed by deleteResourceIfVersion(id, 1) and kept for any
     * other number. The check runs before the try, through getUserResourceType, which returns 0
     * for unknown ids. Child tables are cleared before TABLE_USER_RESOURCES because their foreign
     * keys reference it.
     */
    public void deleteResourceIfVersion(String resourceId, int version) {
        if (getUserResourceType(resourceId) == version) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                db.delete("TABLE_USER_RESOURCES_TOKEN", "FOREIGN_KEY_USER_RESOURCE_TOKEN=?", new String[]{resourceId});
                db.delete("TABLE_RESOURCE_MAINTENANCE_DATA", "FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA=?", new String[]{resourceId});
                db.delete("TABLE_RESOURCE_PIN_CODE", "FOREIGN_KEY_RESOURCE_PIN_CODE=?", new String[]{resourceId});
                db.delete("TABLE_RESOURCE_ACCESS_LOG", "FOREIGN_KEY_RESOURCE_ACCESS_LOG=?", new String[]{resourceId});
                db.delete("TABLE_DEVICE_INFO", "FOREIGN_KEY_DEVICE_INFO=?", new String[]{resourceId});
                db.delete("TABLE_RESOURCE_BLACK_LIST", "FOREIGN_KEY_RESOURCE_BLACK_LIST=?", new String[]{resourceId});
                db.delete("TABLE_USER_RESOURCES", "KEY_USER_RESOURCE_ID=?", new String[]{resourceId});
            } catch (Exception exception) {
                AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
            }
        }
    }

    /**
     * Returns a blank AccountInfo, not null, when no row matches; null means an error. If several
     * rows match, the last one's values remain.
     */
    public AccountInfo getUserAccount(int accountId) {
        AccountInfo userAccount = null;
        try {
            userAccount = new AccountInfo();
            SQLiteDatabase sdb = this.getReadableDatabase();
            String[] params = {String.valueOf(accountId)};
            // The projection order fixes the indexes 0 to 8 read by the setters below;
            // getUserAccounts uses the same order and mapping.
            Cursor cursor = sdb.query("TABLE_USER_ACCOUNT", new String[]{"KEY_USER_ACCOUNT_ID",
                            "KEY_USER_ACCOUNT_NAME",
                            "KEY_USER_ACCOUNT_COUNTRY", "KEY_USER_ACCOUNT_CITY", "KEY_USER_ACCOUNT_STREET_ADDRESS", "KEY_USER_ACCOUNT_ZIP_CODE",
                            "KEY_USER_ACCOUNT_SUPPORT_EMAIL", "KEY_USER_ACCOUNT_SUPPORT_NUMBER", "KEY_USER_ACCOUNT_ROLE"}, "KEY_USER_ACCOUNT_ID=?", params,
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String accountIdCheck = cursor.getString(0);
                    if(accountIdCheck != null){
                        userAccount.setAccountId(cursor.getInt(0));
                        userAccount.setAccountName(cursor.getString(1));
                        userAccount.setCountry(cursor.getString(2));
                        userAccount.setCity(cursor.getString(3));
                        userAccount.setStreetAddress(cursor.getString(4));
                        userAccount.setZipcode(cursor.getString(5));
                        userAccount.setSupportEmail(cursor.getString(6));
                        userAccount.setSupportNumber(cursor.getString(7));
                        userAccount.setRole(cursor.getString(8));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
            userAccount = null;
        }
        return userAccount;
    }

    /**
     * Removes every exception and schedule row for all owners; both tables reference only the user
     * data table, so their delete order does not matter.
     */
    public void clearResourceExceptionsAndSchedules() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_RESOURCE_EXCEPTION", null, null);
            db.delete("TABLE_RESOURCE_SCHEDULE", null, null);
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
    }

    /**
     * Returns all stored accounts, regardless of which user saved them, each as its own
     * AccountInfo in cursor order. Rows with a null account id are skipped, and the column mapping
     * matches getUserAccount.
     */
    public List<AccountInfo> getUserAccounts() {
        List<AccountInfo>userAccountList = null;
        try {
            userAccountList = new ArrayList<>();
            SQLiteDatabase sdb = this.getReadableDatabase();
            Cursor cursor = sdb.query("TABLE_USER_ACCOUNT", new String[]{"KEY_USER_ACCOUNT_ID",
                            "KEY_USER_ACCOUNT_NAME",
                            "KEY_USER_ACCOUNT_COUNTRY", "KEY_USER_ACCOUNT_CITY", "KEY_USER_ACCOUNT_STREET_ADDRESS", "KEY_USER_ACCOUNT_ZIP_CODE",
                            "KEY_USER_ACCOUNT_SUPPORT_EMAIL", "KEY_USER_ACCOUNT_SUPPORT_NUMBER", "KEY_USER_ACCOUNT_ROLE"}, null, null,
                    null, null, null, null);
            if(cursor.moveToFirst()){
                do{
                    String accountId = cursor.getString(0);
                    if(accountId != null){
                        AccountInfo userAccount = new AccountInfo();
                        userAccount.setAccountId(cursor.getInt(0));
                        userAccount.setAccountName(cursor.getString(1));
                        userAccount.setCountry(cursor.getString(2));
                        userAccount.setCity(cursor.getString(3));
                        userAccount.setStreetAddress(cursor.getString(4));
                        userAccount.setZipcode(cursor.getString(5));
                        userAccount.setSupportEmail(cursor.getString(6));
                        userAccount.setSupportNumber(cursor.getString(7));
                        userAccount.setRole(cursor.getString(8));

                        userAccountList.add(userAccount);
                    }
                }while(cursor.moveToNext());
            }
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
            userAccountList = null;
        }
        return userAccountList;
    }

    /**
     * Removes all token rows of one resource, the rows both loadResourceTokens and
     * getUserResourceTokens read; the resource row itself stays.
     */
    public void deleteUserResourceToken(String resourceId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_USER_RESOURCES_TOKEN", "FOREIGN_KEY_USER_RESOURCE_TOKEN=?", new String[]{resourceId});
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
    }

    /**
     * Removes the maintenance rows of a resource whose delivery status is exactly DELIVERED, the
     * value saveResourceMaintenanceData takes from its status argument; rows in any other state
     * stay for getMaintenanceData.
     */
    public void deleteDeliveredMaintenanceData(String resourceId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_RESOURCE_MAINTENANCE_DATA", "FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA=? AND "
                    + "KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS=?", new String[]{resourceId, "DELIVERED"});
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
    }

    /**
     * Reports whether any row of the user data table holds a non-null token JSON; one such row is
     * enough. Unlike getAuthTokenJson there is no sentinel value, and an error gives false.
     */
    public boolean hasAuthTokenData(){
        boolean result = false;
        try {
            SQLiteDatabase sdb = this.getReadableDatabase();
            Cursor rawCursor = sdb.query("TABLE_OBLENEX_USER_DATA", new String[]{"KEY_AUTH_TOKEN_JSON"}, null, null, null,
                    null, null, null);
            if (rawCursor.moveToFirst()) {
                do {
                    String tokenJson = rawCursor.getString(0);
                    if (tokenJson != null) {
                        result = true;
                    }
                } while (rawCursor.moveToNext());
            }
            rawCursor.close();
        } catch (Exception ex) {
            AppUtil.logError("LocalDatabaseHandler", ex.getMessage(), ex);
            result = false;
        }
        return result;
    }

    /**
     * Removes the maintenance rows of a resource whose stored server response equals message
     * exactly, the value passed as serverResponse to saveResourceMaintenanceData.
     */
    public void deleteMaintenanceDataWithServerError(String resourceId, String message) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_RESOURCE_MAINTENANCE_DATA", "FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA=? AND "
                    + "KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE=?", new String[]{resourceId, message});
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
    }

    /**
     * Keeps only installation data in the TESTING state: config rows and request rows whose status
     * differs are deleted. SQL comparisons with NULL are never true, so rows whose status is null
     * survive. Config rows go first because their foreign key points at the installation request
     * rows.
     */
    public void purgeTestingInstallationData() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", "KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS != ?", new String[]{"TESTING"});
            db.delete("TABLE_INSTALLATION_REQ_DETAILS", "KEY_INSTALLATION_REQ_STATUS != ?", new String[]{"TESTING"});
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
    }

    /**
     * Checks sqlite_master for a table of this exact name, binding both the type and the name as
     * arguments. It returns false for a null name or a database that is not open. It has no catch
     * of its own, so an exception from the query reaches the caller; every caller shown calls it
     * inside its own try block.
     */
    public boolean hasTable(String tableName){
        Cursor rawCursor = null;
        SQLiteDatabase sdb = this.getReadableDatabase();
        if (tableName != null && sdb != null && sdb.isOpen()) {
            String query = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
            rawCursor = sdb.rawQuery(query, new String[]{"table", tableName});
            // COUNT(*) yields one row, so this branch covers only an empty cursor.
            if (!rawCursor.moveToFirst()) {
                rawCursor.close();
                return false;
            }
            int count = rawCursor.getInt(0);
            rawCursor.close();
            return count > 0;
        }
        return false;
    }

    /**
     * Deletes the new-resource config of a resource unconditionally, then its installation request
     * only when that request is in TESTING. The result reports only the second delete: true when a
     * TESTING request row was removed, false when none matched or an error occurred. Config goes
     * first since its foreign key references the installation request.
     */
    public boolean deleteTestingInstallation(String resourceId) {
        boolean result = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", "FOREIGN_KEY_NEW_RESOURCE_CONFIG =?", new String[]{resourceId});
            int val = db.delete("TABLE_INSTALLATION_REQ_DETAILS", "KEY_INSTALLATION_REQ_RESOURCE_ID =? AND "
                                                                  + "KEY_INSTALLATION_REQ_STATUS =?", new String[]{resourceId, "TESTING"});
            if(val > 0){
                result = true;
            }
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
            result = false;
        }
        return result;
    }

    /**
     * Sets the receipt and to-resource status on every black-list row of a resource with the given
     * version, whatever its content, so all tags of one version move together. It only updates, so
     * nothing is written when no such rows exist. The resource id and version are rewritten with
     * the same values they are matched on.
     */
    public void updateResourceBlackList(ResourceQuery blackListEntry, String deliveryOutcome){
        try {
            // save the black list info in DB
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put("FOREIGN_KEY_RESOURCE_BLACK_LIST", blackListEntry.getResourceId());
            contentValues.put("KEY_RESOURCE_BLACK_LIST_VERSION", blackListEntry.getVersion());
            contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE", blackListEntry.getReceipt());
            contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE", deliveryOutcome);
            db.update("TABLE_RESOURCE_BLACK_LIST", contentValues, "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND "
                            + "KEY_RESOURCE_BLACK_LIST_VERSION=?",
                    new String[]{blackListEntry.getResourceId(), blackListEntry.getVersion()});
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
    }


    /**
     * Creates the database schema.
     */

    @Override
    public void onCreate(SQLiteDatabase db) {

        //enforce the foreign keys.
        db.execSQL("PRAGMA foreign_keys=1");

        // The user data table: an integer row id plus text columns. UNIQUE on the email lets
        // saveUserCredentials detect a known user through an ignored insert, while rows with a
        // null email, as added by setLoginState and saveUserRole, never clash.
        String CREATE_APP_USER_DATA_TABLE = "CREATE TABLE TABLE_OBLENEX_USER_DATA(KEY_USER_ID INTEGER PRIMARY KEY,KEY_USER_EMAIL TEXT,KEY_CURRENT_USER_EMAIL TEXT,KEY_LOGIN_STATE TEXT,KEY_CURRENT_LANGUAGE TEXT,KEY_NOTIFICATION_STATUS TEXT,KEY_LOGGER_VIEW_STATUS TEXT,KEY_ACCEPTED_TOS TEXT,KEY_USER_ROLE TEXT,KEY_AUTH_TOKEN_JSON TEXT,UNIQUE(KEY_USER_EMAIL))";

        db.execSQL(CREATE_APP_USER_DATA_TABLE);

        // Resources are unique on KEY_USER_RESOURCE_ID, the base64 id; that uniqueness is what
        // lets the token, maintenance, access-log, black-list, pin and device tables reference it
        // as a foreign key parent. The owner column references the user email.
        String CREATE_RESOURCE_DATA_TABLE = "CREATE TABLE TABLE_USER_RESOURCES(FOREIGN_KEY_USER_RESOURCE TEXT,KEY_USER_RESOURCES_PRIMARY_ID INTEGER PRIMARY KEY,KEY_USER_RESOURCE_ID TEXT,KEY_USER_RESOURCE_SERIAL_NUMBER TEXT,KEY_USER_RESOURCE_ADDITIONAL_INFO TEXT,KEY_USER_RESOURCE_MAC_ADDRESS TEXT,KEY_USER_RESOURCE_DESCRIPTION TEXT,KEY_USER_RESOURCE_REAL_ADDRESS TEXT,KEY_USER_RESOURCE_LOCATION_NAME TEXT,KEY_USER_RESOURCE_FLOOR_INFORMATION TEXT,KEY_USER_RESOURCE_DOOR_ID TEXT,KEY_USER_RESOURCE_KEY_PROVIDER TEXT,KEY_USER_RESOURCE_TOKEN TEXT,KEY_USER_RESOURCE_BLACK_LIST_PACKAGE TEXT,KEY_USER_RESOURCE_LATITUDE TEXT,KEY_USER_RESOURCE_LONGITUDE TEXT,KEY_USER_RESOURCE_SOFT_TOKEN TEXT,KEY_USER_RESOURCE_TYPE INTEGER,KEY_USER_RESOURCE_RESERVATION_STATUS INTEGER,KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME TEXT,KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE TEXT,KEY_RESOURCE_RESERVATION_OPERATION_MODE TEXT,KEY_USER_RESOURCE_ACCOUNT_ID INTEGER,KEY_USER_RESOURCE_ACCOUNT_NAME TEXT,KEY_USER_RESOURCE_SUPPORT_EMAIL TEXT,KEY_USER_RESOURCE_SUPPORT_NUMBER TEXT,KEY_USER_RESOURCE_LOCATION_ID INTEGER,UNIQUE(KEY_USER_RESOURCE_ID), FOREIGN KEY (FOREIGN_KEY_USER_RESOURCE) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";

        db.execSQL(CREATE_RESOURCE_DATA_TABLE);

        // Token rows reference the resource id, so a token can be stored only for a saved
        // resource; the validity columns are TEXT and are read back with Long.parseLong.
        String CREATE_RESOURCE_TOKEN_DATA_TABLE = "CREATE TABLE TABLE_USER_RESOURCES_TOKEN(FOREIGN_KEY_USER_RESOURCE_TOKEN TEXT,KEY_USER_RESOURCES_TOKEN_PRIMARY_ID INTEGER PRIMARY KEY,KEY_USER_RESOURCE_TOKEN TEXT,KEY_USER_RESOURCE_TOKEN_NOT_BEFORE TEXT,KEY_USER_RESOURCE_TOKEN_NOT_AFTER TEXT,KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS TEXT,KEY_USER_RESOURCE_TOKEN_SCHEDULE_ID INTEGER,KEY_USER_RESOURCE_TOKEN_EXCEPTION_GROUP_ID INTEGER, FOREIGN KEY (FOREIGN_KEY_USER_RESOURCE_TOKEN) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";

        db.execSQL(CREATE_RESOURCE_TOKEN_DATA_TABLE);

        // Personal data is unique on the email address column, not on the user id held in the
        // foreign key column.
        String CREATE_APP_USER_PERSONAL_DATA_TABLE = "CREATE TABLE TABLE_USER_PERSONAL_DATA(FOREIGN_KEY_USER_PERSONAL_DATA TEXT,KEY_USER_PERSONAL_DATA_PRIMARY_ID INTEGER PRIMARY KEY,KEY_USER_PERSONAL_DATA_FIRST_NAME TEXT,KEY_USER_PERSONAL_DATA_LAST_NAME TEXT,KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS TEXT,KEY_USER_PERSONAL_DATA_STREET_ADDRESS TEXT,KEY_USER_PERSONAL_DATA_CITY_NAME TEXT,KEY_USER_PERSONAL_DATA_ZIP_CODE TEXT,KEY_USER_PERSONAL_DATA_COUNTRY_NAME TEXT,KEY_USER_PERSONAL_DATA_PHONE_NUMBER TEXT,KEY_USER_PERSONAL_DATA_ROLE TEXT,KEY_USER_PERSONAL_DATA_ROLE_NAME TEXT,KEY_USER_PERSONAL_DATA_ACCOUNT_ID TEXT,KEY_USER_PERSONAL_DATA_ACCOUNT_NAME TEXT,KEY_USER_PERSONAL_DATA_TOKEN TEXT,KEY_USER_PERSONAL_DATA_TOKEN_EXP_DATE TEXT,KEY_USER_PERSONAL_DATA_SUPPORT_EMAIL TEXT,KEY_USER_PERSONAL_DATA_SUPPORT_NUMBER TEXT,UNIQUE(KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS), FOREIGN KEY (FOREIGN_KEY_USER_PERSONAL_DATA) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";

        db.execSQL(CREATE_APP_USER_PERSONAL_DATA_TABLE);

        // Maintenance rows reference the resource; the sending time column is declared LONG, which
        // gives it numeric affinity in SQLite.
        String CREATE_RESOURCE_MAINTENANCE_DATA_TABLE = "CREATE TABLE TABLE_RESOURCE_MAINTENANCE_DATA(FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA TEXT,KEY_RESOURCE_MAINTENANCE_DATA_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_EVENT_LOG TEXT,KEY_RESOURCE_SERIAL_NUMBER TEXT,KEY_RESOURCE_BATTERY_LEVEL TEXT,KEY_RESOURCE_ALARM TEXT,KEY_RESOURCE_BLACK_LIST_DELIVERY_STATUS TEXT,KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS TEXT,KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE TEXT,KEY_RESOURCE_EVENT_LOG_SENDING_TIME LONG, FOREIGN KEY (FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";

        db.execSQL(CREATE_RESOURCE_MAINTENANCE_DATA_TABLE);

        // The access log has text and integer forms of date and status; the methods shown write
        // and read the _INT forms, the error reason and the maintenance flag.
        String CREATE_RESOURCE_ACCESS_DATA_TABLE = "CREATE TABLE TABLE_RESOURCE_ACCESS_LOG(FOREIGN_KEY_RESOURCE_ACCESS_LOG TEXT,KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_ACCESS_DATE TEXT,KEY_RESOURCE_ACCESS_DATE_INT LONG,KEY_RESOURCE_ACCESS_TIME TEXT,KEY_RESOURCE_ACCESS_STATUS TEXT,KEY_RESOURCE_ACCESS_STATUS_INT INTEGER,KEY_RESOURCE_ACCESS_ERROR_REASON INTEGER,KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED INTEGER, FOREIGN KEY (FOREIGN_KEY_RESOURCE_ACCESS_LOG) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";

        db.execSQL(CREATE_RESOURCE_ACCESS_DATA_TABLE);

        // Black-list rows carry two status columns, one for delivery to the resource and
        // KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS, which saveBlackListServerStatus writes.
        // There is no unique key beyond the row id, so one row per resource, content and version
        // rests on the update-first saves.
        String CREATE_RESOURCE_BLACK_LIST_DATA_TABLE = "CREATE TABLE TABLE_RESOURCE_BLACK_LIST(FOREIGN_KEY_RESOURCE_BLACK_LIST TEXT,KEY_RESOURCE_BLACK_LIST_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_BLACK_LIST_CONTENT TEXT,KEY_RESOURCE_BLACK_LIST_VERSION TEXT,KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE TEXT,KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE TEXT,KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_BLACK_LIST) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";

        db.execSQL(CREATE_RESOURCE_BLACK_LIST_DATA_TABLE);

        // Pin rows likewise have a to-resource status and a second status column, and no unique
        // key beyond the row id.
        String CREATE_RESOURCE_PIN_CODE_DATA_TABLE = "CREATE TABLE TABLE_RESOURCE_PIN_CODE(FOREIGN_KEY_RESOURCE_PIN_CODE TEXT,KEY_RESOURCE_PIN_CODE_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_PIN_CODE_CONTENT TEXT,KEY_RESOURCE_PIN_CODE_VERSION TEXT,KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE TEXT,KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_PIN_CODE) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";

        db.execSQL(CREATE_RESOURCE_PIN_CODE_DATA_TABLE);

        // Device info rows reference the resource and carry one delivery status.
        String CREATE_DEVICE_INFO_DATA_TABLE = "CREATE TABLE TABLE_DEVICE_INFO(FOREIGN_KEY_DEVICE_INFO TEXT,KEY_DEVICE_INFO_PRIMARY_ID INTEGER PRIMARY KEY,KEY_DEVICE_INFO_SERIAL_NUMBER TEXT,KEY_DEVICE_INFO_FIRMWARE_INFO TEXT,KEY_DEVICE_INFO_BUILD_HASH TEXT,KEY_DEVICE_INFO_MAC_ADDRESS TEXT,KEY_DEVICE_INFO_PROTOCOL_VERSION TEXT,KEY_DEVICE_INFO_DELIVERY_STATUS TEXT, FOREIGN KEY (FOREIGN_KEY_DEVICE_INFO) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";

        db.execSQL(CREATE_DEVICE_INFO_DATA_TABLE);

        // Installation requests are unique on the base64 resource id, which makes that column a
        // valid foreign key parent for the new-resource config table.
        String CREATE_INSTALLATION_REQUEST_DATA_TABLE = "CREATE TABLE TABLE_INSTALLATION_REQ_DETAILS(FOREIGN_KEY_INSTALLATION_REQ TEXT,KEY_INSTALLATION_REQ_PRIMARY_ID INTEGER PRIMARY KEY,KEY_INSTALLATION_REQ_RESOURCE_ID TEXT,KEY_INSTALLATION_REQUEST_ID TEXT,KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER TEXT,KEY_INSTALLATION_REQ_MAC_ADDRESS TEXT,KEY_INSTALLATION_REQ_DOOR_ID TEXT,KEY_INSTALLATION_REQ_DOOR_POSITION_DESCRIPTION TEXT,KEY_INSTALLATION_REQ_RESOURCE_ADDITIONAL_INFO TEXT,KEY_INSTALLATION_REQ_RESOURCE_FIRMWARE_INFO TEXT,KEY_INSTALLATION_REQ_MESSAGE TEXT,KEY_INSTALLATION_REQ_STATUS TEXT,KEY_INSTALLATION_REQ_MANUFACTURER TEXT,KEY_INSTALLATION_REQ_MODEL_INFO TEXT,KEY_INSTALLATION_REQ_ACCOUNT_NAME TEXT,UNIQUE(KEY_INSTALLATION_REQ_RESOURCE_ID), FOREIGN KEY (FOREIGN_KEY_INSTALLATION_REQ) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";

        db.execSQL(CREATE_INSTALLATION_REQUEST_DATA_TABLE);

        // Config rows reference the installation request's resource id; the per-step status
        // columns are INTEGER and are changed by updateNewResourceConfigStatus.
        String CREATE_INSTALLATION_REQUEST_CONFIG_DATA_TABLE = "CREATE TABLE TABLE_NEW_RESOURCE_CONFIGURATION_DATA(FOREIGN_KEY_NEW_RESOURCE_CONFIG TEXT,KEY_NEW_RESOURCE_CONFIG_PRIMARY_ID INTEGER PRIMARY KEY,KEY_NEW_RESOURCE_INSTALLATION_REQ_ID TEXT,KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS TEXT,KEY_NEW_RESOURCE_TEST_TOKEN TEXT,KEY_NEW_RESOURCE_KEY_UPDATE TEXT,KEY_NEW_RESOURCE_KEY_UPDATE_STATUS INTEGER,KEY_NEW_RESOURCE_SET_TIME TEXT,KEY_NEW_RESOURCE_SET_TIME_STATUS INTEGER,KEY_NEW_RESOURCE_DESFIRE_CONFIG TEXT,KEY_NEW_RESOURCE_DESFIRE_CONFIG_STATUS INTEGER,KEY_NEW_RESOURCE_CONFIG TEXT,KEY_NEW_RESOURCE_CONFIG_STATUS INTEGER,KEY_NEW_RESOURCE_BLE_CONFIG TEXT,KEY_NEW_RESOURCE_BLE_CONFIG_STATUS INTEGER, FOREIGN KEY (FOREIGN_KEY_NEW_RESOURCE_CONFIG) REFERENCES TABLE_INSTALLATION_REQ_DETAILS(KEY_INSTALLATION_REQ_RESOURCE_ID));";

        db.execSQL(CREATE_INSTALLATION_REQUEST_CONFIG_DATA_TABLE);

        // Resource types reference the owner email; the flag columns are INTEGER and hold 1 or 0.
        String CREATE_RESOURCE_TYPE_DATA_TABLE = "CREATE TABLE TABLE_RESOURCE_TYPE(FOREIGN_KEY_RESOURCE_TYPE TEXT,KEY_RESOURCE_TYPE_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_TYPE_MANUFACTURER_NAME TEXT,KEY_RESOURCE_TYPE_MODEL_NAME TEXT,KEY_RESOURCE_TYPE_DESCRIPTION TEXT,KEY_RESOURCE_TYPE_HAS_NFC INTEGER,KEY_RESOURCE_TYPE_HAS_BLE INTEGER,KEY_RESOURCE_TYPE_HAS_SOFT_TOKEN INTEGER,KEY_RESOURCE_TYPE_HAS_SEQUENCE INTEGER,KEY_RESOURCE_TYPE_HAS_PIN_ENABLED INTEGER,KEY_RESOURCE_TYPE_HAS_ANY_USER_MODE INTEGER,KEY_RESOURCE_TYPE_FRIENDLY_NAME TEXT,KEY_RESOURCE_TYPE_IS_WIFI_ENABLED INTEGER,KEY_RESOURCE_TYPE_IMAGE_URL TEXT,KEY_RESOURCE_TYPE_IS_BATTERY_POWERED INTEGER, FOREIGN KEY (FOREIGN_KEY_RESOURCE_TYPE) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";

        db.execSQL(CREATE_RESOURCE_TYPE_DATA_TABLE);

        // Locations are unique on their text id, so update request details can reference them.
        String CREATE_UPDATE_LOCATION_REQUEST_DATA_TABLE = "CREATE TABLE TABLE_UPDATE_REQ_LOCATION(FOREIGN_KEY_UPDATE_REQ_LOCATION TEXT,KEY_UPDATE_REQ_LOCATION_PRIMARY_ID INTEGER PRIMARY KEY,KEY_UPDATE_REQ_LOCATION_ID TEXT,KEY_UPDATE_REQ_LOCATION_NAME TEXT,KEY_UPDATE_REQ_LOCATION_ADDRESS TEXT,KEY_UPDATE_REQ_LOCATION_CITY TEXT,KEY_UPDATE_REQ_LOCATION_COUNTRY TEXT,KEY_UPDATE_REQ_LOCATION_LATITUDE TEXT,KEY_UPDATE_REQ_LOCATION_LONGITUDE TEXT,KEY_UPDATE_REQ_LOCATION_ZIP_CODE TEXT,KEY_UPDATE_REQ_LOCATION_PENDING_UPDATES TEXT,UNIQUE(KEY_UPDATE_REQ_LOCATION_ID), FOREIGN KEY (FOREIGN_KEY_UPDATE_REQ_LOCATION) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";

        db.execSQL(CREATE_UPDATE_LOCATION_REQUEST_DATA_TABLE);

        // Here KEY_UPDATE_REQ_ID is the INTEGER PRIMARY KEY itself, so the ticket id becomes the
        // row id, and the insert in saveUpdateRequest is ignored when that id is already taken.
        String CREATE_UPDATE_REQUEST_DETAILS_DATA_TABLE = "CREATE TABLE TABLE_UPDATE_REQ_DETAILS(FOREIGN_KEY_UPDATE_REQ TEXT,KEY_UPDATE_REQ_RESOURCE_ID TEXT,KEY_UPDATE_REQ_ID INTEGER PRIMARY KEY,KEY_UPDATE_LOCATION_ID TEXT,KEY_UPDATE_REQ_RESOURCE_SERIAL_NUMBER TEXT,KEY_UPDATE_REQ_MAC_ADDRESS TEXT,KEY_UPDATE_REQ_DOOR_ID TEXT,KEY_UPDATE_REQ_DOOR_DESCRIPTION TEXT,KEY_UPDATE_REQ_RESOURCE_NAME TEXT,KEY_UPDATE_REQ_RESOURCE_ADDITIONAL_INFO TEXT,KEY_UPDATE_REQ_RESOURCE_FIRMWARE_INFO TEXT,KEY_UPDATE_REQ_MESSAGE TEXT,KEY_UPDATE_REQ_STATUS TEXT,KEY_UPDATE_REQ_MANUFACTURER TEXT,KEY_UPDATE_REQ_MODEL_INFO TEXT, FOREIGN KEY (FOREIGN_KEY_UPDATE_REQ) REFERENCES TABLE_UPDATE_REQ_LOCATION(KEY_UPDATE_REQ_LOCATION_ID));";

        db.execSQL(CREATE_UPDATE_REQUEST_DETAILS_DATA_TABLE);

        // Update config rows reference the request through FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID; one
        // row per request is kept by the update-first saves.
        String CREATE_RESOURCE_UPDATE_CONFIGURATION_DATA_TABLE = "CREATE TABLE TABLE_RESOURCE_UPDATE_CONFIG_DATA(KEY_RESOURCE_UPDATE_ID INTEGER,KEY_RESOURCE_UPDATE_CONFIG_PRIMARY_ID INTEGER PRIMARY KEY,FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID INTEGER,KEY_RESOURCE_OVERALL_UPDATE_STATUS TEXT,KEY_RESOURCE_UPDATE_TEST_TOKEN TEXT,KEY_RESOURCE_UPDATE_SET_TIME TEXT,KEY_RESOURCE_UPDATE_SET_TIME_STATUS INTEGER,KEY_RESOURCE_UPDATE_DESFIRE_CONFIG TEXT,KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS INTEGER,KEY_RESOURCE_UPDATE_CONFIG TEXT,KEY_RESOURCE_UPDATE_CONFIG_STATUS INTEGER,KEY_RESOURCE_UPDATE_BLE_CONFIG TEXT,KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS INTEGER, FOREIGN KEY (FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID) REFERENCES TABLE_UPDATE_REQ_DETAILS(KEY_UPDATE_REQ_ID));";

        db.execSQL(CREATE_RESOURCE_UPDATE_CONFIGURATION_DATA_TABLE);

        // Change records reference the request id and are looked up by their base64 resource id
        // column.
        String CREATE_RESOURCE_UPDATE_CHANGES_DETAILS_DATA_TABLE = "CREATE TABLE TABLE_RESOURCE_UPDATE_CHANGES(KEY_RESOURCE_UPDATE_CHANGES_RESOURCE_ID TEXT,KEY_RESOURCE_UPDATE_CHANGES_PRIMARY_ID INTEGER PRIMARY KEY,FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID INTEGER,KEY_RESOURCE_UPDATE_CHANGE_TYPE TEXT,KEY_RESOURCE_UPDATE_CHANGE_FROM TEXT,KEY_RESOURCE_UPDATE_CHANGE_TO TEXT,KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID) REFERENCES TABLE_UPDATE_REQ_DETAILS(KEY_UPDATE_REQ_ID));";

        db.execSQL(CREATE_RESOURCE_UPDATE_CHANGES_DETAILS_DATA_TABLE);

        // Schedules reference the owner email; schedule and rule ids are INTEGER and form the
        // upsert key of saveResourceSchedule.
        String CREATE_RESOURCE_SCHEDULE_DATA_TABLE = "CREATE TABLE TABLE_RESOURCE_SCHEDULE(FOREIGN_KEY_RESOURCE_SCHEDULE TEXT,KEY_RESOURCE_SCHEDULE_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_SCHEDULE_ID INTEGER,KEY_RESOURCE_SCHEDULE_RULES_ID INTEGER,KEY_RESOURCE_SCHEDULE_RULES_NAME TEXT,KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY TEXT,KEY_RESOURCE_SCHEDULE_RULES_END_DAY TEXT,KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME TEXT,KEY_RESOURCE_SCHEDULE_RULES_END_TIME TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_SCHEDULE) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";

        db.execSQL(CREATE_RESOURCE_SCHEDULE_DATA_TABLE);

        // Exceptions reference the owner email; group and day ids are INTEGER and are the keys
        // used by saveResourceException and getResourceExceptions.
        String CREATE_RESOURCE_EXCEPTION_DATA_TABLE = "CREATE TABLE TABLE_RESOURCE_EXCEPTION(FOREIGN_KEY_RESOURCE_EXCEPTION TEXT,KEY_RESOURCE_EXCEPTION_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_EXCEPTION_GROUP_ID INTEGER,KEY_RESOURCE_EXCEPTION_DAY_ID INTEGER,KEY_RESOURCE_EXCEPTION_ACCOUNT_ID INTEGER,KEY_RESOURCE_EXCEPTION_DATE TEXT,KEY_RESOURCE_EXCEPTION_DAY_NAME TEXT,KEY_RESOURCE_EXCEPTION_STARTING_TIME TEXT,KEY_RESOURCE_EXCEPTION_END_TIME TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_EXCEPTION) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";

        db.execSQL(CREATE_RESOURCE_EXCEPTION_DATA_TABLE);

        // Accounts reference the owner email; the account id is INTEGER and not unique, so the
        // same id may be stored under several owners.
        String CREATE_USER_ACCOUNT_DATA_TABLE = "CREATE TABLE TABLE_USER_ACCOUNT(FOREIGN_KEY_USER_ACCOUNT TEXT,KEY_USER_ACCOUNT_PRIMARY_ID INTEGER PRIMARY KEY,KEY_USER_ACCOUNT_ID INTEGER,KEY_USER_ACCOUNT_NAME TEXT,KEY_USER_ACCOUNT_ROLE TEXT,KEY_USER_ACCOUNT_COUNTRY TEXT,KEY_USER_ACCOUNT_CITY TEXT,KEY_USER_ACCOUNT_STREET_ADDRESS TEXT,KEY_USER_ACCOUNT_ZIP_CODE TEXT,KEY_USER_ACCOUNT_SUPPORT_EMAIL TEXT,KEY_USER_ACCOUNT_SUPPORT_NUMBER TEXT, FOREIGN KEY (FOREIGN_KEY_USER_ACCOUNT) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";

        db.execSQL(CREATE_USER_ACCOUNT_DATA_TABLE);

        // TLV rows reference the update request and are read back ordered by
        // KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER.
        String CREATE_RESOURCE_CONFIG_TLV_DATA_TABLE = "CREATE TABLE TABLE_RESOURCE_CONFIG_TLV(KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID INTEGER,KEY_RESOURCE_CONFIG_TLV_PRIMARY_ID INTEGER PRIMARY KEY,FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID TEXT,KEY_RESOURCE_CONFIG_TLV_ID INTEGER,KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER INTEGER,KEY_RESOURCE_CONFIG_TLV TEXT,KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE TEXT,KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID) REFERENCES TABLE_UPDATE_REQ_DETAILS(KEY_UPDATE_REQ_ID));";

        db.execSQL(CREATE_RESOURCE_CONFIG_TLV_DATA_TABLE);
    }




    //User profile data keys
    private static final String TABLE_USER_PERSONAL_DATA = "TABLE_USER_PERSONAL_DATA";
    /**
     * Columns changed by saveUserPersonalData; the other personal columns are named inline by
     * savePersonalData and getUserPersonalData.
     */
    private static final String KEY_USER_PERSONAL_DATA_FIRST_NAME = "KEY_USER_PERSONAL_DATA_FIRST_NAME";
    private static final String KEY_USER_PERSONAL_DATA_LAST_NAME = "KEY_USER_PERSONAL_DATA_LAST_NAME";
    private static final String KEY_USER_PERSONAL_DATA_STREET_ADDRESS = "KEY_USER_PERSONAL_DATA_STREET_ADDRESS";
    private static final String KEY_USER_PERSONAL_DATA_ZIP_CODE = "KEY_USER_PERSONAL_DATA_ZIP_CODE";
    private static final String KEY_USER_PERSONAL_DATA_CITY_NAME = "KEY_USER_PERSONAL_DATA_CITY_NAME";
    private static final String KEY_USER_PERSONAL_DATA_COUNTRY_NAME = "KEY_USER_PERSONAL_DATA_COUNTRY_NAME";
    private static final String KEY_USER_PERSONAL_DATA_PHONE_NUMBER = "KEY_USER_PERSONAL_DATA_PHONE_NUMBER";

    //Resource type data keys

    // Resource Config Tlv table

    // Resource Access Log table
    private static final String KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID = "KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID";

    // Resource Update Changes table
    private static final String TABLE_RESOURCE_UPDATE_CHANGES = "TABLE_RESOURCE_UPDATE_CHANGES";
    /**
     * Request id and status columns of change records, used by deleteResourceUpdateRequest and
     * deleteStaleUpdateData.
     */
    private static final String FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID = "FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID";
    private static final String KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS = "KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS";

    // Resource Update Config Data table
    private static final String KEY_RESOURCE_UPDATE_CONFIG_STATUS = "KEY_RESOURCE_UPDATE_CONFIG_STATUS";
    /**
     * Step status columns of the update config, selected by TLV type in
     * updateResourceUpdateConfigStatus.
     */
    private static final String KEY_RESOURCE_UPDATE_SET_TIME_STATUS = "KEY_RESOURCE_UPDATE_SET_TIME_STATUS";
    private static final String KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS = "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS";
    private static final String KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS = "KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS";

    // Resource Update Request Details table
    private static final String TABLE_UPDATE_REQ_DETAILS = "TABLE_UPDATE_REQ_DETAILS";
    /**
     * Primary key and status of update request details, used by the delete methods that keep
     * TESTING requests.
     */
    private static final String KEY_UPDATE_REQ_ID = "KEY_UPDATE_REQ_ID";
    private static final String KEY_UPDATE_REQ_STATUS = "KEY_UPDATE_REQ_STATUS";

    // Resource Update Request Location table

    // New Resource Configuration table
    private static final String TABLE_NEW_RESOURCE_CONFIGURATION_DATA = "TABLE_NEW_RESOURCE_CONFIGURATION_DATA";
    /**
     * Key and status columns of the new-resource config, used by updateNewResourceConfigStatus and
     * setResourceStatus.
     */
    private static final String FOREIGN_KEY_NEW_RESOURCE_CONFIG = "FOREIGN_KEY_NEW_RESOURCE_CONFIG";
    private static final String KEY_NEW_RESOURCE_CONFIG_STATUS = "KEY_NEW_RESOURCE_CONFIG_STATUS";
    private static final String KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS = "KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS";
    private static final String KEY_NEW_RESOURCE_SET_TIME_STATUS = "KEY_NEW_RESOURCE_SET_TIME_STATUS";
    private static final String KEY_NEW_RESOURCE_DESFIRE_CONFIG_STATUS = "KEY_NEW_RESOURCE_DESFIRE_CONFIG_STATUS";
    private static final String KEY_NEW_RESOURCE_KEY_UPDATE_STATUS = "KEY_NEW_RESOURCE_KEY_UPDATE_STATUS";
    private static final String KEY_NEW_RESOURCE_BLE_CONFIG_STATUS = "KEY_NEW_RESOURCE_BLE_CONFIG_STATUS";

    // New Resource Installation Request Details table
    private static final String TABLE_INSTALLATION_REQ_DETAILS = "TABLE_INSTALLATION_REQ_DETAILS";
    /**
     * Installation request columns that setInstallationStatus and setInstallationResource use to
     * find and fill a request.
     */
    private static final String FOREIGN_KEY_INSTALLATION_REQ = "FOREIGN_KEY_INSTALLATION_REQ";
    private static final String KEY_INSTALLATION_REQ_MAC_ADDRESS = "KEY_INSTALLATION_REQ_MAC_ADDRESS";
    private static final String KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER = "KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER";
    private static final String KEY_INSTALLATION_REQ_STATUS = "KEY_INSTALLATION_REQ_STATUS";
    private static final String KEY_INSTALLATION_REQUEST_ID = "KEY_INSTALLATION_REQUEST_ID";

    //ResourceDetails
    private static final String TABLE_DEVICE_INFO = "TABLE_DEVICE_INFO";
    /**
     * Device info columns shared by saveDeviceInfo and updateDeviceInfoDeliveryStatus; the readers
     * name the same columns inline.
     */
    private static final String FOREIGN_KEY_DEVICE_INFO = "FOREIGN_KEY_DEVICE_INFO";
    private static final String KEY_DEVICE_INFO_SERIAL_NUMBER = "KEY_DEVICE_INFO_SERIAL_NUMBER";
    private static final String KEY_DEVICE_INFO_MAC_ADDRESS = "KEY_DEVICE_INFO_MAC_ADDRESS";
    private static final String KEY_DEVICE_INFO_FIRMWARE_INFO = "KEY_DEVICE_INFO_FIRMWARE_INFO";
    private static final String KEY_DEVICE_INFO_BUILD_HASH = "KEY_DEVICE_INFO_BUILD_HASH";
    private static final String KEY_DEVICE_INFO_DELIVERY_STATUS = "KEY_DEVICE_INFO_DELIVERY_STATUS";
    private static final String KEY_DEVICE_INFO_PROTOCOL_VERSION = "KEY_DEVICE_INFO_PROTOCOL_VERSION";

    //Resource Black List data keys
    private static final String TABLE_RESOURCE_BLACK_LIST = "TABLE_RESOURCE_BLACK_LIST";
    /**
     * Black-list columns used by the delete methods and by saveBlackListServerStatus.
     */
    private static final String FOREIGN_KEY_RESOURCE_BLACK_LIST = "FOREIGN_KEY_RESOURCE_BLACK_LIST";
    private static final String KEY_RESOURCE_BLACK_LIST_CONTENT = "KEY_RESOURCE_BLACK_LIST_CONTENT";
    private static final String KEY_RESOURCE_BLACK_LIST_VERSION = "KEY_RESOURCE_BLACK_LIST_VERSION";
    private static final String KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS = "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS";
    private static final String KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE = "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE";

    //Resource Passcode data keys
    private static final String KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE = "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE";


    /**
     * Shrinks the access log of one resource to ten rows. It reads all primary ids for the
     * resource and, when there are more than ten, deletes every id except the last ten in cursor
     * order. Example: 13 ids a to m keep d to m, so a, b and c are deleted one by one.
     */
    public void trimResourceAccessLog(String resourceId) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String args[] = new String[1];
            args[0] = resourceId;
            Cursor cursor = db.query(TABLE_RESOURCE_ACCESS_LOG, new String[]{KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID},
                    FOREIGN_KEY_RESOURCE_ACCESS_LOG + "=?", args, null, null, null, null);
            List<String> eventIds = new ArrayList<String>();
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    if (id != null) {
                        eventIds.add(id);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Keep the last 10 entries, delete the older ones
            int numToRemove = 10;
            if (eventIds.size() > numToRemove) {
                // subList is a view backed by eventIds, so it is copied into a new ArrayList
                // before removeAll changes eventIds; the kept ids then stay stable while the list
                // shrinks.
                List<String> subList = eventIds.subList(eventIds.size() - numToRemove, eventIds.size());
                eventIds.removeAll(new ArrayList<String>(subList));
                for (String id : eventIds) {
                    // Each delete matches both the resource id and a primary id; primary ids are
                    // unique, so each call removes at most one row.
                    db.delete(TABLE_RESOURCE_ACCESS_LOG, FOREIGN_KEY_RESOURCE_ACCESS_LOG + "=? AND " + KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID + "=?", new String[]{resourceId, id});
                }
            }
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }

    }

    /**
     * Sets the delivery status of the stored reading that matches resource, serial, MAC, firmware
     * and build hash; the protocol version is not part of the match. It never inserts, so a
     * reading not yet saved through saveDeviceInfo stays absent.
     */
    public void updateDeviceInfoDeliveryStatus(ResourceDetails deviceInfo, String deliveryStatus) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FOREIGN_KEY_DEVICE_INFO, deviceInfo.getResourceId());
            values.put(KEY_DEVICE_INFO_DELIVERY_STATUS, deliveryStatus);
            database.update(TABLE_DEVICE_INFO, values, FOREIGN_KEY_DEVICE_INFO + "=? AND " + KEY_DEVICE_INFO_SERIAL_NUMBER + "=? AND " + KEY_DEVICE_INFO_MAC_ADDRESS + "=? AND " + KEY_DEVICE_INFO_FIRMWARE_INFO + "=? AND " + KEY_DEVICE_INFO_BUILD_HASH + "=?", new String[]{deviceInfo.getResourceId(), deviceInfo.getSerialNumber(), deviceInfo.getMacAddress(), deviceInfo.getFirmwareInfo(), deviceInfo.getBuildHash()});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Removes every black-list row of a resource, across all versions and statuses;
     * deleteResourceBlackListEntry removes a single version.
     */
    public void deleteResourceBlackList(String resourceId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            //Delete resource black list from table
            db.delete(TABLE_RESOURCE_BLACK_LIST, FOREIGN_KEY_RESOURCE_BLACK_LIST + "=?", new String[]{resourceId});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Sets the status text of an installation request, matched on the current user's email and the
     * request id as decimal text, the form saveInstallationRequest stored. Setting TESTING keeps
     * the row through purgeTestingInstallationData and lets deleteTestingInstallation remove it.
     */
    public void setInstallationStatus(int requestId, String value) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_INSTALLATION_REQ_STATUS, value);
            database.update(TABLE_INSTALLATION_REQ_DETAILS, values, FOREIGN_KEY_INSTALLATION_REQ + "=? AND " + KEY_INSTALLATION_REQUEST_ID + "=?", new String[]{getUserEmail(), String.valueOf(requestId)});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Removes every row of one version for a resource, that is, all tags of that version.
     */
    public void deleteResourceBlackListEntry(String resourceId, String version) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            //Delete resource black list from table
            db.delete(TABLE_RESOURCE_BLACK_LIST, FOREIGN_KEY_RESOURCE_BLACK_LIST + "=? AND " + KEY_RESOURCE_BLACK_LIST_VERSION + "=?", new String[]{resourceId, version});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Fills the MAC address and serial number of an installation request found by owner email and
     * request id. It is the one method shown that writes the installation MAC column, which
     * getInstallationRequests reads.
     */
    public void setInstallationResource(int requestId, String macAddress, String resourceSerialNumber) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_INSTALLATION_REQ_MAC_ADDRESS, macAddress);
            values.put(KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER, resourceSerialNumber);
            database.update(TABLE_INSTALLATION_REQ_DETAILS, values, FOREIGN_KEY_INSTALLATION_REQ + "=? AND " + KEY_INSTALLATION_REQUEST_ID + "=?", new String[]{getUserEmail(), String.valueOf(requestId)});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Records the server status of each tag of a black-list entry, in the status column that
     * getResourceBlackList and getBlackListsPendingServerReceipt filter on. It mirrors
     * saveBlackListResourceStatus, which writes the to-resource column instead; here the
     * to-resource column is not in the values, so it keeps its value on update and stays unset on
     * insert.
     */
    public void saveBlackListServerStatus(ResourceQuery entry, String deliveryStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (hasTable(TABLE_RESOURCE_BLACK_LIST)) {
                // One ContentValues is reused across tags. Every column is put again on each pass,
                // so nothing carries over from the previous tag. Each tag becomes its own row,
                // matched on resource id, tag and version. An empty tag list writes nothing.
                for (String content : entry.getTags()) {
                    values.put(LocalDatabaseHelper.FOREIGN_KEY_RESOURCE_BLACK_LIST, entry.getResourceId());
                    values.put(LocalDatabaseHelper.KEY_RESOURCE_BLACK_LIST_CONTENT, content);
                    values.put(LocalDatabaseHelper.KEY_RESOURCE_BLACK_LIST_VERSION, entry.getVersion());
                    values.put(LocalDatabaseHelper.KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS, deliveryStatus);
                    values.put(LocalDatabaseHelper.KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE, entry.getReceipt());
                    long numUpdated = db.update(LocalDatabaseHelper.TABLE_RESOURCE_BLACK_LIST, values,
                            LocalDatabaseHelper.FOREIGN_KEY_RESOURCE_BLACK_LIST + "=? AND " + LocalDatabaseHelper.KEY_RESOURCE_BLACK_LIST_CONTENT + "=? AND "
                                    + LocalDatabaseHelper.KEY_RESOURCE_BLACK_LIST_VERSION + "=?", new String[]{entry.getResourceId(), content, entry.getVersion()});
                    if (numUpdated == 0) {
                        db.insertWithOnConflict(LocalDatabaseHelper.TABLE_RESOURCE_BLACK_LIST, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            }
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Removes every pin row of one version for a resource, whatever its content or status.
     */
    public void deleteResourcePinCode(String resourceId, String version) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            //Delete resource pin code from table
            db.delete(TABLE_RESOURCE_PIN_CODE, FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND " + KEY_RESOURCE_PIN_CODE_VERSION + "=?", new String[]{resourceId, version});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Changes only the name, address and phone fields, and with no where clause it applies them to
     * every profile row in the table. It never inserts, so nothing is stored until
     * savePersonalData has created a row; role, account and support fields keep their values.
     */
    public void saveUserPersonalData(UserProfile userData) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(LocalDatabaseHelper.KEY_USER_PERSONAL_DATA_FIRST_NAME, userData.getFirstName());
            values.put(LocalDatabaseHelper.KEY_USER_PERSONAL_DATA_LAST_NAME, userData.getLastName());
            values.put(LocalDatabaseHelper.KEY_USER_PERSONAL_DATA_STREET_ADDRESS, userData.getStreetAddress());
            values.put(LocalDatabaseHelper.KEY_USER_PERSONAL_DATA_ZIP_CODE, userData.getZipcode());
            values.put(LocalDatabaseHelper.KEY_USER_PERSONAL_DATA_CITY_NAME, userData.getCity());
            values.put(LocalDatabaseHelper.KEY_USER_PERSONAL_DATA_COUNTRY_NAME, userData.getCountry());
            values.put(LocalDatabaseHelper.KEY_USER_PERSONAL_DATA_PHONE_NUMBER, userData.getPhoneNumber());
            database.update(LocalDatabaseHelper.TABLE_USER_PERSONAL_DATA, values, null, null);
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Removes every resource type row for all owners; saveResourceType can fill the table again
     * afterwards.
     */
    public void deleteResourceTypes() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_RESOURCE_TYPE, null, null);
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Sets the to-resource status on all pin rows of one resource and version at once, whatever
     * their content. Example: with pins 1111 and 2222 stored under version "3", one call with
     * DELIVERED moves both into getDeliveredPinCodes as long as their server status is still
     * NOT_DELIVERED. It never inserts.
     */
    public void updateResourcePinCode(ResourceAuth entry, String deliveryStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(LocalDatabaseHelper.FOREIGN_KEY_RESOURCE_PIN_CODE, entry.getAccessToken());
            values.put(LocalDatabaseHelper.KEY_RESOURCE_PIN_CODE_VERSION, entry.getIssuer());
            values.put(LocalDatabaseHelper.KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE, deliveryStatus);
            db.update(LocalDatabaseHelper.TABLE_RESOURCE_PIN_CODE, values, LocalDatabaseHelper.FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND "
                    + LocalDatabaseHelper.KEY_RESOURCE_PIN_CODE_VERSION + "=?", new String[]{entry.getAccessToken(), entry.getIssuer()});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Deletes all TLV rows of one update request, matched on the foreign key as text;
     * deleteResourceUpdateRequest calls it while removing a request.
     */
    public void deleteResourceConfigTlv(long requestId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            //Clear the resource config TLV rows of this update request
            db.delete(TABLE_RESOURCE_CONFIG_TLV, FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID + "=? ", new String[]{String.valueOf(requestId)});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Sets one step status of a new-resource config chosen by TLV type; types 2 to 6 each select
     * one status column as listed in the switch, for example tlvType 3 with stateValue 1 writes 1
     * into the set-time status. deviceMacAddress is matched against the foreign key column that
     * saveNewResourceConfig fills with the base64 resource id, so it must carry that text. Any
     * other type changes nothing but the key.
     */
    public void updateNewResourceConfigStatus(String deviceMacAddress, int tlvType, int stateValue) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FOREIGN_KEY_NEW_RESOURCE_CONFIG, deviceMacAddress);
            // The TLV type selects the status column to set
            switch (tlvType) {
                case 2:
                    values.put(KEY_NEW_RESOURCE_KEY_UPDATE_STATUS, stateValue);
                    break;
                case 3:
                    values.put(KEY_NEW_RESOURCE_SET_TIME_STATUS, stateValue);
                    break;
                case 4:
                    values.put(KEY_NEW_RESOURCE_DESFIRE_CONFIG_STATUS, stateValue);
                    break;
                case 5:
                    values.put(KEY_NEW_RESOURCE_BLE_CONFIG_STATUS, stateValue);
                    break;
                case 6:
                    values.put(KEY_NEW_RESOURCE_CONFIG_STATUS, stateValue);
                    break;
            }
            int numRows = database.update(TABLE_NEW_RESOURCE_CONFIGURATION_DATA, values, FOREIGN_KEY_NEW_RESOURCE_CONFIG + "=?", new String[]{deviceMacAddress});
            // When no row matches, the insert creates a row holding only the key and this one
            // status, with no request id and no blobs.
            if (numRows == 0) {
                database.insertWithOnConflict(TABLE_NEW_RESOURCE_CONFIGURATION_DATA, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Empties all update tables child-first: config data, change records and TLVs reference update
     * requests, which in turn reference locations, so locations are deleted last.
     */
    public void clearResourceUpdateTables() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            //Clear all resource update database tables
            db.delete(TABLE_RESOURCE_UPDATE_CONFIG_DATA, null, null);
            db.delete(TABLE_RESOURCE_UPDATE_CHANGES, null, null);
            db.delete(TABLE_RESOURCE_CONFIG_TLV, null, null);
            db.delete(TABLE_UPDATE_REQ_DETAILS, null, null);
            db.delete(TABLE_UPDATE_REQ_LOCATION, null, null);
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Overwrites the overall installation status, the column saveNewResourceConfig fills from
     * getLabel(), for the config row whose key matches; deviceMacAddress must be the base64
     * resource id text that key holds. It only updates.
     */
    public void setResourceStatus(String deviceMacAddress, String value) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS, value);
            database.update(TABLE_NEW_RESOURCE_CONFIGURATION_DATA, values, FOREIGN_KEY_NEW_RESOURCE_CONFIG + "=?", new String[]{deviceMacAddress});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Upserts one device reading with its delivery status. The match uses resource, serial, MAC
     * and firmware but not build hash or protocol, so a new build hash for the same firmware
     * overwrites the stored one instead of adding a row. isDeviceInfoUndelivered and
     * updateDeviceInfoDeliveryStatus match on the build hash as well.
     */
    public void saveDeviceInfo(ResourceDetails deviceInfo, String deliveryStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (hasTable(TABLE_DEVICE_INFO)) {
                String resourceId = deviceInfo.getResourceId();
                String serialNumber = deviceInfo.getSerialNumber();
                String macAddress = deviceInfo.getMacAddress();
                String firmwareInfo = deviceInfo.getFirmwareInfo();
                String buildHash = deviceInfo.getBuildHash();
                String protocolVersion = deviceInfo.getProtocolVersion();
                values.put(FOREIGN_KEY_DEVICE_INFO, resourceId);
                values.put(KEY_DEVICE_INFO_SERIAL_NUMBER, serialNumber);
                values.put(KEY_DEVICE_INFO_MAC_ADDRESS, macAddress);
                values.put(KEY_DEVICE_INFO_FIRMWARE_INFO, firmwareInfo);
                values.put(KEY_DEVICE_INFO_BUILD_HASH, buildHash);
                values.put(KEY_DEVICE_INFO_PROTOCOL_VERSION, protocolVersion);
                values.put(KEY_DEVICE_INFO_DELIVERY_STATUS, deliveryStatus);
                long numUpdated = db.update(TABLE_DEVICE_INFO, values, FOREIGN_KEY_DEVICE_INFO + "=? AND " + KEY_DEVICE_INFO_SERIAL_NUMBER + "=? AND " + KEY_DEVICE_INFO_MAC_ADDRESS + "=? AND " + KEY_DEVICE_INFO_FIRMWARE_INFO + "=?", new String[]{resourceId, serialNumber, macAddress, firmwareInfo});
                if (numUpdated == 0)
                    db.insertWithOnConflict(TABLE_DEVICE_INFO, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception ex) {
            AppUtil.logInfo(TAG, "ResourceId or Serial number mismatch.");
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Drops update data that is not in TESTING: config, change and request rows whose status
     * differs are deleted, while rows with a null status stay, because comparisons with NULL are
     * never true. TLVs are deleted whatever their state. Children go before the request details
     * they reference, and locations are kept.
     */
    public void deleteStaleUpdateData() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            //Delete all data not in TESTING state from database tables
            db.delete(TABLE_RESOURCE_UPDATE_CONFIG_DATA, KEY_RESOURCE_OVERALL_UPDATE_STATUS + " != ?", new String[]{"TESTING"});
            db.delete(TABLE_RESOURCE_UPDATE_CHANGES, KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS + " != ?", new String[]{"TESTING"});
            db.delete(TABLE_RESOURCE_CONFIG_TLV, null, null);
            db.delete(TABLE_UPDATE_REQ_DETAILS, KEY_UPDATE_REQ_STATUS + " != ?", new String[]{"TESTING"});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Sets one step status of an update config chosen by TLV type, 3 to 6 as in the switch; unlike
     * updateNewResourceConfigStatus there is no type 2, since the update table has no key-update
     * column. When no row exists for the request id, a row holding only the id and that status is
     * inserted; getResourceUpdate skips such a row because its test token is null.
     */
    public void updateResourceUpdateConfigStatus(long requestId, int tlvType, int stateValue) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID, requestId);
            // The TLV type selects the status column to set
            switch (tlvType) {
                case 3:
                    values.put(KEY_RESOURCE_UPDATE_SET_TIME_STATUS, stateValue);
                    break;
                case 4:
                    values.put(KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS, stateValue);
                    break;
                case 5:
                    values.put(KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS, stateValue);
                    break;
                case 6:
                    values.put(KEY_RESOURCE_UPDATE_CONFIG_STATUS, stateValue);
                    break;
            }
            int numRows = database.update(TABLE_RESOURCE_UPDATE_CONFIG_DATA, values, FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID + "=?", new String[]{String.valueOf(requestId)});
            if (numRows == 0) {
                database.insertWithOnConflict(TABLE_RESOURCE_UPDATE_CONFIG_DATA, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Removes one update request's config, change and TLV rows unconditionally, then the request
     * itself only when its status is TESTING. true means the request row was deleted; false means
     * it was not in TESTING, did not exist, or an error occurred, and in the first two cases the
     * child rows are already gone.
     */
    public boolean deleteResourceUpdateRequest(long updateRequestId) {
        boolean deletedSuccess = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            //Delete the update request's data from database tables
            db.delete(TABLE_RESOURCE_UPDATE_CONFIG_DATA, FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID + " =?", new String[]{String.valueOf(updateRequestId)});
            db.delete(TABLE_RESOURCE_UPDATE_CHANGES, FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID + " =?", new String[]{String.valueOf(updateRequestId)});
            deleteResourceConfigTlv(updateRequestId);
            int numDeleted = db.delete(TABLE_UPDATE_REQ_DETAILS, KEY_UPDATE_REQ_ID + " =? AND " + KEY_UPDATE_REQ_STATUS + " =?", new String[]{String.valueOf(updateRequestId), "TESTING"});
            if (numDeleted > 0) deletedSuccess = true;
            AppUtil.logInfo(TAG, "NUM DELETED: " + numDeleted);
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
        return deletedSuccess;
    }

    /**
     * Overwrites the overall status of the update config for a request; setting TESTING keeps the
     * row through deleteStaleUpdateData. It never inserts.
     */
    public void setResourceUpdateTestStatus(long updateRequestId, String value) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_RESOURCE_OVERALL_UPDATE_STATUS, value);
            database.update(TABLE_RESOURCE_UPDATE_CONFIG_DATA, values, FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID + "=?", new String[]{String.valueOf(updateRequestId)});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }



    /**
     * Save or update resource maintenance data
     * @param eventLog EventLog object including resource maintenance values
     */
    public void saveResourceMaintenanceData(EventLog eventLog, String status, String serverResponse, long sendingTime){
        // Rows are keyed on the resource id plus the event log text, so saving the same log again
        // refreshes its status, server response and sending time instead of adding a row. Nothing
        // is written when the table is missing.
        try{
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            if(hasTable("TABLE_RESOURCE_MAINTENANCE_DATA")) {
                values.put("FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA", eventLog.getResourceId());
                values.put("KEY_RESOURCE_SERIAL_NUMBER", eventLog.getSerialNr());
                values.put("KEY_RESOURCE_BATTERY_LEVEL", eventLog.getBatteryLevel());
                values.put("KEY_RESOURCE_ALARM", eventLog.getAlarm());
                values.put("KEY_RESOURCE_EVENT_LOG", eventLog.getData());
                values.put("KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS", status);
                values.put("KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE", serverResponse);
                values.put("KEY_RESOURCE_EVENT_LOG_SENDING_TIME", sendingTime);

                // First try to update
                int updateRows = db.update("TABLE_RESOURCE_MAINTENANCE_DATA", values,
                        "FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA=? AND KEY_RESOURCE_EVENT_LOG=?",
                        new String[]{eventLog.getResourceId(), eventLog.getData()});

                // Then insert if no row was updated
                if (updateRows == 0) {
                    db.insertWithOnConflict("TABLE_RESOURCE_MAINTENANCE_DATA", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        }catch (Exception e){
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }


    /**
     * Delete the user related data from the database
     */
    public void clearAllData(){
        // Deletes the tables with children ahead of their parents: tokens before resources, config
        // rows before installation requests, changes, TLVs and config data before update details,
        // details before locations, and the user data table last because many tables reference its
        // email. If one delete throws, the ones after it do not run.
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_USER_RESOURCES_TOKEN", null, null);
            db.delete("TABLE_USER_RESOURCES", null, null);
            db.delete("TABLE_USER_PERSONAL_DATA", null, null);
            db.delete("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", null, null);
            db.delete("TABLE_INSTALLATION_REQ_DETAILS", null, null);
            db.delete("TABLE_RESOURCE_TYPE", null, null);
            db.delete("TABLE_RESOURCE_UPDATE_CHANGES", null, null);
            db.delete("TABLE_RESOURCE_CONFIG_TLV", null, null);
            db.delete("TABLE_RESOURCE_UPDATE_CONFIG_DATA", null, null);
            db.delete("TABLE_UPDATE_REQ_DETAILS", null, null);
            db.delete("TABLE_UPDATE_REQ_LOCATION", null, null);
            db.delete("TABLE_RESOURCE_EXCEPTION", null, null);
            db.delete("TABLE_RESOURCE_SCHEDULE", null, null);
            db.delete("TABLE_USER_ACCOUNT", null, null);
            db.delete("TABLE_OBLENEX_USER_DATA", null, null);
        }catch (Exception e){
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }


    /**
     * Save reservation releasing time
     */
    public void setReservationReleasingTime(String resourceId, String date){
        // Writes the releasing time text of one resource by its base64 id. It only updates, so an
        // unknown id changes nothing; the readers pass this text on unparsed.
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME", date);
            db.update("TABLE_USER_RESOURCES", values, "KEY_USER_RESOURCE_ID=?", new String[]{resourceId});
        }catch (Exception e){
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }


    /**
     * Read the access logs of a resource
     */
    public List<ResourceStatus> getResourceAccessLogs(String resourceId){
        // Returns every access-log row of a resource with the same mapping as getLatestAccessLog,
        // plus the maintenance flag as enabled, where any non-zero value is true. There is no
        // ORDER BY, so the order is whatever the cursor yields; getLatestAccessLog is the reader
        // that picks the newest row.
        try{
            List<ResourceStatus> list = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            String ORDER = "KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID";

            Cursor cursor = db.query("TABLE_RESOURCE_ACCESS_LOG", new String[]{ORDER, "KEY_RESOURCE_ACCESS_DATE_INT", "KEY_RESOURCE_ACCESS_STATUS_INT", "KEY_RESOURCE_ACCESS_ERROR_REASON", "KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED", "FOREIGN_KEY_RESOURCE_ACCESS_LOG"},
                    "FOREIGN_KEY_RESOURCE_ACCESS_LOG=?", new String[]{resourceId}, null, null, null, null);
            if(cursor.moveToFirst()){
                do{
                    if(cursor.getString(0) != null) {
                        ResourceStatus data = new ResourceStatus();
                        data.setName(resourceId);
                        data.setTimestamp(cursor.getLong(1));
                        data.setVersion(cursor.getInt(2));
                        data.setPriority(cursor.getInt(3));
                        data.setEnabled(cursor.getInt(4) != 0);
                        list.add(data);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }catch (Exception e){
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }


    /**
     * Save reservation pending server update flag
     */
    public void setReservationPendingServerUpdate(String resourceId, String flag){
        // Sets the pending-server-update flag of one resource. Any non-null text puts a type 1
        // resource into getReservationsPendingServerUpdate, and a null flag takes it out again. It
        // only updates.
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE", flag);
            db.update("TABLE_USER_RESOURCES", values, "KEY_USER_RESOURCE_ID=?", new String[]{resourceId});
        }catch (Exception e){
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Binds the helper to one fixed database file name at schema version 26. SQLiteOpenHelper runs
     * onCreate when the file does not exist and asks for an upgrade when an existing file has a
     * lower version; the class is abstract, so onUpgrade, which SQLiteOpenHelper declares
     * abstract, comes from a subclass.
     */
    LocalDatabaseHelper(Context context) {
        super(context, "OBLENEX_USER_DATABASE", null, 26);
    }

    /**
     * onConfigure runs whenever a connection is configured, before onCreate, onUpgrade or onOpen,
     * so foreign keys are already enforced while the schema is created and for every later
     * statement.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onOpen(SQLiteDatabase db){
        db.execSQL("PRAGMA foreign_keys = 1;");
    }
}
