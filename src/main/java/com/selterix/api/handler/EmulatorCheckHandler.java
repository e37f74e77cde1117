/*
 * Answers EmulatorCheck with an isEmulator flag from the EmulatorDetector library, checked against
 * the ApiClient Activity. If the detector throws, the reply still goes out with a false flag, so
 * the caller gets a response either way.
 */
package com.selterix.api.handler;

import com.google.gson.JsonObject;
import com.selterix.api.ApiClient;
import com.selterix.api.util.LogUtil;
import com.nekolaboratory.EmulatorDetector;

public class EmulatorCheckHandler extends CommandHandler {
	private static EmulatorCheckHandler s_currentHandler;

	@Override
	protected void process() {
		// 에뮬레이터인지 체크

		LogUtil.i("EmulatorCheckHandler Start");

		JsonObject jeResponse = createResponse();
		try {

			LogUtil.i("isEmulator: " + EmulatorDetector.isEmulator(ApiClient.getInstance().getActivity()));

			jeResponse.addProperty("isEmulator", EmulatorDetector.isEmulator(ApiClient.getInstance().getActivity()));// 에뮬레이터 구분

			LogUtil.i(jeResponse.toString());

		} catch (Exception e) {

			jeResponse.addProperty("isEmulator", "false");// 에뮬레이터 구분
			LogUtil.i(jeResponse.toString());

		}

		finish(jeResponse);

	}

	@Override
	protected void onFinished() {
		super.onFinished();
	}

	public static EmulatorCheckHandler getCurrentHandler() {
		return s_currentHandler;
	}

}
