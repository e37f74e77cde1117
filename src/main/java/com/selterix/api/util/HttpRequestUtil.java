package com.selterix.api.util;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts to the game's log and purchase servers: a form, answered by nothing, or a JSON body whose
 * answer reaches the finish listener on the main thread.
 */
public class HttpRequestUtil {
	public interface IFinishListener {
		/**
		 * @param reason 0 with the response body, or 1 with the error text
		 */
		void onCompleted(int reason, String response);
	}

	private IFinishListener m_finishListener = null;

	public void setFinishListener(IFinishListener finishListener) {
		m_finishListener = finishListener;
	}

	/**
	 * Posts params as a form to sUrl. A failure is only logged.
	 */
	public static void HttpRequest(String sUrl, Map<String, String> params) {
		try {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (sb.length() != 0)
					sb.append('&');
				sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			post(sUrl, "application/x-www-form-urlencoded", sb.toString());
		} catch (Exception e) {
			LogUtil.i("HttpRequest failed : " + sUrl + " : " + e);
		}
	}

	/**
	 * Posts joRequest as JSON to sUrl on a worker thread and hands the answer to the finish listener
	 * on the main thread.
	 */
	public void HttpRequestWithHandler(final String sUrl, final JsonObject joRequest) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				int reason = 0;
				String response;
				try {
					response = post(sUrl, "application/json", joRequest.toString());
				} catch (Exception e) {
					reason = 1;
					response = e.toString();
				}
				final int finalReason = reason;
				final String finalResponse = response;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (m_finishListener != null)
							m_finishListener.onCompleted(finalReason, finalResponse);
					}
				});
			}
		}).start();
	}

	private static String post(String sUrl, String contentType, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		conn.setDoOutput(true);
		OutputStream os = conn.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0;)
			bos.write(buf, 0, n);
		is.close();
		return bos.toString("UTF-8");
	}
}
