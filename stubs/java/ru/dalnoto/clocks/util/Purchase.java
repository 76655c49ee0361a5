// Stand-in for the in-app billing helper's purchase (no store here), read from purchase data:
// {"productId": sku, "purchaseState": 0 for purchased, "developerPayload": payload}.
package ru.dalnoto.clocks.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String json;
	private final String sku;
	private final int purchaseState;
	private final String developerPayload;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.json = json;
		sku = o.getString("productId");
		purchaseState = o.getInt("purchaseState");
		developerPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String toString() {
		return "Purchase: " + json;
	}
}
