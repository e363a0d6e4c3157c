/*
 * Shows merchants as clustered markers on a map. onCreateView checks the location permissions.
 * When they are granted, it starts network location updates and requests the map; otherwise it
 * asks for them, and onRequestPermissionsResult requests the map whether or not they are granted.
 * Once the map is ready, setUpMap wires the cluster manager into the map's click and info-window
 * handling, and refresh fills the markers from a list set beforehand or from a webservice query.
 * The setters must run before the map is ready, because refresh reads their values at that point.
 */
package de.torsarex.tabs.geschaefte;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import de.torsarex.R;
import de.torsarex.dto.Haendler;
import de.torsarex.dto.MyMarkerItem;
import de.torsarex.tabs.web.WebViewFragment;
import de.torsarex.util.FragmentUtil;
import de.torsarex.webservice.RestClient;
import de.torsarex.webservice.WebserviceTask;
import de.torsarex.webservice.WebserviceTaskResponse;

import java.util.List;

public class KarteFragment extends SupportMapFragment implements OnMapReadyCallback {
    /**
     * Created in setUpMap, so it is null until the map is ready.
     */
    private ClusterManager<MyMarkerItem> mClusterManager;
    /**
     * Created in onCreate, which runs before onCreateView registers it for location updates.
     */
    private GeoUpdateHandler geo;
    /**
     * Set only once location permission is granted; while it is null, onPause and onStart skip the
     * location calls.
     */
    private LocationManager locationManager;

    private boolean justCreated = true;
    /**
     * Set in onMapReady; the location handler ignores fixes while it is still null.
     */
    private GoogleMap googleMap;
    /**
     * Updates arrive at most every 400 ms and only after moving 1000 m.
     */
    private static final long MIN_TIME = 400;
    private static final float MIN_DISTANCE = 1000;
    /**
     * Request code for the permission dialog, compared in onRequestPermissionsResult.
     */
    int TAG_CODE_PERMISSION_LOCATION = 1234;

    /**
     * When set, refresh queries this URL as it is, and stadt, branche, lat and lng are ignored.
     */
    private String mapUrlToLoad;
    private Double lat;
    private Double lng;
    private String branche;
    private String stadt;
    /**
     * When non-null, refresh shows exactly these merchants and makes no network call.
     */
    private List<Haendler> haendler;

    public void setHaendler(List<Haendler> haendler) {
        this.haendler = haendler;
    }

    public void setMapUrlToLoad(String mapUrlToLoad) {
        this.mapUrlToLoad = mapUrlToLoad;
    }


    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getBranche() {
        return branche;
    }

    public void setBranche(String branche) {
        this.branche = branche;
    }

    public String getStadt() {
        return stadt;
    }

    public void setStadt(String stadt) {
        this.stadt = stadt;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        Log.d("MYLOG", "CREATEVIEW MAP");
        // Both the fine and the coarse permission must be granted; otherwise neither location
        // updates nor the map request happen on this path.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager)
                    getActivity().getSystemService(Context.LOCATION_SERVICE);
            locationManager
                    .requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, geo);

            getMapAsync(this);

        } else {
            // The fragment's own request routes the answer to this fragment's
            // onRequestPermissionsResult, which then requests the map.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, TAG_CODE_PERMISSION_LOCATION);
        }
        return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before setUpMap and refresh run, because both read the field.
        this.googleMap = googleMap;
        setUpMap();
        // setUpMap must come first because refresh adds items to the cluster manager that it
        // creates.
        refresh();
    }

    private void setUpMap() {
        Log.d("MYLOG", "View created");

        // Initialize the manager with the context and the map.
        mClusterManager = new ClusterManager<>(getContext(), googleMap);

        // Re-clusters only when the zoom level changed, so panning keeps the current clusters; the
        // first idle always clusters because no earlier position exists.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                CameraPosition position = googleMap.getCameraPosition();
                if (mPreviousCameraPosition == null || mPreviousCameraPosition.zoom != position.zoom) {
                    mPreviousCameraPosition = googleMap.getCameraPosition();
                    mClusterManager.cluster();
                }
            }

        });

        // The marker manager dispatches to the adapters of its marker collections; refresh puts
        // MyCustomAdapterForItems on the collection that holds single items.
        googleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());

        // The cluster manager receives marker and info-window clicks and forwards them to the
        // cluster and item listeners set below.
        googleMap.setOnInfoWindowClickListener(mClusterManager);
        googleMap.setOnMarkerClickListener(mClusterManager);
        // Clicks on a cluster's info window are ignored.
        mClusterManager.setOnClusterInfoWindowClickListener(new ClusterManager.OnClusterInfoWindowClickListener<MyMarkerItem>() {
            @Override
            public void onClusterInfoWindowClick(Cluster<MyMarkerItem> cluster) {
            }
        });

        mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<MyMarkerItem>() {
            @Override
            public void onClusterItemInfoWindowClick(MyMarkerItem item) {
                Haendler h = item.getHaendler();
                Log.d("MYLOG", "tapped");

                // Opens the merchant's page in a new WebViewFragment pushed over this map.
                WebViewFragment f = (WebViewFragment) Fragment.instantiate(getView().getContext(), WebViewFragment.class.getName());
                f.setUrlToLoad(h.getUrlToLoad());
                FragmentUtil.addToStack(f, KarteFragment.this, getFragmentManager());
            }
        });

        mClusterManager
                .setOnClusterClickListener(
                        new ClusterManager.OnClusterClickListener<MyMarkerItem>() {
                            @Override
                            public boolean onClusterClick(
                                    final Cluster<MyMarkerItem> cluster) {
                                Log.d("MYLOG", "onClusterClick tapped");
                                // Example: at zoom 12.6 the camera moves to the cluster's center
                                // at zoom floor(13.6) = 13 over 300 ms.
                                googleMap.animateCamera(
                                        CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), (float) Math
                                                .floor(googleMap.getCameraPosition().zoom + 1)),
                                        300, null);
                                // True consumes the click, so the map does not apply its default
                                // marker behaviour.
                                return true;
                            }
                        });
        mClusterManager
                .setOnClusterItemClickListener(
                        new ClusterManager.OnClusterItemClickListener<MyMarkerItem>() {
                            @Override
                            public boolean onClusterItemClick(
                                    final MyMarkerItem item) {
                                Log.d("MYLOG", "onClusterItemClick tapped");
                                // Remembers the item for the info-window adapter. Returning false
                                // lets the map apply its default behaviour, which shows that
                                // item's info window.
                                clickedClusterItem = item;
                                return false;
                            }
                        });

        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        try {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The my-location layer is enabled only with both permissions; an exception from
                // it is only logged.
                googleMap.setMyLocationEnabled(true);
            }

        } catch (Exception e) {
            Log.e("MYLOG", "View created", e);
        }

    }

    private void refresh() {
        Log.d("MYLOG", "REFRESH MAP");
        // A progress dialog is shown on every refresh and dismissed once markers are added, on the
        // network path only inside the reply callback.
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("bitte warten...");
        pd.show();
        if (haendler != null) {
            // Old markers and items are removed so that a refresh does not pile up duplicates.
            if (googleMap != null) {
                googleMap.clear();
            }
            if (mClusterManager != null) {
                mClusterManager.clearItems();
            }

            for (Haendler h : haendler) {
                createMarker(h);
            }
            // Each refresh creates a new adapter, which inflates a new info-window view.
            mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MyCustomAdapterForItems());
            mClusterManager.cluster();
            pd.dismiss();
        } else {
            // mapUrlToLoad takes precedence; only when it is null is a query built from the filter
            // fields.
            String url = mapUrlToLoad;
            if (url == null) {
                String latLng = "";
                // lat and lng are added only when both are set. Example: stadt "A", branche "B",
                // lat 51.2 and lng 6.4 give "?stadt=A&branche=B&lat=51.2&lng=6.4". stadt and branche
                // are URL-encoded; an unset one is sent as the text "null".
                if (lat != null && lng != null) {
                    latLng = "&lat=" + lat + "&lng=" + lng;
                }
                url = getString(R.string.webservice) + "haendlerservice/map/?stadt=" + Uri.encode(stadt) + "&branche=" + Uri.encode(branche) + latLng;
            }

            // The request runs in the background; markers are replaced only when the reply
            // arrives.
            WebserviceTask<List<Haendler>> tsk = new WebserviceTask<>(RestClient.getHaendler(url), new WebserviceTaskResponse<List<Haendler>>() {
                @Override
                public void response(RestClient<List<Haendler>> rc) {
                    // The map was left before the reply arrived.
                    if (!isAdded()) {
                        return;
                    }
                    if (googleMap != null) {
                        googleMap.clear();
                    }
                    if (mClusterManager != null) {
                        mClusterManager.clearItems();
                    }

                    // Markers are rebuilt from the fetched list in the same way as from a list
                    // given by setHaendler.
                    for (Haendler h : rc.getEntity()) {
                        createMarker(h);
                    }
                    mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MyCustomAdapterForItems());
                    mClusterManager.cluster();
                    pd.dismiss();
                }
            });
            tsk.execute();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates while the fragment is paused; onStart registers them again if
        // permission had been granted.
        if (locationManager != null) {
            locationManager.removeUpdates(geo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (locationManager != null) {
            locationManager
                    .requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, geo);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts only to the request made by this fragment's permission dialog.
        if (requestCode == TAG_CODE_PERMISSION_LOCATION) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager)
                        getActivity().getSystemService(Context.LOCATION_SERVICE);
                locationManager
                        .requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, geo);
                getMapAsync(this);

            } else {
                // Without the permissions the map still loads, but there is no location tracking
                // or my-location layer.
                Toast toast = Toast.makeText(getActivity(), "Ortungsdienste nicht erlaubt", Toast.LENGTH_LONG);
                toast.show();
                getMapAsync(this);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MYLOG", "CREATE MAP");
        // Created before onCreateView so that requestLocationUpdates never receives a null
        // listener.
        geo = new GeoUpdateHandler();
    }

    /**
     * The camera position at the last re-clustering; only its zoom is compared.
     */
    private CameraPosition mPreviousCameraPosition = null;
    /**
     * Set by the item click listener and read by the info-window adapter to choose the title.
     */
    private MyMarkerItem clickedClusterItem;

    /**
     * Only adds the item; markers appear when cluster() is called afterwards.
     */
    private void createMarker(Haendler h) {
        MyMarkerItem mmi = new MyMarkerItem(h);
        mClusterManager.addItem(mmi);
    }

    /**
     * Centers the camera on the device location at the first fix that arrives after the map is
     * ready.
     */
    public class GeoUpdateHandler implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // the map may not be ready yet; keep listening until it is
            if (googleMap == null) {
                return;
            }
            // Zoom level 15 is used regardless of the current zoom.
            CameraUpdate cameraUpdate = CameraUpdateFactory
                    .newLatLngZoom(new LatLng(location.getLatitude(), location
                            .getLongitude()), 15);
            googleMap.animateCamera(cameraUpdate);
            // Unregisters after the first centering, so the camera jumps once for each
            // registration; onStart registers again.
            locationManager.removeUpdates(this);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Info-window view for single merchants. One inflated view is reused for every marker, and its
     * title comes from the item clicked last.
     */
    public class MyCustomAdapterForItems implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;

        MyCustomAdapterForItems() {
            myContentsView = getActivity().getLayoutInflater().inflate(
                    R.layout.info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            // The map uses getInfoContents only when getInfoWindow returns null, which this
            // adapter never does.
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            TextView tvTitle = ((TextView) myContentsView
                    .findViewById(R.id.txtTitle));

            // Before any item has been clicked, the view keeps the text it already had.
            if (clickedClusterItem != null) {
                tvTitle.setText(clickedClusterItem.getHaendler().getTitel());
            }

            return myContentsView;
        }
    }
}
