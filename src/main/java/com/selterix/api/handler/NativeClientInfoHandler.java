/*
 * Answers NativeClientInfo with the app's versionName and its versionCode (as buildNo). Both are
 * read from the package manager for the ApiClient Activity's own package. It returns the version
 * part of the AuthServerInfo reply on its own.
 */
package com.selterix.api.handler;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.selterix.api.ApiClient;
import com.selterix.api.util.LogUtil;

public class NativeClientInfoHandler extends CommandHandler {
	public static final int kPlatformId = 1;

	private static NativeClientInfoHandler s_currentHandler;

	@Override
	protected void process() {
		LogUtil.i("NativeClientInfo");

		PackageInfo pi = null;
		try {
			pi = ApiClient.getInstance().getActivity().getPackageManager()
					.getPackageInfo(ApiClient.getInstance().getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			finish(kResult_Error, "get package info failed.");
		}

		JsonObject jeResponse = createResponse();
		jeResponse.addProperty("versionName", pi.versionName);
		jeResponse.addProperty("buildNo", pi.versionCode);

		finish(jeResponse);
	}

	@Override
	protected void onFinished() {
		super.onFinished();
	}

	public static NativeClientInfoHandler getCurrentHandler() {
		return s_currentHandler;
	}

}
