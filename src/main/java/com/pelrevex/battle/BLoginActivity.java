/*
 * Login screen. The login, lost-password and create-account fragments all come from the layout.
 * The last two start hidden and are shown through the back stack, so back hides them again. SIM
 * presence comes from a launch extra and is checked again on each resume, with at most one no-SIM
 * popup shown. After login it stores the user, forces the help screen on first launch, opens the
 * game or the terms screen, then finishes.
 */
package com.pelrevex.battle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.pelrevex.battle.components.BActivity;
import com.pelrevex.battle.fragments.login.BCreateAccountFragment;
import com.pelrevex.battle.fragments.login.BLoginFragment;
import com.pelrevex.battle.fragments.login.BLostPasswordFragment;
import com.pelrevex.battle.helpers.BDeviceHelper;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BUserModel;
import com.pelrevex.battle.popup.BPopup;

import fr.evtetra.android.tools.DVSharedPrefs;

import org.json.JSONObject;

public class BLoginActivity extends BActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	BLoginFragment loginFragment;
	BLostPasswordFragment lostFragment;
	BCreateAccountFragment createFragment;

	/**
	 * Assumed present until the launch extra or refreshSim says otherwise.
	 */
	private boolean sim = true;

	private static final String FIRST_LAUNCH_KEY = "FIRST_LAUNCH_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_login);

		loginFragment = (BLoginFragment)getFragmentManager().findFragmentById(R.id.login_fragment);

		lostFragment = (BLostPasswordFragment)getFragmentManager().findFragmentById(R.id.lostPassword_fragment);
		createFragment = (BCreateAccountFragment)getFragmentManager().findFragmentById(R.id.accountCreate_fragment);
		getFragmentManager().beginTransaction().hide(lostFragment).hide(createFragment).commit();

		Bundle b = getIntent().getExtras();
		if (null != b && b.containsKey("EXTRA_NO_SIM")) {
			// EXTRA_NO_SIM true means there is no SIM card, so sim becomes false.
			sim = !b.getBoolean("EXTRA_NO_SIM");
			if (!sim) {
				displayNoSimPopup();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// refreshSim runs on every resume, so removing the SIM card while away brings the popup
		// back.
		startLocationManager();
		refreshSim();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Location updates stop in onStop, not onPause, so they continue while the activity is
		// only paused. The game that a login opens has started them again already: they stop
		// only while this is still the current activity.
		if (null != locationManager && BApplication.getActivity() == this) {
			locationManager.stop();
		}
	}

	public void displayCreateAccount() {
		// The camp list is reloaded each time the form is opened, before it is shown.
		createFragment.reloadCamps();
		getFragmentManager().beginTransaction().show(createFragment).addToBackStack(null).commit();
	}

	public void displayLostPassword() {
		getFragmentManager().beginTransaction().show(lostFragment).addToBackStack(null).commit();
	}

	public void onLoggedIn(JSONObject user, boolean displayHelp) {

		BUserManager.currentUser = new BUserModel(user);

        // On first launch the key is absent, so help is forced and the key is stored. On later
        // launches the caller's displayHelp is used unchanged.
        if(!DVSharedPrefs.sharedInstance().contains(FIRST_LAUNCH_KEY))
        {
            displayHelp = true;
            DVSharedPrefs.sharedInstance().putBoolean(FIRST_LAUNCH_KEY, displayHelp);
        }

		// Users who have not accepted the terms go to the terms screen first, which forwards these
		// extras to the game.
		Intent i = new Intent(this, BUserManager.currentUser.cgu ? BGameActivity.class : BCGUActivity.class);
		if (displayHelp) {
			i.putExtra(BGameActivity.SHOULD_DISPLAY_HELP_KEY, true);
		}
		startActivity(i);
		finish();
	}

	public void onLoggedIn(JSONObject user) {
		onLoggedIn(user, false);
	}

	public boolean refreshSim() {
		sim = BDeviceHelper.haveSimCard();
		if (!sim) {
			displayNoSimPopup();
		}
		return sim;
	}

	private void displayNoSimPopup() {
		String TAG = "popupNoSim";
		// The tag check stops a second popup from stacking when both onCreate and onResume detect
		// a missing SIM. The retained instance keeps the popup across configuration changes.
		if (null == getFragmentManager().findFragmentByTag(TAG)) {
			BPopup popup = new BPopup();
			popup.setText(BApplication.getStr(R.string.error_no_sim_card));
			popup.setRetainInstance(true);
			popup.show(getFragmentManager(), TAG);
		}
	}
}
