/*
 * Shows the page at the URL given to the constructor in a WebView that is built again on each
 * onCreateView. The URL is kept across recreation in the saved state under "url".
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page inside the app.
 */
public class WebPageFragment extends BasicFragment {
	private String url;

	public WebPageFragment() {}

	public WebPageFragment(String url) {
		this.url = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The framework recreates the fragment through the empty constructor, so url is null then
		// and is read back from the bundle; a URL already set is kept.
		if (savedInstanceState != null && url == null)
			url = savedInstanceState.getString("url");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView web = new WebView(getActivity());
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes links load inside this view rather than being handed to
		// another app.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(url);
		return web;
	}
}
