/*
 * Shows one medal loaded from the server for the public name and grade set on the fragment: its
 * picture, title and description, a map of its shapes and place markers, and a list of its
 * conditions. refresh() sends a GET request behind a cancellable progress HUD. A successful
 * response becomes a BMedalModel, and updateDisplay() then fills the views, redraws the map,
 * rebuilds the list and shows whichever tab is checked. Markers come later, when the model calls
 * onImagesLoaded after loadImages. Every lifecycle call the fragment receives is passed on to the
 * MapView.
 */
package com.pelrevex.battle.fragments.game.medal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.fragments.game.district.BDistrictFragment;
import com.pelrevex.battle.helpers.BHtmlHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.model.BMedalConditionModel;
import com.pelrevex.battle.model.BMedalModel;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;

import java.util.ArrayList;

import org.json.JSONObject;

public class BMedalFragment extends BFragment implements BMedalModel.BMedalModelListener {

    private MapView map;
    private ListView list;

    /**
     * name and grade must be set before refresh(), because both go into the request path.
     */
    public String name;
    public int grade = 1;
    private BPMedalAdapter adapter;

    private ProgressHUD hud;
    private BJsonRequest request;
    /**
     * Stays null until the first successful response. The adapter, updateDisplay and
     * onImagesLoaded all dereference it, so they can only run after it is set.
     */
    private BMedalModel medal = null;

    private ImageView picture;
    private TextView title;
    private TextView description;

    private View basic;
    private RadioGroup tabs;
    private Button listBtn, basicBtn, mapBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.f_medal, container, false);
        v.setClickable(true);

        basic = v.findViewById(R.id.index);

        picture = (ImageView) v.findViewById(R.id.result);
        title = (TextView) v.findViewById(R.id.title);
        description = (TextView) v.findViewById(R.id.description);

        map = (MapView) v.findViewById(R.id.map);
        // MapView needs the host's lifecycle calls passed on to it, and onCreate has to come
        // before getMapAsync. The same applies to onResume, onPause, onDestroy,
        // onSaveInstanceState and onLowMemory below.
        map.onCreate(savedInstanceState);
        map.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {

                googleMap.setMyLocationEnabled(true);
                googleMap.setBuildingsEnabled(true);

                UiSettings settings = googleMap.getUiSettings();

                settings.setMapToolbarEnabled(false);
                settings.setMyLocationButtonEnabled(false);
            }
        });

        list = (ListView) v.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list only gets an adapter in updateDisplay, so a row can only be clicked
                // once adapter exists.
                BMedalConditionModel m = adapter.getItem(position);

                BDistrictFragment f = new BDistrictFragment();
                // TextUtils.isEmpty is true for null or "", so a condition with no district opens
                // the district page under the condition's own name.
                f.name = !TextUtils.isEmpty(m.district) ? m.district : m.name;

                switchTo(f);
            }
        });

        mapBtn = (Button) v.findViewById(R.id.map_btn);
        mapBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                displayMap();
            }
        });

        basicBtn = (Button) v.findViewById(R.id.intro_btn);
        basicBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                displayMedal();
            }
        });

        listBtn = (Button) v.findViewById(R.id.list_btn);
        listBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                displayList();
            }
        });

        BTracking.trackScreen(getScreenName());
        // updateDisplay reads the checked button of this group to pick which panel to show again.
        tabs = (RadioGroup) v.findViewById(R.id.tabs);
        return v;
    }

    @Override protected String getScreenName() {
        return "Medal";
    }

    @Override
    public void onResume() {
        super.onResume();

        map.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        map.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        map.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        map.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        map.onLowMemory();
    }

    @Override
    public boolean mustRefresh() {
        // True only while nothing is loaded and no fetch is running, so a pending request is never
        // duplicated and a loaded medal is never fetched again.
        return medal == null && (request == null || !request.isExecuting());
    }

    @Override
    public void refresh() {
        super.refresh();

        // Cancelling the HUD stops a running request and dismisses the HUD. medal stays null, so
        // mustRefresh allows another try.
        hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_loading_medal), true, true, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                if (request != null && request.isExecuting()) {
                    request.cancel();
                }

                hud.dismiss();
            }
        });

        // The path is URL_MEDAL, then the encoded name, then "/" and the grade and "/". With the
        // default grade of 1 it ends in "/1/".
        request = new BJsonRequest(
                Request.Method.GET,
                BNetwork.URL_MEDAL + BHtmlHelper.encode(name) + "/" + grade  + "/",
                null,
                new BRequest.BAListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject json) {
                        // On failure medal is left null, so once the request stops running
                        // mustRefresh returns true again.
                        BPopup popup = new BPopup();
                        popup.setText(error.toString());
                        popup.setRetainInstance(true);
                        popup.show(getFragmentManager(), "popup");

                        if (hud != null) hud.dismiss();
                    }

                    @Override
                    public void onResponse(BRequest<JSONObject> request, JSONObject json) {
                        // The image URL and the conditions are parsed in separate try blocks. A
                        // missing or malformed "image" key still lets the conditions load, and the
                        // reverse also holds.
                        medal = new BMedalModel(json);

                        try {
                            medal.imageUrlHighRes = BNetwork.buildImageUrl(json.getString("image"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            medal.updateConditions(json.getJSONArray("conditions"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        updateDisplay();

                        // The elapsed time is measured from startTime, which the base class sets.
                        BTracking.trackRefresh("Medal refresh", name, getTime() - startTime);
                        if (hud != null) hud.dismiss();
                    }
                }
                );

        request.execute();
    }

    @Override
    protected void updateDisplay() {
        // Shows the loading drawable until the high-resolution image arrives.
        UrlImageViewHelper.setUrlDrawable(picture, medal.imageUrlHighRes, R.drawable.loading_reward);
        title.setText(medal.name);
        description.setText(medal.description);
        // Runs once the map is ready, possibly after this method has returned.
        map.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                // A resume redraws: the shapes and markers drawn before go first.
                googleMap.clear();
                // Passes this fragment as the listener, so onImagesLoaded adds the markers later.
                // They land after the clear above, while the shapes are drawn right away.
                medal.loadImages(BMedalFragment.this);

                ArrayList<PolygonOptions> shapes = medal.exportShapes();
                for (PolygonOptions shape : shapes) {
                    googleMap.addPolygon(shape);
                }
            }
        });

        // A new adapter is built on every update so the list matches the conditions just parsed.
        adapter = new BPMedalAdapter();
        list.setAdapter(adapter);

        updateButtonsState();
        // The switch uses the ids of the buttons inside the group. When nothing is checked the id
        // is -1 and the details panel is shown.
        int checkedId = tabs.getCheckedRadioButtonId();
        switch (checkedId) {
            case R.id.map_btn: displayMap(); break;
            case R.id.list_btn: displayList(); break;
            default: displayMedal(); break;
        }
    }

    private void displayMedal() {
        map.setVisibility(View.GONE);
        basic.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
    }

    private void displayMap() {
        map.setVisibility(View.VISIBLE);
        basic.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
    }

    private void displayList() {
        map.setVisibility(View.GONE);
        basic.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
    }

    @Override
    public void onImagesLoaded() {
        // The callback may arrive off the main thread. Views and the map must be touched there, so
        // the work is posted.
        BApplication.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                map.getMapAsync(new OnMapReadyCallback() {

                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // The markers are exported only now, after loadImages has reported back.
                        ArrayList<MarkerOptions> places = medal.exportPlaces();
                        for (MarkerOptions marker : places) {
                            googleMap.addMarker(marker);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads medal.conditions directly, so it must only be attached after medal is set.
     * updateDisplay is the only place that attaches it.
     */
    private class BPMedalAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return medal.conditions.size();
        }

        @Override
        public BMedalConditionModel getItem(int position) {
            return medal.conditions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used: every row reports 0, and clicks look items up by position.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup arg2) {
            // Reuses a recycled row when the list offers one and inflates a new cell only when it
            // doesn't.
            if (v == null) {
                v = View.inflate(getActivity(), R.layout.v_place_cell, null);
            }

            BMedalConditionModel m = getItem(position);

            View back = v.findViewById(R.id.camp_color);
            back.setBackgroundColor(m.color);

            ImageView image = (ImageView) v.findViewById(R.id.place_icon);
            UrlImageViewHelper.setUrlDrawable(image, m.image, R.drawable.loading);

            TextView name = (TextView) v.findViewById(R.id.name);
            // A condition named "A" in district "B" reads "A (B)". With no district it reads "A".
            name.setText(TextUtils.isEmpty(m.district) ? m.name : m.name + " (" + m.district + ")");

            TextView description = (TextView) v.findViewById(R.id.description);
            description.setText(m.description);

            TextView counter = (TextView) v.findViewById(R.id.counter);
            counter.setText("" + m.visits);

            return v;
        }
    }

    /**
     * With no medal or zero conditions the whole tab group is hidden. Otherwise all three buttons
     * and the group are made visible.
     */
    private void updateButtonsState() {
        if (medal == null || medal.conditions.size() == 0) {
            tabs.setVisibility(View.GONE);
        } else {
            mapBtn.setVisibility(View.VISIBLE);
            basicBtn.setVisibility(View.VISIBLE);
            listBtn.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tabs).setVisibility(View.VISIBLE);
        }
    }
}
