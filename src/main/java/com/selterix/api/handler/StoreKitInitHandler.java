/*
 * Initializes StoreKit with a public key and reports whether setup succeeded. The constructor
 * keeps the activity, and parse() requires a non-empty "publicKey". process() hands the activity
 * to StoreKit before calling init, so StoreKit already has its main activity when initialization
 * starts. The listener parses StoreKit's JSON reply and finishes with the default response on
 * kResult_OK, or with kResult_Error and "errMsg" otherwise.
 */
package com.selterix.api.handler;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.LogUtil;
import com.selterix.api.util.StringUtil;
import com.selterix.storekit.StoreKit;

public class StoreKitInitHandler extends CommandHandler
{
	private static StoreKitInitHandler s_currentHandler;						//핸들러 인스턴스
	
	private String m_sPublicKey = "";
	private Activity m_activity = null;

	public StoreKitInitHandler(Activity activity)
	{
		m_activity = activity; 
	}
	
	@Override
	protected void process()
	{
		s_currentHandler = this;
		LogUtil.i("---------------------- StoreKitInit_handler");
		// Set before init() is called, so StoreKit holds this activity when initialization begins.
		StoreKit.getInstance().setMainActivity(m_activity);
		//-----
		//스토어킷 사용을 위한 초기화
		//-----
		StoreKit.getInstance().init(m_sPublicKey, new StoreKit.IStoreKitFinishListener()
		{
			@Override
			public void onFinished(String message)
			{
				
				//받은 데이터를 파싱한다.
				JsonElement responseJson = new JsonParser().parse(message);
				JsonObject responseJe = GsonUtil.getAsJsonObject(responseJson);
				// A reply that is not a JSON object ends the command with a protocol error before
				// any field is read.
				if(responseJe == null)
				{
					finish(kResult_Error, "프로토콜 오류입니다.");
					return;
				}
				
				LogUtil.i("---------------------- StoreKitInit_handler_Ing");
				int result = GsonUtil.getAsNumber(responseJe, "result").intValue();
				if(result == StoreKit.kResult_OK)
				{
					LogUtil.i("---------------------- StoreKitInit_handler_Result==0");
					//성공했을 경우 결과를 보낸다.
					JsonObject response = createResponse();
					finish(response);
				}
				else
				{
					LogUtil.i("---------------------- StoreKitInit_handler_result==Error");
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
		m_sPublicKey = GsonUtil.getAsString(m_jeContent, "publicKey");
		// A missing or empty key throws here rather than being kept for init().
		if(StringUtil.isNullOrEmpty(m_sPublicKey) == true)
			throw new RuntimeException("'publicKey' 프로퍼티가 유효하지 않습니다.");
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * 현재 커맨드 핸들러를 반환
	 */
	public static StoreKitInitHandler getCurrentHandler()
	{
		return s_currentHandler;
	}
}
