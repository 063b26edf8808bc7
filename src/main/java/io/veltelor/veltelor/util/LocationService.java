/*
 * Started service that builds a fused location request, checks the device's location settings
 * through the stored activity, and then asks for location updates. All of its state is static and
 * shared between the service instance and the static helpers, so startLocationUpdates and
 * broadcastUpstartFailed work without a service reference. Results go out as local broadcasts:
 * ACTION_UPDATE_LOCATION carries the latest Location, and ACTION_UPSTART_FAILED reports that
 * updates could not start. requestLocationUpdates needs locationClient and locationCallback to be
 * set, and broadcast needs activity, before they run.
 */
package io.veltelor.veltelor.util;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

/*
Locations Service. Listens for location and broadcasts them. Also checks if user has location settings
enabled in device, and opens dialog to enable if needed.
 */
public class LocationService extends Service implements LocationListener {

    public static final String ACTION_START_SERVICE = "io.veltelor.veltelor.util.LocationService.ACTION_START_SERVICE";
    public static final String ACTION_UPDATE_LOCATION = "io.veltelor.veltelor.util.LocationService.UPDATE_LOCATION";
    public static final String ACTION_UPSTART_FAILED = "io.veltelor.veltelor.util.LocationService.ACTION_UPSTART_FAILED";

    private static Activity activity;
    private static com.google.android.gms.location.LocationCallback locationCallback;

    private static com.google.android.gms.location.FusedLocationProviderClient locationClient;
    private static com.google.android.gms.location.SettingsClient settingsClient;
    private static LocationRequest locationRequest;
    /**
     * This is the request code passed to startResolutionForResult, and the activity's
     * onActivityResult receives the user's answer under it.
     */
    public static int resolutionRequestCode = 1211;
    private static Location location;

    public LocationService() {
    }

    // Location requests with desired interval and priority are created on "onStart"
    private static LocationRequest createLocationRequest(int priority) {
        LocationRequest request = new LocationRequest();
        // Updates are wanted every 10 s, and the fastest interval caps delivery at one every 5 s
        // even when locations arrive more often.
        request.setInterval(10000);
        request.setFastestInterval(5000);
        request.setPriority(priority);
        return request;
    }

    public static void startLocationUpdates() {
        requestLocationUpdates();
    }

    public static void broadcastUpstartFailed() {
        broadcast(LocationService.ACTION_UPSTART_FAILED);
    }

    /**
     * SecurityException (raised when location permission is missing) and IllegalArgumentException
     * are both reported as ACTION_UPSTART_FAILED instead of reaching the caller.
     */
    private static void requestLocationUpdates() {
        try {
            locationClient.requestLocationUpdates(locationRequest,
                    locationCallback,
                    null /* Looper */);
        } catch (SecurityException ex) {
            Log.e("ERROR_LOG", ex.toString());
            broadcastUpstartFailed();
        } catch (IllegalArgumentException arg) {
            Log.e("ERROR_LOG", arg.toString());
            broadcastUpstartFailed();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action must be non-null, because switching on a null String throws; only
        // ACTION_START_SERVICE is handled, and other actions do nothing.
        switch (intent.getAction()) {
            case ACTION_START_SERVICE:
                // Create new request with preset values
                locationRequest = createLocationRequest(intent.getExtras().getInt("priority"));

                com.google.android.gms.location.LocationSettingsRequest.Builder builder =
                        new com.google.android.gms.location.LocationSettingsRequest.Builder()
                                .addLocationRequest(locationRequest);
                // With no activity stored, the settings check is skipped and no updates are
                // requested, but the request built above is kept for a later startLocationUpdates
                // call.
                if (activity != null) {
                    settingsClient = com.google.android.gms.location.LocationServices.getSettingsClient(activity);
                    com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> task =
                            settingsClient.checkLocationSettings(builder.build());
                    // Check location settings fulfilled and start listening
                    task.addOnSuccessListener(activity, new com.google.android.gms.tasks.OnSuccessListener<com.google.android.gms.location.LocationSettingsResponse>() {
                        public void handleSettingsSatisfied(com.google.android.gms.location.LocationSettingsResponse locationSettingsResponse) {
                            Log.d("DEBUG_LOG", "User has location settings already enabled");
                            requestLocationUpdates();
                        }

                        @Override
                        public void onSuccess(com.google.android.gms.location.LocationSettingsResponse locationSettingsResponse) {
                            handleSettingsSatisfied(locationSettingsResponse);
                        }
                    });
                    // Show dialog if location settings not fulfilled
                    task.addOnFailureListener(activity, new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d("DEBUG_LOG", "User doesn't have location settings enabled. Dialog to enable opens");
                            // Assumes that the failure is an ApiException; status codes other than
                            // the two handled below end with no broadcast.
                            int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
                            switch (statusCode) {
                                case 6: // resolution required
                                    try {
                                        com.google.android.gms.common.api.ResolvableApiException resolvable = (com.google.android.gms.common.api.ResolvableApiException) e;
                                        // Shows the system dialog for turning location on; the
                                        // user's choice goes to the activity, not back to this
                                        // service.
                                        resolvable.startResolutionForResult(activity,
                                                resolutionRequestCode);
                                    } catch (IntentSender.SendIntentException sendEx) {
                                        // Ignore the error
                                    }
                                    break;
                                case 8502: // settings change unavailable
                                    broadcastUpstartFailed();
                                    break;

                            }


                        }
                    });

                }

                break;
        }

        // If the process is killed, the system restarts the service and delivers this same intent
        // again, so the settings check runs once more.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    // Broadcasts the given action, with the last location attached for location updates
    private static void broadcast(String action) {
        Intent intent = new Intent(action);
        switch (action) {
            case ACTION_UPDATE_LOCATION:
                Log.d("DEBUG_LOG", "Broadcasting updated location");
                Bundle bundle = new Bundle();
                // The Location is nested inside a Bundle stored under the "Location" extra, so
                // receivers read the Bundle first and then its "Location" parcelable.
                bundle.putParcelable("Location", location);
                intent.putExtra("Location", bundle);
                break;
        }

        // Local broadcasts stay inside this process, and activity serves only as the Context for
        // LocalBroadcastManager.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    // When location from listener detected
    @Override
    public void onLocationChanged(Location location) {
        // Stored before broadcasting, because broadcast attaches the static field and not this
        // parameter.
        LocationService.location = location;
        broadcast(LocationService.ACTION_UPDATE_LOCATION);
    }
}
