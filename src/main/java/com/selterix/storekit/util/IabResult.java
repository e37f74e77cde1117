package com.selterix.storekit.util;

/**
 * Outcome of a billing call: the service's response code (0 is success) or one of IabHelper's own
 * negative codes, with a message.
 */
public class IabResult {
	private final int m_nResponse;
	private final String m_sMessage;

	public IabResult(int response, String message) {
		m_nResponse = response;
		m_sMessage = message;
	}

	public int getResponse() {
		return m_nResponse;
	}

	public String getMessage() {
		return m_sMessage;
	}

	public boolean isFailure() {
		return m_nResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + m_sMessage + " (response: " + m_nResponse + ")";
	}
}
