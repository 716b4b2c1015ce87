/*
 * Shows a player's profile: hearts, score, camp, avatar, counts of medals and friends, buttons to
 * add, remove or answer a friendship, and a paged news feed that loads more as the list is
 * scrolled. A refresh, from the swipe gesture or from the base class, fires four independent
 * requests for the newsfeed, medals, friendship state and friends. Their callbacks fill the shared
 * lists and views. The player details come separately, through setUser and onUserRefreshDone. The
 * viewed name in username is the key in every request URL and is set through setUser or restored
 * from the saved state. Links inside news items come back through the BURLSpanListener callbacks
 * and open other fragments.
 */
package com.pelrevex.battle.fragments.game.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.components.BNoTitleDialog;
import com.pelrevex.battle.components.BNoTitleDialogListener;
import com.pelrevex.battle.fragments.game.comment.BCommentsFragment;
import com.pelrevex.battle.fragments.game.district.BDistrictFragment;
import com.pelrevex.battle.fragments.game.medal.BMedalFragment;
import com.pelrevex.battle.helpers.BDateHelper;
import com.pelrevex.battle.helpers.BHtmlHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.helpers.BURLSpan;
import com.pelrevex.battle.helpers.BURLSpanListener;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BFriendModel;
import com.pelrevex.battle.model.BMedalModel;
import com.pelrevex.battle.model.BNewsModel;
import com.pelrevex.battle.model.BUserModel;
import com.pelrevex.battle.network.BJsonArrayRequest;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.network.BStringRequest;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.BYesNoDialog;
import com.pelrevex.battle.popup.ProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BPlayerFragment extends BFragment implements BURLSpanListener, BUserModel.BUserModelRefreshListener {

    /**
     * Kept in fields so onSaveInstanceState can cancel them while they run; each refresh replaces
     * the previous request object.
     */
    private BJsonArrayRequest requestFriends;
    private BJsonArrayRequest requestMedals;
    private BJsonRequest requestFriendship;

    private Button medalsBtn;
    private Button friendsBtn;

    private Button add;
    private Button remove;
    private Button answer;

    private SwipeRefreshLayout swipe;

    /**
     * Page of the news feed last asked for, starting at 1; page 1 replaces the list, later pages
     * append to it, and a failed later page steps it back.
     */
    private int currentPage = 1;
    /**
     * Loading dialog for the newsfeed request; a new one is shown for each page.
     */
    private ProgressHUD hud;

    /**
     * The newsfeed request; while it is executing, the scroll listener asks no further page, and
     * mustRefresh reads its state too.
     */
    private BJsonRequest request;
    private ListView list;
    private BPPlayerListAdapter adapter;

    private TextView usernameTV;
    private TextView campTV;
    private TextView scoreTV;
    private  ImageView avatar;

    private View avatarBgd;

    private ImageView heart1;
    private ImageView heart2;
    private ImageView heart3;
    private ImageView heart4;
    private ImageView heart5;

    /**
     * Name of the viewed player as given to setUser; the current user's name means the own
     * profile, where the friendship block is hidden.
     */
    private String username;

    /**
     * Set by the link callbacks so that the row click which follows a link tap is swallowed
     * instead of opening the comments.
     */
    private boolean linkClicked = false;
    // Set when a page brings no news: no further page is asked.
    private boolean feedEnded = false;

    /**
     * These lists are filled in place by the request callbacks; news is the adapter's backing
     * list, and friends and medals are handed by reference to the sub-fragments, so they are
     * cleared and refilled rather than replaced.
     */
    private ArrayList<BFriendModel> friends = new ArrayList<BFriendModel>();
    private ArrayList<BMedalModel> medals = new ArrayList<BMedalModel>();
    /**
     * Details of the viewed player, null until onUserRefreshDone delivers them; updateUserDisplay
     * does nothing while it is null.
     */
    private BUserModel user = null;
    private ArrayList<BNewsModel> news = new ArrayList<BNewsModel>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The swipe layout is the root view returned by this method, and every child view is
        // looked up from it.
        swipe = (SwipeRefreshLayout)inflater.inflate(R.layout.f_profil, container, false);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh starts over from the first page, so the feed is replaced
                // rather than appended to.
                currentPage = 1;
                refresh();
            }
        });
        swipe.setClickable(true);

        // Restores the name saved in onSaveInstanceState when the fragment is recreated.
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("username");
        }

        // The friendship block is shown for anyone other than the current user; a null name counts
        // as another player here.
        if (username == null || BUserManager.currentUser == null || !username.equals(BUserManager.currentUser.username)) {
            swipe.findViewById(R.id.player_infos).setVisibility(View.VISIBLE);
        } else {
            swipe.findViewById(R.id.player_infos).setVisibility(View.GONE);
        }

        friendsBtn = (Button)swipe.findViewById(R.id.friends_btn);
        friendsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BFriendsFragment f = new BFriendsFragment();
                // The sub-fragment gets this fragment's list object itself, so it sees whatever
                // refreshFriends last loaded.
                f.friends = friends;
                f.username = username;
                switchTo(f);
            }
        });

        medalsBtn = (Button)swipe.findViewById(R.id.medals_btn);
        // Stays disabled until the first medals response reaches updateDisplayMedals, which
        // enables it.
        medalsBtn.setEnabled(false);
        medalsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BMedalsFragment f = new BMedalsFragment();
                f.medals = medals;
                switchTo(f);
            }
        });

        heart1 = (ImageView)swipe.findViewById(R.id.life1);
        heart2 = (ImageView)swipe.findViewById(R.id.life2);
        heart3 = (ImageView)swipe.findViewById(R.id.life3);
        heart4 = (ImageView)swipe.findViewById(R.id.life4);
        heart5 = (ImageView)swipe.findViewById(R.id.life5);

        usernameTV = (TextView)swipe.findViewById(R.id.pseudo);
        campTV = (TextView)swipe.findViewById(R.id.camp);
        scoreTV = (TextView)swipe.findViewById(R.id.points);
        avatar = (ImageView)swipe.findViewById(R.id.avatar);
        avatarBgd = swipe.findViewById(R.id.camp_color);

        add = (Button)swipe.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Confirmation with yes and no; only yes sends the request, and cancelling does
                // nothing. The dialog is retained across configuration changes and shown under the
                // "popup" tag like the other popups.
                BYesNoDialog dlg = new BYesNoDialog().setMessage(String.format(BApplication.getStr(R.string.player_confirme_add), BHtmlHelper.decode(username))).setPositiveButton(BApplication.getStr(R.string.yes)).setNegativeButton(BApplication.getStr(R.string.no));
                dlg.setRetainInstance(true);
                dlg.listener = new BNoTitleDialogListener() {
                    @Override
                    public void onOk(BNoTitleDialog dialog) {
                        askFriendship();
                    }

                    @Override
                    public void onCancel(BNoTitleDialog dialog) {

                    }
                };
                dlg.show(getFragmentManager(), "popup");

            }
        });

        remove = (Button)swipe.findViewById(R.id.remove);
        remove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Same confirmation pattern as adding; yes sends the DELETE request.
                BYesNoDialog dlg = new BYesNoDialog().setMessage(String.format(BApplication.getStr(R.string.player_confirme_delete), BHtmlHelper.decode(username))).setPositiveButton(BApplication.getStr(R.string.yes)).setNegativeButton(BApplication.getStr(R.string.no));
                dlg.setRetainInstance(true);
                dlg.listener = new BNoTitleDialogListener() {
                    @Override
                    public void onOk(BNoTitleDialog dialog) {
                        deleteFriendship();
                    }

                    @Override
                    public void onCancel(BNoTitleDialog dialog) {

                    }
                };
                dlg.show(getFragmentManager(), "popup");

            }
        });

        answer = (Button)swipe.findViewById(R.id.pending);
        answer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Unlike the other two dialogs, both buttons act: accept sends the PUT request and
                // decline deletes the pending friendship.
                BYesNoDialog dlg = new BYesNoDialog().setMessage(String.format(BApplication.getStr(R.string.player_confirme_answer), BHtmlHelper.decode(username))).setPositiveButton(BApplication.getStr(R.string.accept)).setNegativeButton(BApplication.getStr(R.string.decline));
                dlg.setRetainInstance(true);
                dlg.listener = new BNoTitleDialogListener() {
                    @Override
                    public void onOk(BNoTitleDialog dialog) {
                        acceptFriendship();
                    }

                    @Override
                    public void onCancel(BNoTitleDialog dialog) {
                        deleteFriendship();
                    }
                };
                dlg.show(getFragmentManager(), "popup");

            }
        });

        list = (ListView)swipe.findViewById(R.id.list);

        // The adapter shares the news list, so notifyDataSetChanged after a response is enough to
        // redraw it.
        adapter = new BPPlayerListAdapter(getActivity(), R.layout.v_checkin_cell, R.id.list, news);
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // With an empty list there is nothing to page through or to toggle.
                if (totalItemCount > 0) {
                    // Pull to refresh is allowed only when the list is scrolled fully to the top,
                    // so a downward drag in the middle of the list scrolls it instead of
                    // refreshing.
                    swipe.setEnabled(firstVisibleItem == 0 && (view.getChildAt(0) == null || view.getChildAt(0).getTop() == 0));
                    // Load the next page once, when nearing the end of the list
                    if (firstVisibleItem + visibleItemCount > totalItemCount - 10 && !feedEnded && (request == null || !request.isExecuting())) {
                        // Example: with 30 rows loaded, first visible row 18 and 5 rows visible,
                        // 23 > 20, so page 2 is asked; the isExecuting check keeps later scroll
                        // events from asking page 3 before page 2 answers.
                        currentPage++;
                        BPlayerFragment.this.refreshNewsfeed();
                    }
                }

            }
        });

        // Fills the header right away in case the player details arrived before the view existed.
        updateUserDisplay();
        BTracking.trackScreen(getScreenName());

        return swipe;

    }

    @Override
    protected String getScreenName() {

        // The own profile and other players' profiles are tracked under different screen names.
        return BUserManager.currentUser != null && BUserManager.currentUser.username.equals(username) ? "User profile" : "Player profile";

    }

    public void onSaveInstanceState(Bundle outState) {

        // Running requests are cancelled so their callbacks do not touch the views of a fragment
        // being saved; the name is then stored for onCreateView to restore.
        if (request != null && request.isExecuting()) { request.cancel(); }
        if (requestMedals != null && requestMedals.isExecuting()) { requestMedals.cancel(); }
        if (requestFriends != null && requestFriends.isExecuting()) { requestFriends.cancel(); }
        if (requestFriendship != null && requestFriendship.isExecuting()) { requestFriendship.cancel(); }
        super.onSaveInstanceState(outState);

        outState.putString("username", username);

    }


    public int getContainerId() {

        return R.id.fragment_container;

    }

    /**
     * Opens the friends list without passing this fragment's list or name.
     */
    public void displayFriends() {

        BFriendsFragment f = new BFriendsFragment();
        switchTo(f);

    }

    /**
     * Can be called before the view exists, as onUserClicked does right after construction; then
     * only the name is stored and onCreateView sets the visibility.
     */
    public void setUser(String username) {

        this.username = username;
        View v = getView();
        if (v != null) {
            if (BUserManager.currentUser == null || !username.equals(BUserManager.currentUser.username)) {
                v.findViewById(R.id.player_infos).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.player_infos).setVisibility(View.GONE);
            }
        }
        // Details are loaded only for another player; the answer comes back through
        // onUserRefreshDone.
        if (BUserManager.currentUser == null || !username.equals(BUserManager.currentUser.username)) {
            BUserModel u = new BUserModel(username);
            u.refresh(this);
        }

    }

    private void askFriendship() {

        HashMap<String, String> params = new HashMap<String, String>();
        // The name goes into the POST body decoded, while deleteFriendship puts it encoded into
        // the URL path.
        params.put("username", BHtmlHelper.decode(username));

        new BStringRequest(Request.Method.POST, BNetwork.URL_FRIENDS, params, new BRequest.BAListener<String>() {
            @Override
            public void onErrorResponse(BRequest<String> req, VolleyError error, String extra) {

                // The response may arrive after the fragment has left its manager, so the popup is
                // shown only when a manager is still there.
                if (getFragmentManager() != null) {
                    BPopup popup = new BPopup();
                    popup.setText(error.toString());
                    popup.setRetainInstance(true);
                    popup.show(getFragmentManager(), "popup");
                }

            }

            @Override
            public void onResponse(BRequest<String> req, String response) {

                if (getFragmentManager() != null) {
                    BPopup popup = new BPopup();
                    popup.setText(String.format(BApplication.getStr(R.string.player_add_sent), BHtmlHelper.decode(username)));
                    popup.setRetainInstance(true);
                    popup.show(getFragmentManager(), "popup");
                }
                // Reloads the friendship state so the add, remove and answer buttons match the new
                // state.
                refreshFriendships();

            }
        }).execute();

    }

    private void deleteFriendship() {

        // The name is encoded into the path, with an empty string when no name is set.
        new BStringRequest(Request.Method.DELETE, BNetwork.URL_FRIENDS + BHtmlHelper.encode(username != null ? username : "") + "/", null, new BRequest.BAListener<String>() {
            @Override
            public void onErrorResponse(BRequest<String> req, VolleyError error, String extra) {

                if (getFragmentManager() != null) {
                    BPopup popup = new BPopup();
                    popup.setText(error.toString());
                    popup.setRetainInstance(true);
                    popup.show(getFragmentManager(), "popup");
                }

            }

            @Override
            public void onResponse(BRequest<String> req, String response) {

                if (getFragmentManager() != null) {
                    BPopup popup = new BPopup();
                    popup.setText(String.format(BApplication.getStr(R.string.player_delete_sent), BHtmlHelper.decode(username)));
                    popup.setRetainInstance(true);
                    popup.show(getFragmentManager(), "popup");
                }
                refreshFriendships();

            }
        }).execute();

    }

    private void acceptFriendship() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", BHtmlHelper.decode(username));

        // Accepting a pending request uses PUT on the same friends endpoint that asking uses with
        // POST.
        new BStringRequest(Request.Method.PUT, BNetwork.URL_FRIENDS, params, new BRequest.BAListener<String>() {
            @Override
            public void onErrorResponse(BRequest<String> req, VolleyError error, String extra) {

                if (getFragmentManager() != null) {
                    BPopup popup = new BPopup();
                    popup.setText(error.toString());
                    popup.setRetainInstance(true);
                    popup.show(getFragmentManager(), "popup");
                }

            }

            @Override
            public void onResponse(BRequest<String> req, String response) {

                if (getFragmentManager() != null) {
                    BPopup popup = new BPopup();
                    popup.setText(String.format(BApplication.getStr(R.string.player_accept_sent), BHtmlHelper.decode(username)));
                    popup.setRetainInstance(true);
                    popup.show(getFragmentManager(), "popup");
                }
                refreshFriendships();

            }
        }).execute();

    }

    /**
     * True when no news has been loaded and no newsfeed request is running, so a caller can decide
     * whether to start a refresh.
     */
    public boolean mustRefresh() {

        return news.isEmpty() && (request == null || !request.isExecuting());

    }



    /**
     * Fires four requests that do not wait for each other, and their answers can come in any order
     * because each updates its own part of the screen. The page number is left as it is, so a full
     * reload needs currentPage set to 1 first, as the swipe listener does.
     */
    public void refresh() {

        super.refresh();
        refreshNewsfeed();
        refreshMedals();
        refreshFriendships();
        refreshFriends();

    }

    private void refreshNewsfeed() {

        // The name is encoded for the URL; null becomes an empty string.
        String username = BHtmlHelper.encode(this.username != null ? this.username : "");

        // The user can cancel the HUD, which cancels the running request, stops the swipe spinner
        // and dismisses the HUD.
        hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_loading_user), true, true, new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {

                if (request != null && request.isExecuting()) {
                    request.cancel();
                }
                swipe.setRefreshing(false);
                hud.dismiss();

            }

        });

        // The URL is URL_USER, then the name and a slash if there is a name, then the page and a
        // slash for pages above 1. For example, name "bob" with page 3 gives URL_USER + "bob/3/",
        // while page 1 with no name gives URL_USER alone.
        request = new BJsonRequest(Request.Method.GET, BNetwork.URL_USER + (TextUtils.isEmpty(username) ? "" : username + "/") + (currentPage > 1 ? currentPage + "/" : ""), null, new BRequest.BAListener<JSONObject>() {

            @Override
            public void onErrorResponse(BRequest<JSONObject> req, VolleyError error, JSONObject extra) {

                // A failed page is asked again by the next scroll.
                if (currentPage > 1) {
                    currentPage--;
                }
                BPopup popup = new BPopup();
                popup.setText(error.toString());
                popup.setRetainInstance(true);
                popup.show(getFragmentManager(), "popup");
                swipe.setRefreshing(false);
                // The HUD is dismissed even when the player has left the profile, and any failure
                // from dismissing it is ignored.
                if (hud != null) {
                    try { hud.dismiss(); } catch (Exception exc) { }
                }

            }

            @Override
            public void onResponse(BRequest<JSONObject> req, JSONObject response) {

                // The first page replaces the feed; later pages are appended.
                if (currentPage == 1) {
                    news.clear();
                }
                try {
                    // A missing "newsfeed" key or an entry that is not an object ends parsing
                    // through the catch and keeps the entries added before it; if the key is
                    // missing, feedEnded keeps its old value.
                    JSONArray msgs = response.getJSONArray("newsfeed");
                    feedEnded = msgs.length() == 0;
                    for (int i=0; i<msgs.length(); i++) {
                        news.add(new BNewsModel(msgs.getJSONObject(i)));
                    }
                } catch (Exception e) { e.printStackTrace(); }

                adapter.notifyDataSetChanged();
                swipe.setRefreshing(false);

                String uname = BPlayerFragment.this.username;
                if (TextUtils.isEmpty(uname) && BUserManager.currentUser != null) {
                    uname = BUserManager.currentUser.username;
                }
                // Elapsed time is measured from startTime, which is held by the base class.
                BTracking.trackRefresh("Player profile refresh", uname, getTime() - startTime);

                if (hud != null) {
                    try { hud.dismiss(); } catch (Exception exc) { }
                }

            }

        });
        request.execute();

    }

    private void refreshMedals() {

        String username = BHtmlHelper.encode(this.username != null ? this.username : "");
        // Medals are asked per player, with the encoded name in the path.
        requestMedals = new BJsonArrayRequest(Request.Method.GET, BNetwork.URL_MEDALS + username + "/", null, new BRequest.BAListener<JSONArray>() {

            @Override
            public void onErrorResponse(BRequest<JSONArray> req, VolleyError error, JSONArray extra) {

                BPopup popup = new BPopup();
                popup.setText(error.toString());
                popup.setRetainInstance(true);
                popup.show(getFragmentManager(), "popup");

            }

            @Override
            public void onResponse(BRequest<JSONArray> req, JSONArray response) {

                // The whole list is replaced on every answer, then the count on the button is
                // redrawn.
                medals.clear();

                try {

                    for (int i=0; i<response.length(); i++) {
                        medals.add(new BMedalModel(response.getJSONObject(i)));
                    }

                } catch (Exception e) { e.printStackTrace(); }

                updateDisplayMedals();

            }

        });
        requestMedals.execute();

    }

    private void refreshFriends() {

        String username = BHtmlHelper.encode(this.username != null ? this.username : "");
        // Friends are asked per player, with the encoded name in the path, and replace the whole
        // list on each answer.
        requestFriends = new BJsonArrayRequest(Request.Method.GET, BNetwork.URL_FRIENDS + username + "/", null, new BRequest.BAListener<JSONArray>() {

            @Override
            public void onErrorResponse(BRequest<JSONArray> req, VolleyError error, JSONArray extra) {

                BPopup popup = new BPopup();
                popup.setText(error.toString());
                popup.setRetainInstance(true);
                popup.show(getFragmentManager(), "popup");

            }

            @Override
            public void onResponse(BRequest<JSONArray> req, JSONArray response) {

                friends.clear();

                try {

                    for (int i=0; i<response.length(); i++) {
                        friends.add(new BFriendModel(response.getJSONObject(i)));
                    }

                } catch (Exception e) { e.printStackTrace(); }

                updateDisplayFriends();

            }

        });
        requestFriends.execute();

    }

    private void refreshFriendships() {

        String username = BHtmlHelper.encode(this.username != null ? this.username : "");
        // The answer is an object of booleans telling which friendship actions are open for this
        // player.
        requestFriendship = new BJsonRequest(Request.Method.GET, BNetwork.URL_FRIENDSHIPS + username + "/", null, new BRequest.BAListener<JSONObject>() {

            // Errors are ignored here, and the buttons keep their current state.
            @Override
            public void onErrorResponse(BRequest<JSONObject> req, VolleyError error, JSONObject extra) {


            }

            @Override
            public void onResponse(BRequest<JSONObject> req, JSONObject response) {

                try {

                    // Each button is shown and enabled together; "delete" or "remove" set to true
                    // shows the remove button. A missing key throws, leaving the buttons after it
                    // unchanged.
                    add.setVisibility(response.getBoolean("add") ? View.VISIBLE : View.GONE);
                    add.setEnabled(add.getVisibility() == View.VISIBLE);
                    remove.setVisibility(response.getBoolean("delete") || response.getBoolean("remove") ? View.VISIBLE : View.GONE);
                    remove.setEnabled(remove.getVisibility() == View.VISIBLE);
                    answer.setVisibility(response.getBoolean("accept") ? View.VISIBLE : View.GONE);
                    answer.setEnabled(answer.getVisibility() == View.VISIBLE);

                } catch (Exception e) { e.printStackTrace(); }

            }

        });
        requestFriendship.execute();

    }

    /**
     * Callback of the BUserModel refresh started in setUser.
     */
    public void onUserRefreshDone(BUserModel user) {

        this.user = user;
        // The answer may come before the view exists; onCreateView then shows the user.
        if (getView() != null) {
            updateUserDisplay();
        }

    }

    /**
     * Redraws the header and both counts from data already held, without new requests.
     */
    protected void updateDisplay() {

        updateUserDisplay();
        updateDisplayMedals();
        updateDisplayFriends();

    }

    private void updateDisplayMedals() {

        // Only medals with a level above 0 are counted: levels 0, 2 and 1 give 2.
        int c = 0;
        for (BMedalModel m : medals) {
            if (m.level > 0) {
                c++;
            }
        }
        // Enabled on the first answer; the button stays disabled until then.
        medalsBtn.setEnabled(true);
        medalsBtn.setText(String.format(BApplication.getStr(R.string.profil_medals), c));

    }

    private void updateDisplayFriends() {

        // Only entries marked as friends are counted, since the list can hold other entries too.
        int fcount = 0;
        for (BFriendModel m : friends) {
            if (m.friend) {
                fcount ++;
            }
        }
        friendsBtn.setText(String.format(BApplication.getStr(R.string.profil_friends), fcount));

    }

    /**
     * Fills the header from user, and does nothing until the details have arrived.
     */
    private void updateUserDisplay() {

        if (user != null) {
            // Hearts fill from the left: life 3 lights the first three and shows the rest as
            // empty.
            heart1.setImageResource(user.life > 0 ? R.drawable.heart : R.drawable.heart_off);
            heart2.setImageResource(user.life > 1 ? R.drawable.heart : R.drawable.heart_off);
            heart3.setImageResource(user.life > 2 ? R.drawable.heart : R.drawable.heart_off);
            heart4.setImageResource(user.life > 3 ? R.drawable.heart : R.drawable.heart_off);
            // The fifth heart appears only when maxLife is above 4; otherwise it is made invisible
            // and still keeps its space.
            if (user.maxLife > 4) {
                heart5.setVisibility(View.VISIBLE);
                heart5.setImageResource(user.life > 4 ? R.drawable.heart : R.drawable.heart_off);
            } else {
                heart5.setVisibility(View.INVISIBLE);
            }
            UrlImageViewHelper.setUrlDrawable(avatar, BNetwork.buildImageUrl(user.avatar), R.drawable.avatar);
            // Tapping the avatar asks the game activity to show the full image, so the host
            // activity must be a BGameActivity.
            avatar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((BGameActivity)getActivity()).displayImageOverlay(user.avatar);
                }
            });
            scoreTV.setText(String.format(BApplication.getStr(R.string.game_bar_score), user.score));
            campTV.setText(user.camp);
            avatarBgd.setBackgroundColor(user.color);
            usernameTV.setText(user.username);
        }

    }

    /**
     * Row adapter for the news feed, reading rows from the fragment's news list by position.
     */
    public class BPPlayerListAdapter extends ArrayAdapter<BNewsModel> {

        public BPPlayerListAdapter(Activity activity, int resource, int textViewResourceId, ArrayList<BNewsModel> objects) {
            super(activity, resource, textViewResourceId, objects);

        }

        public View getView(final int position, View convertView, ViewGroup row) {

            // Rows are reused, so the listener, text, icon, date and comments count are all set
            // again below.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.v_news_cell, null);
            }

            // A row tap opens the item's comments only when it has a comments URL; if a link in
            // the text was just tapped, the flag is cleared instead and nothing opens.
            View.OnClickListener clic = new View.OnClickListener() {
                public void onClick(View v) {
                    if (!linkClicked) {
                        BNewsModel m = news.get(position);
                        if (m.commentsUrl != null) {
                            BCommentsFragment f = new BCommentsFragment();
                            f.news = m;
                            switchTo(f);
                        }
                    } else {
                        linkClicked = false;
                    }
                }
            };
            convertView.setOnClickListener(clic);

            BNewsModel m = news.get(position);
            TextView view = (TextView)convertView.findViewById(R.id.name);

            TextView tv = (TextView)convertView.findViewById(R.id.text);
            // Links from the HTML message are swapped one by one for BURLSpan over the same range,
            // so link taps go to this fragment's onDistrictClicked, onUserClicked and
            // onMedalClicked.
            SpannableStringBuilder builder = (SpannableStringBuilder)Html.fromHtml(m.message);
            URLSpan[] spans = builder.getSpans(0, builder.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = builder.getSpanStart(span);
                int end = builder.getSpanEnd(span);
                builder.removeSpan(span);
                span = new BURLSpan(span.getURL(), BPlayerFragment.this);
                builder.setSpan(span, start, end, 0);
            }
            // Links in the text react to taps only with this movement method; the text view also
            // gets the row listener, so taps outside links still open the comments.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(builder);
            tv.setClickable(true);
            tv.setOnClickListener(clic);

            ImageView iv = (ImageView)convertView.findViewById(R.id.icon);
            UrlImageViewHelper.setUrlDrawable(iv, m.image, R.drawable.loading);

            TextView tv1 = (TextView)convertView.findViewById(R.id.date);
            tv1.setText(BDateHelper.dateAgo(m.date));

            TextView tv2 = (TextView)convertView.findViewById(R.id.coms);
            // The comments count is shown only for items that have a comments URL.
            if (m.commentsUrl != null) {
                tv2.setText(m.comments + "");
                tv2.setVisibility(View.VISIBLE);
            } else {
                tv2.setVisibility(View.GONE);
            }

            return convertView;

        }

    }

    /**
     * Each link callback sets linkClicked first, so the row click that may follow is ignored.
     */
    @Override
    public void onDistrictClicked(String name) {

        linkClicked = true;
        BDistrictFragment f = new BDistrictFragment();
        f.name = name;
        switchTo(f);

    }

    @Override
    public void onUserClicked(String name) {

        linkClicked = true;
        // Opens another profile; setUser is called before the fragment is shown, while it has no
        // view yet.
        BPlayerFragment f = new BPlayerFragment();
        f.setUser(name);
        switchTo(f);

    }

    @Override
    public void onMedalClicked(String name) {

        linkClicked = true;
        BMedalFragment f = new BMedalFragment();
        // A name with a slash carries the grade after it: "gold/3" opens medal "gold" at grade 3,
        // while a plain name opens grade 1.
        int grade = 1;
        if (name.contains("/")) {
            String[] parts = name.split("/");
            name = parts[0];
            grade = Integer.parseInt(parts[1]);
        }
        f.name = name;
        f.grade = grade;
        switchTo(f);

    }

}
