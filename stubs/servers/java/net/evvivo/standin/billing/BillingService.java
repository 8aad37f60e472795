// Stands in for the Play Store's in-app billing service (version 3), which IabHelper binds to with
// the action com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: nothing is
// purchased, and the buy screen its buy intent leads to ends with the user backing out
// (RESULT_CANCELED, RESPONSE_CODE 1). Only a test's own call setOwned(sku) makes a product purchased.
// Every managed product the app asks about is listed; purchases are signed (SHA1withRSA) with a key
// pair of the stand-in's own, whose public half getPublicKey() gives.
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

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.evvivo.android.IAB.util.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

public final class BillingService extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	private final Context context;
	private final KeyPair keys;
	private final Set<String> products = new LinkedHashSet<>();
	/** product id to its purchase data */
	private final Map<String, String> purchases = new LinkedHashMap<>();
	private String pendingSku;
	private String pendingPayload;

	public BillingService(final Context context) {
		this.context = context;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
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
		if (purchases.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 7);
			return answer;
		}
		products.add(sku);
		pendingSku = sku;
		pendingPayload = developerPayload;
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
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		if ("inapp".equals(type)) {
			for (Map.Entry<String, String> purchase : purchases.entrySet()) {
				skus.add(purchase.getKey());
				data.add(purchase.getValue());
				signatures.add(sign(purchase.getValue()));
			}
		}
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	/** Makes sku purchased, with the payload of its pending buy intent if there is one. */
	public synchronized void setOwned(final String sku) {
		if (purchases.containsKey(sku)) return;
		try {
			purchases.put(sku, new JSONObject().put("orderId", "GPA.0000-0000-0000-" + (10000 + purchases.size()))
					.put("packageName", context.getPackageName()).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", sku.equals(pendingSku) ? pendingPayload : "")
					.put("purchaseToken", UUID.randomUUID().toString()).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the products the app asked about, in order */
	public synchronized Set<String> getProducts() {
		return new LinkedHashSet<>(products);
	}

	/**
	 * What the buy screen hands back for the pending buy intent: the user backs out (RESULT_CANCELED,
	 * RESPONSE_CODE 1), unless the product was set owned meanwhile (RESULT_OK with the signed purchase);
	 * with no buy intent pending, RESULT_CANCELED with RESPONSE_CODE 6.
	 */
	public synchronized Instrumentation.ActivityResult purchaseResult() {
		Intent data = new Intent();
		String purchase = pendingSku != null ? purchases.get(pendingSku) : null;
		int resultCode = Activity.RESULT_CANCELED;
		if (purchase != null) {
			data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
			resultCode = Activity.RESULT_OK;
		} else {
			data.putExtra("RESPONSE_CODE", pendingSku != null ? 1 : 6);
		}
		pendingSku = null;
		pendingPayload = null;
		return new Instrumentation.ActivityResult(resultCode, data);
	}

	/** Base64 of the X.509 form of the key that signs the purchases */
	public String getPublicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	private String sign(final String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
