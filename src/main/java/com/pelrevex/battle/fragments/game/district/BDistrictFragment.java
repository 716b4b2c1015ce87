/*
 * Shows one district, looked up by the public name field: its header, a bar chart of camp scores,
 * its border and captured places on a map, its medal list and its description. refresh() fetches
 * the district as JSON, and onResponse rebuilds the four lists and the header fields before
 * calling updateDisplay(). updateDisplay() redraws everything and starts a chain that loads place
 * icons one at a time; onIconLoaded() adds each marker and loads the next icon. The shared counter
 * imagesLoaded counts that chain and blocks a full redraw while it runs. Every map change goes
 * through getMapAsync, so it waits until the map is ready.
 */
package com.pelrevex.battle.fragments.game.district;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.fragments.game.district.history.BDistrictHistoryFragment;
import com.pelrevex.battle.fragments.game.medal.BMedalFragment;
import com.pelrevex.battle.helpers.BHtmlHelper;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.model.BMedalModel;
import com.pelrevex.battle.model.BPlaceModel;
import com.pelrevex.battle.model.BScoreModel;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display an overview of a neighbourhood, owner, level and detail of the medal scores
 */
public class BDistrictFragment extends BFragment  implements BPlaceModel.BPlaceModelListener {

    // Game attributes
    private ArrayList<BPlaceModel> places = new ArrayList<BPlaceModel>();
    /**
     * Filled from the "rewards" array on each response, and the same list object backs the
     * adapter, so notifyDataSetChanged() is enough to show new entries.
     */
    private ArrayList<BMedalModel> medals = new ArrayList<BMedalModel>();
    /**
     * Scores double as the loaded flag: mustRefresh() asks for a fetch only while this list is
     * empty.
     */
    private ArrayList<BScoreModel> scores = new ArrayList<BScoreModel>();
    /**
     * Must be set by the caller before refresh(); it forms the request path and is passed on to
     * the history screen.
     */
    public String name;

    /**
     * UI components
     */
    private MapView map;
    private TextView nameTv, originTv, counterTv;
    private ImageView image;
    private BarChart graph;
    private Button mapBtn, historyBtn, medalsBtn, descriptionBtn;
    private ListView medalsList;
    private TextView description;
    private View color;
    private RadioGroup buttons;


    // Inits
    private BJsonRequest request;
    /**
     * Number of place icons the chain has started; zero means no chain is running and
     * updateDisplay() may redraw.
     */
    private int imagesLoaded = 0;
    private ProgressHUD hud;
    /**
     * Border points from the "points" array, used both as the polygon's vertices and to compute
     * the camera bounds.
     */
    private ArrayList<LatLng> borders = new ArrayList<LatLng>();
    /**
     * Level color with alpha applied, used as the polygon fill.
     */
    private int fillColor;
    /**
     * Camera update that frames the district border; it stays null until a border has been drawn,
     * and displayMap() applies it.
     */
    private CameraUpdate cam;

    private MedalsListAdapter adapter;

    // Info
    private String desc, districtName, imageUrl, origin, owner, visits;
    /**
     * Same "color" value as fillColor but fully opaque, painted behind the header.
     */
    private int backColor;


    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.f_district, container, false);
        // A clickable root consumes touches, so they don't fall through to the screen beneath this
        // fragment.
        v.setClickable(true);

        // Set-up Map
        map = (MapView)v.findViewById(R.id.map);
        // MapView needs its host's lifecycle calls forwarded, starting with onCreate here and
        // continuing in the overrides below.
        map.onCreate(savedInstanceState);
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The user's own position dot is shown, but the built-in locate button and map
                // toolbar are hidden.
                googleMap.setMyLocationEnabled(true);
                googleMap.setBuildingsEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        });

        // Header
        nameTv = (TextView)v.findViewById(R.id.name);
        originTv = (TextView)v.findViewById(R.id.origins);
        counterTv = (TextView)v.findViewById(R.id.counter);
        image = (ImageView)v.findViewById(R.id.icon);
        color = v.findViewById(R.id.camp_color);

        // Graph
        graph = (BarChart) v.findViewById(R.id.graph);
        // Touch, axes, grid, borders and legend are all switched off, so the chart shows bare bars
        // with their value labels.
        graph.setNoDataText("");
        graph.setDescription("");
        graph.setTouchEnabled(false);
        graph.setBackgroundColor(Color.TRANSPARENT);
        graph.setDrawBorders(false);
        graph.setDrawGridBackground(false);
        graph.getAxisLeft().setEnabled(false);
        graph.getAxisRight().setEnabled(false);
        graph.getXAxis().setEnabled(false);

        description = (TextView)v.findViewById(R.id.history_txt);
        descriptionBtn = (Button)v.findViewById(R.id.history_btn);
        descriptionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayHistory();
            }
        });

        medalsBtn = (Button)v.findViewById(R.id.medals_btn);
        medalsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayMedals();
            }
        });

        mapBtn = (Button)v.findViewById(R.id.map_btn);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayMap();
            }
        });

        medalsList = (ListView)v.findViewById(R.id.medals_list);

        adapter = new MedalsListAdapter(getActivity(), R.layout.v_medal_cell, R.id.medals_list, medals);
        medalsList.setAdapter(adapter);
        medalsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the medal screen for the tapped medal, passing its name and its level as
                // the grade.
                BMedalModel m = adapter.getItem(position);
                BMedalFragment f = new BMedalFragment();
                f.name = m.name;
                f.grade = m.level;
                switchTo(f);
            }
        });

        // Details
        historyBtn = (Button)v.findViewById(R.id.report);
        historyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the district's history screen for the same district name.
                BDistrictHistoryFragment f = new BDistrictHistoryFragment();
                f.name = name;
                switchTo(f);
            }
        });

        buttons = (RadioGroup)v.findViewById(R.id.buttons);

        BTracking.trackScreen(getScreenName());
        return v;
    }

    @Override
    protected String getScreenName() {
        return "District";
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
        // An executing request is cancelled when state is saved; if scores are still empty,
        // mustRefresh() then asks for a new fetch.
        if (request != null && request.isExecuting())
            request.cancel();
        super.onSaveInstanceState(outState);
        map.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map.onLowMemory();
    }

    /**
     * Check if the refresh function should be called
     * @return t/f - refresh the view or not?
     */
    @Override
    public boolean mustRefresh() {
        // True only when nothing has loaded yet and no request is in flight, which keeps a running
        // fetch from being duplicated.
        return scores.isEmpty() && (request == null || !request.isExecuting());
    }

    /**
     * Refresh the Neighbourhood information and medal scores
     */
    @Override
    public void refresh() {
        super.refresh();

        // Display a loading bar
        hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_loading_checkins), true, true, new DialogInterface.OnCancelListener() {
            // Cancelling the loading dialog also cancels the request, so no response arrives to
            // fill the screen afterwards.
            public void onCancel(DialogInterface dialog) {
                if (request != null && request.isExecuting()) {
                    request.cancel();
                }
                hud.dismiss();
            }
        });

        // Set-up the request
        request = new BJsonRequest(Request.Method.GET, BNetwork.URL_DISTRICT + BHtmlHelper.encode(name) + "/", null, new BRequest.BAListener<JSONObject>() {
            @Override
            public void onResponse(BRequest<JSONObject> req, final JSONObject object) {
                // Parse medals rewards
                medals.clear();
                try {
                    JSONArray array = object.getJSONArray("rewards");
                    for (int i = 0; i < array.length(); i++) {
                        medals.add(new BMedalModel(array.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Parse places
                places.clear();
                try {
                    JSONArray array = object.getJSONArray("places");
                    for (int i = 0; i < array.length(); i++) {
                        // Each place gets this fragment as its listener, which ties its icon
                        // download to onIconLoaded().
                        places.add(new BPlaceModel(array.getJSONObject(i), BDistrictFragment.this));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Parse scores
                scores.clear();
                try {
                    JSONArray array = object.getJSONArray("scores");
                    for (int i = 0; i < array.length(); i++) {
                        scores.add(new BScoreModel(array.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Parse borders
                borders.clear();
                try {
                    JSONArray array = object.getJSONArray("points");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        // Coordinates arrive as strings and are parsed to doubles; a bad value
                        // stops the loop and keeps only the points before it.
                        borders.add(new LatLng(Double.parseDouble(o.getString("latitude")),
                                               Double.parseDouble(o.getString("longitude"))));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Parse the level color
                map.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        try {
                            // The color comes without a leading "#", so one is added before
                            // parsing. Alpha is a fraction: 0.5 gives (int)127.5 = 127 for the
                            // alpha channel, while the red, green and blue channels are kept.
                            fillColor = Color.parseColor("#" + object.getString("color"));
                            // Apply alpha
                            fillColor = Color.argb((int) (object.getDouble("alpha") * 255.0),
                                    Color.red(fillColor),
                                    Color.green(fillColor),
                                    Color.blue(fillColor));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Extract the relevant information
                try {
                    // All seven fields share one try, so a missing key leaves that field and every
                    // later one with its value from the previous response.
                    districtName = object.getString("name");
                    origin = object.getString("origin");
                    owner = object.getString("owner");
                    // Converted to a String because TextView.setText(int) would treat a number as
                    // a string resource id.
                    visits = object.getInt("visits") + "";
                    imageUrl = BNetwork.buildImageUrl(object.getString("image"));
                    backColor = Color.parseColor("#" + object.getString("color"));
                    desc = object.getString("description");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // New data shows even while the icons of the last answer load.
                imagesLoaded = 0;
                // Runs before tracking so that nameTv already shows the new district name when it
                // is read for the tracking event.
                BDistrictFragment.this.updateDisplay();

                // Tracking
                BTracking.trackRefresh("District refresh", nameTv.getText().toString(), getTime() - startTime);

                // The dialog is dismissed on both success and error so the screen doesn't stay
                // blocked.
                if (hud != null) {
                    hud.dismiss();
                }
            }

            @Override
            public void onErrorResponse(BRequest<JSONObject> req, VolleyError error, JSONObject res) {
                // A failed request shows the error text in a popup and leaves the earlier data on
                // screen.
                BPopup popup = new BPopup();
                popup.setText(error.toString());
                popup.setRetainInstance(true);
                popup.show(getFragmentManager(), "popup");

                if (hud != null) {
                    hud.dismiss();
                }
            }
        });

        // The request goes to the district URL with the encoded name and a trailing slash.
        request.execute();
    }


    @Override
    protected void updateDisplay() {
        // The whole update runs only while imagesLoaded is 0. Starting the icon chain below makes
        // it non-zero whenever there are places, until the chain ends or a new answer comes.
        if (imagesLoaded == 0) {

            // Update list view
            adapter.notifyDataSetChanged();

            // Update graph
            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
            ArrayList<String> xVals = new ArrayList<String>();
            // One bar per score at x index i, colored by its camp. An empty label is added for
            // each bar because BarData pairs x values with entries.
            int[] colors = new int[scores.size()];
            for (int i = 0; i < scores.size(); i++) {
                BScoreModel m = scores.get(i);
                entries.add(new BarEntry(m.score, i));
                colors[i] = m.color;
                xVals.add("");
            }
            BarDataSet dataSet = new BarDataSet(entries, "");
            dataSet.setBarShadowColor(Color.TRANSPARENT);
            dataSet.setColors(colors);
            dataSet.setValueTextSize(12);
            dataSet.setBarSpacePercent(0);
            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Values are cut down, not rounded: 42.7 is shown as "42 %".
                    return (int)value + " %";
                }
            });

            BarData barData = new BarData(xVals, dataSet);
            barData.setGroupSpace(100);
            graph.setData(barData);
            graph.getLegend().setEnabled(false);
            graph.invalidate();
            graph.animateY(500);

            // Draw the borders
            map.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Clearing first removes the old polygon and all markers; markers come back
                    // through the icon chain. Because the clear comes before the empty check, an
                    // empty border still leaves the map cleared.
                    googleMap.clear();
                    PolygonOptions poly = new PolygonOptions()
                            .strokeColor(Color.BLACK)
                            .strokeWidth(1)
                            .fillColor(fillColor);

                    // A district without border points has no shape to draw.
                    if (borders.isEmpty())
                        return;
                    LatLng l = borders.get(0);
                    // Seeding all four from the first point means no point can be both below the
                    // minimum and above the maximum, so the else-if branches drop nothing.
                    double south = l.latitude;
                    double north = l.latitude;
                    double east = l.longitude;
                    double west = l.longitude;

                    for (LatLng p : borders) {
                        // Example: the points (1,2), (3,0) and (2,5) give south 1, north 3, west 0
                        // and east 5, so the bounds run from (1,0) to (3,5).
                        if (p.latitude < south) {
                            south = p.latitude;
                        } else if (p.latitude > north) {
                            north = p.latitude;
                        }
                        if (p.longitude < west) {
                            west = p.longitude;
                        } else if (p.longitude > east) {
                            east = p.longitude;
                        }
                        poly.add(p);
                    }

                    googleMap.addPolygon(poly);

                    // With zero padding the border touches the view's edges; the update is only
                    // stored here and applied in displayMap().
                    cam = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                            new LatLng(south, west),
                            new LatLng(north, east)), 0);
                }
            });

            // Place icons
            imagesLoaded = 0;
            // Only the first icon starts here, and imagesLoaded becomes 1. For three places,
            // onIconLoaded then starts icons 2 and 3 and resets the counter to 0 after the third.
            if (places.size() > 0) {
                places.get(imagesLoaded++).loadImage();
            }

            // Basic informations
            try {
                nameTv.setText(districtName);
                // Fills the origin line from a format string, with owner as the first argument and
                // origin as the second.
                originTv.setText(String.format(BApplication.getStr(R.string.district_origin_format),
                                         owner,
                                         origin));
                counterTv.setText(visits);
                // A loading drawable is shown until the district image has downloaded.
                UrlImageViewHelper.setUrlDrawable(image, imageUrl, R.drawable.loading);
                color.setBackgroundColor(backColor);
                description.setText(desc);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Select a button
            int checkedId = buttons.getCheckedRadioButtonId();
            // The tab that was already checked stays selected after a redraw; when nothing is
            // checked (-1), the map tab is shown.
            switch (checkedId) {
                case R.id.medals_btn: displayMedals(); break;
                case R.id.history_btn: displayHistory(); break;
                default: displayMap(); break;
            }
        }
    }

    private void displayMap() {
        // Only one of the three panels is visible at a time; each display method shows its own and
        // hides the other two.
        map.setVisibility(View.VISIBLE);
        medalsList.setVisibility(View.GONE);
        description.setVisibility(View.GONE);

        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // no area yet when the tab is pressed before the district loaded (loading cancelled or failed)
                if (cam != null)
                    googleMap.moveCamera(cam);
            }
        });
    }

    private void displayMedals() {
        medalsList.setVisibility(View.VISIBLE);
        map.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
    }

    private void displayHistory() {
        description.setVisibility(View.VISIBLE);
        map.setVisibility(View.GONE);
        medalsList.setVisibility(View.GONE);
    }

    /**
     * Add an icon when the image has been downloaded to display the captured place on the map
     * @param model a place model object
     */
    @Override
    public void onIconLoaded(final BPlaceModel model) {
        // The marker is added on the main thread, which map objects require, whatever thread
        // reports the icon. The chain advances on the calling thread.
        BApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                map.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.addMarker(model.toMarker());
                    }
                });
            }
        });

        // Next image
        if (imagesLoaded < places.size()) {
            places.get(imagesLoaded++).loadImage();
        } else {
            imagesLoaded = 0;
        }
    }

    /**
     * Medal Cell adapter
     * Display the medal icon, name and description
     */
    public class MedalsListAdapter extends ArrayAdapter<BMedalModel> {

        /**
         * Wraps the fragment's medals list, so rows follow whatever the last response put there.
         */
        public MedalsListAdapter(Activity activity, int resource, int textViewResourceId, ArrayList<BMedalModel> items) {
            super(activity, resource, textViewResourceId, items);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Rows are inflated only when there is no recycled view; otherwise the old row is
                // filled again.
                convertView = View.inflate(getActivity(), R.layout.v_medal_cell, null);
            }

            // Reads straight from the medals list by position, the same data the adapter holds.
            BMedalModel m = medals.get(position);

            TextView tv = (TextView)convertView.findViewById(R.id.name);
            tv.setText(m.name);

            ImageView iv = (ImageView)convertView.findViewById(R.id.icon);
            // The medal icon is downloaded from its URL and shows a loading drawable until then.
            UrlImageViewHelper.setUrlDrawable(iv, m.imageUrl, R.drawable.loading);

            TextView tv1 = (TextView)convertView.findViewById(R.id.conditions);
            tv1.setText(m.description);

            return convertView;
        }
    }
}
