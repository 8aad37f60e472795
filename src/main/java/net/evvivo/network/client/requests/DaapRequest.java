/*
 * Query builder for DAAP paths: build appends session-id and revision-id when nonzero and a meta
 * parameter joined from addCodes, then delegates to QueryBuilder.build.
 */
package net.evvivo.network.client.requests;

import net.evvivo.network.client.http.QueryBuilder;
import net.evvivo.network.protocol.daap.DaapCode;

public class DaapRequest extends QueryBuilder
{
	private StringBuilder params;
	private long sessionId;
	private long revisionId;
	
	/**
	 * Routes through addParamRaw to QueryBuilder's version; the private helpers call super, so the
	 * overrides do not recurse.
	 */
	@Override
	public final QueryBuilder appendParam(String name, String value, boolean needsEscaped)
	{
		return addParamRaw(name, value, needsEscaped);
	}

	@Override
	public final QueryBuilder addParam(String name, String value)
	{
		return addEncodedParam(name, value);
	}
	
	public DaapRequest(String baseContext, long sessionId, long revisionId)
	{
		super(baseContext);
		this.sessionId = sessionId;
		this.revisionId = revisionId;
	}
	
	public DaapRequest()
	{
		this("", 0, 0);
	}
	
	public DaapRequest(String baseContext, long sessionId)
	{
		this(baseContext, sessionId, 0l);
	}
	
	public final DaapRequest addCodes(DaapCode ... codes)
	{
		for (DaapCode code : codes)
		{
			if (params == null)
			{
				params = new StringBuilder();
			}
			// Each code gets a leading comma that build strips: codes a and b give ",a,b", sent as
			// meta=a,b.
			params.append(",");
			params.append(code.codeName);
		}
		
		return this;
	}
	
	public final DaapRequest addEncodedParam(String name, String value)
	{
		return (DaapRequest)super.addParam(name, value);
	}

	private DaapRequest addParamRaw(String name, String value, boolean needsEscaped)
	{
		return (DaapRequest)super.appendParam(name, value, needsEscaped);
	}
	
	@Override
	public final String build()
	{
		// A zero id means none and adds no parameter.
		if (sessionId != 0l)
		{
			addEncodedParam("session-id", String.valueOf(sessionId));
		}
		
		if (revisionId != 0l)
		{
			addEncodedParam("revision-id", String.valueOf(revisionId));
		}
		
		if (params != null && params.length() != 0)
		{
			params.deleteCharAt(0);
			// Sent with needsEscaped false, unlike the ids, which go through addEncodedParam.
			addParamRaw("meta", params.toString(), false);
		}
		
		return super.build();
	}
}
