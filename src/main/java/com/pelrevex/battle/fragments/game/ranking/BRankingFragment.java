/*
 * Shows a ranking screen in two modes, a camp ranking and a paged player ranking, switched by the
 * displayPlayers flag and two tab buttons. refresh() picks the mode: refreshCamp loads the whole
 * camp array in one request, and refreshPlayers loads one page of players for the current pool and
 * period. Player pages are appended or prepended into ranking according to the nextUrl and
 * previousUrl cursors. A single adapter field is swapped between the two adapter types. The
 * loading flag and the pagination direction are shared between the request callbacks and the
 * scroll listener, which asks for more pages near either end of the list.
 */
package com.pelrevex.battle.fragments.game.ranking;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BRankingCampModel;
import com.pelrevex.battle.model.BRankingPlayerModel;
import com.pelrevex.battle.network.BJsonArrayRequest;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener, so pulling down the swipe layout calls onRefresh, which reloads
 * whichever mode is showing.
 */
public class BRankingFragment extends BFragment implements SwipeRefreshLayout.OnRefreshListener{

	//Private attributes
	private	SwipeRefreshLayout swipe;
	private	ListView			list;
	private	RadioGroup			tabs;
	private	RadioGroup			periodBtns;
	private	BaseAdapter			adapter;
	/**
	 * Player rows in display order; the player adapter is built over this same list, so changes
	 * show after notifyDataSetChanged, and a previous page is inserted at the front.
	 */
	private	ArrayList<BRankingPlayerModel>	ranking = new ArrayList<BRankingPlayerModel>();
	/**
	 * Camp rows, replaced as a whole on each camp response; the camp adapter is built over this
	 * list.
	 */
	private	ArrayList<BRankingCampModel>	camps   = new ArrayList<BRankingCampModel>();
	private static final String 	PERIOD_WEEK		= "week";
	private static final String 	PERIOD_MONTH	= "month";
	private static final String 	PERIOD_SEASON	= "season";
	/**
	 * Used as a URL segment together with pool, for example the player URL ends in all/week/ by
	 * default.
	 */
	private String					period			= PERIOD_WEEK;
	private String					pool			= "all";
	/**
	 * True from the start of a request until its response, its error or a HUD cancel; it blocks
	 * scroll paging and makes mustRefresh return false.
	 */
	private boolean					loading			= false;
	private ProgressHUD				hud;
	/**
	 * Page cursors taken from the last player response; an empty or null value means there is no
	 * page in that direction.
	 */
	private	String					nextUrl			= null;
	private	String					previousUrl		= null;
	/**
	 * Direction of the player page in flight (0, 1 or -1), read by the response callback instead
	 * of the captured argument.
	 */
	private int						pagination;
	/**
	 * Starts false, so the camp ranking is the first mode loaded.
	 */
	private boolean					displayPlayers = false;
	private BJsonRequest			playersRequest;
	private BJsonArrayRequest		campRequest;
	
	//Public methods
	public BRankingFragment() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated root is the SwipeRefreshLayout itself, and every child view below is looked
		// up through it.
		swipe = (SwipeRefreshLayout) inflater.inflate(R.layout.f_ranking, container, false);
		swipe.setOnRefreshListener(this);
		//Tabs
		tabs = (RadioGroup) swipe.findViewById(R.id.tabs);
		periodBtns = (RadioGroup) swipe.findViewById(R.id.period);

		//List view
		list = (ListView) swipe.findViewById(R.id.list);
		list.setEmptyView(swipe.findViewById(R.id.empty));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Camp rows ignore clicks; only a player row opens that player's fragment.
				if (displayPlayers) {
					BRankingPlayerModel m = (BRankingPlayerModel) adapter.getItem(position);
					BPlayerFragment f = new BPlayerFragment();
					f.setUser(m.username);
					switchTo(f);
				}
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { } 
			// Swipe refresh is enabled only when the first row sits at the very top (or the list
			// has no rows) and no earlier page exists, so a pull in the middle of a paged list
			// does not restart it.
			@Override
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				//Enable swipe refresh ?
				swipe.setEnabled(
						firstVisibleItem == 0 && TextUtils.isEmpty(previousUrl) &&
						(view.getChildAt(0) == null || view.getChildAt(0).getTop() == 0));
				// Example: with 50 rows and 8 visible from row 35, 35 + 8 = 43 > 40, so the next
				// page is requested; the next cursor is checked first, and the previous page is
				// asked for only when the first visible row is below 10.
				if (!loading && displayPlayers) {
					//Load more
					if (!TextUtils.isEmpty(nextUrl) && firstVisibleItem + visibleItemCount > totalItemCount - 10) {
						refreshPlayers(nextUrl, 1);
					}
					else if (!TextUtils.isEmpty(previousUrl) && firstVisibleItem < 10) {
						refreshPlayers(previousUrl, -1);
					}
				}
			}
		});
		
		swipe.findViewById(R.id.camp_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (displayPlayers) {
					// Leaving player mode empties its list, so coming back starts from a fresh
					// first page; the camp adapter is put in place when the camp response arrives.
					ranking.clear();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					displayPlayers = false;
					refresh();
					periodBtns.setVisibility(View.GONE);
				}
			}
		});
		swipe.findViewById(R.id.players_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!displayPlayers) {
					// Leaving camp mode empties camps before refresh() starts the first player
					// page.
					camps.clear();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					displayPlayers = true;
					refresh();
					periodBtns.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		// One listener serves all three period buttons; the checked button decides the new period.
		View.OnClickListener radioClic = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRadioButtonClicked(v);
			}
		}; 
		swipe.findViewById(R.id.week_btn).setOnClickListener(radioClic);
		swipe.findViewById(R.id.month_btn).setOnClickListener(radioClic);
		swipe.findViewById(R.id.season_btn).setOnClickListener(radioClic);
		
	    BTracking.trackScreen(getScreenName());
		return swipe;
	}
	
	@Override
	public void onDestroyView() {
		// Detaches the scroll listener when the view is torn down, so later scroll callbacks no
		// longer reach swipe or start page loads.
		list.setOnScrollListener(null);
		super.onDestroyView();
	}
	
	@Override
	protected String getScreenName() {
		return "Ranking";
	}
	
	@Override
	public boolean mustRefresh() {
		boolean empty;
		if (displayPlayers)
			empty = ranking.isEmpty();
		else
			empty = camps.isEmpty();
		
		// True only when the list for the current mode is empty and nothing is loading.
		return empty && !loading;
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// A page still loading would be read with the new load's pagination.
		if (playersRequest != null && playersRequest.isExecuting())
			playersRequest.cancel();
		// Camp mode does not clear its list here; the camp response clears it, so old rows stay
		// until new ones arrive.
		if (displayPlayers) {
			ranking.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			// Page 0 of the chosen pool and period, for example URL_RANKING_PLAYERS +
			// "all/month/".
			refreshPlayers(BNetwork.URL_RANKING_PLAYERS + pool + "/"+ period +"/", 0);
		}
		else {
			refreshCamp();
		}
	}

	/**
	 * Loads one page of the player ranking. pagi is 0 for a fresh load (shows the HUD, keeps both
	 * cursors), 1 to append the next page, and -1 to prepend the previous page. The response reads
	 * the pagination field, not pagi: refresh cancels a page still loading.
	 */
	private void refreshPlayers(String url, final int pagi) {
		loading = true;
		pagination = pagi;
		if (pagination == 0) {
			// The HUD appears only for a fresh load; scroll paging loads silently. Cancelling it
			// cancels the request and clears loading, so paging can start again.
			hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_refreshing_ranking), true,true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (playersRequest != null && playersRequest.isExecuting()) {
						playersRequest.cancel();
					}
					hud.dismiss();
					loading = false;
				}
			});
		}

		// Each call replaces playersRequest, so refresh and the HUD cancel act only on the latest
		// request.
		playersRequest = new BJsonRequest(Method.GET, url, null,
				new BRequest.BAListener<JSONObject>() {
			@Override
			public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject data) {
				// On error the list and cursors stay as they were, and the error text is shown in
				// a retained popup.
				swipe.setRefreshing(false);
				//Error popup
				BPopup popup = new BPopup();
				popup.setText(error.toString());
				popup.setRetainInstance(true);
				popup.show(getFragmentManager(), "popup");
				
				if (hud != null && isVisible())
					try{ hud.dismiss(); }catch(Exception e){}
				loading = false;
			}
			@Override
			public void onResponse(BRequest<JSONObject> request, JSONObject object) {
				// Row count before the page, used below to find how many rows were inserted.
				int before = ranking.size();
				try {
					JSONArray msgs = object.getJSONArray("scores");
					int size = msgs.length();
					// A previous page is inserted at indices 0, 1, ... in turn, so its rows keep
					// their order ahead of the existing ones; a parse failure part way keeps the
					// rows already added.
					for (int i = 0; i < size; ++i)
						if (pagination >= 0)
							ranking.add(new BRankingPlayerModel(msgs.getJSONObject(i)));
						else
							ranking.add(i, new BRankingPlayerModel(msgs.getJSONObject(i)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				//Store pagination urls
				if (pagination >= 0)
					try{ nextUrl = object.getString("next"); }catch(Exception e){ nextUrl = null; }
				// A fresh load sets both cursors, a next page updates only nextUrl, and a previous
				// page only previousUrl; a missing key sets that cursor to null, which ends paging
				// in that direction.
				if (pagination <= 0)
					try{ previousUrl = object.getString("previous"); }catch(Exception e){ previousUrl = null; }
				updatePlayersDisplay(pagination == 0);
				// A prepended page keeps the rows shown in place, so the scroll does not ask at once
				// for the page before it.
				if (pagination < 0)
					list.setSelection(list.getFirstVisiblePosition() + ranking.size() - before);
				swipe.setRefreshing(false);
				// Reports the load time under a label made from the period and pool.
				BTracking.trackRefresh("Ranking refresh", period + "/" + pool, getTime() - startTime);
				
				// The HUD is dismissed only while the fragment is visible, and any exception from
				// dismissing is ignored.
				if (hud != null && isVisible())
					try { hud.dismiss(); }catch(Exception e){}
				loading = false;
			}
		});
		playersRequest.execute();
	}
	
	private void refreshCamp() {
		loading = true;
		// Camp loads always show the HUD, since they have no paging.
		hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_refreshing_ranking), true,true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (campRequest != null && campRequest.isExecuting()) {
					campRequest.cancel();
				}
				hud.dismiss();
				loading = false;
			}
		});
		
		campRequest = new BJsonArrayRequest(Method.GET, BNetwork.URL_RANKING_CAMPS, null,
				new BRequest.BAListener<JSONArray>() {
			@Override
			public void onErrorResponse(BRequest<JSONArray> request, VolleyError error, JSONArray data) {
				swipe.setRefreshing(false);
				//Error popup
				BPopup popup = new BPopup();
				popup.setText(error.toString());
				popup.setRetainInstance(true);
				popup.show(getFragmentManager(), "popup");
				
				if (hud != null && isVisible())
					try{ hud.dismiss(); }catch(Exception e){}
				loading = false;
			}
			@Override
			public void onResponse(BRequest<JSONArray> request, JSONArray object) {
				camps.clear();
				try {
					for (int i = 0; i < object.length(); ++i) {
						camps.add(new BRankingCampModel(object.getJSONObject(i)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				//No pagination
				nextUrl = null;
				previousUrl = null;
				updateCampDisplay();
				swipe.setRefreshing(false);
				BTracking.trackRefresh("Ranking refresh", "Teams", getTime() - startTime);
				
				if (hud != null && isVisible())
					try { hud.dismiss(); }catch(Exception e){}
				loading = false;
			}
		});
		campRequest.execute();
	}
	
	private void onRadioButtonClicked(View view) {
		// Only a button that ends up checked reloads; an id other than the three leaves period as
		// it was but still refreshes.
		if (((RadioButton) view).isChecked()) {
			switch(view.getId()) {
				case R.id.week_btn:
					period = PERIOD_WEEK;
					break;
				case R.id.month_btn:
					period = PERIOD_MONTH;
					break;
				case R.id.season_btn:
					period = PERIOD_SEASON;
					break;
			}
			refresh();
		}
	}

	@Override
	public void onRefresh() {
		refresh();
	}
	
	//Private methods
	@Override
	protected void updateDisplay() {
		// The mode shown is chosen from the checked tab, not from displayPlayers; an unknown id
		// falls through to the camp display.
		switch (tabs.getCheckedRadioButtonId()) {
		default:
		case R.id.camp_btn:
			periodBtns.setVisibility(View.GONE);
			updateCampDisplay();
			break;
		case R.id.players_btn:
			periodBtns.setVisibility(View.VISIBLE);
			// false here, so redrawing does not jump to the current user's row.
			updatePlayersDisplay(false);
			break;
		}
	}

	
	private void updateCampDisplay() {
		// An adapter of the right type is only notified; otherwise a new one is attached, which
		// needs an activity, so without one the old adapter stays in place.
		if (adapter instanceof RankingCampListAdapter) {
			adapter.notifyDataSetChanged();
		}
		else if (getActivity() != null) {
			adapter = new RankingCampListAdapter(getActivity(), R.layout.v_ranking_camp_cell, R.id.list, camps);
			list.setAdapter(adapter);
		}
	}
	
	private void updatePlayersDisplay(boolean goToUser) {
		if (adapter instanceof RankingPlayerListAdapter) {
			adapter.notifyDataSetChanged();
		}
		else if (getActivity() != null) {
			adapter = new RankingPlayerListAdapter(getActivity(), R.layout.v_ranking_player_cell, R.id.list, ranking);
			list.setAdapter(adapter);
		}

		// On a fresh load, the list scrolls to the first row whose username equals the signed-in
		// user's, scanning from the top.
		if (BUserManager.currentUser != null && goToUser) {
			//Scroll to current user
			for (int i = 0; i < ranking.size(); ++i) {
				BRankingPlayerModel m = ranking.get(i);
				if (m.username.equals(BUserManager.currentUser.username)) {
					list.setSelection(i);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Rows are read straight from camps by position; it is the same list the adapter was built
	 * over.
	 */
	public class RankingCampListAdapter extends ArrayAdapter<BRankingCampModel> {
		public RankingCampListAdapter(Activity activity, int resource, int textViewResourceId, ArrayList<BRankingCampModel> objects) {
			super(activity, resource, textViewResourceId, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.v_ranking_camp_cell, null);
			}
			BRankingCampModel m = camps.get(position);

			TextView tv = (TextView) convertView.findViewById(R.id.rank);
			tv.setText("#"+m.position);
			ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
			UrlImageViewHelper.setUrlDrawable(iv, m.imageUrl, R.drawable.loading);
			
			View v = convertView.findViewById(R.id.color);
			v.setBackgroundColor(m.color);
			
			tv = (TextView) convertView.findViewById(R.id.camp);
			tv.setText(m.name);
			
			tv = (TextView) convertView.findViewById(R.id.percent);
			// Two decimals in the default locale, for example 12.345 gives "12.35%".
			tv.setText(String.format("%.2f%%", m.percentage));
			
			tv = (TextView) convertView.findViewById(R.id.average);
			tv.setText(String.format(BApplication.getStr(R.string.ranking_average), m.players));
			
			tv = (TextView) convertView.findViewById(R.id.points);
			// The pattern drops a trailing zero: 12.34 gives "12.3" and 7.0 gives "7".
			NumberFormat nf = new DecimalFormat("##.#");
			tv.setText(String.format(BApplication.getStr(R.string.ranking_points), nf.format(m.ponderation)));
			return convertView;
		}
	}
	
	public class RankingPlayerListAdapter extends ArrayAdapter<BRankingPlayerModel> {

		public RankingPlayerListAdapter(Activity activity, int resource, int textViewResourceId, ArrayList<BRankingPlayerModel> objects) {
			super(activity, resource, textViewResourceId, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The cell layout follows the mode when the row is first inflated; a recycled row
				// keeps the layout it was built with.
				convertView = View.inflate(getActivity(), 
						displayPlayers ? R.layout.v_ranking_player_cell : R.layout.v_ranking_camp_cell, null);
			}
			// Cells are filled only in player mode and for an index still inside ranking;
			// otherwise the row is returned unchanged.
			if (displayPlayers && position < ranking.size()) {
				BRankingPlayerModel m = ranking.get(position);
				
				//Fill cell
				TextView tv = (TextView) convertView.findViewById(R.id.rank);
				tv.setText(""+m.position);
				ImageView iv = (ImageView) convertView.findViewById(R.id.avatar);
				UrlImageViewHelper.setUrlDrawable(iv, m.imageUrl, R.drawable.avatar);
				View v = convertView.findViewById(R.id.color);
				v.setBackgroundColor(m.color);
				tv = (TextView) convertView.findViewById(R.id.pseudo);
				tv.setText(m.username);
				tv = (TextView) convertView.findViewById(R.id.points);
				tv.setText(""+m.score);
			}
			return convertView;
		}
	}
}
