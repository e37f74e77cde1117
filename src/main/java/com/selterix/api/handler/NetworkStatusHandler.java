package com.selterix.api.handler;

public class NetworkStatusHandler extends CommandHandler {
	private static String m_sSignalLevel = "";
	private static NetworkStatusHandler s_currentHandler;

	@Override
	protected void process() {
	}

	@Override
	protected void onFinished() {
		super.onFinished();
	}

	public static NetworkStatusHandler getCurrentHandler() {
		return s_currentHandler;
	}

}
