/*
 * Uploads each entry in the app's files/data folder on external storage to a remote log endpoint,
 * one request per file, along with the request's userId. A file is deleted only after its upload
 * call returns without throwing. The command finishes with an OK response whatever happened to
 * individual files.
 */
package com.selterix.api.handler;

import android.os.Environment;
import android.util.Log;

import com.selterix.api.ApiClient;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.HttpRequestUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DebugCrashLoggingHandler extends CommandHandler {
	private static DebugCrashLoggingHandler s_currentHandler;

	private String m_sUrl = "http://log.gameservice.example/Log/DebugCrashLogging.ashx";
	private String m_sUserId = "unknown";

	@Override
	protected void process() {
		File filePath = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
				+ ApiClient.getInstance().getActivity().getPackageName() + "/files/data");
		File[] files = filePath.listFiles();
		// listFiles() returns null when the directory does not exist
		if (files == null) {
			files = new File[0];
		}
		Log.d("test : ", String.valueOf(files.length));
		if (files.length > 0) {

			// Each file has its own try. A read or upload failure is only logged and the loop
			// moves on; that file is left in place and is sent again on a later run.
			for (File file : files) {
				String fileName = file.getName();
				Log.d("test : ", fileName);
				String path = filePath + "/" + fileName;
				try (FileInputStream fis = new FileInputStream(path)) {
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					String strTemp;
					StringBuilder strResult = new StringBuilder();
					// readLine strips line endings and each line is re-joined with '\n'. The
					// uploaded text therefore ends with a newline, and any \r\n becomes \n.
					while ((strTemp = br.readLine()) != null) {
						strResult.append(strTemp).append('\n');
					}
					Log.d("test 웹서버호출 : ", m_sUrl);
					Map<String, String> params = new HashMap<String, String>();
					params.put("userId", m_sUserId);
					params.put("content", strResult.toString());
					HttpRequestUtil.HttpRequest(m_sUrl, params);
					fis.close();

					file.delete();
				} catch (Exception e) {
					Log.d("test Exception : ", e.toString());
				}
			}
		}
		finish(createResponse());
	}

	@Override
	protected void onFinished() {
		super.onFinished();
	}

	@Override
	protected void parse() {
		// Replaces the "unknown" default with the request's userId.
		m_sUserId = GsonUtil.getAsString(m_jeContent, "userId");
	}

	public static DebugCrashLoggingHandler getCurrentHandler() {
		return s_currentHandler;
	}

}
