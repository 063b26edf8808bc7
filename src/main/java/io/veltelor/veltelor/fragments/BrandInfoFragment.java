/*
 * Shows one brand's details and its stores on a map. In onCreate a presenter is built from the
 * "brandId" argument, and showBrand fills the text rows and shows or hides the link rows. Taps on
 * shown rows hand the brand's address for that row to the host's InfoListener. onCreateView adds a
 * child SupportMapFragment, and once the map is ready each brand address becomes a marker and the
 * camera fits them. After location permission (request code 1) is granted, LocationService is
 * started and a local broadcast receiver stores the reported position for the my-location button.
 */
package io.veltelor.veltelor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.BrandDetailContract2;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.presenter.BrandInfoPresenter;
import io.veltelor.veltelor.util.LocationService;

import java.util.ArrayList;
import java.util.List;

/**
 * The presenter must exist before onCreateView runs, because onCreateView calls
 * presenter.initialize(); onCreate therefore has to come first, which the fragment lifecycle
 * guarantees.
 */
public class BrandInfoFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback,
        BrandDetailContract2.BrandDetailView {

    /**
     * Host activity, cast in onAttach; it opens links and shows error messages on this fragment's
     * behalf.
     */
    private InfoListener mListener;
    private BrandDetailContract2.BrandDetailPresenter presenter;
    private TextView aboutText;
    private TextView locationText;
    private TextView websiteText;

    private LinearLayout facebookLayout;
    private LinearLayout instagramLayout;
    private LinearLayout twitterLayout;
    private LinearLayout pinterestLayout;
    private LinearLayout flickrLayout;
    private LinearLayout tumblrLayout;

    private LinearLayout websiteLayout;

    private TextView facebookFollowerCount;
    private TextView instagramFollowerCount;
    private TextView twitterFollowerCount;
    private TextView pinterestFollowerCount;
    private TextView flickrFollowerCount;
    private TextView tumblrFollowerCount;

    /**
     * Latest position from LocationReceiver; stays null until an update broadcast arrives while
     * the map exists, and onMyLocationButtonClick then only logs.
     */
    private LatLng myLocation;

    /**
     * Created in onMapReady, so it is null before the map is ready; onItemClick and loadAddresses
     * index into it.
     */
    private List<Marker> markers;

    // MAP
    private GoogleMap map;
    /**
     * Non-null while this fragment has started LocationService; onStop stops the service and
     * clears the field, so the next startLocationUpdates builds a fresh intent.
     */
    private Intent locationServiceIntent;
    private LocationReceiver locationReceiver;
    private SupportMapFragment mapFragment;
    /**
     * Set only when map.setMyLocationEnabled(true) returned without a SecurityException after the
     * permission was granted.
     */
    private boolean locationEnabled = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement InfoListener fails immediately with a
        // RuntimeException, so mListener is never a wrong type.
        if (context instanceof BrandInfoFragment.InfoListener) {
            mListener = (BrandInfoFragment.InfoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement InteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops only a service this fragment started; the receiver registration is not touched
        // here.
        if (locationServiceIntent != null) {
            getActivity().stopService(locationServiceIntent);
            locationServiceIntent = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        // Requires arguments holding "brandId": with no arguments getArguments() is null and this
        // throws, and a missing key yields 0 from Bundle.getLong.
        Long brandId = getArguments().getLong("brandId");
        DataProcessor processor = new DataProcessor(getActivity());
        presenter = new BrandInfoPresenter(this, processor, brandId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_brand_info, container, false);

        websiteLayout = view.findViewById(R.id.fragment_brand_info_website_layout);

        facebookLayout = view.findViewById(R.id.fragment_brand_info_facebook_social_network);
        instagramLayout = view.findViewById(R.id.fragment_brand_info_instagram_social_network);
        twitterLayout = view.findViewById(R.id.fragment_brand_info_twitter_social_network);
        pinterestLayout = view.findViewById(R.id.fragment_brand_info_pinterest_social_network);
        flickrLayout = view.findViewById(R.id.fragment_brand_info_flickr_social_network);
        tumblrLayout = view.findViewById(R.id.fragment_brand_info_tumblr_social_network);

        facebookFollowerCount = view.findViewById(R.id.fragment_brand_info_facebook_follower_count);
        instagramFollowerCount = view.findViewById(R.id.fragment_brand_info_instagram_follower_count);
        twitterFollowerCount = view.findViewById(R.id.fragment_brand_info_twitter_follower_count);
        pinterestFollowerCount = view.findViewById(R.id.fragment_brand_info_pinterest_follower_count);
        flickrFollowerCount = view.findViewById(R.id.fragment_brand_info_flickr_follower_count);
        tumblrFollowerCount = view.findViewById(R.id.fragment_brand_info_tumblr_follower_count);

        aboutText = view.findViewById(R.id.fragment_brand_info_about);
        websiteText = view.findViewById(R.id.fragment_brand_info_website);
        locationText = view.findViewById(R.id.fragment_brand_info_location);

        // Called after every view lookup so that a showBrand callback finds its views already
        // assigned.
        presenter.initialize();

        FragmentManager fragmentManager2 = getChildFragmentManager();
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = fragmentManager2.beginTransaction();
        // A new map fragment replaces the container's content each time the view is created; the
        // commit runs later, and setupMap requests the map, whose onMapReady arrives
        // asynchronously.
        transaction.replace(R.id.fragment_brand_info_map_container, mapFragment).commit();
        setupMap();

        return view;
    }

    @Override
    public void showBrand(Brand brand) {
        aboutText.setText(brand.getAbout());
        locationText.setText(brand.getFirstAddress());

        // A row is hidden when its value is empty. Only shown rows get this fragment as click
        // listener, so onClick only sees rows that have an address.
        if (org.apache.commons.lang3.StringUtils.isEmpty(brand.getWebsite())) {
            websiteLayout.setVisibility(View.GONE);
        } else {
            websiteText.setText(brand.getWebsite());
            websiteLayout.setVisibility(View.VISIBLE);
            websiteLayout.setOnClickListener(this);
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(brand.getFacebookAddress())) {
            facebookLayout.setVisibility(View.GONE);
        } else {
            facebookLayout.setVisibility(View.VISIBLE);
            facebookLayout.setOnClickListener(this);
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(brand.getInstagramAddress())) {
            instagramLayout.setVisibility(View.GONE);
        } else {
            instagramLayout.setVisibility(View.VISIBLE);
            instagramLayout.setOnClickListener(this);
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(brand.getTwitterAddress())) {
            twitterLayout.setVisibility(View.GONE);
        } else {
            twitterLayout.setVisibility(View.VISIBLE);
            twitterLayout.setOnClickListener(this);
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(brand.getPinterestAddress())) {
            pinterestLayout.setVisibility(View.GONE);
        } else {
            pinterestLayout.setVisibility(View.VISIBLE);
            pinterestLayout.setOnClickListener(this);
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(brand.getFlickrAddress())) {
            flickrLayout.setVisibility(View.GONE);
        } else {
            flickrLayout.setVisibility(View.VISIBLE);
            flickrLayout.setOnClickListener(this);
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(brand.getTumblrAddress())) {
            tumblrLayout.setVisibility(View.GONE);
        } else {
            tumblrLayout.setVisibility(View.VISIBLE);
            tumblrLayout.setOnClickListener(this);
        }

    }

    /**
     * Only rows made visible by showBrand have this listener, and social links are read from the
     * presenter's brand at click time.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_brand_info_facebook_social_network: {
                mListener.openLink(presenter.getBrand().getFacebookAddress());
                break;
            }
            case R.id.fragment_brand_info_flickr_social_network: {
                mListener.openLink(presenter.getBrand().getFlickrAddress());
                break;
            }
            case R.id.fragment_brand_info_instagram_social_network: {
                mListener.openLink(presenter.getBrand().getInstagramAddress());
                break;
            }
            case R.id.fragment_brand_info_pinterest_social_network: {
                mListener.openLink(presenter.getBrand().getPinterestAddress());
                break;
            }
            case R.id.fragment_brand_info_tumblr_social_network: {
                mListener.openLink(presenter.getBrand().getTumblrAddress());
                break;
            }
            case R.id.fragment_brand_info_twitter_social_network: {
                mListener.openLink(presenter.getBrand().getTwitterAddress());
                break;
            }
            case R.id.fragment_brand_info_website_layout: {
                // The website comes from the text shown in the row, which showBrand set from
                // brand.getWebsite().
                mListener.openLink(websiteText.getText().toString());
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void displayError(int messageId) {
        if (mListener != null) {
            mListener.displayError(messageId);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list position picks the marker directly, so position 0 zooms to markers.get(0) at
        // zoom 15.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(markers.get(position).getPosition(), 15f));
    }

    @Override
    public boolean onMyLocationButtonClick() {
        if (myLocation != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15f));
        } else {
            Log.e("ERROR_LOG", "No myLocation to show");
        }
        // Returning false lets GoogleMap also run its default my-location behaviour after this
        // custom zoom.
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Reset on every map-ready call so markers from an earlier map are not indexed.
        markers = new ArrayList<>();

        loadAddresses();
    }

    private void setupMap() {
        mapFragment.getMapAsync(this);
    }

    private void loadAddresses() {
        Log.d("DEBUG_LOG", "Loading addresses");

        // Collects every successfully placed point, so the final bounds cover all markers.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Brand brand = presenter.getBrand();
        // With no brand loaded yet nothing is drawn and no error is shown.
        if (brand != null) {
            ArrayList<String> addresses = brand.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                for (int i = 0; i < addresses.size(); i ++) {
                    try {
                        // lats, longs and addresses are read at the same index; a shorter
                        // coordinate list throws here, for example 3 addresses and 2 lats fail at
                        // i = 2, and that entry is logged and skipped while the loop continues.
                        LatLng latLng = new LatLng(brand.lats.get(i), brand.longs.get(i));
                        // Drawing marker on the map
                        MarkerOptions marker = new MarkerOptions().position(latLng)
                                .title(brand.name).snippet(brand.addresses.get(i))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        // Each address adds two markers at the same point: this one with the brand
                        // name and address, and one from addMarker with fixed text. Both go into
                        // markers, so it holds two entries per placed address.
                        markers.add(map.addMarker(marker));
                        addMarker(latLng, map);
                        builder.include(latLng);
                    } catch (Throwable t) {
                        Log.e("ERROR_LOG", "Failed to create googleLatLong: " + t.toString());
                    }
                }

                try {
                    // build() throws when no point was included, for example when every entry
                    // failed above; the catch logs it and leaves the camera unchanged.
                    LatLngBounds bounds = builder.build();
                    // Fit the camera to all markers
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                } catch (Throwable t) {
                    Log.e("ERROR_LOG", t.toString());
                }

                // Runs after the bounds fit, leaving the camera on the first marker at zoom 15. It
                // is skipped when no entry produced a marker.
                if (!markers.isEmpty()) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15f));
                }

            } else {
                // Reached when addresses is null or empty; the host shows the map error message.
                Log.e("ERROR_LOG", "Brand addresses where null");
                if (mListener != null) {
                    mListener.displayError(R.string.error_message_map);
                }
            }
        }
    }

    /**
     * Places a red marker with fixed title and snippet at latLng and records it in markers.
     */
    private void addMarker(LatLng latLng, GoogleMap map) {
        MarkerOptions marker = new MarkerOptions().position(latLng).title("Store")
                .snippet("store address").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        markers.add(map.addMarker(marker));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; results for other codes are ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    try {
                        map.setMyLocationEnabled(true);
                        locationEnabled = true;
                    } catch (SecurityException exception) {
                        Log.e("ERROR_LOG", exception.toString());
                    }
                    // Runs even when setMyLocationEnabled threw, so the button listener and
                    // location updates start in both cases.
                    map.setOnMyLocationButtonClickListener(this);
                    startLocationUpdates();

                } else {
                    if (mListener != null) {
                        mListener.displayError(R.string.map_need_to_allow_gps);//TODO: does this make sense?
                    }
                }
                break;
            }
        }
    }

    private void startLocationUpdates() {
        Log.d("DEBUG_LOG", "Registering location listener on BrandInfoFragment");
        // The intent is built once and reused until onStop clears it; the service is asked to
        // start on every call, with high-accuracy priority in its extras.
        if (locationServiceIntent == null) {
            locationServiceIntent = new Intent(getActivity(), LocationService.class);
            locationServiceIntent.setAction("io.veltelor.veltelor.util.LocationService.ACTION_START_SERVICE");
            Bundle bundle = new Bundle();
            bundle.putInt("priority", LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationServiceIntent.putExtras(bundle);
        }
        getActivity().startService(locationServiceIntent);

        IntentFilter filter = new IntentFilter();
        filter.addAction("io.veltelor.veltelor.util.LocationService.UPDATE_LOCATION");
        filter.addAction("io.veltelor.veltelor.util.LocationService.ACTION_UPSTART_FAILED");
        // A new receiver is created and registered on each call, and the field then points to the
        // newest one.
        locationReceiver = new LocationReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver, filter);
    }


    /**
     * Handles LocationService broadcasts and then unregisters itself, so each registration
     * processes at most one broadcast.
     */
    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "io.veltelor.veltelor.util.LocationService.UPDATE_LOCATION": {
                    // The Location is nested under the key "Location" in a bundle that is itself
                    // stored under "Location".
                    Bundle dataBundle = intent.getBundleExtra("Location");
                    Location location = dataBundle.getParcelable("Location");
                    Log.i("APP_LOG", "New location on BrandInfoFragment: (lat: " + location.getLatitude() + ", lon: " + location.getLongitude() + ")");
                    // The position is stored only once the map exists, so an update that arrives
                    // earlier is logged and dropped.
                    if (map != null) {
                        myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    } else {
                        Log.e("ERROR_LOG", "Map was null!");
                    }
                    break;
                }
                case "io.veltelor.veltelor.util.LocationService.ACTION_UPSTART_FAILED": {
                    // Failed to start service in background
                    Log.e("ERROR_LOG", "LocationService Action Upstart Failed");
                    break;
                }
            }
            // Runs after either action, so after the first update or failure no further updates
            // reach this fragment until startLocationUpdates registers again.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
        }
    }

    /**
     * Must be implemented by the host activity; onAttach enforces this.
     */
    public interface InfoListener {
        void openLink(String address);
        void displayError(int messageID);
    }
}
