/*
 * Parses one product listing from a JSON string, keeping the raw text and the item type it was
 * requested under.
 */
package net.evvivo.android.IAB.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public final class SkuDetails {
    String itemType;
   	String productId;
   	String type;
   	String price;
   	String title;
   	String description;
   	String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(this.json);
        // optString returns its fallback for a missing key instead of throwing, so only malformed
        // JSON makes the constructor throw JSONException.
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public final String toString() {
        return "SkuDetails:" + this.json;
    }

}
