/*
 * A pull-to-refresh screen that shows one news message, with its image and age, above the list of
 * its comments; from it the user can post a comment, delete a deletable one through a long-press
 * context menu, and follow links in the message. refresh fetches JSON from commentsUrl, rebuilds
 * messages, builds news from the response when none was given, and then calls updateDisplay.
 * Posting and deleting each send their own request and call refresh on success. selectedCell
 * carries the long-pressed position from the long-click listener to onContextItemSelected.
 */
package com.pelrevex.battle.fragments.game.comment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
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
import com.pelrevex.battle.fragments.game.district.BDistrictFragment;
import com.pelrevex.battle.fragments.game.medal.BMedalFragment;
import com.pelrevex.battle.fragments.game.player.BPlayerFragment;
import com.pelrevex.battle.helpers.BDateHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.helpers.BURLSpan;
import com.pelrevex.battle.helpers.BURLSpanListener;
import com.pelrevex.battle.model.BCommentModel;
import com.pelrevex.battle.model.BNewsModel;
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

public class BCommentsFragment extends BFragment implements BURLSpanListener {
    /**
     * Path appended to BNetwork.URL_API both for fetching and for posting; refresh overwrites it
     * from news whenever news is set, so it only has to be set directly when no news is given.
     */
    public String commentsUrl;

    /**
     * The fetch in flight, if any; mustRefresh, onSaveInstanceState and the HUD's cancel handler
     * all check whether it is still executing.
     */
    private BJsonRequest request;
    /**
     * Progress dialog shared by fetch, post and delete; each new operation replaces the reference,
     * so callbacks dismiss whichever HUD is current.
     */
    private ProgressHUD hud;
    private SwipeRefreshLayout swipe;
    private ImageView image;
    private TextView message;
    private TextView date;
    private EditText input;
    private ListView list;
    /**
     * Adapter position recorded on a long press of a deletable comment and read back when the
     * context menu item is picked.
     */
    private int selectedCell;
    /**
     * Backing list shared with the adapter; each successful fetch clears and refills it, and
     * updateDisplay then notifies the adapter.
     */
    private ArrayList<BCommentModel> messages = new ArrayList<BCommentModel>();
    private CommentListAdapter adapter;
    /**
     * When null, the first successful fetch builds it from the response's message object;
     * updateDisplay dereferences it, so it must be non-null before anything is displayed.
     */
    public BNewsModel news = null;

    /**
     * Rows are read by position from the fragment's messages list, which is the same list given to
     * super, so getItem and getView agree.
     */
    public class CommentListAdapter extends ArrayAdapter<BCommentModel> {
        public CommentListAdapter(Activity context, int resource, int textViewResourceId,
                ArrayList<BCommentModel> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as it is, and a new one is inflated only when none is
            // supplied.
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.v_comment_cell, null);
            }

            BCommentModel comment = messages.get(position);

            TextView message = (TextView) view.findViewById(R.id.text);
            message.setText(comment.message);
            View color = view.findViewById(R.id.color);
            color.setBackgroundColor(comment.color);
            ImageView image = (ImageView) view.findViewById(R.id.avatar);
            UrlImageViewHelper.setUrlDrawable(image, comment.imageUrl, R.drawable.loading);
            TextView date = (TextView) view.findViewById(R.id.date);
            // The date line joins the author's name and the relative age from BDateHelper,
            // separated by a dash.
            date.setText(comment.username + " - " + BDateHelper.dateAgo(comment.date));

            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        swipe = (SwipeRefreshLayout) inflater.inflate(R.layout.f_news, container, false);
        swipe.setClickable(true);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        image = (ImageView) swipe.findViewById(R.id.icon);
        message = (TextView) swipe.findViewById(R.id.text);
        date = (TextView) swipe.findViewById(R.id.date);
        input = (EditText) swipe.findViewById(R.id.input);
        list = (ListView) swipe.findViewById(R.id.list);

        adapter = new CommentListAdapter(getActivity(), R.layout.v_comment_cell, R.id.listView, messages);
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The pull gesture is enabled only when the list sits at its very top, meaning
                // item 0 is first and its top is at 0, or the list has no child. If row 0 has
                // scrolled up to a top of -20, swipe is disabled, so dragging down scrolls the
                // list instead of starting a refresh.
                swipe.setEnabled(firstVisibleItem == 0 && (view.getChildAt(0) == null || view.getChildAt(0).getTop() == 0));
            }
        });
        list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // For a deletable comment the long press goes on to the context menu, whose
                // handler deletes the comment at the stored position.
                BCommentModel comment = adapter.getItem(position);
                if (comment.delete) {
                    selectedCell = position;
                }
                // Consume the event for non-deletable comments so no context menu appears
                return !comment.delete;
            }
        });
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BCommentModel comment = adapter.getItem(position);
                // A tap on any comment opens its author's player screen.
                BPlayerFragment player = new BPlayerFragment();
                player.setUser(comment.username);
                switchTo(player);
            }
        });
        list.setOnCreateContextMenuListener(new AdapterView.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu has a single entry, so onContextItemSelected does not check which item
                // was picked.
                menu.add("Supprimer message");
            }
        });
        View send = swipe.findViewById(R.id.sendBtn);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = input.getText().toString();
                // Empty input sends nothing, but text made only of spaces still passes this length
                // check.
                if (msg.length() > 0) {
                    sendComment(msg);
                }
            }
        });

        BTracking.trackScreen(getScreenName());

        return swipe;
    }

    @Override
    protected String getScreenName() {
        return "Comments";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the position saved at long press; returning false leaves the selection open to
        // other handlers.
        BCommentModel comment = messages.get(selectedCell);
        deleteComment(comment);
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        // An in-flight fetch is stopped when state is saved.
        if (null != request && request.isExecuting())
            request.cancel();

        super.onSaveInstanceState(b);
    }

    @Override
    public boolean mustRefresh() {
        // A reload is needed only when nothing has been loaded and no fetch is running; an empty
        // list with a request executing gives false.
        return messages.isEmpty() && !(null != request && request.isExecuting());
    }

    @Override
    public void refresh() {
        super.refresh();

        // A set news object takes precedence over a commentsUrl assigned directly.
        if (news != null) {
            commentsUrl = news.commentsUrl;
        }

        // The HUD is cancelable: cancelling stops a running fetch, stops the swipe spinner and
        // closes the HUD.
        hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_searching_comment), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != request && request.isExecuting())
                            request.cancel();
                        swipe.setRefreshing(false);
                        hud.dismiss();
                    }
                });

        // A GET with no body against URL_API plus commentsUrl; its callbacks rebuild the list or
        // show the error in a popup.
        request = new BJsonRequest(Request.Method.GET, BNetwork.URL_API + commentsUrl, null,
                new BRequest.BAListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject response) {
                        swipe.setRefreshing(false);
                        BPopup popup = new BPopup();
                        popup.setText(error.toString());
                        popup.setRetainInstance(true);
                        popup.show(getFragmentManager(), "popup");

                        // The HUD is dismissed only while the fragment is visible, and any
                        // exception from dismissing is ignored.
                        if (hud != null && BCommentsFragment.this.isVisible()) {
                            try {
                                hud.dismiss();
                            } catch (Exception e) {}
                        }
                    }

                    @Override
                    public void onResponse(BRequest<JSONObject> request, JSONObject response) {
                        // The list is cleared before parsing, so a response with no comments array
                        // leaves it empty.
                        messages.clear();

                        JSONArray comments = null;
                        try {
                            // news and the comments array are read in the same try block, so a
                            // JSONException while building news also skips reading the comments.
                            if (news == null) {
                                news = new BNewsModel(response.getJSONObject("message"));
                            }
                            comments = response.getJSONArray("comments");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (null != comments) {
                            // Each comment is parsed on its own, so one malformed entry is skipped
                            // without losing the rest.
                            for (int i = 0; i < comments.length(); i++) {
                                try {
                                    messages.add(new BCommentModel(comments.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        updateDisplay();
                        swipe.setRefreshing(false);
                        // Reports the time from startTime to now for this refresh.
                        BTracking.trackRefresh("Comments refresh", news.message, getTime() - startTime);

                        if (hud != null && BCommentsFragment.this.isVisible()) {
                            try {
                                hud.dismiss();
                            } catch (Exception e) {}
                        }
                    }
                });
        request.execute();
    }

    @Override
    protected void updateDisplay() {
        String text = news.message;
        SpannableStringBuilder strBuilder = (SpannableStringBuilder) Html.fromHtml(text);
        URLSpan[] urls = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
        // Replace plain link spans with in-app spans routed to this fragment
        for (URLSpan span : urls) {
            // Span bounds must be read before removeSpan, since a removed span no longer has a
            // start or end in the builder.
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            strBuilder.removeSpan(span);
            span = new BURLSpan(span.getURL(), BCommentsFragment.this);
            strBuilder.setSpan(span, start, end, 0);
        }
        // Without LinkMovementMethod the replaced spans would not react to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setText(strBuilder);

        UrlImageViewHelper.setUrlDrawable(image, news.image, R.drawable.loading);
        date.setText(BDateHelper.dateAgo(news.date));
        // The list itself is redrawn from messages, which onResponse has just refilled.
        adapter.notifyDataSetChanged();
    }

    private void sendComment(String message) {
        // This HUD cannot be cancelled, so it stays up until the post succeeds or fails.
        hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_sending_comment), true, false, null);
        HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("message", message);
        // Posts to commentsUrl, which refresh takes from news when there is one.
        BStringRequest request = new BStringRequest(Request.Method.POST, BNetwork.URL_API + commentsUrl, params,
                new BRequest.BAListener<String>() {
                    @Override
                    public void onErrorResponse(BRequest<String> request, VolleyError error, String response) {
                        BPopup popup = new BPopup();
                        popup.setText(error.toString());
                        popup.setRetainInstance(true);
                        popup.show(getFragmentManager(), "popup");
                        if (hud != null && BCommentsFragment.this.isVisible()) {
                            try {
                                hud.dismiss();
                            } catch (Exception e) {}
                        }
                    }

                    @Override
                    public void onResponse(BRequest<String> request, String response) {
                        // The input is cleared only on success, so after an error the typed text
                        // stays for another try; the refresh then reloads the list with the new
                        // comment.
                        input.setText("");
                        if (hud != null && BCommentsFragment.this.isVisible()) {
                            try {
                                hud.dismiss();
                            } catch (Exception e) {}
                        }
                        refresh();
                    }
                });
        request.execute();
    }

    private void deleteComment(BCommentModel comment) {
        hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_deleting_comment), true, false, null);
        // A DELETE with no body to URL_COMMENTS plus the comment id and a trailing slash, so id 42
        // targets URL_COMMENTS + "42/".
        BStringRequest request = new BStringRequest(Request.Method.DELETE, BNetwork.URL_COMMENTS + comment.id + "/",
                null, new BRequest.BAListener<String>() {
                    @Override
                    public void onErrorResponse(BRequest<String> request, VolleyError error, String response) {
                        BPopup popup = new BPopup();
                        popup.setText(error.toString());
                        popup.setRetainInstance(true);
                        popup.show(getFragmentManager(), "popup");
                        if (hud != null)
                            hud.dismiss();
                    }

                    @Override
                    public void onResponse(BRequest<String> request, String response) {
                        if (hud != null)
                            hud.dismiss();
                        // Reloading after a successful delete removes the deleted comment from the
                        // list.
                        refresh();
                    }
                });
        request.execute();
    }

    @Override
    public void onDistrictClicked(String district) {
        // A district link opens the district screen with the link text as its name.
        BDistrictFragment fragment = new BDistrictFragment();
        fragment.name = district;
        switchTo(fragment);
    }

    @Override
    public void onUserClicked(String user) {
        BPlayerFragment fragment = new BPlayerFragment();
        fragment.setUser(user);
        switchTo(fragment);
    }

    @Override
    public void onMedalClicked(String medal) {
        BMedalFragment fragment = new BMedalFragment();

        // A medal link may carry a grade as "name/grade"
        String name;
        int grade;
        // For "speed/2" the name is speed and the grade 2, while a plain "speed" gets grade 1;
        // only the first two parts are used, and a non-numeric grade makes parseInt throw
        // NumberFormatException.
        if (medal.contains("/")) {
            String[] ss = medal.split("/");
            name = ss[0];
            grade = Integer.parseInt(ss[1]);
        } else {
            name = medal;
            grade = 1;
        }
        fragment.name = name;
        fragment.grade = grade;
        switchTo(fragment);
    }
}
