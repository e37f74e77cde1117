/*
 * Base for the handlers that ApiClient.request builds. run stores the request object, then calls
 * parse to read fields and process to do the work. A subclass replies through finish, which runs
 * its onFinished hook before the caller's listener, so cleanup happens before the response is
 * delivered.
 */
package com.selterix.api.handler;

import com.google.gson.JsonObject;
import com.selterix.api.util.LogUtil;
import com.selterix.api.util.ThrowableMessage;

public abstract class CommandHandler {

	public static final int kResult_OK = 0;
	public static final int kResult_Error = 1;

	public interface IFinishListener {
		void onFinished(JsonObject jeResponse);
	}
	
	protected IFinishListener m_finishListener = null;
	protected JsonObject m_jeContent = null;
	
	public void setFinishListener(IFinishListener finishListener) {
		m_finishListener = finishListener;
	}
	
	public void run(JsonObject jeContent) {
		if(jeContent == null)
			throw new IllegalArgumentException(ThrowableMessage.argumentNull("jeContent"));
		
		m_jeContent = jeContent;
		parse();
		process();
	}
	
	protected void finish(JsonObject jeResponse) {
		onFinished();

		if(m_finishListener != null)
			m_finishListener.onFinished(jeResponse);
	}
	
	/**
	 * Delivers the error response first and logs the message only afterwards.
	 */
	protected void finish(int resultNo, String msg) {
		finish(createResponse(resultNo, msg));
		
		LogUtil.i("------------ ::: "+msg);
	}
	
	public static JsonObject createResponse(int resultNo, String msg) {
		JsonObject jeResponse = new JsonObject();
		jeResponse.addProperty("result", resultNo);
		jeResponse.addProperty("errMsg", msg);
		
		return jeResponse;
	}
	
	/**
	 * OK reply with result 0 and a null errMsg; subclasses add their own fields to it.
	 */
	public static JsonObject createResponse() {
		return createResponse(kResult_OK, null);
	}
	
	protected abstract void process();
	
	protected void onFinished() {}

	protected void parse() {}
}
