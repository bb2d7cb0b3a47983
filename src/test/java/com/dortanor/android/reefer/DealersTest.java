/*
 * Exercises the dealer screens in Robolectric. It covers the dealer list reached from the vehicle
 * list's menu and filtered by a search box, the dealer map with its call button and marker info
 * window, and the vehicle map's nearest dealer and map type buttons. It also checks how KMLParser
 * handles a short placemark. Map contents are read from the MapFragment's view: child 1 holds the
 * dealer marker text, and child 2 holds either the vehicle marker or the info window of a tapped
 * marker. Calling needs the CALL_PHONE runtime permission, so the first tap only requests it.
 */
package com.dortanor.android.reefer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.helper.KMLParser;
import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The dealer list, the dealer map with its call button, and the vehicle's nearest dealer. */
public class DealersTest extends AppTest {

    /**
     * Dealer names in the order the list shows them. The array's length is also the unfiltered row
     * count.
     */
    private static final String[] NAMES = { "Corkside Refrigeration", "Lagan Cold Chain", "Liffey Transport Cooling",
            "Shannon Trailer Care", "Western Reefer Service" };

    /**
     * The dealer list screen that openList opens and the helpers below read.
     */
    private DealerListActivity list;

    private ListView rows() {
        return list.findViewById(R.id.list_view_dealers);
    }

    private String text(int position, int id) {
        // Builds a fresh row view for the position and reads one of its TextViews.
        return ((TextView) rows().getAdapter().getView(position, null, rows()).findViewById(id)).getText().toString();
    }

    private void openList() {
        loggedInAs(42);
        VehicleListActivity vehicles = start(VehicleListActivity.class, new Intent());
        // The dealer list is opened through the vehicle list's menu item, then started from the
        // intent that item fired.
        shadowOf(vehicles).clickMenuItem(R.id.tkLocations);
        list = start(DealerListActivity.class, awaitStarted(vehicles, DealerListActivity.class));
        // The adapter is set only after the dealers load, so the helper waits before any rows are
        // read.
        idleUntil(() -> rows().getAdapter() != null);
    }

    private void search(String text) {
        ((EditText) list.findViewById(R.id.inputSearch)).setText(text);
        // Advances the main looper by two seconds so that filtering triggered by the text change
        // finishes before rows are read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void dealerListFromTheMenuWithSearch() {
        openList();
        assertEquals(NAMES.length, rows().getAdapter().getCount());
        for (int i = 0; i < NAMES.length; i++) {
            assertEquals(NAMES[i], text(i, R.id.dealerTitle));
        }
        assertEquals("4 Harbour Way, Cork", text(0, R.id.dealerAddress));
        // Search ignores case: lowercase text matches the capitalised name.
        search("lagan");
        assertEquals(1, rows().getAdapter().getCount());
        assertEquals("Lagan Cold Chain", text(0, R.id.dealerTitle));
        // A town that appears in no dealer's name still matches one dealer, so the search looks
        // beyond names.
        search("galway");
        assertEquals(1, rows().getAdapter().getCount());
        assertEquals("Western Reefer Service", text(0, R.id.dealerTitle));
        // The clear button empties the search and brings back every dealer.
        list.findViewById(R.id.deleteText).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(NAMES.length, rows().getAdapter().getCount());
    }

    @Test
    public void dealerMapShowsTheDealerAndCalls() {
        openList();
        // Tapping row 2 opens the third dealer on its own map screen.
        rows().performItemClick(rows().getAdapter().getView(2, null, rows()), 2, 2);
        DealerMapActivity map = start(DealerMapActivity.class, awaitStarted(list, DealerMapActivity.class));
        assertEquals("Liffey Transport Cooling", ((TextView) map.findViewById(R.id.locName)).getText().toString().trim());
        assertEquals("12 Quay Road, Dublin", ((TextView) map.findViewById(R.id.addressName)).getText().toString().trim());
        assertEquals("+353 1 555 0101", ((TextView) map.findViewById(R.id.numberName)).getText().toString());
        ViewGroup mapView = (ViewGroup) ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getView();
        // Child 1 of the map view is the dealer's marker, and its text carries the name and
        // coordinates.
        TextView marker = (TextView) mapView.getChildAt(1);
        assertEquals("TK Dealer: Liffey Transport Cooling (53.3498,-6.2603)", marker.getText().toString());

        // Without the permission, the tap only asks for CALL_PHONE. The permission request is the
        // one activity started, and no call follows it.
        map.findViewById(R.id.call).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(map).getNextStartedActivity().getAction());
        assertNull(shadowOf(map).getNextStartedActivity());

        // Once the permission is granted, the same tap dials the shown number with ACTION_CALL and
        // a tel: URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        map.findViewById(R.id.call).performClick();
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+353 1 555 0101", call.getData().toString());

        // Tapping the marker adds an info window as child 2, and tapping that window also dials.
        marker.performClick();
        View infoWindow = mapView.getChildAt(2);
        assertEquals("12 Quay Road, Dublin", ((TextView) infoWindow.findViewById(R.id.dealerMapAddress)).getText().toString());
        infoWindow.performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(map).getNextStartedActivity().getAction());
    }

    @Test
    public void vehicleMapShowsTheNearestDealerAndSwitchesMapType() {
        Reefer reefer = new Reefer(1003, "Tracker 1003");
        reefer.setLatitude(53.28);
        reefer.setLongitude(-9.05);
        MapActivity map = start(MapActivity.class, new Intent().putExtra("reefer", reefer));
        ViewGroup mapView = (ViewGroup) ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getView();
        // Three children means both markers are placed, the dealer's first and the vehicle's
        // second.
        idleUntil(() -> mapView.getChildCount() == 3);
        assertTrue(((TextView) mapView.getChildAt(1)).getText().toString().startsWith("TK Dealer: Western Reefer Service"));
        assertTrue(((TextView) mapView.getChildAt(2)).getText().toString().startsWith("Vehicle: Tracker 1003"));
        // Each map type button sets the map view's content description, which is read here as the
        // current type.
        map.findViewById(R.id.satellite_map).performClick();
        assertEquals("Map: satellite", mapView.getContentDescription());
        map.findViewById(R.id.hybrid_map).performClick();
        assertEquals("Map: hybrid", mapView.getContentDescription());
        map.findViewById(R.id.standard_map).performClick();
        assertEquals("Map: normal", mapView.getContentDescription());

        // A vehicle standing on a dealer's placemark: that dealer, 0 km away, is the nearest.
        reefer.setLatitude(51.8985);
        reefer.setLongitude(-8.4756);
        // A new map screen is started with the moved vehicle and read through its own map view.
        map = start(MapActivity.class, new Intent().putExtra("reefer", reefer));
        ViewGroup onDealer = (ViewGroup) ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getView();
        idleUntil(() -> onDealer.getChildCount() == 3);
        assertTrue(((TextView) onDealer.getChildAt(1)).getText().toString().startsWith("TK Dealer: Corkside Refrigeration"));
    }

    /**
     * A description that stops after the street line, with no phone, makes buildLocations throw
     * IndexOutOfBoundsException instead of returning.
     */
    @Test(expected = IndexOutOfBoundsException.class)
    public void placemarkDescriptionNeedsHeaderNameStreetAndPhone() {
        KMLParser.buildLocations("<kml><Document><Placemark><Style><IconStyle><Icon><href>i</href></Icon></IconStyle>"
                + "</Style><address>53.3,-6.2</address><description><![CDATA[<b>Name: Dealer</b><br/>1 Street]]>"
                + "</description><Point><coordinates>-6.2,53.3,0</coordinates></Point></Placemark></Document></kml>");
    }
}
