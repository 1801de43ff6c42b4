package com.normezo.tripto.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normezo.tripto.activity.Poi;
import com.normezo.tripto.host.HostTest;

import org.junit.Test;

/** J12 the place map: the place with the other places of its category. */
public class DetailMapViewTest extends HostTest
{
    @Test
    public void thePlaceMapShowsThePlaceAmongItsCategorysPlaces()
    {
        openChannel("Cagliari");
        host.tap("Monuments");
        host.tap("Saint Remy Bastion");
        host.tap("mapView");

        final String screen = host.describe();
        assertTrue(screen, screen.contains("Saint Remy Bastion  #map_detail_area"));
        assertTrue(screen, screen.contains("map at 39215300,9114800 zoom 16\n"
            + "    TourMapItemizedOverlay: Elephant Tower\n"
            + "    TourMapItemizedOverlay: Roman amphitheatre\n"
            + "    SimpleMapItemizedOverlay: at 39215300,9114800\n"));

        host.tap("listView");
        assertEquals(Poi.class, host.screen().getClass());
        assertTrue(host.describe().contains("Saint Remy Bastion  #textTitle"));
    }
}
