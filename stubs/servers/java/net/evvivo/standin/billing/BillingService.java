// Stands in for the Play Store's in-app billing service (version 3), which IabHelper binds to with
// the action com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: nothing is
// purchased, and the buy screen its buy intent leads to ends with the user backing out
// (RESULT_CANCELED, RESPONSE_CODE 1). Every managed product the app asks about is listed.
//
// Tests: BillingService billing = BillingService.install(application) before the app binds; after
// the app launched a buy intent, hand its activity billing.purchaseResult() as the result.
package net.evvivo.standin.billing;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.evvivo.android.IAB.util.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

public final class BillingService extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	private final Context context;
	private final Set<String> products = new LinkedHashSet<>();
	private String pendingSku;

	public BillingService(final Context context) {
		this.context = context;
	}

	/** A billing service the application's bindService reaches (through Robolectric). */
	public static BillingService install(final Application application) {
		BillingService service = new BillingService(application);
		Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND_ACTION).setPackage(STORE_PACKAGE),
				new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService"), service);
		return service;
	}

	@Override
	public int isBillingSupported(final int apiVersion, final String packageName, final String type) {
		// Only API version 3 is supported here, while the Play Store service also accepts later
		// versions.
		return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(final int apiVersion, final String packageName, final String type, final Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
		if (isBillingSupported(apiVersion, packageName, type) != 0 || skus == null) {
			answer.putInt("RESPONSE_CODE", skus == null ? 5 : 3);
			return answer;
		}
		ArrayList<String> details = new ArrayList<>();
		try {
			for (String sku : skus) {
				products.add(sku);
				details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "€1.99")
						.put("price_amount_micros", 1990000).put("price_currency_code", "EUR")
						.put("title", "Licence").put("description", "Unlocks the app").toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku, final String type,
			final String developerPayload) {
		Bundle answer = new Bundle();
		if (isBillingSupported(apiVersion, packageName, type) != 0) {
			answer.putInt("RESPONSE_CODE", 3);
			return answer;
		}
		products.add(sku);
		pendingSku = sku;
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage(STORE_PACKAGE)
				.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(final int apiVersion, final String packageName, final String type,
			final String continuationToken) {
		Bundle answer = new Bundle();
		if (isBillingSupported(apiVersion, packageName, type) != 0) {
			answer.putInt("RESPONSE_CODE", 3);
			return answer;
		}
		answer.putInt("RESPONSE_CODE", 0);
		// No purchase is ever listed and continuationToken is ignored, whereas the Play Store
		// lists the items the user owns.
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
		return answer;
	}

	/** the products the app asked about, in order */
	public synchronized Set<String> getProducts() {
		return new LinkedHashSet<>(products);
	}

	/**
	 * What the buy screen hands back for the pending buy intent: the user backs out (RESULT_CANCELED,
	 * RESPONSE_CODE 1); with no buy intent pending, RESULT_CANCELED with RESPONSE_CODE 6.
	 */
	public synchronized Instrumentation.ActivityResult purchaseResult() {
		Intent data = new Intent().putExtra("RESPONSE_CODE", pendingSku != null ? 1 : 6);
		pendingSku = null;
		return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
	}
}
