/*
 * Asks StoreKit for product details and relays them to the caller. parse() requires a non-empty
 * "products" string. process() registers this instance as current and passes that string to
 * StoreKit.getProducts. The listener parses the JSON message StoreKit returns and finishes with
 * its "products" array on kResult_OK, or with kResult_Error and the reported message otherwise.
 * The handler finishes only from inside that callback.
 */
package com.selterix.api.handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.LogUtil;
import com.selterix.api.util.StringUtil;
import com.selterix.storekit.StoreKit;

public class StoreKitGetProductsHandler extends CommandHandler
{
	private static StoreKitGetProductsHandler s_currentHandler;						//핸들러 인스턴스
	
	private String m_sProducts = "";
	
	
	@Override
	protected void process()
	{
		s_currentHandler = this;
		//-----
		//상품 리스트 가져오기
		//-----
		StoreKit.getInstance().getProducts(m_sProducts, new StoreKit.IStoreKitFinishListener()
		{
			@Override
			public void onFinished(String message)
			{
				LogUtil.i("getProducts :: " + message);
				
				//받은 데이터를 파싱한다.
				JsonElement responseJson = new JsonParser().parse(message);
				JsonObject responseJe = GsonUtil.getAsJsonObject(responseJson);
				// When the parsed message is not a JSON object, the command ends with a protocol
				// error before any field is read.
				if(responseJe == null)
				{
					finish(kResult_Error, "프로토콜 오류입니다.");
					return;
				}
				
				int result = GsonUtil.getAsNumber(responseJe, "result").intValue();
				if(result == StoreKit.kResult_OK)
				{
					//상품 리스트를 가져온다.
					JsonArray products = GsonUtil.getAsJsonArray(responseJe, "products");
						
					//가져온 정보를 보낸다.
					JsonObject response = createResponse();
					// The array is forwarded unchanged under the same key.
					response.add("products", products);
					finish(response);
				}
				else
				{
					//에러 메시지 가져오기
					String errMsg = GsonUtil.getAsString(responseJe, "errMsg");
					// StoreKit's own error text is passed back to the caller.
					finish(kResult_Error, errMsg);
				}
			}
		});
	}
	
	
	
	/**
	 * 핸들러가 종료될 때 호출된다.
	 */
	@Override
	protected void onFinished()
	{
		super.onFinished();
		// Cleared so getCurrentHandler() returns null once the command is done.
		s_currentHandler = null;
	}
	
	
	
	@Override
	protected void parse()
	{
		m_sProducts = GsonUtil.getAsString(m_jeContent, "products");
		// A missing or empty value throws here rather than storing an unusable product list.
		if(StringUtil.isNullOrEmpty(m_sProducts) == true)
			throw new RuntimeException("'products' 프로퍼티가 유효하지 않습니다.");
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * 현재 커맨드 핸들러를 반환
	 */
	public static StoreKitGetProductsHandler getCurrentHandler()
	{
		return s_currentHandler;
	}
}
