/*
 * Shows a map with a marker and a radius circle for each loaded place, then fits the camera around
 * them. onCreate inflates the layout, tints the up button and creates the MapView. Once the map is
 * ready, it turns on the my-location layer and asks the presenter to load places. The places come
 * back through addPlacesMarkersAsync, which waits for the map again before drawing. The MapView
 * only works if the activity's lifecycle events are forwarded to it by hand, which the overrides
 * below do.
 */
package com.zaltafen.pmx_client.mvpviews.lockscreeninfo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseActivity;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.List;

public class LockScreenMapActivity
        extends MvpPmxBaseActivity<LockScreenMapView, LockScreenMapPresenter>
        implements LockScreenMapView {

    private MapView mMapView;

    @NonNull
    @Override
    public LockScreenMapPresenter createPresenter() {
        return new LockScreenMapPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_screen_map);

        initActionBar();
        // Runs after setContentView, because findViewById can only find the map view once the
        // layout is inflated.
        initViews(savedInstanceState);
    }

    private void initActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(R.string.button_text_back);

            // The tint is applied only when an action bar exists, since the null check above
            // guards the whole block.
            applyBackButtonColor(actionBar);
        }
    }

    private void applyBackButtonColor(final ActionBar actionBar) {
        final Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.action_bar_back_button);
        final int backIconColor = ContextCompat.getColor(this, R.color.kiosk_toolbar_icons);

        // The drawable is recoloured before it becomes the up indicator, so the icon shows in the
        // toolbar icon colour.
        UiUtils.setColor(backIcon, backIconColor);

        actionBar.setHomeAsUpIndicator(backIcon);
    }

    private void initViews(@Nullable Bundle savedInstanceState) {
        initMapView(savedInstanceState);
    }

    private void initMapView(@Nullable Bundle savedInstanceState) {
        mMapView = (MapView) findViewById(R.id.fragment_lockscreen_map_view);

        // MapView needs onCreate with the saved state before any other call; the forwarding
        // overrides below keep it in step with the activity.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // The Maps API throws SecurityException here unless location permission has been
                // granted.
                googleMap.setMyLocationEnabled(true);

                // Places are requested only after the map exists, so the later drawing always has
                // a map to work on.
                presenter.loadPlacesAsync();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mMapView.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button closes this screen; the item is still passed to super afterwards.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void addPlacesMarkersAsync(final List<Place> places) {
        // getMapAsync hands back the already-created map, or waits for it, so markers are drawn on
        // a ready map.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                addPlacesMarkers(map, places);
            }
        });
    }

    private void addPlacesMarkers(final GoogleMap map, final List<Place> places) {
        final LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
        final int markerStrokeColor = ContextCompat.getColor(this, R.color.active);
        // Circle fill is the stroke colour at 0.3 alpha, so areas stay see-through over the map.
        final int markerFillColor = UiUtils.changeAlphaOfColor(markerStrokeColor, 0.3f);
        // Display density turns dp into pixels; for example, density 2.0 makes the 1 dp stroke 2
        // px wide.
        final float displayDensity = getResources().getDisplayMetrics().density;

        for (Place place : places) {
            final LatLng latLng = new LatLng(place.mLatitude, place.mLongitude);

            map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(place.mName));

            map.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(place.mRadius)
                    .strokeWidth(1f * displayDensity)
                    .fillColor(markerFillColor)
                    .strokeColor(markerStrokeColor));

            // Every place widens the bounds that the camera later fits.
            latLngBuilder.include(latLng);
        }

        // Bounds can't be built without at least one point
        if (places.isEmpty()) {
            return;
        }

        final LatLngBounds bounds = latLngBuilder.build();
        // The padding is 100 plus the density, not 100 times it; for example, density 3.0 gives
        // 103 px.
        final CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(bounds, (int) (100f + displayDensity));

        map.moveCamera(boundsUpdate);
    }
}
