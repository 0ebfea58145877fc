package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ble.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Every public method catches all exceptions and logs them under "LocalDatabaseHandler". Readers
 * return null on failure and writers return nothing, so a failed write shows only in the log.
 */
abstract class LocalDatabaseHelper extends SQLiteOpenHelper {

    public void saveResourceUpdateChange(UpdateRequest.ResourceUpdateChange resourceUpdateChanges) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("KEY_RESOURCE_UPDATE_CHANGES_RESOURCE_ID",
                    AppUtil.toBase64String(resourceUpdateChanges.getSignature()));
            values.put("FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID",
                    resourceUpdateChanges.getCreatedAt());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_TYPE", resourceUpdateChanges.getName());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_FROM", resourceUpdateChanges.getType());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_TO", resourceUpdateChanges.getChecksum());
            values.put("KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS",
                    resourceUpdateChanges.getUrl());

            // CONFLICT_IGNORE keeps an existing row and drops this one. There is no update path,
            // so saving the same change again never refreshes the stored values.
            db.insertWithOnConflict("TABLE_RESOURCE_UPDATE_CHANGES", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Builds one ResourceUpdateData for an update request id from
     * TABLE_RESOURCE_UPDATE_CONFIG_DATA plus its TLVs. Returns null only when an exception was
     * caught.
     */
    public ResourceUpdateData getResourceUpdate(long updateRequestId) {
        try {
            // The TLVs are loaded first, by their own query, and attached to whichever row is
            // used. That call returns null on error, so the resource config may be set to null.
            List<ResourceUpdateData.ResourceConfigTlv> resourceUpdateTlvs = getResourceConfigTlvs(updateRequestId);

            ResourceUpdateData resourceUpdateData = new ResourceUpdateData();
            SQLiteDatabase db = this.getReadableDatabase();
            // Index 1 here is KEY_RESOURCE_UPDATE_ID, while getResourceUpdateById puts the foreign
            // request id at index 1. The getters below read by position, so reordering this array
            // shifts every read.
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

            // Each row with a non-null test token overwrites the same object, so with several
            // matching rows the last one wins. With no match the caller gets an empty object on
            // which setEnabled(true) was never called, not null.
            if (cursor.moveToFirst()) {
                do {

                    // update type data
                    String resourceId = cursor.getString(1);
                    String testToken = cursor.getString(2);
                    String setTime = cursor.getString(3);
                    int setTimeStatus = cursor.getInt(4);
                    String desfireConfig = cursor.getString(5);
                    int desfireConfigStatus = cursor.getInt(6);
                    // Column 7 is selected but never read. The resource config comes from
                    // TABLE_RESOURCE_CONFIG_TLV instead.
                    int resourceConfigStatus = cursor.getInt(8);
                    String bleConfig = cursor.getString(9);
                    int bleConfigStatus = cursor.getInt(10);
                    String note = cursor.getString(11);
                    if (testToken != null) {
                        resourceUpdateData.setResourceId(AppUtil.base64ToBytes(
                                resourceId));
                        resourceUpdateData.setRequestId(updateRequestId);
                        // Empty text and the literal text "null" both come back as null, so either
                        // reads the same as an absent value.
                        if (testToken.isEmpty() || testToken.equals("null")) {
                            testToken = null;
                        }
                        resourceUpdateData.setTestToken(testToken);
                        // Only the test token is checked for SQL NULL. A NULL set time, DESFire
                        // config or BLE config throws at isEmpty(), the catch logs it and the
                        // method returns null.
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
     * Stores the request details, replacing the row with the same KEY_UPDATE_REQ_ID if one exists.
     */
    public void saveUpdateRequest(UpdateRequest updateRequest) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("FOREIGN_KEY_UPDATE_REQ", updateRequest.getVersion());

            values.put("KEY_UPDATE_REQ_RESOURCE_ID", AppUtil.toBase64String(
                    updateRequest.getPublicKey()));

            values.put("KEY_UPDATE_REQ_ID", updateRequest.getTimestamp());

            values.put("KEY_UPDATE_LOCATION_ID", updateRequest.getVersion());

            values.put("KEY_UPDATE_REQ_RESOURCE_SERIAL_NUMBER",
                    updateRequest.getSerialNumber());
            values.put("KEY_UPDATE_REQ_MAC_ADDRESS", updateRequest.getRegion());
            values.put("KEY_UPDATE_REQ_DOOR_ID", updateRequest.getType());
            values.put("KEY_UPDATE_REQ_DOOR_DESCRIPTION", updateRequest.getModel());
            values.put("KEY_UPDATE_REQ_RESOURCE_NAME", updateRequest.getDeviceName());
            values.put("KEY_UPDATE_REQ_RESOURCE_ADDITIONAL_INFO",
                    updateRequest.getFirmwareVersion());
            values.put("KEY_UPDATE_REQ_RESOURCE_FIRMWARE_INFO",
                    updateRequest.getHardwareVersion());
            values.put("KEY_UPDATE_REQ_MESSAGE", updateRequest.getProductCode());
            values.put("KEY_UPDATE_REQ_STATUS", updateRequest.getOwner());
            values.put("KEY_UPDATE_REQ_MANUFACTURER", updateRequest.getLocale());
            values.put("KEY_UPDATE_REQ_MODEL_INFO", updateRequest.getTimezone());

            // Update-then-insert keyed on KEY_UPDATE_REQ_ID, which holds getTimestamp(). The same
            // value goes into the where argument, so both must change together.
            int res = db.update("TABLE_UPDATE_REQ_DETAILS", values, "KEY_UPDATE_REQ_ID" +
                    "=?", new String[]
                    {String.valueOf(updateRequest.getTimestamp())});

            AppUtil.logInfo("LocalDatabaseHandler",
                    "RESINV Num upd:" + res);


            // Zero rows updated means no row with this id yet. The insert uses CONFLICT_IGNORE, so
            // if it clashes with another constraint nothing is written and only the update count
            // is logged.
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
     * Like getResourceUpdate, but selects rows by the stored resource id string and takes the
     * request id from each row. The TLVs therefore follow the last used row.
     */
    public ResourceUpdateData getResourceUpdateById(String hardwareId) {
        try {

            ResourceUpdateData resourceUpdateData = new ResourceUpdateData();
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

                    // Index 1 here is the request id, which also selects this row's TLVs below.
                    // The resource id comes from the argument, decoded from base64, not from the
                    // row.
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
     * Upserts an account for the current user, whose email is looked up for both the stored value
     * and the where argument.
     */
    public void saveUserAccount(UserAccount userAccount) {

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

            // Rows are keyed on the signed-in user's email plus the account id. The same account
            // saved under two users gives two rows.
            int res = db.update("TABLE_USER_ACCOUNT", values, "FOREIGN_KEY_USER_ACCOUNT"
                            + "=? " + "AND " +
                            "KEY_USER_ACCOUNT_ID" + " =?", new String[]
                            {
                                    getUserEmail(), String
                                    .valueOf(userAccount
                                            .getAccountId())
                            }
            );

            // Insert only when no row matched. A constraint clash on insert is dropped without a
            // log entry.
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
    public List<ResourceUpdateData.ResourceConfigTlv> getResourceConfigTlvs(long updateReqId) {

        try {
            List<ResourceUpdateData.ResourceConfigTlv> resourceTlvList = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();
            // Sorted ascending by order number so the list comes back in slot order. Ties come
            // back in whatever order SQLite yields.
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

                    long validFrom = cursor.getLong(1);
                    long validTo = cursor.getLong(2);
                    int sequence = cursor.getInt(3);
                    String key = cursor.getString(4);
                    String label = cursor.getString(5);
                    String note = cursor.getString(6);
                    String reqIdBase64 = cursor.getString(7);

                    // Rows whose column 4 is NULL are skipped. The payload is column 7, decoded
                    // from base64.
                    if (key != null) {
                        ResourceUpdateData.ResourceConfigTlv resourceTLV = new ResourceUpdateData.ResourceConfigTlv();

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
        // Null on error. getResourceUpdate and getResourceUpdateById pass this straight to
        // setResourceConfig.
        return null;

    }

    /**
     * Stores the auth token JSON for an email, replacing the token if that email already has a
     * row.
     */
    public void saveUserCredentials(String userEmail, String
            authTokenJson) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("KEY_USER_EMAIL", userEmail);
            values.put("KEY_AUTH_TOKEN_JSON", authTokenJson);

            // Insert-first upsert: insertWithOnConflict returns the new row id, or -1 when the row
            // was ignored. The long is narrowed to int before the compare.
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
     * Only KEY_USER_ROLE is set, so an insert that succeeds adds a row with no user email.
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

                        // Any unparsable or NULL id, coordinate or pending count throws, and the
                        // whole result becomes null rather than that row being skipped.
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
            // Null marks a failure, distinct from the empty list returned when the table has no
            // rows.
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

    public boolean isDeviceInfoUndelivered(DeviceInfo deviceInfo) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Stays true unless some row matches protocol, firmware and build hash and is
            // DELIVERED. No rows, or only undelivered ones, mean the entry still has to be made.
            boolean makeEntryInDevice = true;
            // The where clause already pins firmware and build hash, so of the loop's checks only
            // protocol version and delivery status can still reject a row. Selection arguments may
            // not be null: a null getter result makes the query throw.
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
                        // A NULL protocol, firmware or hash column throws here and also ends in
                        // false.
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
        // Errors return false, the same answer as "already delivered", so a failed lookup never
        // triggers a new entry.
        return false;
    }


}
