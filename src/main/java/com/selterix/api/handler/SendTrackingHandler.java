/*
 * Validates a SendTracking request, which must carry a non-empty token, then finishes with an OK
 * response. A non-empty value together with locationId "revenue" only adds a log line.
 */
package com.selterix.api.handler;

import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.LogUtil;
import com.selterix.api.util.StringUtil;

public class SendTrackingHandler extends CommandHandler {
	private static SendTrackingHandler s_currentHandler;

	private String m_sLocationId = null;
	private String m_sToken = null;
	private String m_sValue = null;

	@Override
	protected void process() {
		// getCurrentHandler returns this handler only from here until finish. onFinished clears it
		// before the listener runs, so the callback already sees null.
		s_currentHandler = this;

		if (!StringUtil.isNullOrEmpty(m_sValue) && "revenue".equals(m_sLocationId)) {
			LogUtil.i("m_sLocationId OK");
		}

		finish(createResponse());

	}

	@Override
	protected void onFinished() {
		super.onFinished();

		s_currentHandler = null;
	}

	@Override
	protected void parse() {
		m_sLocationId = GsonUtil.getAsString(m_jeContent, "locationId");

		m_sToken = GsonUtil.getAsString(m_jeContent, "token");
		m_sValue = GsonUtil.getAsString(m_jeContent, "value");

		// A missing or empty token throws from parse before process runs. No response is sent, and
		// the exception reaches the caller of ApiClient.request.
		if (StringUtil.isNullOrEmpty(m_sToken)) {
			throw new RuntimeException("'token' 프로퍼티가 유효하지 않습니다.");
		}
	}

	public static SendTrackingHandler getCurrentHandler() {
		return s_currentHandler;
	}
}
