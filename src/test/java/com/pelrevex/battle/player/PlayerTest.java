/*
 * Exercises the player profile, its friendship buttons, the friends list and the medals grid under
 * Robolectric as alice. Expected values are read from the World held by Host's server. Every
 * helper works through the field a: tap, back and open reset it with Host.follow after each
 * action, because an action may lead to another activity. screen() returns the one visible
 * fragment in the game's container. Friendship tests first set the links they need with
 * relation(), then drive buttons and popups and compare the requests the server recorded. Some
 * tests stop and restart BNetwork.COMMON_QUEUE, or read private fields by reflection, to hold a
 * network answer at an exact point.
 */
package com.pelrevex.battle.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import battle.stub.host.Host;
import battle.stub.server.RecordedRequest;
import battle.stub.server.World;

import com.android.volley.Request;
import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.comment.BCommentsFragment;
import com.pelrevex.battle.fragments.game.medal.BMedalFragment;
import com.pelrevex.battle.fragments.game.player.BFriendsFragment;
import com.pelrevex.battle.fragments.game.player.BMedalsFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.model.BFriendModel;
import com.pelrevex.battle.model.MenuModel;
import com.pelrevex.battle.network.BNetwork;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The player's profile, its friendship buttons, the friends list and the medals grid, as alice from
 * the app's start. Each test first sets the friendships it uses on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * The current activity. It is reassigned after each action because Host.follow may return a
	 * different one.
	 */
	private Activity a;

	/** Sets the friendship between two players: none (null), asked by from, or confirmed. */
	private static void relation(String from, String to, Boolean confirmed) {
		World w = Host.server().world();
		// Locks the world the same way every other reader in these tests does while the link list
		// changes.
		synchronized (w) {
			// Removes every link between the two players in either direction, so at most one link
			// is left afterwards.
			w.friendships.removeIf(f -> (f.from.equals(from) && f.to.equals(to)) || (f.from.equals(to) && f.to.equals(from)));
			// null leaves no link; false adds a pending request from `from` to `to`; true adds a
			// confirmed friendship.
			if (confirmed != null) {
				World.Friendship f = new World.Friendship();
				f.from = from;
				f.to = to;
				f.confirmed = confirmed;
				w.friendships.add(f);
			}
		}
	}

	/** The game as alice, then her profile from the side menu. */
	private BPlayerFragment ownProfile() {
		menuProfile();
		a = Host.follow();
		return (BPlayerFragment) screen();
	}

	/** The game as alice, then a tap on the side menu's profile entry. */
	private void menuProfile() {
		Host.loginAs("alice", "secret");
		a = Host.launch();
		// Opens the side menu from the menu bar fragment's button; tap also sets a again.
		tap(a.getFragmentManager().findFragmentById(R.id.menu_bar).getView().findViewById(R.id.button));
		AbsListView menu = (AbsListView) a.findViewById(R.id.menu).findViewById(R.id.listView);
		// Finds the entry by its PROFILE type rather than by position, and clicks each entry that
		// has that type.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((MenuModel) menu.getAdapter().getItem(i)).type == MenuModel.MenuType.PROFILE)
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
	}

	/** The screen that shows in the game's container. */
	private Fragment screen() {
		List<Fragment> l = new ArrayList<Fragment>();
		// Keeps only fragments in the container that are added and not hidden. Exactly one must
		// match, and the failure message lists the ones found.
		for (Fragment f : a.getFragmentManager().getFragments())
			if (f.getId() == R.id.fragment_container && f.isAdded() && !f.isHidden())
				l.add(f);
		assertEquals(l.toString(), 1, l.size());
		return l.get(0);
	}

	private View view(int id) {
		return screen().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void tap(View v) {
		// performClick returns false when the view has no click listener, so tapping a view that
		// does nothing fails the test.
		assertTrue(v.performClick());
		a = Host.follow();
	}

	private void back() {
		a.onBackPressed();
		a = Host.follow();
	}

	/** The friends list's row of the player, scrolled into view (null when none). */
	private View row(String name) {
		AbsListView list = (AbsListView) view(R.id.listView);
		for (int i = 0; i < list.getCount(); i++)
			if (((BFriendModel) list.getAdapter().getItem(i)).username.equals(name)) {
				// setSelection scrolls the row into view and settle lets the list lay it out. The
				// child index is the position minus the first visible position; for example,
				// position 12 with first visible 10 gives child 2.
				list.setSelection(i);
				Host.settle();
				View r = list.getChildAt(i - list.getFirstVisiblePosition());
				// Checks that the child found really shows that player's name.
				assertEquals(name, ((TextView) r.findViewById(R.id.pseudo)).getText().toString());
				return r;
			}
		return null;
	}

	/** Taps the friends list's row of the player. */
	private void open(String name) {
		View r = row(name);
		AbsListView list = (AbsListView) view(R.id.listView);
		// getPositionForView maps the row back to its adapter position for the item click.
		list.performItemClick(r, list.getPositionForView(r), 0);
		a = Host.follow();
	}

	/** The text of the popup that shows (a yes/no dialog or a message). */
	private String popup() {
		List<Dialog> l = Host.popups(a);
		// Exactly one popup must be showing when its text is read.
		assertEquals(1, l.size());
		return ((TextView) l.get(0).findViewById(R.id.description)).getText().toString();
	}

	/** Presses a button (#ok, #no) of the popup that shows. */
	private String press(int button) {
		TextView b = null;
		// Takes the button from the first popup that has a view with that id, and returns the
		// label so tests can check what the button said.
		for (Dialog d : Host.popups(a))
			if (b == null)
				b = (TextView) d.findViewById(button);
		String label = b.getText().toString();
		tap(b);
		return label;
	}

	private static int drawable(View row, int id) {
		// The resource id that Robolectric's shadow records as the image's source, which the tests
		// compare with heart or heart_off.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int shown(View v) {
		return v.getVisibility();
	}

	/** The world's current friends (confirmed) of a player. */
	private static int friendCount(String name) {
		// Counts only confirmed links in which the player is on either side; pending requests are
		// not counted.
		int n = 0;
		World w = Host.server().world();
		synchronized (w) {
			for (World.Friendship f : w.friendships)
				n += f.confirmed && (f.from.equals(name) || f.to.equals(name)) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void ownProfileShowsCountsAndFeedAndPagesOnlyToTheEnd() {
		// Number of news items that include alice, which is how many rows her feed should show.
		int n = 0;
		synchronized (Host.server().world()) {
			for (World.News x : Host.server().world().news)
				n += x.users.contains("alice") ? 1 : 0;
		}
		// Ten news a page: the first empty page ends the feed.
		String empty = "/api/user/alice/" + ((n + 9) / 10 + 1) + "/", beyond = "/api/user/alice/" + ((n + 9) / 10 + 2) + "/";
		// Counts taken before the profile opens, so that only requests made by this test are
		// compared.
		int asked = Host.server().requests("GET", empty).size(), further = Host.server().requests("GET", beyond).size();
		BPlayerFragment p = ownProfile();

		// On her own profile the player_infos block is gone.
		assertEquals(View.GONE, shown(view(R.id.player_infos)));
		World.User alice = Host.server().world().users.get("alice");
		assertEquals(alice.medals.size() + " médailles", text(R.id.medals_btn));
		assertEquals(friendCount("alice") + " amis", text(R.id.friends_btn));
		AbsListView list = (AbsListView) view(R.id.list);
		assertEquals(n, list.getCount());
		// The feed is asked up to its first empty page, once, and no further however the list scrolls.
		for (int i = 0; i < 2; i++) {
			list.scrollListBy(5);
			Host.settle();
		}
		// The empty page is asked exactly once more, and the page after it is never asked.
		assertEquals(asked + 1, Host.server().requests("GET", empty).size());
		assertEquals(further, Host.server().requests("GET", beyond).size());
		assertTrue(Host.popups(a).isEmpty());

		// A row with comments opens them.
		View row = null;
		// Takes the first visible row whose comments marker is shown.
		for (int i = 0; i < list.getChildCount() && row == null; i++)
			if (list.getChildAt(i).findViewById(R.id.coms).getVisibility() == View.VISIBLE)
				row = list.getChildAt(i);
		tap(row);
		assertTrue(screen() instanceof BCommentsFragment);
		back();
		// Back must return to the same fragment instance, not a new profile.
		assertTrue(screen() == p);
	}

	/**
	 * The profile from the menu, run until the server is asked under the path, then until the answer
	 * of the screen's feed request is read but not yet handed to the screen.
	 */
	private void profileUntilAnswered(String path) throws Exception {
		int asked = Host.server().requests("GET", path).size();
		menuProfile();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs main looper tasks one at a time until the server logs a new request under the path.
		// When the looper reports no next task time above zero, it sleeps so that network threads
		// can move on.
		while (Host.server().requests("GET", path).size() == asked)
			if (main.getNextScheduledTaskTime().toMillis() > 0)
				main.runOneTask();
			else
				Thread.sleep(10);
		// Reads the fragment's private request field and waits until Volley marks its response
		// delivered. Because the main looper is not run in this loop, the response has not yet
		// reached the screen.
		Field f = BPlayerFragment.class.getDeclaredField("request");
		f.setAccessible(true);
		while (!((Request<?>) f.get(screen())).hasHadResponseDelivered())
			Thread.sleep(10);
	}

	@Test
	public void aLayoutWhileAFeedPageIsAnsweredStartsNoSecondLoad() throws Exception {
		// The first page's rows ask for the second page; its answer is read but not yet handed to the screen.
		profileUntilAnswered("/api/user/alice/2/");
		AbsListView list = (AbsListView) view(R.id.list);
		// Forces a measure and layout at the list's current size while the answer is held, running
		// the list's layout callbacks at that point.
		list.requestLayout();
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		a = Host.follow();
		// No popup may appear once the held answer is delivered.
		assertTrue(Host.popups(a).isEmpty());
	}

	@Test
	public void aFailedFeedPageIsAskedAgain() throws Exception {
		int asked = Host.server().requests("GET", "/api/user/alice/2/").size();
		int further = Host.server().requests("GET", "/api/user/alice/3/").size();
		// The first page comes; the network holds the second while the server breaks down.
		profileUntilAnswered("/api/user/alice/");
		// The queue is stopped first, then the main looper is idled: the first page reaches the
		// screen and its rows ask for page 2, which waits in the stopped queue.
		BNetwork.COMMON_QUEUE.stop();
		shadowOf(Looper.getMainLooper()).idle();
		World.News first;
		Set<String> users;
		// Under the lock, the first news item loses its users while the queue restarts; the answer
		// for page 2 is then checked to be status 500. The finally block puts the users back even
		// if follow fails.
		synchronized (Host.server().world()) {
			first = Host.server().world().news.get(0);
			users = first.users;
			first.users = null;
		}
		try {
			BNetwork.COMMON_QUEUE.start();
			a = Host.follow();
		} finally {
			synchronized (Host.server().world()) {
				first.users = users;
			}
		}
		assertEquals(500, Host.server().lastRequest("/api/user/alice/2/").status);
		// Dismisses the error popup before the list is scrolled again.
		press(R.id.ok);
		// The next scroll asks that page again, not the one after it.
		((AbsListView) view(R.id.list)).scrollListBy(5);
		Host.settle();
		// Two more page 2 requests: the failed one and the retry after the scroll.
		assertEquals(asked + 2, Host.server().requests("GET", "/api/user/alice/2/").size());
		assertEquals(further, Host.server().requests("GET", "/api/user/alice/3/").size());
	}

	@Test
	public void feedLinkOpensAnotherPlayersProfile() {
		ownProfile();
		AbsListView list = (AbsListView) view(R.id.list);
		boolean clicked = false;
		for (int i = 0; i < list.getChildCount() && !clicked; i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.text);
			Spanned s = (Spanned) tv.getText();
			for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class))
				if (!clicked && span.getURL().equals("user://bob")) {
					span.onClick(tv);
					clicked = true;
				}
		}
		assertTrue(clicked);
		a = Host.follow();

		assertTrue(screen() instanceof BPlayerFragment);
		World.User bob = Host.server().world().users.get("bob");
		assertEquals("bob", text(R.id.pseudo));
		assertEquals("Les Renards", text(R.id.camp));
		assertEquals(bob.score + " pts", text(R.id.points));
		assertEquals(0xFFE67E22, ((ColorDrawable) view(R.id.camp_color).getBackground()).getColor());
		int[] hearts = {R.id.life1, R.id.life2, R.id.life3, R.id.life4, R.id.life5};
		for (int i = 0; i < 5; i++)
			assertEquals(i < bob.life ? R.drawable.heart : R.drawable.heart_off, drawable(screen().getView(), hearts[i]));
		// The fifth heart is visible only when maxLife is above 4.
		assertEquals(bob.maxLife > 4 ? View.VISIBLE : View.INVISIBLE, shown(view(R.id.life5)));
		assertEquals(bob.medals.size() + " médailles", text(R.id.medals_btn));
		assertEquals(friendCount("bob") + " amis", text(R.id.friends_btn));
		assertEquals("/api/users/bob/", Host.server().lastRequest("/api/users/bob/").decodedPath);

		// The avatar opens the picture over the game; Back closes it and the profile stays.
		tap(view(R.id.avatar));
		assertEquals(View.VISIBLE, a.findViewById(R.id.picture_overlay).getVisibility());
		back();
		assertEquals(View.GONE, a.findViewById(R.id.picture_overlay).getVisibility());
		assertEquals("bob", text(R.id.pseudo));
	}

	@Test
	public void friendshipButtonsAskConfirmAndFollowTheServer() {
		// dave has a pending request to alice, and alice has a pending request to emma.
		relation("dave", "alice", false);
		relation("alice", "emma", false);
		ownProfile();
		tap(view(R.id.friends_btn));

		// dave asked alice: she accepts on his profile.
		open("dave");
		assertEquals(View.VISIBLE, shown(view(R.id.pending)));
		assertEquals(View.GONE, shown(view(R.id.add)));
		assertEquals(View.GONE, shown(view(R.id.remove)));
		tap(view(R.id.pending));
		assertEquals("dave souhaite devenir votre ami. Acceptez-vous ?", popup());
		assertEquals("Accepter", press(R.id.ok));
		RecordedRequest put = Host.server().lastRequest("/api/friends/");
		assertEquals("PUT", put.method);
		assertEquals("dave", put.param("username"));
		assertEquals("dave fait maintenant partie de vos amis.", popup());
		press(R.id.ok);
		assertEquals(View.VISIBLE, shown(view(R.id.remove)));
		assertEquals(View.GONE, shown(view(R.id.pending)));
		// The server's friendship data for alice and dave now reports delete as true.
		assertEquals(true, Host.server().world().friendship(Host.server().world().users.get("alice"), "dave").get("delete"));

		// alice asked emma: "Non" sends nothing, "Oui" withdraws; then she asks again.
		back();
		open("emma");
		assertEquals(View.VISIBLE, shown(view(R.id.remove)));
		// DELETE count taken before "Non", which must not change it.
		int deletes = Host.server().requests("DELETE", "/api/friends/").size();
		tap(view(R.id.remove));
		assertEquals("Voulez-vous retirer emma de vos amis ?", popup());
		assertEquals("Non", press(R.id.no));
		assertTrue(Host.popups(a).isEmpty());
		assertEquals(deletes, Host.server().requests("DELETE", "/api/friends/").size());
		tap(view(R.id.remove));
		assertEquals("Oui", press(R.id.ok));
		assertEquals("/api/friends/emma/", Host.server().lastRequest("/api/friends/").decodedPath);
		assertEquals("emma a été retiré de vos amis.", popup());
		press(R.id.ok);
		assertEquals(View.VISIBLE, shown(view(R.id.add)));
		assertEquals(View.GONE, shown(view(R.id.remove)));
		tap(view(R.id.add));
		assertEquals("Voulez-vous ajouter emma à vos amis ?", popup());
		press(R.id.ok);
		RecordedRequest post = Host.server().lastRequest("/api/friends/");
		assertEquals("POST", post.method);
		assertEquals("emma", post.param("username"));
		assertEquals("Demande d'ami envoyée à emma.", popup());
		press(R.id.ok);
		assertEquals(View.VISIBLE, shown(view(R.id.remove)));
		assertEquals(View.GONE, shown(view(R.id.add)));

		// She withdraws, asks again and leaves emma's profile before the answer comes.
		tap(view(R.id.remove));
		press(R.id.ok);
		press(R.id.ok);
		tap(view(R.id.add));
		// With the queue stopped, the POST confirmed next waits. Back leaves emma's profile before
		// the queue restarts, so the answer arrives after she has gone: the friends list stays and
		// no popup shows.
		BNetwork.COMMON_QUEUE.stop();
		Host.popups(a).get(0).findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		BNetwork.COMMON_QUEUE.start();
		a = Host.follow();
		assertEquals("POST", Host.server().lastRequest("/api/friends/").method);
		assertTrue(screen() instanceof BFriendsFragment);
		assertTrue(Host.popups(a).isEmpty());
	}

	@Test
	public void declineOnAProfileDeletesTheRequest() {
		// ines has a pending request to alice.
		relation("ines", "alice", false);
		ownProfile();
		tap(view(R.id.friends_btn));
		open("ines");
		tap(view(R.id.pending));
		// On the pending popup the no button reads "Refuser" and sends a DELETE.
		assertEquals("Refuser", press(R.id.no));
		assertEquals("DELETE", Host.server().lastRequest("/api/friends/").method);
		assertEquals("/api/friends/ines/", Host.server().lastRequest("/api/friends/").decodedPath);
		assertEquals("ines a été retiré de vos amis.", popup());
		press(R.id.ok);
		assertEquals(View.VISIBLE, shown(view(R.id.add)));
		assertEquals(View.GONE, shown(view(R.id.pending)));
	}

	@Test
	public void failedAnswerShowsTheErrorAndKeepsTheButtons() {
		relation("hugo", "alice", false);
		ownProfile();
		tap(view(R.id.friends_btn));
		open("hugo");
		// hugo withdraws his request meanwhile: the server answers 404.
		relation("hugo", "alice", null);
		tap(view(R.id.pending));
		press(R.id.ok);
		assertEquals(404, Host.server().lastRequest("/api/friends/").status);
		assertTrue(popup().length() > 0);
		press(R.id.ok);
		// After the error the buttons are unchanged: pending is still offered and remove is not.
		assertEquals(View.VISIBLE, shown(view(R.id.pending)));
		assertEquals(View.GONE, shown(view(R.id.remove)));
	}

	@Test
	public void friendsListRowsButtonsAndPullToRefresh() throws Exception {
		// bob is a confirmed friend, lea has a pending request to alice, and there is no link with
		// carol.
		relation("alice", "bob", true);
		relation("lea", "alice", false);
		relation("alice", "carol", null);
		ownProfile();
		tap(view(R.id.friends_btn));
		assertTrue(screen() instanceof BFriendsFragment);

		World.User bob = Host.server().world().users.get("bob");
		View r = row("bob");
		assertEquals(0xFFE67E22, ((ColorDrawable) r.findViewById(R.id.camp_color).getBackground()).getColor());
		assertEquals(R.drawable.heart, drawable(r, R.id.life1));
		// The fifth heart is full only when bob's life is above 4.
		assertEquals(bob.life > 4 ? R.drawable.heart : R.drawable.heart_off, drawable(r, R.id.life5));
		assertEquals(View.VISIBLE, shown(r.findViewById(R.id.life5)));
		assertEquals(View.VISIBLE, shown(r.findViewById(R.id.remove)));
		assertEquals(View.GONE, shown(r.findViewById(R.id.add)));
		assertEquals(View.INVISIBLE, shown(row("lea").findViewById(R.id.life5)));

		// lea's request, declined from her row: the row goes.
		tap(row("lea").findViewById(R.id.pending));
		assertEquals("lea souhaite devenir votre ami. Acceptez-vous ?", popup());
		press(R.id.no);
		assertEquals("/api/friends/lea/", Host.server().lastRequest("/api/friends/").decodedPath);
		assertEquals("lea a été retiré de vos amis.", popup());
		press(R.id.ok);
		// After the decline the row is gone, so row() returns null.
		assertNull(row("lea"));

		// lea asks again; a pull on the loaded list shows her anew and the spinner stops.
		relation("lea", "alice", false);
		row("bob");
		((AbsListView) view(R.id.listView)).setSelection(0);
		Host.settle();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen().getView();
		long t = SystemClock.uptimeMillis();
		float x = swipe.getWidth() / 2f;
		// A made-up drag: down at y 10, then a move every 30 pixels down to 1200 with matching
		// times, then up at t + 1300.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 30; y <= 1200; y += 30)
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
		assertTrue(swipe.isRefreshing());
		// Robolectric runs no view animation: the end of the spinner's, which calls the app, is played here.
		Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
		end.setAccessible(true);
		((Animation.AnimationListener) end.get(swipe)).onAnimationEnd(null);
		Host.settle();
		// The refresh has ended and lea's new request appears as a row again.
		assertFalse(swipe.isRefreshing());
		assertTrue(row("lea") != null);

		// bob's row opens his profile; there, his friends list offers alice to add carol.
		open("bob");
		assertEquals("bob", text(R.id.pseudo));
		tap(view(R.id.friends_btn));
		View carol = row("carol");
		// On bob's friends list, alice's own row offers no add button, while carol's row does.
		assertEquals(View.GONE, shown(row("alice").findViewById(R.id.add)));
		tap(carol.findViewById(R.id.add));
		assertEquals("Voulez-vous ajouter carol à vos amis ?", popup());
		press(R.id.ok);
		assertEquals("carol", Host.server().lastRequest("/api/friends/").param("username"));
		assertEquals("Demande d'ami envoyée à carol.", popup());
		press(R.id.ok);
		// After the request is sent, carol's row shows remove instead of add.
		assertEquals(View.GONE, shown(row("carol").findViewById(R.id.add)));
		assertEquals(View.VISIBLE, shown(row("carol").findViewById(R.id.remove)));
	}

	@Test
	public void medalsGridOpensTheMedalAtItsLevel() {
		ownProfile();
		tap(view(R.id.medals_btn));
		assertTrue(screen() instanceof BMedalsFragment);
		AbsListView grid = (AbsListView) view(R.id.gridview);
		// The medal names in the order of alice's medals map, which is the order the grid is
		// expected to show them in.
		List<String> names = new ArrayList<String>(Host.server().world().users.get("alice").medals.keySet());
		assertEquals(names.size(), grid.getCount());
		int i = names.indexOf("Gardien du Marais");
		assertEquals("Gardien du Marais", ((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
		grid.performItemClick(grid.getChildAt(i), i, 0);
		a = Host.follow();
		assertTrue(screen() instanceof BMedalFragment);
		int level = Host.server().world().users.get("alice").medals.get("Gardien du Marais");
		// The medal screen asks for that medal at the player's own level, with the space in the
		// name as it appears in the decoded path.
		assertEquals("/api/medal/Gardien du Marais/" + level + "/", Host.server().lastRequest("/api/medal/").decodedPath);
	}
}
