/*
 * Stand-in for the in-app billing helper's result: a Google Play billing response code.
 */
package com.android.util;

public class IabResult
{
	private final int m_iResponse;

	/**
	 * No message, unlike the real IabResult(int, String).
	 */
	public IabResult(int iResponse)
	{
		m_iResponse = iResponse;
	}

	public int getResponse()
	{
		return m_iResponse;
	}

	public boolean isSuccess()
	{
		return m_iResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
