/*
 * Sends one device and session status record to a log server for each handled command. parse()
 * stores the ping, frame rate, user id, hero id and target url from the command content. process()
 * registers this instance as the current handler and builds a flat string map from two sources:
 * device facts read through the activity held by ApiClient, and the values parse() stored. It
 * posts the map through HttpRequestUtil and then finishes with the default response. Each helper
 * that reads a device fact catches its own failure and returns "unknown", so one missing service
 * does not stop the request.
 */
package com.selterix.api.handler;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.selterix.api.ApiClient;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.HttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

public class StatusLoggingHandler extends CommandHandler
{
	/**
	 * Set to this instance when process() starts and reset to null in onFinished(), so
	 * getCurrentHandler() returns a handler only between those two points.
	 */
	private static StatusLoggingHandler s_currentHandler;						//핸들러 인스턴스
	
	/**
	 * Default target only; parse() always overwrites it with whatever GsonUtil.getAsString returns
	 * for the "url" key.
	 */
	private String m_sUrl = "http://log-as.game-log.example/Log/StatusLogging.ashx";
	private String m_ping = "";
	private String m_frameRate = "";
	private String m_sUserId = "";
	private String m_sHeroId = "";
	
	/**
	 * Never assigned after its declaration here, so signalStrength is always sent as "unknown".
	 */
	private String m_sSignalLevel = "unknown";
	
	/**
	 * 로그 정보를 로그 서버로 보낸다.
	 */
	@Override
	public void process()
	{
		s_currentHandler = this;
		// The post runs inline, so finish() is reached only after the request call returns.
		HttpRequest();
		
		//요청한 웹에 데이터를 보낸다.
		finish(createResponse());
	}

	private void HttpRequest()
	{
		//-----
		//웹에 Http 요청을 한다.
		//-----
		Map<String,String> params = new HashMap<String,String>();
		// Every value in the map is a string; numbers such as the version code and memory sizes
		// are converted before they are added.
		params.put("appId", ApiClient.getInstance().getActivity().getPackageName());
		params.put("udid", getUdid());
		params.put("brand", Build.BRAND);
		params.put("model", Build.MODEL);
		params.put("osName", "Android");
		params.put("osVersion", Build.VERSION.RELEASE);
		params.put("version", getVersionName());
		params.put("versionCode", getVersionCode());
		params.put("language", getLanguage());
		params.put("country", getCountry());
		// cpuUsage, batteryStatus, networkType and chargeType are fixed placeholders; nothing is
		// measured for them.
		params.put("cpuUsage", "unknown");
		params.put("freeMemory",getFreeMemoryInfo());
		// ping and frameRate are passed through as parsed, so they stay empty strings unless
		// parse() set them.
		params.put("ping", m_ping);
		params.put("frameRate", m_frameRate);
		params.put("batteryStatus", "unknown");//배터리 정보
		params.put("networkType", "unknown");//와이파이 연결 정보
		params.put("chargeType", "unknown");//충전 정보
		params.put("signalStrength", m_sSignalLevel);
		params.put("userId", m_sUserId);
		params.put("heroId", m_sHeroId);
		
		HttpRequestUtil.HttpRequest(m_sUrl, params);
	}
	
	
	
	
	/***** For RequestParam *****/
	
	/**
	 * 메모리 잔여량
	 */
	private String getFreeMemoryInfo()
	{
		try
		{
			ActivityManager am = (ActivityManager)ApiClient.getInstance().getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(memoryInfo);
			// Sends available and total bytes as "avail/total", e.g. 1500000000 free of 4000000000
			// gives "1500000000/4000000000".
			return (memoryInfo.availMem + "/" + memoryInfo.totalMem);
		}
		catch(Exception ex)
		{
			return "unknown";
		}
	}
	
	
		
	/**
	 * UDID
	 */
	private String getUdid()
	{
		String udid = "";
		try
		{
			TelephonyManager telephonyMgr = (TelephonyManager)ApiClient.getInstance().getActivity().getSystemService(Activity.TELEPHONY_SERVICE);
			// A null telephony device id falls through to the Wi-Fi MAC address; any exception,
			// such as a missing permission, yields "unknown" instead.
			udid = telephonyMgr.getDeviceId();
			
			//가져오지 못한경우 mac address 리턴
			if(udid == null)
			{
				WifiManager manager = (WifiManager) ApiClient.getInstance().getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = manager.getConnectionInfo();
				
				udid = info.getMacAddress();
				// Colons are stripped, so aa:bb:cc:dd:ee:ff is sent as aabbccddeeff.
				udid = udid.replaceAll(":", "");
			}
			
			return udid;
		}
		catch(Exception ex)
		{
			return "unknown";
		}
	}
	
	
	private String getVersionName()
	{
		try
		{
			// getPackageInfo() returns null only when the package name is not found, which is
			// reported as "unknown".
			PackageInfo packageInfo = getPackageInfo();
			if(packageInfo != null)
			{
				return packageInfo.versionName;
			}
			
			return "unknown";
		}
		catch(Exception ex)
		{
			return "unknown";
		}
	}	
	
	private String getVersionCode()
	{
		try
		{
			PackageInfo packageInfo = getPackageInfo();
			if(packageInfo != null)
			{
				// versionCode is an int, so it is converted to its decimal string.
				return Integer.toString(packageInfo.versionCode);
			}
			
			return "unknown";
		}
		catch(Exception ex)
		{
			return "unknown";
		}
	}
	
	private PackageInfo getPackageInfo()
	{
		try
		{
			// Flags 0 asks for the basic package record, which already carries versionName and
			// versionCode.
			return ApiClient.getInstance().getActivity().getPackageManager().getPackageInfo(ApiClient.getInstance().getActivity().getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
	
	
	
	private String getLanguage()
	{
		try
		{
			// Reads the language code, e.g. "en", from the configuration locale; getCountry()
			// reads the region code from the same locale.
			return ApiClient.getInstance().getActivity().getResources().getConfiguration().locale.getLanguage();
		}
		catch(Exception ex)
		{
			return "unknown";
		}
	}
	
	
	private String getCountry()
	{
		try
		{
			return ApiClient.getInstance().getActivity().getResources().getConfiguration().locale.getCountry();
		}
		catch(Exception ex)
		{
			return "unknown";
		}
	}
	
	
	
	
	
	
	
	/**
	 * 핸들러가 종료될 때 호출
	 */
	@Override
	protected void onFinished()
	{
		super.onFinished();
		// Cleared after the base finish work, so a finished handler is no longer returned by
		// getCurrentHandler().
		s_currentHandler = null;
	}
	
	/**
	 * 입력 인자를 파싱한다.
	 */
	@Override
	protected void parse()
	{
		m_ping = GsonUtil.getAsString(m_jeContent, "ping");					//내부 로그서버 핑
		m_frameRate = GsonUtil.getAsString(m_jeContent, "frameRate");		//프레임 레이트
		m_sUserId = GsonUtil.getAsString(m_jeContent, "userId");		//유저 아이디 확인
		m_sHeroId = GsonUtil.getAsString(m_jeContent, "heroId");		//히어로 아이디 확인
		
		
		m_sUrl = GsonUtil.getAsString(m_jeContent, "url");		//요청한 HTTP 로그 정보를 보낼 url을 얻는다.
	}

	
	
	
	/**
	 * 현재 커맨드 핸들러를 반환
	 */
	public static StatusLoggingHandler getCurrentHandler()
	{
		return s_currentHandler;
	}
}
