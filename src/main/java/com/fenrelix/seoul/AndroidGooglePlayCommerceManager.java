package com.fenrelix.seoul;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Inventory;
import com.android.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidGooglePlayCommerceManager extends AndroidCommerceManager {

	// Google Play
	private String m_sGooglePlayPublicKey = ""; ///< Required setting.

	// Synchronization so we can use this logic safely from any thread.
	private Object m_Mutex = new Object();
	private EState m_eState = EState.kNotCreated;

	// Activity to perform all store transactions on. Note that
	// the activty may be changed via onCreate() events.
	private Activity m_Activity = null;

	private IabHelper m_InAppPurchasesHelper = null;
	private ArrayList<String> m_Skus = new ArrayList<String>();
	private Inventory m_Inventory = null;

	/**
	 * Set when onDestroy arrives during kStarting or a pending operation. The callback that ends
	 * that operation runs the destroy.
	 */
	private boolean m_bPendingDestroy = false;
	/**
	 * The queued refresh is run by whichever callback next leaves the state in kReady.
	 */
	private boolean m_bWantsProductInfo = false;

	public AndroidGooglePlayCommerceManager(String sGooglePlayPublicKey)
	{
		m_sGooglePlayPublicKey = sGooglePlayPublicKey;
	}

	// Call only while holding m_Mutex.
	private void UnsynchronizedConsumeItem(final String sProductID, Purchase storePurchase)
	{
		// Helper calls are posted to the UI thread; m_Mutex is not held while they run.
		m_Activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_InAppPurchasesHelper.consumeAsync(storePurchase, new IabHelper.OnConsumeFinishedListener()
				{
					public void onConsumeFinished(Purchase purchase, IabResult result)
					{
						// The lock taken by the caller is long released when this callback runs,
						// so it must be reacquired.
						synchronized (m_Mutex)
						{
							// Convert.
							EPurchaseResult ePurchaseResult = ToPurchaseResult(result);

							// Success, remove the purchase from inventory.
							if (EPurchaseResult.kResultSuccess == ePurchaseResult && null != m_Inventory)
							{
								// The purchase is erased only on a successful consume, so a failed
								// consume leaves it for a later ConsumeItem.
								m_Inventory.erasePurchase(sProductID);
							}

							// Forward the final result on purchase complete.
							UnsynchronizedPurchaseComplete(sProductID, purchase, ePurchaseResult, true);
						}
					}
				});
			}
		});
	}

	// Call only while holding m_Mutex.
	private void UnsynchronizedPurchaseComplete(
		String sProductID,
		Purchase purchase,
		EPurchaseResult eResult,
		boolean bCompletesOperation)
	{
		// We could be in kPendingOperationInterrupted mode,
		// which means the application side has been shutdown and
		// when a callback is received, it will simply be discarded -
		// we don't transition out of that mode or forward results.
		//
		// At the end of this callback, m_bPendingDestroy will be
		// processed, which will clean up any resources still
		// hanging around (the idea is that the native layer
		// still wants to make sure all pending Android in app purchase
		// completes are handled and cleaned up).
		//
		// A call that fails at once (bCompletesOperation false) is always
		// answered, and leaves the state of any pending operation as it is.
		if (!bCompletesOperation || EState.kPendingOperationInterrupted != m_eState)
		{
			// Local references for response handling.
			String sOriginalJson = "";
			String sSignature = "";
			String sOrderIdentifier = "";
			String sSkus = ""; // Default will always be empty.

			// While a pending operation is completing, report the first
			// owned SKU, if any.
			if (bCompletesOperation && null != m_Inventory &&
				(EState.kPendingOperation == m_eState ||
				 EState.kPendingOperationInterrupted == m_eState))
			{
				// The first owned SKU is sent only while completing a pending operation. Immediate
				// failures send "".
				List<String> aOwnedSkus = m_Inventory.getAllOwnedSkus();
				if (!aOwnedSkus.isEmpty())
				{
					sSkus = aOwnedSkus.get(0);
				}
			}

			// Now perform population of the arguments.
			if (null != purchase)
			{
				sOriginalJson = purchase.getOriginalJson();
				sSignature = purchase.getSignature();
				sOrderIdentifier = purchase.getOrderId();
			}

			// Construct.
			String sReceipt = "";
			try
			{
				JSONObject receipt = new JSONObject();
				receipt.putOpt("json", sOriginalJson);
				receipt.putOpt("signature", sSignature);

				// This gives e.g. {"json":"...","signature":"..."}. putOpt drops keys whose value
				// is null. A missing purchase yields both keys with empty strings.
				sReceipt = receipt.toString();
			}
			catch (JSONException e)
			{
				e.printStackTrace();

				// Report an empty receipt.
				sReceipt = "";
			}

			// The result crosses to native code as its ordinal, so the order of EPurchaseResult
			// constants must match what the native side expects.
			NativePurchaseComplete(
				sProductID,
				sOrderIdentifier,
				sReceipt,
				eResult.ordinal(),
				sSkus);
		}

		// We're no longer in a pending operation.
		if (bCompletesOperation &&
			(EState.kPendingOperation == m_eState ||
			 EState.kPendingOperationInterrupted == m_eState))
		{
			// Interrupted operations also return to kReady here, so a later onDestroy or refresh
			// can proceed.
			m_eState = EState.kReady;
		}

		// Destroy logic must run no matter what.
		if (m_bPendingDestroy)
		{
			// Java locks are reentrant, so calling onDestroy while holding m_Mutex is allowed.
			// With the state now kReady, it takes the full teardown path.
			onDestroy();
		}
		// Otherwise, process the refresh request if it's pending.
		else if (m_bWantsProductInfo &&
			EState.kReady == m_eState)
		{
			UnsynchronizedRefreshProductInfo();
		}
	}

	// Call only while holding m_Mutex.
	private void UnsynchronizedRefreshProductInfo()
	{
		// The state is set before posting, so requests arriving during the query are queued rather
		// than started twice.
		m_eState = EState.kPendingOperation;
		// The flag is cleared now, so a request made while the query runs schedules exactly one
		// follow-up.
		m_bWantsProductInfo = false;

		m_Activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_InAppPurchasesHelper.queryInventoryAsync(
					true,
					m_Skus,
					new IabHelper.QueryInventoryFinishedListener()
				{
					public void onQueryInventoryFinished(
						IabResult result,
						Inventory inventory)
					{
						synchronized(m_Mutex)
						{
							// When interrupted, the stale inventory is kept and nothing is
							// forwarded, but the state below is still reset.
							if (EState.kPendingOperationInterrupted != m_eState)
							{
								// Forward inventory latest->current.
								m_Inventory = inventory;

								// Determine success.
								boolean bSuccess = result.isSuccess();
								String sSkus = "";
								if (bSuccess && null != m_Inventory)
								{
									// Report the first owned SKU, if any.
									List<String> aOwnedSkus = m_Inventory.getAllOwnedSkus();
									if (!aOwnedSkus.isEmpty())
									{
										sSkus = aOwnedSkus.get(0);
									}
								}

								// Forward the product info result.
								NativeReceiveProductInfo(bSuccess, sSkus);
							}

							// As this completes a pending operation, flip it back to a ready state.
							if (EState.kPendingOperation == m_eState ||
								EState.kPendingOperationInterrupted == m_eState)
							{
								m_eState = EState.kReady;
							}

							// Final processing to clean up or deal with follow up operations.
							if (m_bPendingDestroy)
							{
								onDestroy();
							}
							else if (m_bWantsProductInfo &&
								EState.kReady == m_eState)
							{
								UnsynchronizedRefreshProductInfo();
							}
						}
					}
				});
			}
		});
	}

	// Requires: must have valid m_Activity.
	// Call only while holding m_Mutex.
	void UnsynchronizedStartSetup()
	{
		m_eState = EState.kStarting;
		// A new helper is created on every start. Any previous one has already been disposed by
		// onDestroy or RefreshProductInfo.
		m_InAppPurchasesHelper = new IabHelper(m_Activity, m_sGooglePlayPublicKey);
		m_InAppPurchasesHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result)
			{
				synchronized (m_Mutex)
				{
					// Mark with the result.
					if (result.isSuccess())
					{
						m_eState = EState.kReady;
					}
					else
					{
						m_eState = EState.kStartError;
					}

					// Perform any pending requests after error handling in/out of
					// a ready state.
					if (m_bPendingDestroy)
					{
						// Setup has finished, so the state is kReady or kStartError and onDestroy
						// tears everything down.
						onDestroy();
					}
					else if (m_bWantsProductInfo)
					{
						// If successfully in a ready state, dispatch to the updater.
						if (EState.kReady == m_eState)
						{
							UnsynchronizedRefreshProductInfo();
						}
						// Otherwise, we failed. Abort.
						else
						{
							m_bWantsProductInfo = false;

							// A refresh queued during a failed setup is answered with a failure so
							// native code does not wait forever.
							NativeReceiveProductInfo(false, "");
						}
					}
				}
			}
		});
	}

	public static EPurchaseResult ToPurchaseResult(IabResult result)
	{
		switch (result.getResponse())
		{
		case 0: // OK
			return EPurchaseResult.kResultSuccess;
		case 1: // User canceled
			return EPurchaseResult.kResultCanceled;
		case 3: // Billing unavailable
			return EPurchaseResult.kResultNetworkError;
		case 4: // Item unavailable
			return EPurchaseResult.kResultProductUnavailable;
		case 5: // Developer error
			return EPurchaseResult.kResultCantMakePayments;
		case 6: // Error
			return EPurchaseResult.kResultFailure;
		case 7: // Item already owned
			// "Already owned" counts as success so the purchase goes on to consume the owned item.
			return EPurchaseResult.kResultSuccess;
		case 8: // Item not owned
			return EPurchaseResult.kResultItemNotOwned;
		// Response codes not listed here, such as 2, are reported as a generic failure.
		default:
			return EPurchaseResult.kResultFailure;
		}
	}

	// -----------------------------------------------------------------------
	// BEGIN: Class Override
	// -----------------------------------------------------------------------
	/**
	 * Propagates information to Google Play so the SDK can determine whether
	 * the purchase flow was completed successfully.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		synchronized (m_Mutex)
		{
			if (EState.kReady== m_eState ||
				EState.kPendingOperation == m_eState ||
				EState.kPendingOperationInterrupted == m_eState)
			{
				// In these states the helper has finished setup. In kStartError, kStarting and
				// kNotCreated, results are not forwarded.
				return m_InAppPurchasesHelper.handleActivityResult(requestCode, resultCode, data);
			}

			return false;
		}
	}

	/**
	 * In-App Purchases and Google Play do not require life cycle callbacks.
	 * However, for convenience, we use onCreate( to set the Activity on which
	 * we perform operations. See Initialize() and onResume() for other
	 * unused lifecycle callbacks.
	 */
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		synchronized (m_Mutex)
		{
			// If currently not created, assign the reference and
			// initialize the SDK.
			if (EState.kNotCreated == m_eState)
			{
				// The activity is taken only from kNotCreated. A later onCreate with a new
				// activity is ignored until onDestroy completes.
				m_Activity = activity;

				UnsynchronizedStartSetup();
			}
		}
	}

	/**
	 * Cleanup event. Releases Google Play resources.
	 */
	@Override
	public void onDestroy()
	{
		synchronized (m_Mutex)
		{
			// Noop if not created.
			if (EState.kNotCreated != m_eState)
			{
				// Check for a pending operation. A pending operation will
				// prevent us from destroying the IabHelper instance until
				// it completes.
				if (EState.kStarting == m_eState ||
					EState.kPendingOperation == m_eState ||
					EState.kPendingOperationInterrupted == m_eState)
				{
					// Process in response when the pending operation
					// completes.
					m_bPendingDestroy = true;
				}
				else
				{
					// Reset state and destroy Helper instance.
					m_bWantsProductInfo = false;
					// The full reset returns to kNotCreated, so the next onCreate starts setup
					// again.
					m_bPendingDestroy = false;
					m_Inventory = null;
					m_Skus.clear();
					m_InAppPurchasesHelper.dispose();
					m_InAppPurchasesHelper = null;
					m_Activity = null;
					m_eState = EState.kNotCreated;
				}
			}
		}
	}


	@Override
	public void onResume()
	{
		// Intentionally empty.
	}
	// -----------------------------------------------------------------------
	// END: Class Override
	// -----------------------------------------------------------------------

	/**
	 * Marks a pending operation as interrupted, so its results are discarded
	 * when its callback is received.
	 */
	@Override
	public void Shutdown()
	{
		synchronized(m_Mutex)
		{
			if (EState.kPendingOperation == m_eState)
			{
				// Only kPendingOperation is marked. kStarting is left alone, so its setup result
				// is still processed normally.
				m_eState = EState.kPendingOperationInterrupted;
			}
		}
	}

	/**
	 * Called when initializing - no-op as we can only initialize on receiving
	 * a reference to an Activity object.
	 */
	@Override
	public void Initialize()
	{
		// Intentionally empty - we cannot initialize until we have a valid
		// reference to the Activity object.
	}

	/**
	 * Clears the Skus reported in queries for the product info.
	 */
	@Override
	public void ClearProductSkus()
	{
		synchronized(m_Mutex)
		{
			m_Skus.clear();
		}
	}

	/**
	 * @return The item description if it exists.
	 */
	@Override
	public String GetItemDescription(String sSku)
	{
		synchronized(m_Mutex)
		{
			// Validate state.
			if (EState.kReady != m_eState &&
				EState.kStarting != m_eState &&
				EState.kPendingOperation != m_eState)
			{
				return "";
			}

			// Validate inventory.
			if (null == m_Inventory)
			{
				return "";
			}

			// Query the description.
			if (m_Inventory.hasDetails(sSku))
			{
				return m_Inventory.getSkuDetails(sSku).getDescription();
			}
			else
			{
				return "";
			}
		}
	} // Function

	/**
	 * @return The item name if it exists.
	 */
	@Override
	public String GetItemName(String sSku)
	{
		synchronized(m_Mutex)
		{
			// Validate state.
			if (EState.kReady != m_eState &&
				EState.kStarting != m_eState &&
				EState.kPendingOperation != m_eState)
			{
				return "";
			}

			// Validate inventory.
			if (null == m_Inventory)
			{
				return "";
			}

			// Query the name.
			if (m_Inventory.hasDetails(sSku))
			{
				return m_Inventory.getSkuDetails(sSku).getTitle();
			}
			else
			{
				return "";
			}
		}
	} // Function

	/**
	 * @return The item's price description if it exists, e.g. $0.99.
	 */
	@Override
	public String GetItemPrice(String sSku)
	{
		synchronized(m_Mutex)
		{
			// Validate state.
			if (EState.kReady != m_eState &&
				EState.kStarting != m_eState &&
				EState.kPendingOperation != m_eState)
			{
				return "";
			}

			// Validate inventory.
			if (null == m_Inventory)
			{
				return "";
			}

			// Query the price.
			if (m_Inventory.hasDetails(sSku))
			{
				return m_Inventory.getSkuDetails(sSku).getPrice();
			}
			else
			{
				return "";
			}
		}
	} // Function


	/**
	 * Adds a Sku to those reported in queries for the product info.
	 */
	@Override
	public void AddProductSku(String sSku)
	{
		synchronized(m_Mutex)
		{
			// Duplicates are not filtered and are passed to the query as given.
			m_Skus.add(sSku);
		}
	}

	/**
	 * Refresh the current product info. If this is called while
	 * another operation is in progress, the request is deferred
	 * until that operation completes. If a RefreshProductInfo() is already
	 * pending, the subsequent request will be ignored.
	 */
	@Override
	public void RefreshProductInfo()
	{
		synchronized (m_Mutex)
		{
			// If in kStarting, kPendingOperation, or kPendingOperationInterrupted, then
			// queue up.
			if (EState.kStarting == m_eState ||
				EState.kPendingOperation == m_eState ||
				EState.kPendingOperationInterrupted == m_eState)
			{
				// Queue and then proceed as normal when we complete.
				m_bWantsProductInfo = true;
			}
			// Start over and completely restart on an error case.
			else if (EState.kStartError == m_eState)
			{
				// Queue and prepare for another start operation.
				m_bWantsProductInfo = true;

				// Destroy and recreate.
				// SKUs registered before the error are kept for the restarted refresh.
				m_Inventory = null;
				m_InAppPurchasesHelper.dispose();
				m_InAppPurchasesHelper = null;

				// Recreate anew.
				UnsynchronizedStartSetup();
			}
			// If not ready, terminate the request immediately.
			else if (EState.kReady != m_eState)
			{
				// Forward purchase failure immediately.
				NativeReceiveProductInfo(false, "");
			}
			else
			{
				UnsynchronizedRefreshProductInfo();
			}
		}
	}

	@Override
	public void ConsumeItem(String sProductID)
	{
		synchronized (m_Mutex)
		{
			// No Inventory, we can't proceed. Mark failure.
			if (EState.kReady != m_eState ||
				null == m_Inventory ||
				!m_Inventory.hasPurchase(sProductID))
			{
				// The failure goes through the common completion path, so a pending destroy or
				// queued refresh is also processed.
				UnsynchronizedPurchaseComplete(sProductID, null, EPurchaseResult.kResultNetworkError, false);
				return;
			}

			// Disallow intermediate operations.
			m_eState = EState.kPendingOperation;

			// Forward.
			UnsynchronizedConsumeItem(
				sProductID,
				m_Inventory.getPurchase(sProductID));
		}
	}

	@Override
	public void PurchaseItem(final String sProductID)
	{
		synchronized (m_Mutex)
		{
			final Activity activity = m_Activity;

			// Validate state.
			if (EState.kReady != m_eState)
			{
				// A purchase attempted outside kReady fails immediately without touching the
				// store.
				UnsynchronizedPurchaseComplete(sProductID, null, EPurchaseResult.kResultNetworkError, false);
				return;
			}

			// Disallow intermediate operations.
			m_eState = EState.kPendingOperation;

			// Update the response identifier sequencer.
			++m_iResponseIdentifier;
			// Pre-increment, so the first purchase uses kMinResponseIdentifier + 1. The range
			// holds 1001 values; after 160846939 the next increment gives 160846940, which wraps
			// back to 160845939.
			if (m_iResponseIdentifier > kMaxResponseIdentifier)
			{
				m_iResponseIdentifier = kMinResponseIdentifier;
			}

			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The request code is the current m_iResponseIdentifier, and onActivityResult
					// hands every result to the helper while it exists.
					m_InAppPurchasesHelper.launchPurchaseFlow(activity,
						sProductID, m_iResponseIdentifier,
						new IabHelper.OnIabPurchaseFinishedListener()
					{
						public void onIabPurchaseFinished(IabResult result, final Purchase info)
						{
							synchronized (m_Mutex)
							{
								// Convert to a result.
								EPurchaseResult ePurchaseResult = ToPurchaseResult(result);

								// Failed or canceled purchases are reported without a consume
								// attempt.
								if (EPurchaseResult.kResultSuccess != ePurchaseResult)
								{
									UnsynchronizedPurchaseComplete(sProductID, null, ePurchaseResult, true);
								}
								// We could be in kPendingOperationInterrupted mode,
								// which means the application side has been shutdown and
								// when a callback is received, it will simply be discarded -
								// we don't transition out of that mode or forward results.
								//
								// At the end of this callback, m_bPendingDestroy will be
								// processed, which will clean up any resources still
								// hanging around (the idea is that the native layer
								// still wants to make sure all pending Android in app purchase
								// completes are handled and cleaned up).
								else if (EState.kPendingOperationInterrupted == m_eState)
								{
									UnsynchronizedPurchaseComplete(sProductID, null, ePurchaseResult, true);
								}
								// Latch on to the purchase for consumption. In most cases, the purchase
								// result will be passed in, otherwise fall back to the inventory.
								//
								// The purchase is consumed immediately after it completes.
								else
								{
									// Important fail case that shouldn't happen.
									Purchase storePurchase = info;
									// A successful result can arrive without purchase data, so the
									// last queried inventory is the fallback.
									if (null == storePurchase)
									{
										if (null != m_Inventory && m_Inventory.hasPurchase(sProductID))
										{
											storePurchase = m_Inventory.getPurchase(sProductID);
										}

										// Worst case, forward a failure complete.
										if (null == storePurchase)
										{
											UnsynchronizedPurchaseComplete(sProductID, null, EPurchaseResult.kResultFailure, true);
											return;
										}
									}

									// Success does not report here. The purchase is consumed
									// first, and the consume result is what reaches
									// NativePurchaseComplete. The state stays kPendingOperation
									// until then.
									UnsynchronizedConsumeItem(sProductID, storePurchase);
								}
							}
						} // Function
					}); // End Java call - purchase
				} // Function (run)
			}); // End Java call - runOnUiThread
		} // End synchronized lock
	} // PurchaseItem()

	// Purchase request identifiers cycle within this fixed range.
	private int m_iResponseIdentifier = kMinResponseIdentifier;
	/**
	 * Purchase request codes cycle between these two bounds, inclusive.
	 */
	private static final int kMinResponseIdentifier = 160845939;
	private static final int kMaxResponseIdentifier = 160846939;

	// For native synchronization.
	private enum EState
	{
		kNotCreated,
		kStarting,
		kReady,
		kPendingOperation,
		kPendingOperationInterrupted,
		kStartError,
	}
}
