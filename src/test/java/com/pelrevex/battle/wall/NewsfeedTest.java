/*
 * Drives the newsfeed screen through WallScreens and compares its rows with the stub server's
 * news. Each row is written as rendered text, " | ", comment count. The tests cover paging (two
 * pages, each asked once), a failing page that is asked again, a pull that overlaps a page still
 * loading, links inside a row's text, and a row tap that opens its comments. Server data broken
 * for a test is restored in finally blocks.
 */
package com.pelrevex.battle.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import battle.stub.host.Host;
import battle.stub.server.World;

import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.comment.BCommentsFragment;
import com.pelrevex.battle.fragments.game.district.BDistrictFragment;
import com.pelrevex.battle.fragments.game.medal.BMedalFragment;
import com.pelrevex.battle.fragments.game.newsfeed.BNewsfeedFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.helpers.BURLSpan;
import com.pelrevex.battle.model.MenuModel;
import com.pelrevex.battle.network.BNetwork;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The newsfeed (menu Newsfeed): every news item, two pages of 10, links and comments.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest {

	/** The server's news now: the text as shown and the comment count. */
	private static List<String> news() {
		World w = Host.server().world();
		List<String> l = new ArrayList<String>();
		synchronized (w) {
			for (World.News n : w.news) {
				// Calls the comments list's size, so this runs only while every news has its
				// comments list set.
				l.add(Html.fromHtml(n.msg).toString() + " | " + n.comments.size());
			}
		}
		return l;
	}

	/**
	 * A tap on the row's link whose url starts with the prefix: LinkMovementMethod's part (the span's
	 * click), then the text view's own click that the same tap gives.
	 */
	private static Activity tapLink(ListView list, String prefix) {
		// Each row view is built afresh from the adapter, so links on rows scrolled out of view
		// are found too; the first matching span in list order is tapped.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.text);
			for (BURLSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), BURLSpan.class)) {
				if (span.getURL().startsWith(prefix)) {
					// Both the span's click and the text view's click are sent, as one real tap
					// gives both; the links test checks the second one opens no comments.
					span.onClick(text);
					text.performClick();
					return Host.follow();
				}
			}
		}
		throw new AssertionError("no link " + prefix);
	}

	@Test
	public void newsfeedShowsEveryNewsOnce() {
		Activity a = WallScreens.open(MenuModel.MenuType.NEWSFEED, BNewsfeedFragment.class);
		ListView list = WallScreens.list(a, R.id.listView);

		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Same "text | count" form as news(), so the two lists compare item by item.
			rows.add(WallScreens.rowText(list, i, R.id.text) + " | " + WallScreens.rowText(list, i, R.id.coms));
		}
		assertEquals(news(), rows);
		// More than 10 rows means the second page of 10 was added.
		assertTrue(list.getCount() > 10);
		String date = WallScreens.rowText(list, 0, R.id.date);
		// The date is relative: either "il y a …" or the string for just now.
		assertTrue(date, date.startsWith("il y a") || date.equals(a.getString(R.string.date_ago_now)));
		WallScreens.assertPagesOnce(a, "/api/newsfeed/", 2);
	}

	/** The rows as text and comment count. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(WallScreens.rowText(list, i, R.id.text) + " | " + WallScreens.rowText(list, i, R.id.coms));
		}
		return rows;
	}

	/**
	 * GETs of the newsfeed page with that number, counting failed ones too.
	 */
	private static int asked(int page) {
		return Host.server().requests("GET", "/api/newsfeed/" + page + "/").size();
	}

	@Test
	public void aFailedPageIsAskedAgainAndAPullDropsThePageStillLoading() throws Exception {
		Activity a = WallScreens.open(MenuModel.MenuType.NEWSFEED, BNewsfeedFragment.class);
		ListView list = WallScreens.list(a, R.id.listView);
		World w = Host.server().world();
		World.News eleventh;
		List<World.Message> comments;
		synchronized (w) {
			// Index 10 is the 11th news, the first of page 2 when pages hold 10; with its comments
			// null the server fails that page.
			eleventh = w.news.get(10);
			comments = eleventh.comments;
			// the server fails on page 2 (its 11th news)
			eleventh.comments = null;
		}
		Host.server().clearRequests();
		try {
			WallScreens.pull(WallScreens.shown(a));
			// The pull reloads from page 1, and page 2 then fails with 500 before the finally
			// restores the data.
			Host.settle();
		} finally {
			synchronized (w) {
				eleventh.comments = comments;
			}
		}
		assertEquals(500, Host.server().lastRequest("/api/newsfeed/2/").status);
		Host.popups(a).get(0).findViewById(R.id.ok).performClick();
		// The relayout acts like a scroll, making the list ask for page 2 again, now with the data
		// restored.
		WallScreens.relayout(list);
		Host.settle();
		// Page 2 asked twice (failed and retried), page 3 never.
		assertEquals(2, asked(2));
		assertEquals(0, asked(3));
		assertEquals(news(), rows(list));

		// A pull while page 2 still loads: that page's late answer is dropped, the list loads anew.
		Host.server().clearRequests();
		WallScreens.pull(WallScreens.shown(a));
		WallScreens.answered(WallScreens.shown(a));
		// Stopping the common queue holds the page 2 request that the relayout starts until after
		// the second pull; counts then show page 1 asked twice and page 2 once, and the rows still
		// match the server.
		BNetwork.COMMON_QUEUE.stop();
		WallScreens.relayout(list);
		WallScreens.pull(WallScreens.shown(a));
		BNetwork.COMMON_QUEUE.start();
		Host.settle();
		assertEquals(2, asked(1));
		assertEquals(1, asked(2));
		assertEquals(news(), rows(list));
		assertTrue("the loading HUD closed", Host.popups(a).isEmpty());
	}

	@Test
	public void linksOpenDistrictPlayerAndMedalNotComments() {
		Activity a = WallScreens.open(MenuModel.MenuType.NEWSFEED, BNewsfeedFragment.class);

		// The tap leaves the newsfeed for the district screen, whose name is the decoded place
		// name.
		a = tapLink(WallScreens.list(a, R.id.listView), "district://%C3%8Ele");
		Fragment f = WallScreens.shown(a);
		assertTrue(f instanceof BDistrictFragment);
		assertEquals("Île de la Cité", ((BDistrictFragment) f).name);
		assertNotNull(Host.server().lastRequest("/api/districts/Île de la Cité/"));

		// Each link leaves the newsfeed, so the menu brings it back before the next tap.
		a = WallScreens.menu(a, MenuModel.MenuType.NEWSFEED);
		a = tapLink(WallScreens.list(a, R.id.listView), "user://alice");
		assertTrue(WallScreens.shown(a) instanceof BPlayerFragment);
		assertNotNull(Host.server().lastRequest("/api/medals/alice/"));

		a = WallScreens.menu(a, MenuModel.MenuType.NEWSFEED);
		ListView list = WallScreens.list(a, R.id.listView);
		a = tapLink(list, "medal://Explorateur/2");
		f = WallScreens.shown(a);
		assertTrue(f instanceof BMedalFragment);
		assertEquals("Explorateur", ((BMedalFragment) f).name);
		assertEquals(2, ((BMedalFragment) f).grade);

		// The link's tap opened no comments; the next tap on that newsfeed's text does.
		WallScreens.row(list, 0).findViewById(R.id.text).performClick();
		a = Host.follow();
		assertTrue(WallScreens.shown(a) instanceof BCommentsFragment);
	}

	@Test
	public void rowOpensItsComments() {
		Activity a = WallScreens.open(MenuModel.MenuType.NEWSFEED, BNewsfeedFragment.class);
		int id;
		World w = Host.server().world();
		synchronized (w) {
			// The second news' id, read under the lock, names the comments url expected below.
			id = w.news.get(1).id;
		}

		WallScreens.row(WallScreens.list(a, R.id.listView), 1).performClick();
		a = Host.follow();

		assertTrue(WallScreens.shown(a) instanceof BCommentsFragment);
		// One GET of that news's comments shows the row opened its own comments.
		assertEquals(1, Host.server().requests("GET", "/api/comments/news/" + id + "/").size());
	}
}
