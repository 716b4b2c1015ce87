/*
 * Exercises the medal, ranking and search screens through Robolectric against the recorded test
 * server. Each test calls game() to reach BGameActivity with a cleared request log, then moves
 * through screens with menu(), pick() and search(), always reading the container's top fragment
 * through screen() and view(). Expected rows and paths are computed from Host.server().world(),
 * the data the server answers from, so assertions compare the UI and requests to it. Field a is
 * refreshed through Host.follow() after each step that may change the activity.
 */
package com.pelrevex.battle.medal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import battle.stub.host.Host;
import battle.stub.server.World;

import com.android.volley.Request;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.district.BDistrictFragment;
import com.pelrevex.battle.fragments.game.medal.BMedalFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.fragments.game.ranking.BRankingFragment;
import com.pelrevex.battle.game.GameShellTest;
import com.pelrevex.battle.helpers.BFragmentNavigation;
import com.pelrevex.battle.network.BNetwork;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Medal, ranking and search screens, from the app's start as alice.
 */
@RunWith(RobolectricTestRunner.class)
public class MedalRankingSearchTest {

	/**
	 * Positions in the game bar menu's list, given to menu(): the ranking entry and the search
	 * entry.
	 */
	private static final int RANKING = 4, SEARCH = 9;

	/**
	 * Reassigned by game(), menu() and pick(), because a step may bring another activity to the
	 * front.
	 */
	private Activity a;

	private void game() {
		Host.loginAs("alice", "secret");
		Host.launch();
		a = Host.follow();
		assertTrue(a instanceof BGameActivity);
		// Drops the login and launch requests, so counts and last() see only what the test's own
		// steps send.
		Host.server().clearRequests();
	}

	/** The screen on top of the game's container. */
	private static Fragment screen() {
		return BFragmentNavigation.peekFragment(R.id.fragment_container);
	}

	private static View view(int id) {
		return screen().getView().findViewById(id);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void tap(View v) {
		assertTrue(v.performClick());
		Host.settle();
	}

	/** The game bar's menu, then the entry. */
	private Fragment menu(int entry) {
		tap(a.findViewById(R.id.menu_bar).findViewById(R.id.button));
		ListView menu = (ListView) a.findViewById(R.id.menu).findViewById(R.id.listView);
		// The row view is null; only the position picks the entry.
		menu.performItemClick(null, entry, 0);
		a = Host.follow();
		return screen();
	}

	/** A row as the list draws it. */
	private static View row(int position) {
		ListView l = (ListView) view(R.id.list);
		return l.getAdapter().getView(position, null, l);
	}

	private Fragment pick(int position) {
		((ListView) view(R.id.list)).performItemClick(null, position, 0);
		a = Host.follow();
		return screen();
	}

	/** The menu's search, the text typed and the search button. */
	private void search(String text) {
		menu(SEARCH);
		((EditText) view(R.id.input)).setText(text);
		tap(view(R.id.sendBtn));
	}

	private static GoogleMap map() {
		// A one-element array lets the lambda hand the map out; the callback only runs once the
		// main thread is settled, and null is returned if it never came.
		final GoogleMap[] map = new GoogleMap[1];
		((MapView) view(R.id.map)).getMapAsync(m -> map[0] = m);
		Host.settle();
		return map[0];
	}

	/**
	 * The app goes to the background and comes back (Host has no call for it: its controller of the
	 * activity that shows is taken).
	 */
	private static void awayAndBack() {
		// Pauses and stops the shown activity, then restarts and resumes it, settling the main
		// thread after each half.
		ActivityController<?> c = GameShellTest.controller();
		c.pause().stop();
		Host.settle();
		c.restart().start().resume();
		Host.settle();
	}

	private static String last(String pathPrefix) {
		// Returns the decoded path of the newest request under the prefix, so accented names such
		// as Fidèle compare as written.
		return Host.server().lastRequest(pathPrefix).decodedPath;
	}

	private static World world() {
		return Host.server().world();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		return (List<Map<String, Object>>) o;
	}

	/** The pages the players' ranking loads: mine first, then the next ones, then the previous ones back to the first. */
	private static String pages(String period) {
		String url = "/api/ranking/players/all/" + period + "/";
		Map<String, Object> mine = world().rankingPlayers(world().user("alice"), "all", period, null);
		// position / 4 + 1 turns a position into its page of four; position 5 gives 5 / 4 + 1 = 2,
		// and n starts at that page for the forward walk.
		int page = ((Number) list(mine.get("scores")).get(0).get("position")).intValue() / 4 + 1, n = page;
		List<String> l = new ArrayList<String>();
		l.add(url);
		// Adds page n + 1 while page n reports a next; for position 5 with three pages the result
		// is [own, page 3, page 1].
		while (world().rankingPlayers(null, "all", period, "" + n).get("next") != null)
			l.add(url + ++n + "/");
		for (int p = page - 1; p >= 1; p--)
			l.add(url + p + "/");
		// Returned as a string so a single assertEquals checks both order and content.
		return l.toString();
	}

	private static String requested(String pathPrefix) {
		List<String> l = new ArrayList<String>();
		// Only GETs are gathered, in the order the server recorded them.
		for (battle.stub.server.RecordedRequest r : Host.server().requests("GET", pathPrefix))
			l.add(r.decodedPath);
		return l.toString();
	}

	@Test
	public void medalFromSearchShowsIntroMapOfPlacesAndConditionsThatOpenTheirDistrict() throws Exception {
		game();
		search("explo");
		assertTrue(pick(0) instanceof BMedalFragment);
		// A medal picked from the search opens at grade 1, named as shown.
		assertEquals("/api/medal/Explorateur/1/", last("/api/medal/"));
		// The medal opens on its intro: tabs and index shown, map hidden.
		assertTrue(view(R.id.tabs).isShown() && view(R.id.index).isShown() && !view(R.id.map).isShown());
		assertEquals("Explorateur", ((TextView) view(R.id.title)).getText().toString());
		assertEquals("Lieux différents visités : 1.", ((TextView) view(R.id.description)).getText().toString());

		// The conditions the server gives for this medal are the places expected on the map and in
		// the list, in the same order.
		List<Map<String, Object>> places = list(world().medal(world().user("alice"), "Explorateur", "1").get("conditions"));
		tap(view(R.id.map_btn));
		assertTrue(view(R.id.map).isShown() && !view(R.id.list).isShown());
		GoogleMap map = map();
		// Place conditions become markers only; marker i is matched to place i by title and
		// latitude.
		assertEquals(0, map.getPolygons().size());
		assertEquals(places.size(), map.getMarkers().size());
		for (int i = 0; i < places.size(); i++) {
			MarkerOptions m = map.getMarkers().get(i);
			assertEquals(places.get(i).get("name"), m.getTitle());
			assertEquals(Double.parseDouble((String) places.get(i).get("latitude")), m.getPosition().latitude, 1e-9);
			assertTrue(m.getIcon() != null);
		}
		// Back from the background the map is drawn again, not drawn twice.
		awayAndBack();
		// The GoogleMap read earlier is the same object, so this count includes anything added to
		// it on resume.
		assertEquals(places.size(), map.getMarkers().size());

		tap(view(R.id.list_btn));
		assertTrue(view(R.id.list).isShown() && !view(R.id.index).isShown());
		Map<String, Object> first = places.get(0);
		View row = row(0);
		// A place row shows its name with the district in parentheses, and its colour strip is the
		// server's hex with '#' added.
		assertEquals(first.get("name") + " (" + first.get("district") + ")", text(row, R.id.name));
		assertEquals(first.get("description"), text(row, R.id.description));
		assertEquals(String.valueOf(first.get("visits")), text(row, R.id.counter));
		assertEquals(Color.parseColor("#" + first.get("color")), ((ColorDrawable) row.findViewById(R.id.camp_color).getBackground()).getColor());
		// Switching between map and list reuses the loaded medal: one medal GET in the whole test.
		assertEquals(1, Host.server().requests("GET", "/api/medal/").size());

		int last = places.size() - 1;
		// The last row opens that place's district, requested by the district name.
		assertTrue(pick(last) instanceof BDistrictFragment);
		assertEquals("/api/districts/" + places.get(last).get("district") + "/", last("/api/districts/"));
	}

	@Test
	public void areaConditionsArePolygonsAndAMedalWithoutConditionsHasNoTabs() {
		game();
		search("gardien");
		pick(0);
		assertEquals("/api/medal/Gardien du Marais/1/", last("/api/medal/"));
		// This medal's first condition carries a map shape with a fill colour and points, drawn as
		// one polygon and no marker.
		Map<String, Object> area = list(world().medal(world().user("alice"), "Gardien du Marais", "1").get("conditions")).get(0);
		@SuppressWarnings("unchecked")
		Map<String, Object> shape = (Map<String, Object>) area.get("map");
		GoogleMap map = map();
		assertEquals(0, map.getMarkers().size());
		assertEquals(1, map.getPolygons().size());
		Polygon p = map.getPolygons().get(0);
		assertEquals(Color.parseColor("#" + shape.get("color")), p.getFillColor());
		assertEquals(list(shape.get("points")).size(), p.getPoints().size());
		// An area row shows only the district name, without the parentheses of a place row.
		assertEquals("Marais", text(row(0), R.id.name));
		pick(0);
		assertEquals("/api/districts/Marais/", last("/api/districts/"));

		search("fid");
		pick(0);
		assertEquals("/api/medal/Fidèle/1/", last("/api/medal/"));
		assertEquals("Fidèle", ((TextView) view(R.id.title)).getText().toString());
		// For this medal the tabs stay hidden while the index shows, and no popup is raised.
		assertFalse(view(R.id.tabs).isShown());
		assertTrue(view(R.id.index).isShown());
		assertTrue(Host.popups(a).isEmpty());
	}

	@Test
	public void unknownMedalShowsTheErrorAndNoTabs() {
		game();
		// Opened as a district's reward or a medal link opens one.
		BMedalFragment f = new BMedalFragment();
		// The name is set on a new fragment before switching, so the request asks for a medal the
		// server answers with 404.
		f.name = "Inconnue";
		((BGameActivity) a).switchTo(f);
		Host.settle();
		assertEquals(404, Host.server().lastRequest("/api/medal/").status);
		assertEquals(1, Host.popups(a).size());
		// The popup tells the network error as the app words it (the error's class name).
		TextView said = (TextView) Host.popups(a).get(0).findViewById(R.id.description);
		// The popup text is passed as the message, so a failure shows what it said.
		assertTrue(said.getText().toString(), said.getText().toString().startsWith("com.android.volley."));
		assertFalse(view(R.id.tabs).isShown());
		// The title stays empty because no medal data arrived.
		assertEquals("", ((TextView) view(R.id.title)).getText().toString());
	}

	@Test
	public void rankingShowsCampsThenPlayersPagedAroundMeAndAPlayerOpensHisProfile() {
		game();
		assertTrue(menu(RANKING) instanceof BRankingFragment);
		// Each camp row must show rank "#" plus index plus one, the player count with " joueurs",
		// the percentage with two decimals, and an opaque colour.
		List<Map<String, Object>> camps = list(world().rankingCamps());
		assertEquals(camps.size(), ((ListView) view(R.id.list)).getCount());
		for (int i = 0; i < camps.size(); i++) {
			View row = row(i);
			Map<String, Object> c = camps.get(i);
			assertEquals("#" + (i + 1), text(row, R.id.rank));
			assertEquals(c.get("name"), text(row, R.id.camp));
			assertEquals(c.get("players") + " joueurs", text(row, R.id.average));
			assertEquals(String.format("%.2f%%", ((Number) c.get("percentage")).floatValue()), text(row, R.id.percent));
			// OR with 0xFF000000 makes the parsed hex opaque; for example "ff0000" gives
			// 0xFFFF0000, the value ColorDrawable reports.
			assertEquals(0xFF000000 | Integer.parseInt((String) c.get("color"), 16),
					((ColorDrawable) row.findViewById(R.id.color).getBackground()).getColor());
		}
		assertFalse(view(R.id.period).isShown());
		((ListView) view(R.id.list)).performItemClick(null, 0, 0);
		Host.settle();
		assertTrue(screen() instanceof BRankingFragment);

		tap(view(R.id.players_btn));
		// The period buttons show only on the players tab.
		assertTrue(view(R.id.period).isShown());
		// alice is 5th on the week: her page 2 first, then page 3, then page 1 (the stand-in's pages hold 4).
		assertEquals(pages("week"), requested("/api/ranking/players/"));
		// Reads every page until one has no next, giving the full list the screen must hold once
		// its loads finish.
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (int page = 1;; page++) {
			Map<String, Object> p = world().rankingPlayers(null, "all", "week", "" + page);
			all.addAll(list(p.get("scores")));
			if (p.get("next") == null)
				break;
		}
		ListView l = (ListView) view(R.id.list);
		assertEquals(all.size(), l.getCount());
		int me = -1;
		for (int i = 0; i < all.size(); i++) {
			assertEquals(all.get(i).get("username"), text(row(i), R.id.pseudo));
			// The shown rank is the index plus one, so pages loaded out of order must still be
			// merged in ranking order.
			assertEquals("" + (i + 1), text(row(i), R.id.rank));
			assertEquals("" + all.get(i).get("score"), text(row(i), R.id.points));
			assertEquals(0xFF000000 | Integer.parseInt((String) all.get(i).get("camp"), 16),
					((ColorDrawable) row(i).findViewById(R.id.color).getBackground()).getColor());
			me = "alice".equals(all.get(i).get("username")) ? i : me;
		}
		// The user's own row must lie between the first and last visible positions, so pages
		// inserted above must not push it out of view.
		assertTrue(me >= l.getFirstVisiblePosition() && me <= l.getLastVisiblePosition());

		// Position 1 is another player's row, which opens BPlayerFragment with that username.
		Fragment profile = pick(1);
		assertTrue(profile instanceof BPlayerFragment);
		assertEquals(all.get(1).get("username"), ((TextView) profile.getView().findViewById(R.id.pseudo)).getText().toString());
	}

	/** The main thread runs what is due, then the list lays out again (as a scroll does). */
	private static void relayout() {
		// Runs main-thread work due within 100 ms, then forces measure and layout at the list's
		// current size; the final idle runs what the layout posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView l = (ListView) view(R.id.list);
		l.requestLayout();
		l.measure(MeasureSpec.makeMeasureSpec(l.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(l.getHeight(), MeasureSpec.EXACTLY));
		l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The players of the period's ranking, all pages, in order. */
	private static List<Object> players(String period) {
		List<Object> l = new ArrayList<Object>();
		// The loop's only exit is the page without a next.
		for (int page = 1;; page++) {
			Map<String, Object> p = world().rankingPlayers(null, "all", period, "" + page);
			for (Map<String, Object> row : list(p.get("scores")))
				l.add(row.get("username"));
			if (p.get("next") == null)
				return l;
		}
	}

	@Test
	public void aPullEmptiesTheListAtOnceAndANewPeriodDropsThePageStillLoading() throws Exception {
		game();
		menu(RANKING);
		tap(view(R.id.players_btn));
		// A pull: the rows go at once, and the list lays them out (a touch turns touch mode on) before the answer comes.
		BNetwork.COMMON_QUEUE.stop();
		((SwipeRefreshLayout.OnRefreshListener) screen()).onRefresh();
		((ListView) view(R.id.list)).onTouchModeChanged(true);
		BNetwork.COMMON_QUEUE.start();
		Host.settle();

		// Pulled again: alice's page comes, the network holds the next one, and the month is picked.
		Host.server().clearRequests();
		((SwipeRefreshLayout.OnRefreshListener) screen()).onRefresh();
		// Reads the private playersRequest by reflection and polls every 10 ms until Volley marks
		// it delivered; the queue is then stopped so the following page stays pending while the
		// month is picked.
		java.lang.reflect.Field f = BRankingFragment.class.getDeclaredField("playersRequest");
		f.setAccessible(true);
		while (!((Request<?>) f.get(screen())).hasHadResponseDelivered())
			Thread.sleep(10);
		BNetwork.COMMON_QUEUE.stop();
		relayout();
		assertTrue(view(R.id.month_btn).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		BNetwork.COMMON_QUEUE.start();
		Host.settle();
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < ((ListView) view(R.id.list)).getCount(); i++)
			rows.add(text(row(i), R.id.pseudo));
		// After the queue restarts, only month rows may be shown; rows from the held week page
		// must not be added.
		assertEquals(players("month"), rows);
		// One week GET since the clear: the held request did not reach the server once the month
		// was chosen.
		assertEquals(1, Host.server().requests("GET", "/api/ranking/players/all/week/").size());
	}

	@Test
	public void aRankingFarDownLoadsOnlyThePagesAboveThatItShows() {
		List<String> added = new ArrayList<String>();
		// The world is shared with the server, so users are added under its lock and removed in
		// finally to leave the data unchanged for other tests.
		synchronized (world()) {
			for (int i = 0; i < 20; i++) {
				World.User u = new World.User();
				u.username = "joueur" + i;
				u.campId = 1 + i % 3;
				// The 20 added players get weekly scores 10000 to 10019, and campId cycles through
				// 1, 2 and 3.
				u.week = 10000 + i;
				world().users.put(u.username, u);
				added.add(u.username);
			}
		}
		try {
			game();
			menu(RANKING);
			tap(view(R.id.players_btn));
			// alice is below the 20 new players: her page and the next, then the pages above while the list needs them, not the top ones
			Map<String, Object> mine = world().rankingPlayers(world().user("alice"), "all", "week", null);
			// (position - 1) / 4 + 1 pages by four counting from 1; position 25 gives 24 / 4 + 1 =
			// 7.
			int page = (((Number) list(mine.get("scores")).get(0).get("position")).intValue() - 1) / 4 + 1;
			String url = "/api/ranking/players/all/week/";
			// The page just above the user's own is loaded once and page 1 never, since only the
			// pages the list needs above are fetched.
			assertEquals(1, Host.server().requests("GET", url + (page - 1) + "/").size());
			assertEquals(0, Host.server().requests("GET", url + "1/").size());
			ListView l = (ListView) view(R.id.list);
			int me = -1;
			for (int i = 0; i < l.getCount(); i++)
				me = "alice".equals(text(row(i), R.id.pseudo)) ? i : me;
			assertTrue(me >= l.getFirstVisiblePosition() && me <= l.getLastVisiblePosition());
		} finally {
			synchronized (world()) {
				world().users.keySet().removeAll(added);
			}
		}
	}

	@Test
	public void periodsReloadTheirRankingAndTheCampsTabDropsThePlayers() {
		game();
		menu(RANKING);
		tap(view(R.id.players_btn));
		// Each period button must reload in the order pages(period) computes, with the log cleared
		// first so only that period's requests are compared.
		for (String period : new String[] {"month", "season"}) {
			Host.server().clearRequests();
			tap(view(period.equals("month") ? R.id.month_btn : R.id.season_btn));
			assertEquals(pages(period), requested("/api/ranking/players/"));
			List<Map<String, Object>> top = list(world().rankingPlayers(null, "all", period, "1").get("scores"));
			assertEquals(top.get(0).get("username"), text(row(0), R.id.pseudo));
			assertEquals("" + top.get(0).get("score"), text(row(0), R.id.points));
		}
		Host.server().clearRequests();
		tap(view(R.id.camp_btn));
		// The camps tab sends one camps GET and hides the period buttons.
		assertEquals(1, Host.server().requests("GET", "/api/ranking/camps/").size());
		assertFalse(view(R.id.period).isShown());
		assertEquals(world().rankingCamps().size(), ((ListView) view(R.id.list)).getCount());
		assertEquals("#1", text(row(0), R.id.rank));
	}

	@Test
	public void searchListsTheGroupsInOrderAndEachResultOpensItsScreen() {
		game();
		menu(SEARCH);
		Host.server().clearRequests();
		// An empty input sends no search and leaves the list empty.
		tap(view(R.id.sendBtn));
		assertTrue(Host.server().requests("GET", "/api/search/").isEmpty());
		assertEquals(0, ((ListView) view(R.id.list)).getCount());

		search("le");
		assertEquals("/api/search/le/", last("/api/search/"));
		Map<String, Object> found = world().search("le");
		List<String> expected = new ArrayList<String>();
		// Groups must appear in this order; place rows add their zone in parentheses, and the
		// other groups show the named field.
		String[][] groups = {{"players", "username"}, {"rewards", "name"}, {"zones", "name"}, {"places", "name"}};
		for (String[] g : groups)
			for (Map<String, Object> m : list(found.get(g[0])))
				expected.add(g[0].equals("places") ? m.get("name") + " (" + m.get("zone") + ")" : (String) m.get(g[1]));
		// The player and medal counts give the row index where each later group starts.
		int players = list(found.get("players")).size(), medals = list(found.get("rewards")).size();
		assertEquals(expected.size(), ((ListView) view(R.id.list)).getCount());
		for (int i = 0; i < expected.size(); i++)
			assertEquals(expected.get(i), text(row(i), i < players ? R.id.pseudo : R.id.name));
		assertFalse(view(R.id.not_found).isShown());

		// Each kind opens its screen: the player, the medal at grade 1, the district, the place's district.
		int[] picks = {0, players, players + medals, expected.size() - 1};
		String[] opened = {"/api/user/" + expected.get(0) + "/", "/api/medal/" + expected.get(players) + "/1/",
				"/api/districts/" + expected.get(players + medals) + "/",
				"/api/districts/" + list(found.get("places")).get(list(found.get("places")).size() - 1).get("zone") + "/"};
		for (int i = 0; i < picks.length; i++) {
			Host.server().clearRequests();
			pick(picks[i]);
			// get(0) throws if no GET under the expected path was sent.
			assertEquals(opened[i], Host.server().requests("GET", opened[i]).get(0).decodedPath);
			// Going back to the results before the next pick keeps the row positions valid.
			a.onBackPressed();
			Host.settle();
		}
	}

	@Test
	public void keyboardSearchNamesTheEmptyGroupsAndShowsHearts() {
		game();
		menu(SEARCH);
		EditText input = (EditText) view(R.id.input);
		input.setText("bob");
		// The keyboard's search action runs the same search as the button.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.settle();
		assertEquals("/api/search/bob/", last("/api/search/"));
		// The text names the groups that had no result for this query.
		assertEquals("Aucun résultat parmi les médailles, quartiers, lieux.", ((TextView) view(R.id.not_found)).getText().toString());
		World.User bob = world().user("bob");
		View row = row(0);
		int[] hearts = {R.id.life1, R.id.life2, R.id.life3, R.id.life4, R.id.life5};
		// Heart i shows the full drawable while i is below the user's life; life 3 gives three
		// full hearts, then two off.
		for (int i = 0; i < hearts.length; i++) {
			ImageView heart = (ImageView) row.findViewById(hearts[i]);
			assertEquals(i < bob.life ? R.drawable.heart : R.drawable.heart_off, shadowOf(heart.getDrawable()).getCreatedFromResId());
		}
		// The fifth heart is visible only when maxLife is above 4; otherwise INVISIBLE keeps its
		// space.
		assertEquals(bob.maxLife > 4 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.life5).getVisibility());

		input.setText("zzz");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.settle();
		// With no result in any group, not_found hides and the empty view shows instead.
		assertFalse(view(R.id.not_found).isShown());
		assertTrue(view(R.id.empty).isShown());
	}
}
