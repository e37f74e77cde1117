/*
 * Runs one in-app purchase of a single product through StoreKit and records it with a game server,
 * answering the caller through CommandHandler's finish methods. parse reads and checks the request
 * fields, then process checks that StoreKit is ready and starts GetPurchase. If a pending purchase
 * with signature and data is found, it is first reported with the PurchaseExceptionalLog command
 * and consumed by PreConsume; otherwise control goes straight to Purchase. Purchase buys the
 * product, sends the receipt with the Purchase command, and on server success Consume finishes
 * with the receipt fields. The signature, purchase data and SKU details are kept in fields so
 * later callbacks can read what earlier ones stored.
 */
package com.selterix.api.handler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.HttpRequestUtil;
import com.selterix.api.util.LogUtil;
import com.selterix.api.util.StringUtil;
import com.selterix.storekit.StoreKit;

/**
 * Each step is asynchronous, so the chain moves forward only from inside the StoreKit and HTTP
 * listeners, and every branch ends with exactly one finish call.
 */
public class StoreKitPurchaseHandler extends CommandHandler
        implements HttpRequestUtil.IFinishListener {
	private static StoreKitPurchaseHandler s_currentHandler = null;
	public static final String kPurchase = "Purchase";
	public static final String kPurchaseExceptionalLog = "PurchaseExceptionalLog";
	/**
	 * Used both to recognise a user cancel in StoreKit results and as the result code handed back
	 * to the caller, so a cancel can be told apart from kResult_Error.
	 */
	public static final int	 kResult_Canceled = 101;
	/**
	 * Result code used when process runs before StoreKit reports kStatus_Ready.
	 */
	public static final int  kResult_StoreKitNotReady = 3;
    /**
     * When true, GetPurchase's server listener also logs the raw response and request errors.
     */
    public static final boolean kDebug = true;
    /**
     * Sent as storeType in both the PurchaseExceptionalLog and the Purchase requests.
     */
    public static final int kStoreType = 1;
    /**
     * Set by parse; process must not run before parse has filled these, because each is sent to
     * StoreKit or the server.
     */
    private String m_sUrl = "";
    private String m_userAccessToken = "";
    private int m_nVirtualGameServerId = 0;
    private String m_sHeroId = "";
    private String m_sProductId = "";
    /**
     * Passed to StoreKit.purchase, sent to the server as logId, and echoed as logId in the final
     * response.
     */
    private String m_sDeveloperPayload = "";
    /**
     * Cleared at the start of Purchase and filled from a successful purchase result, so Consume
     * returns only the SKU details of this purchase.
     */
    private String m_sSkuDetails = "";
    /**
     * This field and sPurchaseData carry receipt data between callbacks: GetPurchase or Purchase
     * writes them, and Consume reads them into the final response.
     */
    private String sSignature = "";
    private String sPurchaseData = "";


    @Override
    protected void process() {
    	LogUtil.i("---------------------- StoreKit_PurchaseHandler_process_STart");
        if (StoreKit.getInstance().getStatus() != StoreKit.kStatus_Ready) {
        	LogUtil.i("---------------------- StoreKit_PurchaseHandler_process");
            finish(kResult_StoreKitNotReady, "StoreKit is not ready.");
            return;
        }
        LogUtil.i("---------------------- StoreKit_PurchaseHandler_process_GetPurchase()");
        GetPurchase();
    }

    @Override
    public void onCompleted(int status, String response) {
        super.onFinished();
    }

    /**
     * Asks StoreKit for an existing purchase of m_sProductId to decide whether a leftover purchase
     * must be recorded and consumed before a new one is bought.
     */
    private void GetPurchase() {
		LogUtil.i("----------------------GetPurchase");
        StoreKit.getInstance().getPurchase(m_sProductId, new StoreKit.IStoreKitFinishListener() {
            @Override
            public void onFinished(String response) {
                JsonObject jo = GsonUtil.getAsJsonObject(new JsonParser().parse(response));
                LogUtil.i(String.valueOf(jo));
                // A response that does not parse to a JSON object ends the command with
                // kResult_Error and a fixed message.
                if (jo == null) {
                    StoreKitPurchaseHandler.this.finish(kResult_Error, "프로토콜 오류입니다.");
                } else {
                    int result = GsonUtil.getAsNumber(jo, "result").intValue();					
                    if (result == StoreKit.kResult_OK) {
						// Both fields are reset so that values from an earlier purchase cannot
						// count as a pending one when the response has no purchase object.
						sSignature = "";
						sPurchaseData = "";
                        // The purchase object is optional; without it both fields stay empty and
                        // the flow moves on to a fresh purchase.
                        if (jo.has("purchase") && jo.get("purchase").isJsonObject()) {
                            JsonObject joRst = GsonUtil.getAsJsonObject(jo.get("purchase"));
							sSignature = GsonUtil.getAsString(joRst, "signature");
							sPurchaseData = GsonUtil.getAsString(joRst, "purchaseData");
							LogUtil.i("sSignature@@@@@@@@@@@@@@@@@@@@@@@@@@@ : " + sSignature);
                        }
						// If either field is empty there is nothing to recover, so a new purchase
						// starts at once. Otherwise the pending receipt is logged before it is
						// consumed.
						if(sSignature == "" || sPurchaseData == "")
						{
							StoreKitPurchaseHandler.this.Purchase();
						}
						else
                        {
                            // Unlike the Purchase request, this one carries no logId and only
                            // reports the existing purchase data and signature.
                            JsonObject d_joRequest = new JsonObject();
                            d_joRequest.addProperty("cmd", kPurchaseExceptionalLog);
                            d_joRequest.addProperty("userAccessToken", m_userAccessToken);
                            d_joRequest.addProperty("heroId", m_sHeroId);
                            d_joRequest.addProperty("storeType", kStoreType);
                            d_joRequest.addProperty("virtualGameServerId", m_nVirtualGameServerId);
                            d_joRequest.addProperty("purchaseData", sPurchaseData);
                            d_joRequest.addProperty("signature", sSignature);
							
							LogUtil.i("sSignature@@@@@@@@@@@@@@@@@@@@@@@@@@@ : " + sSignature);

                            HttpRequestUtil d_req = new HttpRequestUtil();
                            d_req.setFinishListener(new HttpRequestUtil.IFinishListener() {
                                @Override
                                public void onCompleted(int reason, String response) {
                                    // Reason 1 marks a failed request; the raw response text
                                    // becomes the error message.
                                    if (reason == 1) {
                                    	LogUtil.i("----------------------Complete-Error:" + response);
                                        JsonObject d_joResponse = StoreKitPurchaseHandler.this.createResponse(kResult_Error, response);
                                        finish(d_joResponse);
                                        return;
                                    }
                                    if (kDebug) LogUtil.i("RESPONSE:" + response);
                                    JsonObject jo = GsonUtil.getAsJsonObject(new JsonParser().parse(response));
                                    int result = GsonUtil.getAsNumber(jo, "result").intValue();
                                    // Trace: a pending purchase found here goes
                                    // PurchaseExceptionalLog, then PreConsume, then Purchase, then
                                    // Purchase command, then Consume, then finish.
                                    if (result == kResult_OK) {
                                    	PreConsume();
                                    } else {
                                        String errMsg = GsonUtil.getAsString(jo, "errMsg");
                                        if (kDebug)
											LogUtil.i("----------------------Request-Error:" + response);
                                        JsonObject d_joResponse = StoreKitPurchaseHandler.this.createResponse(kResult_Error, errMsg);
                                        finish(d_joResponse);
                                    }
                                }
                            });
                            // The request runs asynchronously; its outcome arrives in the listener
                            // above.
                            d_req.HttpRequestWithHandler(m_sUrl, d_joRequest);
                        }
                    } else {
                        // Any StoreKit result other than OK ends the command with kResult_Error
                        // and StoreKit's errMsg.
                        String errMsg = GsonUtil.getAsString(jo, "errMsg");
                        JsonObject d_joResponse = StoreKitPurchaseHandler.this.createResponse(kResult_Error, errMsg);
                        finish(d_joResponse);
                    }
                }
            }
        });
    }
	
	/**
	 * Consumes the pending purchase of m_sProductId so the product can be bought again. Both an OK
	 * and a kResult_Canceled consume result continue to Purchase; any other result finishes with
	 * kResult_Error.
	 */
	private void PreConsume() {
		LogUtil.i("----------------------PreConsume");
        try {
            StoreKit.getInstance().consume(m_sProductId, new StoreKit.IStoreKitFinishListener() {
                @Override
                public void onFinished(String response) {
                    JsonObject jo = GsonUtil.getAsJsonObject(new JsonParser().parse(response));
                    LogUtil.i(String.valueOf(jo));
                    if (jo == null) {
                        StoreKitPurchaseHandler.this.finish(kResult_Error, "프로토콜 오류입니다.");
                    } else {
                        int result = GsonUtil.getAsNumber(jo, "result").intValue();
                        if (result == StoreKit.kResult_OK) {
                            StoreKitPurchaseHandler.this.Purchase();
                        } else if (result == kResult_Canceled) {
                                StoreKitPurchaseHandler.this.Purchase();
                        } else {
                            String errMsg = GsonUtil.getAsString(jo, "errMsg");
                            JsonObject d_joResponse = StoreKitPurchaseHandler.this.createResponse(kResult_Error, errMsg);
                            finish(d_joResponse);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            // An exception thrown out of the consume call ends the command with kResult_Error and
            // a fixed message.
            StoreKitPurchaseHandler.this.finish(kResult_Error, "StoreKitPurchase_PreConsume_Faild");
        }
    }

    /**
     * Buys m_sProductId with the developer payload, then reports the receipt to the server;
     * Consume is reached only when both StoreKit and the server return OK.
     */
    private void Purchase() {
        LogUtil.i("----------------------Purchase");
        try {
			m_sSkuDetails = "";
			LogUtil.i("----------------------Purchase22222");
            StoreKit.getInstance().purchase(m_sProductId, m_sDeveloperPayload, new StoreKit.IStoreKitFinishListener() {
                @Override
                public void onFinished(String response) {
					LogUtil.i("----------------------Purchase33333");
                    JsonObject jo = GsonUtil.getAsJsonObject(new JsonParser().parse(response));
                    LogUtil.i(String.valueOf(jo));
                    if (jo == null) {
                        StoreKitPurchaseHandler.this.finish(kResult_Error, "프로토콜 오류입니다.");
                    } else {
                        int result = GsonUtil.getAsNumber(jo, "result").intValue();
                        if (result == StoreKit.kResult_OK) {
							LogUtil.i("----------------------결제성공");
                            // Here the receipt fields are read from the top level of the result,
                            // while GetPurchase reads them from a nested purchase object.
                            sSignature  = GsonUtil.getAsString(jo, "signature");
							sPurchaseData = GsonUtil.getAsString(jo, "purchaseData");
							m_sSkuDetails = GsonUtil.getAsString(jo, "skuDetails");
							
                            JsonObject d_joRequest = new JsonObject();
                            d_joRequest.addProperty("cmd", kPurchase);
                            d_joRequest.addProperty("userAccessToken", m_userAccessToken);
                            d_joRequest.addProperty("storeType", kStoreType);
                            d_joRequest.addProperty("virtualGameServerId", m_nVirtualGameServerId);
                            d_joRequest.addProperty("heroId", m_sHeroId);
                            // The developer payload is sent as logId.
                            d_joRequest.addProperty("logId", m_sDeveloperPayload);
                            d_joRequest.addProperty("purchaseData", sPurchaseData);
                            d_joRequest.addProperty("signature", sSignature);
							
                            LogUtil.i("sSignature@@@@@@@@@@@@@@@@@@@@@@@@@@@결제성공 : " + sSignature);
							LogUtil.i("sPurchaseData@@@@@@@@@@@@@@@@@@@@@@@@@@@결제성공 : " + sPurchaseData);

                            HttpRequestUtil d_req = new HttpRequestUtil();
                            d_req.setFinishListener(new HttpRequestUtil.IFinishListener() {
                                @Override
                                public void onCompleted(int reason, String response) {
                                    // As in GetPurchase, reason 1 is a failed request and the raw
                                    // response becomes the error message.
                                    if (reason == 1) {
										LogUtil.i("----------------------onCompleted-Error:" + response);
                                        JsonObject d_joResponse = StoreKitPurchaseHandler.this.createResponse(kResult_Error, response);
                                        finish(d_joResponse);
                                        return;
                                    }
                                    JsonObject jo = GsonUtil.getAsJsonObject(new JsonParser().parse(response));
                                    int result = GsonUtil.getAsNumber(jo, "result").intValue();
                                    // The product is consumed only after the server accepts the
                                    // Purchase request.
                                    if (result == kResult_OK) {
                                    	StoreKitPurchaseHandler.this.Consume();
                                    } else {
                                        String errMsg = GsonUtil.getAsString(jo, "errMsg");
                                        LogUtil.i("----------------------Request-Error:" + errMsg);
                                        JsonObject d_joResponse = StoreKitPurchaseHandler.this.createResponse(kResult_Error, errMsg);
                                        finish(d_joResponse);
                                    }
                                }
                            });
                            d_req.HttpRequestWithHandler(m_sUrl, d_joRequest);
						}
                        else if(result == kResult_Canceled)
                        {
							LogUtil.i("----------------------유저취소");
                            // A user cancel is passed back with kResult_Canceled and StoreKit's
                            // errMsg instead of being reported as an error.
                            JsonObject d_joResponse = StoreKitPurchaseHandler.this.createResponse(kResult_Canceled, GsonUtil.getAsString(jo, "errMsg"));
                            finish(d_joResponse);
                        }
						else
                        {
							LogUtil.i("----------------------결제실패");
                            // Any other StoreKit result is reported as kResult_Error with
                            // StoreKit's errMsg.
                            JsonObject d_joResponse = StoreKitPurchaseHandler.this.createResponse(kResult_Error, GsonUtil.getAsString(jo, "errMsg"));
                            finish(d_joResponse);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            StoreKitPurchaseHandler.this.finish(kResult_Error, "StoreKitPurchase_Faild");
        }
    }

    /**
     * Consumes the purchase that the server has just recorded, then ends the command with the
     * receipt details. The consume result field is not read: any response that parses to a JSON
     * object leads to the receipt response.
     */
    private void Consume() {
		LogUtil.i("----------------------Consume");
        try {
            StoreKit.getInstance().consume(m_sProductId, new StoreKit.IStoreKitFinishListener() {
                @Override
                public void onFinished(String response) {
                    JsonObject jo = GsonUtil.getAsJsonObject(new JsonParser().parse(response));
                    LogUtil.i(String.valueOf(jo));
                    if (jo == null) {
                        StoreKitPurchaseHandler.this.finish(kResult_Error, "프로토콜 오류입니다.");
                    } else {
                    	// The response is built from the no-argument createResponse, then given
                    	// logId, purchaseData, the signature under the key dataSignature, and
                    	// skuDetails.
                    	JsonObject d_joResultResponse = StoreKitPurchaseHandler.this.createResponse();
                    	d_joResultResponse.addProperty("logId", m_sDeveloperPayload);
                    	d_joResultResponse.addProperty("purchaseData", sPurchaseData);
                    	d_joResultResponse.addProperty("dataSignature", sSignature);
                    	d_joResultResponse.addProperty("skuDetails", m_sSkuDetails);
						LogUtil.i("skuDetail :::::::::::::::::: " + m_sSkuDetails);
						LogUtil.i("Consume_sSignature : " + sSignature);
                    	StoreKitPurchaseHandler.this.finish(d_joResultResponse);
                    }
                }
            });
        } catch (Exception ex) {
            StoreKitPurchaseHandler.this.finish(kResult_Error, "StoreKitInit_Faild");
        }
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }

    @Override
    protected void parse() {
        m_sProductId = GsonUtil.getAsString(m_jeContent, "productId");
        if (StringUtil.isNullOrEmpty(m_sProductId)) {
            throw new RuntimeException("'productId' 프로퍼티가 유효하지 않습니다.");
        }
        m_sUrl = GsonUtil.getAsString(m_jeContent, "url");
        if (StringUtil.isNullOrEmpty(m_sUrl)) {
            throw new RuntimeException("'url' 프로퍼티가 유효하지 않습니다.");
        }
        m_sDeveloperPayload = GsonUtil.getAsString(m_jeContent, "developerPayload");
        if (StringUtil.isNullOrEmpty(m_sDeveloperPayload)) {
            throw new RuntimeException("'developerPayload' 프로퍼티가 유효하지 않습니다.");
        }
        m_userAccessToken = GsonUtil.getAsString(m_jeContent, "userAccessToken");
        if (StringUtil.isNullOrEmpty(m_userAccessToken)) {
            throw new RuntimeException("'userAccessToken' 프로퍼티가 유효하지 않습니다.");
        }
        m_nVirtualGameServerId = GsonUtil.getAsNumber(m_jeContent, "virtualGameServerId").intValue();
        // Zero is rejected as a server id, so a request that carries virtualGameServerId 0 fails
        // here.
        if (m_nVirtualGameServerId == 0) {
            throw new RuntimeException("'virtualGameServerId' 프로퍼티가 유효하지 않습니다.");
        }
        m_sHeroId = GsonUtil.getAsString(m_jeContent, "heroId");
        if (StringUtil.isNullOrEmpty(m_sHeroId)) {
            throw new RuntimeException("'heroId' 프로퍼티가 유효하지 않습니다.");
        }
    }

    /**
     * Returns the static s_currentHandler field.
     */
    public static StoreKitPurchaseHandler getCurrentHandler() {
    	return s_currentHandler;
    }

}
