/*
 * Shows six toggles for the user's notification preferences and sends them to the server when
 * asked. Each toggle starts from the saved instance state if there is one, otherwise from the
 * shared BUserManager.currentUser model. Every change is written straight into that model.
 * onSaveInstanceState copies the model back into the bundle, and save() reads the same model
 * fields to build a PUT to the users endpoint. The server copy changes only when the save button
 * is pressed, while the in-memory model changes on every toggle.
 */
package com.pelrevex.battle.fragments.game.options.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BUserModel;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.network.BStringRequest;

import java.util.HashMap;

public class BNotificationsFragment extends BFragment {

    /**
     * Each button mirrors one boolean notification field of the current user; the buttons are
     * assigned and read only inside onCreateView.
     */
    private ToggleButton capture, lost, mine, comment, camp, friendship;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.f_options_notifs, container, false);

        // Making the root clickable lets it consume touches, so taps on empty areas do not reach
        // views underneath this fragment.
        v.setClickable(true);

        // The ternaries below dereference this model only when savedInstanceState is null, but the
        // listeners and save() always read BUserManager.currentUser, so it must be non-null while
        // this screen is shown.
        BUserModel user = BUserManager.currentUser;

        capture = (ToggleButton) v.findViewById(R.id.captureBtn);
        // setChecked runs before the listener is attached, so restoring the initial state does not
        // write back into the model; after a rotation the bundle value wins over the model.
        capture.setChecked(savedInstanceState != null ? savedInstanceState.getBoolean("capture") : user.notification_capture);
        capture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Writes the new value into the shared model at once, so onSaveInstanceState and
                // save() see it without reading the button.
                BUserManager.currentUser.notification_capture = checked;
            }
        });

        lost = (ToggleButton) v.findViewById(R.id.perteBtn);
        lost.setChecked(savedInstanceState != null ? savedInstanceState.getBoolean("lost") : user.notification_lost);
        lost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                BUserManager.currentUser.notification_lost = checked;
            }
        });

        mine = (ToggleButton) v.findViewById(R.id.mineBtn);
        mine.setChecked(savedInstanceState != null ? savedInstanceState.getBoolean("mine") : user.notification_mine);
        mine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                BUserManager.currentUser.notification_mine = checked;
            }
        });

        comment = (ToggleButton) v.findViewById(R.id.commentBtn);
        comment.setChecked(savedInstanceState != null ? savedInstanceState.getBoolean("comment") : user.notification_comment);
        comment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                BUserManager.currentUser.notification_comment = checked;
            }
        });

        camp = (ToggleButton) v.findViewById(R.id.wallBtn);
        camp.setChecked(savedInstanceState != null ? savedInstanceState.getBoolean("camp") : user.notification_camp);
        camp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                BUserManager.currentUser.notification_camp = checked;
            }
        });

        friendship = (ToggleButton) v.findViewById(R.id.friendBtn);
        // This bundle key must match the one written in onSaveInstanceState letter for letter,
        // otherwise getBoolean returns false and the toggle restores unchecked.
        friendship.setChecked(savedInstanceState != null ? savedInstanceState.getBoolean("friensdhip") : user.notification_friendship);
        friendship.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                BUserManager.currentUser.notification_friendship = checked;
            }
        });

        // Pressing save sends whatever the model holds at that moment, including every toggle
        // changed since the last save.
        v.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        BTracking.trackScreen(getScreenName());

        return v;
    }

    @Override
    protected String getScreenName() {
        return "Notifications settings";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State is taken from the model rather than from the buttons, which works because every
        // listener keeps the model equal to its button.
        BUserModel u = BUserManager.currentUser;
        outState.putBoolean("capture", u.notification_capture);
        outState.putBoolean("lost", u.notification_lost);
        outState.putBoolean("mine", u.notification_mine);
        outState.putBoolean("comment", u.notification_comment);
        outState.putBoolean("camp", u.notification_camp);
        outState.putBoolean("friensdhip", u.notification_friendship);
    }

    private void save() {
        HashMap<String, String> params = new HashMap<String, String>();

        BUserModel user = BUserManager.currentUser;
        // A checked option is sent as "1" and an unchecked one as an empty string, so all six keys
        // are present in every request.
        params.put("notif_capture", user.notification_capture ? "1" : "");
        params.put("notif_lost", user.notification_lost ? "1" : "");
        params.put("notif_mine", user.notification_mine ? "1" : "");
        params.put("notif_comment", user.notification_comment ? "1" : "");
        params.put("notif_camp", user.notification_camp ? "1" : "");
        params.put("notif_friendship", user.notification_friendship ? "1" : "");

        // Both outcomes only show a toast through the application context, which outlives the
        // fragment if the response arrives after it is gone; the model is not rolled back on
        // failure.
        BStringRequest request = new BStringRequest(Request.Method.PUT, BNetwork.URL_USERS, params, new BRequest.BAListener<String>() {
            @Override
            public void onErrorResponse(BRequest<String> request, VolleyError error, String data) {
                Toast.makeText(BApplication.sharedApplication, R.string.notifs_save_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(BRequest<String> request, String data) {
                Toast.makeText(BApplication.sharedApplication, R.string.notifs_save_success, Toast.LENGTH_SHORT).show();
            }
        });
        request.execute();
    }
}
