package com.pellaTia.androidAppUtils;

import android.content.Context;

/**
 * Like OnlineFinder, but a local copy that is already there is used without asking the server.
 */
public class FileFinder extends OnlineFinder {

	public FileFinder(Context context) {
		super(context);
	}

	@Override
	protected boolean usaCopiaLocale() {
		return true;
	}
}
