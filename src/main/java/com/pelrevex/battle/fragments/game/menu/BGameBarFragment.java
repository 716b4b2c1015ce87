/*
 * Draws the top game bar from the static BUserManager.currentUser: pseudo, avatar, five hearts for
 * lives, score, camp name and camp colour. Taps on the menu button and the avatar go to listener
 * when one is set. Taps on a heart open the market through the host activity, which must be a
 * BGameActivity. refresh() runs on every start and again after refreshUser's model refresh reports
 * back. While the fragment is added but has no view yet, it retries every second.
 */
package com.pelrevex.battle.fragments.game.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BUserModel;
import com.pelrevex.battle.model.MenuModel;
import com.pelrevex.battle.network.BNetwork;

public class BGameBarFragment extends Fragment implements BUserModel.BUserModelRefreshListener {

    /**
     * May be null. Taps on the button and the avatar are then ignored.
     */
    public BGameBarListener listener;

    private View btn;
    private ImageView avatar;
    private ImageView heart1, heart2, heart3, heart4, heart5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_game_bar, container, false);

        btn = v.findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BGameActivity) getActivity()).hideKeyboard();
                if (listener != null) {
                    listener.onShowMenu(BGameBarFragment.this);
                } 
            }
        });

        avatar = (ImageView) v.findViewById(R.id.avatar);
        avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAvatarClicked(BGameBarFragment.this);
                } 
            }
        });

        BUserModel currentUser = BUserManager.currentUser;

        TextView pseudo = (TextView) v.findViewById(R.id.pseudo);
        // A restored name takes precedence over the current user. The pseudo is set only here and
        // not in refresh(), so it changes only when the view is created again.
        if (savedInstanceState != null) {
            pseudo.setText(savedInstanceState.getString("username"));

        } else if (currentUser != null) {
            pseudo.setText(currentUser.username);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Redraws the bar each time the fragment starts, so the lives and score are current when
        // it becomes visible.
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Nothing is saved without a user, so on restore the label gets whatever getString returns
        // for the missing key.
        if (BUserManager.currentUser != null) {
        	outState.putString("username", BUserManager.currentUser.username);
        }
    }

    public void refreshUser() {
        if (BUserManager.currentUser != null) {
            // The fragment is its own listener, so onUserRefreshDone redraws the bar when the
            // model's refresh finishes.
            BUserManager.currentUser.refresh(this);
        }
    }

    @Override
    public void onUserRefreshDone(BUserModel user) {
        refresh();
    }

    private void refresh() {
        BUserModel currentUser = BUserManager.currentUser;
        View v = getView();
        // With no user there is nothing to draw, and no retry is scheduled.
        if (currentUser == null) return;
        
        // A bar whose screen is gone has nothing to draw.
        if (v == null && !isAdded()) return;

        // View not created yet: try again later
        if (v == null) {
            // Tries again after 1000 ms. This repeats every second until a view exists or the
            // fragment is no longer added.
            BApplication.runDelayed(new Runnable() {

                @Override
                public void run() {
                    refresh();
                }
            }, 1000);
            return;
        }

        View.OnClickListener clic = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BGameActivity) getActivity()).onMenuClicked(MenuModel.MenuType.MARKET);
            }
        };

        heart1 = (ImageView) v.findViewById(R.id.life1);
        // Heart n is lit when life is greater than n-1. With a life of 3, hearts 1 to 3 are lit
        // and heart 4 is off.
        heart1.setImageResource((currentUser.life > 0) ? R.drawable.heart : R.drawable.heart_off);
        heart1.setOnClickListener(clic);

        heart2 = (ImageView) v.findViewById(R.id.life2);
        heart2.setImageResource((currentUser.life > 1) ? R.drawable.heart : R.drawable.heart_off);
        heart2.setOnClickListener(clic);

        heart3 = (ImageView) v.findViewById(R.id.life3);
        heart3.setImageResource((currentUser.life > 2) ? R.drawable.heart : R.drawable.heart_off);
        heart3.setOnClickListener(clic);

        heart4 = (ImageView) v.findViewById(R.id.life4);
        heart4.setImageResource((currentUser.life > 3) ? R.drawable.heart : R.drawable.heart_off);
        heart4.setOnClickListener(clic);

        heart5 = (ImageView) v.findViewById(R.id.life5);
        // The fifth heart is lit above 4 lives. Otherwise it shows as off if maxLife is above 4,
        // or as the buy icon if not. With a life of 3 and a maxLife of 4 it shows heart_buy.
        heart5.setImageResource(
            (currentUser.life > 4) ? R.drawable.heart : (
                (currentUser.maxLife > 4) ? R.drawable.heart_off : R.drawable.heart_buy
            )
        );
        heart5.setOnClickListener(clic);

        UrlImageViewHelper.setUrlDrawable(avatar, BNetwork.buildImageUrl(currentUser.avatar), R.drawable.avatar);

        TextView points = (TextView) v.findViewById(R.id.points);
        // The score is put into the format string held in the game_bar_score resource.
        points.setText(String.format(BApplication.getStr(R.string.game_bar_score), currentUser.score));

        TextView camp = (TextView) v.findViewById(R.id.camp);
        camp.setText(currentUser.camp);

        View back = v.findViewById(R.id.camp_color);
        back.setBackgroundColor(currentUser.color);
    }
}
