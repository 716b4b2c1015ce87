/*
 * Builds KML styles and placemarks from a SAX event stream. startDocument creates fresh result
 * collections. startElement raises a flag for each recognised tag and opens a new text buffer for
 * tags whose text is kept. characters either appends to that buffer or parses a small value on the
 * spot, depending on which flags are set. endElement clears the flag and stores the buffered text
 * on the current Style or Placemark, and a styleUrl can only resolve against styles already read
 * earlier in the stream.
 */
package com.pelrevex.battle.kml;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BattleSaxHandler extends DefaultHandler {

    /**
     * One flag per element name marks whether that element is open; plain booleans cannot track
     * two nested elements of the same name.
     */
    private boolean in_styletag = false;
    private boolean in_icontag = false;
    private boolean in_hreftag = false;
    private boolean in_linestyletag = false;
    private boolean in_polystyletag = false;
    private boolean in_colortag = false;
    private boolean in_widthtag = false;
    private boolean in_filltag = false;

    private boolean in_placemarktag = false;
    private boolean in_styleurltag = false;
    private boolean in_nametag = false;
    private boolean in_descriptiontag = false;
    private boolean in_visibilitytag = false;
    private boolean in_coordinatestag = false;

    /**
     * Passed to every Style created here, so each icon download reports back through this one
     * listener.
     */
    private Style.StyleLoaderListener listener;

    public BattleSaxHandler(Style.StyleLoaderListener listener) {
        this.listener = listener;
    }

    private Style currentStyle = null;
    /**
     * Filled during parsing and read by callers once the parse has finished.
     */
    public ArrayList<Placemark> markers;
    public ArrayList<Placemark> overlays;
    /**
     * Keyed by the Style id attribute so styleUrl text such as "#red" can look the style up.
     */
    private HashMap<String, Style> styles;
    private Placemark currentPlacemark = null;

    /**
     * One buffer is shared by all text-collecting tags and replaced each time such a tag opens, so
     * its text covers only the most recently opened one.
     */
    private StringBuffer buffer;

    @Override
    public void startDocument() throws SAXException {
        // New collections on every document, so running a second parse with this handler drops the
        // earlier results.
        markers = new ArrayList<>();
        overlays = new ArrayList<>();
        styles = new HashMap<>();
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        if (localName.equals("Style")) {
            in_styletag = true;
            currentStyle = new Style();
            currentStyle.listener = listener;
            // A Style without an id is stored under the null key, and a later Style without an id
            // replaces it.
            styles.put(atts.getValue("id"), currentStyle);
        } else if (localName.equals("Icon")) {
            in_icontag = true;
        } else if (localName.equals("href")) {
            in_hreftag = true;
            buffer = new StringBuffer();
        } else if (localName.equals("LineStyle")) {
            in_linestyletag = true;
        } else if (localName.equals("PolyStyle")) {
            in_polystyletag = true;
        } else if (localName.equals("color")) {
            in_colortag = true;
            buffer = new StringBuffer();
        } else if (localName.equals("width")) {
            in_widthtag = true;
        } else if (localName.equals("fill")) {
            in_filltag = true;
        } else if (localName.equals("Placemark")) {
            in_placemarktag = true;
            currentPlacemark = new Placemark();
            // Any attribute on the Placemark element sends it to overlays; one with no attributes
            // becomes a marker. It joins the list when it opens, before its children fill it in.
            if (atts.getLength() > 0) {
                overlays.add(currentPlacemark);
            } else {
                markers.add(currentPlacemark);
            }
        } else if (localName.equals("name")) {
            in_nametag = true;
            buffer = new StringBuffer();
        } else if (localName.equals("styleUrl")) {
            in_styleurltag = true;
            buffer = new StringBuffer();
        } else if (localName.equals("description")) {
            in_descriptiontag = true;
            buffer = new StringBuffer();
        } else if (localName.equals("visibility")) {
            in_visibilitytag = true;
        } else if (localName.equals("coordinates")) {
            in_coordinatestag = true;
            buffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (localName.equals("Style")) {
            in_styletag = false;
            // Clearing the current style makes href, color, width and fill found outside a Style
            // element have no effect.
            currentStyle = null;
        } else if (localName.equals("Icon")) {
            in_icontag = false;
        } else if (localName.equals("href")) {
            in_hreftag = false;
            if (currentStyle != null) {
                // setIcon only starts a download, so the Style's icon stays null until the
                // download callback runs.
                currentStyle.setIcon(buffer.toString().trim());
            }
        } else if (localName.equals("LineStyle")) {
            in_linestyletag = false;
        } else if (localName.equals("PolyStyle")) {
            in_polystyletag = false;
        } else if (localName.equals("color")) {
            in_colortag = false;
            // The same color tag sets the stroke color inside LineStyle and the fill color inside
            // PolyStyle; a color found anywhere else is buffered and then dropped.
            if (in_linestyletag && currentStyle != null)
                currentStyle.strockColor = Color.parseColor(colorTagToARGB(buffer.toString().trim()));
            else if (in_polystyletag && currentStyle != null)
                currentStyle.fillColor = Color.parseColor(colorTagToARGB(buffer.toString().trim()));
        } else if (localName.equals("width")) {
            in_widthtag = false;
        } else if (localName.equals("fill")) {
            in_filltag = false;
        } else if (localName.equals("Placemark")) {
            in_placemarktag = false;
            currentPlacemark = null;
        } else if (localName.equals("name")) {
            in_nametag = false;
            if (currentPlacemark != null) {
                currentPlacemark.name = buffer.toString().trim();
            }
        } else if (localName.equals("styleUrl")) {
            in_styleurltag = false;
            if (currentPlacemark != null) {
                // substring(1) removes the leading '#', so "#red" looks up "red"; an id that was
                // never defined leaves the style null.
                currentPlacemark.style = styles.get(buffer.toString().trim().substring(1));
            }
        } else if (localName.equals("description")) {
            in_descriptiontag = false;
            if (currentPlacemark != null) {
                currentPlacemark.description = buffer.toString().trim();
            }
        } else if (localName.equals("visibility")) {
            in_visibilitytag = false;
        } else if (localName.equals("coordinates")) {
            in_coordinatestag = false;
            if (currentPlacemark != null) {
                currentPlacemark.coordinates = buffer.toString().trim();
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks; buffered tags join them, while
        // width, fill and visibility parse each chunk on its own.
        if (in_hreftag && in_icontag && currentStyle != null) {
            this.buffer.append(ch, start, length);
        } else if (in_widthtag && in_linestyletag && currentStyle != null) {

            currentStyle.strockWidth = Float.parseFloat(new String(ch, start, length));
        } else if (in_filltag && in_polystyletag && currentStyle != null) {

            // Only a chunk exactly equal to "1" turns fill on; "0", or "1" with surrounding
            // whitespace, turns it off.
            currentStyle.fill = new String(ch, start, length).equals("1");
        } else if (in_colortag) {
            this.buffer.append(ch, start, length);
        } else if (in_nametag && currentPlacemark != null) {
            this.buffer.append(ch, start, length);
        } else if (in_styleurltag && currentPlacemark != null) {
            this.buffer.append(ch, start, length);
        } else if (in_descriptiontag && currentPlacemark != null) {
            this.buffer.append(ch, start, length);
        } else if (in_coordinatestag && currentPlacemark != null) {
            this.buffer.append(ch, start, length);
        } else if (in_visibilitytag && currentPlacemark != null) {
            // Same rule as fill: only a chunk exactly equal to "1" makes the placemark visible.
            currentPlacemark.visible = new String(ch, start, length).equals("1");
        }
    }

    // KML colors are aabbggrr; Android expects #aarrggbb
    private String colorTagToARGB(String color) {
        // Reorders the two-digit groups: "ff0000ff" (aa bb gg rr) becomes "#" + "ff" + "ff" + "00"
        // + "00" = "#ffff0000". Input longer than eight characters has its first character
        // dropped, so "#ff0000ff" gives the same result, and input shorter than eight throws from
        // substring.
        String res = "#";
        if (color.length() > 8)
            color = color.substring(1);
        res += color.substring(0, 2);
        res += color.substring(6, 8);
        res += color.substring(4, 6);
        res += color.substring(2, 4);
        return res;
    }
}
