package com.normezo.tripto.map;

import static org.junit.Assert.assertTrue;

import com.normezo.tripto.R;
import com.normezo.tripto.host.HostTest;

import org.junit.Test;

/** J12 the route maps: the itineraries' starts, and one itinerary's places. */
public class RouteMapViewTest extends HostTest
{
    @Test
    public void theRouteMapsShowTheItinerariesAndTheirPlaces()
    {
        host.launch(null);
        host.tap("Cagliari");
        host.tap(text(R.string.button_ch_open));
        host.tap("Itinerari");
        host.tap("mapView");

        String screen = host.describe();
        assertTrue(screen, screen.contains("map at 39215300,9114800 zoom 21\n    SimpleMapItemizedOverlay: at 39215300,9114800\n"));

        host.tap("listView");
        host.tap("Castello on foot");
        host.tap("mapView");
        screen = host.describe();
        assertTrue(screen, screen.contains("Castello on foot  #map_detail_area"));
        assertTrue(screen, screen.contains("map at 39218400,9113900 zoom 15\n"
            + "    TourMapItemizedOverlay: Saint Remy Bastion\n"
            + "    TourMapItemizedOverlay: Elephant Tower\n"
            + "    TourMapItemizedOverlay: National Archaeological Museum\n"));
    }
}
