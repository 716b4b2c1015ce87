/*
 * Holds one KML placemark's parsed text and turns it into Google Maps marker or polygon options.
 * Both conversions parse the coordinate string again on every call and read the attached Style, so
 * style has to be non-null before either runs.
 */
package com.pelrevex.battle.kml;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Placemark {
    Style style = null;
    public String name = "";
    String coordinates = "";
    public String description = "";
    public boolean visible = true;

    public MarkerOptions toMarkerOptions(){
        ArrayList<LatLng> coords = parseCoordinates();
        // If the icon download has not finished, the icon is null and a default marker is built; a
        // marker uses only the first coordinate.
        if (style.icon != null)
            return new MarkerOptions().position(coords.get(0)).title(name).icon(BitmapDescriptorFactory.fromBitmap(style.icon));
        else
            return new MarkerOptions().position(coords.get(0)).title(name);
    }

    public PolygonOptions toPolygonOptions(){
        ArrayList<LatLng> coords = parseCoordinates();
        LatLng[] cds = new LatLng[coords.size()];
        coords.toArray(cds);
        // Stroke color, stroke width and fill color all come from the Style's LineStyle and
        // PolyStyle values.
        return new PolygonOptions().add(cds).strokeColor(style.strockColor).strokeWidth(style.strockWidth).fillColor(style.fillColor);
    }

    // KML coordinates are "lng,lat[,alt]" tuples separated by spaces
    public ArrayList<LatLng> parseCoordinates(){
        ArrayList<LatLng> coords = new ArrayList<>();
        // Splits on single spaces and swaps the order: "10.5,45.2,0 11,46" yields
        // LatLng(45.2,10.5) and LatLng(46,11), and any altitude is ignored.
        String[] coordinateStrings = coordinates.split(" ");
        List<String> coordinateList = Arrays.asList(coordinateStrings);
        for (String coordinate : coordinateList) {
            String[] parts = coordinate.split(",");
            coords.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
        }
        return coords;
    }
}
