/*
 * Displays the game map of districts on a MapView. refresh() downloads a KML document and parses
 * it with BattleSaxHandler into placemarks. It draws them as polygons kept in overlays, with one
 * entry per handler placemark, in the same order. A tap on the map is tested against each polygon
 * by ray casting, and the first hit opens that district. Markers are added only after the icon
 * count reported through onIconLoaded matches the handler's marker list. The MapView receives the
 * fragment's lifecycle calls, which it needs in order to work.
 */
package com.pelrevex.battle.fragments.game.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.fragments.game.district.BDistrictFragment;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.kml.BattleSaxHandler;
import com.pelrevex.battle.kml.Placemark;
import com.pelrevex.battle.kml.Style;
import com.pelrevex.battle.model.MenuModel;
import com.pelrevex.battle.network.BNetwork;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BMapFragment extends BFragment implements Style.StyleLoaderListener {
    private MapView map;
    /**
     * Filled by each parse. It holds the placemarks for polygons (overlays) and markers, and calls
     * back onIconLoaded as style icons load.
     */
    private final BattleSaxHandler handler = new BattleSaxHandler(this);
    /**
     * Index i matches handler.overlays index i; hidden placemarks hold null.
     */
    private List<Polygon> overlays = new ArrayList<Polygon>();
    /**
     * Counts icon callbacks until it reaches handler.markers.size(), then resets to 0.
     */
    private int markersCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // get my view
        View view = inflater.inflate(R.layout.f_map, container, false);

        map = (MapView) view.findViewById(R.id.map);
        // MapView needs its host to forward onCreate and the other lifecycle calls below.
        map.onCreate(savedInstanceState);

        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // initialize google map service
                try {
                    MapsInitializer.initialize(getActivity().getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                googleMap.setMyLocationEnabled(true);
                googleMap.setBuildingsEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                // map click
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng point) {

                        // check all polygons
                        for (int i = 0; i < overlays.size(); i++) {

                            // The first polygon that contains the tap wins. Its index picks the
                            // placemark whose name is opened, and null entries for hidden
                            // placemarks are skipped.
                            if (overlays.get(i) != null && isPointInPolygon(point, overlays.get(i).getPoints())) {
                                BDistrictFragment f = new BDistrictFragment();
                                f.name = handler.overlays.get(i).name;
                                switchTo(f);
                                break;
                            }
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.checkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BGameActivity)getActivity()).onMenuClicked(MenuModel.MenuType.CHECKIN);
            }
        });

        BTracking.trackScreen(getScreenName());

        return view;
    }

    @Override
    protected String getScreenName() {
        return "Map";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so that the MapView resumes, pauses, is destroyed, saves state and trims
        // memory along with the fragment.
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
    public int getContainerId() {
        return R.id.fragment_container;
    }

    @Override
    public void refresh() {

        try {

            // Download, parse and drawing all happen inside callbacks. Failures are printed and
            // leave the map as it was.
            Ion.with(getActivity())
               .load(BNetwork.URL_KML)
               .asInputStream()
               .setCallback(new FutureCallback<InputStream>() {
                   @Override
                   public void onCompleted(Exception e, final InputStream kml) {

                       map.getMapAsync(new OnMapReadyCallback() {
                           @Override
                           public void onMapReady(final GoogleMap googleMap) {

                               try {
                                   SAXParserFactory spf = SAXParserFactory.newInstance();
                                   // the handler matches localName, which only a namespace-aware parser gives (Android's is by default)
                                   spf.setNamespaceAware(true);
                                   SAXParser sp = spf.newSAXParser();
                                   XMLReader xr = sp.getXMLReader();

                                   xr.setContentHandler(handler);

                                   // The map and overlays are cleared on the main thread before
                                   // the new KML is read, so each refresh starts from an empty
                                   // map.
                                   BApplication.runOnMainThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           googleMap.clear();
                                           // the polygons drawn before are gone: so are their entries
                                           overlays.clear();
                                       }
                                   });

                                   // Parse the InputStream
                                   xr.parse(new InputSource(kml));

                                   // Polygons are added on the main thread after parsing, in
                                   // handler order, so each tap index lines up with its placemark.
                                   BApplication.runOnMainThread(new Runnable() {
                                       @Override
                                       public void run() {

                                           // display overlays
                                           for(int i=0;i<handler.overlays.size();i++) {

                                               Placemark p = handler.overlays.get(i);

                                               // a hidden placemark keeps its index (no polygon), so overlays stays in step with handler.overlays
                                               overlays.add(p.visible ? googleMap.addPolygon(p.toPolygonOptions()) : null);
                                           }
                                       }
                                   });

                               } catch (Exception e) {
                                   e.printStackTrace();
                               }
                           }
                       });
                   }
               });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the tap lies inside the polygon whose vertices are given in order. The
     * polygon closes from the last vertex back to the first.
     */
    private boolean isPointInPolygon(LatLng tap, List<LatLng> vertices) {

        // ray casting: toggle for every edge crossed by the ray from the point
        boolean inside = false;
        for(int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {

            LatLng a = vertices.get(i);
            LatLng b = vertices.get(j);

            // An edge counts only if it straddles the tap's latitude; the && short-circuit also
            // keeps this division from running when the two latitudes are equal. For example, for
            // a square with corners (0,0), (0,2), (2,2), (2,0) and a tap at (1,1), only the edge
            // at longitude 2 lies past the tap, so there is one toggle and the result is inside.
            if((a.latitude > tap.latitude) != (b.latitude > tap.latitude)
                    && tap.longitude < (b.longitude - a.longitude) * (tap.latitude - a.latitude)
                    / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }

        return inside;
    }

    /**
     * Called each time a style icon is loaded; markers are drawn only after the last expected icon
     * arrives.
     */
    @Override
    public void onIconLoaded(final Style style) {

        markersCount++;

        BApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                // check if all markers were loaded (those retrieved by xml), once the xml is read: icons
                // already in memory load while it is parsed, before its placemarks
                if (markersCount != handler.markers.size())
                    return;
                // Reset so that the next refresh counts its icons from zero.
                markersCount = 0;

                map.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {

                        // display markers
                        for(Placemark p : handler.markers) {
                            // Hidden placemarks are skipped, so only visible markers are added.
                            if(p.visible) {
                                googleMap.addMarker(p.toMarkerOptions());
                            }
                        }
                    }
                });
            }
        });
    }
}
