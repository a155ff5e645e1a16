/*
 * Stand-in for Google Play's in-app billing helper and the store behind it, which can't be had
 * here. Set-up succeeds unless a test's own call to setBillingAvailable(false) takes billing away;
 * an inventory query answers the details of the requested SKUs listed in stubs/products.tsv and the
 * purchases owned; a purchase flow answers unpaid (user canceled) unless a test's own call to
 * setSelling(true) opens the store, and then the purchase stays owned until it is consumed. Every
 * answer comes later, on the main thread.
 */
package com.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// The store's side, shared by every helper as one account is: owned purchases by SKU.
	private static final Map<String, Purchase> s_OwnedPurchases = new LinkedHashMap<String, Purchase>();
	private static Map<String, SkuDetails> s_Products = null;
	private static boolean s_bSelling = false;
	private static boolean s_bBillingAvailable = true;

	private final Handler m_Handler = new Handler(Looper.getMainLooper());

	/**
	 * Ignores the context and key; the real helper keeps them to bind the billing service and
	 * check purchase signatures.
	 */
	public IabHelper(Context context, String sBase64PublicKey)
	{
	}

	/**
	 * Only a test's own call opens the store; otherwise every purchase is unpaid.
	 */
	public static void setSelling(boolean bSelling)
	{
		s_bSelling = bSelling;
	}

	/**
	 * Only a test's own call takes billing away; then set-up fails as billing unavailable.
	 */
	public static void setBillingAvailable(boolean bBillingAvailable)
	{
		s_bBillingAvailable = bBillingAvailable;
	}

	private static synchronized Map<String, SkuDetails> GetProducts()
	{
		if (null == s_Products)
		{
			s_Products = new HashMap<String, SkuDetails>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				IabHelper.class.getResourceAsStream("/products.tsv"), StandardCharsets.UTF_8)))
			{
				String sLine;
				while (null != (sLine = reader.readLine()))
				{
					String[] aFields = sLine.split("\t");
					if (4 == aFields.length)
					{
						s_Products.put(aFields[0], new SkuDetails(aFields[1], aFields[2], aFields[3]));
					}
				}
			}
			catch (IOException e)
			{
				throw new IllegalStateException("products.tsv unreadable", e);
			}
		}
		return s_Products;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		final IabResult result = new IabResult(s_bBillingAvailable ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				listener.onIabSetupFinished(result);
			}
		});
	}

	public void queryInventoryAsync(boolean bQuerySkuDetails, List<String> aSkus, final QueryInventoryFinishedListener listener)
	{
		final Inventory inventory = new Inventory();
		if (bQuerySkuDetails)
		{
			for (String sSku : aSkus)
			{
				SkuDetails details = GetProducts().get(sSku);
				if (null != details)
				{
					inventory.addSkuDetails(sSku, details);
				}
			}
		}
		for (Map.Entry<String, Purchase> entry : s_OwnedPurchases.entrySet())
		{
			inventory.addPurchase(entry.getKey(), entry.getValue());
		}

		m_Handler.post(new Runnable()
		{
			public void run()
			{
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
			}
		});
	}

	/**
	 * Checks neither set-up nor a running operation; the real helper throws IllegalStateException
	 * for either.
	 */
	public void launchPurchaseFlow(Activity activity, String sSku, int iRequestCode, final OnIabPurchaseFinishedListener listener)
	{
		int iResponse = BILLING_RESPONSE_RESULT_OK;
		Purchase purchase = null;
		if (!s_bSelling)
		{
			iResponse = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		else if (!GetProducts().containsKey(sSku))
		{
			iResponse = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
		}
		else if (s_OwnedPurchases.containsKey(sSku))
		{
			iResponse = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
		}
		else
		{
			String sOrderId = "order-" + UUID.randomUUID();
			try
			{
				JSONObject json = new JSONObject();
				json.put("orderId", sOrderId);
				json.put("packageName", activity.getPackageName());
				json.put("productId", sSku);
				json.put("purchaseTime", System.currentTimeMillis());
				json.put("purchaseState", 0);
				// No key is made for the store, so the purchase is not signed.
				purchase = new Purchase(sOrderId, json.toString(), "");
				s_OwnedPurchases.put(sSku, purchase);
			}
			catch (JSONException e)
			{
				iResponse = BILLING_RESPONSE_RESULT_ERROR;
			}
		}

		final IabResult result = new IabResult(iResponse);
		final Purchase info = purchase;
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				listener.onIabPurchaseFinished(result, info);
			}
		});
	}

	/**
	 * The stand-in's purchase flow shows no activity, so no result is its own.
	 */
	public boolean handleActivityResult(int iRequestCode, int iResultCode, Intent data)
	{
		// Always false; the real helper returns true for its own purchase flow's request code.
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		final IabResult result = new IabResult(s_OwnedPurchases.values().remove(purchase)
			? BILLING_RESPONSE_RESULT_OK
			: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * Answers not yet delivered are dropped.
	 */
	public void dispose()
	{
		m_Handler.removeCallbacksAndMessages(null);
	}
}
