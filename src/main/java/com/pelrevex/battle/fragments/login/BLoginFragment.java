/*
 * Login screen that pre-fills stored credentials. When the login button is tapped, it first asks
 * BLoginActivity.refreshSim and then sends the credentials through BNetwork.login behind a
 * progress dialog. Success passes the reply to BLoginActivity.onLoggedIn, and failure maps the
 * HTTP status to a message shown in a popup. The other two buttons only ask the activity to switch
 * to the create-account or lost-password screen. A login still running when state is saved gets
 * cancelled.
 */
package com.pelrevex.battle.fragments.login;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.BLoginActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.model.BNetworkError;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.network.BRequest.BAListener;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;

import fr.evtetra.android.tools.DVSharedPrefs;

import org.json.JSONObject;

public class BLoginFragment extends Fragment {

	EditText loginText, passwordText;
	Button login, lostPassword, createAccount;
	BJsonRequest loginRequest;
	private ProgressHUD hud;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_login, container, false);

		loginText = (EditText)v.findViewById(R.id.loginText);
		passwordText = (EditText)v.findViewById(R.id.passwordText);

		String username = DVSharedPrefs.sharedInstance().getString("keyLogin");
		// The stored password is filled in only when a stored username exists.
		if (!TextUtils.isEmpty(username)) {
			loginText.setText(username);
			passwordText.setText(DVSharedPrefs.sharedInstance().getString("keyPass"));
		}
		
		
		login = (Button)v.findViewById(R.id.loginBtn);
		login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                BLoginActivity activity = (BLoginActivity) getActivity();
                // A login is sent only when refreshSim returns true.
                if(activity.refreshSim()) {
                    login();
                }
			}
		});
		
		createAccount = (Button)v.findViewById(R.id.createAccountBtn);
		createAccount.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BLoginActivity)getActivity()).displayCreateAccount();
			}
		});
		
		lostPassword = (Button)v.findViewById(R.id.lostPasswordBtn);
		lostPassword.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BLoginActivity)getActivity()).displayLostPassword();
			}
		});
		
		BTracking.trackScreen(getScreenName());
		
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The login's callbacks show a popup and switch screens, which a fragment manager refuses
		// once state is saved, so a running request is cancelled first.
		if (loginRequest != null && loginRequest.isExecuting()) {
			loginRequest.cancel();
		}
		super.onSaveInstanceState(outState);

		// cancelPendingInputEvents exists only from API 19; it drops queued input so that a
		// pending tap cannot start a new login after state is saved.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			getActivity().findViewById(android.R.id.content).cancelPendingInputEvents();
	}

	private String getScreenName() {
		return "Login";
	}

	public void login() {
		// The progress dialog cannot be cancelled, so the login cannot be aborted from it.
		hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_login), true, false, null);
		loginRequest = BNetwork.login(getActivity(), loginText.getText().toString(), passwordText.getText().toString(), new BAListener<JSONObject>() {

			@Override
			public void onResponse(BRequest<JSONObject> request, JSONObject response) {
				if (hud != null)
					hud.dismiss();
				((BLoginActivity) getActivity()).onLoggedIn(response);
			}

			@Override
			public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject response) {
                BPopup popup = new BPopup();
                String message;
                // Maps an HTTP reply to text: 400, 404 and 401 each get a fixed string. For 403,
                // the body is parsed with Gson into BNetworkError and its error field is shown.
                // Any other status shows the error's own text.
                if(error != null && error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        case 400:
                            message = BApplication.getStr(R.string.error_login_badrequest);
                            break;
                        case 404:
                            message = BApplication.getStr(R.string.error_login_notfound);
                            break;
                        case 401:
                            message = BApplication.getStr(R.string.error_login_disactivated);
                            break;
                        case 403:
                            String json = new String(error.networkResponse.data);
                            BNetworkError bError = new Gson().fromJson(json, BNetworkError.class);
                            message = bError.error;
                            break;
                        default:
                            message = error.toString();
                    }
                }
                else {
                    // With no HTTP reply, a null request is reported as the no-location case, and
                    // a request that got no reply is reported as no server.
                    if(request == null) {
                        message = BApplication.getStr(R.string.error_login_nolocation);
                    }
                    else {
                        message = BApplication.getStr(R.string.error_login_noserver);
                    }
                }
                popup.setText(message);
				popup.setRetainInstance(true);
				popup.show(getFragmentManager(), "popup");

 				if (hud != null)
					hud.dismiss();
			}
		});
	}

}
