/*
 * Handles LogEvent by reading the name and value fields from the request. It then logs the command
 * name and finishes at once with the default OK response.
 */
package com.selterix.api.handler;

import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.LogUtil;

public class LogEventHandler extends CommandHandler {
	private static LogEventHandler s_currentHandler;

	private String m_sName = null;
	private String m_sValue = null;

	@Override
	protected void process() {
		LogUtil.i("LogEvent");
		finish(createResponse());
	}

	@Override
	protected void onFinished() {
		super.onFinished();
	}

	@Override
	protected void parse() {
		m_sName = GsonUtil.getAsString(m_jeContent, "name");
		m_sValue = GsonUtil.getAsString(m_jeContent, "value");
	}

	public static LogEventHandler getCurrentHandler() {
		return s_currentHandler;
	}
}
