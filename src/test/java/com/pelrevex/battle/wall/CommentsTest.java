/*
 * Drives the comments screen of news 1 through WallScreens and checks it against the stub server's
 * World. The screen is reached either from a newsfeed row or from a push intent sent to the splash
 * activity. Expected rows come from the server's comments as "author: text" and are compared with
 * the list's rows. The World is read and changed only under its lock. Tests that change news 1 put
 * it back afterwards (posted "Merci !" comments removed, a nulled list restored in finally), so
 * each test starts from the same three comments.
 */
package com.pelrevex.battle.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import battle.stub.host.Host;
import battle.stub.server.GameServer;
import battle.stub.server.RecordedRequest;
import battle.stub.server.World;

import com.pelrevex.battle.BSplashActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.comment.BCommentsFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.model.MenuModel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The comments of news 1 (alice's capture in the Marais, 3 comments), from the newsfeed or a push.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	private static final String URL = "comments/news/1/";

	/**
	 * Every caller here holds the world's lock around this scan.
	 */
	private static World.News news1() {
		for (World.News n : Host.server().world().news) {
			if (n.id == 1) {
				return n;
			}
		}
		// Fails the test outright rather than returning null when the world holds no news with id
		// 1.
		throw new AssertionError("no news 1");
	}

	/** News 1's comments on the server now, oldest first. */
	private static List<String> comments() {
		synchronized (Host.server().world()) {
			return WallScreens.messages(news1().comments);
		}
	}

	/** Newsfeed, then a tap on news 1's row. */
	private static Activity openComments() {
		Activity a = WallScreens.game();
		a = WallScreens.menu(a, MenuModel.MenuType.NEWSFEED);
		int row;
		World w = Host.server().world();
		synchronized (w) {
			// The tapped row is news 1's index in the server's list, so this relies on the
			// newsfeed listing rows in the server's order.
			row = w.news.indexOf(news1());
		}
		// Cleared just before the tap so that the single GET counted in assertShowsNews1 is the
		// comments load alone.
		Host.server().clearRequests();
		WallScreens.row(WallScreens.list(a, R.id.listView), row).performClick();
		a = Host.follow();
		assertTrue(WallScreens.shown(a) instanceof BCommentsFragment);
		return a;
	}

	private static void assertShowsNews1(Activity a) {
		String msg;
		synchronized (Host.server().world()) {
			msg = news1().msg;
		}
		TextView text = (TextView) WallScreens.shown(a).getView().findViewById(R.id.text);
		// The server's msg goes through Html.fromHtml, so the comparison is on rendered text
		// rather than markup.
		assertEquals(Html.fromHtml(msg).toString(), text.getText().toString());
		assertEquals(comments(), WallScreens.rows(WallScreens.list(a, R.id.list)));
		// Exactly one GET: the screen loaded the comments once, with no repeat.
		assertEquals(1, Host.server().requests("GET", "/api/" + URL).size());
		assertTrue("the loading HUD closed", Host.popups(a).isEmpty());
	}

	@Test
	public void newsRowShowsNewsAndItsComments() {
		assertShowsNews1(openComments());
	}

	@Test
	public void pushOpensCommentsByUrlAndPostingWorks() {
		Host.loginAs("alice", "secret");
		// Counts of GETs and POSTs from here on come from the push alone.
		Host.server().clearRequests();
		// The extras page "comment" and url URL are what must route the splash to the comments
		// screen of news 1.
		Intent push = new Intent(Host.prepare(), BSplashActivity.class).putExtra("page", "comment").putExtra("url", URL)
				.putExtra("text", "bob a commenté votre prise.").putExtra("collapse_key", "BattleComment");

		Activity a = Host.start(BSplashActivity.class, push);

		assertTrue(WallScreens.shown(a) instanceof BCommentsFragment);
		assertShowsNews1(a);
		a = WallScreens.send(a, "Merci !");
		RecordedRequest post = Host.server().requests("POST", "/api/" + URL).get(0);
		assertEquals("Merci !", post.param("message"));
		// The new comment sits last on the server, so the last row must show it, credited to
		// alice, the logged-in player.
		assertEquals("alice: Merci !", WallScreens.rows(WallScreens.list(a, R.id.list)).get(comments().size() - 1));
		synchronized (Host.server().world()) {
			// Removing it restores news 1 for the second half and for later tests.
			news1().comments.removeIf(m -> m.text.equals("Merci !"));
		}

		// The push again, its comments failing to load: a comment still goes to the push's url.
		List<World.Message> kept;
		synchronized (Host.server().world()) {
			kept = news1().comments;
			// With news 1's comments null, the server fails the load with 500, as checked below;
			// finally restores the list even if start throws.
			news1().comments = null;
		}
		try {
			a = Host.start(BSplashActivity.class, push);
		} finally {
			synchronized (Host.server().world()) {
				news1().comments = kept;
			}
		}
		assertEquals(500, Host.server().lastRequest("/api/" + URL).status);
		// The error popup must be dismissed before the field can be used.
		Host.popups(a).get(0).findViewById(R.id.ok).performClick();
		a = WallScreens.send(a, "Merci !");
		// Two POSTs, the first half's and this one: the comment went to the push's url although
		// the comments never loaded.
		assertEquals(2, Host.server().requests("POST", "/api/" + URL).size());
		assertEquals(comments(), WallScreens.rows(WallScreens.list(a, R.id.list)));
		synchronized (Host.server().world()) {
			news1().comments.removeIf(m -> m.text.equals("Merci !"));
		}
	}

	@Test
	public void postThenDeleteOwnComment() {
		Activity a = openComments();
		GameServer server = Host.server();
		ListView list = WallScreens.list(a, R.id.list);
		// Taken before posting so the delete can be checked to leave exactly the earlier comments.
		List<String> before = comments();

		a = WallScreens.send(a, "J'arrive au Marais.");

		assertEquals("J'arrive au Marais.", server.requests("POST", "/api/" + URL).get(0).param("message"));
		// Sending empties the input field.
		assertEquals("", ((EditText) a.findViewById(R.id.input)).getText().toString());
		List<String> shown = WallScreens.rows(list);
		assertEquals(comments(), shown);
		assertEquals("alice: J'arrive au Marais.", shown.get(shown.size() - 1));

		// delete asserts a single DELETE answered 200; the last row is the one just posted.
		WallScreens.delete(list, shown.size() - 1);
		assertEquals(before, comments());
		assertEquals(before, WallScreens.rows(list));
	}

	@Test
	public void emptyIsNotSentOthersCommentOffersNoDeleteRowOpensAuthor() {
		Activity a = openComments();
		GameServer server = Host.server();
		ListView list = WallScreens.list(a, R.id.list);
		// bob's row is found by its text, so the test does not depend on the comments' order.
		int bob = WallScreens.rows(list).indexOf("bob: Pas pour longtemps !");

		// An empty message must send no POST.
		a = WallScreens.send(a, "");
		assertTrue(server.requests("POST", "/api/comments/").isEmpty());

		// A null result means no context menu opened for another player's comment, so no DELETE
		// can follow.
		assertNull(WallScreens.longPress(list, bob));
		assertTrue(server.requests("DELETE", "/api/comments/").isEmpty());

		// alice's own comment: another player's profile loads that player with a race of its own
		a = WallScreens.tap(list, WallScreens.rows(list).indexOf("alice: On verra bien."));
		// A comment row opens the player screen of the comment's author, here alice, whose medals
		// are then requested.
		assertTrue(WallScreens.shown(a) instanceof BPlayerFragment);
		assertNotNull(server.lastRequest("/api/medals/alice/"));
	}
}
