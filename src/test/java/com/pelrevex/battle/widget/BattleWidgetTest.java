package com.pelrevex.battle.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import battle.stub.host.Host;
import battle.stub.server.Png;
import battle.stub.server.RecordedRequest;
import battle.stub.server.World;

import com.pelrevex.battle.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget as a launcher runs it: the widget is placed (an update for its id), the broadcasts
 * reach the provider, the started services run, the list's rows come from BattleWidgetService, and taps
 * go through the views' pending intents.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleWidgetTest {

	private static final int[] PANELS = {R.id.list, R.id.empty, R.id.searching, R.id.checking, R.id.nologin, R.id.noplayer,
			R.id.fakeloca, R.id.nosim};

	/** Job 1: a logged-in player's widget shows the game bar and the check-ins near the fix, as the server lists them. */
	@Test
	public void placedWidgetListsNearbyCheckinsWithGameBar() {
		World.User alice = device("alice", "secret");
		int id = place();

		assertEquals("list", panel(id));
		View w = widgets().getViewFor(id);
		assertEquals("alice", text(w, R.id.pseudo));
		assertEquals(alice.score + " pts", text(w, R.id.points));
		int[] hearts = {R.id.life1, R.id.life2, R.id.life3, R.id.life4, R.id.life5};
		for (int i = 0; i < 5; i++) {
			int expected = alice.life > i ? R.drawable.heart : (i < 4 || alice.maxLife > 4 ? R.drawable.heart_off : R.drawable.heart_buy);
			assertEquals("heart " + (i + 1), expected, shadowOf(((ImageView) w.findViewById(hearts[i])).getDrawable()).getCreatedFromResId());
		}
		RecordedRequest get = Host.server().lastRequest("/api/checkins/");
		assertEquals("/api/checkins/" + Host.LATITUDE + "/" + Host.LONGITUDE + "/", get.path);
		List<Object> listed = Host.server().world().checkins(alice, Host.LATITUDE, Host.LONGITUDE);
		ListView list = rows(id);
		assertEquals(listed.size(), list.getCount());
		for (Object o : listed) {
			// Each row shows its name beside its buttons, and the place's own picture (the server's colour for it).
			Map<?, ?> c = (Map<?, ?>) o;
			View r = row(list, (String) c.get("name"));
			assertTrue(c.get("name") + " has no room", r.findViewById(R.id.name).getWidth() > 0);
			Drawable icon = ((ImageView) r.findViewById(R.id.place_icon)).getDrawable();
			assertEquals(0xFF000000 | Png.colourFor((String) c.get("image")), ((BitmapDrawable) icon).getBitmap().getPixel(0, 0));
		}
		View place = row(list, "Hôtel de Ville");
		assertEquals(alice.life > 0 ? View.VISIBLE : View.GONE, place.findViewById(R.id.checkBtn).getVisibility());
		assertEquals(alice.life > 0 ? View.GONE : View.VISIBLE, place.findViewById(R.id.noHeart).getVisibility());
	}

	/** Job 1, the other panels: no SIM, mock locations on, no stored login, a login the server refuses; each panel's refresh gets back to the provider. */
	@Test
	public void statePanelsAndTheirRefresh() {
		Application app = Host.prepare();
		device(null, null);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		int id = place();
		assertEquals("nosim", panel(id));
		assertTrue(shadowOf(app).getNextStartedService() == null);
		tapRefresh(id);
		assertEquals("nosim", panel(id));

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		Settings.Secure.putString(app.getContentResolver(), "mock_location", "1");
		tapRefresh(id);
		assertEquals("fakeloca", panel(id));

		Settings.Secure.putString(app.getContentResolver(), "mock_location", "0");
		int logins = Host.server().requests("POST", "/api/login/").size();
		tapRefresh(id);
		assertEquals("noplayer", panel(id));
		assertEquals(logins, Host.server().requests("POST", "/api/login/").size());

		Host.loginAs("bob", "wrong");
		tapRefresh(id);
		assertEquals("nologin", panel(id));
		assertEquals(404, Host.server().lastRequest("/api/login/").status);
	}

	/** Job 2: a row's single enabled action starts its service, the widget shows "checking", then the refreshed bar and list. */
	@Test
	public void rowButtonsPostTheirActionAndRefresh() {
		World.User gaston = device("gaston", "secret");
		int id = place();
		assertTrue("gaston needs 4 hearts, has " + gaston.life, gaston.life >= 4);
		int score = gaston.score;
		int refreshes = Host.server().requests("GET", "/api/users/gaston/").size();

		tap(id, "Hôtel de Ville", R.id.checkBtn);
		RecordedRequest post = lastPost("/api/checkins/");
		assertEquals(200, post.status);
		assertEquals("101", post.param("id"));
		assertEquals("1", post.param("place"));
		assertEquals("", post.param("charge"));
		assertEquals("1", post.param("type"));
		assertEquals(String.valueOf(Host.LATITUDE), post.param("latitude"));
		assertEquals("list", panel(id));
		assertEquals(refreshes + 1, Host.server().requests("GET", "/api/users/gaston/").size());
		assertEquals((score + 10) + " pts", text(widgets().getViewFor(id), R.id.points));

		tap(id, "Hôtel de Ville", R.id.chargeBtn);
		post = lastPost("/api/checkins/");
		assertEquals(200, post.status);
		assertEquals("1", post.param("charge"));
		assertEquals("101", post.param("id"));

		tap(id, "Hôtel de Ville", R.id.mineBtn);
		post = lastPost("/api/mines/");
		assertEquals(200, post.status);
		assertEquals("1", post.param("type"));
		assertNull(post.param("id"));
		assertEquals("list", panel(id));
		assertEquals(0, gaston.life);
		assertEquals(View.VISIBLE, row(rows(id), "Hôtel de Ville").findViewById(R.id.noHeart).getVisibility());
	}

	/** Job 2: several enabled actions open the chooser; Cancel only refreshes; a choice posts that action. */
	@Test
	public void severalActionsOpenTheChooser() {
		World.User emma = device("emma", "secret");
		int id = place();
		assertTrue("emma needs 2 hearts, has " + emma.life, emma.life >= 2);
		int posts = Host.server().requests("POST", "/api/checkins/").size();

		Activity popup = tapToPopup(id, "Marais", R.id.checkBtn);
		LinearLayout buttons = (LinearLayout) popup.findViewById(R.id.buttonsContainer);
		assertEquals(3, buttons.getChildCount());
		assertEquals("Visite", ((TextView) buttons.getChildAt(0)).getText().toString());
		assertEquals("Patrouille", ((TextView) buttons.getChildAt(1)).getText().toString());
		int refreshes = Host.server().requests("GET", "/api/users/emma/").size();
		buttons.getChildAt(2).performClick();
		run();
		assertTrue(popup.isFinishing());
		assertEquals(posts, Host.server().requests("POST", "/api/checkins/").size());
		assertEquals(refreshes + 1, Host.server().requests("GET", "/api/users/emma/").size());
		assertEquals("list", panel(id));

		popup = tapToPopup(id, "Marais", R.id.checkBtn);
		((LinearLayout) popup.findViewById(R.id.buttonsContainer)).getChildAt(1).performClick();
		run();
		RecordedRequest post = lastPost("/api/checkins/");
		assertEquals(posts + 1, Host.server().requests("POST", "/api/checkins/").size());
		assertEquals(200, post.status);
		assertEquals("2", post.param("type"));
		assertEquals("", post.param("place"));
		assertEquals("1", post.param("id"));
		assertEquals("list", panel(id));
	}

	/** A refused action and a failed list load end their panel: the widget does not stay on "checking" or "searching". */
	@Test
	public void failedRequestsLeaveTheProgressPanels() {
		World.User ines = device("ines", "secret");
		int id = place();
		View place = row(rows(id), "Hôtel de Ville");
		ines.life = 0; // hearts spent in the app since the list loaded
		click(place.findViewById(R.id.checkBtn));
		Host.settle();
		assertEquals("checking", panel(id));
		run();
		assertEquals(403, lastPost("/api/checkins/").status);
		assertEquals("list", panel(id));
		assertEquals(View.VISIBLE, row(rows(id), "Hôtel de Ville").findViewById(R.id.noHeart).getVisibility());

		// The password changed elsewhere after the widget logged in: the list load is refused.
		World.User lea = device("lea", "secret");
		id = widgets().createWidget(BattleWidgetProvider.class, R.layout.w_checkin);
		runService(WidgetLoginService.class);
		assertEquals("searching", panel(id));
		lea.password = "changed";
		try {
			run();
		} finally {
			lea.password = "secret";
		}
		assertEquals(401, Host.server().lastRequest("/api/checkins/").status);
		assertEquals("list", panel(id));
		assertEquals(0, rows(id).getCount());
		assertEquals(View.VISIBLE, widgets().getViewFor(id).findViewById(R.id.empty).getVisibility());
	}

	/** Job 3: the manifest declares what the launcher and the system need to run the widget. */
	@Test
	public void manifestDeclaresTheWidget() throws Exception {
		Application app = Host.prepare();
		android.content.pm.PackageManager pm = app.getPackageManager();
		android.content.pm.ActivityInfo receiver = pm.getReceiverInfo(new android.content.ComponentName(app, BattleWidgetProvider.class),
				android.content.pm.PackageManager.GET_META_DATA);
		int info = receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		assertEquals("battle_widget_info", app.getResources().getResourceEntryName(info));
		android.content.res.XmlResourceParser xml = app.getResources().getXml(info);
		while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
		}
		assertEquals(R.layout.w_checkin, xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
		for (String action : new String[] {AppWidgetManager.ACTION_APPWIDGET_UPDATE, BattleWidgetProvider.USER_LOGGED_IN,
				BattleWidgetProvider.REFRESH_CHECKINS_DONE, BattleWidgetProvider.CHECKIN_ACTION, BattleWidgetProvider.ACTION_CHOOSED,
				BattleWidgetProvider.ACTION_DONE}) {
			List<android.content.pm.ResolveInfo> r = pm.queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0);
			assertEquals(action, 1, r.size());
			assertEquals(BattleWidgetProvider.class.getName(), r.get(0).activityInfo.name);
		}
		assertEquals("android.permission.BIND_REMOTEVIEWS",
				pm.getServiceInfo(new android.content.ComponentName(app, BattleWidgetService.class), 0).permission);
		for (Class<?> c : new Class<?>[] {WidgetLoginService.class, WidgetGeolocService.class, WidgetCheckinService.class,
				WidgetChargeService.class, WidgetMineService.class})
			assertNotNull(pm.getServiceInfo(new android.content.ComponentName(app, c), 0));
		assertNotNull(pm.getActivityInfo(new android.content.ComponentName(app, WidgetPopUpActivity.class), 0));
	}

	/* ---------- the launcher's and the system's part ---------- */

	/**
	 * The phone, in a new app process (Host.prepare: mock locations off), with the login stored as after an
	 * earlier run (none when user is null). Returns the server's account.
	 */
	private static World.User device(String user, String password) {
		Host.prepare();
		if (user != null)
			Host.loginAs(user, password);
		try {
			Field f = BattleWidgetProvider.class.getDeclaredField("refreshTime");
			f.setAccessible(true);
			f.setLong(null, 0L);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		BCheckinRemoteViewsFactory.checks.clear();
		return user == null ? null : Host.server().world().user(user);
	}

	private static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	/** Places the widget on the home screen (its first update) and lets the app run. */
	private static int place() {
		int id = widgets().createWidget(BattleWidgetProvider.class, R.layout.w_checkin);
		run();
		return id;
	}

	/** The system's part: settles, runs each service the app started, until none starts and the popups are open. */
	private static void run() {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 30; i++) {
			Host.follow();
			Intent s = shadowOf(app).getNextStartedService();
			if (s == null)
				return;
			try {
				Class<? extends Service> c = Class.forName(s.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(c, s).create().startCommand(0, i + 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the next started service, which must be of that class. */
	private static void runService(Class<? extends Service> c) {
		Host.settle();
		Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(c.getName(), s.getComponent().getClassName());
		Robolectric.buildService(c, s).create().startCommand(0, 1);
		Host.settle();
	}

	/** Which of the widget's panels shows ("list": the list or its empty view, whichever the rows leave). */
	private static String panel(int id) {
		View w = widgets().getViewFor(id);
		for (int p : PANELS)
			if (w.findViewById(p).getVisibility() == View.VISIBLE)
				return p == R.id.empty ? "list" : w.getResources().getResourceEntryName(p);
		return "none";
	}

	/**
	 * The launcher's part for the list: binds BattleWidgetService with the intent the widget gave its list, and
	 * shows the factory's rows in the list (as RemoteViewsAdapter would).
	 */
	private static ListView rows(int id) {
		final ListView list = (ListView) widgets().getViewFor(id).findViewById(R.id.list);
		Intent intent = null;
		try {
			Object info = ((java.util.Map<?, ?>) field(ShadowAppWidgetManager.class, "widgetInfos", widgets())).get(id);
			Object views = field(info.getClass(), "lastRemoteViews", info);
			for (Object action : (List<?>) field(RemoteViews.class, "mActions", views))
				if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent"))
					intent = (Intent) field(action.getClass(), "mIntent", action);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(BattleWidgetService.class, intent).create().get()
				.onGetViewFactory(intent);
		factory.onCreate();
		factory.onDataSetChanged();
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return factory.getCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return factory.getItemId(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews rv = factory.getViewAt(position);
				rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return rv.apply(parent.getContext(), parent);
			}
		});
		int width = list.getResources().getDisplayMetrics().widthPixels; // the phone's screen
		list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, width, 4000);
		Host.settle();
		return list;
	}

	/** The shown row of that name. */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(text(list.getChildAt(i), R.id.name)))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/** Taps a row's button and lets the app run. */
	private static void tap(int id, String name, int button) {
		click(row(rows(id), name).findViewById(button));
		run();
	}

	private static Activity tapToPopup(int id, String name, int button) {
		tap(id, name, button);
		Activity a = Host.current();
		assertEquals(WidgetPopUpActivity.class, a.getClass());
		return a;
	}

	/** Taps the widget's refresh button and lets the app run. */
	private static void tapRefresh(int id) {
		click(widgets().getViewFor(id).findViewById(R.id.refresh));
		run();
	}

	/**
	 * A tap on a widget view: its pending intent goes out as a broadcast. On Android 8 and later an app that
	 * targets API 26 gets such a broadcast in its manifest receiver only when it names the app (package or
	 * component); one that does not never reaches the provider on a phone.
	 */
	private static void click(View v) {
		Application app = RuntimeEnvironment.getApplication();
		int sent = shadowOf(app).getBroadcastIntents().size();
		assertTrue(v.performClick());
		List<Intent> now = shadowOf(app).getBroadcastIntents();
		assertEquals(sent + 1, now.size());
		Intent b = now.get(now.size() - 1);
		assertTrue("the broadcast names no app: " + b, b.getComponent() != null || app.getPackageName().equals(b.getPackage()));
	}

	private static RecordedRequest lastPost(String pathPrefix) {
		List<RecordedRequest> l = Host.server().requests("POST", pathPrefix);
		return l.get(l.size() - 1);
	}

	private static Object field(Class<?> c, String name, Object target) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
