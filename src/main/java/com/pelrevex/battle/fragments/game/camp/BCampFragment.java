/*
 * Shows a team wall as a header (name, motto, two copies of one image) above a paged list of
 * messages. refresh fetches page currentPage. Page 1 shows a cancelable HUD and replaces the list;
 * higher pages, started by scrolling near the end, append to it. Each response also sets the
 * header fields and postUrl, which sendComment posts to. Posting and deleting both reload from
 * page 1 through onRefresh. The messages list is shared with the adapter, and request prevents a
 * second load while one runs.
 */
package com.pelrevex.battle.fragments.game.camp;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.helpers.BDateHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.model.BCampMessageModel;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.network.BStringRequest;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCampFragment extends BFragment  implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeLayout;
    private ListView list;
    private ProgressHUD hud;
    private TextView name, desc;
    private ImageView img1, img2;
    private EditText input;
    /**
     * Position saved by the last long press on a deletable row, read later by
     * onContextItemSelected.
     */
    private int selectedCell;

    /**
     * All set from the latest wall response; a non-empty nextUrl means more pages exist.
     */
    private String nextUrl, imageUrl, description, postUrl, campName;
    /**
     * Latest wall request; the scroll listener and mustRefresh start no new load while it is
     * executing.
     */
    private BJsonRequest request;
    /**
     * One-based page to fetch; 1 means the response replaces the list instead of appending.
     */
    private int currentPage = 1;

    /**
     * Same list the adapter wraps, so changing it and calling notifyDataSetChanged updates the
     * rows.
     */
    private ArrayList<BCampMessageModel> messages = new ArrayList<BCampMessageModel>();
    private CampListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call stores the container, though getContainerId below ignores it.
        super.onCreateView(inflater, container, savedInstanceState);
        swipeLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.f_camp, container, false);
        swipeLayout.setOnRefreshListener(this);
        list = (ListView) swipeLayout.findViewById(R.id.listView);
        name = (TextView) swipeLayout.findViewById(R.id.camp_name);
        desc = (TextView) swipeLayout.findViewById(R.id.camp_motto);
        img1 = (ImageView) swipeLayout.findViewById(R.id.blason1);
        img2 = (ImageView) swipeLayout.findViewById(R.id.blason2);
        input = (EditText) swipeLayout.findViewById(R.id.input);
        adapter = new CampListAdapter(getActivity(), R.layout.v_comment_cell, R.id.listView, messages);
        list.setAdapter(adapter);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh works only at the very top; for example, first item 0 scrolled
                // up by 12px disables it, so the drag scrolls the list instead.
                swipeLayout.setEnabled(firstVisibleItem == 0 && (view.getChildAt(0) == null || view.getChildAt(0).getTop() == 0));

                // Loads the next page once fewer than 10 rows remain below the visible window, the
                // server sent a next link and no page is loading. For example, first 25, visible 6,
                // total 40 gives 31 > 30, so it loads.
                if (!TextUtils.isEmpty(nextUrl) && firstVisibleItem + visibleItemCount > totalItemCount - 10
                        && (request == null || !request.isExecuting())) {
                    // Incremented before the request; onErrorResponse undoes it.
                    currentPage++;
                    refresh();
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                BCampMessageModel model = adapter.getItem(position);
                // Non-deletable rows return true, which consumes the press, so no menu opens for
                // them.
                if (model.delete) {
                    selectedCell = position;
                }
                // Only deletable messages fall through to the context menu
                return !model.delete;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BCampMessageModel model = adapter.getItem(position);
                BPlayerFragment frag = new BPlayerFragment();
                // Opens the author's profile by username; BFragment.switchTo does nothing unless
                // the activity is a BGameActivity.
                frag.setUser(model.username);
                switchTo(frag);
            }
        });

        list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The only menu entry; onContextItemSelected deletes without checking which item
                // was chosen.
                contextMenu.add("Supprimer message");
            }
        });

        View view = swipeLayout.findViewById(R.id.sendBtn);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = input.getText().toString();
                // An empty field sends nothing; whitespace alone still passes.
                if (str.length() > 0) {
                    sendComment(str);
                }
            }
        });

        BTracking.trackScreen(getScreenName());
        return swipeLayout;
    }

    @Override
    protected String getScreenName() {
        return "Team's wall";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Relies on selectedCell from the long press that opened this menu.
        BCampMessageModel model = messages.get(selectedCell);
        deleteComment(model);
        return false;
    }

    public class CampListAdapter extends ArrayAdapter<BCampMessageModel> {
        public CampListAdapter(Activity context, int resource, int textViewResourceId, ArrayList<BCampMessageModel> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * Reuses convertView when given and reads the shared messages list by position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.v_comment_cell, null);
            }

            BCampMessageModel model = messages.get(position);

            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(model.message);

            View color = convertView.findViewById(R.id.color);
            color.setBackgroundColor(model.color);

            ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
            // Shows the default avatar until the URL image loads.
            UrlImageViewHelper.setUrlDrawable(avatar, model.imageUrl, R.drawable.avatar);

            TextView date = (TextView) convertView.findViewById(R.id.date);
            // Shows the author and a relative date together, as "name - ago".
            date.setText(model.username + " - " + BDateHelper.dateAgo(model.date));
            return convertView;
        }
    }

    @Override
    public int getContainerId() {
        // Always the main container, so navigation push and pop use that id whatever the parent
        // is.
        return R.id.fragment_container;
    }

    @Override
    public boolean mustRefresh() {
        // Reloads on resume only when nothing is loaded and nothing is loading; returning with 40
        // messages shown only calls updateDisplay.
        return messages.isEmpty() && (request == null || !request.isExecuting());
    }

    @Override
    public void refresh() {
        // Sets startTime, which onResponse uses to time the load.
        super.refresh();
        // Later pages load without a HUD; cancelling this one also cancels a running request.
        if (currentPage == 1) {
            hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_searching_camp), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (request != null && request.isExecuting()) {
                        request.cancel();
                    }
                    swipeLayout.setRefreshing(false);
                    hud.dismiss();
                }
            });
        }
        // The page number is appended to the base path, so page 3 requests URL_WALL_CAMP + "3/".
        request = new BJsonRequest(Request.Method.GET, BNetwork.URL_WALL_CAMP + currentPage + "/", null, new BRequest.BAListener<JSONObject>() {
            @Override
            public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject response) {
                // A failed page is asked again by the next scroll.
                if (currentPage > 1)
                    currentPage--;
                // Stops the spinner and HUD whatever page failed.
                swipeLayout.setRefreshing(false);
                if (hud != null) {
                    hud.dismiss();
                }
            }

            @Override
            public void onResponse(BRequest<JSONObject> request, JSONObject response) {
                // Clearing waits for the response, so old rows stay visible during a reload.
                if (currentPage == 1) {
                    messages.clear();
                }
                JSONArray messagesArr = null;
                // These reads share one try block, so a missing field leaves it and every later
                // one, including the wall array, unread; a page-1 response without "image" empties
                // the list.
                try {
                    postUrl = response.getString("url");
                    description = response.getString("description");
                    imageUrl = BNetwork.buildImageUrl(response.getString("image"));
                    campName = response.getString("name");
                    messagesArr = response.getJSONArray("wall");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (messagesArr != null) {
                    for (int i = 0; i < messagesArr.length(); i++) {
                        // Each message is parsed on its own, so one bad entry is skipped without
                        // dropping the rest.
                        try {
                            messages.add(new BCampMessageModel(messagesArr.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    // A missing "next" sets nextUrl to null, which stops the scroll loader.
                    nextUrl = response.getString("next");
                } catch (Exception e) {
                    nextUrl = null;
                }
                // Runs before tracking so the name view already holds the new campName.
                updateDisplay();
                swipeLayout.setRefreshing(false);
                // Reports the nanoseconds since refresh began, labelled with the camp name.
                BTracking.trackRefresh("Team's wall refresh", name.getText().toString(), getTime() - startTime);
                // Dismisses only while the fragment is visible, and any exception from dismiss is
                // ignored.
                if (hud != null && isVisible()) {
                    try {
                        hud.dismiss();
                    } catch(Exception e) {};
                }
            }
        });
        request.execute();
    }

    private void sendComment(String str) {
        // Not cancelable, unlike the wall-loading HUD.
        hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_sending_comment), true, false, null);
        HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("message", str);
        // Posts to the URL taken from the last wall response, appended to URL_API.
        new BStringRequest(Request.Method.POST, BNetwork.URL_API + postUrl, params, new BRequest.BAListener<String>() {
            @Override
            public void onErrorResponse(BRequest<String> request, VolleyError error, String response) {
                // On failure the error text is shown and the input keeps its text for another try.
                BPopup popup = new BPopup();
                popup.setText(error.toString());
                popup.setRetainInstance(true);
                popup.show(getFragmentManager(), "popup");
                if (hud != null) {
                    hud.dismiss();
                }
            }

            @Override
            public void onResponse(BRequest<String> request, String response) {
                // Cleared only after the server accepts the message.
                input.setText("");
                if (hud != null) {
                    hud.dismiss();
                }
                // Reloads from page 1, so the new message shows on top.
                onRefresh();
            }
        }).execute();
    }

    private void deleteComment(BCampMessageModel message) {
        hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_deleting_comment), true, false, null);
        // Deletes by message id under the comments path, with no body.
        new BStringRequest(Request.Method.DELETE, BNetwork.URL_COMMENTS + message.id + "/", null, new BRequest.BAListener<String>() {
            @Override
            public void onErrorResponse(BRequest<String> request, VolleyError error, String response) {
                BPopup popup = new BPopup();
                popup.setText(error.toString());
                popup.setRetainInstance(true);
                popup.show(getFragmentManager(), "popup");
                if (hud != null) {
                    hud.dismiss();
                }
            }

            @Override
            public void onResponse(BRequest<String> request, String response) {
                if (hud != null) {
                    hud.dismiss();
                }
                // Reloads page 1 so the deleted row disappears.
                onRefresh();
            }
        }).execute();
    }

    @Override
    public void onRefresh() {
        // Back to page 1, so refresh shows the HUD and the response replaces the list; called by
        // pull-to-refresh and after posting or deleting.
        currentPage = 1;
        refresh();
    }

    @Override
    protected void updateDisplay() {
        // Fills the header from the fields of the last response; both images load the same URL.
        desc.setText(description);
        UrlImageViewHelper.setUrlDrawable(img1, imageUrl, R.drawable.loading);
        UrlImageViewHelper.setUrlDrawable(img2, imageUrl, R.drawable.loading);
        name.setText(campName);
        adapter.notifyDataSetChanged();
    }
}
