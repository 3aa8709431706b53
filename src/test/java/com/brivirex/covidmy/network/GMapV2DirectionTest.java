/*
 * Starts the local backend server, asks GMapV2Direction for a driving route and polls until the
 * document arrives. It then checks that the decoded points start exactly at the origin, end
 * exactly at the destination and never move away from it.
 */
package com.brivirex.covidmy.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import backend.BackendStandIn;

import org.junit.Test;
import org.w3c.dom.Document;

public class GMapV2DirectionTest {

    @Test
    public void routeRunsInOrderFromOriginToDestination() throws Exception {
        // start is synchronized and returns at once after its first call in this JVM, so calling
        // it in every test is harmless.
        BackendStandIn.start();
        LatLng origin = new LatLng(3.157148, 101.709499);
        LatLng destination = new LatLng(3.106, 101.726);
        GMapV2Direction direction = new GMapV2Direction();

        Document doc = direction.getDocument(origin, destination, "driving");
        // getDocument may return null while the request is still in flight, so this polls getDoc
        // every 100 ms, up to 100 times.
        for (int i = 0; doc == null && i < 100; i++) {
            Thread.sleep(100);
            doc = direction.getDoc();
        }
        assertNotNull("no directions document within 10 s", doc);
        ArrayList<LatLng> points = direction.getDirection(doc);

        assertTrue(points.size() > 2);
        // A delta of 0 requires the first decoded point to equal the origin exactly, not just lie
        // near it.
        assertEquals(origin.latitude, points.get(0).latitude, 0);
        assertEquals(origin.longitude, points.get(0).longitude, 0);
        LatLng last = points.get(points.size() - 1);
        assertEquals(destination.latitude, last.latitude, 0);
        assertEquals(destination.longitude, last.longitude, 0);
        // Each point is no farther from the destination than the one before, give or take the
        // polyline's rounding to 1e-5 degrees.
        for (int i = 1; i < points.size(); i++) {
            assertTrue("point " + i + " goes back",
                    distance(points.get(i), destination) <= distance(points.get(i - 1), destination) + 2e-5);
        }
    }

    /**
     * This is the sum of the latitude and longitude gaps in degrees, not metres, which is enough
     * to test that the points move steadily closer.
     */
    private static double distance(LatLng from, LatLng to) {
        return Math.abs(to.latitude - from.latitude) + Math.abs(to.longitude - from.longitude);
    }
}
