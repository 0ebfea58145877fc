package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ble.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method except hasTable catches exceptions and logs them under "LocalDatabaseHandler".
 * Readers that return lists give null on failure and an empty list when nothing matches.
 */
abstract class LocalDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Returns an empty list when no row matches and null when the query or decoding throws. Only
     * rows with a non-null change type are added. Every change gets the same signature, decoded
     * from the argument and not from the row.
     */
    public List<UpdateRequest.ResourceUpdateChange> getResourceUpdateChanges(String fkResourceId){
        List<UpdateRequest.ResourceUpdateChange>changeList = null;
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
                    String resourceId = fkResourceId;
                    // The indexes follow the projection order above: 1 is
                    // FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID and 5 is
                    // KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS. Reordering the projection shifts
                    // every value read here.
                    long createdAt = cursor.getLong(1);
                    String changeType = cursor.getString(2);
                    String changeFrom = cursor.getString(3);
                    String changeTo = cursor.getString(4);
                    String updateUrl = cursor.getString(5);
                    if(changeType != null) {
                        UpdateRequest.ResourceUpdateChange updateChange = new UpdateRequest.ResourceUpdateChange();
                        updateChange.setSignature(AppUtil.base64ToBytes(resourceId));
                        updateChange.setCreatedAt(createdAt);
                        updateChange.setName(changeType);
                        updateChange.setType(changeFrom);
                        updateChange.setChecksum(changeTo);
                        updateChange.setUrl(updateUrl);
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

    public void saveResourceBlackList(BlackListEntry blackListEntry, String deliveryOutcome){
        try {
            // save the black list info in DB
            SQLiteDatabase db = this.getWritableDatabase();
            // One ContentValues is reused for every tag. Each pass overwrites all five keys, so
            // nothing from the previous tag carries over; a key put only on some passes would leak
            // into later rows.
            ContentValues contentValues = new ContentValues();


            // When the table does not exist the entry is dropped with no log. An empty tag list
            // writes nothing, and a null list throws into the catch.
            if(hasTable("TABLE_RESOURCE_BLACK_LIST")){
                List<String> blackListContents = blackListEntry.getTags();
                for(String blackListContent : blackListContents) {
                    contentValues.put("FOREIGN_KEY_RESOURCE_BLACK_LIST", blackListEntry.getResourceId());
                    contentValues.put("KEY_RESOURCE_BLACK_LIST_CONTENT", blackListContent);
                    contentValues.put("KEY_RESOURCE_BLACK_LIST_VERSION", blackListEntry.getName());
                    contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE", blackListEntry.getDescription());
                    contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE", deliveryOutcome);


                    // This is an upsert per tag. The update is keyed on resource id, content and
                    // version. The insert below runs only when no row matched.
                    int rows = db.update("TABLE_RESOURCE_BLACK_LIST", contentValues, "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND " +
                                    "KEY_RESOURCE_BLACK_LIST_CONTENT=? AND " +
                                    "KEY_RESOURCE_BLACK_LIST_VERSION=?",
                            new String[]{blackListEntry.getResourceId(), blackListContent, blackListEntry.getName()});
                    if (rows == 0) {
                        // With CONFLICT_IGNORE, a row rejected by a constraint is skipped without
                        // an exception, so the loop goes on to the next tag.
                        db.insertWithOnConflict("TABLE_RESOURCE_BLACK_LIST", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            }

        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
    }

    /**
     * True when at least one row for the id has a non-null primary id. Both no match and an error
     * give false, so callers cannot tell them apart.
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
     * Returns an empty list when the resource has no tokens and null on any error. Rows with a
     * NULL token column are skipped.
     */
    public List<UserResourceToken> getUserResourceTokens(String resourceId) {
        List<UserResourceToken>tokenList = null;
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
                        UserResourceToken userResourceToken = new UserResourceToken();
                        // The token field receives the resource id argument; the token column goes
                        // to data below.
                        userResourceToken.setToken(resourceId);
                        String tokenString = cursor.getString(0);
                        // The empty string and the text "null" are both treated as absent, so
                        // neither reaches the Base64 decoder.
                        if(tokenString == null || tokenString.isEmpty() || tokenString.equals("null")){
                            userResourceToken.setData(null);
                        }else{
                            userResourceToken.setData(AppUtil.base64ToBytes(tokenString));
                        }
                        // Each column goes to the setter on the next line by position, not by
                        // name: not-before to owner, not-after to label, MAC address to issuer,
                        // schedule to validity days, exception group to max uses.
                        String noBefore = cursor.getString(1);
                        userResourceToken.setOwner(noBefore);
                        String noAfter = cursor.getString(2);
                        userResourceToken.setLabel(noAfter);
                        String macAddress = cursor.getString(3);
                        userResourceToken.setIssuer(macAddress);
                        int scheduleId = cursor.getInt(4);
                        userResourceToken.setValidityDays(scheduleId);
                        int exceptionId = cursor.getInt(5);
                        userResourceToken.setMaxUses(exceptionId);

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
     * Deletes every row of seven tables, with TABLE_USER_RESOURCES last. There is no transaction,
     * so if one delete fails, the tables before it stay cleared and the ones after it keep their
     * rows.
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
     * Reads every row with no filter. A row is returned only when its resource id is non-null.
     */
    public List<UpdateRequest> getUpdateRequests() {
        List<UpdateRequest> updateRequestList = null;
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
                    long updateReqId = cursor.getLong(1);
                    String resourceSerialNumber = cursor.getString(2);
                    String resourceMacAddress = cursor.getString(3);
                    String resourceDoorId = cursor.getString(4);
                    String resourceDoorDesc = cursor.getString(5);
                    String resourceAddInfo = cursor.getString(6);
                    String resourceFirmwareInfo = cursor.getString(7);
                    String resourceMessage = cursor.getString(8);
                    String resourceStatus = cursor.getString(9);
                    String resourceImage = cursor.getString(10);
                    String resourceControl = cursor.getString(11);
                    String resourceName = cursor.getString(12);
                    String version = cursor.getString(13);
                    AppUtil.logInfo("LocalDatabaseHandler", "RESINV READING FROM DB entry");
                    AppUtil.logInfo("LocalDatabaseHandler", "RESINV: " + resourceName);
                    if(resourceId != null){
                        UpdateRequest updateRequest = new UpdateRequest();
                        updateRequest.setPublicKey(AppUtil.base64ToBytes(resourceId));
                        updateRequest.setTimestamp(updateReqId);
                        // Integer.parseInt throws on a null or non-numeric KEY_UPDATE_LOCATION_ID.
                        // The exception lands in the catch below, so one bad row makes the whole
                        // method return null instead of a shorter list.
                        updateRequest.setVersion(Integer.parseInt(version));
                        updateRequest.setDeviceName(resourceSerialNumber);
                        updateRequest.setRegion(resourceMacAddress);
                        updateRequest.setManufacturer(resourceDoorId);
                        updateRequest.setSerialNumber(resourceName);
                        updateRequest.setModel(resourceDoorDesc);
                        updateRequest.setFirmwareVersion(resourceAddInfo);
                        updateRequest.setHardwareVersion(resourceFirmwareInfo);
                        updateRequest.setProductCode(resourceMessage);
                        updateRequest.setOwner(resourceStatus);
                        updateRequest.setLocale(resourceImage);
                        updateRequest.setTimezone(resourceControl);
                        // This runs a second query for every request row. If that query fails it
                        // returns null, and the request is added with null entries rather than an
                        // empty list.
                        List<UpdateRequest.ResourceUpdateChange>changeList = getResourceUpdateChanges(resourceId);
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
     * getUserResourceType is called outside the try, so what it throws reaches the caller.
     * Dependent tables are cleared before TABLE_USER_RESOURCES, in the same order as
     * clearResourceData.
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
     * Returns a blank UserAccount, not null, when no row matches; null means an error. If several
     * rows match, the last one's values remain.
     */
    public UserAccount getUserAccount(int accountId) {
        UserAccount userAccount = null;
        try {
            userAccount = new UserAccount();
            SQLiteDatabase sdb = this.getReadableDatabase();
            String[] params = {String.valueOf(accountId)};
            Cursor cursor = sdb.query("TABLE_USER_ACCOUNT", new String[]{"KEY_USER_ACCOUNT_ID",
                            "KEY_USER_ACCOUNT_NAME",
                            "KEY_USER_ACCOUNT_COUNTRY", "KEY_USER_ACCOUNT_CITY", "KEY_USER_ACCOUNT_STREET_ADDRESS", "KEY_USER_ACCOUNT_ZIP_CODE",
                            "KEY_USER_ACCOUNT_SUPPORT_EMAIL", "KEY_USER_ACCOUNT_SUPPORT_NUMBER", "KEY_USER_ACCOUNT_ROLE"}, "KEY_USER_ACCOUNT_ID=?", params,
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String accountIdCheck = cursor.getString(0);
                    if(accountIdCheck != null){
                        // The id is first read as a string because getInt cannot signal SQL NULL.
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
     * Empty list when there are no accounts, null on error. Rows with a NULL account id are
     * skipped.
     */
    public List<UserAccount> getUserAccounts() {
        List<UserAccount>userAccountList = null;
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
                        UserAccount userAccount = new UserAccount();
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

    public void deleteUserResourceToken(String resourceId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_USER_RESOURCES_TOKEN", "FOREIGN_KEY_USER_RESOURCE_TOKEN=?", new String[]{resourceId});
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
    }

    /**
     * Only rows whose delivery status equals "DELIVERED" for this resource are removed.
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
     * Only checks that some row holds non-null token JSON; the JSON is not parsed.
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
     * The message must equal the stored server error response exactly for a row to be deleted.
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
     * Keeps only rows whose status is "TESTING" and deletes every other status. Under SQL's "!=" a
     * row with a NULL status is not matched, so it is kept as well.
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
     * Not wrapped in try, so anything thrown while opening the database reaches the caller. A null
     * name or a closed database gives false. The name is compared in sqlite_master with binary
     * collation, so "table_x" reports false for a table created as "TABLE_X", even though SQLite
     * itself matches table names case-insensitively.
     */
    public boolean hasTable(String tableName){
        Cursor rawCursor = null;
        SQLiteDatabase sdb = this.getReadableDatabase();
        if (tableName != null && sdb != null && sdb.isOpen()) {
            String query = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
            rawCursor = sdb.rawQuery(query, new String[]{"table", tableName});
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
     * Configuration rows for the resource are deleted whatever their status. The result is true
     * only if at least one request row with status "TESTING" was removed, so false can still
     * follow a deletion.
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
     * One statement rewrites every tag row for this resource and version, and the content column
     * is left as it is. The resource id and version are written back with the values they are
     * matched on, so they stay unchanged. No row is ever inserted, so an entry that was never
     * saved is not written.
     */
    public void updateResourceBlackList(BlackListEntry blackListEntry, String deliveryOutcome){
        try {
            // save the black list info in DB
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put("FOREIGN_KEY_RESOURCE_BLACK_LIST", blackListEntry.getResourceId());
            contentValues.put("KEY_RESOURCE_BLACK_LIST_VERSION", blackListEntry.getName());
            contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE", blackListEntry.getDescription());
            contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE", deliveryOutcome);
            db.update("TABLE_RESOURCE_BLACK_LIST", contentValues, "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND "
                            + "KEY_RESOURCE_BLACK_LIST_VERSION=?",
                    new String[]{blackListEntry.getResourceId(), blackListEntry.getName()});
        } catch (Exception exception) {
            AppUtil.logError("LocalDatabaseHandler", exception.getMessage(), exception);
        }
    }
}
