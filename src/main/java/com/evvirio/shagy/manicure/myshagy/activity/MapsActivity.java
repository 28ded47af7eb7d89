/*
 * Shows the manicurist's position on a Google map and, once the device location is known, the
 * travel time between the two. onCreate starts three flows that do not wait for one another: the
 * map fragment loads into onMapReady, the location settings check leads to getUserLocation, and
 * GetLocation posts the stored user id to the tracking service and may then call the Directions
 * API. Results pass through fields written on worker or callback threads and read on the main
 * thread: mLocation, mUserLocation, time and msg. setData draws only when both the map and
 * mLocation exist, so whichever of onMapReady or onPostExecute comes last does the drawing.
 */
package com.evvirio.shagy.manicure.myshagy.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;
import com.evvirio.shagy.manicure.myshagy.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {
	private final static int MY_PERMISSIONS_REQUEST_LOCATION = 100;
	private static final int REQUEST_CHECK_SETTINGS = 200;
	private GoogleMap mMap;
	/**
	 * Kept so that onRequestPermissionsResult can attach another success listener to the same
	 * settings check.
	 */
	Task<LocationSettingsResponse> task;
	private FusedLocationProviderClient mClient;
	/**
	 * Written by the getLastLocation callback and read by GetLocation on its worker thread, hence
	 * volatile; it stays null until a fix arrives.
	 */
	private volatile Location mUserLocation;
	private TextView mTime;
	/**
	 * Holds the duration text from the Directions response, for example "12 mins". An empty value
	 * means no time is known, and setData then blanks the label.
	 */
	private String time ="";
	/**
	 * Holds SvcMsg from the tracking service or a local error text; showDialog displays it after
	 * GetLocation finishes.
	 */
	private String msg = "";
	LocationRequest mLocationRequest;
	private String userId, api_key ="";
	
	private JSONParser parser;
	private GetLocation mGetLocation;
	/**
	 * Manicurist position, written by GetLocation on its worker thread and read on the main thread
	 * by setData and the user-location callback.
	 */
	private volatile LatLng mLocation = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		SharedPrefManager.getSharedPreferences(this);
		UtilityServices.getInstance(this);
		parser = new JSONParser();
		userId = SharedPrefManager.getString("UserId", "");
		api_key = getResources().getString(R.string.google_maps_key);
		init();
		setActionBar();
		initializeGoogleMap();
		// The tracking request starts at once, often before the user location exists. In that case
		// no travel time is fetched, and the callback in getUserLocation repeats the request
		// later.
		checkLocationSettings();
		getManicuristLocation();
	}

	@Override
	protected void onDestroy() {
		// Only the latest task is tracked. cancel(true) may interrupt its HTTP request, and the
		// dialog is dismissed so it is not left on a destroyed window.
		if (mGetLocation != null) {
			mGetLocation.cancel(true);
			mGetLocation.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_track, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		super.onOptionsItemSelected(item);
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_refresh:
			// Both calls start asynchronously, so the new tracking request may compute the time
			// from the previous user location.
			getUserLocation();
			getManicuristLocation();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Called when the map is ready to be used; shows the manicurist
	 * location if it is already known.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// The map can become ready before or after GetLocation finishes; setData is called from
		// both places and draws nothing until mLocation is also set.
		setData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null)
			LocationSettingsStates.fromIntent(data);
		switch (requestCode) {
		case REQUEST_CHECK_SETTINGS:
			switch (resultCode) {
			case RESULT_OK:
				// RESULT_OK means the user accepted the system dialog opened by the failure
				// listener in checkLocationSettings.
				getUserLocation();
				break;
			case RESULT_CANCELED:
				UtilityServices.showMsgToast(getString(R.string.no_location_detected));
				break;
			default:
				break;
			}
			break;
		}
	}
	
	private void init(){
		mTime = (TextView)findViewById(R.id.tvTimeRemaining);
		mClient = LocationServices.getFusedLocationProviderClient(this);
	}
	
	private void setActionBar(){
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.txt_tracking);
		}
	}
	
	private void initializeGoogleMap(){
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager()
									.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}
	
	private void checkLocationSettings(){
		mLocationRequest = new LocationRequest();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
		SettingsClient client = LocationServices.getSettingsClient(this);
		task = client.checkLocationSettings(builder.build());

		task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				// All location settings are satisfied. The client can initialize
				// location requests here.
				getUserLocation();
			}
		});

		task.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				// Only RESOLUTION_REQUIRED is handled. It opens the system dialog to turn location
				// on, and the answer returns through onActivityResult with REQUEST_CHECK_SETTINGS.
				// Other status codes end without a message.
				int statusCode = ((ApiException) e).getStatusCode();
				switch (statusCode) {
				case CommonStatusCodes.RESOLUTION_REQUIRED:
					try {
						// Show the dialog by calling startResolutionForResult(),
						// and check the result in onActivityResult().
						ResolvableApiException resolvable = (ResolvableApiException) e;
						resolvable.startResolutionForResult(MapsActivity.this, REQUEST_CHECK_SETTINGS);
					} catch (IntentSender.SendIntentException sendEx) {
						// Ignore the error.
					}
					break;
				}
			}
		});
	}
	
	private boolean checkPermission() {
		int permissionState = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		return permissionState == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasGPS(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}
	
	private void getUserLocation(){
		mClient = LocationServices.getFusedLocationProviderClient(this);
		// Three gates are checked in order: GPS hardware is present, fine-location permission is
		// granted, and the GPS provider is enabled. When the provider is off, nothing happens and
		// no message appears.
		if(hasGPS(getApplicationContext())){
			//check permission
			if(checkPermission()){
				//check gps settings
				LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (gps_enabled) {
					mClient.getLastLocation()
					.addOnSuccessListener(new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location location) {
							 // getLastLocation gives null when the device has no cached fix; that
							 // case leads to the toast below.
							 mUserLocation = location;
							if (mUserLocation != null) {
								System.out.println("lat: "+mUserLocation.getLatitude()+", lon: "+mUserLocation.getLongitude());
								// If the manicurist position arrived before this fix, no time was
								// computed. The tracking request is rerun now that both ends of
								// the route are known.
								if (mLocation != null && time.equals(""))
									getManicuristLocation();
							} else {
								UtilityServices.showMsgToast(getString(R.string.no_location_detected));
							}
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							Log.e("LastLocationException", e.getStackTrace().toString());
							UtilityServices.showMsgToast(getString(R.string.no_location_detected));
						}
					});	
				}
			}else{
				// get permissions
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
						MY_PERMISSIONS_REQUEST_LOCATION);
			}
		}else{
			UtilityServices.showMsgToast(getString(R.string.no_location_detected));
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_LOCATION:
			// An empty grantResults array means the request was cancelled, and it is treated as
			// denied.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {            			
				// The task has already completed, so this listener runs promptly if the settings
				// check succeeded. If the check failed, nothing runs and getUserLocation is not
				// retried.
				task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
					@Override
					public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
						// All location settings are satisfied. The client can initialize
						// location requests here.
						getUserLocation();
					}
				});
			} else {
				UtilityServices.showMsgToast("Permission denied");
			}
			break;
		}
	}
	private void getManicuristLocation(){
		// Without a connection, no request is made and no message is shown; mGetLocation keeps
		// pointing at the previous task, if there is one.
		if(UtilityServices.checkInternetConnection(this)){
			System.out.println("Internet COnnection is On!!");
			mGetLocation = new GetLocation();
			mGetLocation.execute();
		}
	}
	private void setData(){
		if(mMap != null && mLocation != null){
			// Zoom level 15 centres on the manicurist, and clear removes the previous marker so
			// that a refresh leaves exactly one.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocation, 15));
			mMap.clear();
			mMap.addMarker(new MarkerOptions().position(mLocation));
			if(time.equals(""))
				mTime.setText("");
			else
				mTime.setText(getResources().getString(R.string.txt_time, time));
		}
	}
	
	private class GetLocation extends AsyncTask<String, String, String>{

		ProgressDialog dialog = null;
		/**
		 * Set when the Directions response is null or unreadable; onPostExecute then shows a toast
		 * instead of the service message.
		 */
		boolean failTime = false;
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MapsActivity.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays Failure when the response is null or SvcStatus is missing, because getString
			// throws and the outer catch returns this value.
			String status = "Failure";
			ContentValues param = new ContentValues();
			param.put("userId", userId);
			JSONObject rootObj = parser.makeHttpUrlRequest("https://service.example/u/b/trackManicurist", "POST", param);
			try {
				if(rootObj != null){
					status = rootObj.getString("SvcStatus");

					if(rootObj.has("SvcMsg")){
						msg = rootObj.getString("SvcMsg");
					}
					if(rootObj.has("location")){
						JSONObject locationObj = rootObj.getJSONObject("location");
						// If the coordinates cannot be read as doubles, the task returns early
						// with the status already read and a fixed message, and the Directions
						// call is skipped.
						try {
							System.out.println("latitude: "+locationObj.getDouble("latitude")+",longitude: "+locationObj.getDouble("longitude"));
							mLocation = new LatLng(locationObj.getDouble("latitude"), locationObj.getDouble("longitude"));
						}
						catch(JSONException e){
							System.out.println("manicurist location null");
							msg = "Manicurist Location not set";
							return status;
						}
						catch (Exception e) {
							System.out.println("unable to get manicurist location");
							msg = "Manicurist Location not set";
							return status;
						}
						//call Google Directions service for the travel time
						System.out.println("mUserLocation is null");
						// With no user fix yet, time keeps its previous value and failTime stays
						// false, so a Success result draws the marker and then shows msg. The
						// Directions request reuses param, so it sends userId along with origin
						// (manicurist), destination (user), sensor and key.
						if(mUserLocation != null){
							System.out.println("lat, long(origin): "+mLocation.latitude+","+mLocation.longitude);
							param.put("origin", mLocation.latitude+","+mLocation.longitude);//source
							param.put("destination", mUserLocation.getLatitude()+","+mUserLocation.getLongitude());//dest
							System.out.println("lat,long(destination): "+mUserLocation.getLatitude()+","+mUserLocation.getLongitude());
							param.put("sensor", false);
							param.put("key", api_key);
							JSONObject baseObj = parser.makeHttpUrlRequest("https://maps.googleapis.com/maps/api/directions/json", "GET", param);
							if(baseObj != null){
								System.out.println("status: "+baseObj.get("status"));
								// Takes the first leg of the first route. An empty routes array
								// throws JSONException, and the catch below clears time and sets
								// failTime.
								JSONObject durationObj = baseObj.getJSONArray("routes")
										.getJSONObject(0).getJSONArray("legs")
										.getJSONObject(0).getJSONObject("duration");
								time = durationObj.getString("text");
								System.out.println("durationObj: "+durationObj.getString("text"));
							}
							else{
								System.out.println("failTime2 baseObj is null: "+failTime);
								time = "";
								failTime = true;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				time = "";
				failTime = true;
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// Only the exact status Success draws the marker; any other value, including the
			// default Failure, only shows msg in a dialog.
			if(result != null){
				if ("Success".equals(result)) {
					setData();
					System.out.println("failTime: "+failTime);
					if(failTime)
						UtilityServices.showMsgToast(getResources().getString(R.string.msg_can_not_get_time));
					else
						showDialog(msg);
				}
				else{
					//failure
					showDialog(msg);
				}
			}
			else{
				UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
			}
		}
	}
	
	private void showDialog(String msg) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapsActivity.this)
		.setTitle(R.string.txt_msg)
		.setMessage(msg)
		.setIcon(R.drawable.delete)
		.setNeutralButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The single neutral button just closes the dialog; it triggers no retry or
				// navigation.
				dialog.dismiss();
			}
		});
		alertDialog.create().show();
	}
}
