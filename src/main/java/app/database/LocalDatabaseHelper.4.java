package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ble.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Local database helper for user resources, resource types, schedules, exceptions and update data.
 */
abstract class LocalDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "LocalDatabaseHandler";

    /**
     * These names are used both as the SQL table and column identifiers and as ContentValues keys.
     * Renaming one changes the schema name that this class queries.
     */
    private static final String TABLE_USER_RESOURCES = "TABLE_USER_RESOURCES";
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

    private static final String TABLE_RESOURCE_EXCEPTION = "TABLE_RESOURCE_EXCEPTION";
    private static final String KEY_RESOURCE_EXCEPTION_PRIMARY_ID = "KEY_RESOURCE_EXCEPTION_PRIMARY_ID";
    private static final String KEY_RESOURCE_EXCEPTION_GROUP_ID = "KEY_RESOURCE_EXCEPTION_GROUP_ID";
    private static final String KEY_RESOURCE_EXCEPTION_DAY_ID = "KEY_RESOURCE_EXCEPTION_DAY_ID";
    private static final String KEY_RESOURCE_EXCEPTION_ACCOUNT_ID = "KEY_RESOURCE_EXCEPTION_ACCOUNT_ID";
    private static final String KEY_RESOURCE_EXCEPTION_DATE = "KEY_RESOURCE_EXCEPTION_DATE";
    private static final String KEY_RESOURCE_EXCEPTION_DAY_NAME = "KEY_RESOURCE_EXCEPTION_DAY_NAME";
    private static final String KEY_RESOURCE_EXCEPTION_STARTING_TIME = "KEY_RESOURCE_EXCEPTION_STARTING_TIME";
    private static final String KEY_RESOURCE_EXCEPTION_END_TIME = "KEY_RESOURCE_EXCEPTION_END_TIME";

    private static final String TABLE_RESOURCE_SCHEDULE = "TABLE_RESOURCE_SCHEDULE";
    private static final String KEY_RESOURCE_SCHEDULE_PRIMARY_ID = "KEY_RESOURCE_SCHEDULE_PRIMARY_ID";
    private static final String KEY_RESOURCE_SCHEDULE_ID = "KEY_RESOURCE_SCHEDULE_ID";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_ID = "KEY_RESOURCE_SCHEDULE_RULES_ID";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_NAME = "KEY_RESOURCE_SCHEDULE_RULES_NAME";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY = "KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_END_DAY = "KEY_RESOURCE_SCHEDULE_RULES_END_DAY";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME = "KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_END_TIME = "KEY_RESOURCE_SCHEDULE_RULES_END_TIME";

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

    private static final String TABLE_RESOURCE_ACCESS_LOG = "TABLE_RESOURCE_ACCESS_LOG";
    private static final String FOREIGN_KEY_RESOURCE_ACCESS_LOG = "FOREIGN_KEY_RESOURCE_ACCESS_LOG";
    private static final String KEY_RESOURCE_ACCESS_DATE_INT = "KEY_RESOURCE_ACCESS_DATE_INT";
    private static final String KEY_RESOURCE_ACCESS_STATUS_INT = "KEY_RESOURCE_ACCESS_STATUS_INT";
    private static final String KEY_RESOURCE_ACCESS_ERROR_REASON = "KEY_RESOURCE_ACCESS_ERROR_REASON";
    private static final String KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED = "KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED";

    private static final String TABLE_RESOURCE_UPDATE_CONFIG_DATA = "TABLE_RESOURCE_UPDATE_CONFIG_DATA";
    private static final String KEY_RESOURCE_OVERALL_UPDATE_STATUS = "KEY_RESOURCE_OVERALL_UPDATE_STATUS";
    private static final String KEY_RESOURCE_UPDATE_ID = "KEY_RESOURCE_UPDATE_ID";
    private static final String FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID = "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID";
    private static final String KEY_RESOURCE_UPDATE_SET_TIME = "KEY_RESOURCE_UPDATE_SET_TIME";
    private static final String KEY_RESOURCE_UPDATE_TEST_TOKEN = "KEY_RESOURCE_UPDATE_TEST_TOKEN";
    private static final String KEY_RESOURCE_UPDATE_DESFIRE_CONFIG = "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG";
    private static final String KEY_RESOURCE_UPDATE_BLE_CONFIG = "KEY_RESOURCE_UPDATE_BLE_CONFIG";

    private static final String TABLE_RESOURCE_CONFIG_TLV = "TABLE_RESOURCE_CONFIG_TLV";
    private static final String KEY_RESOURCE_CONFIG_TLV_ID = "KEY_RESOURCE_CONFIG_TLV_ID";
    private static final String KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID = "KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID";
    private static final String FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID = "FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID";
    private static final String KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER = "KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER";
    private static final String KEY_RESOURCE_CONFIG_TLV = "KEY_RESOURCE_CONFIG_TLV";
    private static final String KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE = "KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE";
    private static final String KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER = "KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER";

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

    public List<DbResource> getUserResources3() {
        try {
            List<DbResource> dbResourceList = new ArrayList<>();
            // Columns are read back by position, so this projection order must match the getString
            // and getInt indexes below. Inserting a column in the middle shifts every later index.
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
                    // The flag is stored as an integer. Any nonzero value means true, and NULL
                    // reads as 0, which means false.
                    boolean softToken = cursor.getInt(8) != 0;
                    String locationName = cursor.getString(9);
                    String floorInformation = cursor.getString(10);
                    String doorId = cursor.getString(11);
                    int type = cursor.getInt(12);
                    int reservationStatus = cursor.getInt(13);
                    String reservationReleasingTime = cursor.getString(14);
                    // Index 15 is read but its value is not kept. It still has to stay in the
                    // projection so that the later indexes 16 to 21 keep lining up.
                    cursor.getString(15);
                    String reservationOperationMode = cursor.getString(16);
                    // getInt returns 0 for a NULL account id or location id, so a missing value
                    // and a real 0 look the same here.
                    int accountId = cursor.getInt(17);
                    String accountName = cursor.getString(18);
                    String supportEmail = cursor.getString(19);
                    String supportNumber = cursor.getString(20);
                    int locationId = cursor.getInt(21);

                    // Rows without a resource id are skipped, so every returned entry carries a
                    // non-null id. Both token lookups below depend on that id.
                    if (resourceId != null) {
                        DbResource dbResource = new DbResource();
                        dbResource.setMacAddress(macAddress);
                        dbResource.setResourceId(resourceId);
                        dbResource.setDescription(description);
                        dbResource.setAddress(realAddress);
                        dbResource.setLocationName(locationName);
                        dbResource.setRegion(floorInformation);
                        dbResource.setZone(doorId);
                        dbResource.setLatitude(latitude);
                        dbResource.setLongitude(longitude);
                        dbResource.setSerialNumber(serialNumber);
                        dbResource.setAdditionalInfo(additionalInfo);

                        // These two calls run once for every stored resource row inside the cursor
                        // loop, not once per read.
                        dbResource.setValidities(loadResourceTokens(resourceId));
                        dbResource.setOrganization(AppUtil.selectBestEntry(resourceId, getUserResourceTokens(resourceId)));

                        dbResource.setSoftToken(softToken);
                        dbResource.setResourceType(type);
                        dbResource.setReservationStatus(reservationStatus);
                        dbResource.setReservationOwner(reservationReleasingTime);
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
            // Returns null on failure but an empty list when the table has no usable rows. Callers
            // have to tell the two apart.
            AppUtil.logError(TAG, exception.getMessage(), exception);
            return null;
        }
    }

    /**
     * Upserts one resource type for the current user. The getters map onto type columns by
     * position: first name to manufacturer, last name to model, email to description, phone to
     * friendly name and city to image URL. The boolean flags fill the has/is columns in the same
     * order that getResourceTypes reads them back. Any exception is logged and swallowed, so the
     * caller never learns that a save failed.
     */
    public void saveResourceType(ResourceFlags resourceFlags) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put(FOREIGN_KEY_RESOURCE_TYPE, getUserEmail());
            initialValues.put(KEY_RESOURCE_TYPE_MANUFACTURER_NAME, resourceFlags.getFirstName());
            initialValues.put(KEY_RESOURCE_TYPE_MODEL_NAME, resourceFlags.getLastName());
            initialValues.put(KEY_RESOURCE_TYPE_DESCRIPTION, resourceFlags.getEmail());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_NFC, resourceFlags.isEnabled());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_BLE, resourceFlags.isVisible());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_SOFT_TOKEN, resourceFlags.isLocked());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_SEQUENCE, resourceFlags.isArchived());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_PIN_ENABLED, resourceFlags.isDeleted());
            initialValues.put(KEY_RESOURCE_TYPE_HAS_ANY_USER_MODE, resourceFlags.isVerified());
            initialValues.put(KEY_RESOURCE_TYPE_FRIENDLY_NAME, resourceFlags.getPhone());
            initialValues.put(KEY_RESOURCE_TYPE_IS_WIFI_ENABLED, resourceFlags.isAdmin());
            initialValues.put(KEY_RESOURCE_TYPE_IMAGE_URL, resourceFlags.getCity());
            initialValues.put(KEY_RESOURCE_TYPE_IS_BATTERY_POWERED, resourceFlags.isGuest());
            // The update matches on owner email plus model name, so that pair acts as the row key.
            // Saving a second type with the same model name for the same user overwrites the first
            // one instead of adding a row.
            int updates = sqLiteDatabase.update(TABLE_RESOURCE_TYPE, initialValues,
                    FOREIGN_KEY_RESOURCE_TYPE + "=? AND " + KEY_RESOURCE_TYPE_MODEL_NAME + "=?",
                    new String[]{getUserEmail(), resourceFlags.getLastName()});
            // Insert only when the update matched nothing. With CONFLICT_IGNORE, an insert blocked
            // by a table constraint is dropped quietly and nothing reaches the catch block.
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
        // Returns null on any failure but an empty list when nothing matches, and callers have to
        // tell the two apart.
        try {
            List<KeyEntry> keyEntryList = new ArrayList<>();
            StringBuilder placeholders = new StringBuilder();
            // One bind argument per id. With an empty list the query becomes "IN ()", which SQLite
            // accepts and which matches no row, so the method returns an empty list. A null list
            // throws inside the try, and the method returns null.
            String[] selectionArgs = new String[exceptionIds.size()];
            // Builds one "?" per id so the values are bound as arguments and never spliced into
            // the SQL text. For example, three ids give "?,?,?".
            for (int index = 0; index < exceptionIds.size(); index++) {
                placeholders.append(index == 0 ? "?" : ",?");
                selectionArgs[index] = String.valueOf(exceptionIds.get(index));
            }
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

                    // Rows whose group id is 0 are skipped, and a NULL group id reads as 0 too.
                    // The primary id at index 0 is selected only to keep the column positions
                    // fixed.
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
    public void saveResourceUpdate(ResourceUpdateData resourceUpdateData) {
        // Upserts update config data keyed on the update request id. The byte arrays and the
        // resource id are stored as Base64 text, so readers have to decode them again.
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_RESOURCE_UPDATE_ID, AppUtil.toBase64String(resourceUpdateData.getResourceId()));
            initialValues.put(FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID, resourceUpdateData.getUpdateRequestId());
            initialValues.put(KEY_RESOURCE_OVERALL_UPDATE_STATUS, resourceUpdateData.getOverallUpdateStatus());
            initialValues.put(KEY_RESOURCE_UPDATE_SET_TIME, AppUtil.bytesToBase64(resourceUpdateData.getSetTime()));
            initialValues.put(KEY_RESOURCE_UPDATE_TEST_TOKEN, AppUtil.bytesToBase64(resourceUpdateData.getTestToken()));
            initialValues.put(KEY_RESOURCE_UPDATE_DESFIRE_CONFIG, AppUtil.bytesToBase64(resourceUpdateData.getDesfireConfig()));
            initialValues.put(KEY_RESOURCE_UPDATE_BLE_CONFIG, AppUtil.bytesToBase64(resourceUpdateData.getBleConfig()));
            // The request id is bound as text, so it is compared as a string argument. For
            // example, request id 42 is passed as "42".
            int updates = sqLiteDatabase.update(TABLE_RESOURCE_UPDATE_CONFIG_DATA, initialValues,
                    FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID + "=?", new String[]{String.valueOf(resourceUpdateData.getUpdateRequestId())});
            // Insert only when no row with this request id exists. A constraint conflict on insert
            // is ignored without error.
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
        // Returns null on any failure but an empty list when no schedule matches.
        try {
            List<KeyBundle> keyBundles = new ArrayList<>();
            StringBuilder placeholders = new StringBuilder();
            String[] selectionArgs = new String[scheduleIds.size()];
            // Same placeholder scheme as getResourceExceptions: one "?" per id, with the values
            // bound as strings.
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

            // There is no ORDER BY here, so the bundles come back in whatever order SQLite
            // produces. Unlike the exceptions query, callers must not rely on any ordering.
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

                    // Rows whose schedule id is 0 are skipped. This includes a NULL id, because
                    // getInt returns 0 for a NULL field. The primary id at index 0 is selected but
                    // never read.
                    if (resourceScheduleId != 0) {
                        KeyBundle keyBundle = new KeyBundle();
                        keyBundle.setMinLength(resourceScheduleId);
                        keyBundle.setMaxLength(resourceScheduleRuleId);
                        keyBundle.setPrefix(resourceScheduleRuleName);
                        keyBundle.setSuffix(resourceScheduleRuleStartingDay);
                        keyBundle.setFormat(resourceScheduleRuleEndDay);
                        keyBundle.setPattern(resourceScheduleRuleStartingTime);
                        keyBundle.setHint(resourceScheduleRuleEndTime);
                        // Every bundle gets the same list instance. A change made through one
                        // bundle's entries shows up in all the others and in the caller's list.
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
    public void saveResourceConfigTlv(ResourceUpdateData.ResourceConfigTlv resourceConfigASCII) {
        // Insert-only. If a table constraint makes this row conflict with a stored one, the stored
        // row stays as it was and the new values are discarded. Nothing reports this to the
        // caller.
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID, AppUtil.toBase64String(resourceConfigASCII.getResourceId()));
            initialValues.put(FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID,
                    resourceConfigASCII.getUpdateRequestId());
            initialValues.put(KEY_RESOURCE_CONFIG_TLV_ID, resourceConfigASCII.getTlvId());
            initialValues.put(KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER, resourceConfigASCII.getOrderNumber());
            // The TLV bytes are stored as Base64 text, like the other byte fields in this class.
            initialValues.put(KEY_RESOURCE_CONFIG_TLV, AppUtil.bytesToBase64(resourceConfigASCII.getTlv()));
            initialValues.put(KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE,
                    resourceConfigASCII.getDeliveryReceiptFromResource());
            initialValues.put(KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER, resourceConfigASCII.getDeliveryStatusToServer());
            sqLiteDatabase.insertWithOnConflict(TABLE_RESOURCE_CONFIG_TLV, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Returns the stored type of one resource, or 0 when no row matches or the query fails.
     * Because a lookup failure also yields 0, callers cannot tell it apart from a real type 0.
     */
    public int getUserResourceType(String userResourceId) {
        int userResourceType = 0;
        try {
            // A null id cannot be bound as a selection argument. Android throws
            // IllegalArgumentException, the catch block logs it, and the method returns 0.
            Cursor cursor = getReadableDatabase().query(TABLE_USER_RESOURCES, new String[]{KEY_USER_RESOURCE_ID, KEY_USER_RESOURCE_TYPE},
                    KEY_USER_RESOURCE_ID + "=?", new String[]{userResourceId}, null, null, null, null);

            // If several rows share the id, every row is visited and the last row's type is the
            // one returned.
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
     * Records the latest access outcome for one resource. Unlike the other save methods here, this
     * one tries the insert first and falls back to an update. The maintenance flag is stored as 1
     * or 0, which the getInt(...) != 0 pattern used elsewhere in this class turns back into a
     * boolean.
     */
    public void saveResourceAccessLog(String resourceId, long accessTime, int accessStatus, int errorCode, boolean maintenanceFailed) {
        try {
            SQLiteDatabase accessLogDatabase = getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put(FOREIGN_KEY_RESOURCE_ACCESS_LOG, resourceId);
            initialValues.put(KEY_RESOURCE_ACCESS_DATE_INT, accessTime);
            initialValues.put(KEY_RESOURCE_ACCESS_STATUS_INT, accessStatus);
            initialValues.put(KEY_RESOURCE_ACCESS_ERROR_REASON, errorCode);
            // Written as an explicit 1 or 0 so the column holds an integer and not a boolean
            // object.
            initialValues.put(KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED, maintenanceFailed ? 1 : 0);
            // An ignored insert returns -1; the existing row is updated instead.
            int updates = (int) accessLogDatabase.insertWithOnConflict(TABLE_RESOURCE_ACCESS_LOG, null,
                    initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            // The update that follows writes to every row whose resource id matches, not to a
            // single row. All of them get the new time, status, error code and maintenance flag.
            if (updates == -1) {
                accessLogDatabase.update(TABLE_RESOURCE_ACCESS_LOG, initialValues,
                        FOREIGN_KEY_RESOURCE_ACCESS_LOG + "=?", new String[]{resourceId});
            }
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Upserts one update request location for the current user, keyed on user email plus location
     * id.
     */
    public void saveUpdateRequestLocation(UpdateReqLocation updateRequestLocations) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues initialValues = new ContentValues();

            initialValues.put(FOREIGN_KEY_UPDATE_REQ_LOCATION, getUserEmail());
            // The location id is stored and matched as text, so both this value and the update's
            // selection argument have to use the same String.valueOf form. For example, id 7
            // becomes "7" in both places.
            initialValues.put(KEY_UPDATE_REQ_LOCATION_ID, String.valueOf(updateRequestLocations.getLocationId()));
            initialValues.put(KEY_UPDATE_REQ_LOCATION_NAME, updateRequestLocations.getLocationName());
            initialValues.put(KEY_UPDATE_REQ_LOCATION_ADDRESS, updateRequestLocations.getAddress());
            initialValues.put(KEY_UPDATE_REQ_LOCATION_CITY, updateRequestLocations.getCity());
            initialValues.put(KEY_UPDATE_REQ_LOCATION_COUNTRY, updateRequestLocations.getCountry());
            // Numeric coordinates and the pending update count are stored as their String.valueOf
            // text. For example, latitude 48.1 becomes "48.1", so readers have to parse these
            // fields back into numbers.
            initialValues.put(KEY_UPDATE_REQ_LOCATION_LATITUDE, String.valueOf(updateRequestLocations.getLatitude()));
            initialValues.put(KEY_UPDATE_REQ_LOCATION_LONGITUDE, String.valueOf(updateRequestLocations.getLongitude()));
            initialValues.put(KEY_UPDATE_REQ_LOCATION_ZIP_CODE, updateRequestLocations.getZipCode());
            initialValues.put(KEY_UPDATE_REQ_LOCATION_PENDING_UPDATES, String.valueOf(updateRequestLocations.getPendingUpdates()));

            int updates = sqLiteDatabase.update(TABLE_UPDATE_REQ_LOCATION, initialValues,
                    FOREIGN_KEY_UPDATE_REQ_LOCATION + "=? AND " + KEY_UPDATE_REQ_LOCATION_ID + "=?",
                    new String[]{getUserEmail(), String.valueOf(updateRequestLocations.getLocationId())});

            // Insert only when the update matched nothing. An insert blocked by a constraint is
            // dropped without error.
            if (updates == 0) {
                sqLiteDatabase.insertWithOnConflict(TABLE_UPDATE_REQ_LOCATION, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception exception) {
            AppUtil.logError(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Returns every stored resource type regardless of owner. The query does not filter on the
     * owner email that saveResourceType writes.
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
                    // The has/is columns are read with getInt(...) != 0, matching how
                    // saveResourceType writes the booleans. A NULL in any of them reads as false.
                    boolean hasPin = cursor.getInt(8) != 0;
                    boolean hasAnyUserMode = cursor.getInt(9) != 0;
                    String friendlyName = cursor.getString(10);
                    boolean isWifiEnabled = cursor.getInt(11) != 0;
                    String imageUrl = cursor.getString(12);
                    boolean isBatteryPowered = cursor.getInt(13) != 0;

                    // Rows without a manufacturer name are skipped. The primary id at index 0 is
                    // selected but never read.
                    if (manufacturerName != null) {
                        ResourceFlags resourceFlags = new ResourceFlags();
                        resourceFlags.setFirstName(manufacturerName);
                        resourceFlags.setLastName(modelName);
                        resourceFlags.setEmail(description);
                        resourceFlags.setEnabled(hasNfc);
                        resourceFlags.setVisible(hasBle);
                        resourceFlags.setLocked(hasSoftToken);
                        resourceFlags.setArchived(hasSequence);
                        resourceFlags.setDeleted(hasPin);
                        resourceFlags.setVerified(hasAnyUserMode);
                        resourceFlags.setPhone(friendlyName);
                        resourceFlags.setAdmin(isWifiEnabled);
                        resourceFlags.setCity(imageUrl);
                        resourceFlags.setGuest(isBatteryPowered);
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
}
