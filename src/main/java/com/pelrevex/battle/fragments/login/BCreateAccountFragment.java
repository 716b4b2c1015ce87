/*
 * Sign-up form that collects a username, email, two password entries and a camp, checks them
 * locally, and posts them with a device id. On success it logs in with the same credentials. The
 * camp list is fetched each time the fragment starts and is handed to BCampChoiceDialogFragment
 * when the camp field is tapped. That dialog reports the choice back through campSelected, which
 * stores it and fills the field. validateForm must pass before createAccount runs, since
 * createAccount reads selectedCamp.id. A successful creation chains into login, which passes the
 * login reply to BLoginActivity.onLoggedIn.
 */
package com.pelrevex.battle.fragments.login;

import android.app.DialogFragment;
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
import com.pelrevex.battle.BLoginActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.helpers.BDeviceHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.model.BCampModel;
import com.pelrevex.battle.network.BJsonArrayRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.network.BRequest.BAListener;
import com.pelrevex.battle.network.BStringRequest;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCreateAccountFragment extends Fragment {

	/**
	 * The camp field serves only as a tap target and a display; the chosen value itself is held in
	 * selectedCamp.
	 */
	EditText login, email, pass1, pass2, camp;
	Button create;
	ProgressHUD hud;
	private ArrayList<BCampModel> camps = new ArrayList<BCampModel>();
	private BCampModel selectedCamp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_account_create, container, false);

		login = (EditText)v.findViewById(R.id.loginText);
		login.requestFocus();
		email = (EditText)v.findViewById(R.id.emailText);
		pass1 = (EditText)v.findViewById(R.id.passwordText);
		pass2 = (EditText)v.findViewById(R.id.password2Text);
		camp = (EditText)v.findViewById(R.id.campText);
		create = (Button)v.findViewById(R.id.createBtn);
		create.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (validateForm()) {
					createAccount();
				}
			}
		});
		
		camp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BCampChoiceDialogFragment df = new BCampChoiceDialogFragment();
				// The dialog gets this same list object; if the camp reply has not arrived yet,
				// the list is empty.
				df.camps = camps;
				df.delegate = BCreateAccountFragment.this;
				df.show(BCreateAccountFragment.this.getFragmentManager(), null);
			}
		});

		BTracking.trackScreen(getScreenName());
		return v;
	}

	public String getScreenName() {
		return "Create account";
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen fetches the camp list again.
		reloadCamps();
	}

	public void reloadCamps() {
		new BJsonArrayRequest(Request.Method.GET, BNetwork.URL_CAMPS_LIST,
				null, new BRequest.BAListener<JSONArray>() {
					@Override
					public void onResponse(BRequest<JSONArray> request,
							JSONArray response) {
						// The list is cleared only once a reply arrives, so after a failed load
						// the previous camps remain.
						camps.clear();
						for (int i = 0; i < response.length(); i++) {
							JSONObject o;
							// A malformed entry is skipped with a stack trace, and the remaining
							// entries still load.
							try {
								o = response.getJSONObject(i);
								camps.add(new BCampModel(o.getInt("id"), o
										.getString("name"), BNetwork
										.buildImageUrl(o.getString("image"))));
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onErrorResponse(BRequest<JSONArray> request, VolleyError error, JSONArray response) {
						Toast.makeText(BApplication.sharedApplication, R.string.error_loading_camps, Toast.LENGTH_SHORT).show();
					}
				}).execute();
	}

	/**
	 * Stops at the first failing check, showing a toast and focusing that field. The order is
	 * username, email, password, confirmation, camp chosen, then the two passwords matching. True
	 * is returned only when every check passes.
	 */
	private boolean validateForm() {
		String passwd1 = pass1.getText().toString();
		String passwd2 = pass2.getText().toString();
		boolean valid = false;

		if (login.getText().toString().isEmpty()) {
			Toast.makeText(BApplication.sharedApplication, R.string.error_missing_username, Toast.LENGTH_SHORT).show();
			login.requestFocus();
		}
		else if (email.getText().toString().isEmpty()) {
			Toast.makeText(BApplication.sharedApplication, R.string.error_missing_email, Toast.LENGTH_SHORT).show();
			email.requestFocus();
		}
		else if (passwd1.isEmpty()) {
			Toast.makeText(BApplication.sharedApplication, R.string.error_missing_password, Toast.LENGTH_SHORT).show();
			pass1.requestFocus();
		}
		else if (passwd2.isEmpty()) {
			Toast.makeText(BApplication.sharedApplication, R.string.error_missing_password_validation, Toast.LENGTH_SHORT).show();
			pass2.requestFocus();
		}
		// The field's text alone may be restored or typed: a camp counts once picked in the chooser.
		else if (camp.getText().toString().isEmpty() || selectedCamp == null) {
			Toast.makeText(BApplication.sharedApplication, R.string.error_missing_camp, Toast.LENGTH_SHORT).show();
			camp.requestFocus();
		}
		else if (!passwd1.equals(passwd2)) {
			Toast.makeText(BApplication.sharedApplication, R.string.error_password_not_verified, Toast.LENGTH_SHORT).show();
			pass1.requestFocus();
		}
		else {
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Called back by the chooser dialog; dismisses it, then keeps the model so createAccount can
	 * send its id.
	 */
	public void campSelected(DialogFragment frag, BCampModel camp) {
		frag.dismiss();
		selectedCamp = camp;
		this.camp.setText(camp.name);
	}
	
	private void createAccount() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", login.getText().toString());
		params.put("password", pass1.getText().toString());
		params.put("email", email.getText().toString());
		// The camp id is sent as its decimal string.
		params.put("camp", selectedCamp.id + "");
		params.put("udid", BDeviceHelper.getDeviceId(getActivity()));
						
		
		// The dialog cannot be cancelled, and both response callbacks dismiss it.
		hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.creating_account), true, false, null);		
		
		new BStringRequest(Request.Method.POST, BNetwork.URL_CREATE_ACCOUNT, params, new BRequest.BAListener<String>() {

			@Override
			public void onResponse(BRequest<String> request, String response) {
				hud.dismiss();
				Toast.makeText(BApplication.sharedApplication,
						R.string.account_created, Toast.LENGTH_SHORT).show();
				login();
			}

			@Override
			public void onErrorResponse(BRequest<String> request,
					VolleyError error, String response) {
			    BPopup popup = new BPopup();
			    String message;
                // When the server replied, its raw body is shown as the message, decoded with the
                // platform default charset; with no reply at all, a generic no-server text is
                // used.
                if(error.networkResponse != null)  {
                    message = new String(error.networkResponse.data);
                }
                else {
                    message = BApplication.getStr(R.string.error_login_noserver);
                }
                popup.setText(message);
                popup.setRetainInstance(true);
                popup.show(getFragmentManager(), "popup");

				hud.dismiss();
			}
		}).execute();
	}

	private void login() {
		// Reads the username and password from the fields again rather than reusing the params map
		// that was posted.
		BNetwork.login(getActivity(), login.getText().toString(), pass1.getText().toString(), new BAListener<JSONObject>() {

			@Override
			public void onResponse(BRequest<JSONObject> request,
					JSONObject response) {
				((BLoginActivity) BCreateAccountFragment.this.getActivity()).onLoggedIn(response, true);
			}

			@Override
			public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject response) {
			    BPopup popup = new BPopup();
			    // A null error is shown as the no-location message; otherwise the error's own text
			    // is shown.
			    popup.setText(error == null ? BApplication.getStr(R.string.error_login_nolocation) : error.toString());
                popup.setRetainInstance(true);
                popup.show(getFragmentManager(), "popup");
			}
		});
	}
}
