/*
 * Robolectric tests of the store manager AppAndroid creates, driven through the engine's
 * AndroidCommerceManager calls and checked against calls logged under "Engine". The billing helper
 * answers on the main looper, so each step idles before reading results. A reported result is an
 * EPurchaseResult ordinal: 0 success, 1 canceled, 2 network error.
 */
package com.fenrelix.seoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.util.IabHelper;
import com.calvotor.puzzlerpg.AppAndroid;
import com.calvotor.puzzlerpg.Start;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidGooglePlayCommerceManagerTest
{
	/**
	 * The receipt sent with a failed purchase: a JSON object whose json and signature fields are
	 * empty.
	 */
	private static final String ksNoReceipt = "{\"json\":\"\",\"signature\":\"\"}";

	private ActivityController<AppAndroid> m_App;
	private AndroidCommerceManager m_Store;

	@Before
	public void setUp()
	{
		m_App = Start.launch(new Intent(Intent.ACTION_MAIN));
		m_Store = m_App.get().GetCommerceManager();
		idle();
	}

	@After
	public void tearDown()
	{
		// These switches are IabHelper statics, so they are reset to their defaults to keep one
		// test's setting out of the next.
		IabHelper.setSelling(false);
		IabHelper.setBillingAvailable(true);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String takeEngineCall()
	{
		// Expects exactly one waiting call and clears the log after taking it.
		assertEquals(1, Start.engineCalls().size());
		String sCall = Start.engineCalls().get(0);
		ShadowLog.clear();
		return sCall;
	}

	// The order ID a successful purchase reported, checked against its receipt.
	private static String assertPurchaseSucceeded(String sSku, String sCall, String sOwnedSku) throws Exception
	{
		// For example, NativePurchaseComplete(gems_small, order-x, {receipt}, 0, ): the prefix and
		// suffix fix the SKU, result 0 and the owned SKUs; the middle splits at ", {" into order
		// ID and receipt.
		String sPrefix = "NativePurchaseComplete(" + sSku + ", ";
		String sSuffix = ", 0, " + sOwnedSku + ")";
		assertTrue(sCall, sCall.startsWith(sPrefix) && sCall.endsWith(sSuffix));
		String sArguments = sCall.substring(sPrefix.length(), sCall.length() - sSuffix.length());
		String sOrderId = sArguments.substring(0, sArguments.indexOf(", {"));
		JSONObject receipt = new JSONObject(sArguments.substring(sOrderId.length() + 2));
		// The receipt's json field holds the purchase JSON as text; its orderId and productId must
		// match the report.
		JSONObject purchase = new JSONObject(receipt.getString("json"));
		assertEquals(sOrderId, purchase.getString("orderId"));
		assertEquals(sSku, purchase.getString("productId"));
		assertEquals("", receipt.getString("signature"));
		return sOrderId;
	}

	@Test
	public void refreshReportsProductInfoAndQueuesRequestsMadeWhileItRuns()
	{
		m_Store.AddProductSku("gems_small");
		m_Store.AddProductSku("unlisted");
		// Three refreshes yield two reports: the first runs, and both made while it is pending
		// fold into one more.
		m_Store.RefreshProductInfo();
		m_Store.RefreshProductInfo();
		m_Store.RefreshProductInfo();
		idle();

		assertEquals(Arrays.asList("NativeReceiveProductInfo(true, )", "NativeReceiveProductInfo(true, )"), Start.engineCalls());
		assertEquals("Small gem pack", m_Store.GetItemName("gems_small"));
		assertEquals("A handful of gems.", m_Store.GetItemDescription("gems_small"));
		assertEquals("$0.99", m_Store.GetItemPrice("gems_small"));
		assertEquals("", m_Store.GetItemName("unlisted"));

		m_Store.ClearProductSkus();
		m_Store.RefreshProductInfo();
		idle();
		assertEquals("", m_Store.GetItemName("gems_small"));
	}

	@Test
	public void purchaseIsUnpaidUnlessTheStoreSellsThenConsumedAndReported() throws Exception
	{
		m_Store.PurchaseItem("gems_small");
		m_Store.PurchaseItem("gems_large");
		m_Store.PurchaseItem("gems_large");
		// Both later purchases, made while the first is pending, failed at once.
		assertEquals(Collections.nCopies(2, "NativePurchaseComplete(gems_large, , " + ksNoReceipt + ", 2, )"), Start.engineCalls());
		ShadowLog.clear();
		idle();
		// The helper answers user canceled unless setSelling(true) was called, reported as result
		// 1.
		assertEquals("NativePurchaseComplete(gems_small, , " + ksNoReceipt + ", 1, )", takeEngineCall());

		IabHelper.setSelling(true);
		m_Store.PurchaseItem("gems_small");
		idle();
		// The owned SKU list is empty, so a successful purchase is consumed before it is reported.
		assertPurchaseSucceeded("gems_small", takeEngineCall(), "");

		// Consumed: it can be bought again.
		m_Store.PurchaseItem("gems_small");
		idle();
		assertPurchaseSucceeded("gems_small", takeEngineCall(), "");
	}

	@Test
	public void consumeUsesUpAnOwnedItemAndFailsAtOnceForOneNotOwned() throws Exception
	{
		// Bought in an earlier run of the app, and not consumed then.
		IabHelper.setSelling(true);
		// A separate IabHelper's purchase lands in the static owned purchases, which the store's
		// refresh then reports.
		new IabHelper(m_App.get(), "").launchPurchaseFlow(m_App.get(), "gems_large", 1, (result, info) -> {});
		m_Store.RefreshProductInfo();
		idle();
		assertEquals("NativeReceiveProductInfo(true, gems_large)", takeEngineCall());

		m_Store.ConsumeItem("gems_large");
		idle();
		assertPurchaseSucceeded("gems_large", takeEngineCall(), "");

		m_Store.ConsumeItem("gems_large");
		// Already consumed, the item fails at once with result 2, before any idle().
		assertEquals("NativePurchaseComplete(gems_large, , " + ksNoReceipt + ", 2, )", takeEngineCall());
	}

	@Test
	public void refreshAfterAFailedSetUpStartsAgainForTheRegisteredSkus()
	{
		IabHelper.setBillingAvailable(false);
		// Set-up fails at this launch; the SKU added after it is kept, and the later refresh sets
		// up again.
		AndroidCommerceManager store = Start.launch(new Intent(Intent.ACTION_MAIN)).get().GetCommerceManager();
		store.AddProductSku("gems_small");
		idle();

		IabHelper.setBillingAvailable(true);
		store.RefreshProductInfo();
		idle();
		assertEquals("NativeReceiveProductInfo(true, )", takeEngineCall());
		assertEquals("Small gem pack", store.GetItemName("gems_small"));
	}

	@Test
	public void shutdownDropsAPendingResultAndDestroyWaitsForIt()
	{
		m_Store.AddProductSku("gems_small");
		m_Store.RefreshProductInfo();
		// After Shutdown a purchase fails at once, and the refresh started before it is never
		// reported.
		m_Store.Shutdown();
		m_Store.PurchaseItem("gems_small");
		assertEquals("NativePurchaseComplete(gems_small, , " + ksNoReceipt + ", 2, )", takeEngineCall());
		idle();
		assertEquals(Collections.emptyList(), Start.engineCalls());

		m_Store.RefreshProductInfo();
		// Destroying with a refresh pending still lets its report arrive once the looper idles.
		m_App.pause().stop().destroy();
		idle();
		assertEquals("NativeReceiveProductInfo(true, )", takeEngineCall());
		// Torn down after it.
		assertEquals("", m_Store.GetItemName("gems_small"));
		m_Store.PurchaseItem("gems_small");
		assertEquals("NativePurchaseComplete(gems_small, , " + ksNoReceipt + ", 2, )", takeEngineCall());
	}
}
