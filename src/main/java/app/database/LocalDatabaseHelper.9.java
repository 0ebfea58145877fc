package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ble.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

abstract class LocalDatabaseHelper extends SQLiteOpenHelper {


    /**
     * Save or update resource maintenance data
     * @param eventLog EventLog object including resource maintenance values
     */
    public void saveResourceMaintenanceData(EventLog eventLog, String status, String serverResponse, long sendingTime){
        try{
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // If the table does not exist, nothing is written and no error is logged.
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
                    // Runs only when the update matched no row. CONFLICT_IGNORE makes a constraint
                    // clash skip the insert and return -1 instead of throwing, so such a log is
                    // silently not stored.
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
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            // All deletes share one try and no transaction, so if one throws, later tables keep
            // their rows while earlier ones stay cleared.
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
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME", date);
            // An unknown resource id matches no row, and nothing is inserted.
            db.update("TABLE_USER_RESOURCES", values, "KEY_USER_RESOURCE_ID=?", new String[]{resourceId});
        }catch (Exception e){
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }


    /**
     * Read the access logs of a resource
     */
    public List<ResourceStatus> getResourceAccessLogs(String resourceId){
        try{
            List<ResourceStatus> list = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            String ORDER = "KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID";

            Cursor cursor = db.query("TABLE_RESOURCE_ACCESS_LOG", new String[]{ORDER, "KEY_RESOURCE_ACCESS_DATE_INT", "KEY_RESOURCE_ACCESS_STATUS_INT", "KEY_RESOURCE_ACCESS_ERROR_REASON", "KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED", "FOREIGN_KEY_RESOURCE_ACCESS_LOG"},
                    "FOREIGN_KEY_RESOURCE_ACCESS_LOG=?", new String[]{resourceId}, null, null, null, null);
            if(cursor.moveToFirst()){
                do{
                    // Rows whose primary id is null are skipped.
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
            // Returns null on any failure, but an empty list when the resource simply has no logs;
            // callers must handle both.
            return null;
        }
    }


    /**
     * Save reservation pending server update flag
     */
    public void setReservationPendingServerUpdate(String resourceId, String flag){
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE", flag);
            db.update("TABLE_USER_RESOURCES", values, "KEY_USER_RESOURCE_ID=?", new String[]{resourceId});
        }catch (Exception e){
            AppUtil.logError("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    LocalDatabaseHelper(Context context) {
        // Raising the version number makes SQLiteOpenHelper call onUpgrade on existing installs.
        super(context, "OBLENEX_USER_DATABASE", null, 26);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs before onCreate, onUpgrade and onOpen, so foreign keys are also
        // enforced during schema creation and upgrades.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onOpen(SQLiteDatabase db){
        db.execSQL("PRAGMA foreign_keys = 1;");
    }
}
