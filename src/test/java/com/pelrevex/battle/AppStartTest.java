/*
 * Launches the app with no stored login and checks it lands on the login screen. It checks that
 * the form's fields and buttons are laid out on screen, that the username box is empty and shows
 * its hint, and that no login request or popup appears.
 */
package com.pelrevex.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import battle.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app started from its launcher activity, with no stored login, reaches the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherReachesLoginForm() {
		// The number of login posts is taken before the launch, so the check further down shows
		// the launch sent none.
		int logins = Host.server().requests("POST", "/api/login/").size();

		Activity activity = Host.launch();

		assertEquals(BLoginActivity.class, activity.getClass());
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.login_fragment).isVisible());
		for (int id : new int[] {R.id.loginText, R.id.passwordText, R.id.loginBtn, R.id.createAccountBtn, R.id.lostPasswordBtn}) {
			View v = activity.findViewById(id);
			// The message is the id's resource entry name, so a failure names the view that is
			// hidden or has no size.
			assertTrue(activity.getResources().getResourceEntryName(id), v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
		}
		EditText login = (EditText) activity.findViewById(R.id.loginText);
		assertEquals("", login.getText().toString());
		assertEquals(activity.getString(R.string.hint_username), login.getHint().toString());
		assertEquals(logins, Host.server().requests("POST", "/api/login/").size());
		assertTrue(Host.popups(activity).isEmpty());
	}
}
