/*
 * Drives the check-in screen through Host: it logs a user in, launches, opens the menu entry and
 * follows the started activity, then taps views and calls Host.settle after each step so queued
 * work and network answers run. Each test reads its expectations from the server's World while
 * holding its monitor. It then compares them with the rows, dialogs and the request log the server
 * records. Request counts are read before an action, so an assertion can tell that the action sent
 * exactly one more request, or none. Values a test changes in the shared world, such as hearts or
 * trap mines, are raised rather than reset where other tests depend on them.
 */
package com.pelrevex.battle.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import battle.stub.host.Host;
import battle.stub.server.RecordedRequest;
import battle.stub.server.World;

import com.pelrevex.battle.R;
import com.pelrevex.battle.commonviews.BCheckinBtn;
import com.pelrevex.battle.fragments.game.checkin.BCheckinFragment;
import com.pelrevex.battle.fragments.game.checkin.popup.BFakeLocationDialog;
import com.pelrevex.battle.fragments.game.checkin.popup.BFeedbackDialog;
import com.pelrevex.battle.fragments.game.checkin.popup.BMedalDialog;
import com.pelrevex.battle.fragments.game.district.BDistrictFragment;
import com.pelrevex.battle.fragments.game.market.BMarketFragment;
import com.pelrevex.battle.model.BCheckinModel;
import com.pelrevex.battle.popup.AlertPopup;
import com.pelrevex.battle.popup.BPopup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The check-in screen run from the app's start (login, menu "Check-in") against the stand-in server:
 * nearby places, pull to refresh, the check / charge / mine actions with their results, the
 * inventory strip, the district link and the fake-location warning. The server's world is shared by the tests of a run:
 * each test reads what it expects from it first.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinJobsTest {

	@Test
	public void listShowsNearbyPlacesAndInventoryOpensMarket() {
		Activity a = openCheckins("alice");

		// The path carries Host's coordinates, so it shows the list was asked for at the host's
		// position.
		assertNotNull(Host.server().lastRequest("/api/checkins/48.8566/2.3522/"));
		ListView list = list(a);
		World w = Host.server().world();
		List<Object> expected;
		int trapMines;
		// The expected rows and alice's trap-mine count are read in one locked block, so both come
		// from the same state of the world.
		synchronized (w) {
			expected = w.checkins(w.user("alice"), Host.LATITUDE, Host.LONGITUDE);
			trapMines = w.user("alice").trapMines;
		}
		assertEquals(expected.size(), list.getCount());
		for (int i = 0; i < expected.size(); i++) {
			Map<?, ?> e = (Map<?, ?>) expected.get(i);
			View row = row(list, i);
			String name = (String) e.get("name");
			// A type 1 row shows the name alone, and any other row adds its district in brackets.
			// For example, Hôtel de Ville in the Marais reads "Hôtel de Ville (Marais)".
			assertEquals(e.get("type").equals(1) ? name : name + " (" + e.get("district") + ")", text(row, R.id.name));
			assertEquals(e.get("description"), text(row, R.id.description));
			assertEquals(String.valueOf(e.get("visits")), text(row, R.id.counter));
			// The world keeps the camp colour as six hex digits. OR-ing in 0xFF000000 gives the
			// opaque ARGB value the row paints, so "FF0000" becomes 0xFFFF0000.
			assertEquals(0xFF000000 | Integer.parseInt((String) e.get("color"), 16),
					((ColorDrawable) row.findViewById(R.id.camp_color).getBackground()).getColor());
		}
		assertEquals("Hôtel de Ville (Marais)", text(row(list, 1), R.id.name));
		assertEquals("Marais", text(row(list, 0), R.id.name)); // back at the top: pull refreshes

		// These counts are taken before the pull, so exactly one more list request and one more
		// inventory request prove that a single refresh ran.
		int lists = Host.server().requests("GET", "/api/checkins/").size();
		int inventories = Host.server().requests("GET", "/api/inventory/").size();
		// The check-in fragment's root view is itself the SwipeRefreshLayout.
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) visible(a, BCheckinFragment.class).getView();
		pull(swipe);
		assertEquals(lists + 1, Host.server().requests("GET", "/api/checkins/").size());
		assertEquals(inventories + 1, Host.server().requests("GET", "/api/inventory/").size());
		assertFalse(swipe.isRefreshing());

		ViewGroup strip = (ViewGroup) a.findViewById(R.id.listInApp);
		// The strip holds a single item, and its number is alice's trap-mine count.
		assertEquals(1, strip.getChildCount());
		assertEquals(String.valueOf(trapMines), text(strip.getChildAt(0), R.id.item));

		strip.performClick();
		// The strip's click starts another activity, and Host.follow returns it.
		a = Host.follow();
		assertTrue(visible(a, BMarketFragment.class) != null);
	}

	@Test
	public void checkAtPlaceCapturesItAndShowsResultAndMedal() {
		World w = Host.server().world();
		World.User alice;
		World.Spot pompidou = null;
		int visits, owner;
		boolean takes;
		Map<String, Integer> medals;
		synchronized (w) {
			alice = w.user("alice");
			// At least one heart is needed, or the row would show the no-heart state instead of
			// the check button.
			alice.life = Math.max(alice.life, 1);
			// The loop keeps the last place with this name; if there is none, pompidou stays null
			// and the next line fails.
			for (World.Place p : w.places)
				if (p.name.equals("Centre Pompidou"))
					pompidou = p;
			visits = pompidou.visits;
			// For example, if alice's camp holds 5 and the owner holds 12, then 5 + 10 = 15 > 12
			// and the place changes hands; at 15 against 15 it does not.
			owner = pompidou.owner;
			// The check gives the camp 10: it takes the place when that puts it ahead of the holder.
			takes = owner != alice.campId && pompidou.hold.getOrDefault(alice.campId, 0) + 10 > pompidou.hold.getOrDefault(owner, 0);
			// The grades are copied before the check, so any medal whose grade changes afterwards
			// counts as won.
			medals = new HashMap<String, Integer>(alice.medals);
		}
		Activity a = openCheckins("alice");
		View row = expand(list(a), "Centre Pompidou");
		// The charge button shows only where alice's camp owns the place.
		assertEquals(owner == alice.campId, row.findViewById(R.id.charge).isShown());
		assertTrue(row.findViewById(R.id.mine).isShown());
		assertFalse(row.findViewById(R.id.big_checkin).isShown());
		assertEquals("1 cœur", text(row.findViewById(R.id.checkin), R.id.subtitle));
		// The list count is taken before the tap, so a later check can see that the list was
		// reloaded after the check-in.
		int lists = Host.server().requests("GET", "/api/checkins/").size();

		tap(row, R.id.checkin);

		// The posted parameters are compared as a whole map, so an extra, missing or changed field
		// fails, while their order does not matter.
		assertEquals(map("latitude", "48.8566", "longitude", "2.3522", "charge", "", "place", "1", "id", "102", "type", "1"), lastPost("/api/checkins/").params);
		// The brief's case on a fresh world: Les Corbeaux take the place from Les Renards, and
		// alice's third place brings her Explorateur grade 2.
		Map<String, Integer> won = new HashMap<String, Integer>();
		synchronized (w) {
			assertEquals(visits + 1, pompidou.visits);
			assertEquals(takes ? alice.campId : owner, pompidou.owner);
			// A medal absent before the check gives null from medals.get, so a newly earned medal
			// also counts as won.
			for (Map.Entry<String, Integer> e : alice.medals.entrySet())
				if (!e.getValue().equals(medals.get(e.getKey())))
					won.put(e.getKey(), e.getValue());
		}
		BFeedbackDialog feedback = visible(a, BFeedbackDialog.class);
		View fv = feedback.getView();
		assertEquals("Visite", text(fv, R.id.title));
		assertEquals(takes, text(fv, R.id.description).contains("Vous avez pris Centre Pompidou !"));
		assertEquals("+10 points", text(fv, R.id.points));
		// The popup must be more than twice as wide as its result picture.
		assertTrue("popup cut to its picture's width", fv.getWidth() > 2 * fv.findViewById(R.id.result).getWidth());
		int medalDialogs = 0;
		// Each medal dialog must name a won medal and start its text with that medal's new grade;
		// their count must equal the number of medals won.
		for (Fragment f : a.getFragmentManager().getFragments()) {
			if (f instanceof BMedalDialog) {
				medalDialogs++;
				String name = text(f.getView(), R.id.title);
				assertTrue(name, won.containsKey(name));
				assertTrue(text(f.getView(), R.id.description).startsWith("Niveau " + won.get(name) + " : "));
			}
		}
		assertEquals(won.size(), medalDialogs);
		assertTrue(Host.server().requests("GET", "/api/checkins/").size() > lists);
		assertEquals(alice.score + " pts", ((TextView) a.findViewById(R.id.points)).getText().toString());

		feedback.getView().findViewById(R.id.ok).performClick();
		Host.settle();
		assertNull(visible(a, BFeedbackDialog.class));
	}

	@Test
	public void districtChecksOfferChooserAndMineWithAmountAsksMessage() {
		World w = Host.server().world();
		World.User alice;
		synchronized (w) {
			alice = w.user("alice");
			alice.life = alice.maxLife;
			// At least one trap mine makes the chooser offer the trapped mine together with its
			// count.
			alice.trapMines = Math.max(alice.trapMines, 1);
		}
		Activity a = openCheckins("alice");
		View row = expand(list(a), "Marais");

		tap(row, R.id.checkin);
		AlertPopup chooser = visible(a, AlertPopup.class);
		// texts reads the shown labels depth first, so this string is the chooser's button order
		// from top to bottom.
		assertEquals("[Check-in, Visite, Patrouille, Annuler]", texts(chooser.getView()).toString());
		button(chooser.getView(), "Patrouille").performClick();
		Host.settle();
		assertEquals(map("latitude", "48.8566", "longitude", "2.3522", "charge", "", "place", "", "id", "1", "type", "2"),
				lastPost("/api/checkins/").params);
		assertEquals("Patrouille", text(visible(a, BFeedbackDialog.class).getView(), R.id.title));
		// A patrol, sent as type 2 at the bottom of this test, earns 25 points.
		assertEquals("+25 points", text(visible(a, BFeedbackDialog.class).getView(), R.id.points));
		visible(a, BFeedbackDialog.class).getView().findViewById(R.id.ok).performClick();
		Host.settle();

		int trap;
		synchronized (w) {
			// Hearts are refilled because the patrol spent some, and the mine needs them.
			alice.life = alice.maxLife;
			trap = alice.trapMines;
		}
		// The mine count is taken before the choice, so the check below shows nothing is posted
		// until the message is confirmed.
		int mines = Host.server().requests("POST", "/api/mines/").size();
		row = expand(list(a), "Marais");
		tap(row, R.id.mine);
		chooser = visible(a, AlertPopup.class);
		// an action with an amount shows the amount held
		assertEquals("[Miner, Mine, Mine piégée (" + trap + "), Annuler]", texts(chooser.getView()).toString());
		// The label carries the count; with 3 trap mines it reads "Mine piégée (3)".
		button(chooser.getView(), "Mine piégée (" + trap + ")").performClick();
		Host.settle();
		AlertDialog ask = null;
		// The last AlertDialog among the open popups is taken as the message prompt.
		for (Dialog d : Host.popups(a))
			if (d instanceof AlertDialog)
				ask = (AlertDialog) d;
		assertEquals(a.getString(R.string.mine_message), shadowOf(ask).getTitle().toString());
		assertEquals(mines, Host.server().requests("POST", "/api/mines/").size());
		EditText input = (EditText) find(ask.getWindow().getDecorView(), EditText.class);
		input.setText("Gare à vous");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(map("latitude", "48.8566", "longitude", "2.3522", "type", "2", "message", "Gare à vous"),
				lastPost("/api/mines/").params);
		assertEquals("Mine piégée", text(visible(a, BFeedbackDialog.class).getView(), R.id.title));
		// After the mine is placed, the strip shows one trap mine fewer.
		assertEquals(String.valueOf(trap - 1), text(a.findViewById(R.id.listInApp), R.id.item));
	}

	@Test
	public void placeMineAtOnceAndChargeOnlyWhereTheCampHolds() {
		World w = Host.server().world();
		int maraisOwner, notreDameOwner, camp;
		synchronized (w) {
			World.User alice = w.user("alice");
			alice.life = alice.maxLife;
			camp = alice.campId;
			// The first district is the Marais; its owner decides whether the charge button shows
			// further down.
			maraisOwner = w.districts.get(0).owner;
			notreDameOwner = w.places.get(3).owner;
			assertEquals("Notre-Dame", w.places.get(3).name);
		}
		Activity a = openCheckins("alice");
		View row = expand(list(a), "Notre-Dame");
		assertEquals(notreDameOwner == camp, row.findViewById(R.id.charge).isShown());
		tap(row, R.id.mine);
		// Tapping mine on a place posts type 1 at once, with no chooser.
		assertEquals(map("latitude", "48.8566", "longitude", "2.3522", "type", "1"), lastPost("/api/mines/").params);
		assertEquals("Mine", text(visible(a, BFeedbackDialog.class).getView(), R.id.title));
		visible(a, BFeedbackDialog.class).getView().findViewById(R.id.ok).performClick();
		Host.settle();

		row = expand(list(a), "Marais");
		assertEquals(maraisOwner == camp, row.findViewById(R.id.charge).isShown());
		// When alice's camp does not hold the Marais there is nothing to charge, so the rest of
		// the test is skipped.
		if (maraisOwner != camp)
			return;
		// Charging costs 2 hearts, against 1 for a plain check.
		assertEquals("2 cœurs", text(row.findViewById(R.id.charge), R.id.subtitle));

		tap(row, R.id.charge);
		assertEquals(map("latitude", "48.8566", "longitude", "2.3522", "charge", "1", "place", "", "id", "1", "type", "1"),
				lastPost("/api/checkins/").params);
		assertEquals("Renfort", text(visible(a, BFeedbackDialog.class).getView(), R.id.title));
	}

	@Test
	public void noHeartRowsAndErrorAnswer() {
		World w = Host.server().world();
		World.User alice;
		int life;
		synchronized (w) {
			// With no hearts, jules's row must show the no-heart notice and hide all four actions.
			w.user("jules").life = 0;
			alice = w.user("alice");
			alice.life = Math.max(alice.life, 1);
		}
		Activity a = openCheckins("jules");
		View row = expand(list(a), "Marais");
		assertTrue(row.findViewById(R.id.no_heart).isShown());
		for (int id : new int[] {R.id.mine, R.id.charge, R.id.checkin, R.id.big_checkin})
			assertFalse(row.findViewById(id).isShown());

		a = openCheckins("alice");
		row = expand(list(a), "Hôtel de Ville");
		synchronized (w) {
			life = alice.life;
			alice.life = 0; // the hearts were spent elsewhere since the list came
		}
		// Alice's hearts are restored even if the tap throws, because later tests in the run read
		// the same world.
		try {
			tap(row, R.id.checkin);
		} finally {
			synchronized (w) {
				alice.life = life;
			}
		}
		// The server refuses the check with 403, because the test set her hearts to zero after the
		// list loaded.
		assertEquals(403, lastPost("/api/checkins/").status);
		// The popup tells the error as the network library names it.
		assertFalse(text(visible(a, BPopup.class).getView(), R.id.description).isEmpty());
		assertNull(visible(a, BFeedbackDialog.class));
		// The loading HUD must be gone after the error.
		for (Dialog d : Host.popups(a))
			assertFalse(d.getClass().getSimpleName(), d.getClass().getSimpleName().equals("ProgressHUD"));
	}

	@Test
	public void rowOpensItsDistrictAndEmptyAnswerSaysNothingFound() {
		Activity a = openCheckins("alice");
		ListView list = list(a);
		int pos = position(list, "Notre-Dame");
		// A tap on the row itself, rather than on an action, opens the row's district screen.
		list.performItemClick(row(list, pos), pos, pos);
		a = Host.follow();
		assertEquals("Île de la Cité", visible(a, BDistrictFragment.class).name);
		assertNotNull(Host.server().lastRequest("/api/districts/Île de la Cité/"));

		Host.loginAs("alice", "secret");
		// The position is moved away from every place. The request path shows the app writes 48.80
		// as 48.8, and the list comes back empty.
		Host.moveTo(48.80, 2.25);
		a = openCheckins("alice");
		assertNotNull(Host.server().lastRequest("/api/checkins/48.8/2.25/"));
		assertEquals(0, list(a).getCount());
		assertEquals(a.getString(R.string.no_checks_found), text(visible(a, BPopup.class).getView(), R.id.description));
	}

	@Test
	public void fakeLocationWarnsThenSettingsOrQuit() {
		Host.loginAs("alice", "secret");
		// Turning on mock locations in the secure settings makes the app treat the location as
		// fake.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		int lists = Host.server().requests("GET", "/api/checkins/").size();
		Activity a = openCheckins("alice");
		BFakeLocationDialog warning = visible(a, BFakeLocationDialog.class);
		assertEquals(a.getString(R.string.fake_gps_dialog_title), text(warning.getView(), R.id.title));
		assertFalse(warning.isCancelable());
		// While the warning shows, no list is requested.
		assertEquals(lists, Host.server().requests("GET", "/api/checkins/").size());

		warning.getView().findViewById(R.id.ok).performClick();
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, settings.getAction());
		// Mock locations are turned off before the settings screen returns, so the app's recheck
		// passes and the list loads.
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
		shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
		Host.settle();
		assertNull(visible(a, BFakeLocationDialog.class));
		assertTrue(Host.server().requests("GET", "/api/checkins/").size() > lists);

		// With mock locations on again, the "no" button closes the activity.
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		menuCheckin(a);
		Host.settle();
		visible(a, BFakeLocationDialog.class).getView().findViewById(R.id.no).performClick();
		assertTrue(a.isFinishing());
	}

	/* ---------- helpers ---------- */

	/** Logs in from the launcher, opens the menu and its "Check-in" entry. */
	private static Activity openCheckins(String user) {
		// Every test user logs in with the password "secret".
		Host.loginAs(user, "secret");
		menuCheckin(Host.launch());
		return Host.follow();
	}

	/** The game bar's menu button, then the menu's second entry, "Check-in". */
	private static void menuCheckin(Activity a) {
		a.findViewById(R.id.button).performClick();
		Host.settle();
		ListView menu = (ListView) a.getFragmentManager().findFragmentById(R.id.menu).getView().findViewById(R.id.listView);
		// The menu's second entry, at index 1, is "Check-in".
		menu.performItemClick(menu.getChildAt(1), 1, 1);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T visible(Activity a, Class<T> c) {
		for (Fragment f : a.getFragmentManager().getFragments())
			if (f.getClass() == c && f.isAdded() && (f instanceof DialogFragment ? ((DialogFragment) f).getDialog().isShowing() : f.isVisible()))
				return (T) f;
		return null;
	}

	private static ListView list(Activity a) {
		return (ListView) visible(a, BCheckinFragment.class).getView().findViewById(R.id.listView);
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (((BCheckinModel) list.getItemAtPosition(i)).name.equals(name))
				return i;
		// An unknown name fails the test instead of returning -1.
		throw new AssertionError(name + " not listed");
	}

	/** The row at pos, scrolled into view. */
	private static View row(ListView list, int pos) {
		// setSelection scrolls the list, and settle lays the rows out. The child index is relative
		// to the first visible row, because the list only holds views for rows on screen.
		list.setSelection(pos);
		Host.settle();
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Opens the place's row (its toggle), unless open. */
	private static View expand(ListView list, String name) {
		View row = row(list, position(list, name));
		// The toggle is clicked only when the action panel is hidden; clicking an open row would
		// close it.
		if (!row.findViewById(R.id.expandable).isShown()) {
			row.findViewById(R.id.expandable_toggle_button).performClick();
			Host.settle();
		}
		return row;
	}

	/** A tap on an action button (its inner view takes the clicks). */
	private static void tap(View row, int id) {
		((BCheckinBtn) row.findViewById(id)).encapsulatedView.performClick();
		Host.settle();
	}

	/**
	 * Pull-to-refresh: a finger drags the list down. The spinner tells the screen when its
	 * animation ends, on a drawn frame; Robolectric draws none, so three frames are drawn here
	 * (start, end, finish), the drawing clock moved past the animation.
	 */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 10 and moves in steps of 30 px down to 600. Each event is
		// stamped y ms after the start, and the finger lifts at 700 ms.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 600; y += 30)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
		// The bitmap takes the view's size, so the view must already be laid out;
		// Bitmap.createBitmap rejects a zero width or height.
		Canvas screen = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		try {
			Field attach = View.class.getDeclaredField("mAttachInfo");
			attach.setAccessible(true);
			Object info = attach.get(v);
			Field time = info.getClass().getDeclaredField("mDrawingTime");
			time.setAccessible(true);
			// The frames are drawn at the current time plus 0, 2000 and 4000 ms, so the last one
			// lies past the spinner's animation.
			for (long dt : new long[] {0, 2000, 4000}) {
				time.setLong(info, SystemClock.uptimeMillis() + dt);
				v.draw(screen);
			}
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field fails the test instead of being ignored.
			throw new AssertionError(e);
		}
		Host.settle();
	}

	private static RecordedRequest lastPost(String path) {
		List<RecordedRequest> l = Host.server().requests("POST", path);
		// Returns the latest POST to the path, or null when there is none.
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static List<String> texts(View v) {
		List<String> l = new ArrayList<String>();
		// Only shown text views count, so hidden buttons are left out of the list.
		if (v instanceof TextView && v.isShown())
			l.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				l.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return l;
	}

	private static View button(View v, String label) {
		// The first text view, depth first, whose text equals the label is returned, even if it is
		// hidden; null if there is none.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(label))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View b = button(((ViewGroup) v).getChildAt(i), label);
				if (b != null)
					return b;
			}
		return null;
	}

	private static View find(View v, Class<?> c) {
		if (c.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null)
					return f;
			}
		return null;
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		// The arguments alternate key and value; an odd count throws at the last key.
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}
}
