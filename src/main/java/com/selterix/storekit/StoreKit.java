package com.selterix.storekit;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.selterix.storekit.util.IabHelper;
import com.selterix.storekit.util.IabResult;
import com.selterix.storekit.util.Inventory;
import com.selterix.storekit.util.Purchase;
import com.selterix.storekit.util.SkuDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * StoreKit
 *
 */
public class StoreKit {

	// Log tag
	public static final String kLogTag 							= "StoreKit";
	
	// Requet codes
	public static final int kRequestCode_Purchase					= 10001;								// Request purchase
	
	// Result codes
	public static final int kResult_OK								= 0;									// OK
	public static final int kResult_Error							= 1;									// Error
	public static final int kResult_NotExists						= 101;									// Item not exists
	public static final int kResult_Canceled 						= 101;									// Purchase canceled
	
	// Status codes
	public static final int kStatus_None							= 0;									// None
	public static final int kStatus_Initializing					= 1;									// Initializing
	public static final int kStatus_Ready							= 2;									// Ready
	
	// Properties
	private int m_nStatus 											= kStatus_None;							// Status
	private String m_sPublicKey 									= null;									// Public key
	/**
	 * Created by init and cleared by dispose. Every query reads it when its runnable runs on the
	 * UI thread, so init must have run first and dispose must not have run since.
	 */
	private IabHelper m_helper 										= null;									// Billing helper
	private Activity m_mainActivity									= null;									// Activity
	
	/**
	 * Get status
	 * @return status
	 */
	public int getStatus() {
		return m_nStatus;
	}
	
	/**
	 * Initialize store
	 * @param sPublicKey
	 * @param l
	 * @return true if initializing was started
	 */
	public boolean init(String sPublicKey, final IStoreKitFinishListener l) {

		// Print package name
		Log.d(kLogTag, "UnityPlayer.currentActivity.packageName = " + m_mainActivity.getPackageName());
		
		// Check status
		if (m_nStatus != kStatus_None) {
			// Any status but None, including Ready, refuses a new init. Only a failed setup puts
			// the status back to None.
			return false;
		}
		
		// Cleanup previous helper
		dispose();
		
		// Start initializing
		m_nStatus = kStatus_Initializing;
		
		// Set public key
		m_sPublicKey = sPublicKey;
		
		// Create helper
		m_helper = new IabHelper(m_mainActivity, m_sPublicKey);
		
		// Enable logging (consider disable it in release build!)
		m_helper.enableDebugLogging(true);
		
		// Create listener
		IabHelper.OnIabSetupFinishedListener listener = new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				
				// Result
				if (result.isFailure()) {
					Log.e(kLogTag, "onIabSetupFinished : " + result);
					// Resetting to None is what allows init to be called again after a failed
					// setup.
					m_nStatus = kStatus_None;
					
					// Create json and send
					String sJson = null;
					try {
						JSONObject resultJson = new JSONObject();
						resultJson.put("result", kResult_Error);
						resultJson.put("errMsg", result.toString());
						sJson = resultJson.toString();
					}
					catch (JSONException e) {
					}
					// sJson stays null if building the JSON threw, so every listener in this class
					// must accept a null result.
					l.onFinished(sJson);
				}
				else {
					Log.d(kLogTag, "onIabSetupFinished : Success");
					m_nStatus = kStatus_Ready;
					
					// Create json and send
					String sJson = null;
					try {
						JSONObject resultJson = new JSONObject();
						resultJson.put("result", kResult_OK);
						sJson = resultJson.toString();
					}
					catch (JSONException e) {
					}
					l.onFinished(sJson);
				}
			}
		};
		
		// Start setup helper
		m_helper.startSetup(listener);
		
		// True only means setup has started. The outcome reaches l later, with result kResult_OK
		// or kResult_Error.
		return true;
	}
	
	/**
	 * Cleanup
	 */
	public void dispose() {
		// Only the helper is released here; m_nStatus is left unchanged.
		if (m_helper != null) {
			m_helper.dispose();
			m_helper = null;
		}
	}
	
	/**
	 * Get products
	 * @param sProductIds product ids separated by "/"
	 * @param l
	 */
	public void getProducts(String sProductIds, final IStoreKitFinishListener l) {
		
		// Split sProductIds
		final ArrayList<String> productIds = new ArrayList<String>();
		// A null list gives an empty products array. split drops trailing empty strings, so "a/b/"
		// gives ["a", "b"], but "a//b" keeps an empty id between the two.
		if (sProductIds != null) {
			String[] productIdArray = sProductIds.split("/");
			for (String productId : productIdArray) {
				productIds.add(productId);
			}
		}
		
		// Create listener
		final IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {

			// Runs when the query posted below completes. Each branch calls l exactly once.
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		        
				// Result
				if (result.isFailure()) {
					Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());
					
					// Create json and send
					String sJson = null;
					try {
						JSONObject resultJson = new JSONObject();
						resultJson.put("result", kResult_Error);
						resultJson.put("errMsg", result.toString());
						sJson = resultJson.toString();
					}
					catch (JSONException e) {
					}
					l.onFinished(sJson);
				}
				else {
					Log.d(kLogTag, "onQueryInventoryFinished : Success.");
					
					// Create json and send
					String sJson = null;
					try {
						JSONObject resultJson = new JSONObject();
						resultJson.put("result", kResult_OK);
						JSONArray productsJson = new JSONArray();
						for (String productId : productIds) {
							SkuDetails details = inventory.getSkuDetails(productId);
							// Ids the store returned no details for are skipped, so products can
							// be shorter than the request or empty.
							if (details == null) {
								continue;
							}
							
							JSONObject productJson = new JSONObject();
							productJson.put("productId", details.getSku());
							productJson.put("title", details.getTitle());
							productJson.put("type", details.getType());
							productJson.put("price", details.getPrice());
							// Price in millionths of the currency unit, e.g. 1.99 is sent as
							// 1990000.
							productJson.put("priceAmountMicros", details.getPriceAmountMicros());
							productJson.put("priceCurrencyCode", details.getPriceCurrencyCode());
							
							productsJson.put(productJson);
							
							// Log details
							Log.d(kLogTag, details.toString());
						}
						resultJson.put("products", productsJson);
						sJson = resultJson.toString();
					}
					catch (JSONException e) {
					}
					l.onFinished(sJson);
				}
			}
		};
		
		// Create runnable to start the query
		Runnable r = new Runnable() {
			
			// Execute
			public void run() {

				// Query async
				m_helper.queryInventoryAsync(true, productIds, listener);
			}
		};
		
		// Run on UI thread
		m_mainActivity.runOnUiThread(r);
	}
	
	/**
	 * Get purchase
	 * @param sProductId
	 * @param l
	 */
	public void getPurchase(final String sProductId, final IStoreKitFinishListener l) {

		// Create listener
		final IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {

			// The query for this listener asks for no product details; only owned purchases are
			// read from the inventory.
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		        
				// Result
				if (result.isFailure()) {
					Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());
					
					// Create json and send
					String sJson = null;
					try {
						JSONObject resultJson = new JSONObject();
						resultJson.put("result", kResult_Error);
						resultJson.put("productId", sProductId);
						resultJson.put("errMsg", result.toString());
						sJson = resultJson.toString();
					}
					catch (JSONException e) {
					}
					l.onFinished(sJson);
				}
				else {
					Log.d(kLogTag, "onQueryInventoryFinished : Success.");
					
					// Get purchase
					Purchase purchase = inventory.getPurchase(sProductId);
					
					// Create json and send
					String sJson = null;
					try {
						JSONObject resultJson = new JSONObject();
						resultJson.put("result", kResult_OK);
						resultJson.put("productId", sProductId);
						
						if (purchase != null) {
							JSONObject purchaseJson = new JSONObject();
							purchaseJson.put("purchaseData", purchase.getOriginalJson());
							purchaseJson.put("signature", purchase.getSignature());
							
							resultJson.put("purchase", purchaseJson);
						}
						else {
							// With no owned purchase, "purchase" is an empty string rather than an
							// object, so callers must check its type.
							resultJson.put("purchase", "");
						}
						sJson = resultJson.toString();
					}
					catch (JSONException e) {
					}
					l.onFinished(sJson);
				}
			}
		};
		
		// Create runnable to start the query
		Runnable r = new Runnable() {
			
			// Execute
			public void run() {

				// Query async
				m_helper.queryInventoryAsync(false, listener);
			}
		};
		
		// Run on UI thread
		m_mainActivity.runOnUiThread(r);
	}
	
	/**
	 * Get all purchases
	 */
	public void getAllPurchases(final IStoreKitFinishListener l) {

		// Create listener
		final IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		        
				// Result
				if (result.isFailure()) {
					Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());
					
					// Create json and send
					String sJson = null;
					try {
						JSONObject resultJson = new JSONObject();
						resultJson.put("result", kResult_Error);
						resultJson.put("errMsg", result.toString());
						sJson = resultJson.toString();
					}
					catch (JSONException e) {
					}
					l.onFinished(sJson);
				}
				else {
					Log.d(kLogTag, "onQueryInventoryFinished : Success.");
					
					// Create json and send
					String sJson = null;
					try {
						JSONObject resultJson = new JSONObject();
						resultJson.put("result", kResult_OK);
						
						JSONArray purchasesJson = new JSONArray();
						
						// With nothing owned, the result still carries an empty purchases array.
						for (Purchase purchase : inventory.getAllPurchases()) {
							JSONObject purchaseJson = new JSONObject();

							purchaseJson.put("purchaseData", purchase.getOriginalJson());
							purchaseJson.put("signature", purchase.getSignature());
							
							purchasesJson.put(purchaseJson);
						}
						
						resultJson.put("purchases", purchasesJson);
						sJson = resultJson.toString();
					}
					catch (JSONException e) {
					}
					l.onFinished(sJson);
				}
			}
		};
		
		// Create runnable to start the query
		Runnable r = new Runnable() {
			
			// Execute
			public void run() {

				// Query async
				m_helper.queryInventoryAsync(false, listener);
			}
		};
		
		// Run on UI thread
		m_mainActivity.runOnUiThread(r);
	}
	
	/**
	 * Purchase item
	 * @param sProductId
	 * @param sDeveloperPayload
	 * @param l
	 */
	public void purchase(final String sProductId, final String sDeveloperPayload, final IStoreKitFinishListener l) {
		
		// Create & setup product ids
		final ArrayList<String> productIds = new ArrayList<String>();
		// Listing the id makes the query fetch its details, which the success result of the
		// purchase returns as skuDetails.
		productIds.add(sProductId);
		
		// Create listener
		final IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// Send error & return
				if (result.isFailure()) {

					// Prepare json error
					JSONObject errorJson = new JSONObject();

					// Send json result & return
					String sJson = null;
					try {
						errorJson.put("result", kResult_Error);
						// Unlike the other error paths, errMsg here holds only the message text,
						// not the whole result string.
						errorJson.put("errMsg", result.getMessage());
						sJson = errorJson.toString();
					} 
					catch (JSONException e) {
					}
					l.onFinished(sJson);
					return;
				}
				// A successful query sends nothing to l. l hears only once the purchase flow
				// launched below has finished.
				try {
					JSONObject resultJson = new JSONObject();
					resultJson.put("result", kResult_OK);
					
					// All good. Get sku details and continue
					final SkuDetails skuDetails = inventory.getSkuDetails(sProductId); 
					
					// Create on purchase finished listener
					final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
						
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
							// Result
							if (result.isFailure()) {
								
								// Create json and send
								String sJson = null;
								try {
									int iResult = kResult_Error;
									if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
										// kResult_Canceled has the same value, 101, as
										// kResult_NotExists, so callers can tell them apart only
										// by which call they made.
										iResult = kResult_Canceled;
									}
									
									JSONObject resultJson = new JSONObject();
									resultJson.put("result", iResult);
									resultJson.put("productId", sProductId);
									resultJson.put("errMsg", result.toString());
									
									// Put purchase data and signature on failure too
									if (purchase != null) {
										// Purchase data and signature are added on failure when a
										// purchase object came back, so the caller can still
										// inspect it.
										resultJson.put("purchaseData", purchase.getOriginalJson());
										resultJson.put("signature", purchase.getSignature());
									}
									
									sJson = resultJson.toString();
								}
								catch (JSONException e) {
								}
								l.onFinished(sJson);
							}
							else {
								// Create json and send
								String sJson = null;
								try {
									JSONObject resultJson = new JSONObject();
									resultJson.put("result", kResult_OK);
									resultJson.put("productId", sProductId);
									resultJson.put("purchaseData", purchase.getOriginalJson());
									resultJson.put("signature", purchase.getSignature());
									resultJson.put("skuDetails", skuDetails.toJsonString());
									
									sJson = resultJson.toString();
								}
								catch (JSONException e) {
								}
								l.onFinished(sJson);
							}
						}
					};
					
					// Create runnable to launch the purchase flow
					Runnable r = new Runnable() {
						
						// Execute
						public void run() {

							// Purchase
							m_helper.launchPurchaseFlow(m_mainActivity, sProductId, kRequestCode_Purchase, purchaseListener, sDeveloperPayload);
						}
					};
					
					// Run on UI thread
					m_mainActivity.runOnUiThread(r);
					
				} 
				catch (JSONException e) {
					// Here the purchase flow never starts and l receives null.
					l.onFinished(null);
				}
			}
		};
		
		// Create runnable to start the query
		Runnable r = new Runnable() {
			
			// Execute
			public void run() {

				// Query async
				m_helper.queryInventoryAsync(true, productIds, listener);
			}
		};
		
		// Run on UI thread
		m_mainActivity.runOnUiThread(r);
	}
	
	/**
	 * Consume item
	 * @param sProductId
	 * @param l
	 */
	public void consume(final String sProductId, final IStoreKitFinishListener l) {
		
		// Create listener
		final IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		        
				// Result
				if (result.isFailure()) {
					Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());
					
					// Create json and send
					String sJson = null;
					try {
						JSONObject resultJson = new JSONObject();
						resultJson.put("result", kResult_Error);
						resultJson.put("productId", sProductId);
						resultJson.put("errMsg", result.toString());
						sJson = resultJson.toString();
					}
					catch (JSONException e) {
					}
					l.onFinished(sJson);
				}
				else {
					Log.d(kLogTag, "onQueryInventoryFinished : Success.");
					
					// Check if exists
					if (inventory.getPurchase(sProductId) == null) {
						String sJson = null;
						try {
							JSONObject resultJson = new JSONObject();
							resultJson.put("result", kResult_NotExists);
							resultJson.put("productId", sProductId);
							sJson = resultJson.toString();
						}
						catch (JSONException e) {
						}
						l.onFinished(sJson);
						return;
					}
					
					// Create consume listener
					final IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
						
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							// Result
							if (result.isFailure()) {
								Log.e(kLogTag, "onConsumeFinished : " + result.toString());
								
								// Create json and send
								String sJson = null;
								try {
									JSONObject resultJson = new JSONObject();
									resultJson.put("result", kResult_Error);
									resultJson.put("productId", sProductId);
									resultJson.put("errMsg", result.toString());
									sJson = resultJson.toString();
								}
								catch (JSONException e) {
								}
								l.onFinished(sJson);
								return;
							}

							Log.d(kLogTag, "onConsumeFinished : Success.");

							// Create json and send
							String sJson = null;
							try {
								JSONObject resultJson = new JSONObject();
								resultJson.put("result", kResult_OK);
								resultJson.put("productId", sProductId);
								sJson = resultJson.toString();
							}
							catch (JSONException e) {
							}
							l.onFinished(sJson);
						}
					};
					
					// Consume
					m_helper.consumeAsync(inventory.getPurchase(sProductId), consumeListener);
				}
			}
		};
		
		// Create runnable to start the query
		Runnable r = new Runnable() {
			
			// Execute
			public void run() {

				// Query async
				m_helper.queryInventoryAsync(false, listener);
			}
		};
		
		// Run on UI thread
		m_mainActivity.runOnUiThread(r);
	}
	
	/**
	 * Set main activity
	 * @param a
	 */
	public void setMainActivity(Activity a) {
		// Must be called before init, whose first statement reads the package name from this
		// activity, and before any query, since every request is posted to its UI thread.
		m_mainActivity = a;
	}
	
	/**
	 * Activity result handler
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returns false when init has not run or dispose has cleared the helper, leaving the
		// caller to handle the result itself.
		if (m_helper == null) {
			return false;
		}
		else {
			return m_helper.handleActivityResult(requestCode, resultCode, intent);
		}
	}
	
	
	
	
	
	/**
	 * Store kit
	 */
	private StoreKit() {
	}
	private static StoreKit s_instance = null;
	public static StoreKit getInstance() {
		// Created lazily on first call. All callers share one status, helper and activity.
		if (s_instance == null) {
			s_instance = new StoreKit();
		}
		return s_instance;
	}
	
	
	
	/**
	 * Store kit listener
	 *
	 */
	public interface IStoreKitFinishListener {
		/**
		 * Call on finished
		 * @param sResult
		 */
		void onFinished(String sResult);
	}
}
