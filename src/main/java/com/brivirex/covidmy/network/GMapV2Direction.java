package com.brivirex.covidmy.network;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fetches a route from the Directions XML service and turns it into map points.
 */
public class GMapV2Direction {

    private volatile Document doc;

    /**
     * Starts fetching the directions from start to end on a background thread. Returns the
     * document already held, else null; the fetched one is then available through getDoc().
     */
    public Document getDocument(LatLng start, LatLng end, String mode) {
        String url = "https://maps.googleapis.com/maps/api/directions/xml?origin="
                + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&sensor=false&units=metric&mode=" + mode;
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | ParserConfigurationException | SAXException e) {
                Log.e("DIRECTIONS", "Unable to fetch " + url, e);
            }
        }).start();
        return doc;
    }

    public Document getDoc() {
        return doc;
    }

    public void setDoc(Document doc) {
        this.doc = doc;
    }

    /**
     * The route's points in order: each step's start, the points of its polyline, then its end.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            points.add(location(step, "start_location"));
            points.addAll(decodePoly(text(step, "points")));
            points.add(location(step, "end_location"));
        }
        return points;
    }

    private static LatLng location(Element step, String name) {
        Element location = (Element) step.getElementsByTagName(name).item(0);
        return new LatLng(Double.parseDouble(text(location, "lat")),
                Double.parseDouble(text(location, "lng")));
    }

    private static String text(Element parent, String name) {
        return parent.getElementsByTagName(name).item(0).getTextContent();
    }

    /**
     * Decodes Google's encoded polyline: per point a latitude and a longitude delta in 1e-5
     * degrees, each zigzag-signed and written as 5-bit groups (0x20 marks a following group),
     * plus 63.
     */
    private static ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> points = new ArrayList<>();
        int index = 0;
        int[] value = new int[2];
        while (index < encoded.length()) {
            for (int k = 0; k < 2; k++) {
                int result = 0, shift = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[k] += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            points.add(new LatLng(value[0] / 1E5, value[1] / 1E5));
        }
        return points;
    }
}
