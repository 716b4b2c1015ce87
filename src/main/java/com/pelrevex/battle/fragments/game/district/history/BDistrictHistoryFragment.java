/*
 * Shows one district's capture history as a pull-to-refresh list. refresh() fetches a JSON array
 * from the captures URL built from the encoded district name. It turns each element into a
 * BNewsModel in the shared messages list and then tells the adapter to redraw. The adapter
 * rewrites the links in each message into BURLSpans that call back into this fragment, which opens
 * a district, player or medal screen. A tap elsewhere on a row opens that entry's comments when it
 * has any. name must be set by the caller before the view is built, or it is restored from saved
 * state.
 */
package com.pelrevex.battle.fragments.game.district.history;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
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
import com.pelrevex.battle.helpers.BHtmlHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.helpers.BURLSpan;
import com.pelrevex.battle.helpers.BURLSpanListener;
import com.pelrevex.battle.model.BNewsModel;
import com.pelrevex.battle.network.BJsonArrayRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class BDistrictHistoryFragment extends BFragment implements BURLSpanListener {
    public String name;

    private SwipeRefreshLayout swipe;
    private ListView list;
    /**
     * The same list object is handed to the adapter, so clearing and filling it in onResponse
     * shows up once notifyDataSetChanged is called.
     */
    private ArrayList<BNewsModel> messages = new ArrayList<BNewsModel>();
    private CapturesListAdapter adapter;
    private BJsonArrayRequest request;
    private ProgressHUD hud;
    /**
     * Set by the three link callbacks below. The next row or text click then only clears it,
     * instead of also opening the comments screen.
     */
    private boolean linkClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The inflated root is the SwipeRefreshLayout itself, and it is returned as the fragment's
        // view.
        swipe = (SwipeRefreshLayout) inflater.inflate(R.layout.f_report, container, false);
        swipe.setClickable(true);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        list = (ListView)swipe.findViewById(R.id.listView);
        // getView never calls super and inflates v_news_cell itself, so the layout and text view
        // ids passed here are only stored by ArrayAdapter.
        adapter = new CapturesListAdapter(getActivity(), R.layout.v_comment_cell, R.id.listView, messages);
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // only allow pull-to-refresh when the list is scrolled to the very top
                swipe.setEnabled(firstVisibleItem == 0
                        && (view.getChildAt(0) == null || view.getChildAt(0).getTop() == 0));
            }
        });

        // A caller sets name before showing the fragment; after recreation it is read back from
        // the key written in onSaveInstanceState.
        if(name == null) {
            name = savedInstanceState.getString("name");
        }

        BTracking.trackScreen(getScreenName());

        return swipe;
    }

    @Override
    protected String getScreenName() {
        return "District's history";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateView restore the district name when the fragment is recreated.
        outState.putString("name", name);
    }

    @Override
    public boolean mustRefresh() {
        // Asks for a load only when nothing is shown yet and no request is in flight, so an open
        // screen with data or a pending fetch is not reloaded.
        return messages.isEmpty() && (request == null || !request.isExecuting());
    }

    @Override
    public void refresh() {
        super.refresh();

        String msg = BApplication.getStr(R.string.hud_loading_captures);
        // The HUD can be cancelled. Cancelling stops a running request, ends the swipe spinner and
        // closes the HUD, so no response is applied afterwards.
        hud = ProgressHUD.show(getActivity(), msg, true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(request != null && request.isExecuting()) {
                    request.cancel();
                }
                swipe.setRefreshing(false);
                hud.dismiss();
            }
        });

        // The URL is URL_CAPTURES followed by the encoded district name and a trailing slash.
        request = new BJsonArrayRequest(Request.Method.GET, BNetwork.URL_CAPTURES + BHtmlHelper.encode(name) + "/", null, new BRequest.BAListener<JSONArray>() {

            @Override
            public void onErrorResponse(BRequest<JSONArray> r, VolleyError error, JSONArray responseString) {

                // stop refreshing layout
                swipe.setRefreshing(false);

                // show a popup
                BPopup popup = new BPopup();
                // The error is shown as its raw toString text, and the existing list is left as it
                // was.
                popup.setText(error.toString());
                popup.setRetainInstance(true);
                popup.show(getFragmentManager(), "popup");

                // dismiss progress dialog
                if(hud != null){
                    hud.dismiss();
                }
            }

            @Override
            public void onResponse(BRequest<JSONArray> r, JSONArray object) {

                // Cleared first so that a refresh replaces the rows instead of appending to them.
                messages.clear();

                // populate the messages array
                try {
                    for (int i = 0; i < object.length(); i++) {
                        // Each element has its own try, so one bad element is skipped and the rest
                        // are still added. For example, if element 2 of 5 fails, 4 rows are shown.
                        try {
                            messages.add(new BNewsModel(object.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                updateDisplay();

                // stop refreshing layout
                swipe.setRefreshing(false);

                // tracking
                BTracking.trackRefresh("District's history refresh", name, getTime() - startTime);

                // dismiss progress dialog
                if(hud != null){
                    hud.dismiss();
                }
            }
        });

        request.execute();
    }

    @Override
    protected void updateDisplay() {
        // Only redraws from messages; the list itself is filled by onResponse.
        adapter.notifyDataSetChanged();
    }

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

        BPlayerFragment f = new BPlayerFragment();
        f.setUser(name);

        switchTo(f);
    }

    @Override
    public void onMedalClicked(String name) {
        linkClicked = true;

        BMedalFragment f = new BMedalFragment();

        // A medal link may carry a grade after a slash. For example, "x/3" opens medal "x" at
        // grade 3, while "x" opens grade 1.
        int grade = 1;
        if(name.contains("/")){
            String[] values = name.split("/");

            name = values[0];
            grade = Integer.parseInt(values[1]);
        }

        f.name = name;
        f.grade = grade;

        switchTo(f);
    }

    /**
     * Builds each row from messages by position.
     */
    public class CapturesListAdapter extends ArrayAdapter<BNewsModel> {

        public CapturesListAdapter(Activity activity, int resource, int textViewResourceId, ArrayList<BNewsModel> objects) {
            super(activity, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as they are; all their content and listeners are set again
            // below.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.v_news_cell, null);
            }

            // Shared by the row and its text view, so a tap on either opens the comments of the
            // entry at this position.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!linkClicked) {

                        BNewsModel m = messages.get(position);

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

            convertView.setOnClickListener(clickListener);

            BNewsModel m = messages.get(position);

            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView tv = (TextView) convertView.findViewById(R.id.text);

            // Each URLSpan is replaced by a BURLSpan over the same start and end, with this
            // fragment as its listener, so link taps reach onDistrictClicked, onUserClicked or
            // onMedalClicked.
            SpannableStringBuilder strBuilder = (SpannableStringBuilder) Html.fromHtml(m.message);
            URLSpan[] urls = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
            for (URLSpan span : urls) {
                int start = strBuilder.getSpanStart(span);
                int end = strBuilder.getSpanEnd(span);
                strBuilder.removeSpan(span);
                span = new BURLSpan(span.getURL(), BDistrictHistoryFragment.this);
                strBuilder.setSpan(span, start, end, 0);
            }

            // LinkMovementMethod lets the spans receive taps. The click listener on the text view
            // keeps taps outside links opening the comments.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(strBuilder);
            tv.setClickable(true);
            tv.setOnClickListener(clickListener);

            // display icon
            ImageView iv = (ImageView)convertView.findViewById(R.id.icon);
            // The icon is loaded from m.image, with the loading drawable shown until it arrives.
            UrlImageViewHelper.setUrlDrawable(iv, m.image, R.drawable.loading);

            TextView date = (TextView) convertView.findViewById(R.id.date);
            date.setText(BDateHelper.dateAgo(m.date));

            // display the number of comments
            TextView coms = (TextView) convertView.findViewById(R.id.coms);
            // Uses the same test as the click listener: the count is shown only for entries that
            // can open comments.
            if(m.commentsUrl != null){
                coms.setText(m.comments + "");
                coms.setVisibility(View.VISIBLE);
            }else{
                coms.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

}
