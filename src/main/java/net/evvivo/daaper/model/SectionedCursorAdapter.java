/*
 * Gives a cursor list fast-scroll sections, built from section titles and per-section row counts.
 * buildIndex runs queryIndex on a LockedTask worker, which reads the subclass's sectionQuery into
 * a SectionIndex. The result comes back through setIndex, which replaces both arrays together. The
 * position lookups walk these counts, so they need setIndex to have run first.
 */
package net.evvivo.daaper.model;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.task.EventTracker;
import net.evvivo.task.LockedTask;

public abstract class SectionedCursorAdapter extends ItemCursorAdapter implements SectionIndexer
{
    private String[] sections;
    private int[] sectionCounts;
    
    public SectionedCursorAdapter(Context context) 
    {
        super(context);
    }
    
    @Override
    public Object[] getSections()
    {
        return sections;
    }

    /**
     * Sums the counts of the sections before sectionIndex; with counts [3, 5, 2], section 2 starts
     * at 3 + 5 = 8.
     */
    @Override
    public int getPositionForSection(int sectionIndex)
    {
        int position = 0;
        for (int i = 0; i < sectionIndex; ++i)
        {
            position += sectionCounts[i];
        }
        
        return position;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // With counts [3, 5, 2], position 6 stops at section 1, because section 2 only starts at
        // 8.
        int section = 0;
        // advance to the last section that starts at or before the position
        while (section + 1 < sections.length && getPositionForSection(section + 1) <= position)
        {
            ++section;
        }
        
        return section;
    }

    protected abstract String sectionQuery();

    /**
     * The values of sectionQuery's placeholders; none unless a subclass gives them.
     */
    protected String[] sectionArgs()
    {
        return null;
    }
    
    /**
     * Runs on the worker. It opens the given handle, reads one row per section and closes the
     * handle again. The query has to return columns named section and count, and the order of its
     * rows becomes the section order.
     */
    final SectionIndex queryIndex(DatabaseAccess[] args)
    {   
        DatabaseAccess database = args[0];
        database.open();
        
        Cursor cursor = database.getDatabase().rawQuery(sectionQuery(), sectionArgs());
        cursor.moveToFirst();
        
        int len = cursor.getCount();
        SectionIndex index = new SectionIndex();
        index.titles = new String[len];
        index.counts = new int[len];
        int sectionIndex = cursor.getColumnIndex("section");
        int countIndex = cursor.getColumnIndex("count");
        for (int i = 0; i < len; i++)
        {
            index.titles[i] = cursor.getString(sectionIndex);
            index.counts[i] = cursor.getInt(countIndex);
            cursor.moveToNext();
        }
        
        cursor.close();
        database.close();
        
        return index;
    }
    
    public final void setIndex(SectionIndex index)
    {
    	this.sections = index.titles; 
        this.sectionCounts = index.counts;
    }

    /**
     * Builds the section index from database in the background with worker; the result is stored
     * under token.
     */
    final void buildIndex(String token, EventTracker eventTracker, LockedTask.Worker worker, DatabaseAccess database)
    {
        LockedTask<DatabaseAccess, Void, SectionIndex> task =
            new LockedTask<DatabaseAccess, Void, SectionIndex>(eventTracker, token, TypeInterner.intern(new TypeToken<SectionIndex>() { }));
        task.worker = worker;
        task.resultListener = this::setIndex;
        task.executeLocked(new DatabaseAccess[] { database });
    }
    
    public static final class SectionIndex
    {
        String[] titles;
        int[] counts;
    }
}
