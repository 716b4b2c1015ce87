package com.pelrevex.battle.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import battle.stub.host.Host;
import battle.stub.server.RecordedRequest;
import battle.stub.server.World;

import com.android.volley.Request;
import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.model.MenuModel;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a player does on the wall, newsfeed and comments screens, for their tests: reach the game,
 * pick a menu entry, tap or long-press a row, pick the context menu entry.
 */
final class WallScreens {

	private WallScreens() {
	}

	/** alice's stored login: the launcher logs in and opens the game. */
	static Activity game() {
		Host.loginAs("alice", "secret");
		Activity a = Host.launch();
		assertEquals(BGameActivity.class, a.getClass());
		return a;
	}

	/** From the app's start to the menu entry's screen, with the server's request list cleared. */
	static Activity open(MenuModel.MenuType type, Class<? extends Fragment> screen) {
		Activity a = game();
		Host.server().clearRequests();
		a = menu(a, type);
		assertEquals(screen, shown(a).getClass());
		return a;
	}

	/** The game bar's menu button, then the entry of that type. */
	static Activity menu(Activity a, MenuModel.MenuType type) {
		a.findViewById(R.id.button).performClick();
		Host.settle();
		ListView menu = (ListView) a.getFragmentManager().findFragmentById(R.id.menu).getView().findViewById(R.id.listView);
		for (int i = 0; i < menu.getCount(); i++) {
			if (((MenuModel) menu.getItemAtPosition(i)).type == type) {
				menu.performItemClick(menu.getChildAt(i), i, i);
				return Host.follow();
			}
		}
		throw new AssertionError("no menu entry " + type);
	}

	/** The fragment that shows in the game's container. */
	static Fragment shown(Activity a) {
		for (Fragment f : a.getFragmentManager().getFragments()) {
			if (f.getId() == R.id.fragment_container && f.isVisible()) {
				return f;
			}
		}
		return null;
	}

	/** The screen's list (each screen has one). */
	static ListView list(Activity a, int id) {
		return (ListView) shown(a).getView().findViewById(id);
	}

	/** The row view at that position, scrolled to when needed. */
	static View row(ListView list, int position) {
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			Host.settle();
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A tap on the row. */
	static Activity tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		return Host.follow();
	}

	/** A long press on the row; returns the context menu that opened, or null. */
	static AlertDialog longPress(ListView list, int position) {
		Dialog before = ShadowDialog.getLatestDialog();
		row(list, position).performLongClick();
		Host.settle();
		Dialog d = ShadowDialog.getLatestDialog();
		return d != before && d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Picks the context menu's entry (its label is returned). */
	static String pick(AlertDialog menu, int position) {
		assertNotNull(menu);
		ListView l = menu.getListView();
		ListAdapter adapter = l.getAdapter();
		String label = String.valueOf(adapter.getItem(position));
		l.performItemClick(l.getChildAt(position), position, adapter.getItemId(position));
		Host.follow();
		return label;
	}

	/** Long-press on the row, then the menu's "Supprimer message": the DELETE the server answered. */
	static RecordedRequest delete(ListView list, int position) {
		assertEquals("Supprimer message", pick(longPress(list, position), 0));
		List<RecordedRequest> l = Host.server().requests("DELETE", "/api/comments/");
		assertEquals(1, l.size());
		assertTrue(l.get(0).decodedPath.matches("/api/comments/\\d+/"));
		assertEquals(200, l.get(0).status);
		return l.get(0);
	}

	/** Each page of the list (path + n + "/") asked once, none beyond, the loading HUD closed. */
	static void assertPagesOnce(Activity a, String path, int pages) {
		for (int n = 1; n <= pages + 1; n++) {
			assertEquals(path + n, n <= pages ? 1 : 0, Host.server().requests("GET", path + n + "/").size());
		}
		assertTrue("the loading HUD closed", Host.popups(a).isEmpty());
	}

	/** A pull on the screen (its root is the pull-to-refresh layout): what the pull calls. */
	static void pull(Fragment screen) throws ReflectiveOperationException {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.getView())).onRefresh();
	}

	/** Waits until the answer of the screen's latest request is read and on its way to the main thread. */
	static void answered(Fragment screen) throws Exception {
		Field f = screen.getClass().getDeclaredField("request");
		f.setAccessible(true);
		while (!((Request<?>) f.get(screen)).hasHadResponseDelivered()) {
			Thread.sleep(10);
		}
	}

	/** The main thread runs what is due, then the list lays out again (as a scroll does). */
	static void relayout(ListView list) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.requestLayout();
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text in the screen's field and taps Send. */
	static Activity send(Activity a, String text) {
		((EditText) a.findViewById(R.id.input)).setText(text);
		a.findViewById(R.id.sendBtn).performClick();
		return Host.follow();
	}

	/** Messages as "author: text" (hold the world's lock). */
	static List<String> messages(List<World.Message> messages) {
		List<String> l = new ArrayList<String>();
		for (World.Message m : messages) {
			l.add(m.username + ": " + m.text);
		}
		return l;
	}

	/** The message rows (v_comment_cell) as "author: text". */
	static List<String> rows(ListView list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			String date = rowText(list, i, R.id.date);
			l.add(date.substring(0, date.indexOf(" - ")) + ": " + rowText(list, i, R.id.text));
		}
		return l;
	}

	/** A text of the list's row at that position. */
	static String rowText(ListView list, int position, int textId) {
		View v = list.getAdapter().getView(position, null, list);
		return String.valueOf(((android.widget.TextView) v.findViewById(textId)).getText());
	}
}
