/*
 * Reports the battery charge percent and the kind of power source for the BatteryStatus command.
 * Both are read from the sticky ACTION_BATTERY_CHANGED broadcast through the ApiClient Activity.
 */
package com.selterix.api.handler;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.google.gson.JsonObject;
import com.selterix.api.ApiClient;

public class BatteryStatusHandler extends CommandHandler {
	private static BatteryStatusHandler s_currentHandler;

	@Override
	protected void process() {
		// registerReceiver with a null receiver returns the last sticky battery broadcast.
		Intent intent = ApiClient.getInstance().getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// The percent uses integer division, which truncates. Level 45 with scale 100 gives 45,
		// and level 7 with scale 9 gives 77 (700/9). Missing extras fall back to level 0 and scale
		// 100, giving 0.
		JsonObject jeResponse = createResponse();
		// Battery level in percent
		jeResponse.addProperty("batteryStatus", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
		jeResponse.addProperty("chargeType", getChargeType(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)));
		finish(jeResponse);
	}

	/**
	 * Maps the EXTRA_PLUGGED value to a label. A value of 0 (running on battery) or any unlisted
	 * value gives "None".
	 */
	private String getChargeType(int plugged) {
		switch (plugged) {
		case BatteryManager.BATTERY_PLUGGED_AC:
			return "AC";
		case BatteryManager.BATTERY_PLUGGED_USB:
			return "USB";
		case BatteryManager.BATTERY_PLUGGED_WIRELESS:
			return "Wireless";
		default:
			return "None";
		}
	}

	@Override
	protected void onFinished() {
		super.onFinished();
	}

	public static BatteryStatusHandler getCurrentHandler() {
		return s_currentHandler;
	}

}
