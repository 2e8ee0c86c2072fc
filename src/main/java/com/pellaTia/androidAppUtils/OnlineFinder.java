package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.commons.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file of the app's server and returns the local copy, or null when the download
 * fails. The parameter is either a placeholder (MULTIApp, MENU_EVENTO, ...), a url relative to the
 * server (string indirizzo), or a local path followed by the remote url.
 * A placeholder P names the file P.xml of the current event (ID_EVENTO), or of appMULTI for the
 * app's own files; a relative url is kept under filesDir/ID_EVENTO/url.
 */
public class OnlineFinder extends AsyncTask<String, Void, File> {
	protected Context context;

	public OnlineFinder(Context context) {
		this.context = context;
	}

	/** Whether an existing local copy is returned without asking the server. */
	protected boolean usaCopiaLocale() {
		return false;
	}

	@Override
	protected File doInBackground(String... params) {
		String locale, remota;
		if (params.length > 1) {
			locale = params[0];
			remota = params[1];
		} else {
			String url = params[0];
			String idEvento = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
					.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
			if (url.matches("[A-Za-z_]+")) {
				if (url.startsWith("MULTI") || url.equals("EVENTI") || url.equals("ADVERTISING_APP"))
					idEvento = "appMULTI";
				url = idEvento + "/" + url + ".xml";
				locale = context.getFilesDir().getAbsolutePath() + File.separator + url;
			} else
				locale = context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + url;
			remota = context.getResources().getString(R.string.indirizzo) + url;
		}
		File file = new File(locale);
		if (usaCopiaLocale() && file.length() > 0)
			return file;
		try {
			scarica(remota, file);
			return file;
		} catch (IOException e) {
			Log.e(getClass().getName(), "download failed: " + remota, e);
			return null;
		}
	}

	static void scarica(String remota, File file) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(remota).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + remota);
			file.getParentFile().mkdirs();
			File tmp = new File(file.getAbsolutePath() + ".tmp");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file))
				throw new IOException("cannot write " + file);
		} finally {
			conn.disconnect();
		}
	}
}
