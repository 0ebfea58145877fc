package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PreferenceStore extends LocalDatabaseHelper
{
    private static PreferenceStore instance = null;


    /**
     * Builds the instance once from the application context, so the singleton holds no activity or
     * service context.
     */
    public static PreferenceStore getInstance( Context context )
    {
        if( instance == null )
        {
            instance = new PreferenceStore( context.getApplicationContext() );
        }

        return instance;
    }

    private PreferenceStore( Context context )
    {
        super( context );
    }

    /**
     * No migration steps are kept for older schema versions: the tables are dropped, newest first
     * so that children go before the tables they reference, and created again by onCreate.
     */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        Cursor cursor = db.rawQuery( "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'TABLE_%' ORDER BY rowid DESC", null );
        while( cursor.moveToNext() )
        {
            db.execSQL( "DROP TABLE IF EXISTS " + cursor.getString( 0 ) );
        }
        cursor.close();
        onCreate( db );
    }
}
