/*
 * Reports the active connection type and a signal level for the NetworkStatus command. A connected
 * Wi-Fi network yields "WIFI" with a level derived from its RSSI. Any other connected type is
 * labelled "MOBILE" with the telephony signal level. No active or connected network gives "none".
 */
package com.selterix.api.handler;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.selterix.api.ApiClient;

public class NetworkStatusHandler extends CommandHandler {
	private static String m_sSignalLevel = "";
	private static NetworkStatusHandler s_currentHandler;

	@Override
	protected void process() {
		Activity activity = ApiClient.getInstance().getActivity();
		NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		// Connection type (WIFI, MOBILE or none) and its signal level from 0 to 4
		String sNetworkType = "none";
		// m_sSignalLevel is static and shared by all instances, so each call resets it to
		// "unknown". It stays "unknown" when disconnected or when SignalStrength is null.
		m_sSignalLevel = "unknown";
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				sNetworkType = "WIFI";
				WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// calculateSignalLevel with 5 levels maps the RSSI to 0 through 4, where 4 is the
				// strongest.
				m_sSignalLevel = String.valueOf(WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5));
			} else {
				sNetworkType = "MOBILE";
				SignalStrength signalStrength = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSignalStrength();
				if (signalStrength != null)
					m_sSignalLevel = String.valueOf(signalStrength.getLevel());
			}
		}

		JsonObject jeResponse = createResponse();
		jeResponse.addProperty("networkType", sNetworkType);
		jeResponse.addProperty("signalStrength", m_sSignalLevel);
		finish(jeResponse);
	}

	@Override
	protected void onFinished() {
		super.onFinished();
	}

	public static NetworkStatusHandler getCurrentHandler() {
		return s_currentHandler;
	}

}
