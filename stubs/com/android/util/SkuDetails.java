/*
 * Stand-in for the in-app billing helper's product details, read from stubs/products.tsv.
 */
package com.android.util;

public class SkuDetails
{
	private final String m_sTitle;
	private final String m_sDescription;
	private final String m_sPrice;

	/**
	 * The real SkuDetails parses its fields from JSON.
	 */
	public SkuDetails(String sTitle, String sDescription, String sPrice)
	{
		m_sTitle = sTitle;
		m_sDescription = sDescription;
		m_sPrice = sPrice;
	}

	public String getTitle()
	{
		return m_sTitle;
	}

	public String getDescription()
	{
		return m_sDescription;
	}

	public String getPrice()
	{
		return m_sPrice;
	}
}
