/*
 * Wraps a product listing's JSON. The constructor parses it once and throws JSONException if the
 * text is not a JSON object; each getter then reads one key on demand, and the raw text stays
 * available for toJsonString.
 */
package com.selterix.storekit.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them.
 */
public class SkuDetails {
	private final String m_sJson;
	private final JSONObject m_joDetails;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		m_sJson = jsonSkuDetails;
		m_joDetails = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		// Every getter uses an opt lookup, so a missing key yields an empty string, or 0 for the
		// micros price, rather than an exception.
		return m_joDetails.optString("productId");
	}

	public String getType() {
		return m_joDetails.optString("type");
	}

	public String getPrice() {
		return m_joDetails.optString("price");
	}

	public long getPriceAmountMicros() {
		return m_joDetails.optLong("price_amount_micros");
	}

	public String getPriceCurrencyCode() {
		return m_joDetails.optString("price_currency_code");
	}

	public String getTitle() {
		return m_joDetails.optString("title");
	}

	public String toJsonString() {
		return m_sJson;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + m_sJson;
	}
}
