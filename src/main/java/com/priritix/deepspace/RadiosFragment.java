/*
 * Shows a list of radios, loaded either by label or by the device's network location, and keeps
 * the rows in step with a bound PlayerService. onActivityCreated picks the source. The explore
 * action reads the stored profile and queries by the label_id argument. Any other action takes the
 * user from the hosting PresentActivity and asks AMap for a location, whose callback sends the
 * present-radios request. Each reply replaces mRadios and builds a new RadiosAdapter that gets
 * mService. onStart starts and binds the player, and local broadcasts received between onResume
 * and onPause drive play, pause and download-progress changes in the rows.
 */
package com.priritix.deepspace;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.priritix.deepspace.adapters.RadiosAdapter;
import com.priritix.deepspace.apis.GeniusApi;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.service.UserService;
import com.priritix.deepspace.ui.fragments.RadioListFragment;
import com.priritix.deepspace.utils.ApiHelper;
import com.priritix.deepspace.utils.DialogHelper;
import com.priritix.deepspace.utils.PrefHelper;
import com.priritix.deepspace.views.ProgressPieView;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RadiosFragment extends RadioListFragment{
	private static final String TAG = "RadioFragment";
	/**
	 * Argument key; when true, onCreateView reveals the layout's place holder and
	 * onCreateOptionsMenu inflates the present menu.
	 */
	public static final String TOOLBAR = "toolbar";
	/**
	 * Argument key whose int value is compared with ACTION_EXPLORE in onActivityCreated to choose
	 * the data source.
	 */
	public static final String START_ACTION = "start_action";
	private PlayerService mService;
	private RadiosAdapter mRadiosAdapter;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop, so unbindService is called
	 * only while a binding is held.
	 */
	private Boolean mBound = false;
	private User mCurrentUser;
	private Activity mContext;
	private Dialog mDialog;
	/**
	 * Dimension resource id for row height, handed to each new adapter; it starts as the collapsed
	 * height and switches to the high one when a location reply has three radios or fewer.
	 */
	private int mItemHeightId;
	/**
	 * Null until the first reply; the location path compares its first item's id with the next
	 * reply's to decide whether to keep the current list.
	 */
	private ArrayList<Radio> mRadios = null;
	private LocationManagerProxy mLocationManagerProxy;
	public static final Integer ACTION_EXPLORE =new Integer(1);
	private Bundle mBundle;
	private ListView mListView;
	private String geoLat;
	private String geoLng;
	private String district;
	private BroadcastReceiver mReceiver;
	/**
	 * Creates a new fragment without the toolbar placeholder.
	 */
	public static Fragment newInstance(Bundle bundle) {
		// A null bundle becomes an empty one so the flag can still be stored; a passed bundle is
		// changed in place and becomes the arguments.
		if (bundle == null) {
			bundle = new Bundle();
		}
		RadiosFragment fragment = new RadiosFragment();
		bundle.putBoolean(TOOLBAR, false);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	/**
	 * Same as newInstance, but sets TOOLBAR to true so the place holder is shown and the present
	 * menu is inflated.
	 */
	public static Fragment newInstanceWithToolbar(Bundle bundle) {
		if (bundle == null) {
			bundle = new Bundle();
		}
		RadiosFragment fragment = new RadiosFragment();
		bundle.putBoolean(TOOLBAR, true);
		fragment.setArguments(bundle);
		
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// Created here so it exists before onActivityCreated, where both loading paths show it.
		mDialog = DialogHelper.createDialog(mContext);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mBundle = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.radios, container, false);
		if (getArguments().getBoolean(TOOLBAR)) {
			view.findViewById(R.id.place_holder).setVisibility(View.VISIBLE);
		}
		// The options menu is always requested; onCreateOptionsMenu adds items only when TOOLBAR
		// is set.
		setHasOptionsMenu(true);
		mItemHeightId = R.dimen.radio_cover_collapse_height;
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getInt returns 0 when START_ACTION is absent, so only an explicit value of 1 chooses the
		// label path.
		if(mBundle.getInt(START_ACTION) == ACTION_EXPLORE){
			mCurrentUser = PrefHelper.getUserProfile(getActivity());
			fetchLabelRadios();
		}else{
			// Any other action needs the host activity to be a PresentActivity, or this cast
			// throws.
			mCurrentUser = ((PresentActivity) getActivity()).getCurrentUser();
			getLocation();
		}
		
		mListView = getListView();
		// Created on each activity creation but registered only between onResume and onPause, so
		// rows get no updates while the fragment is paused.
		mReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				switch(intent.getAction()){
					case "com.priritix.deepspace.ACTION_PLAY":
						changeUIToPlay();
						break;
					case "com.priritix.deepspace.ACTION_PAUSE":
						changeUIToPause();
						break;
					case "com.priritix.deepspace.action_download_progress":
						String radioId = intent.getStringExtra("com.priritix.deepspace.action_download_radio");
						// A missing percentage extra defaults to 0.
						int progress = intent.getIntExtra("com.priritix.deepspace.action_download_progress", 0);
						updateDownloadProgress(radioId, progress);
						break;
				}
				
			}
		};
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Started before binding so the service keeps running after unbindService in onStop; the
		// binding delivers mService through mConnection.
		Intent intent = new Intent(mContext, PlayerService.class);
		mContext.startService(intent);
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		// One receiver is registered under three filters; the single unregisterReceiver in onPause
		// removes all three.
		localBroadcastManager.registerReceiver(mReceiver, 
				new IntentFilter("com.priritix.deepspace.ACTION_PLAY"));
		localBroadcastManager.registerReceiver(mReceiver, 
				new IntentFilter("com.priritix.deepspace.ACTION_PAUSE"));
		localBroadcastManager.registerReceiver(mReceiver, 
				new IntentFilter("com.priritix.deepspace.action_download_progress"));
	}
	
	@Override
	public void onPause(){
		super.onPause();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		localBroadcastManager.unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		if(mBound){
			mContext.unbindService(mConnection);
			mBound = false;
		}
		if(mLocationManagerProxy != null){
			mLocationManagerProxy = null;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mBundle.getBoolean(TOOLBAR)) {
			inflater.inflate(R.menu.present, menu);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.offline_up) {
			((PresentActivity) getActivity()).startOffline();
		}
		return true;
    }
	
	/**
	 * Updates the progress pie only for the adapter's selected position, and only when that row is
	 * on screen and holds the radio named in the broadcast. The child index is the position minus
	 * the first visible position: with rows 10 to 15 visible and selection 12, child 2 is updated.
	 * At 100 the pie is hidden and the row shows the finished text and icon.
	 */
	private void updateDownloadProgress(String radioId, int progress){
		if (Common.isEmpty(radioId)) return;
		// Radios may not be loaded yet
		if (mRadiosAdapter == null) return;
		int position = mRadiosAdapter.getSelectPosition();

		if(position != AdapterView.INVALID_POSITION){
			int start = mListView.getFirstVisiblePosition();
			int end = mListView.getLastVisiblePosition();
			// Rows off screen have no child view, so their progress is dropped and nothing records
			// it for later.
			if(start <= position && position <= end){
				Radio radio = mRadiosAdapter.getItem(position);
				if(radio.id.equals(radioId)){
					View view = mListView.getChildAt(position - start);
					ProgressPieView proceed = (ProgressPieView) view.findViewById(R.id.offline_proceed);
					proceed.setProgress(progress);
					if(progress == 100){
						proceed.setVisibility(View.GONE);
						((TextView)view.findViewById(R.id.offline_desc)).setText(getString(R.string.offline_finished));
						view.findViewById(R.id.offline_finished).setVisibility(View.VISIBLE);
					}
				}
				
			}
		}
	}
	/**
	 * Loads radios for the label_id argument with the stored user's id and shows mDialog until the
	 * reply arrives.
	 */
	private void fetchLabelRadios(){
		mDialog.show();

		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.SEARCH_HOST).build();
		GeniusApi api = restAdapter.create(GeniusApi.class);
		Callback<Radio.PresentCollection> cb = new Callback<Radio.PresentCollection>(){
			
			@Override
			public void success(Radio.PresentCollection wrapRadio,
                                Response response) {
				// A reply after the user left the screen finds no activity, so nothing is shown.
				if (getActivity() == null) return;
				// The list is refreshed even when the first radio is unchanged
				if(wrapRadio.radios.size() != 0 && mRadios != null
						&& mRadios.get(0).id.equals(wrapRadio.radios.get(0).id)) {}
				// The list and adapter are both replaced; the adapter gets whatever mService holds
				// now, which is null before the binding connects, and onServiceConnected passes
				// the service to it later.
				mRadios = wrapRadio.radios;
				mRadiosAdapter = new RadiosAdapter(getActivity(), mRadios, mItemHeightId);
				mRadiosAdapter.setService(mService);
				setListAdapter(mRadiosAdapter);
				mDialog.cancel();
			}
			
			@Override
			public void failure(RetrofitError error) {
				mDialog.cancel();	
			}
			
		};
		
		api.radios(mCurrentUser.id, mBundle.getString("label_id"), cb);
	}
	
	/**
	 * Asks AMap for a network location. Only the AMapLocation callback does work, and it always
	 * calls sendGetPresentRadiosReq: with location data on success or all nulls on error, so the
	 * list loads either way. mDialog stays up until that request answers.
	 */
	private void getLocation(){
		mDialog.show();
		mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
		mLocationManagerProxy.requestLocationData(
				"lbs",
				-1, 
				15,
				new AMapLocationListener(){

					@Override
					public void onLocationChanged(Location location) {}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {}

					@Override
					public void onProviderEnabled(String provider) {}

					@Override
					public void onProviderDisabled(String provider) {}

					@Override
					public void onLocationChanged(AMapLocation aMapLocation) {
						// An error code of 0 marks success; the request's district slot gets
						// "city,district", so city A and district B give "A,B", and its city slot
						// gets null.
						if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
							geoLat = Double.toString(aMapLocation.getLatitude());
							geoLng = Double.toString(aMapLocation.getLongitude());
							district = aMapLocation.getDistrict();
							String city = aMapLocation.getCity();
							sendGetPresentRadiosReq(String.format("%s,%s",city,district),null,geoLat,geoLng);
						} else {
							sendGetPresentRadiosReq(null,null,null,null);
						}
					}
			
		});
		// Network-only location, without GPS
		mLocationManagerProxy.setGpsEnable(false);
	}

	
	
	private void changeUIToPlay(){
		// Play passes true and pause passes false to the parent's per-row state update.
		updatePlayingRadioItemState(true);
	}
	
	private void changeUIToPause(){
		updatePlayingRadioItemState(false);
	}
	

	/**
	 * Requests present radios for the current user and the value of Common.RadioDate, with
	 * location parts that may each be null. Unlike the label path, the dialog closes before the
	 * activity check.
	 */
	private void sendGetPresentRadiosReq(String district, String city, String latitude, String longitude){

		UserService service = ApiHelper.build(Global.SEARCH_HOST).create(UserService.class);
		Callback<Radio.PresentCollection> cb = new Callback<Radio.PresentCollection>(){
			@Override
			public void success(Radio.PresentCollection wrapRadio,
                                Response response) {
				mDialog.cancel();
				// An empty result, or one whose first radio matches the current list, keeps the
				// current list and adapter, as does a reply after the user left the screen.
				if(getActivity() == null || wrapRadio.radios.size() == 0 || (mRadios != null 
						&& mRadios.get(0).id.equals(wrapRadio.radios.get(0).id)))
					return;
				// Short lists get taller rows: three radios switch to the high height, while four
				// or more keep the current id. The id is also passed to the parent and kept for
				// later adapters.
				if(wrapRadio.radios.size() <= 3){
					mItemHeightId = R.dimen.radio_cover_collapse_high_height;
					setItemHeightId(mItemHeightId);
				}
				mRadios = wrapRadio.radios;
				mRadiosAdapter = new RadiosAdapter(getActivity(), mRadios, mItemHeightId);
				mRadiosAdapter.setService(mService);
				setListAdapter(mRadiosAdapter);
			}

			@Override
			public void failure(RetrofitError error) {
				mDialog.cancel();
			}		
		};
		

		service.GetPresentRadios(mCurrentUser.id,
				Common.RadioDate(), 
				district,
				city,
				latitude, 
				longitude, cb);
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to PlayerService, cast the IBinder and get the PlayerService instance
			PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
			// The service reaches the parent through setService and any adapter built before the
			// connection; adapters built later read mService directly.
			mService = binder.getService();
			mBound = true;
			setService(mService);
			if(mRadiosAdapter != null){
				mRadiosAdapter.setService(mService);
			
			}
			// Visible rows are refreshed only when the player already has a current radio; mRadios
			// may still be null if no reply has arrived.
			if(mService.getCurrentRadio() != null)
				updateVisibleRadios(mRadios);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; mService keeps its old reference.
			mBound = false;
		}
	};
	
	public void debugInfo(){
	}
}
