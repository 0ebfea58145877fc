package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ble.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

// Local SQLite storage for user resources and their pin codes, schedules, exceptions and tokens.
abstract class LocalDatabaseHelper extends SQLiteOpenHelper {
	// Table names
    private static final String TABLE_USER_RESOURCES = "TABLE_USER_RESOURCES";
    private static final String TABLE_USER_RESOURCES_TOKEN = "TABLE_USER_RESOURCES_TOKEN";

    /**
     * The owner column of the resources table is matched against the caller's foreignUser value in
     * saveUserResource.
     */
    private static final String FOREIGN_KEY_USER_RESOURCE = "FOREIGN_KEY_USER_RESOURCE";

    /**
     * The token table links to its resource through this column, which holds the resource id
     * rather than a user.
     */
    private static final String FOREIGN_KEY_USER_RESOURCE_TOKEN = "FOREIGN_KEY_USER_RESOURCE_TOKEN";

    /**
     * Each constant's value is the column name used in stored databases. Changing a value breaks
     * reads of existing data unless the schema is migrated too.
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

    private static final String KEY_USER_RESOURCE_TOKEN = "KEY_USER_RESOURCE_TOKEN";
    private static final String KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS = "KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS";
    private static final String KEY_USER_RESOURCE_TOKEN_NOT_BEFORE = "KEY_USER_RESOURCE_TOKEN_NOT_BEFORE";
    private static final String KEY_USER_RESOURCE_TOKEN_NOT_AFTER = "KEY_USER_RESOURCE_TOKEN_NOT_AFTER";
    private static final String KEY_USER_RESOURCE_TOKEN_SCHEDULE_ID = "KEY_USER_RESOURCE_TOKEN_SCHEDULE_ID";
    private static final String KEY_USER_RESOURCE_TOKEN_EXCEPTION_GROUP_ID = "KEY_USER_RESOURCE_TOKEN_EXCEPTION_GROUP_ID";

    private static final String TABLE_RESOURCE_PIN_CODE = "TABLE_RESOURCE_PIN_CODE";
    /**
     * Pins link to their resource by resource id in this column.
     */
    private static final String FOREIGN_KEY_RESOURCE_PIN_CODE = "FOREIGN_KEY_RESOURCE_PIN_CODE";
    private static final String KEY_RESOURCE_PIN_CODE_CONTENT = "KEY_RESOURCE_PIN_CODE_CONTENT";
    private static final String KEY_RESOURCE_PIN_CODE_VERSION = "KEY_RESOURCE_PIN_CODE_VERSION";
    private static final String KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS = "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS";

    private static final String TABLE_RESOURCE_SCHEDULE = "TABLE_RESOURCE_SCHEDULE";
    /**
     * Schedules and exceptions are owned by the value getUserEmail returns, not by a resource id.
     */
    private static final String FOREIGN_KEY_RESOURCE_SCHEDULE = "FOREIGN_KEY_RESOURCE_SCHEDULE";
    private static final String KEY_RESOURCE_SCHEDULE_ID = "KEY_RESOURCE_SCHEDULE_ID";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_ID = "KEY_RESOURCE_SCHEDULE_RULES_ID";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_NAME = "KEY_RESOURCE_SCHEDULE_RULES_NAME";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY = "KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_END_DAY = "KEY_RESOURCE_SCHEDULE_RULES_END_DAY";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME = "KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME";
    private static final String KEY_RESOURCE_SCHEDULE_RULES_END_TIME = "KEY_RESOURCE_SCHEDULE_RULES_END_TIME";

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
     * Collects only pins whose delivery status is NOT_DELIVERED. With no such rows it still
     * returns an object with an empty list and a null version. It returns null only when an
     * exception was logged.
     */
    public ResourceAuth getResourcePinCode(String resourceId) {
        try {
            ResourceAuth pinCode = new ResourceAuth();
            List<String> pinCodes = new ArrayList<String>();
            String pinVersion = null;

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_RESOURCE_PIN_CODE, new String[]{KEY_RESOURCE_PIN_CODE_CONTENT, KEY_RESOURCE_PIN_CODE_VERSION},
                FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND " + KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS + "=?", new String[]{resourceId, String.valueOf("NOT_DELIVERED")}, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    // Rows with null pin content are skipped and do not change the version.
                    if (cursor.getString(0) != null) {
                        pinCodes.add(cursor.getString(0));
                        // The version is overwritten on every kept row, so the result carries the
                        // version of the last row the cursor returns.
                        pinVersion = cursor.getString(1);
                    }
                } while (cursor.moveToNext());
            }

            pinCode.setResourceId(resourceId);
            pinCode.setPinCodes(pinCodes);
            pinCode.setVersion(pinVersion);

            cursor.close();

            return pinCode;
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Writes one row per pin, all sharing the resource id, version and delivery status. An empty
     * pin list writes nothing. Nothing is written unless the pin code table already exists.
     */
    public void saveResourcePinCode(ResourceAuth pinCode, String deliveryStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (hasTable(TABLE_RESOURCE_PIN_CODE)) {
                for (String pin : pinCode.getPinCodes()) {
                    // The same ContentValues is reused for each pin; every key is set again on
                    // each pass, so no value carries over from the previous pin.
                    values.put(FOREIGN_KEY_RESOURCE_PIN_CODE, pinCode.getResourceId());
                    values.put(KEY_RESOURCE_PIN_CODE_CONTENT, pin);
                    values.put(KEY_RESOURCE_PIN_CODE_VERSION, pinCode.getVersion());
                    values.put(KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS, deliveryStatus);

                    // insertWithOnConflict returns -1 when a constraint rejects the row. The
                    // update that follows then rewrites the existing row for this resource,
                    // version and pin, which is how a pin's delivery status gets changed.
                    long insert = db.insertWithOnConflict(TABLE_RESOURCE_PIN_CODE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    if (insert == -1) {
                        db.update(TABLE_RESOURCE_PIN_CODE, values, FOREIGN_KEY_RESOURCE_PIN_CODE + "=? AND " +
                                KEY_RESOURCE_PIN_CODE_VERSION + "=? AND " + KEY_RESOURCE_PIN_CODE_CONTENT + "=?", new String[]{pinCode.getResourceId(), pinCode.getVersion(), pin});
                    }
                }
            }
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Returns only rows whose type column equals 1, as an empty list when none match, and null if
     * any step throws. Each row also runs further token queries through loadResourceTokens and
     * getUserResourceTokens.
     */
    public List<DbResource> getTypeOneUserResources() {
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
                    // These indexes follow the projection order above, which differs from the one
                    // in getUserResourceById. Adding or moving a column means renumbering every
                    // read below.
                    String resourceId = cursor.getString(0);
                    String macAddress = cursor.getString(1);
                    String description = cursor.getString(2);
                    String address = cursor.getString(3);
                    String latitude = cursor.getString(4);
                    String longitude = cursor.getString(5);
                    String serialNumber = cursor.getString(6);
                    String additionalInfo = cursor.getString(7);
                    // The soft token flag is stored from a boolean, so any nonzero value reads
                    // back as true.
                    boolean softToken = (cursor.getInt(8) != 0);
                    String locationName = cursor.getString(9);
                    String floorInformation = cursor.getString(10);
                    String doorId = cursor.getString(11);
                    int type = cursor.getInt(12);
                    int reservationStatus = cursor.getInt(13);
                    String expiryTime = cursor.getString(14);
                    // Column 15 is read and its value dropped, so the pending-update flag never
                    // reaches the returned resource.
                    cursor.getString(15);
                    String reservationOperationMode = cursor.getString(16);
                    int accountId = cursor.getInt(17);
                    String accountName = cursor.getString(18);
                    String supportEmail = cursor.getString(19);
                    String supportNumber = cursor.getString(20);
                    int locationId = cursor.getInt(21);

                    // Rows with a null resource id are skipped rather than returned as empty
                    // resources.
                    if (resourceId != null) {
                        DbResource resource = new DbResource();
                        resource.setMacAddress(macAddress);
                        resource.setResourceId(resourceId);
                        resource.setDescription(description);
                        resource.setRealAddress(address);
                        resource.setLocationName(locationName);
                        resource.setFloorInformation(floorInformation);
                        resource.setDoorId(doorId);
                        resource.setLatitude(latitude);
                        resource.setLongitude(longitude);
                        resource.setSerialNumber(serialNumber);
                        resource.setAdditionalInfo(additionalInfo);
                        resource.setValidityWindows(loadResourceTokens(resourceId));
                        // The best entry is chosen from this resource's stored tokens, so tokens
                        // must be saved before this read to be considered.
                        resource.setBestEntry(AppUtil.selectBestEntry(resourceId, getUserResourceTokens(resourceId)));
                        resource.setSoftToken(softToken);
                        resource.setType(type);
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
     * Upsert keyed on the owner and resource id: update first, and insert only when no row
     * matched. Saving the same resource twice leaves one row with the newer values.
     */
    public void saveUserResource(String foreignUser, DbResource resource) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(FOREIGN_KEY_USER_RESOURCE, foreignUser);
            values.put(KEY_USER_RESOURCE_ID, resource.getResourceId());
            values.put(KEY_USER_RESOURCE_SERIAL_NUMBER, resource.getSerialNumber());
            values.put(KEY_USER_RESOURCE_MAC_ADDRESS, resource.getMacAddress());
            values.put(KEY_USER_RESOURCE_DESCRIPTION, resource.getDescription());
            values.put(KEY_USER_RESOURCE_ADDITIONAL_INFO, resource.getAdditionalInfo());
            values.put(KEY_USER_RESOURCE_REAL_ADDRESS, resource.getRealAddress());
            values.put(KEY_USER_RESOURCE_LOCATION_NAME, resource.getLocationName());
            values.put(KEY_USER_RESOURCE_FLOOR_INFORMATION, resource.getFloorInformation());
            values.put(KEY_USER_RESOURCE_DOOR_ID, resource.getDoorId());
            // The key provider is stored here, but neither read method includes it in its
            // projection.
            values.put(KEY_USER_RESOURCE_KEY_PROVIDER, resource.getKeyProvider());
            values.put(KEY_USER_RESOURCE_LATITUDE, resource.getLatitude());
            values.put(KEY_USER_RESOURCE_LONGITUDE, resource.getLongitude());
            values.put(KEY_USER_RESOURCE_SOFT_TOKEN, resource.isSoftToken());
            values.put(KEY_USER_RESOURCE_TYPE, resource.getType());
            values.put(KEY_USER_RESOURCE_RESERVATION_STATUS, resource.getReservationStatus());
            values.put(KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME, resource.getReservationReleasingTime());
            values.put(KEY_RESOURCE_RESERVATION_OPERATION_MODE, resource.getReservationOperationMode());
            values.put(KEY_USER_RESOURCE_ACCOUNT_ID, resource.getAccountId());
            values.put(KEY_USER_RESOURCE_ACCOUNT_NAME, resource.getAccountName());
            values.put(KEY_USER_RESOURCE_SUPPORT_EMAIL, resource.getSupportEmail());
            values.put(KEY_USER_RESOURCE_SUPPORT_NUMBER, resource.getSupportNumber());
            values.put(KEY_USER_RESOURCE_LOCATION_ID, resource.getLocationId());

            int update = db.update(TABLE_USER_RESOURCES, values, FOREIGN_KEY_USER_RESOURCE + "=? AND " + KEY_USER_RESOURCE_ID + "=?", new String[]{foreignUser, resource.getResourceId()});
            if (update == 0) {
                // CONFLICT_IGNORE makes a rejected insert a silent no-op instead of an exception.
                db.insertWithOnConflict(TABLE_USER_RESOURCES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Returns an empty DbResource, not null, when no row matches; null means an exception was
     * logged. Callers must test a field to tell "not found" apart.
     */
    public DbResource getUserResourceById(String resourceId) {
        try {
            DbResource userResource = new DbResource();
            SQLiteDatabase db = this.getReadableDatabase();

            // This projection puts description at 1 and MAC address at 6, unlike
            // getTypeOneUserResources. The getString and getInt indexes below depend on this exact
            // order.
            Cursor cursor = db.query(TABLE_USER_RESOURCES, new String[]{KEY_USER_RESOURCE_ID, KEY_USER_RESOURCE_DESCRIPTION, KEY_USER_RESOURCE_REAL_ADDRESS, KEY_USER_RESOURCE_SERIAL_NUMBER,
                KEY_USER_RESOURCE_LATITUDE, KEY_USER_RESOURCE_LONGITUDE, KEY_USER_RESOURCE_MAC_ADDRESS, KEY_USER_RESOURCE_ADDITIONAL_INFO, KEY_USER_RESOURCE_SOFT_TOKEN, KEY_USER_RESOURCE_LOCATION_NAME, KEY_USER_RESOURCE_FLOOR_INFORMATION,
                    KEY_USER_RESOURCE_DOOR_ID, KEY_USER_RESOURCE_TYPE, KEY_USER_RESOURCE_RESERVATION_STATUS, KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME, KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE,
                    KEY_RESOURCE_RESERVATION_OPERATION_MODE, KEY_USER_RESOURCE_ACCOUNT_ID, KEY_USER_RESOURCE_ACCOUNT_NAME, KEY_USER_RESOURCE_SUPPORT_EMAIL, KEY_USER_RESOURCE_SUPPORT_NUMBER, KEY_USER_RESOURCE_LOCATION_ID},
                KEY_USER_RESOURCE_ID + "=?", new String[]{resourceId}, null, null, null, null);

            // The query is not limited to one user. If several rows share the id, each non-null
            // row overwrites the fields, so the last row returned wins.
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        // The id comes from the argument rather than the cursor; both are equal
                        // because the query filters on it.
                        userResource.setResourceId(resourceId);
                        userResource.setDescription(cursor.getString(1));
                        userResource.setRealAddress(cursor.getString(2));
                        userResource.setSerialNumber(cursor.getString(3));
                        userResource.setLatitude(cursor.getString(4));
                        userResource.setLongitude(cursor.getString(5));
                        userResource.setMacAddress(cursor.getString(6));
                        userResource.setResourceId(resourceId);
                        userResource.setAdditionalInfo(cursor.getString(7));
                        userResource.setValidityWindows(loadResourceTokens(resourceId));
                        userResource.setSoftToken(cursor.getInt(8) != 0);
                        userResource.setLocationName(cursor.getString(9));
                        userResource.setFloorInformation(cursor.getString(10));
                        userResource.setDoorId(cursor.getString(11));
                        userResource.setType(cursor.getInt(12));
                        userResource.setReservationStatus(cursor.getInt(13));
                        userResource.setReservationReleasingTime(cursor.getString(14));
                        // Index 15, the pending-update flag, is skipped here as well.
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
     * Upsert keyed on the current user's email, schedule id and rule id. Each rule of a schedule
     * is therefore its own row.
     */
    public void saveResourceSchedule(KeyBundle keyBundles) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(FOREIGN_KEY_RESOURCE_SCHEDULE, getUserEmail());
            values.put(KEY_RESOURCE_SCHEDULE_ID, keyBundles.getScheduleId());
            values.put(KEY_RESOURCE_SCHEDULE_RULES_ID, keyBundles.getRuleId());
            values.put(KEY_RESOURCE_SCHEDULE_RULES_NAME, keyBundles.getRuleName());
            values.put(KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY, keyBundles.getStartingDay());
            values.put(KEY_RESOURCE_SCHEDULE_RULES_END_DAY, keyBundles.getEndDay());
            // Start and end times are stored as their String.valueOf text. Lookups against these
            // columns must compare with that text form.
            values.put(KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME, String.valueOf(keyBundles.getStartingTime()));
            values.put(KEY_RESOURCE_SCHEDULE_RULES_END_TIME, String.valueOf(keyBundles.getEndTime()));

            // getUserEmail is called again for the where clause. It must return the same value as
            // above, or the update misses and a second row is inserted.
            int update = db.update(TABLE_RESOURCE_SCHEDULE, values, FOREIGN_KEY_RESOURCE_SCHEDULE + "=? AND " +
                KEY_RESOURCE_SCHEDULE_ID + "=? AND " + KEY_RESOURCE_SCHEDULE_RULES_ID + "=?", new String[] {getUserEmail(),
                String.valueOf(keyBundles.getScheduleId()), String.valueOf(keyBundles.getRuleId())});
            if (update == 0) {
                db.insertWithOnConflict(TABLE_RESOURCE_SCHEDULE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Returns the day ids of the current user's exceptions in the given group, converted to
     * strings. The list is empty when none match and null after a logged exception.
     */
    public List<String> getResourceExceptionIds(String groupId) {
        try {
            List<String> exceptionDays = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_RESOURCE_EXCEPTION, new String[]{KEY_RESOURCE_EXCEPTION_PRIMARY_ID, KEY_RESOURCE_EXCEPTION_DAY_ID}, FOREIGN_KEY_RESOURCE_EXCEPTION + "=? AND " +
                KEY_RESOURCE_EXCEPTION_GROUP_ID + "=?", new String[]{getUserEmail(), groupId}, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    // Rows with a null primary id are not counted.
                    if (cursor.getString(0) != null) {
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
     * Upsert keyed on the current user's email, group id and day id. Each day in a group is stored
     * as a separate row.
     */
    public void saveResourceException(KeyEntry keyExceptions) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(FOREIGN_KEY_RESOURCE_EXCEPTION, getUserEmail());
            values.put(KEY_RESOURCE_EXCEPTION_GROUP_ID, keyExceptions.getGroupId());
            values.put(KEY_RESOURCE_EXCEPTION_DAY_ID, keyExceptions.getDayId());
            values.put(KEY_RESOURCE_EXCEPTION_ACCOUNT_ID, keyExceptions.getAccountId());
            values.put(KEY_RESOURCE_EXCEPTION_DATE, keyExceptions.getDate());
            values.put(KEY_RESOURCE_EXCEPTION_DAY_NAME, keyExceptions.getDayName());
            values.put(KEY_RESOURCE_EXCEPTION_STARTING_TIME, keyExceptions.getStartingTime());
            values.put(KEY_RESOURCE_EXCEPTION_END_TIME, String.valueOf(keyExceptions.getEndTime()));

            int update = db.update(TABLE_RESOURCE_EXCEPTION, values, FOREIGN_KEY_RESOURCE_EXCEPTION + "=? AND " +
                KEY_RESOURCE_EXCEPTION_GROUP_ID + "=? AND " + KEY_RESOURCE_EXCEPTION_DAY_ID + "=?", new String[] {getUserEmail(),
                String.valueOf(keyExceptions.getGroupId()), String.valueOf(keyExceptions.getDayId())});
            if (update == 0) {
                db.insertWithOnConflict(TABLE_RESOURCE_EXCEPTION, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Returns null when no row has this MAC address. If several resources share it, the last
     * non-null id the cursor returns wins.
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
     * Upsert keyed on the resource id and the Base64 text of the token. Saving the same token
     * again updates its validity window and ids instead of adding a row.
     */
    public void saveUserResourceToken(TokenInfo bleToken) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FOREIGN_KEY_USER_RESOURCE_TOKEN, bleToken.getResourceId());
            values.put(KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS, bleToken.getMacAddress());
            // The token bytes are stored as Base64 text. The where clause below encodes the same
            // way, so both places must use the same encoding or updates never match.
            values.put(KEY_USER_RESOURCE_TOKEN, AppUtil.bytesToBase64(bleToken.getToken()));
            values.put(KEY_USER_RESOURCE_TOKEN_NOT_BEFORE, bleToken.getNotBefore());
            values.put(KEY_USER_RESOURCE_TOKEN_NOT_AFTER, bleToken.getNotAfter());
            values.put(KEY_USER_RESOURCE_TOKEN_SCHEDULE_ID, bleToken.getScheduleId());
            values.put(KEY_USER_RESOURCE_TOKEN_EXCEPTION_GROUP_ID, bleToken.getExceptionGroupId());

            int update = db.update(TABLE_USER_RESOURCES_TOKEN, values, FOREIGN_KEY_USER_RESOURCE_TOKEN + "=? AND " +
                KEY_USER_RESOURCE_TOKEN + "=?", new String[] {bleToken.getResourceId(), AppUtil.bytesToBase64(bleToken.getToken())});
            if (update == 0) {
                db.insertWithOnConflict(TABLE_USER_RESOURCES_TOKEN, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

}
