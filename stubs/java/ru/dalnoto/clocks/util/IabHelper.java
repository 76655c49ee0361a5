// Stand-in for Google Play's in-app billing helper: no store, no key and no signature check.
// It answers unpaid: a buy request is sent with startActivityForResult and nothing here answers
// it; only a result that carries purchase data (RESULT_OK with INAPP_PURCHASE_DATA) completes a
// purchase, which is kept in the app's preferences for later inventory queries.
package ru.dalnoto.clocks.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;

public class IabHelper {
	public static final String ACTION_BUY = "ru.dalnoto.clocks.util.BUY";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	private final SharedPreferences purchases;
	private int requestCode = -1;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		purchases = context.getSharedPreferences("iab_purchases", Context.MODE_PRIVATE);
	}

	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * Reports success at once on the calling thread, unlike the real helper, which first binds to
	 * the Play billing service and can report billing as unavailable.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
	}

	/**
	 * Queries and answers before returning, unlike the real helper, which runs the query on a
	 * background thread.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		try {
			for (Object json : purchases.getAll().values())
				inventory.addPurchase(new Purchase((String)json));
		} catch (JSONException e) {
			listener.onQueryInventoryFinished(new IabResult(false, "Bad purchase data: " + e), inventory);
			return;
		}
		listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		this.requestCode = requestCode;
		purchaseListener = listener;
		Intent buy = new Intent(ACTION_BUY);
		buy.putExtra("sku", sku);
		buy.putExtra("developerPayload", extraData);
		activity.startActivityForResult(buy, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode)
			return false;
		String json = (data == null) ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		if (resultCode != Activity.RESULT_OK || json == null) {
			purchaseListener.onIabPurchaseFinished(new IabResult(false, "Purchase not completed, result code " + resultCode), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(json);
			purchases.edit().putString(purchase.getSku(), json).commit();
			purchaseListener.onIabPurchaseFinished(new IabResult(true, "Success"), purchase);
		} catch (JSONException e) {
			purchaseListener.onIabPurchaseFinished(new IabResult(false, "Bad purchase data: " + e), null);
		}
		return true;
	}
}
