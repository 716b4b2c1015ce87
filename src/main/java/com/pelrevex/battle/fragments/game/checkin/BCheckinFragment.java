/*
 * Shows the places near the device's location as an expandable list, lets the player mine, charge
 * or check the open row, and fills a strip with the player's inventory. refresh() is the entry
 * point: it stops on a fake or mock location and shows a warning, otherwise it reloads the
 * inventory, opens a progress HUD and loads checkins for the current location, or later through
 * onLocationChanged since it passes itself as the listener. The checks list is shared by the list
 * adapter, the three click handlers and the action methods, which pick the row by the slide
 * adapter's lastOpenPosition. getCheckins stores currentLocation, which the action requests post,
 * so a list must have loaded before any action runs. Each successful action calls refresh again
 * and then shows the medal and feedback dialogs from its response.
 */
package com.pelrevex.battle.fragments.game.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.commonviews.BCheckinBtn;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.components.BNoTitleDialog;
import com.pelrevex.battle.components.BNoTitleDialogListener;
import com.pelrevex.battle.fragments.game.checkin.popup.BFakeLocationDialog;
import com.pelrevex.battle.fragments.game.checkin.popup.BFeedbackDialog;
import com.pelrevex.battle.fragments.game.checkin.popup.BMedalDialog;
import com.pelrevex.battle.fragments.game.district.BDistrictFragment;
import com.pelrevex.battle.helpers.BDeviceHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.manager.BLocationChangedListener;
import com.pelrevex.battle.manager.BLocationManager;
import com.pelrevex.battle.model.BCheckinActionModel;
import com.pelrevex.battle.model.BCheckinModel;
import com.pelrevex.battle.model.BInventoryModel;
import com.pelrevex.battle.model.MenuModel;
import com.pelrevex.battle.network.BJsonArrayRequest;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.popup.AlertPopup;
import com.pelrevex.battle.popup.AlertPopupListener;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the fake-location dialog (onOk, onCancel) and for location updates from
 * BLocationManager.
 */
public class BCheckinFragment extends BFragment implements BNoTitleDialogListener, BLocationChangedListener {

	/**
	 * Request code for the development-settings screen; onActivityResult matches on it to know the
	 * user came back from there.
	 */
	private static final int DISABLE_FAKE_LOCATION_REQUEST = 0;
	/**
	 * The same tag is used to show the warning and to find it again in onActivityResult so it can
	 * be dismissed.
	 */
	private static final String FAKE_GPS_POPUP_TAG = "fake_location_popup";
	/**
	 * One HUD shared by the list load and the actions; each call that shows a new one overwrites
	 * this reference.
	 */
	private ProgressHUD hud;

	/**
	 * Holds only the last started mine, charge or check post, so only that one can be cancelled on
	 * save.
	 */
	private BJsonRequest checkinRequest;
	private BJsonArrayRequest refreshRequest, inventoryRequest;
	private SwipeRefreshLayout swipe;
	/**
	 * The adapter is built on this same instance, so every load clears and refills it in place
	 * rather than replacing it.
	 */
	private ArrayList<BCheckinModel> checks = new ArrayList<BCheckinModel>();
	private ActionSlideExpandableListView list = null;
	private CheckinListAdapter adapter = null;
	private LinearLayout inventoryScroll;
	/**
	 * Set only by getCheckins; mine, onCharge and onCheck read its coordinates for their request
	 * parameters.
	 */
	private Location currentLocation;
	private ArrayList<BInventoryModel> inventory = new ArrayList<BInventoryModel>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The inflated root is the SwipeRefreshLayout itself, which is why it is both stored and
		// returned.
		swipe = (SwipeRefreshLayout) inflater.inflate(R.layout.f_checkin,
				container, false);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh();
			}
		});

		list = (ActionSlideExpandableListView) swipe
				.findViewById(R.id.listView);
		adapter = new CheckinListAdapter(getActivity(),
				R.layout.v_checkin_cell, R.id.listView, checks);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Opens the district screen for the tapped place, using its district name when
				// present and its own name otherwise.
				BCheckinModel m = adapter.getItem(position);
				BDistrictFragment f = new BDistrictFragment();
				f.name = (m.district != null ? m.district : m.name);
				switchTo(f);
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view,
											int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is allowed only when the list is at its very top: first item
				// visible and its top edge at 0. With firstVisibleItem 0 but the first child's top
				// at -20, swipe is disabled so a downward scroll moves the list instead of
				// refreshing; an empty list (no child) keeps it enabled.
				swipe.setEnabled(firstVisibleItem == 0
						&& (view.getChildAt(0) == null || view.getChildAt(0)
						.getTop() == 0));
			}
		});

		inventoryScroll = (LinearLayout)swipe.findViewById(R.id.listInApp);
		// Tapping the inventory strip opens the market menu in the hosting game activity.
		inventoryScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BGameActivity)getActivity()).onMenuClicked(MenuModel.MenuType.MARKET);
			}
		});

		BTracking.trackScreen(getScreenName());

		return swipe;
	}

	@Override
	protected String getScreenName(){
		return "Checkin";
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Cancels whichever of the three requests is still executing before the state is saved, so
		// their callbacks, which touch views, the HUD and the fragment manager, do not run
		// afterwards.
		if (refreshRequest != null && refreshRequest.isExecuting()) {
			refreshRequest.cancel();
		}
		if (checkinRequest != null && checkinRequest.isExecuting()) {
			checkinRequest.cancel();
		}
		if (inventoryRequest != null && inventoryRequest.isExecuting()) {
			inventoryRequest.cancel();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public int getContainerId() {
		return R.id.fragment_container;
	}

	@Override
	public boolean mustRefresh() {
		// Reports true unless a checkins load is still executing.
		return refreshRequest == null || !refreshRequest.isExecuting();
	}
	@Override
	public void refresh() {
		// Everything below needs an attached activity, for the HUD, the casts and the location
		// lookup.
		if(getActivity() == null){
			return;
		}

		// When a fake location is detected no data is loaded at all; the warning dialog decides
		// what happens next.
		if(BDeviceHelper.isFakeLocationActive()) {
			displayGPSWarning();
		}
		else{
			super.refresh();

			refreshInventory();
			// The HUD can be cancelled; cancelling stops the spinner and, if the checkins load is
			// still running, cancels it and empties the list so stale rows are not left shown.
			hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_loading_checkins),
					true, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							swipe.setRefreshing(false);
							if (refreshRequest != null
									&& refreshRequest.isExecuting()) {
								checks.clear();
								adapter.notifyDataSetChanged();
								swipe.setRefreshing(false);
								refreshRequest.cancel();
							}
							hud.dismiss();
						}
					});
			((BGameActivity)getActivity()).refreshUser();
			// Passing this lets BLocationManager call onLocationChanged later; when no location is
			// known yet, nothing is loaded here and the HUD stays up until that callback loads the
			// list.
			Location loca = BLocationManager.inst().getCurrentLocation(this);
			if(loca != null) {
				// isFromMockProvider exists only from API 18, so older devices skip this check; a
				// mock fix closes the HUD and shows the same warning instead of loading.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && loca.isFromMockProvider()) {
					hud.dismiss();
					displayGPSWarning();
				}
				else{
					getCheckins(loca);
				}
			}
		}
	}

	public void refreshInventory() {
		// A new request replaces inventoryRequest on each call; it is also started after every
		// action, so the strip shows updated amounts.
		inventoryRequest = new BJsonArrayRequest(Request.Method.GET, BNetwork.URL_INVENTORY, null,
				new BRequest.BAListener<JSONArray>() {
					@Override
					public void onErrorResponse(BRequest<JSONArray> request,
												VolleyError error, JSONArray response) {
						FragmentManager fm = getFragmentManager();
						// The error popup needs a fragment manager, which is absent once the
						// fragment is detached, so the popup is skipped then.
						if (fm != null) {
							BPopup popup = new BPopup();
							popup.setText(error.toString());
							popup.setRetainInstance(true);
							popup.show(fm, "popup");
						}
					}

					@Override
					public void onResponse(BRequest<JSONArray> request,
										   JSONArray response) {
						// Cleared before refilling so repeated loads do not duplicate items; an
						// entry that fails to parse is skipped and the rest are still added.
						inventory.clear();
						for (int i = 0; i < response.length(); i++) {
							try {
								inventory.add(new BInventoryModel(
										response.getJSONObject(i)));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						redrawInventory();
					}
				});
		inventoryRequest.execute();
	}

	private void redrawInventory() {
		// Responses can arrive after the fragment is detached; the views are only rebuilt while an
		// activity is attached.
		if (getActivity() != null) {
			// Every item view is rebuilt from scratch on each redraw.
			inventoryScroll.removeAllViews();
            for (int i = 0; i < inventory.size(); i++) {
                InventoryView v = (InventoryView) View.inflate(getActivity(),
                        R.layout.v_inventory, null);
                v.setInventory(inventory.get(i));
                inventoryScroll.addView(v);
            }
		}
	}

	private void displayGPSWarning(){
		// Not cancelable: the user must either open settings (onOk) or leave the game (onCancel).
		BFakeLocationDialog popup = new BFakeLocationDialog();
		popup.listener = this;
		popup.setRetainInstance(true);
		popup.setCancelable(false);
		popup.show(getFragmentManager(), FAKE_GPS_POPUP_TAG);
	}

	private void getCheckins(Location location) {
		// Stored before the request so the tracking call and the later action requests use the
		// coordinates of this load.
		currentLocation = location;
		// The URL ends with latitude, then longitude, each followed by a slash; for 48.85 and 2.35
		// it is URL_CHECKINS + "48.85/2.35/".
		refreshRequest = new BJsonArrayRequest(Request.Method.GET,
				BNetwork.URL_CHECKINS + location.getLatitude() + "/"
						+ location.getLongitude() + "/", null,
				new BRequest.BAListener<JSONArray>() {
					@Override
					public void onErrorResponse(BRequest<JSONArray> request,
												VolleyError error, JSONArray response) {
						// The error popup only appears while the fragment is visible, but the
						// swipe spinner is always stopped.
						if (isVisible()) {
							BPopup popup = new BPopup();
							popup.setText(error.toString());
							popup.setRetainInstance(true);
							popup.show(getFragmentManager(), "popup");
						}
						swipe.setRefreshing(false);
						if (hud != null && isVisible()) {
							// Any exception from dismissing the HUD is swallowed so it cannot stop
							// the error handling.
							try {
								hud.dismiss();
							} catch (Exception e) {
							}
						}
					}

					@Override
					public void onResponse(BRequest<JSONArray> request,
										   JSONArray response) {
						// Rows that fail to parse are dropped; the list then holds only the places
						// that parsed.
						checks.clear();
						for (int i = 0; i < response.length(); i++) {
							try {
								JSONObject checkObject = response
										.getJSONObject(i);
								checks.add(new BCheckinModel(checkObject));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Only an empty result is handled, with a no-checkins popup; the empty
						// list is still pushed to the adapter below.
						switch (checks.size()) {
							case 0:
								BPopup popup = new BPopup();
								popup.setText(BApplication.getStr(R.string.no_checks_found));
								popup.setRetainInstance(true);
								popup.show(getFragmentManager(), "popup");
								break;
						}
						adapter.notifyDataSetChanged();
						swipe.setRefreshing(false);
						// Logs the location and the elapsed time since the load began, measured
						// with getTime and startTime inherited from BFragment.
						BTracking.trackRefresh("Checkin refresh",
								"(" + currentLocation.getLatitude() + "/"
										+ currentLocation.getLongitude() + ")",
								getTime() - startTime);
						if (hud != null && isVisible()) {
							try {
								hud.dismiss();
							} catch (Exception e) {
							}
						}
					}
				});
		refreshRequest.execute();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each delivered location starts a fresh checkins load and replaces currentLocation.
		getCheckins(location);
	}

	@Override
	public void onLocationTimeout() {
	}

	public void onMine(final BCheckinActionModel action) {
		// A mine with a positive amount first asks for a text message, sent only on Ok; Cancel
		// drops the action. Otherwise it is posted at once with no message.
		if (action.amount > 0){
			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity())
					.setTitle(BApplication.getStr(R.string.mine_message))
					.setMessage("Mon message")
					.setView(input)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mine(action, input.getText().toString());
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.show();
		}
		else{
			mine(action, null);

		}
	}
	private void mine(BCheckinActionModel action, String message){

		// Posts a mine at currentLocation, so a checkins load must have run first.
		hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_creation_mine), true, false, null);
		HashMap<String, String> params = new HashMap<String, String>(2);
		params.put("latitude", "" + currentLocation.getLatitude());
		params.put("longitude", "" + currentLocation.getLongitude());
		params.put("type", "" + action.type);
		// The message key is sent only for non-empty text; null from the no-prompt path and an
		// empty input both omit it.
		if (!TextUtils.isEmpty(message)) {
			params.put("message", message);
		}
		checkinRequest = new BJsonRequest(Request.Method.POST,
				BNetwork.URL_MINES, params,
				new BRequest.BAListener<JSONObject>() {
					@Override
					public void onErrorResponse(BRequest<JSONObject> request,
												VolleyError error, JSONObject response) {
						BPopup popup = new BPopup();
						popup.setText(error.toString());
						popup.setRetainInstance(true);
						popup.show(getFragmentManager(), "popup");
						if (hud != null) {
							hud.dismiss();
						}
					}

					@Override
					public void onResponse(BRequest<JSONObject> request,
										   JSONObject response) {
						if (hud != null) {
							hud.dismiss();
						}
						handleActionResponse(response);
					}
				});
		// The action posts allow 60 seconds per attempt and one retry with a backoff multiplier of
		// 1.
		checkinRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
		checkinRequest.execute();
		// Started together with the post rather than after its response, so the inventory may load
		// before the action completes.
		refreshInventory();
	}

	public void onCharge(BCheckinActionModel action) {
		hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_creation_charge), true, false, null);

		// The list wraps CheckinListAdapter in a SlideExpandableListAdapter; its lastOpenPosition
		// is the index into checks of the expanded row whose button was used.
		SlideExpandableListAdapter ladapter = (SlideExpandableListAdapter) list.getAdapter();
		BCheckinModel m = checks.get(ladapter.lastOpenPosition);

		HashMap<String, String> params = new HashMap<String, String>(2);
		params.put("latitude", "" + currentLocation.getLatitude());
		params.put("longitude", "" + currentLocation.getLongitude());
		// Charge and check hit the same endpoint and differ only here: "1" for a charge, an empty
		// value for a check.
		params.put("charge", "1");
		// "place" is empty for rows of type 1 and "1" for every other type, matching the name
		// formatting in getView.
		params.put("place", (m.type == 1) ? "" : "1");
		params.put("id", "" + m.id);
		params.put("type", "" + action.type);
		checkinRequest = new BJsonRequest(Request.Method.POST,
				BNetwork.URL_CHECKINS, params,
				new BRequest.BAListener<JSONObject>() {
					@Override
					public void onErrorResponse(BRequest<JSONObject> request,
												VolleyError error, JSONObject response) {
						BPopup popup = new BPopup();
						popup.setText(error.toString());
						popup.setRetainInstance(true);
						popup.show(getFragmentManager(), "popup");
						if (hud != null) {
							hud.dismiss();
						}
					}

					@Override
					public void onResponse(BRequest<JSONObject> request,
										   JSONObject response) {
						if (hud != null) {
							hud.dismiss();
						}
						handleActionResponse(response);
					}
				});
		checkinRequest
				.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
		checkinRequest.execute();
		refreshInventory();
	}

	public void onCheck(BCheckinActionModel action) {
		hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_creation_check),
				true, false, null);
		SlideExpandableListAdapter ladapter = (SlideExpandableListAdapter) list.getAdapter();
		BCheckinModel m = checks.get(ladapter.lastOpenPosition);

		HashMap<String, String> params = new HashMap<String, String>(2);
		params.put("latitude", "" + currentLocation.getLatitude());
		params.put("longitude", "" + currentLocation.getLongitude());
		// An empty charge value marks this post as a check rather than a charge.
		params.put("charge", "");
		params.put("place", (m.type == 1) ? "" : "1");
		params.put("id", "" + m.id);
		params.put("type", "" + action.type);
		checkinRequest = new BJsonRequest(Request.Method.POST,
				BNetwork.URL_CHECKINS, params,
				new BRequest.BAListener<JSONObject>() {
					@Override
					public void onErrorResponse(BRequest<JSONObject> request,
												VolleyError error, JSONObject response) {
						BPopup popup = new BPopup();
						popup.setText(error.toString());
						popup.setRetainInstance(true);
						popup.show(getFragmentManager(), "popup");
						if (hud != null) {
							hud.dismiss();
						}
					}

					@Override
					public void onResponse(BRequest<JSONObject> request,
										   JSONObject response) {
						if (hud != null) {
							hud.dismiss();
						}
						handleActionResponse(response);
					}
				});
		checkinRequest
				.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
		checkinRequest.execute();
		refreshInventory();
	}

	private void handleActionResponse(JSONObject response) {
		// Reloads the list and inventory first, so counters and available actions reflect the
		// action just performed.
		refresh();

		// get medals
		JSONArray medals = null;
		try {
			// A response without a medals array logs the exception and leaves medals null, so no
			// medal dialog is shown.
			medals = response.getJSONArray("medals");
			Log.v("BCheckinFragment", medals.toString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (medals != null) {
			for (int i = 0; i < medals.length(); i++) {
				try {
					JSONObject m = medals.getJSONObject(i);
					// One dialog per medal, all shown with the same tag, so several can be stacked
					// at once.
					BMedalDialog popup = new BMedalDialog();
					popup.listener = this;
					popup.image = (String) m.get("image");
					popup.name = (String) m.get("name");
					popup.message = (String) m.get("message");
					popup.setRetainInstance(true);
					popup.show(getFragmentManager(), "medal_popup");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// get feedback
		try {
			// A response without a check object skips the feedback dialog; score must be a JSON
			// integer to pass the cast.
			JSONObject check = (JSONObject) response.get("check");
			BFeedbackDialog popup = new BFeedbackDialog();
			popup.listener = this;
			popup.image = (String) check.get("image");
			popup.title = (String) check.get("title");
			popup.message = (String) check.get("message");
			popup.score = (Integer) check.get("score");
			popup.setRetainInstance(true);
			popup.show(getFragmentManager(), "feedback_popup");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onOk(BNoTitleDialog dialog) {
		// Opens the development settings so mock locations can be turned off; returning lands in
		// onActivityResult with this request code.
		startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), DISABLE_FAKE_LOCATION_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == DISABLE_FAKE_LOCATION_REQUEST) {
			BFakeLocationDialog popup = (BFakeLocationDialog) getFragmentManager().findFragmentByTag(FAKE_GPS_POPUP_TAG);
			// The warning is closed and refresh runs again, which repeats the fake-location checks
			// and shows the warning again if one is still active.
			popup.dismiss();
			refresh();
		}
	}

	@Override
	public void onCancel(BNoTitleDialog dialog) {
		// Declining to disable fake locations closes the whole activity.
		getActivity().finish();
	}

	/**
	 * Click handler for a row's mine button; the row is the expanded one.
	 */
	protected class onMineClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			SlideExpandableListAdapter ladapter = (SlideExpandableListAdapter) list.getAdapter();

			BCheckinModel m = checks.get(ladapter.lastOpenPosition);

			ArrayList<BCheckinActionModel> mines = m.minesEnable();
			// With several enabled mine types the user picks one from a popup; with one, a
			// positive amount goes through onMine to prompt for a message and any other amount is
			// posted straight away.
			if (mines.size() > 1) {
				showPopup(mines);
			} else {
				if (mines.get(0).amount > 0) {
					onMine(mines.get(0));
				}
				else{
					mine(mines.get(0), null);
				}
			}
		}

		protected void showPopup(ArrayList<BCheckinActionModel> actions) {
			AlertPopup.Builder popup = new AlertPopup.Builder(getActivity(),
					getFragmentManager());
			popup.setTitle(BApplication.getStr(R.string.action_mine));
			popup.setOnClickListener(new AlertPopupListener() {
				@Override
				public void onClick(View view, BCheckinActionModel action) {
					// A picked action still goes through onMine, so its amount decides whether the
					// message prompt appears.
					onMine(action);
				}
			});
			for (BCheckinActionModel action : actions) {
				popup.addAction(action);
			}
			popup.show("mine_popup");
		}
	}

	protected class onChargeClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			SlideExpandableListAdapter ladapter = (SlideExpandableListAdapter) list.getAdapter();

			BCheckinModel m = checks.get(ladapter.lastOpenPosition);

			// Several charge types open a chooser; a single one is posted right away.
			ArrayList<BCheckinActionModel> charges = m.chargesEnable();
			if (charges.size() > 1) {
				showPopup(charges);
			} else {
				onCharge(charges.get(0));
			}
		}

		protected void showPopup(ArrayList<BCheckinActionModel> actions) {
			AlertPopup.Builder popup = new AlertPopup.Builder(getActivity(),
					getFragmentManager());
			popup.setTitle(BApplication.getStr(R.string.action_charge));
			popup.setOnClickListener(new AlertPopupListener() {
				@Override
				public void onClick(View view, BCheckinActionModel action) {
					onCharge(action);
				}
			});
			for (BCheckinActionModel action : actions) {
				popup.addAction(action);
			}
			popup.show("charge_popup");
		}
	}

	protected class onCheckClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			SlideExpandableListAdapter ladapter = (SlideExpandableListAdapter) list.getAdapter();

			BCheckinModel m = checks.get(ladapter.lastOpenPosition);

			// This local list shadows the fragment's checks field within onClick.
			ArrayList<BCheckinActionModel> checks = m.checksEnable();
			if (checks.size() > 1) {
				showPopup(checks);
			} else {
				onCheck(checks.get(0));
			}
		}

		protected void showPopup(ArrayList<BCheckinActionModel> actions) {
			AlertPopup.Builder popup = new AlertPopup.Builder(getActivity(),
					getFragmentManager());
			popup.setTitle(BApplication.getStr(R.string.action_check));
			popup.setOnClickListener(new AlertPopupListener() {
				@Override
				public void onClick(View view, BCheckinActionModel action) {
					onCheck(action);
				}
			});
			for (BCheckinActionModel action : actions) {
				popup.addAction(action);
			}
			popup.show("check_popup");
		}
	}

	public class CheckinListAdapter extends ArrayAdapter<BCheckinModel> {
		public CheckinListAdapter(Activity activity, int resource,
								  int textViewResourceId, ArrayList<BCheckinModel> checks) {
			super(activity, resource, textViewResourceId, checks);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused cells keep their old state, so every view below is set in both branches
			// rather than only when visible.
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.v_checkin_cell, null);
			}
			// Reads the fragment's checks list directly, which is the same instance this adapter
			// was built on.
			BCheckinModel m = checks.get(position);
			TextView tv = (TextView) convertView.findViewById(R.id.name);
			// Rows of type 1 show only the name; others add the district, as in "Market (North)".
			tv.setText((m.type == 1) ? m.name : m.name + " (" + m.district + ")");

			tv = (TextView) convertView.findViewById(R.id.description);
			tv.setText(m.description);

			View v = convertView.findViewById(R.id.camp_color);
			v.setBackgroundColor(m.color);

			tv = (TextView) convertView.findViewById(R.id.counter);
			tv.setText("" + m.visits);

			ImageView iv = (ImageView) convertView.findViewById(R.id.place_icon);

			// The drop_down drawable stands in until the image at m.image has loaded.
			UrlImageViewHelper.setUrlDrawable(iv, m.image, R.drawable.drop_down);

			BCheckinBtn btn;

			// noActions shows the no-heart label when no button is shown; twoButtons records
			// whether mine or charge is visible, which picks the check button's size.
			boolean noActions = true;
			boolean twoButtons = false;

			btn = (BCheckinBtn) convertView.findViewById(R.id.mine);
			if (m.canMine()) {
				btn.setVisibility(View.VISIBLE);
				btn.setEnabled(true);
				// The subtitle shows the mine cost through the checkin_cost plural, so singular
				// and plural forms follow the number.
				btn.setSubtitle(BApplication.getPlural(R.plurals.checkin_cost, m.mineCost()));
				twoButtons = true;
				noActions = false;
				btn.setOnClickListener(new onMineClick());
			} else {
				btn.setVisibility(View.GONE);
				btn.setEnabled(false);
			}
			btn = (BCheckinBtn) convertView.findViewById(R.id.charge);
			if (m.canCharge()) {
				btn.setVisibility(View.VISIBLE);
				btn.setEnabled(true);
				btn.setSubtitle(BApplication.getPlural(R.plurals.checkin_cost, m.chargeCost()));
				twoButtons = true;
				noActions = false;
				btn.setOnClickListener(new onChargeClick());
			} else {
				btn.setVisibility(View.GONE);
				btn.setEnabled(false);
			}

			BCheckinBtn smallCheck = (BCheckinBtn) convertView
					.findViewById(R.id.checkin);
			BCheckinBtn bigCheck = (BCheckinBtn) convertView
					.findViewById(R.id.big_checkin);
			// Check uses the small button beside mine or charge, and the big one when it is alone;
			// with only canCheck true, bigCheck is visible and enabled and smallCheck is gone.
			if (m.canCheck()) {
				smallCheck.setVisibility(twoButtons ? View.VISIBLE : View.GONE);
				smallCheck.setEnabled(twoButtons);
				bigCheck.setVisibility(twoButtons ? View.GONE : View.VISIBLE);
				bigCheck.setEnabled(!twoButtons);
				(twoButtons ? smallCheck : bigCheck)
						.setOnClickListener(new onCheckClick());
				(twoButtons ? smallCheck : bigCheck)
						.setSubtitle(BApplication.getPlural(R.plurals.checkin_cost, m.checkCost()));
				noActions = false;
			} else {
				smallCheck.setVisibility(View.GONE);
				smallCheck.setEnabled(false);
				bigCheck.setVisibility(View.GONE);
				bigCheck.setEnabled(false);
			}

			tv = (TextView) convertView.findViewById(R.id.no_heart);
			// Shown only when the row offers none of mine, charge or check.
			tv.setVisibility(noActions ? View.VISIBLE : View.GONE);

			return convertView;
		}
	}
}
