/*
 * Contract for an openable database handle: open it before getDatabase and close it afterwards;
 * isOpen reports which state it is in.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public interface DatabaseAccess
{
    public void open();
    public void close();
    public boolean isOpen();
    public SQLiteDatabase getDatabase();
    public Context getContext();
}
