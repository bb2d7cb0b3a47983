/*
 * Shows one dealer, taken from the "location" extra, on a Google Map with its name, address and
 * phone number, and lets the user call it. onCreate reads the reefer extra and hands over to
 * buildMap. buildMap wires the call button, centres the camera, fills the text views and adds a
 * marker whose info window also places a call. call asks for CALL_PHONE when it has not been
 * granted and otherwise starts the call intent. The options menu opens settings, the HMI screen or
 * the dealer list, passing on only the reefer.
 */
package com.dortanor.android.reefer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dortanor.android.reefer.TKReeferApplication.TrackerName;
import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.application.Location;
import com.dortanor.android.reefer.data.Reefer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class DealerMapActivity extends Activity {
	private Reefer reefer;
	private String TAG = "DealerMapActivity";
	private GoogleMap mMap;
	/**
	 * Set in buildMap from the intent; the call button, the info window and its click listener all
	 * read it when they are used.
	 */
	private Location locationToUse;
	private Tracker googleAnalytics;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Matches the CALL_PHONE request made in call().
		case Constants.MY_PERMISSIONS_REQUEST_PHONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			} else {

			}
			return;
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TKReeferApplication application = (TKReeferApplication) getApplication();
		googleAnalytics = application.getTracker(TrackerName.APP_TRACKER);
		googleAnalytics.setScreenName("Dealer");

		googleAnalytics.enableAutoActivityTracking(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dealer_map);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Without extras, reefer stays null and is forwarded as null from the menu.
		if (getIntent().getExtras() != null) {
			reefer = (Reefer) getIntent().getSerializableExtra("reefer");
		}
		buildMap();
	}

	private void buildMap() {
		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/Helvetica35Thin.ttf");
		ImageButton phone = (ImageButton) DealerMapActivity.this
				.findViewById(R.id.call);
		// The listener reads locationToUse at click time, so it can be registered before that
		// field is set further down.
		phone.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				Log.v(TAG, "Call Dealer");
				googleAnalytics.send(new HitBuilders.EventBuilder()
				.setCategory("UI Action")
				.setAction("Touch")
				.setLabel("CallDealer")
				.build());
				call(locationToUse.getPhone());
			}
		});
		mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// The "location" extra is required here, because every following step dereferences it.
		locationToUse = (Location) getIntent().getSerializableExtra("location");
		LatLng latLng = new LatLng(locationToUse.getLatitude(),
				locationToUse.getLongitude());

		// Jumps straight to zoom 15 on the dealer, then animates out to zoom 13 over 2000 ms.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(13), 2000, null);
		TextView name = (TextView) findViewById(R.id.locName);
		name.setText(locationToUse.getName() + "\n");
		name.setTypeface(myTypeface);
		TextView address = (TextView) findViewById(R.id.addressName);
		address.setText(locationToUse.getAddress() + "\n");
		address.setTypeface(myTypeface);
		TextView phoneNumber = (TextView) findViewById(R.id.numberName);
		phoneNumber.setText(locationToUse.getPhone());
		phoneNumber.setTypeface(myTypeface);

		// The marker's info window is built by the adapter set below, and tapping it calls the
		// same number as the call button.
		mMap.addMarker(new MarkerOptions()
				.title("TK Dealer: " + locationToUse.getName())
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.thermokingicon))
				.position(latLng));

		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			public void onInfoWindowClick(Marker arg0) {
				call(locationToUse.getPhone());
			}

		});

		// Returning null from getInfoWindow keeps the default window frame, while getInfoContents
		// supplies the body. The body shows the address and the coordinates as "Lat: ..., Long:
		// ...".
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			public View getInfoWindow(Marker marker) {
				return null;
			}

			
			public View getInfoContents(Marker arg0) {
				View mContentView = getLayoutInflater().inflate(
						R.layout.info_window_layout, null);
				TextView tv = (TextView) mContentView
						.findViewById(R.id.dealerMapAddress);
				TextView tv2 = (TextView) mContentView
						.findViewById(R.id.dealerMapPhoneNumber);

				tv.setText(locationToUse.getAddress());
				tv2.setText("Lat: " + locationToUse.getLatitude() + ", Long: "
						+ locationToUse.getLongitude());
				return mContentView;
			}

		});
	}

	/**
	 * Builds an ACTION_CALL intent with a tel: URI. On API 21 and above, when CALL_PHONE is
	 * missing, it only sends the request with MY_PERMISSIONS_REQUEST_PHONE and does not dial, so a
	 * later tap is needed once the permission is granted.
	 */
	public void call(String phoneNumber) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + phoneNumber));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.CALL_PHONE)) {

				}

				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.CALL_PHONE }, Constants.MY_PERMISSIONS_REQUEST_PHONE);

			} else {
				startActivity(callIntent);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		// Same styling factory as the list screen: only icon menu item views are created and
		// restyled in a posted Runnable, and every other name returns null for default inflation.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {
				if (name
						.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						final LayoutInflater li = LayoutInflater
								.from(context);
						final View view = li.createView(name, null, attrs);

						new Handler().post(new Runnable() {
							
							public void run() {
								((TextView) view).setTextSize(15.0f);
								Typeface myTypeface = Typeface
										.createFromAsset(getAssets(),
												"fonts/Helvetica35Thin.ttf");
								((TextView) view).setTypeface(myTypeface);
								((TextView) view).setTextColor(getResources()
										.getColor(R.color.dark_blue_guage));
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

	
	/**
	 * Only the reefer is forwarded here, not the Bluetooth address or connection flag. The method
	 * returns false for every item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "Item selected: " + item.getTitle());
		Intent intent;
		switch (item.getItemId()) {
		case R.id.settings:
			intent = new Intent(DealerMapActivity.this,
					UserSettingsActivity.class);
			intent.putExtra("reefer", reefer);
			startActivity(intent);
			break;
		case R.id.hmi:
			intent = new Intent(DealerMapActivity.this, HMIActivity.class);
			intent.putExtra("reefer", reefer);
			startActivity(intent);
			break;
		case R.id.tkLocations:
			intent = new Intent(DealerMapActivity.this,
					DealerListActivity.class);
			intent.putExtra("reefer", reefer);
			startActivity(intent);
			break;
		}
		return false;
	}
}
