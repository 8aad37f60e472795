/*
 * Holds the parts of an SQL select (table, columns, named conditions, grouping, ordering) and
 * turns them into SQL. Callers get a QueryBuilderConfig from builder() or copyBuilder(), which
 * works on its own copy of the source query. They set parts through its chained methods, then call
 * build() to join the conditions into where and whereArgs. The built object supplies where and
 * whereArgs to query calls, and buildQuery() renders the whole statement as text.
 */
package net.evvivo.daaper.model;

import android.database.sqlite.SQLiteQueryBuilder;

import net.evvivo.util.KeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryBuilder
{
	private static final String TAG = QueryBuilder.class.getSimpleName();
	
	String table;
	String customQuery;
	boolean distinct;
	public String[] columns;
	String groupBy;
	String having;
	String orderBy;
	String where;
    public String[] whereArgs;
    List<String> extraArgs;
	
	/**
	 * Each key maps to a clause and the arguments for its ? markers; putting an existing key
	 * replaces that condition.
	 */
	final Map<String, Map.Entry<String, ? extends Collection<String>>> conditions =
	    new HashMap<String, Map.Entry<String, ? extends Collection<String>>>();

	public static final class QueryBuilderConfig
	{
	    QueryBuilder query;
	    
	    private QueryBuilderConfig()
	    {
	        this(new QueryBuilder());
	    }
	    
	    private QueryBuilderConfig(QueryBuilder config)
	    {
	        query = new QueryBuilder(config);
	    }
	    
	    public final QueryBuilderConfig from(String name)
	    {
	        query.table = name;
	        return this;
	    }
	    
	    public final QueryBuilderConfig distinct()
	    {
	        query.distinct = true;
	        return this;
	    }
	    
	    public final QueryBuilderConfig columns(String[] columns)
	    {
	        query.columns = columns;
	        return this;
	    }
	    
	    public final QueryBuilderConfig orderBy(String value)
	    {
	        query.orderBy = value;
	        return this;
	    }
	    
	    public final QueryBuilderConfig groupBy(String value)
	    {
	        query.groupBy = value;
	        return this;
	    }
	    
	    public final QueryBuilderConfig setExtraArgs(List<String> args)
	    {
	        query.extraArgs = args;
	        return this;
	    }
	    
	    /**
	     * The varargs become the condition's argument list; a clause without markers can be given
	     * none.
	     */
	    public final QueryBuilderConfig addCondition(String key, String condition, String...args)
	    {
	        addCondition(key, condition, Arrays.asList(args));
	        return this;
	    }
	    
		public final <T extends Collection<String>> QueryBuilderConfig addCondition(
			String key, String condition, T args)
		{
			KeyValue<String, T> value = new KeyValue<String, T>(condition, args);
			query.conditions.put(key, value);
			return this;
		}
		
		public final QueryBuilderConfig removeCondition(String key)
		{
			query.conditions.remove(key);
			return this;
		}
		
		/**
		 * Returns the config's own query object, not a copy, so calls on this config after build
		 * also change the returned query.
		 */
		public final QueryBuilder build()
		{
			if (query.conditions.size() == 0 && query.extraArgs == null)
			{
				query.where = null;
				query.whereArgs = null;
			}
			else 
			{
				// Extra args go ahead of all condition args. Each clause and its args are appended
				// in the same pass, so the args stay in step with the ? markers whatever order the
				// HashMap gives. Example: "a = ?" with [x] and "b = ?" with [y] give "a = ? and b
				// = ?" with [x, y], or both swapped.
				List<String> selectionArgs = new ArrayList<String>();
                if (query.extraArgs != null) 
                {
                    selectionArgs.addAll(query.extraArgs);
                }
				StringBuilder whereClause = new StringBuilder();
				for (Map.Entry<String, ? extends Collection<String>> entry : query.conditions.values()) 
				{
					if (whereClause.length() > 0) 
					{
						whereClause.append(" and ");
					}
					whereClause.append(entry.getKey());        						
					Collection<String> params = entry.getValue();
					if (params != null)
					{
					    selectionArgs.addAll(params);
					}
				}
				
				// With extra args but no conditions, where ends up empty and whereArgs holds only
				// the extra args.
				query.where = whereClause.toString();
				query.whereArgs = selectionArgs.toArray(new String[selectionArgs.size()]);

				new StringBuilder("buildSelection: ").append(query.where);
			}
			
			return query;
		}
	}
	
	private QueryBuilder() { }
	
    /**
     * The arrays and the extra-args list are copied. The conditions map is new but shares its
     * entries and their argument collections with the source.
     */
    private QueryBuilder(QueryBuilder config)
	{
	    this();

	    this.distinct = config.distinct;
	    this.table = config.table;
	    this.customQuery = config.customQuery;
	    
	    if (config.columns != null) 
	    {
	        this.columns = new String[config.columns.length];
	        System.arraycopy(config.columns, 0, this.columns, 0, this.columns.length);
	    }
	    
	    this.groupBy = config.groupBy;
	    this.having = config.having;
	    this.orderBy = config.orderBy;
	    this.where = config.where;
	    
	    if (config.whereArgs != null)
	    {
            this.whereArgs = new String[config.whereArgs.length];
            System.arraycopy(config.whereArgs, 0, this.whereArgs, 0, this.whereArgs.length);
	    }
	    
	    if (config.extraArgs != null)
	    {
	        this.extraArgs = new ArrayList<String>(config.extraArgs);
	    }
	    
	    this.conditions.putAll(config.conditions);
	}
	
	public static final QueryBuilderConfig builder()
	{
	    return new QueryBuilderConfig();
	}
	
	public static final QueryBuilderConfig copyBuilder(QueryBuilder config)
	{
	    return new QueryBuilderConfig(config);
	}
	
	/**
	 * Without a custom query, the parts go to SQLiteQueryBuilder with no limit. With one, the
	 * clauses are appended: "SELECT * FROM t", where "a = ?" and orderBy "b" give "SELECT * FROM t
	 * WHERE a = ? ORDER BY b". That path ignores having, and whereArgs are never put into the
	 * text.
	 */
	public final String buildQuery()
	{
	    String query;
	    if (customQuery == null)
	    {
            query = SQLiteQueryBuilder.buildQueryString(distinct, table, columns, where, groupBy, having, orderBy, null);
	    }
	    else
	    {
			String whereClause = "";
			if (where != null && where.length() != 0)
			{
				whereClause = " WHERE " + where;
			}
			if (groupBy != null)
			{
				whereClause = String.format("%s GROUP BY %s", whereClause, groupBy);
			}
			if (orderBy != null)
			{
				whereClause = String.format("%s ORDER BY %s", whereClause, orderBy);
			}
			
            query = customQuery + whereClause;
	    }
	    
	    return query;
	}
}
