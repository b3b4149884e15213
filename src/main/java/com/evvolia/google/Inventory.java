package com.evvolia.google;

import java.util.HashMap;
import java.util.Map;

// The in-app items that the user owns, by sku.
public class Inventory
{
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	void addPurchase(Purchase purchase) { mPurchaseMap.put(purchase.getSku(), purchase); }
}
