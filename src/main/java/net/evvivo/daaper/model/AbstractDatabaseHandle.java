/*
 * Wraps an SQLiteOpenHelper supplied by the subclass. open() creates the helper and its readable
 * database, and getWritableDatabase() opens the writable one on first use and caches it. close()
 * shuts the helper and drops both handles. The helper field doubles as the open flag, so both
 * database getters throw until open() has run.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbstractDatabaseHandle implements DatabaseAccess
{
    public SQLiteOpenHelper helper;
    public Context context;

    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;
    
    protected AbstractDatabaseHandle(Context context)
        
    {
        this.context = context;
    }

    @Override
    public void open()
    {
        helper = createHelper();
        readDb = helper.getReadableDatabase();
    }
    
    protected abstract SQLiteOpenHelper createHelper();
    
    @Override
    public final void close()
    {
        if (helper != null)
        {
            helper.close();
            helper = null;
            readDb = writeDb = null;
        }
    }

    @Override
    public final boolean isOpen()
    {
        return helper != null;
    }
    
    @Override
    public final Context getContext()
    {
        return context;
    }

    @Override
    public final SQLiteDatabase getDatabase() 
    {
        if (helper == null)
        {
            throw new IllegalStateException("database not open");
        }
        
        return readDb;
    }
	
	public final SQLiteDatabase getWritableDatabase()
	{
		if (helper == null)
        {
            throw new IllegalStateException("database not open");
        }
        
	    // Cached after the first call and cleared by close(), so repeated callers share one
	    // writable handle.
	    if (writeDb == null)
        {
            writeDb = helper.getWritableDatabase();
        }
        
        return writeDb;
	}
}
