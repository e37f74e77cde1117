package com.selterix.storekit.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the user's owned purchases and the product details asked for, by product id.
 */
public class Inventory {
	private final Map<String, SkuDetails> m_skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return m_skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return m_purchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(m_purchaseMap.values());
	}

	void addSkuDetails(SkuDetails d) {
		m_skuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		m_purchaseMap.put(p.getSku(), p);
	}
}
