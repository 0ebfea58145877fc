package app.database;

import android.content.Context;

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
}
