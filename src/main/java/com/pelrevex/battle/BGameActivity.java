/*
 * Main game screen. It hosts a menu bar, a hideable menu, one content fragment in
 * fragment_container and a full-screen picture overlay. Every navigation, whether from the menu or
 * from push extras, goes through switchTo. switchTo hides the current fragment, adds the new one
 * on the back stack, and records it in displayedFragment and as the BFragmentNavigation key. Back
 * closes the overlay first, then pops the stack, and on the base screen needs a second press
 * within five seconds to quit. Location updates start on resume and stop on pause, and billing
 * results are forwarded to the market fragment when it is displayed.
 */
package com.pelrevex.battle;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.pelrevex.battle.components.BActivity;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.fragments.game.camp.BCampFragment;
import com.pelrevex.battle.fragments.game.checkin.BCheckinFragment;
import com.pelrevex.battle.fragments.game.help.BHelpFragment;
import com.pelrevex.battle.fragments.game.map.BMapFragment;
import com.pelrevex.battle.fragments.game.market.BMarketFragment;
import com.pelrevex.battle.fragments.game.menu.BGameBarFragment;
import com.pelrevex.battle.fragments.game.menu.BGameBarListener;
import com.pelrevex.battle.fragments.game.menu.BMenuFragment;
import com.pelrevex.battle.fragments.game.menu.BMenuListener;
import com.pelrevex.battle.fragments.game.newsfeed.BNewsfeedFragment;
import com.pelrevex.battle.fragments.game.options.BOptionsFragment;
import com.pelrevex.battle.fragments.game.picture.BPictureFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.fragments.game.ranking.BRankingFragment;
import com.pelrevex.battle.fragments.game.search.BSearchFragment;
import com.pelrevex.battle.fragments.game.tutorial.BTutorialFragment;
import com.pelrevex.battle.helpers.BDeviceHelper;
import com.pelrevex.battle.helpers.BFragmentNavigation;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BPushModel;
import com.pelrevex.battle.model.MenuModel;

import fr.evtetra.android.view.DVKeyboardNFocus;

import org.codechimp.apprater.AppRater;
import org.json.JSONObject;

public class BGameActivity extends BActivity implements BGameBarListener, BMenuListener {

	private BMenuFragment menu;
	private BGameBarFragment menuBar;
	/**
	 * The content fragment currently on top. switchTo sets it, and onBackPressed reads it again
	 * from the container after a pop, so it stays in step with the fragment manager.
	 */
	private Fragment displayedFragment;

	private BMapFragment mapFragment;
	private BCheckinFragment checkinFragment;
	private BCampFragment campFragment;
	private BHelpFragment helpFragment;
	private BMarketFragment marketFragment;
	private BNewsfeedFragment newsfeedFragment;
	private BOptionsFragment optionsFragment;
	private BRankingFragment rankingFragment;
	private BSearchFragment searchFragment;
	private BPlayerFragment profileFragment;
	private BTutorialFragment tutorialFragment;
	private BPictureFragment pictureFragment;

	/**
	 * 0 means never paused, so the first onResume never takes the five-minute recreate path.
	 */
	private long pauseTime = 0;
	private static final long FIVE_MINUTES = 5 * 60 * 1000;

	/**
	 * Window in milliseconds within which a second back press on the base screen quits.
	 */
	private static final long K_BACK_DOUBLE_PRESS_DELAY_REGENERATE_THRESHOLD = 5000;
	/**
	 * Starting at -1 makes the first difference huge, so the first back press on the base screen
	 * only shows the toast.
	 */
	long lastBackPressed = -1;

	/**
	 * Only the key's presence is checked; its value is never read.
	 */
	public static final String SHOULD_DISPLAY_HELP_KEY = "SHOULD_DISPLAY_HELP_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_game);

		AppRater.setLightTheme();
		AppRater.app_launched(this, 10, 30, 30, 50);

		// The bar and the menu come from the layout. Setting their listeners here routes their
		// clicks back to this activity.
		menuBar = (BGameBarFragment)getFragmentManager().findFragmentById(R.id.menu_bar);
		menuBar.listener = this;
		menu = (BMenuFragment)getFragmentManager().findFragmentById(R.id.menu);
		menu.listener = this;

		mapFragment = new BMapFragment();
		displayedFragment = mapFragment;
		// The map is added without addToBackStack, so it is the base screen: with it shown the
		// back stack is empty and back takes the double-press quit path. The menu starts hidden in
		// the same transaction.
		getFragmentManager().beginTransaction().add(R.id.fragment_container, mapFragment, "Map").hide(menu).commit();

		BFragmentNavigation.setKey(mapFragment.getContainerId());

		pictureFragment = (BPictureFragment)getFragmentManager().findFragmentById(R.id.picture_overlay_fragment);

		// getExtras is null for a plain launch, which leaves the map shown.
		Bundle b = getIntent().getExtras();
		if (null != b) {
			// The help flag wins over any push page in the same extras.
			if (b.containsKey(SHOULD_DISPLAY_HELP_KEY)) {
				switchTo(new BTutorialFragment());
			} else {
				BFragment fragment2display = null;
				boolean shouldDisplayFriends = false;
				String commentUrl = null;

				BPushModel push = new BPushModel(b);
				// Only the CAMPS, FRIENDS and COMMENTS pages open a fragment. Any other page keeps
				// the map.
				switch (push.getPage()) {
					case CAMPS:
						fragment2display = new BCampFragment();
						break;
					case FRIENDS:
						fragment2display = new BPlayerFragment();
						shouldDisplayFriends = true;
						break;
					case COMMENTS:
						fragment2display = new BNewsfeedFragment();
						commentUrl = push.url;
						break;
					default:
						break;
				}
				if (null != fragment2display) {
					switchTo(fragment2display);
					// After switchTo, displayedFragment is the new fragment even though its
					// transaction has not run yet.
					if (shouldDisplayFriends && displayedFragment instanceof BPlayerFragment) {
						// The profile switches to its friends only once attached.
						getFragmentManager().executePendingTransactions();
						((BPlayerFragment) displayedFragment).displayFriends();
					} else if (!TextUtils.isEmpty(commentUrl) && displayedFragment instanceof BNewsfeedFragment) {
						((BNewsfeedFragment) displayedFragment).showComment(commentUrl);
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Example: paused at t and resumed at t plus six minutes gives 360000 > 300000, so the
		// activity is recreated instead of restarting location updates.
		if (!BDeviceHelper.haveSimCard() || (0 != pauseTime && System.currentTimeMillis() - pauseTime > FIVE_MINUTES)) {
			recreate();
		} else {
			startLocationManager();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (null != locationManager) {
			locationManager.stop();
		}
		// Read by onResume to measure how long the activity was paused.
		pauseTime = System.currentTimeMillis();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 1001: in-app billing purchase request
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			// Any failure from here on, such as missing data or unparsable JSON, is printed and
			// otherwise ignored.
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString("productId");
				// The purchase is handed on only if the market is the displayed fragment;
				// otherwise it is dropped here.
				if (displayedFragment instanceof BMarketFragment) {
					((BMarketFragment) displayedFragment).onPurchaseDone(sku, jo.getString("purchaseToken"), jo.getString("orderId"));

					BTracking.trackProduct(((BMarketFragment) displayedFragment).productForSku(sku), jo.getString("orderId"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void switchTo(Fragment f) {
		// The menu is hidden in a separate transaction that tolerates state loss, so a switch made
		// while state is saved still closes the menu.
		getFragmentManager().beginTransaction().hide(menu).commitAllowingStateLoss();
		if (null != displayedFragment) {
			// The old fragment is hidden rather than removed, so popping the back stack shows it
			// again with its state kept.
			getFragmentManager().beginTransaction().hide(displayedFragment).add(R.id.fragment_container, f).addToBackStack(null).commit();
		} else {
			getFragmentManager().beginTransaction().add(R.id.fragment_container, f).addToBackStack(null).commit();
		}
		// commit is asynchronous, so the new fragment may not be attached yet when this field and
		// the navigation key are set.
		displayedFragment = f;

		if (displayedFragment instanceof BFragment) {
			BFragmentNavigation.setKey(((BFragment) displayedFragment).getContainerId());

			// refresh runs only if BFragmentNavigation reports the fragment as visible.
			if (BFragmentNavigation.isVisible((BFragment) displayedFragment)) {
				((BFragment) displayedFragment).refresh();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the menu. super still runs afterwards, so default key handling is
		// kept.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (menu.isVisible()) {
				getFragmentManager().beginTransaction().hide(menu).commit();
			} else {
				onShowMenu(null);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// An open picture overlay takes priority over any fragment navigation.
		if (findViewById(R.id.picture_overlay).getVisibility() == View.VISIBLE) {
			hideImageOverlay();
		} else if (getFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
			// Activity.onBackPressed pops the stack immediately, so the container now holds the
			// fragment that was shown again.
			displayedFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
		} else if (System.currentTimeMillis() - lastBackPressed < K_BACK_DOUBLE_PRESS_DELAY_REGENERATE_THRESHOLD) {
			super.onBackPressed();
		} else {
			lastBackPressed = System.currentTimeMillis();
			Toast.makeText(this, R.string.double_back_2_quit, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onShowMenu(BGameBarFragment bar) {
		// The bar argument is not used, which is why onKeyDown can pass null.
		getFragmentManager().beginTransaction().show(menu).commit();
	}

	@Override
	public void onMenuClicked(MenuModel.MenuType menu) {
		switch (menu) {
			case MAP:
				switchTo(new BMapFragment());
				break;
			case CHECKIN:
				switchTo(new BCheckinFragment());
				break;
			case HELP:
				switchTo(new BHelpFragment());
				break;
			case CAMP:
				switchTo(new BCampFragment());
				break;
			case NEWSFEED:
				switchTo(new BNewsfeedFragment());
				break;
			case MARKET:
				switchTo(new BMarketFragment());
				break;
			case OPTIONS:
				switchTo(new BOptionsFragment());
				break;
			case RANKING:
				switchTo(new BRankingFragment());
				break;
			case SEARCH:
				switchTo(new BSearchFragment());
				break;
			case PROFILE:
				// The profile is set to the logged-in user's name when there is one. Otherwise it
				// is shown without a user.
				BPlayerFragment f = new BPlayerFragment();
				if (null != BUserManager.currentUser) {
					f.setUser(BUserManager.currentUser.username);
				}
				switchTo(f);
				break;
			case TUTORIAL:
				switchTo(new BTutorialFragment());
				break;
			default:
				break;
		}
	}

	public void refreshUser() {
		menuBar.refreshUser();
	}

	public void hideKeyboard() {
		DVKeyboardNFocus.hideKeyboard(this);
	}

	/* image overlay */
	@Override
	public void onAvatarClicked(BGameBarFragment bar) {
		if (null != BUserManager.currentUser) {
			displayImageOverlay(BUserManager.currentUser.avatar);
		}
	}

	/**
	 * The overlay replaces the whole game container. hideImageOverlay undoes this, and
	 * onBackPressed checks the overlay's visibility first.
	 */
	public void displayImageOverlay(String picture) {
		pictureFragment.setImage(picture);
		findViewById(R.id.picture_overlay).setVisibility(View.VISIBLE);
		findViewById(R.id.game_container).setVisibility(View.GONE);
	}

	public void displayImageOverlay(int pictureResId) {
		pictureFragment.setImage(pictureResId);
		findViewById(R.id.picture_overlay).setVisibility(View.VISIBLE);
		findViewById(R.id.game_container).setVisibility(View.GONE);
	}

	public void hideImageOverlay() {
		findViewById(R.id.picture_overlay).setVisibility(View.GONE);
		findViewById(R.id.game_container).setVisibility(View.VISIBLE);
	}
}
