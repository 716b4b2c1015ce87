/*
 * Checks alice's camp wall screen through the WallScreens helpers, which open the screen from the
 * side menu, read its rows and send, delete, long-press or tap messages. Expected rows come from
 * camp 1's wall in the server World, read under the world's lock and in "author: text" form. The
 * tests cover paging each wall page once, posting and deleting, refused posts and opening an
 * author's profile.
 */
package com.pelrevex.battle.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import battle.stub.host.Host;
import battle.stub.server.GameServer;
import battle.stub.server.RecordedRequest;
import battle.stub.server.World;

import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.camp.BCampFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.model.MenuModel;
import com.pelrevex.battle.network.BNetwork;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camp wall (menu Camp) of alice, whose camp is camp 1 (12 messages, two pages).
 */
@RunWith(RobolectricTestRunner.class)
public class CampWallTest {

	/** Camp 1's wall on the server now, newest first. */
	private static List<String> wall() {
		synchronized (Host.server().world()) {
			// Read while holding the lock, so the list is built from a wall that is not changing
			// at that moment.
			return WallScreens.messages(Host.server().world().walls.get(1));
		}
	}

	@Test
	public void wallShowsCampAndEveryMessageOnce() {
		Activity a = WallScreens.open(MenuModel.MenuType.CAMP, BCampFragment.class);
		GameServer server = Host.server();

		assertEquals("Les Corbeaux", ((TextView) a.findViewById(R.id.camp_name)).getText().toString());
		assertEquals(server.world().camps.get(1).motto, ((TextView) a.findViewById(R.id.camp_motto)).getText().toString());
		ListView list = WallScreens.list(a, R.id.listView);
		assertEquals(wall(), WallScreens.rows(list));
		// The date line must read a word followed by " - il y a " and some text, or " - à
		// l'instant".
		assertTrue(WallScreens.rowText(list, 0, R.id.date).matches("\\w+ - il y a .+|\\w+ - à l'instant"));
		// The author is the text before the first colon of the newest row. The row's colour bar
		// must match that author's camp colour, with '#' added before parsing.
		String author = wall().get(0).split(":")[0];
		World.User u = server.world().users.get(author);
		int colour = Color.parseColor("#" + server.world().camps.get(u.campId).color);
		View row = WallScreens.row(list, 0);
		assertEquals(colour, ((ColorDrawable) row.findViewById(R.id.color).getBackground()).getColor());
		// Both wall pages must have been asked, each exactly once.
		WallScreens.assertPagesOnce(a, "/api/wall/camp/", 2);
	}

	@Test
	public void scrollsWhileTheNextPageLoadsAskItOnce() throws Exception {
		Activity a = WallScreens.open(MenuModel.MenuType.CAMP, BCampFragment.class);
		ListView list = WallScreens.list(a, R.id.listView);
		// Clears the log so that only the pull's requests are counted.
		Host.server().clearRequests();
		// A pull: page 1 comes, then the network holds page 2 while the list moves on.
		WallScreens.pull(WallScreens.shown(a));
		WallScreens.answered(WallScreens.shown(a));
		BNetwork.COMMON_QUEUE.stop();
		for (int i = 0; i < 3; i++) {
			WallScreens.relayout(list);
		}
		BNetwork.COMMON_QUEUE.start();
		Host.settle();
		WallScreens.assertPagesOnce(a, "/api/wall/camp/", 2);
		// After the queue restarts, the rows match the server wall with no row repeated.
		assertEquals(wall(), WallScreens.rows(list));
	}

	@Test
	public void postShowsOnTopThenOwnMessageIsDeleted() {
		Activity a = WallScreens.open(MenuModel.MenuType.CAMP, BCampFragment.class);
		GameServer server = Host.server();
		ListView list = WallScreens.list(a, R.id.listView);
		List<String> before = wall();

		a = WallScreens.send(a, "Rendez-vous au Marais.");

		RecordedRequest post = server.requests("POST", "/api/wall/camp/").get(0);
		assertEquals("Rendez-vous au Marais.", post.param("message"));
		// A successful send empties the input field.
		assertEquals("", ((EditText) a.findViewById(R.id.input)).getText().toString());
		List<String> shown = WallScreens.rows(list);
		assertEquals(wall(), shown);
		assertEquals("alice: Rendez-vous au Marais.", shown.get(0));

		// Deleting the newest row, her own post, brings the wall and the list back to their
		// earlier state.
		WallScreens.delete(list, 0);
		assertEquals(before, wall());
		assertEquals(before, WallScreens.rows(list));
	}

	@Test
	public void emptyIsNotSentRefusedPostKeepsTextOthersRowsOfferNoDelete() {
		Activity a = WallScreens.open(MenuModel.MenuType.CAMP, BCampFragment.class);
		GameServer server = Host.server();
		ListView list = WallScreens.list(a, R.id.listView);
		int count = list.getCount();

		a = WallScreens.send(a, "");
		// An empty message sends no POST anywhere under /api/wall/.
		assertTrue(server.requests("POST", "/api/wall/").isEmpty());

		// Blanks are sent; the server refuses them and the app says so.
		a = WallScreens.send(a, "  ");
		assertEquals(400, server.requests("POST", "/api/wall/camp/").get(0).status);
		assertEquals(1, Host.popups(a).size());
		assertEquals("  ", ((EditText) a.findViewById(R.id.input)).getText().toString());
		assertEquals(count, list.getCount());
		Host.popups(a).get(0).findViewById(R.id.ok).performClick();
		Host.settle();

		// Uses row 0, or row 1 when the newest row is alice's own.
		int other = WallScreens.rows(list).get(0).startsWith("alice:") ? 1 : 0;
		// A long press on another player's row offers nothing and sends no delete.
		assertNull(WallScreens.longPress(list, other));
		assertTrue(server.requests("DELETE", "/api/comments/").isEmpty());
	}

	@Test
	public void rowOpensAuthorsProfile() {
		Activity a = WallScreens.open(MenuModel.MenuType.CAMP, BCampFragment.class);
		ListView list = WallScreens.list(a, R.id.listView);
		// alice's own row: another player's profile loads that player with a race of its own
		int row = WallScreens.rows(list).indexOf("alice: Moi, vers 18 h.");

		a = WallScreens.tap(list, row);

		assertTrue(WallScreens.shown(a) instanceof BPlayerFragment);
		// A medals request for alice shows that the opened profile is hers.
		assertNotNull(Host.server().lastRequest("/api/medals/alice/"));
	}
}
