/*
 * Manages the SQLite table of ships keyed by MMSI and caches one open handle in a public field.
 * getWritableDatabase reuses that handle while it is open and writable. Otherwise it opens or
 * creates the file, brings the schema to version 2 in one transaction and swaps the new handle in.
 * Caught failures are logged and return null.
 */
package app.track;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.files.Logger2;

public class ShipDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Returned while open and writable; replaced on each reopen.
	 */
	public SQLiteDatabase database = null;
	public String name;
	
	public ShipDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, null, version);
		this.name = name;
	}
	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase()
	{
	    if(database != null && database.isOpen() && !(database.isReadOnly()))
	    {
	        return database;
	    }
		SQLiteDatabase result = null;
		try
		{
			// Uses name directly as the file path instead of the superclass's own open logic.
			result = SQLiteDatabase.openOrCreateDatabase(name, null);
		}
		catch(StackOverflowError e2)
	    {
			Logger2.logError("SynoVia", e2.getLocalizedMessage());
	        if(result != null)
			{
				result.close();
			}
		    return null;
	    }
		catch(Exception e3)
	    {
			Logger2.logError("==SynoVia==", e3.getMessage());
		    return null;
	    }
		try
		{
		    int version = result.getVersion();
		    // A stored version above 2 passes through the transaction unchanged; only 0 and 1 are
		    // migrated, e.g. 1 runs onUpgrade(db, 1, 2) and then stamps 2.
		    if(version != DATABASE_VERSION)
		    {
		    	result.beginTransaction();
				try
				{
			        if(version == 0)
			        {
			            onCreate(result);
			            result.setVersion(DATABASE_VERSION);
			        } else
			        if(version < DATABASE_VERSION)
			        {
			            onUpgrade(result, version, DATABASE_VERSION);
			            result.setVersion(DATABASE_VERSION);
			        }
					result.setTransactionSuccessful();
				}
				finally
				{
					result.endTransaction();
				}
		    }
		}
		catch(SQLiteException sqle)
	    {
	        Logger2.logError("--SynoVia---", sqle.getMessage());
	        if(result != null)
			{
				result.close();
			}
		    return null;
	    }
		catch(StackOverflowError e2)
	    {
			Logger2.logError("SynoVia", e2.getLocalizedMessage());
	        if(result != null)
			{
				result.close();
			}
		    return null;
	    }
		catch(Exception e3)
	    {
			Logger2.logError("SynoVia", e3.getLocalizedMessage());
	        if(result != null)
			{
				result.close();
			}
		    return null;
	    }
		catch(Throwable t)
		{
			if(result != null)
			{
				result.close();
			}
			// Other errors still close the new handle but propagate to the caller.
			throw t;
		}
		// Reached only when the cached handle was missing, closed or read-only; the old handle is
		// closed before being replaced, ignoring errors.
		if(database != null)
		{
            try
			{
				database.close();
			}
			catch(Exception e4) { }
		}
		database = result;
		return result;
	}
	  
	private static final int DATABASE_VERSION = 2;
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE ships" +
			" ( mmsi TEXT PRIMARY KEY, name TEXT default '', callsign TEXT default ''" +
			", type INTEGER default 0, length INTEGER default 0, width INTEGER default 0, grp INTEGER default 0, time INTEGER default 0 )");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ships_idx ON ships ( mmsi )");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int version, int newVersion)
	{
		if(version < 2)
		{
		    Cursor c = null;
		    boolean found = false;
		    try
		    {
		        c = db.rawQuery("select * from ships limit 1", null);
		        // getColumnIndexOrThrow throws when grp is missing, and the empty catch leaves
		        // found false.
		        if(c != null && c.getColumnIndexOrThrow("grp") != -1)
		        {
		            found = true;
		        }
		    }
		    catch(Exception e) { } finally
		    {
		        if(c != null)
		        {
		            c.close();
		        }
		    }
		    if(!found)
		    {
		        // Adds grp only when it is absent, so a table that already has the column is not
		        // altered again.
		        db.execSQL("ALTER TABLE ships ADD grp INTEGER default 0; ");
		    }
		}
		
	}

}
