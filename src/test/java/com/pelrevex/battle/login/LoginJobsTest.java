package com.pelrevex.battle.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import battle.stub.host.Host;
import battle.stub.server.RecordedRequest;
import battle.stub.server.World;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.BCGUActivity;
import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.BLoginActivity;
import com.pelrevex.battle.BSplashActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.tutorial.BTutorialFragment;
import com.pelrevex.battle.game.GameShellTest;
import com.pelrevex.battle.fragments.game.map.BMapFragment;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.popup.ProgressHUD;

import fr.evtetra.android.tools.DVSharedPrefs;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start and login jobs, run from the launcher against the stand-in game server: splash routing,
 * log in, account creation, lost password and the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	private static final String LOGIN = "/api/login/";
	private static final String HELP = BGameActivity.SHOULD_DISPLAY_HELP_KEY;

	/** Job 1: a stored login is logged in with the fix; the game opens on the map with the launch extras. */
	@Test
	public void splashLogsStoredPlayerInAndOpensGameWithLaunchExtras() {
		Host.loginAs("alice", pass("alice"));
		Intent launch = new Intent(Intent.ACTION_MAIN).setClass(Host.prepare(), BSplashActivity.class).putExtra("job3", "ok");

		Host.start(BSplashActivity.class, launch);
		Activity a = follow();

		assertEquals(BGameActivity.class, a.getClass());
		assertEquals("ok", a.getIntent().getStringExtra("job3"));
		assertTrue(a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof BMapFragment);
		assertEquals("alice", BUserManager.currentUser.username);
		RecordedRequest login = Host.server().lastRequest(LOGIN);
		assertEquals("alice", login.param("username"));
		assertEquals(Host.LATITUDE, Double.parseDouble(login.param("latitude")), 1e-6);
		assertEquals(Host.LONGITUDE, Double.parseDouble(login.param("longitude")), 1e-6);
		assertEquals(Host.DEVICE_ID, login.param("udid"));
		assertEquals(DVSharedPrefs.sharedInstance().getString("registration_id"), login.param("token"));
		assertEquals("2", login.param("os"));
		assertEquals(BApplication.getAppVersion(), login.param("version"));
	}

	/** Job 1's other ways: first start, terms not accepted, refused stored login, offline, no SIM. */
	@Test
	public void splashRoutesToLoginOrTerms() throws Exception {
		Context app = Host.prepare();
		int logins = logins();
		Activity a = launch();
		assertEquals(BLoginActivity.class, a.getClass());
		assertEquals(logins, logins());
		assertEquals(GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.push_project_number)),
				DVSharedPrefs.sharedInstance().getString("registration_id"));
		assertEquals(BApplication.getAppVersionCode(), DVSharedPrefs.sharedInstance().getInt("appVersion", -1));

		setTerms("carol", false);
		Host.loginAs("carol", pass("carol"));
		assertEquals(BCGUActivity.class, launch().getClass());

		Host.loginAs("bob", "not-" + pass("bob"));
		a = launch();
		assertEquals(BLoginActivity.class, a.getClass());
		assertEquals(404, Host.server().lastRequest(LOGIN).status);
		assertEquals("bob", text(a, R.id.loginText));

		// the server sends an empty camp colour: the game opens all the same
		World.Camp camp = Host.server().world().camps.get(Host.server().world().user("alice").campId);
		String colour = camp.color;
		Host.loginAs("alice", pass("alice"));
		try {
			camp.color = "";
			assertEquals(BGameActivity.class, launch().getClass());
		} finally {
			camp.color = colour;
		}

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.loginAs("alice", pass("alice"));
		logins = logins();
		assertEquals(BLoginActivity.class, launch().getClass());
		assertEquals(logins, logins());
		shadowOf(cm).setActiveNetworkInfo(network);

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		a = launch();
		assertEquals(BLoginActivity.class, a.getClass());
		assertTrue(a.getIntent().getBooleanExtra(BSplashActivity.EXTRA_NO_SIM, false));
		assertEquals(app.getString(R.string.error_no_sim_card), closePopup(a));
		a = click(a.getWindow().getDecorView(), R.id.loginBtn);
		assertEquals(app.getString(R.string.error_no_sim_card), closePopup(a));
		assertEquals(logins, logins());
	}

	/** Job 2: the form logs in, stores login, password and authorization, and the first login adds the tutorial. */
	@Test
	public void loginFormLogsInAndOpensGameWithTutorial() {
		Activity a = launch();
		type(a.getWindow().getDecorView(), R.id.loginText, "bob");
		type(a.getWindow().getDecorView(), R.id.passwordText, pass("bob"));

		a = click(a.getWindow().getDecorView(), R.id.loginBtn);

		assertEquals(BGameActivity.class, a.getClass());
		assertTrue(a.getIntent().getBooleanExtra(HELP, false));
		assertTrue(a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof BTutorialFragment);
		String auth = "Basic " + Base64.encodeToString(("bob:" + pass("bob")).getBytes(), Base64.NO_WRAP);
		assertEquals("bob", DVSharedPrefs.sharedInstance().getString("keyLogin"));
		assertEquals(pass("bob"), DVSharedPrefs.sharedInstance().getString("keyPass"));
		assertEquals(auth, DVSharedPrefs.sharedInstance().getString(BNetwork.SHARED_AUTHORIZATION_KEY));
		assertEquals(auth, BNetwork.authorization);
		// the game that the login opened keeps the location updates on
		assertFalse(locations().getLocationUpdateListeners().isEmpty());
	}

	/** Location: a stored login with no fix says so, then the form shows; the form's updates go low-power after the first fix and stop when it is left, also while still connecting. */
	@Test
	public void noFixAtTheStartAndLocationOnTheLoginForm() {
		Host.loginAs("alice", pass("alice"));
		Host.setFixes(false);
		Host.launch();
		later(31);
		AlertDialog noFix = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(noFix.isShowing());
		noFix.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(BLoginActivity.class, follow().getClass());

		Host.setFixes(true);
		Host.settle();
		ShadowLocationManager lm = locations();
		assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		assertFalse(lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

		// Home: the updates stop; back and away again before the location service answers: none start
		ActivityController<?> c = GameShellTest.controller();
		c.pause().stop();
		Host.settle();
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		Host.setFixes(false);
		c.restart().start().resume().pause().stop();
		Host.settle();
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}

	/** Job 2's errors, each with its message and the HUD closed; Home on the form saves its state. */
	@Test
	public void loginErrorsShowTheirMessages() {
		Activity a = launch();
		View form = a.getWindow().getDecorView();
		assertEquals(a.getString(R.string.error_login_badrequest), refused(a, "", ""));
		assertEquals(a.getString(R.string.error_login_notfound), refused(a, "nobody", "secret"));
		assertEquals(a.getString(R.string.error_login_notfound), refused(a, "bob", "not-" + pass("bob")));
		World.User bob = Host.server().world().user("bob");
		try {
			synchronized (Host.server().world()) {
				bob.deactivated = true;
			}
			assertEquals(a.getString(R.string.error_login_disactivated), refused(a, "bob", pass("bob")));
		} finally {
			synchronized (Host.server().world()) {
				bob.deactivated = false;
			}
		}
		assertEquals("Ce compte a été suspendu par un modérateur.", refused(a, "zoe", pass("zoe")));

		int logins = logins();
		Host.setFixes(false);
		later(6);
		type(form, R.id.loginText, "bob");
		type(form, R.id.passwordText, pass("bob"));
		click(form, R.id.loginBtn);
		later(31);
		assertEquals(a.getString(R.string.error_login_nolocation), closePopup(a));
		assertEquals(logins, logins());
		assertEquals(BLoginActivity.class, Host.current().getClass());
		// Home: the system saves the form's state.
		new Instrumentation().callActivityOnSaveInstanceState(a, new Bundle());
	}

	/** Job 3: camps load, the camp field opens the chooser, the account is created, logs in, and the game shows the tutorial. */
	@Test
	public void createAccountLogsInAndOpensGameWithTutorial() {
		Activity a = launch();
		View f = openCreateForm(a);
		String name = "recrue" + (System.currentTimeMillis() % 100000);
		fill(f, name, name + "@example.com", "motdepasse", "motdepasse");
		String camp = chooseCamp(a, f, 1);

		a = click(f, R.id.createBtn);

		RecordedRequest post = Host.server().lastRequest("/api/register/");
		assertEquals(name, post.param("username"));
		assertEquals("motdepasse", post.param("password"));
		assertEquals(name + "@example.com", post.param("email"));
		assertEquals(campId(camp), post.param("camp"));
		assertEquals(Host.DEVICE_ID, post.param("udid"));
		assertEquals(200, post.status);
		assertEquals(name, Host.server().lastRequest(LOGIN).param("username"));
		assertEquals(BGameActivity.class, a.getClass());
		assertTrue(a.getIntent().getBooleanExtra(HELP, false));
		assertEquals(camp, BUserManager.currentUser.camp);
	}

	/** Job 3's checks in the code's order, a refused name, and the login after creation with no fix. */
	@Test
	public void createAccountChecksFormAndShowsErrors() {
		Activity a = launch();
		View f = openCreateForm(a);
		int posts = Host.server().requests("POST", "/api/register/").size();
		String[][] steps = {
				{"", "a@example.com", "x", "x", "error_missing_username"},
				{"nina", "", "x", "x", "error_missing_email"},
				{"nina", "a@example.com", "", "x", "error_missing_password"},
				{"nina", "a@example.com", "x", "", "error_missing_password_validation"},
				{"nina", "a@example.com", "x", "y", "error_missing_camp"}};
		for (String[] s : steps) {
			fill(f, s[0], s[1], s[2], s[3]);
			click(f, R.id.createBtn);
			assertEquals(s[4], string(s[4]), ShadowToast.getTextOfLatestToast());
		}
		// a camp name typed in the field (or restored with it) is no camp picked in the chooser
		fill(f, "nina", "a@example.com", "x", "x");
		type(f, R.id.campText, "Les Corbeaux");
		ShadowToast.reset();
		click(f, R.id.createBtn);
		assertEquals(string("error_missing_camp"), ShadowToast.getTextOfLatestToast());
		chooseCamp(a, f, 0);
		fill(f, "nina", "a@example.com", "x", "y");
		click(f, R.id.createBtn);
		assertEquals(string("error_password_not_verified"), ShadowToast.getTextOfLatestToast());
		assertEquals(posts, Host.server().requests("POST", "/api/register/").size());

		fill(f, "alice", "a@example.com", "x", "x");
		click(f, R.id.createBtn);
		assertEquals("Ce nom de joueur est déjà pris.", closePopup(a));

		String name = "sansfix" + (System.currentTimeMillis() % 100000);
		fill(f, name, name + "@example.com", "x", "x");
		Host.setFixes(false);
		later(6);
		click(f, R.id.createBtn);
		later(31);
		assertEquals(string("account_created"), ShadowToast.getTextOfLatestToast());
		assertEquals(string("error_login_nolocation"), closePopup(a));
		assertEquals(BLoginActivity.class, Host.current().getClass());
	}

	/** Job 4: the lost password form sends the address and shows the answer; Back returns to the login form. */
	@Test
	public void lostPasswordSendsAddressAndBackReturnsToLogin() {
		Activity a = launch();
		click(a.getWindow().getDecorView(), R.id.lostPasswordBtn);
		View f = a.getFragmentManager().findFragmentById(R.id.lostPassword_fragment).getView();
		assertTrue(f.isShown());

		click(f, R.id.lostPassword_send);
		assertEquals(string("error_missing_email"), ShadowToast.getTextOfLatestToast());
		type(f, R.id.lostPassword_email, "personne@example.com");
		click(f, R.id.lostPassword_send);
		assertEquals("Aucun compte ne correspond à cette adresse.", closePopup(a));
		type(f, R.id.lostPassword_email, "alice@example.com");
		click(f, R.id.lostPassword_send);

		assertEquals("alice@example.com", Host.server().lastRequest("/api/password/lost/").param("email"));
		assertEquals(a.getString(R.string.password_lost_sent, "alice@example.com"), closePopup(a));
		a.onBackPressed();
		a = follow();
		assertFalse(f.isShown());
		assertTrue(a.findViewById(R.id.loginBtn).isShown());
		assertEquals(BLoginActivity.class, a.getClass());
	}

	/** Job 5: a player who has not accepted the terms sees the server's page; Accept opens the game with the extras. */
	@Test
	public void termsAcceptOpensGameWithExtras() {
		setTerms("carol", false);
		try {
			Activity a = launch();
			a = login(a, "carol", pass("carol"));
			assertEquals(BCGUActivity.class, a.getClass());
			WebView page = (WebView) a.findViewById(R.id.webview);
			assertEquals(Host.server().baseUrl() + "pages/cgu.html", shadowOf(page).getLastLoadedUrl());

			a = click(a.getWindow().getDecorView(), R.id.acceptBtn);

			RecordedRequest put = Host.server().lastRequest("/api/cgu/");
			assertEquals("PUT", put.method);
			assertEquals("carol", put.user);
			assertEquals(BGameActivity.class, a.getClass());
			assertTrue(a.getIntent().getBooleanExtra(HELP, false));
			assertTrue(Host.server().world().user("carol").cgu);
		} finally {
			setTerms("carol", false);
		}
	}

	/** Job 5's other ways (bundled page, Decline, no tutorial on a later login); with the server down, the terms, login and lost password errors. */
	@Test
	public void termsDeclineBundledPageAndServerDown() throws Exception {
		setTerms("carol", false);
		Host.loginAs("carol", pass("carol"));
		Activity a = launch();
		BUserManager.currentUser.cgu_url = null;
		Host.start(BCGUActivity.class, null);
		a = follow();
		assertEquals(a.getString(R.string.cgu_path), shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(new String(a.getAssets().open("cgu.html").readAllBytes(), "UTF-8").contains("Conditions"));

		a = click(a.getWindow().getDecorView(), R.id.declineBtn);
		assertEquals(BLoginActivity.class, a.getClass());
		DVSharedPrefs.sharedInstance().putBoolean("FIRST_LAUNCH_KEY", true);
		a = login(a, "carol", pass("carol"));
		assertEquals(BCGUActivity.class, a.getClass());
		assertFalse(a.getIntent().hasExtra(HELP));

		Host.server().stop();
		try {
			a = click(a.getWindow().getDecorView(), R.id.acceptBtn);
			assertEquals(BCGUActivity.class, a.getClass());
			assertTrue(closePopup(a).contains("NoConnectionError"));
			a = click(a.getWindow().getDecorView(), R.id.declineBtn);
			assertEquals(a.getString(R.string.error_login_noserver), refused(a, "carol", "secret"));
			click(a.getWindow().getDecorView(), R.id.lostPasswordBtn);
			View f = a.getFragmentManager().findFragmentById(R.id.lostPassword_fragment).getView();
			type(f, R.id.lostPassword_email, "carol@example.com");
			click(f, R.id.lostPassword_send);
			assertEquals(a.getString(R.string.error_login_noserver), closePopup(a));
		} finally {
			// A new stand-in server (a fresh world) takes the port again.
			System.getProperties().put("battle.stub.host.server", (Runnable) () -> { });
			Host.server();
		}
	}

	/* ---------- helpers ---------- */

	private static ShadowLocationManager locations() {
		return shadowOf((LocationManager) Host.prepare().getSystemService(Context.LOCATION_SERVICE));
	}

	private static String pass(String user) {
		synchronized (Host.server().world()) {
			return Host.server().world().user(user).password;
		}
	}

	private static void setTerms(String user, boolean accepted) {
		synchronized (Host.server().world()) {
			Host.server().world().user(user).cgu = accepted;
		}
	}

	private static int logins() {
		return Host.server().requests("POST", LOGIN).size();
	}

	private static String string(String name) {
		Context c = Host.prepare();
		return c.getString(c.getResources().getIdentifier(name, "string", c.getPackageName()));
	}

	private static String campId(String name) {
		for (Object o : Host.server().world().camps())
			if (name.equals(((Map<?, ?>) o).get("name")))
				return String.valueOf(((Map<?, ?>) o).get("id"));
		return null;
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Activity click(View root, int id) {
		root.findViewById(id).performClick();
		return follow();
	}

	/** Follows the app while the splash or the HUD shows (a loaded machine answers late), a few rounds at most. */
	private static Activity follow() {
		Activity a = Host.follow();
		for (int i = 0; i < 20 && (a instanceof BSplashActivity || hud(a)); i++)
			a = Host.follow();
		return a;
	}

	private static boolean hud(Activity a) {
		for (Dialog d : Host.popups(a))
			if (d instanceof ProgressHUD)
				return true;
		return false;
	}

	private static Activity launch() {
		Host.launch();
		return follow();
	}

	/** Logs in with the form and returns the screen that follows. */
	private static Activity login(Activity a, String user, String password) {
		type(a.getWindow().getDecorView(), R.id.loginText, user);
		type(a.getWindow().getDecorView(), R.id.passwordText, password);
		return click(a.getWindow().getDecorView(), R.id.loginBtn);
	}

	/** Logs in with the form, expecting a refusal: the popup's text (null when none), the HUD closed. */
	private static String refused(Activity a, String user, String password) {
		a = login(a, user, password);
		assertFalse("HUD left open", hud(a));
		return closePopup(a);
	}

	private static View openCreateForm(Activity a) {
		click(a.getWindow().getDecorView(), R.id.createAccountBtn);
		View f = a.getFragmentManager().findFragmentById(R.id.accountCreate_fragment).getView();
		assertTrue(f.isShown());
		assertNotNull(Host.server().lastRequest("/api/camps/"));
		return f;
	}

	private static void fill(View f, String name, String email, String pass1, String pass2) {
		type(f, R.id.loginText, name);
		type(f, R.id.emailText, email);
		type(f, R.id.passwordText, pass1);
		type(f, R.id.password2Text, pass2);
	}

	/** Taps the camp field and the chooser's row; returns the camp's name as the field shows it. */
	private static String chooseCamp(Activity a, View f, int row) {
		click(f, R.id.campText);
		AlertDialog chooser = (AlertDialog) Host.popups(a).get(0);
		ListView list = chooser.getListView();
		assertEquals(Host.server().world().camps().size(), list.getCount());
		String name = list.getItemAtPosition(row).toString();
		list.performItemClick(list.getChildAt(row), row, row);
		Host.settle();
		assertTrue(Host.popups(a).isEmpty());
		assertEquals(name, ((TextView) f.findViewById(R.id.campText)).getText().toString());
		return name;
	}

	/** The message popup's text after tapping its OK, or null when none shows. */
	private static String closePopup(Activity a) {
		for (Dialog d : Host.popups(a)) {
			View ok = d.findViewById(R.id.ok);
			if (ok != null) {
				String t = ((TextView) d.findViewById(R.id.description)).getText().toString();
				ok.performClick();
				Host.settle();
				return t;
			}
		}
		return null;
	}

	/** The clock moves on (a location timeout), then the app settles. */
	private static void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Host.settle();
	}
}
