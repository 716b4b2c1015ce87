/*
 * Shows the help screen. Two buttons switch between the rules panel and the FAQ panel, showing one
 * and hiding the other. Two more buttons ask the hosting BGameActivity to open the tutorial or the
 * map through its menu handler. The host must be a BGameActivity, because the activity is cast to
 * it.
 */
package com.pelrevex.battle.fragments.game.help;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.model.MenuModel;

public class BHelpFragment extends Fragment {

    private View rules;
    private View faq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.f_help, container, false);

        rules = v.findViewById(R.id.rules);
        faq = v.findViewById(R.id.faq);

        // Each panel button shows one view and hides the other, so after a tap only the chosen
        // panel is visible.
        v.findViewById(R.id.help_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rules.setVisibility(View.VISIBLE);
                faq.setVisibility(View.GONE);
            }
        });

        v.findViewById(R.id.faq_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rules.setVisibility(View.GONE);
                faq.setVisibility(View.VISIBLE);
            }
        });

        // The cast means this fragment works only inside a BGameActivity; any other host throws a
        // ClassCastException on tap.
        v.findViewById(R.id.tutoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BGameActivity)getActivity()).onMenuClicked(MenuModel.MenuType.TUTORIAL);
            }
        });

        v.findViewById(R.id.checkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BGameActivity)getActivity()).onMenuClicked(MenuModel.MenuType.MAP);
            }
        });

        BTracking.trackScreen(getScreenName());

        return v;
    }

    /**
     * The name sent to BTracking when the view is created.
     */
    private String getScreenName() {
        return "Help";
    }

}
