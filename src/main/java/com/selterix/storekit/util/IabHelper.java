/*
 * Keeps one billing session: startSetup binds the store's service and stores it in m_service when
 * the connection arrives, and every query, buy and consume call goes through that field, so they
 * need the setup to have connected first. Queries and consumes run on new threads and post their
 * results to the main thread through m_handler. A purchase spans two calls: launchPurchaseFlow
 * records the request code and listener, and handleActivityResult takes them once when the buy
 * screen answers. dispose unbinds and drops the service and any waiting purchase.
 */
package com.selterix.storekit.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of Google Play's in-app billing service (API version 3). It binds the service, queries
 * the owned purchases and product details, consumes purchases and runs the store's buy screen.
 * Every purchase must carry a signature that verifies against the app's public key: one that does
 * not is never handed on as owned or bought.
 */
public class IabHelper {
	/**
	 * Codes 0 and above come from the billing service; the negative codes are made by this class
	 * for failures it finds itself.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	static final String kTag = "IabHelper";
	static final int kApiVersion = 3;
	static final String kItemTypeInApp = "inapp";

	/**
	 * The application context, so the helper keeps no reference to the context passed in; it
	 * serves for the package name and the service binding.
	 */
	private Context m_context;
	private final String m_sSignatureBase64;
	/**
	 * Bound to the main looper: worker threads post listener calls through it, so the query and
	 * consume listeners run on the main thread.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private boolean m_bDebugLog = false;
	/**
	 * Set when the service connects; null before that, after a disconnect and after dispose.
	 */
	private IInAppBillingService m_service;
	private ServiceConnection m_serviceConn;

	/**
	 * State of the one pending purchase, set by launchPurchaseFlow; a second launch replaces the
	 * first one's code and listener.
	 */
	private int m_nRequestCode;
	private OnIabPurchaseFinishedListener m_purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		m_context = ctx.getApplicationContext();
		m_sSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		m_bDebugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		m_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A null binder leaves m_service null and the response at 3, reported as billing
				// not available.
				m_service = (service == null) ? null : IInAppBillingService.Stub.asInterface(service);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (m_service != null)
						response = m_service.isBillingSupported(kApiVersion, m_context.getPackageName(), kItemTypeInApp);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The message is chosen by the code alone: only 0 reads as success, while -1001 or
				// any other nonzero code reads as not available.
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing is not available."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				m_service = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The bind names the store's package, so only its service answers; when the bind fails
		// there is nothing to unbind, so the connection is dropped and the listener hears code 3
		// at once, before startSetup returns.
		if (!m_context.bindService(serviceIntent, m_serviceConn, Context.BIND_AUTO_CREATE)) {
			m_serviceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Unbinds only when a bind succeeded; clearing the listener makes a late buy-screen answer
		// return false from handleActivityResult.
		if (m_serviceConn != null)
			m_context.unbindService(m_serviceConn);
		m_serviceConn = null;
		m_service = null;
		m_purchaseListener = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	/**
	 * Reads the owned purchases and, when asked, the details of moreSkus and of the owned products,
	 * on a worker thread; the listener hears on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// inv is handed to the listener even on failure, so it may hold the owned
				// purchases when only the details query failed.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv);
					// Details are asked for only after the purchase query returned 0 and when
					// querySkuDetails is true.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inv, moreSkus);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					// A JSONException comes from parsing a purchase or a product detail into its
					// object.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		Bundle owned = m_service.getPurchases(kApiVersion, m_context.getPackageName(), kItemTypeInApp, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK)
			return response;
		// The two lists are paired by index: signature i belongs to purchase data i.
		ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < purchaseDataList.size(); ++i) {
			// A purchase whose signature fails is logged and left out, but the query still returns
			// 0.
			if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
				inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
			else
				Log.w(kTag, "Purchase signature verification failed. Not adding item: " + purchaseDataList.get(i));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned products come first, then moreSkus without repeats: owned [a] and moreSkus [a, b]
		// give [a, b].
		ArrayList<String> skus = new ArrayList<String>();
		for (Purchase p : inv.getAllPurchases())
			skus.add(p.getSku());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku))
					skus.add(sku);
			}
		}
		// With no products to ask about, the service is not called and the result is 0 with no
		// details.
		if (skus.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;

		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = m_service.getSkuDetails(kApiVersion, m_context.getPackageName(), kItemTypeInApp, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK)
			return response;
		for (String json : details.getStringArrayList("DETAILS_LIST"))
			inv.addSkuDetails(new SkuDetails(json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Opens the store's buy screen for sku from act; its answer comes back through
	 * handleActivityResult with requestCode.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		try {
			Bundle buyIntentBundle = m_service.getBuyIntent(kApiVersion, m_context.getPackageName(), sku, kItemTypeInApp, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// A refused buy intent goes straight to the listener with the service's code, leaving
			// no pending state behind.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			// Stored only once the buy intent is good; the answer arrives in act's
			// onActivityResult, which must pass it to handleActivityResult.
			m_nRequestCode = requestCode;
			m_purchaseListener = listener;
			act.startActivityForResult((Intent) buyIntentBundle.getParcelable("BUY_INTENT"), requestCode);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the buy screen's answer. Returns false for any other request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False for another request code or when no purchase waits, so the caller handles the
		// result itself.
		if (requestCode != m_nRequestCode || m_purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		// Cleared before the listener is called, so a second result with the same code returns
		// false.
		m_purchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// An answer with no RESPONSE_CODE extra counts as 0.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Four cases: RESULT_OK with 0 parses and verifies the purchase; RESULT_OK with another
		// code passes that code on; RESULT_CANCELED gives -1005; any other result code gives
		// -1006.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			Purchase purchase;
			try {
				purchase = new Purchase(purchaseData, dataSignature);
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!verifyPurchase(purchaseData, dataSignature)) {
				// A failed signature still hands over the parsed purchase, but with -1003, so the
				// listener has to check isFailure before using it.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Consumes purchase on a worker thread; the listener hears on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The service consumes by the purchase's token; the sku only goes into the
					// message.
					int response = m_service.consumePurchase(kApiVersion, m_context.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * True when signature is the store's SHA1withRSA signature of purchaseData under the app's
	 * public key (Base64 of its X.509 encoding).
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		// Empty purchase data, signature or key gives false without any decoding.
		if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(m_sSignatureBase64))
			return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(m_sSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Any failure, such as a bad key, bad Base64 or malformed signature bytes, gives
			// false; it is logged only with debug logging on.
			if (m_bDebugLog)
				Log.d(kTag, "verifyPurchase : " + e);
			return false;
		}
	}
}
