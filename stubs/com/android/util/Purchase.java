/*
 * Stand-in for the in-app billing helper's purchase: what the billing stand-in sold.
 */
package com.android.util;

public class Purchase
{
	private final String m_sOrderId;
	private final String m_sOriginalJson;
	private final String m_sSignature;

	/**
	 * The real Purchase parses orderId from the JSON.
	 */
	public Purchase(String sOrderId, String sOriginalJson, String sSignature)
	{
		m_sOrderId = sOrderId;
		m_sOriginalJson = sOriginalJson;
		m_sSignature = sSignature;
	}

	public String getOrderId()
	{
		return m_sOrderId;
	}

	public String getOriginalJson()
	{
		return m_sOriginalJson;
	}

	public String getSignature()
	{
		return m_sSignature;
	}
}
