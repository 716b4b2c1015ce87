/*
 * Shows a paged feed of news items in a pull-to-refresh list that loads further pages as the user
 * scrolls. refresh() builds a GET for the page held in currentPage. It appends the parsed items to
 * the messages list that the inner adapter reads, and stores the response's "next" value, whose
 * presence lets the scroll listener ask for one more page. Only one request is kept in the request
 * field: starting a new load, saving state or cancelling the progress popup cancels the running
 * one. Links inside item text call back into this fragment, which sets linkClicked so the row's
 * own click listener skips opening comments once.
 */
package com.pelrevex.battle.fragments.game.newsfeed;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.fragments.game.comment.BCommentsFragment;
import com.pelrevex.battle.fragments.game.district.BDistrictFragment;
import com.pelrevex.battle.fragments.game.medal.BMedalFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.helpers.BDateHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.helpers.BURLSpan;
import com.pelrevex.battle.helpers.BURLSpanListener;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BNewsModel;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BNewsfeedFragment extends BFragment implements BURLSpanListener {

    /**
     * 1-based page number appended to the feed URL; pull-to-refresh resets it to 1 and the scroll
     * listener raises it before each further load.
     */
    private int currentPage = 1;

    /**
     * Backing list shared with the adapter, which is built on this same list, so responses change
     * it in place and then call notifyDataSetChanged.
     */
    private ArrayList<BNewsModel> messages = new ArrayList<>();
    private NewsfeedListAdapter adapter;
    private ListView list;
    /**
     * The single current feed request; it is checked before starting, cancelling or deciding
     * mustRefresh.
     */
    private BJsonRequest request;
    private SwipeRefreshLayout swipe;
    private ProgressHUD hud;
    /**
     * Value of the response's "next" field; while it is null or empty, scrolling requests no
     * further pages.
     */
    private String nextUrl;
    /**
     * Set by the link callbacks so that the row click arriving after a link tap is consumed
     * instead of opening comments; the row listener resets it.
     */
    private boolean linkClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        swipe = (SwipeRefreshLayout) inflater.inflate(R.layout.f_newsfeed, container, false);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts from the first page, so the response clears
                // messages before adding.
                currentPage = 1;
                refresh();
            }
        });

        list = (ListView) swipe.findViewById(R.id.listView);
        adapter = new NewsfeedListAdapter(getActivity(), R.layout.v_comment_cell, R.id.listView, messages);
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only when the list is scrolled fully to the top, so
                // scrolling up inside the list does not trigger a reload.
                boolean enable = false;
                if(firstVisibleItem == 0){
                    // check if we reached the top of the list
                    View first = view.getChildAt(0);
                    // An empty list has no child, and null then counts as being at the top.
                    enable = first == null || first.getTop() == 0;
                }

                swipe.setEnabled(enable);

                // load the next page only once the previous request is done
                if(!TextUtils.isEmpty(nextUrl) && (firstVisibleItem+visibleItemCount) > (totalItemCount-10)
                        && (request == null || !request.isExecuting())){
                    // The condition above fires when the last visible row is within 10 rows of the
                    // end: with 40 rows loaded, first visible 28 and 5 visible, 33 > 30, so the
                    // next page is requested. The isExecuting check stops repeated onScroll calls
                    // from raising the page again while a load runs.
                    currentPage ++;
                    refresh();
                }
            }
        });

        BTracking.trackScreen(getScreenName());

        return swipe;
    }

    @Override
    protected String getScreenName() {
        return "Newsfeed";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A running feed request is cancelled before state is saved; after that, mustRefresh no
        // longer sees it as running.
        if(request != null && request.isExecuting()){
            request.cancel();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getContainerId() {
        return R.id.fragment_container;
    }

    @Override
    public boolean mustRefresh() {
        // True only when nothing has been loaded and no load is running, so an empty feed that is
        // already loading is not requested twice.
        return messages.isEmpty() && (request == null || !request.isExecuting());
    }

    @Override
    public void refresh(){
        super.refresh();
        // A new load replaces the one in flight, whose late answer would land on the wrong page.
        if(request != null && request.isExecuting()){
            request.cancel();
        }

        // The blocking progress popup is shown only for the first page, and any earlier popup is
        // dismissed first so only one is on screen; later pages load behind the list.
        if(currentPage == 1){
            if(hud != null){
                hud.dismiss();
            }
            // Cancelling the popup also cancels the request and stops the swipe spinner.
            hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_searching_camp), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(request != null && request.isExecuting()){
                        request.cancel();
                    }
                    swipe.setRefreshing(false);
                    hud.dismiss();
                }
            });
        }

        // The page number becomes a path segment: page 3 requests URL_NEWSFEED + "3/".
        request = new BJsonRequest(Request.Method.GET, BNetwork.URL_NEWSFEED + currentPage + "/", null, new BRequest.BAListener<JSONObject>() {
            @Override
            public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject error_body) {
                // A failed page is asked again by the next scroll.
                if(currentPage > 1){
                    currentPage --;
                }
                // The error popup is shown only while the fragment still has a fragment manager.
                FragmentManager fm = getFragmentManager();
                if(fm != null) {
                    BPopup popup = new BPopup();
                    popup.setText(error.toString());
                    popup.setRetainInstance(true);
                    popup.show(fm, "popup");
                }

                swipe.setRefreshing(false);
                // The progress popup is dismissed only while the fragment is visible, and any
                // exception from dismissing is swallowed.
                if(hud != null && isVisible()) {
                    try {
                        hud.dismiss();
                    }
                    catch (Exception e){
                        // ignore
                    }
                }
            }

            @Override
            public void onResponse(BRequest<JSONObject> request, JSONObject response) {
                // Page 1 replaces the list; later pages append to it.
                if(currentPage == 1){
                    messages.clear();
                }

                try {
                    // Items are added one by one, so if parsing fails midway, items parsed before
                    // the failure stay in the list.
                    JSONArray msgs = response.getJSONArray("newsfeed");
                    for (int i = 0; i < msgs.length(); i++) {
                        messages.add(new BNewsModel(msgs.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A missing "next" field makes getString throw, which sets nextUrl to null and
                    // ends paging.
                    nextUrl = response.getString("next");
                }
                catch (Exception e){
                    nextUrl = null;
                }

                adapter.notifyDataSetChanged();

                swipe.setRefreshing(false);

                String username = (BUserManager.currentUser == null) ? "Missing user" :  BUserManager.currentUser.username;
                // The load time measured from startTime is reported with the username, or a
                // placeholder when no user is set.
                BTracking.trackRefresh("Newsfeed refresh", username, getTime() - startTime);

                if(hud != null && isVisible()) {
                    try {
                        hud.dismiss();
                    }
                    catch (Exception e){
                        // ignore
                    }
                }
            }
        });
        request.execute();
    }

    /**
     * Adapter over the shared messages list; each row shows an item's HTML text with its link
     * spans replaced by BURLSpan, an icon, a relative date and, when the item has a comments URL,
     * its comment count.
     */
    public class NewsfeedListAdapter extends ArrayAdapter<BNewsModel> {

        public NewsfeedListAdapter(Activity activity, int resource, int textViewResourceId, ArrayList<BNewsModel> messages) {
            super(activity, resource, textViewResourceId, messages);
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // Ensure we have a view to work with
            if (row == null) {
                // Recycled rows are reused; the text, icon, date and comment count are all set
                // again below on each call.
                row = View.inflate(getActivity(), R.layout.v_news_cell, null);
            }

            // show the comments
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap on a link also reaches this listener through the text view; the link's
                    // callback has already set linkClicked, so this tap only clears the flag.
                    if(!linkClicked) {
                        BNewsModel msg = messages.get(position);
                        if (msg.commentsUrl != null) {
                            BCommentsFragment fragment = new BCommentsFragment();
                            fragment.news = msg;
                            switchTo(fragment);
                        }
                    }
                    else{
                        linkClicked = false;
                    }
                }
            };
            row.setOnClickListener(listener);

            final BNewsModel msg = messages.get(position);

            TextView nameView = (TextView) row.findViewById(R.id.name);

            TextView textView = (TextView) row.findViewById(R.id.text);
            String html = msg.message;
            // The cast relies on Html.fromHtml returning a SpannableStringBuilder. Each URLSpan is
            // swapped for a BURLSpan over the same start and end so that link taps reach this
            // fragment's click callbacks.
            SpannableStringBuilder spannable = (SpannableStringBuilder) Html.fromHtml(html);
            URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);
            for (URLSpan span : urls) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                spannable.removeSpan(span);
                span = new BURLSpan(span.getURL(), BNewsfeedFragment.this);
                spannable.setSpan(span, start, end, 0);
            }
            // LinkMovementMethod makes the spans tappable, while the click listener set on the
            // text view keeps taps outside links opening comments.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(spannable);
            textView.setClickable(true);
            textView.setOnClickListener(listener);

            ImageView iconView = (ImageView) row.findViewById(R.id.icon);
            UrlImageViewHelper.setUrlDrawable(iconView, msg.image, R.drawable.loading);

            TextView dateView = (TextView) row.findViewById(R.id.date);
            dateView.setText(BDateHelper.dateAgo(msg.date));

            TextView comView = (TextView) row.findViewById(R.id.coms);
            // Rows without a comments URL hide the count; for them the row listener does nothing.
            if(msg.commentsUrl != null) {
                comView.setText("" + msg.comments);
                comView.setVisibility(View.VISIBLE);
            }
            else{
                comView.setVisibility(View.GONE);
            }
            return row;
        }
    }

    /**
     * Opens the comments at url after 500 ms, posted on a Handler bound to the calling thread's
     * looper.
     */
    public void showComment(final String url){
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BCommentsFragment fragment = new BCommentsFragment();
                fragment.commentsUrl = url;
                switchTo(fragment);
            }
        }, 500);
    }

    @Override
    public void onDistrictClicked(String link) {
        // Setting linkClicked before navigating makes the next row click consume the flag instead
        // of opening comments.
        linkClicked = true;
        BDistrictFragment fragment = new BDistrictFragment();
        fragment.name = link;
        switchTo(fragment);
    }

    @Override
    public void onUserClicked(String link) {
        linkClicked = true;
        BPlayerFragment fragment = new BPlayerFragment();
        fragment.setUser(link);
        switchTo(fragment);
    }

    @Override
    public void onMedalClicked(String link) {
        linkClicked = true;
        BMedalFragment fragment = new BMedalFragment();
        String name = link;
        int grade = 1;
        // A link of the form "name/grade" is split: "gold/3" gives name "gold" and grade 3;
        // without a slash the grade stays 1, and segments after the grade are not used.
        if(name.contains("/")){
            String[] params = name.split("/");
            name = params[0];
            grade = Integer.parseInt(params[1]);
        }
        fragment.name = name;
        fragment.grade = grade;
        switchTo(fragment);
    }
}
