package com.selterix.api.handler;

import android.app.Activity;
import android.content.SharedPreferences;

import com.selterix.api.ApiClient;
import com.selterix.api.util.GsonUtil;

public class PushNotificationTimeSettingHandler extends CommandHandler {
	private boolean apply = false; // 야간 푸시 설정 ok(true) or no(false)
	private int startTime = 0; // 시작 시간
	private int endTime = 0; // 끝 시간
	private static PushNotificationTimeSettingHandler s_currentHandler;

	@Override
	protected void process() {
		SharedPreferences pref = ApiClient.getInstance().getActivity().getSharedPreferences("prefPush",
				Activity.MODE_PRIVATE);

		// 기존 SharedPreferences 초기화
		SharedPreferences.Editor editorClear = pref.edit();
		editorClear.clear();
		editorClear.commit();

		SharedPreferences.Editor editor = pref.edit();

		// 설정 값들 저장
		editor.putBoolean("apply", this.apply);// 야간 푸시 설정
		editor.putInt("startTime", this.startTime);// 시작 시간
		editor.putInt("endTime", this.endTime);// 끝 시간

		editor.commit();

		finish(createResponse());
	}

	@Override
	protected void onFinished() {
		super.onFinished();
	}

	@Override
	protected void parse() {
		// 야간 푸시 설정, 시작 시간, 끝 시간
		this.apply = GsonUtil.getAsBoolean(m_jeContent, "apply");
		this.startTime = GsonUtil.getAsNumber(m_jeContent, "startTime").intValue();
		this.endTime = GsonUtil.getAsNumber(m_jeContent, "endTime").intValue();
	}

	public static PushNotificationTimeSettingHandler getCurrentHandler() {
		return s_currentHandler;
	}

}
