/*
 * Supplies the numeric code that ItemStream compares with its head code.
 */
package net.evvivo.network.client.requests;

public interface CodeSource 
{
	public int getCode();
}
