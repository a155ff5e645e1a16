/*
 * Stand-in for the in-app billing helper's inventory: product details and owned purchases by SKU.
 */
package com.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	private final Map<String, SkuDetails> m_Details = new HashMap<String, SkuDetails>();
	/**
	 * getAllOwnedSkus keeps insertion order here; the sample billing helper's Inventory uses a
	 * HashMap, whose order is unspecified.
	 */
	private final Map<String, Purchase> m_Purchases = new LinkedHashMap<String, Purchase>();

	void addSkuDetails(String sSku, SkuDetails details)
	{
		m_Details.put(sSku, details);
	}

	void addPurchase(String sSku, Purchase purchase)
	{
		m_Purchases.put(sSku, purchase);
	}

	public boolean hasDetails(String sSku)
	{
		return m_Details.containsKey(sSku);
	}

	public SkuDetails getSkuDetails(String sSku)
	{
		return m_Details.get(sSku);
	}

	public boolean hasPurchase(String sSku)
	{
		return m_Purchases.containsKey(sSku);
	}

	public Purchase getPurchase(String sSku)
	{
		return m_Purchases.get(sSku);
	}

	public void erasePurchase(String sSku)
	{
		m_Purchases.remove(sSku);
	}

	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(m_Purchases.keySet());
	}
}
