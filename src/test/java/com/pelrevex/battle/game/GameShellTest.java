/*
 * Drives the game activity through Robolectric from a launch with a stored login and checks its
 * shell: the bar's player fields and hearts, the side menu's ten entries and the back stack they
 * build, the help and tutorial screens, first-login routing and the rating prompt. Static helpers
 * find fragments by container id through the activity's FragmentManager and act on their views.
 * Most actions are followed by Host.settle() so the assertions see the settled UI. PushMessageTest
 * reuses screen(), and LoginJobsTest reuses controller().
 */
package com.pelrevex.battle.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import battle.stub.host.Host;
import battle.stub.server.World;

import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.BLoginActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.camp.BCampFragment;
import com.pelrevex.battle.fragments.game.checkin.BCheckinFragment;
import com.pelrevex.battle.fragments.game.help.BHelpFragment;
import com.pelrevex.battle.fragments.game.map.BMapFragment;
import com.pelrevex.battle.fragments.game.market.BMarketFragment;
import com.pelrevex.battle.fragments.game.newsfeed.BNewsfeedFragment;
import com.pelrevex.battle.fragments.game.options.BOptionsFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.fragments.game.ranking.BRankingFragment;
import com.pelrevex.battle.fragments.game.search.BSearchFragment;
import com.pelrevex.battle.fragments.game.tutorial.BTutorialFragment;
import com.pelrevex.battle.network.BNetwork;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's shell from the app's start: the game bar, the side menu, Back, the picture overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {

	/** The game as alice, after the launcher and the stored login. */
	static Activity game() {
		// Storing the credentials before the launch lets the launcher skip the login form; the
		// class check fails fast if routing lands elsewhere.
		Host.loginAs("alice", "secret");
		Activity a = Host.launch();
		assertEquals(BGameActivity.class, a.getClass());
		return a;
	}

	/** The screens that show in the game's container (added, not hidden). */
	static List<Fragment> shown(Activity a) {
		List<Fragment> l = new ArrayList<Fragment>();
		// The manager also holds the menu, bar and picture fragments and earlier screens kept
		// hidden under newer ones, so all three conditions are needed to count only what the
		// player sees.
		for (Fragment f : a.getFragmentManager().getFragments())
			if (f.getId() == R.id.fragment_container && f.isAdded() && !f.isHidden())
				l.add(f);
		return l;
	}

	/** The one screen that shows in the game's container. */
	static Fragment screen(Activity a) {
		List<Fragment> l = shown(a);
		// The list is the failure message, so a wrong count shows which fragments were visible,
		// for example two when an older screen was not hidden.
		assertEquals(l.toString(), 1, l.size());
		return l.get(0);
	}

	static ListView menuList(Activity a) {
		return (ListView) a.getFragmentManager().findFragmentById(R.id.menu).getView().findViewById(R.id.listView);
	}

	/** A view of the game bar. */
	static View bar(Activity a, int id) {
		return a.getFragmentManager().findFragmentById(R.id.menu_bar).getView().findViewById(id);
	}

	static void tap(View v) {
		// performClick returns false when the view has no click listener, so a view wired to
		// nothing fails here; settling then runs the work the click posted.
		assertTrue(v.performClick());
		Host.settle();
	}

	static void tap(Activity a, int id) {
		tap(screen(a).getView().findViewById(id));
	}

	static int heart(Activity a, int id) {
		// Drawables cannot be compared with R.drawable ids directly, so the resource id the
		// ImageView's drawable was created from is read instead.
		return shadowOf(((ImageView) bar(a, id)).getDrawable()).getCreatedFromResId();
	}

	static boolean menuShows(Activity a) {
		return a.getFragmentManager().findFragmentById(R.id.menu).isVisible();
	}

	/** Picks the menu entry at the position as a tap would. */
	static void pick(Activity a, int position) {
		ListView list = menuList(a);
		// A fresh row built for the position stands in for the tapped view, and the position is
		// also passed as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.settle();
	}

	@Test
	public void gameBarShowsThePlayerAndOpensMarketAndPicture() {
		World.User alice = Host.server().world().users.get("alice");
		int score, life, maxLife;
		// The snapshot and every write below hold the world's monitor, so the values are read and
		// restored as a whole.
		synchronized (Host.server().world()) {
			score = alice.score;
			life = alice.life;
			maxLife = alice.maxLife;
		}
		Activity a = game();
		assertTrue(screen(a) instanceof BMapFragment);
		assertFalse(a.getFragmentManager().findFragmentById(R.id.picture_overlay_fragment).getView().isShown());
		assertEquals("alice", ((TextView) bar(a, R.id.pseudo)).getText().toString());
		assertEquals(score + " pts", ((TextView) bar(a, R.id.points)).getText().toString());
		assertEquals("Les Corbeaux", ((TextView) bar(a, R.id.camp)).getText().toString());
		assertEquals(0xFF2E86DE, ((android.graphics.drawable.ColorDrawable) bar(a, R.id.camp_color).getBackground()).getColor());
		int[] hearts = {R.id.life1, R.id.life2, R.id.life3, R.id.life4, R.id.life5};
		// The first four hearts are full while life > i; with life 3 they read heart, heart,
		// heart, heart_off.
		for (int i = 0; i < 4; i++)
			assertEquals(life > i ? R.drawable.heart : R.drawable.heart_off, heart(a, hearts[i]));
		// The fifth slot has three states: full when life > 4, otherwise heart_off when maxLife >
		// 4, otherwise heart_buy.
		assertEquals(life > 4 ? R.drawable.heart : maxLife > 4 ? R.drawable.heart_off : R.drawable.heart_buy, heart(a, R.id.life5));

		// The server's player changes; refreshUser reads it again.
		synchronized (Host.server().world()) {
			alice.score = score + 7;
			alice.life = 4;
			alice.maxLife = 5;
		}
		// The finally block puts the server's player back even if the refresh throws, so the other
		// tests see the original values.
		try {
			((BGameActivity) a).refreshUser();
			Host.settle();
		} finally {
			synchronized (Host.server().world()) {
				alice.score = score;
				alice.life = life;
				alice.maxLife = maxLife;
			}
		}
		// Proves the bar fetched the user again rather than redrawing what it already held.
		assertEquals("GET", Host.server().lastRequest("/api/users/alice/").method);
		assertEquals((score + 7) + " pts", ((TextView) bar(a, R.id.points)).getText().toString());
		for (int i = 0; i < 4; i++)
			assertEquals(R.drawable.heart, heart(a, hearts[i]));
		// Traced with life 4 and maxLife 5: slots one to four are full, and slot five fails life >
		// 4 but passes maxLife > 4, giving heart_off.
		assertEquals(R.drawable.heart_off, heart(a, R.id.life5));

		tap(bar(a, R.id.life5));
		assertTrue(screen(a) instanceof BMarketFragment);

		// The avatar opens the picture overlay over the game; Back closes it and keeps the screen.
		tap(bar(a, R.id.avatar));
		assertEquals(View.VISIBLE, a.findViewById(R.id.picture_overlay).getVisibility());
		// isShown checks the view and its ancestors, so this shows the game container is hidden,
		// not just covered.
		assertFalse(a.findViewById(R.id.game_container).isShown());
		a.onBackPressed();
		Host.settle();
		assertEquals(View.GONE, a.findViewById(R.id.picture_overlay).getVisibility());
		assertTrue(a.findViewById(R.id.game_container).isShown());
		assertTrue(screen(a) instanceof BMarketFragment);
		// A tap on the picture closes it too.
		tap(bar(a, R.id.avatar));
		assertTrue(a.findViewById(R.id.picture_overlay).isShown());
		Fragment picture = a.getFragmentManager().findFragmentById(R.id.picture_overlay_fragment);
		tap(picture.getView());
		assertFalse(a.findViewById(R.id.picture_overlay).isShown());

		// A refresh answered once the game is closed: the bar, gone with it, asks for nothing more.
		BNetwork.COMMON_QUEUE.stop();
		((BGameActivity) a).refreshUser();
		// The queue is stopped so the refresh stays pending while the activity is destroyed;
		// restarting it delivers the answer to a dead bar.
		ActivityController<?> game = controller();
		game.pause().stop().destroy();
		BNetwork.COMMON_QUEUE.start();
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// After five idle seconds nothing may be queued on the main looper, so any retry or timer
		// the late answer set off would fail here.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	/** The controller of the activity that shows (Host keeps it private). */
	public static ActivityController<?> controller() {
		try {
			// The field is static, hence the null target; renaming it in Host turns up as the
			// IllegalStateException below.
			java.lang.reflect.Field field = Host.class.getDeclaredField("current");
			field.setAccessible(true);
			return (ActivityController<?>) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void menuOpensEachScreenAndBackWalksBack() {
		Activity a = game();
		assertFalse(menuShows(a));
		// Position i in the menu must match screens[i] and names[i]; reordering one array without
		// the others breaks the loop.
		Class<?>[] screens = {BMapFragment.class, BCheckinFragment.class, BCampFragment.class, BNewsfeedFragment.class,
				BRankingFragment.class, BMarketFragment.class, BPlayerFragment.class, BOptionsFragment.class,
				BHelpFragment.class, BSearchFragment.class};
		String[] names = {"Carte", "Check-in", "Mon camp", "Actualités", "Classement", "Boutique", "Profil", "Options", "Aide", "Recherche"};
		for (int i = 0; i < screens.length; i++) {
			tap(bar(a, R.id.button));
			assertTrue(menuShows(a));
			ListView list = menuList(a);
			// The menu holds exactly ten entries, one per screen class.
			assertEquals(screens.length, list.getAdapter().getCount());
			assertEquals(names[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.menu_name)).getText().toString());
			pick(a, i);
			assertFalse(menuShows(a));
			assertEquals(screens[i], screen(a).getClass());
		}
		// The MENU key shows and hides it; a tap beside it hides it.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Host.settle();
		assertTrue(menuShows(a));
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Host.settle();
		assertFalse(menuShows(a));
		tap(bar(a, R.id.button));
		assertTrue(menuShows(a));
		// The overlay is the area beside the list; tapping it closes the menu.
		tap(a.getFragmentManager().findFragmentById(R.id.menu).getView().findViewById(R.id.overlay));
		assertFalse(menuShows(a));

		// Back walks the screens back to the first map.
		for (int i = screens.length - 2; i >= 0; i--) {
			a.onBackPressed();
			Host.settle();
			assertEquals(screens[i], screen(a).getClass());
		}
		// The launch's own map lies under the map picked at index 0, so one more Back still shows
		// a map.
		a.onBackPressed();
		Host.settle();
		assertTrue(screen(a) instanceof BMapFragment);
		ShadowToast.reset();
		// At the root the first Back only shows the double-back toast and leaves the activity
		// running; the second one in a row finishes it.
		a.onBackPressed();
		Host.settle();
		assertEquals(a.getString(R.string.double_back_2_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void helpTogglesAndOpensTheTutorial() {
		Activity a = game();
		tap(bar(a, R.id.button));
		// Position 8 is "Aide" in the order checked above.
		pick(a, 8);
		assertTrue(screen(a) instanceof BHelpFragment);
		assertTrue(screen(a).getView().findViewById(R.id.rules).isShown());
		assertFalse(screen(a).getView().findViewById(R.id.faq).isShown());
		tap(a, R.id.faq_btn);
		assertFalse(screen(a).getView().findViewById(R.id.rules).isShown());
		assertTrue(screen(a).getView().findViewById(R.id.faq).isShown());
		tap(a, R.id.help_btn);
		assertTrue(screen(a).getView().findViewById(R.id.rules).isShown());

		tap(a, R.id.tutoBtn);
		assertTrue(screen(a) instanceof BTutorialFragment);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) screen(a).getView().findViewById(R.id.pager);
		String[] pages = a.getResources().getStringArray(R.array.tutorial_pages);
		assertEquals(pages.length, pager.getAdapter().getCount());
		assertNotNull(screen(a).getView().findViewById(R.id.pagerIndicator));
		// A swipe ends on the next page (no drawing here to run the smooth scroll).
		pager.setCurrentItem(1, false);
		Host.settle();
		assertEquals(1, pager.getCurrentItem());
		String onScreen = null;
		// The page in view is the child whose left edge equals the pager's scroll offset; the
		// width check keeps this from matching trivially on a zero-width pager.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				onScreen = ((TextView) pager.getChildAt(i).findViewById(R.id.tutorialText)).getText().toString();
		assertTrue(pager.getWidth() > 0);
		assertEquals(pages[1], onScreen);

		// Back gives the help again; the next screen then covers it.
		a.onBackPressed();
		Host.settle();
		assertTrue(screen(a) instanceof BHelpFragment);
		tap(bar(a, R.id.button));
		// Position 2 is "Mon camp"; the camp screen must replace the help rather than leave both
		// shown.
		pick(a, 2);
		assertTrue(screen(a) instanceof BCampFragment);
	}

	@Test
	public void firstLoginOpensTheTutorial() {
		// Nothing is stored here, so the launch stops on the login form, and logging in through it
		// counts as the first login.
		Activity a = Host.launch();
		assertEquals(BLoginActivity.class, a.getClass());
		((EditText) a.findViewById(R.id.loginText)).setText("alice");
		((EditText) a.findViewById(R.id.passwordText)).setText("secret");
		a.findViewById(R.id.loginBtn).performClick();
		a = Host.follow();
		assertEquals(BGameActivity.class, a.getClass());
		assertTrue(screen(a) instanceof BTutorialFragment);
	}

	@Test
	public void ratingPromptWaitsForLaunchesAndDays() {
		// One day in milliseconds: 86,400,000.
		long day = 24L * 60 * 60 * 1000;
		// prepare() returns the application before any launch, so the counters can be seeded
		// before the app reads them.
		SharedPreferences prefs = Host.prepare().getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// An earlier use: 29 launches over 9 days; the 30th launch is not enough.
		prefs.edit().putLong("launch_count", 29).putLong("date_firstlaunch", System.currentTimeMillis() - 9 * day).commit();
		Activity a = game();
		assertTrue(Host.popups(a).isEmpty());
		assertEquals(30, prefs.getLong("launch_count", 0));
		// Two days later the next launch asks.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 11 * day).commit();
		a = Host.launch();
		assertEquals(BGameActivity.class, a.getClass());
		assertEquals(1, Host.popups(a).size());
		assertTrue(Host.describe(a), Host.describe(a).contains("Noter"));
	}
}
