/*
 * Plain holder for one setting: an enabled flag and a string value.
 */
package net.evvivo.lib.config;

public class Setting {
	public boolean enabled;
	public String value;
}
