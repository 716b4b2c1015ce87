/*
 * Shows one button for each action in the ACTIONS extra, plus a cancel button, and reports the
 * choice by broadcast. Each action string is parsed as a BCheckinActionModel only to label its
 * button. Picking an action sends ACTION_CHOOSED with all the launch extras plus ACTION_VALUE, the
 * button's position. Cancel sends ACTION_DONE with the launch extras unchanged. Either button
 * finishes the activity.
 */
package com.pelrevex.battle.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.pelrevex.battle.R;
import com.pelrevex.battle.model.BCheckinActionModel;

public class WidgetPopUpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android throws if a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.a_widget_popup);
        LinearLayout buttonsContainer = (LinearLayout) findViewById(R.id.buttonsContainer);
        String[] actions = getIntent().getStringArrayExtra("com.pelrevex.battle.widget.BattleWidgetProvider.ACTIONS");
        for (int i = 0; i < actions.length; ++i) {
            // The index is copied into a final local so each listener keeps its own position; with
            // three actions, the buttons send 0, 1 and 2.
            final int index = i;
            BCheckinActionModel model = new Gson().fromJson(actions[i], BCheckinActionModel.class);
            Button btn = new Button(this);
            btn.setText(model.name);
            // View ids 0 to n-1 match the action positions.
            btn.setId(i);
            buttonsContainer.addView(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_CHOOSED");
                    // Reusing the launch extras returns everything the launcher supplied, along
                    // with the chosen index.
                    Bundle extras = getIntent().getExtras();
                    extras.putInt("com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_VALUE", index);
                    intent.putExtras(extras);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    finish();
                }
            });
        }
        Button cancelBtn = new Button(this);
        cancelBtn.setText(android.R.string.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends ACTION_DONE, the same broadcast the action services send when a
                // request ends, and adds no ACTION_VALUE.
                final Intent doneIntent = new Intent("com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_DONE");
                doneIntent.putExtras(getIntent().getExtras());
                doneIntent.setPackage(getPackageName());
                sendBroadcast(doneIntent);
                finish();
            }
        });
        // Cancel is added last, so it follows all the action buttons.
        buttonsContainer.addView(cancelBtn);
    }
}
