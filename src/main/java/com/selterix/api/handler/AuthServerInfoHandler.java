/*
 * Answers the AuthServerInfo command in a single finish call, using the Activity held by
 * ApiClient. The reply holds fixed platform, server and client type values, the gateServerApiUrl
 * string resource, the app's version name and code, and an emulator flag.
 */
package com.selterix.api.handler;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.JsonObject;
import com.selterix.api.ApiClient;
import com.selterix.api.util.LogUtil;
import com.selterix.rappelz.cbt.R;

public class AuthServerInfoHandler extends CommandHandler {
	public static final int kPlatformId = 1;
	public static final int kServerType = 3;
	public static final boolean kClientType = true;

	private static AuthServerInfoHandler s_currentHandler;

	@Override
	protected void process() {
		LogUtil.i("AuthServerInfo");

		// Reports an emulator only when Build.HARDWARE is exactly "android_x86"; any other
		// hardware name gives false.
		boolean bIsEmulator = "android_x86".equals(Build.HARDWARE);

		PackageInfo pi = null;
		try {
			pi = ApiClient.getInstance().getActivity().getPackageManager()
					.getPackageInfo(ApiClient.getInstance().getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			finish(kResult_Error, "get package info failed.");
		}

		JsonObject jeResponse = createResponse();
		jeResponse.addProperty("platformId", kPlatformId);
		jeResponse.addProperty("gateServerApiUrl",
				ApiClient.getInstance().getActivity().getApplicationContext().getResources()
						.getString(R.string.gateServerApiUrl));

		jeResponse.addProperty("versionName", pi.versionName);
		// buildNo carries the integer versionCode, while versionName is the display string.
		jeResponse.addProperty("buildNo", pi.versionCode);

		jeResponse.addProperty("isEmulator", bIsEmulator);

		jeResponse.addProperty("serverType", kServerType);
		jeResponse.addProperty("clientType", kClientType);

		LogUtil.i(jeResponse.toString());
		finish(jeResponse);
	}

	@Override
	protected void onFinished() {
		super.onFinished();
	}

	public static AuthServerInfoHandler getCurrentHandler() {
		return s_currentHandler;
	}

}
