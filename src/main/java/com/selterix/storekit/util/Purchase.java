/*
 * Holds one signed store purchase: the constructor parses the purchase JSON once, pulls out the
 * product id and token, and keeps the raw text and signature for later checks.
 */
package com.selterix.storekit.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store signed it: its JSON and the signature of that JSON.
 */
public class Purchase {
	private final String m_sOriginalJson;
	private final String m_sSignature;
	private final String m_sSku;
	private final String m_sToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// Kept exactly as given, since the signature covers this text.
		m_sOriginalJson = jsonPurchaseInfo;
		m_sSignature = signature;
		// productId is required, because getString throws JSONException when it is missing; a
		// missing purchaseToken gives an empty string instead.
		m_sSku = o.getString("productId");
		m_sToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return m_sSku;
	}

	public String getToken() {
		return m_sToken;
	}

	public String getOriginalJson() {
		return m_sOriginalJson;
	}

	public String getSignature() {
		return m_sSignature;
	}
}
