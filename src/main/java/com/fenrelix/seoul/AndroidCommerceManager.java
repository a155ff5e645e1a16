package com.fenrelix.seoul;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The native engine's view of a store: the activity's life cycle, the engine's calls, and the
 * results handed back to the engine.
 */
public abstract class AndroidCommerceManager
{
	/**
	 * Crosses to native code as its ordinal.
	 */
	public enum EPurchaseResult
	{
		/**
		 * The order fixes the values native code sees: kResultSuccess 0, kResultCanceled 1,
		 * kResultNetworkError 2, through kResultItemNotOwned 6; add new results only at the end.
		 */
		kResultSuccess,
		kResultCanceled,
		kResultNetworkError,
		kResultProductUnavailable,
		kResultCantMakePayments,
		kResultFailure,
		kResultItemNotOwned,
	}

	// Activity life cycle.
	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void onCreate(Activity activity, Bundle savedInstanceState);
	public abstract void onDestroy();
	public abstract void onResume();

	// The engine's calls.
	public abstract void Initialize();
	public abstract void Shutdown();
	public abstract void AddProductSku(String sSku);
	public abstract void ClearProductSkus();
	public abstract void RefreshProductInfo();
	public abstract String GetItemName(String sSku);
	public abstract String GetItemDescription(String sSku);
	public abstract String GetItemPrice(String sSku);
	/**
	 * Neither returns an outcome; in the Google Play manager's tests each ends in a
	 * NativePurchaseComplete call.
	 */
	public abstract void PurchaseItem(String sProductID);
	public abstract void ConsumeItem(String sProductID);

	// Results for the engine.
	public static native void NativePurchaseComplete(String sProductID, String sOrderIdentifier, String sReceipt, int iResult, String sSkus);
	public static native void NativeReceiveProductInfo(boolean bSuccess, String sSkus);
}
