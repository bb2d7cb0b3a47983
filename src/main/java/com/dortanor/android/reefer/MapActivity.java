/*
 * Shows a vehicle passed in the launching intent on a Google map, together with the closest dealer
 * location. onCreate reads the serialized "reefer" extra. If it has a nonzero vehicle id, buildMap
 * wires three map-type buttons, creates a Handler and starts GetKMLTask with it; otherwise an
 * alert sends the user back to the vehicle list. When the handler receives what == 1, it scans the
 * list stored through setLocations, keeps the location nearest to the vehicle, adds two markers
 * and fits the camera to both. The options menu opens other screens and passes the same reefer
 * along.
 */
package com.dortanor.android.reefer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortanor.android.reefer.application.Location;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.helper.KMLParser;
import com.dortanor.android.reefer.task.GetKMLTask;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Shows the selected reefer and its nearest TK dealer on a map
 * */
public class MapActivity extends Activity {
	/**
	 * Null until onCreate reads the extra; the same object is forwarded to every screen started
	 * from the options menu.
	 */
	private Reefer reefer;
	/**
	 * Written only through setLocations and read by the handler when message 1 arrives, so it must
	 * be set before the task reports success.
	 */
	private ArrayList<Location> locations;
	/**
	 * Holds the nearest location from the last scan; it stays null for an empty list, which skips
	 * all marker and camera work.
	 */
	private Location locationToUse;
	private GoogleMap mMap;
	private String TAG = "MapActivity";
	private GetKMLTask mGetKMLTask;
	/**
	 * Created in buildMap before startBackgroundTask, because the task receives it as its execute
	 * argument.
	 */
	private Handler mHandler;
	private Button standardMap, satelliteMap, hybridMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_map);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (getIntent().getExtras() != null) {
			reefer = (Reefer) getIntent().getSerializableExtra("reefer");
		}
		
		// A vehicle id of 0 counts as no selection, the same as a missing extra, and shows the
		// alert instead of the map.
		if (reefer != null && reefer.getVehicleId() != 0) {
			buildMap();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("No TK Reefer Selected!")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {

									// The OK button opens the vehicle list without finishing this
									// activity.
									Intent mainActivity = new Intent(
											MapActivity.this,
											VehicleListActivity.class);
									startActivity(mainActivity);
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	private void buildMap() {
		// Uses the same asset font that onCreateOptionsMenu applies to menu item text.
		Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Helvetica35Thin.ttf");
		
		standardMap = (Button)findViewById(R.id.standard_map);
		satelliteMap = (Button)findViewById(R.id.satellite_map);
		hybridMap = (Button)findViewById(R.id.hybrid_map);
		
		standardMap.setTypeface(myTypeface);
		satelliteMap.setTypeface(myTypeface);
		hybridMap.setTypeface(myTypeface);
		
		
		// The map comes from the fragment in the vehicle_map layout and starts in normal mode;
		// each button only switches the map type.
		mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		standardMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View button ) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		});
		satelliteMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View button ) {
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		});
		hybridMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View button ) {
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
		});
		
		
		// Built with the no-argument constructor, so messages are handled on the thread that ran
		// onCreate, where mMap can be touched.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				Log.v(TAG, "onCreate handleMessage");

				// Only what == 1 counts as success; any other value just logs, and the map stays
				// without markers.
				if (msg.what == 1) {
					Log.i(TAG, "Got Map Dealers");
					int current = 0;
					Double leastDistance = null;
					for (Location loc : locations) {
						// One-based position of the location in the list, logged only when a new
						// minimum is found.
						++current;
						double currentDistance = KMLParser.distanceInKM(
								reefer.getLatitude(), reefer.getLongitude(),
								loc.getLatitude(), loc.getLongitude());

						// The first location seeds the minimum. Because the comparison below is
						// strict, ties keep the earlier entry: distances 12.0, 5.5 and 5.5 km
						// select the second location.
						if (leastDistance == null) {
							leastDistance = currentDistance;
							locationToUse = loc;
						}

						if (currentDistance < leastDistance) {
							leastDistance = currentDistance;
							locationToUse = loc;

							Log.i(TAG, "Current Distance: " + currentDistance);
							Log.i(TAG, "Current Position: " + current);
						}
					}

					if (locationToUse != null) {

						// The bounds include both the dealer and the vehicle, so the camera move
						// below frames the two markers together.
						LatLngBounds.Builder b = new LatLngBounds.Builder();

						LatLng nearestDealer = new LatLng(locationToUse
								.getLatitude(), locationToUse.getLongitude());
						b.include(nearestDealer);
						mMap.addMarker(new MarkerOptions()
								.title("TK Dealer: "
										+ locationToUse.getName())
								.snippet(locationToUse.getAddress())
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.thermokingicon))
								.position(nearestDealer));
						
						LatLng reeferLatLng = new LatLng(reefer.getLatitude(),
								reefer.getLongitude());
						b.include(reeferLatLng);

						mMap.addMarker(new MarkerOptions()
								.title("Vehicle: " + reefer.getVehicleName())
								.snippet(reefer.getPosition())
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_map_truck))
								.position(reeferLatLng));

						// 150 is the padding in pixels kept between the bounds and the map edges.
						CameraUpdate cu = CameraUpdateFactory
								.newLatLngBounds(b.build(), 150);
						mMap.moveCamera(cu);
					}
				} else {
					Log.e(TAG, "There was a problem retrieving KML data.");
				}
			}

		};

		startBackgroundTask();

	}

	private void startBackgroundTask() {
		Log.v(TAG, "startBackgroundTask");
		// A new task is created on each call and given this activity as its context.
		mGetKMLTask = new GetKMLTask(this);
		mGetKMLTask.execute(mHandler);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);

		// The factory intercepts only icon menu item views. Returning null for every other name
		// makes the inflater fall back to its default creation.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			// This will let you implement custom view to be put in place of
			// default menu item.
			public View onCreateView(final String name, final Context context,
					AttributeSet attrs) {

				// We need to implement the custom view only for specific menu
				// item. So we can filter it with the following name
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {

					// The name is a full class name, so createView gets no prefix. Styling is
					// posted to run after the inflater has finished with the returned view. Either
					// exception is swallowed and falls through to return null.
					try { // Ask our inflater to create the view
						final LayoutInflater f = LayoutInflater.from(context);
						final View view = f.createView(name, null, attrs);
						// Style the menu item text once the view has been created
						new Handler().post(new Runnable() {
							public void run() {

								((TextView) view).setTextSize(15);
								Typeface myTypeface = Typeface.createFromAsset( getAssets(), "fonts/Helvetica35Thin.ttf");
								((TextView) view).setTypeface(myTypeface);
								((TextView) view).setTextColor(getResources().getColor(R.color.dark_blue_guage));
							}
						});
						return view;

					} catch (InflateException e) {

					} catch (ClassNotFoundException e) {
					}

				}

				return null;

			}

		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "Item selected: " + item.getTitle());

		// Each case forwards the current reefer under the key "reefer"; an id not listed here
		// starts nothing.
		switch (item.getItemId()) {
		case R.id.hmi:

			Intent hmiTabActivity = new Intent(this, HMIActivity.class);
			hmiTabActivity.putExtra("reefer", reefer);
			startActivity(hmiTabActivity);
			break;

		case R.id.settings:

			Intent settings = new Intent(this, UserSettingsActivity.class);
			settings.putExtra("reefer", reefer);
			startActivity(settings);
			break;

		case R.id.tkLocations:

			Intent tkDealerActivity = new Intent(this, DealerListActivity.class);
			tkDealerActivity.putExtra("reefer", reefer);
			startActivity(tkDealerActivity);

			break;

		}

		// Returns false for every item, including the ones handled above.
		return false;
	}

	/**
	 * Stores the caller's list reference that the handler later scans.
	 */
	public void setLocations(ArrayList<Location> locations) {
		this.locations = locations;
	}
}
