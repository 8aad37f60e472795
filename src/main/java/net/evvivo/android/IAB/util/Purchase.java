/*
 * Parses one purchase's JSON into the fields IabHelper reads; the sku keys the inventory map.
 */
package net.evvivo.android.IAB.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it in INAPP_PURCHASE_DATA_LIST.
 */
public final class Purchase {
    String itemType;
    String sku;
    public String developerPayload;
    public int purchaseState;

    Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString and optInt give "" and 0 for a missing key, so only malformed JSON throws.
        this.sku = o.optString("productId");
        this.developerPayload = o.optString("developerPayload");
        this.purchaseState = o.optInt("purchaseState");
    }
}
