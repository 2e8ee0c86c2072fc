package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * Downloads the url given to execute into cartella/nomeFile and hands the file to doWithFile on the
 * main thread. With usaCopiaLocale, a file already there is not downloaded again.
 */
public abstract class HttpToFileTask extends AsyncTask<String, Void, File> {
	protected Context context;
	private final File file;
	private final boolean usaCopiaLocale;

	public HttpToFileTask(String cartella, String nomeFile, Context context, boolean usaCopiaLocale) {
		this.context = context;
		this.file = new File(cartella, nomeFile);
		this.usaCopiaLocale = usaCopiaLocale;
	}

	protected abstract void doWithFile(File file) throws Exception;

	@Override
	protected File doInBackground(String... params) {
		if (usaCopiaLocale && file.length() > 0)
			return file;
		try {
			OnlineFinder.scarica(params[0], file);
			return file;
		} catch (Exception e) {
			Log.e(getClass().getName(), "download failed: " + params[0], e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(File result) {
		if (result == null)
			return;
		try {
			doWithFile(result);
		} catch (Exception e) {
			Log.e(getClass().getName(), "cannot use " + result, e);
		}
	}
}
