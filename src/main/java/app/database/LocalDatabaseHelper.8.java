package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ble.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base helper for the app's SQLite tables. Column names equal their constant names. Every method
 * catches Exception and only logs it, so callers never see a failure. Only
 * deleteResourceUpdateRequest reports an outcome.
 */
abstract class LocalDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "LocalDatabaseHandler";

    //User profile data keys
    private static final String TABLE_USER_PERSONAL_DATA = "TABLE_USER_PERSONAL_DATA";
    private static final String KEY_USER_PERSONAL_DATA_FIRST_NAME = "KEY_USER_PERSONAL_DATA_FIRST_NAME";
    private static final String KEY_USER_PERSONAL_DATA_LAST_NAME = "KEY_USER_PERSONAL_DATA_LAST_NAME";
    private static final String KEY_USER_PERSONAL_DATA_STREET_ADDRESS = "KEY_USER_PERSONAL_DATA_STREET_ADDRESS";
    private static final String KEY_USER_PERSONAL_DATA_ZIP_CODE = "KEY_USER_PERSONAL_DATA_ZIP_CODE";
    private static final String KEY_USER_PERSONAL_DATA_CITY_NAME = "KEY_USER_PERSONAL_DATA_CITY_NAME";
    private static final String KEY_USER_PERSONAL_DATA_COUNTRY_NAME = "KEY_USER_PERSONAL_DATA_COUNTRY_NAME";
    private static final String KEY_USER_PERSONAL_DATA_PHONE_NUMBER = "KEY_USER_PERSONAL_DATA_PHONE_NUMBER";

    //Resource type data keys
    private static final String TABLE_RESOURCE_TYPE = "TABLE_RESOURCE_TYPE";

    // Resource Config Tlv table
    private static final String TABLE_RESOURCE_CONFIG_TLV = "TABLE_RESOURCE_CONFIG_TLV";
    private static final String FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID = "FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID";

    // Resource Access Log table
    private static final String TABLE_RESOURCE_ACCESS_LOG = "TABLE_RESOURCE_ACCESS_LOG";
    private static final String FOREIGN_KEY_RESOURCE_ACCESS_LOG = "FOREIGN_KEY_RESOURCE_ACCESS_LOG";
    private static final String KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID = "KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID";

    // Resource Update Changes table
    private static final String TABLE_RESOURCE_UPDATE_CHANGES = "TABLE_RESOURCE_UPDATE_CHANGES";
    private static final String FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID = "FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID";
    private static final String KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS = "KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS";

    // Resource Update Config Data table
    private static final String TABLE_RESOURCE_UPDATE_CONFIG_DATA = "TABLE_RESOURCE_UPDATE_CONFIG_DATA";
    private static final String FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID = "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID";
    private static final String KEY_RESOURCE_UPDATE_CONFIG_STATUS = "KEY_RESOURCE_UPDATE_CONFIG_STATUS";
    private static final String KEY_RESOURCE_OVERALL_UPDATE_STATUS = "KEY_RESOURCE_OVERALL_UPDATE_STATUS";
    private static final String KEY_RESOURCE_UPDATE_SET_TIME_STATUS = "KEY_RESOURCE_UPDATE_SET_TIME_STATUS";
    private static final String KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS = "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS";
    private static final String KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS = "KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS";

    // Resource Update Request Details table
    private static final String TABLE_UPDATE_REQ_DETAILS = "TABLE_UPDATE_REQ_DETAILS";
    private static final String KEY_UPDATE_REQ_ID = "KEY_UPDATE_REQ_ID";
    private static final String KEY_UPDATE_REQ_STATUS = "KEY_UPDATE_REQ_STATUS";

    // Resource Update Request Location table
    private static final String TABLE_UPDATE_REQ_LOCATION = "TABLE_UPDATE_REQ_LOCATION";

    // New Resource Configuration table
    private static final String TABLE_NEW_RESOURCE_CONFIGURATION_DATA = "TABLE_NEW_RESOURCE_CONFIGURATION_DATA";
    private static final String FOREIGN_KEY_NEW_RESOURCE_CONFIG = "FOREIGN_KEY_NEW_RESOURCE_CONFIG";
    private static final String KEY_NEW_RESOURCE_CONFIG_STATUS = "KEY_NEW_RESOURCE_CONFIG_STATUS";
    private static final String KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS = "KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS";
    private static final String KEY_NEW_RESOURCE_SET_TIME_STATUS = "KEY_NEW_RESOURCE_SET_TIME_STATUS";
    private static final String KEY_NEW_RESOURCE_DESFIRE_CONFIG_STATUS = "KEY_NEW_RESOURCE_DESFIRE_CONFIG_STATUS";
    private static final String KEY_NEW_RESOURCE_KEY_UPDATE_STATUS = "KEY_NEW_RESOURCE_KEY_UPDATE_STATUS";
    private static final String KEY_NEW_RESOURCE_BLE_CONFIG_STATUS = "KEY_NEW_RESOURCE_BLE_CONFIG_STATUS";

    // New Resource Installation Request Details table
    private static final String TABLE_INSTALLATION_REQ_DETAILS = "TABLE_INSTALLATION_REQ_DETAILS";
    private static final String FOREIGN_KEY_INSTALLATION_REQ = "FOREIGN_KEY_INSTALLATION_REQ";
    private static final String KEY_INSTALLATION_REQ_MAC_ADDRESS = "KEY_INSTALLATION_REQ_MAC_ADDRESS";
    private static final String KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER = "KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER";
    private static final String KEY_INSTALLATION_REQ_STATUS = "KEY_INSTALLATION_REQ_STATUS";
    private static final String KEY_INSTALLATION_REQUEST_ID = "KEY_INSTALLATION_REQUEST_ID";

    //DeviceInfo
    private static final String TABLE_DEVICE_INFO = "TABLE_DEVICE_INFO";
    private static final String FOREIGN_KEY_DEVICE_INFO = "FOREIGN_KEY_DEVICE_INFO";
    private static final String KEY_DEVICE_INFO_SERIAL_NUMBER = "KEY_DEVICE_INFO_SERIAL_NUMBER";
    private static final String KEY_DEVICE_INFO_MAC_ADDRESS = "KEY_DEVICE_INFO_MAC_ADDRESS";
    private static final String KEY_DEVICE_INFO_FIRMWARE_INFO = "KEY_DEVICE_INFO_FIRMWARE_INFO";
    private static final String KEY_DEVICE_INFO_BUILD_HASH = "KEY_DEVICE_INFO_BUILD_HASH";
    private static final String KEY_DEVICE_INFO_DELIVERY_STATUS = "KEY_DEVICE_INFO_DELIVERY_STATUS";
    private static final String KEY_DEVICE_INFO_PROTOCOL_VERSION = "KEY_DEVICE_INFO_PROTOCOL_VERSION";

    //Resource Black List data keys
    private static final String TABLE_RESOURCE_BLACK_LIST = "TABLE_RESOURCE_BLACK_LIST";
    private static final String FOREIGN_KEY_RESOURCE_BLACK_LIST = "FOREIGN_KEY_RESOURCE_BLACK_LIST";
    private static final String KEY_RESOURCE_BLACK_LIST_CONTENT = "KEY_RESOURCE_BLACK_LIST_CONTENT";
    private static final String KEY_RESOURCE_BLACK_LIST_VERSION = "KEY_RESOURCE_BLACK_LIST_VERSION";
    private static final String KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS = "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS";
    private static final String KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE = "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE";

    //Resource Passcode data keys
    private static final String TABLE_RESOURCE_PIN_CODE = "TABLE_RESOURCE_PIN_CODE";
    private static final String FOREIGN_KEY_RESOURCE_PIN_CODE = "FOREIGN_KEY_RESOURCE_PIN_CODE";
    private static final String KEY_RESOURCE_PIN_CODE_VERSION = "KEY_RESOURCE_PIN_CODE_VERSION";
    private static final String KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE = "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE";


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
                    // Null ids are skipped, so those rows neither count toward the ten kept nor
                    // get deleted.
                    if (id != null) {
                        eventIds.add(id);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Keep the last 10 entries, delete the older ones
            int numToRemove = 10;
            if (eventIds.size() > numToRemove) {
                // The sublist is a view backed by eventIds, so it is copied first. Letting
                // removeAll read its own view while it rewrites that list would give wrong
                // results. With 25 ids, the copy holds indexes 15 to 24 and the 15 earlier ids are
                // deleted.
                List<String> subList = eventIds.subList(eventIds.size() - numToRemove, eventIds.size());
                // removeAll drops every occurrence of a kept id. An id that appears both earlier
                // and among the last ten is therefore not deleted. Which ten count as last follows
                // the cursor's row order, since the query gives no ordering.
                eventIds.removeAll(new ArrayList<String>(subList));
                for (String id : eventIds) {
                    db.delete(TABLE_RESOURCE_ACCESS_LOG, FOREIGN_KEY_RESOURCE_ACCESS_LOG + "=? AND " + KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID + "=?", new String[]{resourceId, id});
                }
            }
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }

    }

    public void updateDeviceInfoDeliveryStatus(DeviceInfo deviceInfo, String deliveryStatus) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FOREIGN_KEY_DEVICE_INFO, deviceInfo.getResourceId());
            values.put(KEY_DEVICE_INFO_DELIVERY_STATUS, deliveryStatus);
            // All five fields must equal the stored row. A row saved with a different build hash
            // keeps its old delivery status. The resource id is written back with the value it
            // already matched.
            database.update(TABLE_DEVICE_INFO, values, FOREIGN_KEY_DEVICE_INFO + "=? AND " + KEY_DEVICE_INFO_SERIAL_NUMBER + "=? AND " + KEY_DEVICE_INFO_MAC_ADDRESS + "=? AND " + KEY_DEVICE_INFO_FIRMWARE_INFO + "=? AND " + KEY_DEVICE_INFO_BUILD_HASH + "=?", new String[]{deviceInfo.getResourceId(), deviceInfo.getSerialNumber(), deviceInfo.getMacAddress(), deviceInfo.getFirmwareInfo(), deviceInfo.getBuildHash()});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void deleteResourceBlackList(String resourceId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            //Delete resource black list from table
            db.delete(TABLE_RESOURCE_BLACK_LIST, FOREIGN_KEY_RESOURCE_BLACK_LIST + "=?", new String[]{resourceId});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void updateInstallationReqStatus(int requestId, String value) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_INSTALLATION_REQ_STATUS, value);
            // Rows are limited to the current user's email in the foreign key column. Another
            // user's request with the same id is not changed.
            database.update(TABLE_INSTALLATION_REQ_DETAILS, values, FOREIGN_KEY_INSTALLATION_REQ + "=? AND " + KEY_INSTALLATION_REQUEST_ID + "=?", new String[]{getUserEmail(), String.valueOf(requestId)});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void deleteResourceBlackListEntry(String resourceId, String version) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            //Delete resource black list from table
            db.delete(TABLE_RESOURCE_BLACK_LIST, FOREIGN_KEY_RESOURCE_BLACK_LIST + "=? AND " + KEY_RESOURCE_BLACK_LIST_VERSION + "=?", new String[]{resourceId, version});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void updateInstallationReqDetails(int requestId, String macAddress, String resourceSerialNumber) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_INSTALLATION_REQ_MAC_ADDRESS, macAddress);
            values.put(KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER, resourceSerialNumber);
            // Scoped by the current user's email, as for the status update. Only the MAC address
            // and serial number change.
            database.update(TABLE_INSTALLATION_REQ_DETAILS, values, FOREIGN_KEY_INSTALLATION_REQ + "=? AND " + KEY_INSTALLATION_REQUEST_ID + "=?", new String[]{getUserEmail(), String.valueOf(requestId)});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void saveResourceBlackList2(BlackListEntry entry, String deliveryStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // If the table does not exist, the entry is dropped without any log.
            if (hasTable(TABLE_RESOURCE_BLACK_LIST)) {
                // One ContentValues is reused across tags. Every column is put again on each pass,
                // so nothing carries over from the previous tag. Each tag becomes its own row,
                // matched on resource id, tag and name. An empty tag list writes nothing.
                for (String content : entry.getTags()) {
                    values.put(LocalDatabaseHelper.FOREIGN_KEY_RESOURCE_BLACK_LIST, entry.getResourceId());
                    values.put(LocalDatabaseHelper.KEY_RESOURCE_BLACK_LIST_CONTENT, content);
                    // The version column holds entry.getName(), and the delivery-receipt column
                    // holds entry.getDescription().
                    values.put(LocalDatabaseHelper.KEY_RESOURCE_BLACK_LIST_VERSION, entry.getName());
                    values.put(LocalDatabaseHelper.KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS, deliveryStatus);
                    values.put(LocalDatabaseHelper.KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE, entry.getDescription());
                    long numUpdated = db.update(LocalDatabaseHelper.TABLE_RESOURCE_BLACK_LIST, values,
                            LocalDatabaseHelper.FOREIGN_KEY_RESOURCE_BLACK_LIST + "=? AND " + LocalDatabaseHelper.KEY_RESOURCE_BLACK_LIST_CONTENT + "=? AND "
                                    + LocalDatabaseHelper.KEY_RESOURCE_BLACK_LIST_VERSION + "=?", new String[]{entry.getResourceId(), content, entry.getName()});
                    if (numUpdated == 0) {
                        db.insertWithOnConflict(LocalDatabaseHelper.TABLE_RESOURCE_BLACK_LIST, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            }
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void deleteResourcePinCode(String resourceId, String version) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            //Delete resource pin code from table
            db.delete(TABLE_RESOURCE_PIN_CODE, FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND " + KEY_RESOURCE_PIN_CODE_VERSION + "=?", new String[]{resourceId, version});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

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
            // A null where clause updates every row in the table. If the table is empty, the
            // update touches nothing and the profile is not stored.
            database.update(LocalDatabaseHelper.TABLE_USER_PERSONAL_DATA, values, null, null);
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void deleteResourceTypes() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Clears all resource types at once; the table has no filter.
            db.delete(TABLE_RESOURCE_TYPE, null, null);
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void updateResourcePinCode(ResourceAuth entry, String deliveryStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // The key columns are written with the same values the where clause matches, so only
            // the delivery status actually changes. With no matching row, nothing is stored.
            values.put(LocalDatabaseHelper.FOREIGN_KEY_RESOURCE_PIN_CODE, entry.getAccessToken());
            values.put(LocalDatabaseHelper.KEY_RESOURCE_PIN_CODE_VERSION, entry.getIssuer());
            values.put(LocalDatabaseHelper.KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE, deliveryStatus);
            db.update(LocalDatabaseHelper.TABLE_RESOURCE_PIN_CODE, values, LocalDatabaseHelper.FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND "
                    + LocalDatabaseHelper.KEY_RESOURCE_PIN_CODE_VERSION + "=?", new String[]{entry.getAccessToken(), entry.getIssuer()});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void deleteResourceConfigTlv(long requestId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            //Clear the resource config TLV rows of this update request
            db.delete(TABLE_RESOURCE_CONFIG_TLV, FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID + "=? ", new String[]{String.valueOf(requestId)});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void updateNewResourceConfigStatus(String deviceMacAddress, int tlvType, int stateValue) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Set here so that the insert fallback below produces a row keyed by this MAC.
            values.put(FOREIGN_KEY_NEW_RESOURCE_CONFIG, deviceMacAddress);
            // The TLV type selects the status column to set
            switch (tlvType) {
                // Type 2 is handled only for new resources; the update-request variant has no
                // key-update column.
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
            // Update first, insert only if no row matched. values already carries the MAC key, so
            // the insert creates a keyed row. An unlisted tlvType leaves only the key in values.
            // The update then rewrites the key to itself, and if no row exists, a row holding just
            // the key is inserted.
            int numRows = database.update(TABLE_NEW_RESOURCE_CONFIGURATION_DATA, values, FOREIGN_KEY_NEW_RESOURCE_CONFIG + "=?", new String[]{deviceMacAddress});
            if (numRows == 0) {
                // With CONFLICT_IGNORE, an insert blocked by a constraint returns -1 instead of
                // throwing, so nothing is written and nothing is logged.
                database.insertWithOnConflict(TABLE_NEW_RESOURCE_CONFIGURATION_DATA, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void clearResourceUpdateTables() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            //Clear all resource update database tables
            db.delete(TABLE_RESOURCE_UPDATE_CONFIG_DATA, null, null);
            db.delete(TABLE_RESOURCE_UPDATE_CHANGES, null, null);
            db.delete(TABLE_RESOURCE_CONFIG_TLV, null, null);
            // Unlike deleteStaleUpdateData, this removes TESTING rows and location rows as well.
            db.delete(TABLE_UPDATE_REQ_DETAILS, null, null);
            db.delete(TABLE_UPDATE_REQ_LOCATION, null, null);
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void updateNewResourceOverallInstallationStatus(String deviceMacAddress, String value) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS, value);
            // There is no insert fallback: if no row has this MAC yet, the status is not stored.
            database.update(TABLE_NEW_RESOURCE_CONFIGURATION_DATA, values, FOREIGN_KEY_NEW_RESOURCE_CONFIG + "=?", new String[]{deviceMacAddress});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public void saveDeviceInfo(DeviceInfo deviceInfo, String deliveryStatus) {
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
                // The match uses four fields and not the build hash. A device whose build hash
                // changed therefore updates its existing row in place.
                // updateDeviceInfoDeliveryStatus also requires the build hash to match.
                long numUpdated = db.update(TABLE_DEVICE_INFO, values, FOREIGN_KEY_DEVICE_INFO + "=? AND " + KEY_DEVICE_INFO_SERIAL_NUMBER + "=? AND " + KEY_DEVICE_INFO_MAC_ADDRESS + "=? AND " + KEY_DEVICE_INFO_FIRMWARE_INFO + "=?", new String[]{resourceId, serialNumber, macAddress, firmwareInfo});
                // A constraint-blocked insert is ignored rather than thrown, so the device row may
                // silently stay unwritten.
                if (numUpdated == 0)
                    db.insertWithOnConflict(TABLE_DEVICE_INFO, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception ex) {
            AppUtil.logInfo(TAG, "ResourceId or Serial number mismatch.");
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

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

    public void updateResourceUpdateConfigStatus(long requestId, int tlvType, int stateValue) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Set here so that the insert fallback below produces a row keyed by this request id.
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
            // Same update-then-insert as for new resources. An unlisted tlvType can insert a row
            // holding only the request id.
            int numRows = database.update(TABLE_RESOURCE_UPDATE_CONFIG_DATA, values, FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID + "=?", new String[]{String.valueOf(requestId)});
            if (numRows == 0) {
                database.insertWithOnConflict(TABLE_RESOURCE_UPDATE_CONFIG_DATA, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

    public boolean deleteResourceUpdateRequest(long updateRequestId) {
        boolean deletedSuccess = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            //Delete the update request's data from database tables
            db.delete(TABLE_RESOURCE_UPDATE_CONFIG_DATA, FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID + " =?", new String[]{String.valueOf(updateRequestId)});
            db.delete(TABLE_RESOURCE_UPDATE_CHANGES, FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID + " =?", new String[]{String.valueOf(updateRequestId)});
            // deleteResourceConfigTlv catches its own errors, so a failure there does not stop the
            // details delete below.
            deleteResourceConfigTlv(updateRequestId);
            // Child rows are deleted whatever the status, but the details row only when its status
            // is TESTING. Only this delete decides the return value. A request in any other state
            // loses its config, change and TLV rows yet still returns false.
            int numDeleted = db.delete(TABLE_UPDATE_REQ_DETAILS, KEY_UPDATE_REQ_ID + " =? AND " + KEY_UPDATE_REQ_STATUS + " =?", new String[]{String.valueOf(updateRequestId), "TESTING"});
            if (numDeleted > 0) deletedSuccess = true;
            AppUtil.logInfo(TAG, "NUM DELETED: " + numDeleted);
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
        return deletedSuccess;
    }

    public void updateResourceOverallUpdateStatus(long updateRequestId, String value) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_RESOURCE_OVERALL_UPDATE_STATUS, value);
            // There is no insert fallback: without a config row for this request id, the status is
            // not stored.
            database.update(TABLE_RESOURCE_UPDATE_CONFIG_DATA, values, FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID + "=?", new String[]{String.valueOf(updateRequestId)});
        } catch (Exception ex) {
            AppUtil.logError(TAG, ex.getMessage(), ex);
        }
    }

}
