/*
 * Feeds push payloads to BGcmListenerService by building the service with Robolectric and starting
 * it with an intent of key/value extras, then reads the posted notification back from the shadow
 * NotificationManager by id. open() replays the notification's content intent, which must target
 * the splash, and returns the game activity it leads to, so each test checks which screen a
 * payload's page and url keys open. The second test runs the application's onCreate twice and
 * counts the push registrations the server receives.
 */
package com.pelrevex.battle.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import battle.stub.host.Host;
import battle.stub.server.RecordedRequest;

import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.BSplashActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.camp.BCampFragment;
import com.pelrevex.battle.fragments.game.comment.BCommentsFragment;
import com.pelrevex.battle.fragments.game.map.BMapFragment;
import com.pelrevex.battle.fragments.game.player.BFriendsFragment;
import com.pelrevex.battle.push.BGcmListenerService;

import fr.evtetra.android.tools.DVSharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Push messages: the run hands a message to the app's listener service as the push sender would,
 * then opens the notification as the player would.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/** Hands the message to BGcmListenerService and returns the notification it shows under the id. */
	static Notification push(int id, String... keyValues) {
		Application app = Host.prepare();
		Intent message = new Intent(app, BGcmListenerService.class).putExtra("from", "push sender");
		// Extras are read in key/value pairs, so an odd count would overrun on the last key.
		for (int i = 0; i < keyValues.length; i += 2)
			message.putExtra(keyValues[i], keyValues[i + 1]);
		Robolectric.buildService(BGcmListenerService.class, message).create().startCommand(0, 1);
		// The caller gives the id the message kind is expected to post under, for example 4 for
		// the camp message and 1 for friendship.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		assertTrue(n != null);
		return n;
	}

	/** Taps the notification: its intent opens the splash, which the app follows. */
	static Activity open(Notification n) {
		// getSavedIntent returns the intent wrapped by the PendingIntent, which is the one the tap
		// would launch.
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(BSplashActivity.class.getName(), intent.getComponent().getClassName());
		Activity a = Host.start(BSplashActivity.class, intent);
		assertEquals(BGameActivity.class, a.getClass());
		return a;
	}

	@Test
	public void messagesOpenTheirScreens() {
		Host.loginAs("alice", "secret");
		// With no page key, the message opens the map.
		Activity a = open(push(3, "text", "Le Marais est tombé", "collapse_key", "BattleCapture"));
		assertTrue(GameShellTest.screen(a) instanceof BMapFragment);
		Notification camp = push(4, "text", "Nouveau message sur le mur", "page", "camps", "style", "1", "collapse_key", "BattleCamp");
		assertEquals(Host.prepare().getString(R.string.app_name), camp.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Nouveau message sur le mur", camp.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Auto-cancel means tapping the notification removes it.
		assertTrue((camp.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		a = open(camp);
		assertTrue(GameShellTest.screen(a) instanceof BCampFragment);

		a = open(push(1, "text", "bob veut être votre ami", "page", "friends", "collapse_key", "BattleFriendship"));
		assertTrue(GameShellTest.screen(a) instanceof BFriendsFragment);
		assertEquals("alice", Host.server().lastRequest("/api/friends/").user);

		int news;
		synchronized (Host.server().world()) {
			// The first news item's id builds the url the comment push carries; the comments
			// screen must then GET the same path under /api/.
			news = Host.server().world().news.get(0).id;
		}
		String url = "comments/news/" + news + "/";
		a = open(push(5, "text", "dave a commenté", "page", "comment", "url", url, "collapse_key", "BattleComment"));
		assertTrue(GameShellTest.screen(a) instanceof BCommentsFragment);
		assertEquals("GET", Host.server().lastRequest("/api/" + url).method);
	}

	@Test
	public void startSendsThePushRegistrationOnce() {
		Host.loginAs("alice", "secret");
		Application app = Host.prepare();
		int sent = Host.server().requests("POST", "/api/push/").size();
		// The next start of the app (its process) hands the stored id to the server, once.
		app.onCreate();
		Host.settle();
		app.onCreate();
		Host.settle();
		assertEquals(sent + 1, Host.server().requests("POST", "/api/push/").size());
		RecordedRequest r = Host.server().lastRequest("/api/push/");
		assertEquals("alice", r.user);
		assertEquals(DVSharedPrefs.sharedInstance().getString("registration_id", ""), r.params.get("token"));
		assertEquals("2", r.params.get("os"));
	}
}
