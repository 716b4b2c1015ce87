/*
 * Runs a text search against the server and shows matches of four kinds in one list, where tapping
 * a row opens the matching detail screen. A search starts from the keyboard search action or the
 * send button. It shows a cancellable progress dialog and sends a GET. The reply fills the
 * players, medals, zones and places lists in that order and appends each to results. Each kind
 * that comes back empty adds a phrase to missing, which updateMissingResults joins into the
 * not-found line. updateDisplay then binds a fresh adapter over results and reveals the list area,
 * which stays hidden until a successful reply and is hidden again on error.
 */
package com.pelrevex.battle.fragments.game.search;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.fragments.game.district.BDistrictFragment;
import com.pelrevex.battle.fragments.game.medal.BMedalFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.helpers.BHtmlHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.model.BSearchDistrictModel;
import com.pelrevex.battle.model.BSearchMedalModel;
import com.pelrevex.battle.model.BSearchModel;
import com.pelrevex.battle.model.BSearchPlaceModel;
import com.pelrevex.battle.model.BSearchPlayerModel;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.network.BRequest.BAListener;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BSearchFragment extends BFragment {

	private EditText input;
	private TextView notFound;
	/**
	 * Localized phrases naming the result kinds that came back empty, rebuilt from scratch on
	 * every reply.
	 */
	private ArrayList<String> missing = new ArrayList<String>();
	private ArrayList<BSearchDistrictModel> zones = new ArrayList<BSearchDistrictModel>();
	private ArrayList<BSearchMedalModel> medals = new ArrayList<BSearchMedalModel>();
	private ArrayList<BSearchPlayerModel> players = new ArrayList<BSearchPlayerModel>();
	private ArrayList<BSearchPlaceModel> places = new ArrayList<BSearchPlaceModel>();
	/**
	 * Concatenation of the four per-kind lists in reply order (players, medals, zones, places),
	 * and the only list the adapter reads.
	 */
	private ArrayList<BSearchModel> results = new ArrayList<BSearchModel>();
	private ListView list;
	private BPSearchAdapter adapter;
	private BJsonRequest request;
	private ProgressHUD hud;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.f_search, container, false);

		input = (EditText) v.findViewById(R.id.input);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions return false so their default handling still runs; the
				// search action is consumed even with empty text, which then starts nothing.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String t = input.getText().toString();
					if (!TextUtils.isEmpty(t))
						search(t);
					handled = true;
				}
				return handled;
			}
		});
		v.findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String t = input.getText().toString();
				if (!TextUtils.isEmpty(t))
					search(t);
			}
		});

		list = (ListView)v.findViewById(R.id.list);
		// The ListView shows this view by itself whenever the adapter has no rows.
		list.setEmptyView(v.findViewById(R.id.empty));
		// Kept hidden until updateDisplay runs, so the list area appears only after a search has
		// returned.
		v.findViewById(R.id.list_layout).setVisibility(View.GONE);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BSearchModel m = adapter.getItem(position);
				Fragment f = null;
				// A place opens the district screen of the zone it belongs to, not its own name; a
				// type not matched here leaves f null and the tap does nothing.
				switch (m.type) {
					case DISTRICT:
						f = new BDistrictFragment();
						((BDistrictFragment)f).name = m.name;
						break;
					case PLAYER:
						f = new BPlayerFragment();
						((BPlayerFragment)f).setUser(m.name);
						break;
					case MEDAL:
						f = new BMedalFragment();
						((BMedalFragment)f).name = m.name;
						break;
					case PLACE:
						f = new BDistrictFragment();
						((BDistrictFragment)f).name = ((BSearchPlaceModel)m).zone;
						break;
				}
				if(f != null)
					switchTo(f);
			}
		});

		notFound = (TextView)v.findViewById(R.id.not_found);

		BTracking.trackScreen(getScreenName());
		return v;
	}

	@Override
	protected String getScreenName() {
		return "Search";
	}

	@Override
	public int getContainerId() {
		return R.id.fragment_container;
	}

	private void search(final String search) {
		// Cancelling the dialog also cancels the request if it is still executing, then dismisses
		// the dialog.
		hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_searching), true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
                if(request != null && request.isExecuting()) {
                    request.cancel();
                }
				hud.dismiss();
			}
		});
		// The encoded query is placed in the URL path, followed by a trailing slash.
		request = new BJsonRequest(Request.Method.GET, BNetwork.URL_SEARCH + BHtmlHelper.encode(search) + "/",
				null, new BAListener<JSONObject>() {
			@Override
			public void onResponse(BRequest<JSONObject> request, JSONObject response) {
				// Both collections are emptied first, so entries from an earlier search never mix
				// with the new reply.
				missing.clear();
				results.clear();

				JSONArray array;
				players.clear();
				// Each kind is parsed in its own try block: a missing key or a bad element stops
				// only that kind and keeps the entries parsed before the failure, while the other
				// kinds still load.
				try {
					array = response.getJSONArray("players");
					for (int i = 0; i < array.length(); i++) {
						players.add(new BSearchPlayerModel(array.getJSONObject(i)));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				results.addAll(players);
				// A kind with no entries, whether empty or failed at its first element, is
				// reported as missing.
				if(players.size() < 1)
					missing.add(BApplication.getStr(R.string.search_missing_players));

				medals.clear();
				try {
					array = response.getJSONArray("rewards");
					for (int i = 0; i < array.length(); i++) {
						medals.add(new BSearchMedalModel(array.getJSONObject(i)));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				results.addAll(medals);
				if(medals.size() < 1)
					missing.add(BApplication.getStr(R.string.search_missing_medals));

				zones.clear();
				try {
					array = response.getJSONArray("zones");
					for (int i = 0; i < array.length(); i++) {
						zones.add(new BSearchDistrictModel(array.getJSONObject(i)));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				results.addAll(zones);
				if(zones.size() < 1)
					missing.add(BApplication.getStr(R.string.search_missing_districts));

				places.clear();
				try {
					array = response.getJSONArray("places");
					for (int i = 0; i < array.length(); i++) {
						places.add(new BSearchPlaceModel(array.getJSONObject(i)));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				results.addAll(places);
				if(places.size() < 1)
					missing.add(BApplication.getStr(R.string.search_missing_places));

				updateDisplay();
				// Sends the search term and the time elapsed since startTime to tracking.
				BTracking.trackRefresh("Search refresh", search, getTime() - startTime);
				if (hud != null) {
					hud.dismiss();
				}
			}

			@Override
			public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject response) {
                BPopup popup = new BPopup();
                popup.setText(error.toString());
                popup.setRetainInstance(true);
                popup.show(getFragmentManager(), "popup");

                // Hides the list area so results from an earlier search are not left on screen
                // under the error popup.
                getView().findViewById(R.id.list_layout).setVisibility(View.GONE);

                if (hud != null) {
                    hud.dismiss();
                }
            }
		});
		request.execute();
	}

	@Override
	public void refresh() {
		super.refresh();
		// Rebinds from the lists already held; no new request is sent.
		updateDisplay();
	}

	@Override
	protected void updateDisplay() {
		updateMissingResults();
		// A new adapter is built on every call rather than notified, and it reads results
		// directly, so results must only change just before this rebinding.
		adapter = new BPSearchAdapter();
		list.setAdapter(adapter);

		getView().findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
	}

	private void updateMissingResults() {
		// The line appears only when one to three kinds are missing. With none missing, or with
		// all four missing, it is hidden, and in the all-missing case the list's empty view shows
		// instead. For example, missing = [players phrase, places phrase] becomes players phrase +
		// join string + places phrase, formatted into search_missing.
		if (missing.size() > 0 && missing.size() < 4) {
			String m = missing.get(0);
			for (int i = 1; i < missing.size(); i++) {
				m += BApplication.getStr(R.string.search_missing_join) + missing.get(i);
			}
			notFound.setText(String.format(BApplication.getStr(R.string.search_missing), m));
			notFound.setVisibility(View.VISIBLE);
		} else {
			notFound.setVisibility(View.GONE);
		}
	}

	private class BPSearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public BSearchModel getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount(){
			// ListView requires every getItemViewType value to lie between 0 and this count minus
			// one, and recycles row views only between rows of the same type.
			return 4;
		}

		@Override
		public int getItemViewType(int position){
			return getItem(position).getType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BSearchModel m = getItem(position);
			// Each model builds its own row, or refills convertView, which is either null or a
			// recycled view of the same view type.
			return m.fillView(getActivity(), convertView);
		}
	}
}
