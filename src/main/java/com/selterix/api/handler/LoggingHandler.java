/*
 * Sends a snapshot of the device and app, plus content supplied by the caller, to a log URL for
 * the Logging command, then finishes with an OK response. parse takes the content and target url
 * from the request. HttpRequest gathers the package name, device id, brand, model, OS version, app
 * version, locale, a CPU figure and a memory figure into one parameter map. Each probe catches its
 * own errors and returns "unknown", so one failing probe leaves the others intact.
 */
package com.selterix.api.handler;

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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class LoggingHandler extends CommandHandler {
	private static LoggingHandler s_currentHandler;
	private String m_sUrl = "http://log.gameservice.example/Log/Logging.ashx";
	private String m_sContent = "";

	@Override
	protected void process() {
		// The log request is issued before finish, and the OK response carries no upload result.
		HttpRequest();
		finish(createResponse());
	}

	private void HttpRequest() {
		Map<String, String> params = new HashMap<String, String>();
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
		params.put("cpuUsage", getCpuUsage());
		params.put("freeMemory", getFreeMemoryInfo());
		params.put("content", m_sContent);
		HttpRequestUtil.HttpRequest(m_sUrl, params);
	}

	/**
	 * /proc/stat 첫 줄에서 CPU 유휴 시간 비율을 %로 구한다.
	 * 
	 * @return 퍼센트단위(%) 문자열, 실패 시 unknown
	 */
	private String getCpuUsage() {
		// The first /proc/stat line reads "cpu  user nice system idle ..." with two spaces after
		// cpu, so splitting on single spaces leaves toks[1] empty. For "cpu  100 20 30 850" the
		// total is 150 + 850 = 1000, and the result is floor(100 × 850/1000) = "85.0%". These
		// counters are cumulative since boot rather than a delta between samples. A null line or
		// short row is caught and gives "unknown".
		try {
			String sCommand[] = { "/system/bin/sh", "-c", "cat /proc/stat" };
			Process process = Runtime.getRuntime().exec(sCommand);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = bufferedReader.readLine();
			process.destroy();
			String[] toks = line.split("[ ]");
			float idleCpuDelta = Float.parseFloat(toks[5]);
			float usedCpuDelta = Float.parseFloat(toks[2]) + Float.parseFloat(toks[3]) + Float.parseFloat(toks[4]);
			float totalCpuDelta = usedCpuDelta + idleCpuDelta;
			return String.valueOf(Math.floor(100.f * (idleCpuDelta / totalCpuDelta))) + "%";
		} catch (Exception e) {
			return "unknown";
		}

	}

	/**
	 * 현재 디바이스 메모리용량과 남은 메모리용량을 알수 있다.
	 * 
	 * @return 사용 가능 메모리/디바이스총메모리용량 (바이트)
	 */
	private String getFreeMemoryInfo() {
		try {
			ActivityManager am = (ActivityManager) ApiClient.getInstance().getActivity()
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(memoryInfo);
			// Both numbers are in bytes, joined as available/total, for example
			// "1500000000/4000000000".
			return memoryInfo.availMem + "/" + memoryInfo.totalMem;
		} catch (Exception e) {
			return "unknown";
		}
	}

	/**
	 * 단말 고유 값: IMEI, 없으면 콜론을 뺀 Wi-Fi MAC 주소
	 * 
	 * @return 실패 시 unknown
	 */
	private String getUdid() {
		// Falls back to the Wi-Fi MAC only when getDeviceId returns null; a MAC of
		// aa:bb:cc:dd:ee:ff becomes "aabbccddeeff". A SecurityException or a missing service is
		// caught and gives "unknown".
		try {
			TelephonyManager tManager = (TelephonyManager) ApiClient.getInstance().getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);
			String sDeviceId = tManager.getDeviceId(); // imei
			if (sDeviceId == null) {
				WifiManager wifiManager = (WifiManager) ApiClient.getInstance().getActivity().getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String wlanmac = wifiInfo.getMacAddress();
				sDeviceId = wlanmac.replaceAll(":", "");
				return sDeviceId;
			} else {
				return sDeviceId;
			}
		} catch (Exception e) {
			return "unknown";
		}
	}

	/**
	 * 앱 버전 이름
	 * 
	 * @return 0.0.1
	 */
	private String getVersionName() {
		// getPackageInfo already turns a missing package into null, which becomes "unknown" here
		// and in getVersionCode.
		try {
			PackageInfo pi = getPackageInfo();
			if (pi != null)
				return pi.versionName;
			else
				return "unknown";
		} catch (Exception e) {
			return "unknown";
		}
	}

	/**
	 * 앱 버전 코드
	 * 
	 * @return 1,2,3,4,5...
	 */
	private String getVersionCode() {
		try {
			PackageInfo pi = getPackageInfo();
			if (pi != null)
				return Integer.toString(pi.versionCode);
			else
				return "unknown";
		} catch (Exception e) {
			return "unknown";
		}
	}

	/**
	 * PackageInfo
	 */
	private PackageInfo getPackageInfo() {
		// Looks up this app's own package. NameNotFoundException is mapped to null so that the
		// version getters can fall back.
		try {
			return ApiClient.getInstance().getActivity().getPackageManager()
					.getPackageInfo(ApiClient.getInstance().getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 언어
	 * 
	 * @return en
	 */
	private String getLanguage() {
		try {
			// Language and country come from the Activity's current configuration locale, for
			// example "en" and "US"; a locale with no country returns an empty string.
			return ApiClient.getInstance().getActivity().getResources().getConfiguration().locale.getLanguage();
		} catch (Exception e) {
			return "unknown";
		}
	}

	/**
	 * 국가
	 * 
	 * @return US
	 */
	private String getCountry() {
		try {
			return ApiClient.getInstance().getActivity().getResources().getConfiguration().locale.getCountry();
		} catch (Exception e) {
			return "unknown";
		}
	}

	@Override
	protected void onFinished() {
		super.onFinished();
	}

	@Override
	protected void parse() {
		// Both request fields replace the defaults; the url read here replaces the built-in
		// endpoint for this call.
		m_sContent = GsonUtil.getAsString(m_jeContent, "content");
		m_sUrl = GsonUtil.getAsString(m_jeContent, "url");

	}

	public static LoggingHandler getCurrentHandler() {
		return s_currentHandler;
	}

}
