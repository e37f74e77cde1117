/*
 * Sends one gameplay and device record for a user to a log server. parse() copies user, hero,
 * quest, position, finish, device name and graphics setting values into fields that default to
 * "unknown". process() writes the fields to the debug log and posts them together with a battery
 * temperature and a GPU busy reading taken at send time. It then finishes with the default
 * response. Device model, graphics vendor and name, operating system, and the CPU and GPU readings
 * are never set by parse(), so they are always sent as "unknown".
 */
package com.selterix.api.handler;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.selterix.api.ApiClient;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.HttpRequestUtil;

import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class StatusUserDataHandler extends CommandHandler
{
	/**
	 * Not assigned anywhere in this class, so getCurrentHandler() returns null.
	 */
	private static StatusUserDataHandler s_currentHandler;						//핸들러 인스턴스
	
	private String m_sUrl = "http://log-test2.game-log.example/Log/UserDataLogging.ashx";
	private String m_sUserId = "unknown";
		
	private String m_sHeroId = "unknown";
	private String m_sQuestNo = "unknown";
	private String m_sHeroPosition = "unknown";
	private String m_sFinish = "unknown";
	private String m_sDeviceName = "unknown";
	private String m_sDeviceModel = "unknown";
	private String m_sGraphicsDeviceVendor = "unknown";
	private String m_sGraphicsDeviceName = "unknown";
	private String m_sOperatingSystem = "unknown";

	private String m_sCpuTemperature = "unknown";
	private String m_sGpuTemperature = "unknown";
	private String m_sCpuUsage = "unknown";
	
	private String m_sGraphicsSetting = "unknown";
	
	
	/**
	 * 로그 정보를 로그 서버로 보낸다.
	 */
	@Override
	public void process()
	{
		// Debug output of the values about to be sent; the tags are fixed labels and carry no
		// data.
		Log.d(" aaa1 : " , "start UserDataLogging");
		Log.d(" aaa2 : " , m_sUserId);
		
		Log.d(" aaa3 : " , m_sHeroId);
		Log.d(" aaa4 : " , m_sQuestNo);
		Log.d(" aaa5 : " , m_sFinish);
		Log.d(" aaa6 : " , m_sDeviceName);
		Log.d(" aaa7 : " , m_sDeviceModel);
		Log.d(" aaa8 : " , m_sGraphicsDeviceVendor);
		Log.d(" aaa9 : " , m_sGraphicsDeviceName);
		Log.d(" aaa10 : " , m_sOperatingSystem);
		
		
		Log.d(" aaa12 : " , m_sCpuTemperature);
		Log.d(" aaa13 : " , m_sGpuTemperature);
		Log.d(" aaa14 : " , m_sCpuUsage);
		
		HttpRequest();
		
		//요청한 웹에 데이터를 보낸다.
		finish(createResponse());
	}

	private void HttpRequest()
	{
		Log.d(" aaa1 : " , "start UserDataLogging");
		
		//-----
		//웹에 Http 요청을 한다.
		//-----
		Map<String,String> params = new HashMap<String,String>();
		params.put("userId", m_sUserId);
		params.put("heroId", m_sHeroId);
		params.put("questNo", m_sQuestNo);
		params.put("heroPosition", m_sHeroPosition);
		params.put("finish", m_sFinish);
		params.put("deviceName", m_sDeviceName);
		params.put("deviceModel", m_sDeviceModel);
		params.put("graphicsDeviceVendor", m_sGraphicsDeviceVendor);
		params.put("graphicsDeviceName", m_sGraphicsDeviceName);
		params.put("operatingSystem", m_sOperatingSystem);
		
		
		// Battery temperature and GPU usage are read at send time, while every other value comes
		// from a field.
		params.put("batteryTemperature", getBatteryTemperature());
		params.put("cpuTemperature", m_sCpuTemperature);
		params.put("gpuTemperature", m_sGpuTemperature);
		params.put("cpuUsage", m_sCpuUsage);
		
		// An empty string here means the GPU file could not be read.
		params.put("gpuUsage", getGpuUsage());
		
		params.put("graphicsSetting", m_sGraphicsSetting);
		
			
		HttpRequestUtil.HttpRequest(m_sUrl, params);
	}
	
	
	
	
	/***** For RequestParam *****/
	


	
	
	
	/**
	 * 배터리 온도
	 */
	private String getBatteryTemperature()
	{
	    // Registering a null receiver for the sticky battery broadcast returns the last battery
	    // intent without keeping a receiver registered.
	    Intent intent = ApiClient.getInstance().getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    // The extra is in tenths of a degree Celsius, so 312 becomes 31.2; a missing extra gives
	    // 0.0.
	    float batteryTemperature = (float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
	    
	    // A literal "f" is appended, so 31.2 is sent as "31.2f".
	    return Float.toString(batteryTemperature) + "f";
	}	
	
	private String getGpuUsage()
	{
		try
		{
			// Returns the first line of the kernel file; any exception, including the file not
			// existing on the device, yields an empty string.
			RandomAccessFile reader = new RandomAccessFile("/sys/kernel/gpu/gpu_busy", "r");
			String gpuUsage = reader.readLine();
			reader.close();
			return gpuUsage;
		}
		catch(Exception ex)
		{
			return "";
		}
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
		// Only these seven keys are read; any other property in the content is ignored.
		m_sUserId = GsonUtil.getAsString(m_jeContent, "userId");
		m_sHeroId = GsonUtil.getAsString(m_jeContent, "heroId");
		m_sDeviceName = GsonUtil.getAsString(m_jeContent, "deviceName");
		m_sQuestNo = GsonUtil.getAsString(m_jeContent, "questNo");
		m_sHeroPosition = GsonUtil.getAsString(m_jeContent, "heroPosition");
		m_sFinish = GsonUtil.getAsString(m_jeContent, "finish");
		m_sGraphicsSetting = GsonUtil.getAsString(m_jeContent, "graphicsSetting");
		
	}

	
	
	
	/**
	 * 현재 커맨드 핸들러를 반환
	 */
	public static StatusUserDataHandler getCurrentHandler()
	{
		return s_currentHandler;
	}
}
