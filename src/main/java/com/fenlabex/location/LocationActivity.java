/*
 * Shows a Google map inside an activity and runs in one of two modes, picked by whether a user
 * could be resolved from the launch extras. In the viewing mode it puts a marker at the user's
 * passed-in coordinates, shows their avatar and name, and shows how far that point is from the
 * device's last known location. In the picking mode the map's camera centre sets the chosen point:
 * every camera move re-geocodes the centre into a name, and the send button returns the
 * coordinates and name as the activity result. The MapView and GoogleMap lifecycle calls are
 * forwarded from the activity's own callbacks.
 */
package com.fenlabex.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import net.frakbot.imageviewex.ImageViewNext;

public class LocationActivity extends DigiBaseActivity
{
    private MapView mMapView;
    private GoogleMap mMap;

    private TextView sendButton;
    private View bottomView;
    private TextView nameTextView;
    private TextView distanceTextView;
    private ImageViewNext avatarImageView;

    /**
     * Device position from the last known fix, or null when no provider has one; read only in
     * setUpMap.
     */
    private Location myLocation;
    /**
     * In viewing mode, the user's point taken from the extras; in picking mode, the point that
     * follows the camera centre and is returned by the send button.
     */
    private Location userLocation;
    private Marker userMarker;
    /**
     * Pending reverse-geocode request for the current camera centre, kept so a newer camera move
     * can cancel it.
     */
    private AsyncTask getLocationNameTask;
    private String userLocationName;
    private UserBean userBean = null;

    /**
     * Extra keys, used through name(), both for the launching intent and for the result intent.
     */
    public enum IntentParam
    {
        Lat,
        Lng,
        LocationName,
        UserId
    };

    /**
     * False until positionMarker first runs, so only the first placement jumps and sets the zoom.
     */
    private boolean firstWas = false;
    /**
     * Levels subtracted from the map's maximum zoom; with a maximum of 21 the camera goes to zoom
     * 14.
     */
    private int mapLayerNum = 7;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // Runs before super.onCreate so userBean is set before the base class's onCreate;
        // getContentViewLayout reads userBean to choose the layout.
        initParam();
        super.onCreate(savedInstanceState);

        avatarImageView = (ImageViewNext)findViewById(R.id.location_avatar_view);
        nameTextView = (TextView)findViewById(R.id.location_name_label);
        distanceTextView = (TextView)findViewById(R.id.location_distance_label);
        bottomView = findViewById(R.id.location_bottom_view);

        sendButton = (TextView)findViewById(R.id.location_send_button);

        if (sendButton != null)
        {
            sendButton.setText(getString(R.string.send_location));
            sendButton.setVisibility(View.GONE);
        }

        mMapView = (MapView)findViewById(R.id.map_view);
        // The MapView must get the saved state before the map is fetched from it.
        mMapView.onCreate(savedInstanceState);
        setUpMapIfNeeded();

    }

    private void initParam()
    {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null)
        {
            if (bundle.containsKey(IntentParam.UserId.name()))
            {
                long uid = 0;
                // Bundle.getInt returns 0 for a missing or non-int extra, so 0 is treated as no
                // user.
                uid = bundle.getInt(IntentParam.UserId.name());

                if (uid != 0)
                {
                    userBean = UserInfoManager.getSingleton().addUser((int)uid);

                    if (userBean != null)
                    {
                        // Missing Lat or Lng extras read as 0.0; userLocation is set only when the
                        // user resolves.
                        double lat = bundle.getDouble(IntentParam.Lat.name());
                        double lng = bundle.getDouble(IntentParam.Lng.name());
                        userLocation = new Location(LocationManager.NETWORK_PROVIDER);
                        userLocation.setLatitude(lat);
                        userLocation.setLongitude(lng);
                        userLocationName = bundle.getString(IntentParam.LocationName.name());
                    }
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mMapView.onResume();
        // Retries map setup on each resume in case getMap returned null during onCreate.
        setUpMapIfNeeded();
    }

    /**
     * Does nothing once mMap is set, so setUpMap runs at most once per activity instance even
     * though onCreate and onResume both call this.
     */
    private void setUpMapIfNeeded()
    {

        if (mMap == null)
        {
            try
            {
                // Try to obtain the map from the MapView.
                MapsInitializer.initialize(this);
                mMap = ((MapView)findViewById(R.id.map_view)).getMap();
            }
            catch (Exception e)
            {
                // A failure is logged and leaves mMap null, so the next onResume tries again.
                LogUtility.error("LocationActivity", e.getMessage());
            }
            // Check if we were successful in obtaining the map.
            if (mMap != null)
            {
                setUpMap();
            }
        }

    }

    /**
     * Walks the provider list from its last entry to its first and returns the first non-null fix.
     * getProviders(false) also lists disabled providers. Returns null when no provider has a fix.
     */
    private Location getLastLocation()
    {
        LocationManager lm = (LocationManager)DigiApplication.getSingleton().getSystemService(
                Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(false);
        Location l = null;
        for (int i = providers.size() - 1; i >= 0; i--)
        {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null)
                break;
        }
        return l;
    }

    /**
     * Applies map UI settings, then sets up whichever parts the loaded layout contains: the
     * picking controls when a send button exists, the recentre tap when a bottom view exists, and
     * the user details when a user was resolved.
     */
    private void setUpMap()
    {
        myLocation = getLastLocation();
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        if (sendButton != null)
        {
            sendButton.setVisibility(View.VISIBLE);
            // Starts the picked point at the device fix, or at a fixed fallback coordinate when
            // there is none.
            userLocation = new Location(LocationManager.NETWORK_PROVIDER);
            if (myLocation != null)
            {
                userLocation.setLatitude(myLocation.getLatitude());
                userLocation.setLongitude(myLocation.getLongitude());
            }
            else
            {
                userLocation.setLatitude(20.659322);
                userLocation.setLongitude(-11.40625);
            }
            LatLng latLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            userMarker = mMap.addMarker(new MarkerOptions().position(latLng));
            sendButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Returns the latest camera-centre coordinates; the name is "" while a lookup
                    // is pending or after it has failed.
                    Intent intent = new Intent();
                    intent.putExtra(IntentParam.Lat.name(), userLocation.getLatitude());
                    intent.putExtra(IntentParam.Lng.name(), userLocation.getLongitude());
                    intent.putExtra(IntentParam.LocationName.name(), userLocationName);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
            {
                @Override
                public void onCameraChange(CameraPosition cameraPosition)
                {
                    userLocation.setLatitude(cameraPosition.target.latitude);
                    userLocation.setLongitude(cameraPosition.target.longitude);
                    LatLng latLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                    // Cancels the lookup for the previous centre so a late reply cannot put an old
                    // name on the marker.
                    if (getLocationNameTask != null)
                    {
                        getLocationNameTask.cancel(true);
                        getLocationNameTask = null;
                    }
                    // Cleared first so a send before the new lookup finishes does not return the
                    // name of an earlier point.
                    userLocationName = "";
                    userMarker.setPosition(latLng);
                    userMarker.setTitle(getString(R.string.app_loading));
                    userMarker.showInfoWindow();
                    NetworkEngine.GetLocationNameListener handler = new NetworkEngine.GetLocationNameListener()
                    {
                        @Override
                        public void onGetLocationSuccess(String locationName)
                        {
                            userLocationName = locationName;
                            userMarker.setTitle(locationName);
                            userMarker.showInfoWindow();
                        }

                        @Override
                        public void onGetLocationError(int errorCode)
                        {
                            // On error the name stays "" and the marker's info window is hidden.
                            userMarker.setTitle("");
                            userMarker.hideInfoWindow();
                        }
                    };
                    getLocationNameTask = NetworkEngine.getSingleton().getLocationNameFromGoogle(
                            userLocation.getLatitude(), userLocation.getLongitude(), handler);
                }
            });
        }
        if (bottomView != null)
        {
            bottomView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (userLocation != null)
                    {
                        LatLng latLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                        // Zooms to the maximum level minus mapLayerNum on each tap, animating from
                        // wherever the camera is.
                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, mMap.getMaxZoomLevel()
                                - mapLayerNum);
                        mMap.animateCamera(update);
                    }
                }
            });
        }
        if (userBean != null)
        {
            if (!TextUtils.isEmpty(userBean.getProfile_image_url2()))
            {
                avatarImageView.loadFromDiskOrUrl(userBean.getProfile_image_url2());
            }
            if (!TextUtils.isEmpty(userBean.getDisplayName()))
            {
                nameTextView.setText(userBean.getDisplayName());
            }
            // userLocation here is the point built in initParam, which exists whenever userBean is
            // set.
            LatLng latLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            userMarker = mMap.addMarker(new MarkerOptions().position(latLng));
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, mMap.getMaxZoomLevel() - mapLayerNum);
            mMap.moveCamera(update);
        }
        // In viewing mode only the distance label is filled. In picking mode the marker and camera
        // move to the device fix when there is one.
        if (userBean != null)
            calcUserLocationFromMyLocation();
        else if (myLocation != null)
            positionMarker(userLocation);
    }

    /**
     * Writes the straight-line distance from the device fix to userLocation. Under 1000 m it shows
     * whole metres, so 850.6 becomes "850". From 1000 m up it shows kilometres to two places, so
     * 1500 becomes "1.50". Does nothing if either location or the label is missing.
     */
    private void calcUserLocationFromMyLocation()
    {

        if (myLocation != null && userLocation != null && distanceTextView != null)
        {
            float distance = myLocation.distanceTo(userLocation);
            if (distance < 1000)
            {
                distanceTextView.setText(String.format("%d %s", (int)distance, getString(R.string.meters_away)));
            }
            else
            {
                distanceTextView.setText(String.format("%.2f %s", (float)distance / 1000,
                        getString(R.string.k_meters_away)));
            }
        }
    }

    /**
     * Moves userMarker to the given location. The first call jumps and sets the zoom; later calls
     * animate the pan and keep the current zoom.
     */
    private void positionMarker(Location location)
    {
        if (location != null && mMap != null)
        {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            userMarker.setPosition(latLng);
            if (firstWas)
            {
                CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
                mMap.animateCamera(update);
            }
            else
            {
                firstWas = true;
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, mMap.getMaxZoomLevel() - mapLayerNum);
                mMap.moveCamera(update);
            }
        }
    }

    @Override
    protected void onPause()
    {
        // The MapView is paused before the activity's own onPause, and destroyed before onDestroy
        // below.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Lets the MapView write its own state into the same bundle that onCreate later passes
        // back to it.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected int getContentViewLayout()
    {
        // A resolved user selects the viewing layout; otherwise the picking layout is used.
        return (userBean != null) ? R.layout.location_view_layout : R.layout.location_attach_layout;
    }

    @Override
    public boolean enableSwipeGesture()
    {
        // Swipe gestures stay off on this screen, so drags go to the map and can move its camera.
        return false;
    }

}
