/*
 * Drives the Options screen of the game activity under Robolectric while logged in as bob, and
 * checks both what the screen shows and what the server behind Host records. Every test starts
 * from openOptions, which logs in, launches, follows to the game activity and taps the Options
 * entry of the side menu. The two avatar tests share pickAndCrop, which answers the gallery
 * chooser with a generated PNG and hands the crop activity's result back to the game. Tests that
 * change stored settings change them back before they end, so the password stays "secret" and the
 * notification flag keeps its first value.
 */
package com.pelrevex.battle.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.options.BOptionsFragment;
import com.pelrevex.battle.fragments.web.BWebviewFragment;
import com.pelrevex.battle.network.BNetwork;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import battle.stub.host.Host;
import battle.stub.server.GameServer;
import battle.stub.server.RecordedRequest;
import battle.stub.server.World;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The options screen (menu Options) and the screens it opens, against the stand-in server. Bob is
 * the player here, and each test leaves his settings as it found them.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * Adapter position of the Options entry in the side menu. It is used both to build the row
	 * view and as the clicked position.
	 */
	private static final int MENU_OPTIONS = 7;

	/** Logs bob in from the launcher and opens Options from the side menu. */
	private static Activity openOptions() {
		Host.loginAs("bob", "secret");
		Host.launch();
		Activity game = Host.follow();
		assertEquals(BGameActivity.class, game.getClass());
		game.findViewById(R.id.button).performClick();
		ListView menu = (ListView) game.findViewById(R.id.listView);
		// performItemClick needs a row view, so the adapter builds one for that position with no
		// recycled view.
		menu.performItemClick(menu.getAdapter().getView(MENU_OPTIONS, null, menu), MENU_OPTIONS, 0);
		// Runs pending work so the fragment transaction has been applied before the container is
		// checked.
		Host.settle();
		assertTrue(shown(game) instanceof BOptionsFragment);
		return game;
	}

	/**
	 * Returns the fragment now in the game's container, or null when the container holds none.
	 */
	private static Fragment shown(Activity game) {
		return game.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static String toast() {
		// Robolectric keeps the text of the most recent toast, so each check reads the message of
		// the last action that raised one.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks a picture in the gallery, then validates the crop screen the app opens. */
	private static void pickAndCrop(Activity game) throws Exception {
		ShadowActivity screen = shadowOf(game);
		game.findViewById(R.id.avatarBtn).performClick();
		// Tapping the avatar must start an activity for result, and the assertion requires its
		// intent to be a chooser.
		Intent chooser = screen.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		// Writes a real 300 by 200 PNG into the cache directory so that the crop screen gets a
		// decodable image at a file URI.
		File picture = new File(game.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returns the picture's file URI as the chooser's successful result, which leads the app
		// to start the crop activity next.
		screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		Intent crop = screen.getNextStartedActivityForResult().intent;
		// Builds the crop activity from the exact intent the app started, and runs setup so its
		// views exist before button1 is clicked.
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		cropper.findViewById(android.R.id.button1).performClick();
		// Hands the crop activity's own result code and intent back to the game, as if that
		// activity had finished.
		screen.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		Host.settle();
		// A second pass runs the work that the first pass queued.
		Host.settle();
	}

	@Test
	public void aPickedAvatarIsCroppedUploadedAndTheBarRefreshed() throws Exception {
		Activity game = openOptions();
		// Clears the request log so that get(0) below finds this test's upload and not a request
		// made during login.
		Host.server().clearRequests();

		pickAndCrop(game);

		RecordedRequest put = Host.server().requests("PUT", "/api/users/").get(0);
		assertNotNull(put.files.get("picture"));
		assertEquals(game.getString(R.string.avatar_sent), toast());
		// A GET of bob's user after the upload shows that the user data was fetched again.
		assertFalse(Host.server().requests("GET", "/api/users/bob").isEmpty());
	}

	@Test
	public void anUploadThatReachesNoServerIsAFailure() throws Exception {
		Activity game = openOptions();
		GameServer server = Host.server();
		// With the server stopped, the upload gets no answer and must end in the failure toast.
		server.stop();
		try {
			pickAndCrop(game);
			assertEquals(game.getString(R.string.avatar_change_failed), toast());
		} finally {
			// Runs in finally so it happens even when the assertion fails: the property is
			// removed, then Host.server() is called again.
			System.getProperties().remove("battle.stub.host.server");
			Host.server();
		}
	}

	@Test
	public void passwordChecksRunInOrderThenTheNewPasswordIsUsed() {
		Activity game = openOptions();
		game.findViewById(R.id.passwordBtn).performClick();
		Host.settle();
		EditText pass = (EditText) game.findViewById(R.id.password);
		EditText again = (EditText) game.findViewById(R.id.passwordAgain);
		// PUT count taken before the bad attempts; none of the three refused cases may add to it.
		int puts = Host.server().requests("PUT", "/api/users/").size();

		// Each case gives the password, the confirmation and the name of the expected error
		// string: empty password first, then empty confirmation, then two values that differ.
		String[][] cases = {{"", "x", "error_missing_password"}, {"x", "", "error_missing_password_validation"},
				{"x", "y", "error_password_not_verified"}};
		for (String[] c : cases) {
			pass.setText(c[0]);
			again.setText(c[1]);
			game.findViewById(R.id.validateBtn).performClick();
			Host.settle();
			// Looks the string up by its resource name, so the table can hold names instead of
			// ids.
			assertEquals(game.getString(game.getResources().getIdentifier(c[2], "string", game.getPackageName())), toast());
		}
		assertEquals(puts, Host.server().requests("PUT", "/api/users/").size());

		// Sets "nouveau", then "secret" again so the account ends as it began. Each round checks
		// the sent parameter, the stored password and a fresh authenticated request.
		for (String pwd : new String[] {"nouveau", "secret"}) {
			pass.setText(pwd);
			again.setText(pwd);
			game.findViewById(R.id.validateBtn).performClick();
			Host.settle();
			assertEquals(game.getString(R.string.password_changed), toast());
			assertEquals(pwd, Host.server().lastRequest("/api/users/").param("password"));
			assertEquals(pwd, Host.server().world().user("bob").password);
			((BGameActivity) game).refreshUser();
			Host.settle();
			RecordedRequest next = Host.server().lastRequest("/api/users/bob");
			assertEquals(200, next.status);
			assertEquals("bob", next.user);
		}
		// After the last round the authorization value must end with the Base64 of "bob:secret",
		// encoded without line breaks as Basic credentials need.
		assertTrue(BNetwork.authorization.endsWith(android.util.Base64.encodeToString("bob:secret".getBytes(), android.util.Base64.NO_WRAP)));
	}

	@Test
	public void notificationSettingsAreSavedAndComeBackAtTheNextLogin() {
		Activity game = openOptions();
		World.User bob = Host.server().world().user("bob");
		// Kept both to check the toggle's first state and to restore the flag at the end.
		boolean wall = bob.notifCamp;
		game.findViewById(R.id.notifsBtn).performClick();
		Host.settle();
		ToggleButton wallBtn = (ToggleButton) game.findViewById(R.id.wallBtn);
		assertEquals(wall, wallBtn.isChecked());
		assertEquals(bob.notifCapture, ((ToggleButton) game.findViewById(R.id.captureBtn)).isChecked());

		wallBtn.performClick();
		game.findViewById(R.id.saveBtn).performClick();
		Host.settle();

		assertEquals(game.getString(R.string.notifs_save_success), toast());
		// The form sends "1" when the toggle ends up on and an empty value when it ends up off.
		// For example, wall false means one click turns it on, so "1" is sent and the stored flag
		// becomes true.
		assertEquals(wall ? "" : "1", Host.server().lastRequest("/api/users/").param("notif_camp"));
		// bob is the server's live World object, so the saved value can be read from it directly.
		assertEquals(!wall, bob.notifCamp);

		// A second click and save restores the first value.
		wallBtn.performClick();
		game.findViewById(R.id.saveBtn).performClick();
		Host.settle();
		assertEquals(wall, bob.notifCamp);
	}

	@Test
	public void contactTermsSocialVersionAndTheCrest() {
		Activity game = openOptions();

		game.findViewById(R.id.messageBtn).performClick();
		// The message button starts a chooser, and the mail intent is carried as its EXTRA_INTENT.
		Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The URI is decoded so the address, subject and body can be compared as plain text.
		String uri = Uri.decode(mail.getData().toString());
		assertTrue(uri, uri.startsWith("mailto:" + game.getString(R.string.contact_email_address) + "?subject="));
		assertTrue(uri, uri.contains("bob"));
		assertTrue(uri, uri.contains(String.format(game.getString(R.string.contact_email_message), Host.LATITUDE, Host.LONGITUDE)));

		// The two arrays run in parallel: button i must open a web view fragment that loads
		// urls[i].
		int[] buttons = {R.id.cguBtn, R.id.facebookBtn, R.id.twitterBtn};
		String[] urls = {game.getString(R.string.server_url) + "pages/cgu.html",
				game.getString(R.string.facebook_url), game.getString(R.string.twitter_url)};
		for (int i = 0; i < buttons.length; i++) {
			game.findViewById(buttons[i]).performClick();
			Host.settle();
			assertEquals(urls[i], ((BWebviewFragment) shown(game)).url);
			assertEquals(urls[i], shadowOf((android.webkit.WebView) ((BWebviewFragment) shown(game)).getView()).getLastLoadedUrl());
			// Back returns to Options before the next button is tried.
			game.onBackPressed();
			Host.settle();
		}

		assertTrue(((TextView) game.findViewById(R.id.Version)).getText().toString().contains(BApplication.getAppVersion()));
		// Five taps on the crest must bring up the picture overlay.
		for (int i = 0; i < 5; i++) {
			game.findViewById(R.id.blason).performClick();
		}
		assertTrue(game.findViewById(R.id.picture_overlay).isShown());
	}
}
