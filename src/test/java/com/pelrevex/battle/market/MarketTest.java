/*
 * Drives the market screen through Robolectric: each test logs in, reaches the game activity and
 * taps the first heart so BMarketFragment shows its product list. Purchases go through
 * PlayStoreBillingStandIn.answerBuyScreen, whose answer depends on Host.billing().paid. Their
 * effect is read as POST requests that Host.server() recorded under /api/market/. The last test
 * makes the billing bind action unbindable before launch.
 */
package com.pelrevex.battle.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.market.BMarketFragment;
import com.pelrevex.battle.model.BProductModel;

import battle.stub.host.Host;
import battle.stub.host.PlayStoreBillingStandIn;
import battle.stub.server.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The market, reached from a heart of the game bar, against the stand-in server and the Play Store
 * billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	/** Logs alice in from the launcher and taps the first heart of the game bar. */
	private static Activity openMarket() {
		Host.loginAs("alice", "secret");
		Host.launch();
		Activity game = Host.follow();
		assertEquals(BGameActivity.class, game.getClass());
		game.findViewById(R.id.life1).performClick();
		// Two settle passes run before the fragment is looked up, since list() asserts that the
		// market is already visible.
		Host.settle();
		Host.settle();
		return game;
	}

	private static ListView list(Activity game) {
		// The cast fails if something other than the market sits in the container.
		BMarketFragment market = (BMarketFragment) game.getFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(market.isVisible());
		return (ListView) market.getView().findViewById(R.id.listView);
	}

	private static String rowText(ListView list, int position, int id) {
		// Builds a fresh row from the adapter instead of reading a laid-out child, so any position
		// can be read whether or not it is on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String sku(ListView list, int position) {
		return ((BProductModel) list.getAdapter().getItem(position)).sku;
	}

	private static boolean hudShowing(Activity game) {
		for (Dialog d : Host.popups(game)) {
			if (d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void productsShowStoreDetailsAndAnUnpaidTapBuysNothing() {
		Activity game = openMarket();
		ListView list = list(game);

		assertTrue(list.getAdapter().getCount() > 0);
		assertEquals("0,99 €", rowText(list, 0, R.id.price));
		assertFalse(rowText(list, 0, R.id.name).isEmpty());
		assertFalse(hudShowing(game));

		// The count taken before the tap is the baseline, so market POSTs sent while opening do
		// not break the final comparison.
		int posts = Host.server().requests("POST", "/api/market/").size();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity store = PlayStoreBillingStandIn.answerBuyScreen(game);
		Host.settle();

		// With billing left unpaid, the buy screen ends as RESULT_CANCELED and no new POST reaches
		// the server.
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(store).getResultCode());
		assertEquals(posts, Host.server().requests("POST", "/api/market/").size());
	}

	@Test
	public void aPaidPurchaseIsReportedAndTheStoreListReplaced() {
		Activity game = openMarket();
		// Set before the tap so the buy screen answers as paid.
		Host.billing().paid = true;
		ListView list = list(game);
		// Stays -1 if no row has the no_ads sku, which the next assertion rejects; with duplicates
		// the last match wins.
		int noAds = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (sku(list, i).equals("no_ads")) {
				noAds = i;
			}
		}
		assertTrue(noAds >= 0);

		list.performItemClick(list.getAdapter().getView(noAds, null, list), noAds, 0);
		PlayStoreBillingStandIn.answerBuyScreen(game);
		Host.settle();

		RecordedRequest post = Host.server().lastRequest("/api/market/");
		assertEquals("POST", post.method);
		assertEquals("no_ads", post.param("product"));
		assertEquals("android", post.param("os"));
		assertNotNull(post.param("transaction"));
		// The list is still filled but holds no no_ads row, so it was rebuilt from the store after
		// the purchase.
		assertTrue(list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertFalse(sku(list, i).equals("no_ads"));
		}
	}

	@Test
	public void withoutTheBillingServiceTheListStillShowsAndTheHudCloses() {
		// Must run before openMarket launches, so the service bind is refused from the start.
		Shadows.shadowOf(Host.prepare()).declareActionUnbindable(PlayStoreBillingStandIn.BIND_ACTION);
		Activity game = openMarket();
		ListView list = list(game);

		assertTrue(list.getAdapter().getCount() > 0);
		assertFalse(hudShowing(game));
	}
}
