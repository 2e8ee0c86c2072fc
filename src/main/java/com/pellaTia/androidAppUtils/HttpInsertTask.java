package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the url given to execute to the server as a POST and hands the server's answer to
 * checkRisultato on the main thread ("" when the request fails).
 */
public abstract class HttpInsertTask extends AsyncTask<String, Void, String> {
	protected Context context;

	public HttpInsertTask(Context context) {
		this.context = context;
	}

	public abstract void checkRisultato(String risultato);

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.getOutputStream().close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			conn.disconnect();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(getClass().getName(), "request failed: " + params[0], e);
			return "";
		}
	}

	@Override
	protected void onPostExecute(String risultato) {
		checkRisultato(risultato);
	}
}
