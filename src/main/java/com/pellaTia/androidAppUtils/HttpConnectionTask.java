package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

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
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			return processResponse(client.execute(new HttpGet(params[0])));
		} catch (Exception e) {
			Log.e(getClass().getName(), "request failed: " + params[0], e);
			return null;
		} finally {
			try {
				client.close();
			} catch (Exception e) {
			}
		}
	}
}
