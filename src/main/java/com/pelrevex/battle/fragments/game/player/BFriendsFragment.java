/*
 * Shows a player's friends in a pull-to-refresh list and lets the user add, remove, accept or
 * decline a friendship from each row. refresh fills the shared friends list with a GET on the
 * friends URL plus the encoded username, and FriendsAdapter draws rows straight from that list.
 * Each row icon opens a yes/no dialog. Its answer calls askFriendship (POST), deleteFriendship
 * (DELETE) or acceptFriendship (PUT). On success each of these changes the friend's flags or drops
 * the friend, then calls notifyDataSetChanged so the rows redraw. Tapping a row opens that
 * player's profile fragment.
 */
package com.pelrevex.battle.fragments.game.player;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.components.BNoTitleDialog;
import com.pelrevex.battle.components.BNoTitleDialogListener;
import com.pelrevex.battle.helpers.BHtmlHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.model.BFriendModel;
import com.pelrevex.battle.network.BJsonArrayRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.network.BStringRequest;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.BYesNoDialog;
import com.pelrevex.battle.popup.ProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class BFriendsFragment
	extends BFragment
{
	/**
	 * Shared by the adapter, refresh and the three action callbacks. Its emptiness also gates
	 * refresh and mustRefresh.
	 */
	public ArrayList<BFriendModel>	friends		= new ArrayList<BFriendModel>();
	public class FriendsAdapter
		extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// A null list shows as an empty list instead of throwing.
			return friends != null ? friends.size() : 0;
		}
		@Override
		public BFriendModel getItem(int position)
		{
			return friends.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			// Every row gets id 0, so ids do not identify friends. The click handler looks the
			// friend up by position instead.
			return 0;
		}
		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			// Rows are recycled. Everything below is set on every call, including visibility in
			// both directions, so a reused row never keeps the previous friend's icons or
			// listeners.
			if (v == null)
				v = View.inflate(getActivity(), R.layout.v_player_cell, null);

			final BFriendModel friend = getItem(position);

			TextView tv = (TextView) v.findViewById(R.id.pseudo);
			tv.setText(friend.username);

			ImageView iv = (ImageView) v.findViewById(R.id.avatar);
			UrlImageViewHelper.setUrlDrawable(iv, BNetwork.buildImageUrl(friend.avatar), R.drawable.loading);

			View colorView = v.findViewById(R.id.camp_color);
			colorView.setBackgroundColor(friend.color);

			// Life
			int[] lifes = { R.id.life1, R.id.life2, R.id.life3, R.id.life4, R.id.life5 };
			// The first four hearts always show and are filled while the index is below life. The
			// fifth shows only when maxLife is above 4. For example, life 2 with maxLife 5 gives
			// hearts 0–1 filled, 2–4 empty and all visible. With maxLife 4, heart 4 is INVISIBLE,
			// which keeps its space.
			for (int i = 0, l = lifes.length; i < l; i++)
			{
				iv = (ImageView) v.findViewById(lifes[i]);
				if (i > 3 && friend.maxLife > 4)
				{
					// A recycled row may have hidden this heart for a friend with four max lives.
					if (iv.getVisibility() != View.VISIBLE)
						iv.setVisibility(View.VISIBLE);

					if (i >= friend.life)
						iv.setImageResource(R.drawable.heart_off);
					else
						iv.setImageResource(R.drawable.heart);
				}
				else if (i > 3)
					iv.setVisibility(View.INVISIBLE);
				else if (i >= friend.life)
					iv.setImageResource(R.drawable.heart_off);
				else
					iv.setImageResource(R.drawable.heart);
			}

			// Add
			iv = (ImageView) v.findViewById(R.id.add);
			int visibility = View.GONE;
			if (friend.add)
				visibility = View.VISIBLE;
			iv.setVisibility(visibility);

			// The listener captures this call's friend and is reset on every bind, so a recycled
			// row acts on the friend it currently shows.
			iv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					BYesNoDialog yesNoDialog = new BYesNoDialog();
					String msg = String.format(BApplication.getStr(R.string.player_confirme_add), BHtmlHelper.decode(friend.username));
					yesNoDialog.setMessage(msg).setPositiveButton(BApplication.getStr(R.string.yes)).setNegativeButton(BApplication.getStr(R.string.no));
					yesNoDialog.setRetainInstance(true);
					yesNoDialog.listener = new BNoTitleDialogListener()
					{
						@Override
						public void onOk(BNoTitleDialog dialog)
						{
							// Runs only after the user confirms.
							askFriendship(friend);
						}
						@Override
						public void onCancel(BNoTitleDialog dialog)
						{}
					};
					yesNoDialog.show(getFragmentManager(), "popup");
				}
			});

			// Delete
			iv = (ImageView) v.findViewById(R.id.remove);
			visibility = View.GONE;
			// Either flag shows the remove icon, and both lead to the same DELETE.
			if (friend.delete || friend.remove)
				visibility = View.VISIBLE;
			iv.setVisibility(visibility);

			iv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					BYesNoDialog yesNoDialog = new BYesNoDialog();
					String msg = String.format(BApplication.getStr(R.string.player_confirme_delete), BHtmlHelper.decode(friend.username));
					yesNoDialog.setMessage(msg).setPositiveButton(BApplication.getStr(R.string.yes)).setNegativeButton(BApplication.getStr(R.string.no));
					yesNoDialog.setRetainInstance(true);
					yesNoDialog.listener = new BNoTitleDialogListener()
					{
						@Override
						public void onOk(BNoTitleDialog dialog)
						{
							deleteFriendship(friend);
						}
						@Override
						public void onCancel(BNoTitleDialog dialog)
						{}
					};
					yesNoDialog.show(getFragmentManager(), "popup");
				}
			});

			// Pending
			iv = (ImageView) v.findViewById(R.id.pending);
			visibility = View.GONE;
			// accept marks an incoming request. Here the positive button accepts and the negative
			// button declines.
			if (friend.accept)
				visibility = View.VISIBLE;
			iv.setVisibility(visibility);

			iv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					BYesNoDialog yesNoDialog = new BYesNoDialog();
					String msg = String.format(BApplication.getStr(R.string.player_confirme_answer), BHtmlHelper.decode(friend.username));
					yesNoDialog.setMessage(msg).setPositiveButton(BApplication.getStr(R.string.accept)).setNegativeButton(BApplication.getStr(R.string.decline));
					yesNoDialog.setRetainInstance(true);
					yesNoDialog.listener = new BNoTitleDialogListener()
					{
						@Override
						public void onOk(BNoTitleDialog dialog)
						{
							acceptFriendship(friend);
						}
						@Override
						public void onCancel(BNoTitleDialog dialog)
						{
							// Declining a pending request is sent as a friendship delete.
							deleteFriendship(friend);
						}
					};
					yesNoDialog.show(getFragmentManager(), "popup");
				}
			});

			return v;
		}
	}

	// Progress and swipe
	public String					username	= null;
	private SwipeRefreshLayout		swipe;
	private ProgressHUD				hud;

	private ListView				list;
	private FriendsAdapter			adapter;
	private BJsonArrayRequest		request;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// The SwipeRefreshLayout is itself the fragment's root view and is what onCreateView
		// returns.
		swipe = (SwipeRefreshLayout) inflater.inflate(R.layout.f_friends, container, false);
		// A clickable root consumes taps that hit no child.
		swipe.setClickable(true);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// refresh loads only into an empty list: the pull empties it first.
				friends.clear();
				adapter.notifyDataSetChanged();
				refresh();
				// The swipe spinner stops at once, because refresh shows its own progress HUD
				// while loading.
				swipe.setRefreshing(false);
			}
		});

		list = (ListView) swipe.findViewById(R.id.listView);
		adapter = new FriendsAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				BFriendModel friend = adapter.getItem(position);
				BPlayerFragment fragment = new BPlayerFragment();
				fragment.setUser(friend.username);
				switchTo(fragment);
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Pull-to-refresh is enabled only when the list is at its very top: the first item
				// is visible and its top is at 0, or there are no rows at all. Otherwise a
				// downward drag scrolls the list instead.
				swipe.setEnabled(firstVisibleItem == 0 && (view.getChildAt(0) == null || view.getChildAt(0).getTop() == 0));
			}
		});

		BTracking.trackScreen(getScreenName());
		return swipe;
	}

	@Override
	protected String getScreenName()
	{
		return "Player's friends";
	}

	@Override
	public boolean mustRefresh()
	{
		// True only when nothing is loaded and no fetch is in flight, which avoids starting a
		// second request.
		return friends.isEmpty() && (request == null || !request.isExecuting());
	}

	@Override
	public void refresh()
	{
		// Does nothing while friends hold data. Callers that want new data must clear the list
		// first, as the swipe handler does.
		if (friends.size() <= 0)
		{
			// A null username becomes an empty string, so the path is just URL_FRIENDS followed by
			// "/".
			String paramUsername = username != null ? username : "";
			paramUsername = BHtmlHelper.encode(paramUsername);

			// The HUD is cancelable. Cancelling it stops a running request and closes the HUD.
			hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_loading_friends), true, true, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (request != null && request.isExecuting())
						request.cancel();
					hud.dismiss();
				}
			});

			request = new BJsonArrayRequest(Method.GET, BNetwork.URL_FRIENDS + paramUsername + "/", null, new BRequest.BAListener<JSONArray>()
			{
				@Override
				public void onErrorResponse(BRequest<JSONArray> request, VolleyError error, JSONArray reponse)
				{
					BPopup popup = new BPopup();
					popup.setText(error.toString());
					popup.setRetainInstance(true);
					popup.show(getFragmentManager(), "popup");
					// hud is only checked for null here, since it is assigned before the request
					// executes.
					if (hud != null)
						hud.dismiss();
				}

				@Override
				public void onResponse(BRequest<JSONArray> request, JSONArray response)
				{
					// The response replaces the whole list rather than appending to it.
					friends.clear();
					// If an entry fails to parse, the loop stops there. Entries parsed before it
					// stay in the list and are shown.
					try
					{
						for (int i = 0; i < response.length(); i++)
							friends.add(new BFriendModel(response.getJSONObject(i)));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					adapter.notifyDataSetChanged();

					if (hud != null)
						hud.dismiss();
				}
			});
			request.execute();
		}
	}

	// Network
	private void askFriendship(final BFriendModel friend)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		// The POST body carries the decoded username, while deleteFriendship puts the encoded name
		// in the URL path.
		params.put("username", BHtmlHelper.decode(friend.username));
		new BStringRequest(Method.POST, BNetwork.URL_FRIENDS, params, new BRequest.BAListener<String>()
		{
			@Override
			public void onErrorResponse(BRequest<String> request, VolleyError error, String reponse)
			{
				BPopup popup = new BPopup();
				popup.setText(error.toString());
				popup.setRetainInstance(true);
				popup.show(getFragmentManager(), "popup");
			}

			@Override
			public void onResponse(BRequest<String> request, String response)
			{
				String msg = String.format(BApplication.getStr(R.string.player_add_sent), BHtmlHelper.decode(friend.username));
				BPopup popup = new BPopup();
				popup.setText(msg);
				popup.setRetainInstance(true);
				popup.show(getFragmentManager(), "popup");

				// After the request is sent, the row shows only the remove icon, so the outgoing
				// request can be withdrawn.
				friend.add = false;
				friend.accept = false;
				friend.remove = true;
				friend.delete = false;
				adapter.notifyDataSetChanged();
			}
		}).execute();
	}

	private void deleteFriendship(final BFriendModel friend)
	{
		// The name is encoded because it becomes a path segment of the DELETE URL.
		String paramUsername = BHtmlHelper.encode(friend.username);

		new BStringRequest(Method.DELETE, BNetwork.URL_FRIENDS + paramUsername + "/", null, new BRequest.BAListener<String>()
		{
			@Override
			public void onErrorResponse(BRequest<String> request, VolleyError error, String reponse)
			{
				BPopup popup = new BPopup();
				popup.setText(error.toString());
				popup.setRetainInstance(true);
				popup.show(getFragmentManager(), "popup");
			}

			@Override
			public void onResponse(BRequest<String> request, String response)
			{
				String msg = String.format(BApplication.getStr(R.string.player_delete_sent), BHtmlHelper.decode(friend.username));
				BPopup popup = new BPopup();
				popup.setText(msg);
				popup.setRetainInstance(true);
				popup.show(getFragmentManager(), "popup");

				// The row disappears locally without reloading. This applies to removals and
				// declined requests alike.
				friends.remove(friend);
				adapter.notifyDataSetChanged();
			}
		}).execute();
	}

	private void acceptFriendship(final BFriendModel friend)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		// PUT sends the same body shape as the POST in askFriendship, with the decoded username.
		params.put("username", BHtmlHelper.decode(friend.username));
		new BStringRequest(Method.PUT, BNetwork.URL_FRIENDS, params, new BRequest.BAListener<String>()
		{
			@Override
			public void onErrorResponse(BRequest<String> request, VolleyError error, String reponse)
			{
				BPopup popup = new BPopup();
				popup.setText(error.toString());
				popup.setRetainInstance(true);
				popup.show(getFragmentManager(), "popup");
			}

			@Override
			public void onResponse(BRequest<String> request, String response)
			{
				String msg = String.format(BApplication.getStr(R.string.player_accept_sent), BHtmlHelper.decode(friend.username));
				BPopup popup = new BPopup();
				popup.setText(msg);
				popup.setRetainInstance(true);
				popup.show(getFragmentManager(), "popup");

				// After accepting, only the remove icon stays visible and the entry is marked as a
				// friend.
				friend.accept = false;
				friend.remove = false;
				friend.add = false;
				friend.delete = true;
				friend.friend = true;
				adapter.notifyDataSetChanged();
			}
		}).execute();
	}
}
