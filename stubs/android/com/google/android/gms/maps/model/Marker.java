// Stand-in for Google Play services maps' Marker: one row of the stand-in map's view, with its
// icon and title; tapping the row opens its info window.
package com.google.android.gms.maps.model;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final MarkerOptions options;
    private final TextView view;
    private View infoWindow;

    public Marker(GoogleMap map, MarkerOptions options, TextView view) {
        this.map = map;
        this.options = options;
        this.view = view;
        view.setText(options.title + " (" + options.position.latitude + "," + options.position.longitude + ")");
        if (options.icon != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(options.icon.resourceId, 0, 0, 0);
        }
        // Tapping the row only opens the info window; by default Play services would also centre
        // the camera on the marker.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow();
            }
        });
    }

    public TextView getView() {
        return view;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void setInfoWindow(View infoWindow) {
        this.infoWindow = infoWindow;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this, infoWindow);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(infoWindow);
        infoWindow = null;
    }
}
