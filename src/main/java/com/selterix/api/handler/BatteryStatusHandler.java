package com.selterix.api.handler;

public class BatteryStatusHandler extends CommandHandler {
	private static BatteryStatusHandler s_currentHandler;

	@Override
	protected void process() {
	}

	@Override
	protected void onFinished() {
		super.onFinished();
	}

	public static BatteryStatusHandler getCurrentHandler() {
		return s_currentHandler;
	}

}
