package com.normezo.tripto.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.maps.Overlay;
import com.normezo.tripto.R;
import com.normezo.tripto.activity.Itineraries;
import com.normezo.tripto.activity.ItineraryDetail;
import com.normezo.tripto.activity.Poi;
import com.normezo.tripto.gmaproute.RouteOverlay;
import com.normezo.tripto.host.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J13 the route map of an itinerary, with the directions of the server, and the map of all of them. */
public class RouteMapViewTest extends HostTest
{
    private void openItinerary()
    {
        openChannel("Cagliari");
        host.tap("Itinerari");
        host.tap("Castello on foot");
    }

    @Test
    public void theRouteMapShowsThePlacesAndTheRouteBetweenThemAndABalloonOpensThePlace()
    {
        openItinerary();
        host.tap("mapView");

        String screen = host.describe();
        assertTrue(screen, screen.contains("Castello on foot  #map_detail_area"));
        assertTrue(screen, screen.contains("TourMapItemizedOverlay: Saint Remy Bastion\n    TourMapItemizedOverlay: Elephant Tower\n"
            + "    TourMapItemizedOverlay: National Archaeological Museum\n    RouteOverlay\n"));
        // two legs, each a start, the stand-in's ten straight pieces and an end
        final StringBuilder modes = new StringBuilder();
        for (final Overlay o : ((RouteMapView)host.screen()).getMapView().getOverlays())
        {
            if (o instanceof RouteOverlay)
            {
                modes.append(((RouteOverlay)o).getMode());
                if (((RouteOverlay)o).getMode() == 2)
                {
                    assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.route_map_color), ((RouteOverlay)o).getColor());
                }
            }
        }
        assertEquals("122222222223122222222223", modes.toString());

        host.tap("Elephant Tower");
        host.tap("balloon_item_title");
        assertEquals(Poi.class, host.screen().getClass());
        screen = host.describe();
        assertTrue(screen, screen.contains("Elephant Tower  #textTitle"));
        host.back();
        assertEquals(RouteMapView.class, host.screen().getClass());
        host.back();
        assertEquals(ItineraryDetail.class, host.screen().getClass());
    }

    @Test
    public void theListsMapShowsEveryItinerary()
    {
        openItinerary();
        host.back();
        assertEquals(Itineraries.class, host.screen().getClass());
        host.tap("mapView");

        final String screen = host.describe();
        assertTrue(screen, screen.contains("map at 39215300,9114800 zoom 21\n    SimpleMapItemizedOverlay: at 39215300,9114800\n"));
    }
}
