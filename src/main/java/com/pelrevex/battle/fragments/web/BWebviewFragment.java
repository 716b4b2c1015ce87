package com.pelrevex.battle.fragments.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.helpers.BTracking;

/**
 * Shows the page at url (terms, social pages of the options) inside the game screen.
 */
public class BWebviewFragment extends BFragment {

	/**
	 * Set by the caller before switchTo.
	 */
	public String url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		WebView webView = new WebView(getActivity());
		// Links and redirects stay in this view instead of opening the browser.
		webView.setWebViewClient(new WebViewClient());
		// The social pages need JavaScript to render.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);

		BTracking.trackScreen(getScreenName());
		return webView;
	}

	@Override
	protected String getScreenName() {
		return "Webview";
	}
}
