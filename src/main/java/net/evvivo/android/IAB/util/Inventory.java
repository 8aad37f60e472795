/*
 * Holds product listing details and purchases in two maps keyed by string, and lists the SKUs of
 * stored purchases that match a given item type.
 */
package net.evvivo.android.IAB.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchases.
 */
public final class Inventory {

    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
    
    Inventory() { }
  
    /**
     * Scans only purchase values, so SKUs with details but no purchase are left out; order follows
     * the HashMap and is unspecified.
     */
    final List<String> getSkusByType(String type) {
  	List<String> result = new ArrayList<String>();
  	for (Purchase p: purchaseMap.values()) {
  	    if (p.itemType.equals(type)) result.add(p.sku);
  	}
  	return result;
    }

}
