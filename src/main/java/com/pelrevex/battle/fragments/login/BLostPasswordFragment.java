/*
 * Builds the lost-password form. The send button checks that the address is not empty, then runs
 * sendEmail, which shows a HUD, posts the address as the "email" parameter, and dismisses the HUD
 * in either callback before showing a popup. The back button pops the back stack. Every popup goes
 * through showPopup on this fragment's manager under the tag "popup".
 */
package com.pelrevex.battle.fragments.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.network.BStringRequest;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;

import java.util.HashMap;

/**
 * Lost password form of the login screen: posts the e-mail address to URL_PASSWORD_LOST and shows
 * the outcome in a popup. BLoginActivity shows it on a back-stacked transaction.
 */
public class BLostPasswordFragment extends Fragment {

	EditText email;
	Button send, back;
	ProgressHUD hud;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_lost_password, container, false);

		email = (EditText)v.findViewById(R.id.lostPassword_email);

		send = (Button)v.findViewById(R.id.lostPassword_send);
		send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty address is not sent.
				if (email.getText().toString().isEmpty()) {
					Toast.makeText(BApplication.sharedApplication, R.string.error_missing_email, Toast.LENGTH_SHORT).show();
					email.requestFocus();
				}
				else {
					sendEmail();
				}
			}
		});

		back = (Button)v.findViewById(R.id.lostPassword_back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Undoes displayLostPassword's transaction, as the Back key does.
				getFragmentManager().popBackStack();
			}
		});

		BTracking.trackScreen(getScreenName());
		return v;
	}

	private String getScreenName() {
		return "Lost password";
	}

	private void sendEmail() {
		// The address is captured at send time, so the success message names the address actually
		// sent even if the field is edited while the request runs.
		final String address = email.getText().toString();
		HashMap<String, String> params = new HashMap<String, String>(1);
		params.put("email", address);

		// The HUD is not cancelable, so it stays until one of the two callbacks dismisses it; hud
		// is reassigned on each send.
		hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_password_lost), true, false, null);

		new BStringRequest(Request.Method.POST, BNetwork.URL_PASSWORD_LOST, params, new BRequest.BAListener<String>() {

			@Override
			public void onResponse(BRequest<String> request, String response) {
				hud.dismiss();
				// The sent address fills the format placeholder of password_lost_sent.
				showPopup(String.format(BApplication.getStr(R.string.password_lost_sent), address));
			}

			@Override
			public void onErrorResponse(BRequest<String> request, VolleyError error, String response) {
				hud.dismiss();
				// The server's answer explains the refusal; no answer means no server.
				if (error.networkResponse != null) {
					// The body bytes are decoded with the platform default charset and shown as
					// they are.
					showPopup(new String(error.networkResponse.data));
				}
				else {
					showPopup(BApplication.getStr(R.string.error_login_noserver));
				}
			}
		}).execute();
	}

	private void showPopup(String message) {
		BPopup popup = new BPopup();
		popup.setText(message);
		// A retained popup keeps its instance across an activity recreation, so the text set above
		// is not lost.
		popup.setRetainInstance(true);
		popup.show(getFragmentManager(), "popup");
	}
}
