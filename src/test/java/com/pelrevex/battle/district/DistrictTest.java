package com.pelrevex.battle.district;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import battle.stub.host.Host;
import battle.stub.server.World;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.checkin.BCheckinFragment;
import com.pelrevex.battle.fragments.game.comment.BCommentsFragment;
import com.pelrevex.battle.fragments.game.district.BDistrictFragment;
import com.pelrevex.battle.fragments.game.district.history.BDistrictHistoryFragment;
import com.pelrevex.battle.fragments.game.map.BMapFragment;
import com.pelrevex.battle.fragments.game.medal.BMedalFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.game.GameShellTest;
import com.pelrevex.battle.helpers.BFragmentNavigation;
import com.pelrevex.battle.helpers.BURLSpan;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.popup.ProgressHUD;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The map of districts from the server's KML, the district screen and its capture history, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class DistrictTest {

	/** Inside the Marais only. */
	static final LatLng IN_MARAIS = new LatLng(48.859, 2.360);
	/** Inside the hidden Bercy only. */
	static final LatLng IN_BERCY = new LatLng(48.835, 2.385);

	/** The game as alice, after the launcher and the stored login: the map shows. */
	static Activity game() {
		Host.loginAs("alice", "secret");
		Activity a = Host.launch();
		assertEquals(BGameActivity.class, a.getClass());
		assertTrue(screen() instanceof BMapFragment);
		return a;
	}

	/** The screen on top of the game's container. */
	static Fragment screen() {
		return BFragmentNavigation.peekFragment(R.id.fragment_container);
	}

	/** The map stand-in of a screen's MapView. */
	static GoogleMap map(Fragment f) {
		final GoogleMap[] g = new GoogleMap[1];
		((MapView) f.getView().findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap m) {
				g[0] = m;
			}
		});
		Host.settle();
		return g[0];
	}

	static void tap(Fragment f, int id) {
		assertTrue(f.getView().findViewById(id).performClick());
		Host.settle();
	}

	static void back(Activity a) {
		a.onBackPressed();
		Host.settle();
	}

	/** The district from the map, by a click inside it. */
	static BDistrictFragment openMarais(Activity a) {
		map(screen()).performMapClick(IN_MARAIS);
		Host.settle();
		return (BDistrictFragment) screen();
	}

	/** What the stand-in answers now for the district (the world changes with other tests' check-ins). */
	static Map<String, Object> district(String name) {
		World w = Host.server().world();
		return w.district(w.users.get("alice"), name);
	}

	static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/** Home, then back to the app: the activity pauses, saves its state and stops, then restarts (Host keeps its controller private). */
	static void homeAndReturn() {
		ActivityController<?> c = GameShellTest.controller();
		c.pause().saveInstanceState(new Bundle()).stop();
		Host.settle();
		c.restart().start().resume();
		Host.settle();
	}

	/** The visible districts in their styles' colours (the KML lists the hidden Bercy first) and the places' markers. */
	static void assertDistrictsAndPlaces(GoogleMap g) {
		World w = Host.server().world();
		List<World.District> visible = new ArrayList<World.District>();
		for (World.District d : w.districts)
			if (d.visible)
				visible.add(d);
		List<Polygon> polygons = g.getPolygons();
		assertEquals(visible.size(), polygons.size());
		for (int i = 0; i < visible.size(); i++) {
			int rgb = Integer.parseInt((String) district(visible.get(i).name).get("color"), 16);
			assertEquals(visible.get(i).border.get(0)[0], polygons.get(i).getPoints().get(0).latitude, 1e-9);
			assertEquals(0x80000000 | rgb, polygons.get(i).getFillColor());
			assertEquals(0xff000000 | rgb, polygons.get(i).getStrokeColor());
			assertEquals(2f, polygons.get(i).getStrokeWidth(), 0f);
		}
		List<MarkerOptions> markers = g.getMarkers();
		assertEquals(w.places.size(), markers.size());
		for (MarkerOptions m : markers)
			assertNotNull(m.getTitle(), m.getIcon());
	}

	@Test
	public void mapShowsVisibleDistrictsAndOpensTheClickedOne() {
		Activity a = game();
		assertNull(Host.server().lastRequest("/kml/world.kml").headers.get("Authorization"));
		GoogleMap g = map(screen());
		assertDistrictsAndPlaces(g);

		// a click in the hidden district opens nothing
		g.performMapClick(IN_BERCY);
		Host.settle();
		assertTrue(screen() instanceof BMapFragment);

		// Home and back to the app: the map loads again and shows the same; a click in the Marais opens the Marais
		int kml = Host.server().requests("GET", "/kml/").size();
		homeAndReturn();
		assertEquals(kml + 1, Host.server().requests("GET", "/kml/").size());
		assertDistrictsAndPlaces(g);
		BDistrictFragment district = openMarais(a);
		assertEquals("Marais", district.name);
		assertEquals("Marais", text(district, R.id.name));
		assertEquals("/api/districts/Marais/", Host.server().lastRequest("/api/districts/").decodedPath);
		assertNotNull(Host.server().lastRequest("/api/districts/").headers.get("Authorization"));

		// Back; the menu's map entry opens a new map (its icons now in memory) that shows the same
		back(a);
		assertTrue(screen() instanceof BMapFragment);
		a.getFragmentManager().findFragmentById(R.id.menu_bar).getView().findViewById(R.id.button).performClick();
		Host.settle();
		ListView menu = (ListView) a.getFragmentManager().findFragmentById(R.id.menu).getView().findViewById(R.id.listView);
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		Host.settle();
		assertTrue(screen() instanceof BMapFragment);
		assertDistrictsAndPlaces(map(screen()));

		// the check-in button
		tap(screen(), R.id.checkBtn);
		assertTrue(screen() instanceof BCheckinFragment);
	}

	@Test
	public void districtWithoutBorderOpensAndAReloadedMapFollowsTheKml() {
		Activity a = game();
		World w = Host.server().world();
		World.District marais = w.district("Marais");
		List<double[]> border;
		synchronized (w) {
			border = marais.border;
			marais.border = new ArrayList<double[]>();
		}
		try {
			// the server now sends the Marais without border points: its screen opens all the same
			BDistrictFragment f = openMarais(a);
			assertEquals("Marais", text(f, R.id.name));
			assertEquals(0, map(f).getPolygons().size());
			back(a);
			// the Marais is hidden meanwhile: once the map is loaded again, a click there opens nothing
			synchronized (w) {
				marais.border = border;
				marais.visible = false;
			}
			homeAndReturn();
			map(screen()).performMapClick(IN_MARAIS);
			Host.settle();
			assertTrue(screen() instanceof BMapFragment);
		} finally {
			synchronized (w) {
				marais.border = border;
				marais.visible = true;
			}
		}
	}

	@Test
	public void districtScreenShowsTheServersDistrict() {
		Activity a = game();
		BDistrictFragment f = openMarais(a);
		Map<String, Object> d = district("Marais");
		assertTrue(Host.popups(a).isEmpty());

		assertEquals(a.getString(R.string.district_origin_format, d.get("owner"), d.get("origin")), text(f, R.id.origins));
		assertEquals(String.valueOf(d.get("visits")), text(f, R.id.counter));
		int rgb = Integer.parseInt((String) d.get("color"), 16);
		assertEquals(0xff000000 | rgb, ((ColorDrawable) f.getView().findViewById(R.id.camp_color).getBackground()).getColor());

		// one bar per camp score, in the camp's colour, with the % formatter
		List<?> scores = (List<?>) d.get("scores");
		BarDataSet bars = ((BarChart) f.getView().findViewById(R.id.graph)).getData().getDataSets().get(0);
		assertEquals(scores.size(), bars.getYVals().size());
		for (int i = 0; i < scores.size(); i++) {
			Map<?, ?> s = (Map<?, ?>) scores.get(i);
			assertEquals(((Number) s.get("score")).floatValue(), bars.getYVals().get(i).getVal(), 1e-3f);
			assertEquals(0xff000000 | Integer.parseInt((String) s.get("color"), 16), bars.getColor(i));
		}
		assertEquals("42 %", bars.getValueFormatter().getFormattedValue(42.7f));

		// map tab: the border in the owner's colour and alpha, a marker per captured place
		GoogleMap g = map(f);
		assertEquals(1, g.getPolygons().size());
		assertEquals(Color.argb(127, Color.red(rgb), Color.green(rgb), Color.blue(rgb)), g.getPolygons().get(0).getFillColor());
		assertEquals(((List<?>) d.get("points")).size(), g.getPolygons().get(0).getPoints().size());
		assertEquals(((List<?>) d.get("places")).size(), g.getMarkers().size());

		// history tab: the district's text
		tap(f, R.id.history_btn);
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.history_txt).getVisibility());
		assertEquals(View.GONE, f.getView().findViewById(R.id.map).getVisibility());
		assertEquals(d.get("description"), text(f, R.id.history_txt));

		// medals tab: the district's rewards; a tap opens that medal at that level
		tap(f, R.id.medals_btn);
		ListView medals = (ListView) f.getView().findViewById(R.id.medals_list);
		List<?> rewards = (List<?>) d.get("rewards");
		assertEquals(View.VISIBLE, medals.getVisibility());
		assertEquals(rewards.size(), medals.getAdapter().getCount());
		Map<?, ?> second = (Map<?, ?>) rewards.get(1);
		medals.performItemClick(medals.getAdapter().getView(1, null, medals), 1, 1);
		Host.settle();
		BMedalFragment medal = (BMedalFragment) screen();
		assertEquals(second.get("name"), medal.name);
		assertEquals(second.get("level"), medal.grade);

		// back on the district; the report opens the capture history
		back(a);
		assertTrue(screen() == f);
		tap(f, R.id.report);
		assertEquals("Marais", ((BDistrictHistoryFragment) screen()).name);
	}

	@Test
	public void captureHistoryListsTheNewsAndOpensCommentsAndLinks() {
		Activity a = game();
		tap(openMarais(a), R.id.report);
		BDistrictHistoryFragment f = (BDistrictHistoryFragment) screen();
		List<Object> news = Host.server().world().captures("Marais");
		ListView list = (ListView) f.getView().findViewById(R.id.listView);
		assertEquals(news.size(), list.getAdapter().getCount());

		// the first row: HTML text with its links, the comment count, the time
		View row = list.getAdapter().getView(0, null, list);
		TextView text = (TextView) row.findViewById(R.id.text);
		Map<?, ?> first = (Map<?, ?>) news.get(0);
		assertEquals(String.valueOf(((Map<?, ?>) first.get("comments")).get("count")), ((TextView) row.findViewById(R.id.coms)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.date)).getText().length() > 0);
		assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), BURLSpan.class).length >= 2);

		// a row opens its comments
		row.performClick();
		Host.settle();
		assertTrue(screen() instanceof BCommentsFragment);
		back(a);
		assertTrue(screen() == f);

		// a tap on a link (of any row) opens a district, a player or a medal, and not the comments as well
		for (String kind : new String[] {"district://", "user://", "medal://"}) {
			BURLSpan link = null;
			for (int r = 0; link == null && r < list.getAdapter().getCount(); r++) {
				text = (TextView) list.getAdapter().getView(r, null, list).findViewById(R.id.text);
				for (BURLSpan l : ((Spanned) text.getText()).getSpans(0, text.length(), BURLSpan.class))
					if (link == null && l.getURL().startsWith(kind))
						link = l;
			}
			link.onClick(text);
			text.performClick();
			Host.settle();
			Fragment shown = screen();
			if (kind.equals("district://"))
				assertEquals("Marais", ((BDistrictFragment) shown).name);
			else if (kind.equals("user://"))
				assertTrue(shown instanceof BPlayerFragment);
			else {
				assertEquals("Gardien du Marais", ((BMedalFragment) shown).name);
				assertEquals(link.getURL().substring(link.getURL().lastIndexOf('/') + 1), String.valueOf(((BMedalFragment) shown).grade));
			}
			back(a);
			assertTrue(screen() == f);
		}

		// pull to refresh asks the server again and stops the spinner
		int asked = Host.server().requests("GET", "/api/captures/").size();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) f.getView();
		swipe.setRefreshing(true);
		refreshListener(swipe).onRefresh();
		Host.settle();
		assertEquals(asked + 1, Host.server().requests("GET", "/api/captures/").size());
		assertTrue(!swipe.isRefreshing());
	}

	@Test
	public void districtTabsWorkWhenItsLoadingWasCancelled() {
		Activity a = game();
		// a slow network: the request waits in the queue while Back cancels the loading HUD
		BNetwork.COMMON_QUEUE.stop();
		map(screen()).performMapClick(IN_MARAIS);
		shadowOf(Looper.getMainLooper()).idle();
		BDistrictFragment f = (BDistrictFragment) screen();
		List<Dialog> hud = Host.popups(a);
		for (Dialog d : hud)
			d.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		BNetwork.COMMON_QUEUE.start();
		Host.settle();
		assertEquals(1, hud.size());
		assertTrue(hud.get(0) instanceof ProgressHUD);
		assertTrue(Host.popups(a).isEmpty());
		assertEquals("", text(f, R.id.name));

		// the tabs still switch: the map tab has no area to show yet
		tap(f, R.id.medals_btn);
		tap(f, R.id.map_btn);
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.map).getVisibility());
		assertEquals(0, map(f).getPolygons().size());
		assertTrue(screen() == f);
	}

	/** What a pull on the layout calls (the support library keeps it in a private field). */
	static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) {
		try {
			Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
			field.setAccessible(true);
			return (SwipeRefreshLayout.OnRefreshListener) field.get(swipe);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
