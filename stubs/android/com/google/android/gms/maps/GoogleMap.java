// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap), which is not
// served with MapFragment.getMap(). It draws no tiles: it keeps the map type, camera, markers and
// listeners the app sets and shows them in a plain view (map type as background and description,
// camera as a text line, one text row per marker, info windows below their marker).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final LinearLayout view;
    private final TextView cameraView;
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        cameraView = new TextView(context);
        view.addView(cameraView);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMapClickListener != null) {
                    // This passes the camera target, not the tapped point that Play services
                    // passes.
                    onMapClickListener.onMapClick(target);
                }
            }
        });
        setMapType(MAP_TYPE_NORMAL);
        showCamera();
    }

    LinearLayout getView() {
        return view;
    }

    public void setMapType(int type) {
        // Types other than satellite and hybrid, such as terrain or none, show as normal here.
        String name = type == MAP_TYPE_SATELLITE ? "satellite" : type == MAP_TYPE_HYBRID ? "hybrid" : "normal";
        int colour = type == MAP_TYPE_SATELLITE ? 0xFF33691E : type == MAP_TYPE_HYBRID ? 0xFF827717 : 0xFFE8F1E4;
        view.setBackgroundColor(colour);
        view.setContentDescription("Map: " + name);
        cameraView.setTextColor(type == MAP_TYPE_NORMAL ? Color.BLACK : Color.WHITE);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options, new TextView(view.getContext()));
        view.addView(marker.getView());
        return marker;
    }

    /** Removes every marker and info window, keeping the camera line. */
    public void clear() {
        view.removeViews(1, view.getChildCount() - 1);
    }

    /** Shows the marker's info window below its row: the adapter's view, or title and snippet. */
    public void showInfoWindow(Marker marker, View current) {
        if (current != null) {
            view.removeView(current);
        }
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            // These contents are shown bare, without the default frame that Play services draws
            // around them.
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getTitle() + (marker.getSnippet() == null ? "" : "\n" + marker.getSnippet()));
            window = text;
        }
        final Marker clicked = marker;
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(clicked);
                }
            }
        });
        // Only this marker's earlier window is removed, so several can be open at once, whereas
        // Play services keeps at most one.
        view.addView(window, view.indexOfChild(marker.getView()) + 1);
        marker.setInfoWindow(window);
    }

    public void hideInfoWindow(View window) {
        if (window != null) {
            view.removeView(window);
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** The callback runs once the map's view is attached to a window. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        view.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        showCamera();
    }

    /**
     * This moves at once and calls onFinish before returning, ignoring durationMs; Play services
     * animates and calls back later.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    private void showCamera() {
        cameraView.setText("Camera: " + target.latitude + "," + target.longitude + " zoom " + zoom);
    }
}
