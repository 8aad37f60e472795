/*
 * Common base for one mlit entry, holding the id and title that the item handlers fill. getCode is
 * fixed to mlit for every subclass, and the label defaults to the title.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.daaper.model.Labeled;
import net.evvivo.network.protocol.daap.DaapCode;

public abstract class ListingItem extends Node implements Labeled {
	public int id;
	public String title;
	@Override
	public final int getCode() { return DaapCode.mlit.code; }
	public ListingItem(final int length) { super(length); }
	/**
	 * Album overrides this so that it also stores a separator-normalized copy of the title.
	 */
	public void setTitle(final String title) { this.title = title; }
	@Override
	public String getLabel() { return title; }
}
