/*
 * Logs the reported device and graphics details for a user and answers with a device tier worked
 * out from the operating-system string. parse() copies six string values from the command content.
 * process() picks tier 1, 2 or 3 from the characters at positions 11 to 13 of operatingSystem,
 * posts the six values through HttpRequestUtil, and adds the tier as "deviceTier" to the default
 * response. The tier is computed locally and is not part of the posted data.
 */
package com.selterix.api.handler;

import android.util.Log;

import com.google.gson.JsonObject;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.HttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

public class StatusUserDeviceDataHandler extends CommandHandler
{
	/**
	 * Not assigned anywhere in this class, so getCurrentHandler() returns null.
	 */
	private static StatusUserDeviceDataHandler s_currentHandler;						//핸들러 인스턴스
	
	private String m_sUrl = "http://log-test2.game-log.example/Log/DeviceTireLogging.ashx";
	private String m_sUserId = "unknown";
		
	private String m_sDeviceName = "unknown";
	private String m_sDeviceModel = "unknown";
	private String m_sGraphicsDeviceVendor = "unknown";
	private String m_sGraphicsDeviceName = "unknown";
	private String m_sOperatingSystem = "unknown";

	/**
	 * Tier returned to the caller; 2 is the result when no rule matches.
	 */
	private Integer m_nDeviceTier = 2;
	
	/**
	 * 로그 정보를 로그 서버로 보낸다.
	 */
	@Override
	public void process()
	{
		Log.d(" aaa1 : " , "start UserDataLogging");
		Log.d(" aaa2 : " , m_sUserId);
		
		Log.d(" aaa6 : " , m_sDeviceName);
		Log.d(" aaa7 : " , m_sDeviceModel);
		Log.d(" aaa8 : " , m_sGraphicsDeviceVendor);
		Log.d(" aaa9 : " , m_sGraphicsDeviceName);
		Log.d(" aaa10 : " , m_sOperatingSystem);
		// The version is read starting at index 11, from the string padded to 14 characters so that
		// a short or missing operatingSystem matches no version.
		String sOperatingSystem = String.format("%-14s", m_sOperatingSystem);
		Log.d(" aaa11 : " , sOperatingSystem.substring(11, 12));
		
		
		//OS 버전 문자열에서 기기 등급을 정한다.
		if (sOperatingSystem.substring(11, 14).equals("7.1")){
			Log.d("aaa4:" , "성공" );
			Log.d("aaa5:" , sOperatingSystem.substring(11, 14));
			
			m_nDeviceTier = 2; 	}
			
		else if (sOperatingSystem.substring(11,12).equals("8")){ 
			m_nDeviceTier = 2; 	}
		else if (sOperatingSystem.substring(11,12).equals("9") || sOperatingSystem.substring(11,13).matches("1\\d")){
			m_nDeviceTier = 3; 	}
		else if (sOperatingSystem.substring(11,12).equals("1")||sOperatingSystem.substring(11,12).equals("2")||sOperatingSystem.substring(11,12).equals("3")
				||sOperatingSystem.substring(11,12).equals("4")||sOperatingSystem.substring(11,12).equals("5")||sOperatingSystem.substring(11,12).equals("6")
				||sOperatingSystem.substring(11,12).equals("7")){
			// Remaining leading digits 1 to 7 give tier 1; anything else keeps tier 2, including a
			// short string or a null value, which String.format pads so position 11 holds a space.
			m_nDeviceTier = 1;	}
		else{
			m_nDeviceTier = 2;	}
			
		Log.d(" aaa13 : ", m_nDeviceTier.toString());	
		
		
		HttpRequest();
		
		//요청한 웹에 데이터를 보낸다.
		JsonObject response = createResponse();
		// The tier is added to the response only after the log post has been made.
		response.addProperty("deviceTier", m_nDeviceTier);
		finish(response);
	}

	private void HttpRequest()
	{
		Log.d(" aaa1 : " , "start DeviceTireLogging");
		
		//-----
		//웹에 Http 요청을 한다.
		//-----
		Map<String,String> params = new HashMap<String,String>();
		params.put("userId", m_sUserId);
		
		params.put("deviceName", m_sDeviceName);
		params.put("deviceModel", m_sDeviceModel);
		params.put("graphicsDeviceVendor", m_sGraphicsDeviceVendor);
		params.put("graphicsDeviceName", m_sGraphicsDeviceName);
		params.put("operatingSystem", m_sOperatingSystem);
		
		
			
		HttpRequestUtil.HttpRequest(m_sUrl, params);
	}
	
	
	
	
	
	
	
	/**
	 * 핸들러가 종료될 때 호출
	 */
	@Override
	protected void onFinished()
	{
		super.onFinished();
	}
	
	/**
	 * 입력 인자를 파싱한다.
	 */
	@Override
	protected void parse()
	{
		// Each of the six values replaces its "unknown" default with the content's value.
		m_sUserId = GsonUtil.getAsString(m_jeContent, "userId");
		m_sDeviceName = GsonUtil.getAsString(m_jeContent, "deviceName");
		m_sDeviceModel = GsonUtil.getAsString(m_jeContent, "deviceModel");
		m_sGraphicsDeviceVendor = GsonUtil.getAsString(m_jeContent, "graphicsDeviceVendor");
		m_sGraphicsDeviceName = GsonUtil.getAsString(m_jeContent, "graphicsDeviceName");
		m_sOperatingSystem = GsonUtil.getAsString(m_jeContent, "operatingSystem");
		
	}

	
	
	
	/**
	 * 현재 커맨드 핸들러를 반환
	 */
	public static StatusUserDeviceDataHandler getCurrentHandler()
	{
		return s_currentHandler;
	}
}
