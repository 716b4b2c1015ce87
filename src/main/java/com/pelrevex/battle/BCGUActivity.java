/*
 * Shows the terms page in a WebView and waits for the user to accept or decline. Accepting sends a
 * PUT with no parameters to the validation URL. On success it opens the game and passes on the
 * extras this activity was started with. On failure it shows the error text in a popup. Declining
 * goes back to the login screen, and a resume without a SIM card recreates the activity.
 */
package com.pelrevex.battle;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelrevex.battle.components.BActivity;
import com.pelrevex.battle.helpers.BDeviceHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.network.BStringRequest;
import com.pelrevex.battle.popup.BPopup;

import java.util.HashMap;

public class BCGUActivity extends BActivity {

	Button accept;
	Button decline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_cgu);

		WebView myWebView = (WebView) findViewById(R.id.webview);
		// A non-empty cgu_url from the user is appended to the server URL. Otherwise the cgu_path
		// string is loaded as it is. currentUser must be set before this activity starts.
		if (!TextUtils.isEmpty(BUserManager.currentUser.cgu_url)) {
			myWebView.loadUrl(BApplication.getStr(R.string.server_url) + BUserManager.currentUser.cgu_url);
		} else {
			myWebView.loadUrl(BApplication.getStr(R.string.cgu_path));
		}
		accept = (Button) findViewById(R.id.acceptBtn);
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new BStringRequest(Request.Method.PUT, BNetwork.URL_VALIDATE_CGU, new HashMap<String, String>(0), new BRequest.BAListener<String>() {
					@Override
					public void onErrorResponse(BRequest<String> request, VolleyError error, String errorMessage) {
						BPopup popup = new BPopup();
						popup.setText(error.toString());
						popup.setRetainInstance(true);
						popup.show(getFragmentManager(), "popup");
					}

					@Override
					public void onResponse(BRequest<String> request, String object) {
						// The extras are copied so the help flag set at login,
						// SHOULD_DISPLAY_HELP_KEY, still reaches the game after the terms step.
						Intent gameIntent = new Intent(BCGUActivity.this, BGameActivity.class);
						Intent intent = getIntent();
						if (null != intent) {
							Bundle extras = intent.getExtras();
							if (null != extras) {
								gameIntent.putExtras(extras);
							}
						}
						startActivity(gameIntent);
						// finish removes the terms screen, so pressing back in the game cannot
						// return to it.
						finish();
					}
				}).execute();
			}
		});

		decline = (Button) findViewById(R.id.declineBtn);
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining does not notify the server; it only restarts login and closes this
				// screen.
				startActivity(new Intent(BCGUActivity.this, BLoginActivity.class));
				finish();
			}
		});

		BTracking.trackScreen("CGU");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When no SIM card is detected, recreate runs onCreate again, which reloads the page and
		// rebinds the buttons.
		if (!BDeviceHelper.haveSimCard()) {
			recreate();
		}
	}
}
