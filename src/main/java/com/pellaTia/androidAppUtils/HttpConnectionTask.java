/*
 * Runs one HTTP GET for the url passed to execute on the AsyncTask background thread. It reads the
 * whole reply body into memory and wraps the status, reason phrase and body in an Apache
 * HttpResponse for the subclass's processResponse. Whatever processResponse returns becomes the
 * task's result. Any exception on the way is logged and yields null, so a subclass's onPostExecute
 * must accept null.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET to the url given to execute and hands the response to processResponse, off the main
 * thread.
 */
public abstract class HttpConnectionTask<T> extends AsyncTask<String, Void, T> {
	protected Context context;

	public HttpConnectionTask(Context context) {
		this.context = context;
	}

	protected abstract T processResponse(HttpResponse res);

	@Override
	protected T doInBackground(String... params) {
		try {
			// Only params[0] is read; any further urls passed to execute are ignored.
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			int stato = conn.getResponseCode();
			// From status 400 up the error stream is read, so the body of an error reply still
			// reaches processResponse; getErrorStream can be null, which the loop and close allow
			// for by leaving the body empty.
			InputStream in = stato < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while (in != null && (n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			if (in != null)
				in.close();
			conn.disconnect();
			// The status is passed on as is, so a 404 arrives as a response with that code, not as
			// null; processResponse has to check it.
			BasicHttpResponse res = new BasicHttpResponse(HttpVersion.HTTP_1_1, stato, conn.getResponseMessage());
			res.setEntity(new ByteArrayEntity(out.toByteArray()));
			return processResponse(res);
		} catch (Exception e) {
			Log.e(getClass().getName(), "request failed: " + params[0], e);
			return null;
		}
	}
}
