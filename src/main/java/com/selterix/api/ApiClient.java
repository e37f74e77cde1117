/*
 * Bridges JSON commands from Unity to native handlers and sends their replies back through
 * UnityPlayer.UnitySendMessage. init must run first with the host Activity, because handlers reach
 * it through getActivity, which is null until then. request parses the command text and picks a
 * handler from its "cmd" property. It then issues a fresh async token and runs the handler, whose
 * finish listener wraps the response with that token. The one instance from getInstance holds the
 * Activity, the token counter and the player info for all requests.
 */
package com.selterix.api;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selterix.api.handler.AuthServerInfoHandler;
import com.selterix.api.handler.BatteryStatusHandler;
import com.selterix.api.handler.CommandHandler;
import com.selterix.api.handler.DebugCrashLoggingHandler;
import com.selterix.api.handler.EmulatorCheckHandler;
import com.selterix.api.handler.LogEventHandler;
import com.selterix.api.handler.LoggingHandler;
import com.selterix.api.handler.NativeClientInfoHandler;
import com.selterix.api.handler.NetworkStatusHandler;
import com.selterix.api.handler.OpenMarketReviewHandler;
import com.selterix.api.handler.PushNotificationTimeSettingHandler;
import com.selterix.api.handler.SendTrackingHandler;
import com.selterix.api.handler.StatusLoggingHandler;
import com.selterix.api.handler.StatusUserDataHandler;
import com.selterix.api.handler.StatusUserDeviceDataHandler;
import com.selterix.api.handler.StoreKitGetProductsHandler;
import com.selterix.api.handler.StoreKitInitHandler;
import com.selterix.api.handler.StoreKitPurchaseHandler;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.LogUtil;
import com.selterix.api.util.StringUtil;
import com.selterix.api.util.ThrowableMessage;
import com.selterix.storekit.StoreKit;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class ApiClient {
	public static final String inviteCode = "inviteCode";
	private static ApiClient s_instance;

	private boolean m_bInitialized = false;
	private Activity m_activity = null;
	/**
	 * Counter behind generateAsyncToken. It starts at 0, so the first request gets token 1, the
	 * next 2, and so on for the life of the instance.
	 */
	private long m_lnAsyncToken = 0;

	private JSONObject m_joPlayerInfoContent = null;

	public JSONObject getPlayerInfoContent() {
		return m_joPlayerInfoContent;
	}

	public void setPlayerInfoContent(JSONObject joPlayerInfoContent) {
		this.m_joPlayerInfoContent = joPlayerInfoContent;
	}

	public Activity getActivity() {
		return m_activity;
	}

	public static String sInviteCode = "";

	private long generateAsyncToken() {
		return ++m_lnAsyncToken;
	}

	private ApiClient() {
	}

	/**
	 * A null Activity throws IllegalArgumentException even after initialization. Any later
	 * non-null call returns early, so the first Activity passed is the one kept.
	 */
	public void init(Activity activity) {
		LogUtil.d(getClass().getName() + ".init");

		if (activity == null) {
			throw new IllegalArgumentException(ThrowableMessage.argumentNull("activity"));
		}

		if (m_bInitialized) {
			return;
		}

		m_activity = activity;

		m_bInitialized = true;
	}

	/**
	 * Forwards every activity result to StoreKit and returns whether StoreKit handled it.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.i("onActivityResult resultCode " + resultCode);

		return StoreKit.getInstance().handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false unconditionally, leaving back-press handling to the caller.
	 */
	public boolean onBackPressed() {
		return false;
	}

	// Async Request
	public long request(String json, final String sListenerObject, final String sListenerMethod) {
		// Malformed JSON throws from the Gson parser. If GsonUtil yields no object, jeContent is
		// null and the protocol-error exception below is thrown.
		JsonElement e = new JsonParser().parse(json);
		JsonObject jeContent = GsonUtil.getAsJsonObject(e);

		if (jeContent == null) {
			throw new RuntimeException("프로토콜 오류입니다.");
		}
		final String sCmd;
		{
			// The command name must be a non-empty "cmd" string. It alone selects the handler, and
			// the whole object, cmd included, is later passed to handler.run.
			sCmd = GsonUtil.getAsString(jeContent, "cmd");
			LogUtil.i("cmd:" + sCmd);
			if (StringUtil.isNullOrEmpty(sCmd)) {
				throw new RuntimeException("'cmd' 프로퍼티가 유효하지 않습니다.");
			}
		}

		CommandHandler handler = null;

		// Each matching name builds a new handler, so instance fields never carry over between
		// requests; only StoreKitInit receives the Activity directly. Unknown names leave handler
		// null and throw below.
		switch (sCmd) {
		case "StoreKitInit":
			handler = new StoreKitInitHandler(m_activity);// Init
			break;
		case "StoreKitGetProducts":
			handler = new StoreKitGetProductsHandler();// 전체 상품 정보
			break;
		case "StoreKitPurchase":
			handler = new StoreKitPurchaseHandler();// 인앱 결제
			break;
		case "OpenMarketReview":
			handler = new OpenMarketReviewHandler();// 리뷰 and 추천
			break;
		case "SendTracking":
			handler = new SendTrackingHandler();
			break;
		case "Logging":
			handler = new LoggingHandler();
			break;
		case "StatusLogging":
			handler = new StatusLoggingHandler();
			break;
		case "StatusUserData":
			handler = new StatusUserDataHandler();
			break;
		case "StatusUserDeviceData":
			handler = new StatusUserDeviceDataHandler();
			break;
		case "AuthServerInfo":
			handler = new AuthServerInfoHandler();
			break;
		case "NetworkStatus":
			handler = new NetworkStatusHandler();
			break;
		case "BatteryStatus":
			handler = new BatteryStatusHandler();
			break;
		case "LogEvent":
			handler = new LogEventHandler();
			break;
		case "EmulatorCheck":
			handler = new EmulatorCheckHandler();
			break;
		case "DebugCrashLogging":
			handler = new DebugCrashLoggingHandler();
			break;
		case "PushNotificationTimeSetting":
			handler = new PushNotificationTimeSettingHandler();
			break;
		case "NativeClientInfo":
			handler = new NativeClientInfoHandler();
			break;
		default:
			break;
		}

		if (handler == null) {
			throw new RuntimeException("커맨드가 존재하지 않습니다.");
		}

		// The token is taken only after the command is validated, so rejected commands consume no
		// token.
		final long lnAsyncToken = generateAsyncToken();

		// The callback drops the response when either listener name is null or empty. Otherwise it
		// sends the token together with the response as a string, so Unity must parse content a
		// second time. For example, token 3 with {"result":1,"errMsg":"x"} becomes
		// {"asyncToken":3,"content":"{\"result\":1,\"errMsg\":\"x\"}"}.
		handler.setFinishListener(new CommandHandler.IFinishListener() {
			@Override
			public void onFinished(JsonObject jeResponse) {
				if (StringUtil.isNullOrEmpty(sListenerObject) || StringUtil.isNullOrEmpty(sListenerMethod)) {
					return;
				} else {
					JsonObject je = new JsonObject();
					je.addProperty("asyncToken", lnAsyncToken);
					je.addProperty("content", jeResponse.toString());
					UnityPlayer.UnitySendMessage(sListenerObject, sListenerMethod, je.toString());
				}
			}
		});

		// Runs parse then process on this thread. When a handler calls finish during run, Unity
		// receives the message before the token is returned. An exception from parse or process
		// propagates to the caller after the token was already used.
		handler.run(jeContent);

		return lnAsyncToken;

	}

	// [end]Async Request

	// Singleton
	public static ApiClient getInstance() {
		// Creates the instance on the first call and returns that same object afterwards.
		if (s_instance == null) {
			s_instance = new ApiClient();
		}

		return s_instance;
	}
	// [end]Singleton
}
